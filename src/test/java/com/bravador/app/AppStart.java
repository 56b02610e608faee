package com.bravador.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend_stub.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the backend stand-in and opens the launcher activity under Robolectric, the host,
 * then each activity it starts in turn, printing what shows. Not part of the test run (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Intent next = launch;
            for (int shown = 0; next != null && shown < 10; shown++) {
                Class<? extends Activity> view = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // as on a device, a screen that finishes in onCreate is not resumed
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(view, next).create();
                if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
                Activity activity = controller.get();
                WebView webview = activity.findViewById(R.id.webview);
                System.out.println("activity: " + view.getSimpleName()
                        + (activity.isFinishing() ? " (finished)" : "")
                        + " | title: " + activity.getTitle()
                        + " | page: " + (webview == null ? "-" : shadowOf(webview).getLastLoadedUrl()));
                // the next screen started (system screens such as the permission request have no component here)
                do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                while (next != null && next.getComponent() == null);
            }
        } finally {
            backend.stop();
        }
    }
}
