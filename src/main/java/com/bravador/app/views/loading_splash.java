/*
 * Shows the splash layout and closes it from a background thread once helper_webview.SPLASH_LOCK
 * is notified or five seconds pass, whichever comes first.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.os.Bundle;

import com.bravador.app.R;
import com.bravador.app.helpers.helper_webview;

public class loading_splash extends Activity {

    private static long MAX_SPLASH_TIME = 5000; // in milliseconds

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        setContentView(R.layout.view_splash);
        new Thread() {
            @Override
            public void run() {
                synchronized (helper_webview.SPLASH_LOCK) {
                    try {
                        // An interrupt also ends the wait and is ignored, so finish still runs.
                        helper_webview.SPLASH_LOCK.wait(MAX_SPLASH_TIME);
                    } catch (InterruptedException e) { }
                }
                finish();
            }
        }.start();
    }
}
