/*
 * Runs the launcher and the login screen under Robolectric against the backend stub that
 * AppTestBase starts. The launcher check follows the queue of started intents from the dashboard
 * to the login screen. The error check calls the screen's WebViewClient directly and reads which
 * URL the WebView loaded last.
 */
package com.bravador.app;

import android.content.Intent;
import android.webkit.WebView;

import com.bravador.app.views.dashboard;
import com.bravador.app.views.login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher sends a logged-out user to the login page; a page that fails to load shows the error page. */
public class StartTest extends AppTestBase {

    @Test
    public void launcher_shows_login_page_when_logged_out() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent comes from the manifest, so this fails as soon as another activity
        // becomes the launcher.
        assertEquals(dashboard.class.getName(), launch.getComponent().getClassName());

        // Only create() runs, because a logged-out dashboard finishes during onCreate and is never
        // resumed.
        ActivityController<dashboard> launcher = Robolectric.buildActivity(dashboard.class, launch).create();
        assertTrue(launcher.get().isFinishing());
        Intent next = next_started();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(login.class.getName()))) next = next_started();
        assertEquals(login.class.getName(), next.getComponent().getClassName());

        // setup() runs the full lifecycle, which is when the screen hands its asset page to the
        // WebView.
        WebView webview = Robolectric.buildActivity(login.class, next).setup().get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/html/view-login.html", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void load_error_shows_error_page() {
        WebView webview = Robolectric.buildActivity(login.class).setup().get().findViewById(R.id.webview);
        // An error code and description for the page are passed straight to the screen's client,
        // which answers by loading the error page.
        shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "net::ERR_FAILED", "file:///android_asset/html/view-login.html");
        assertEquals("file:///android_asset/html/view-404.html", shadowOf(webview).getLastLoadedUrl());
    }
}
