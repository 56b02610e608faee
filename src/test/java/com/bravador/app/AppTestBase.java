package com.bravador.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.bravador.app.auth.auth;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_webview;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import backend_stub.BackendStub;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base class of all Robolectric tests. Before each test it starts Firebase's init provider (as the
 * system does at app start) and the backend stand-in
 * (backend_stub.BackendStub on 127.0.0.1:18080, fresh data from stubs/backend_data.json) and
 * stops it after, once the app's background requests have ended (at most 5 s).
 *
 * API (kept stable):
 *   backend                      the running stand-in: backend.received("data-log-save") lists what
 *                                the app sent, in order; fail_main, shift_clock, end_session, data()
 *                                are its test hooks (see BackendStub).
 *   app                          the application context.
 *   db()                         a Database on the app's database.
 *   login()                      logs in as USER through the app's own auth.auth_login; true when
 *                                logged in. login(username, password) for any user.
 *   next_started()               the next Intent started by any activity or context, or null.
 *   clear_started()              forgets every Intent started so far.
 *   bridge(activity[, extras])   the page bridge (what a page calls as androidInterFace).
 *   wait_until(condition)        runs the main looper (AsyncTask results) until the condition holds,
 *                                at most 10 s; returns the condition.
 *   webview(activity), page(activity|webview)   a screen's WebView and the bridge the screen gave
 *                                its page; started(view) the next started activity of a class;
 *                                wait_for(what, check) runs the main looper until check holds, fails after 15 s.
 *   assert_page_file(url, parts) the page file (with the shared script) holds each part a test does as the page would.
 *
 * Users of the data file: USER (client's first user, tag token USER_TAG_TOKEN, industry 3,
 * gate button) and USER_SITE (must choose a site after login).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String USER = "anna";
    public static final String USER_EMAIL = "anna@example.com";
    public static final String PASSWORD = "anna-pass";
    public static final String USER_ID = "11";
    public static final String USER_TAG_TOKEN = "04A1B2C3D4E5F6";
    public static final String USER_SITE = "ben";
    public static final String USER_SITE_PASSWORD = "ben-pass";
    public static final String USER_SITE_ID = "12";

    protected BackendStub backend;
    protected Application app;

    @Before
    public void app_test_start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric creates no manifest providers: start Firebase's init provider as the system does
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bravador.app.firebaseinitprovider");
        backend = BackendStub.start();
    }

    @After
    public void app_test_stop() throws InterruptedException {
        if (backend == null) return;
        backend.await_idle(300, 5000);
        backend.stop();
    }

    protected Database db() {
        return new Database(app);
    }

    protected boolean login() {
        return login(USER, PASSWORD);
    }

    protected boolean login(String username, String password) {
        return new auth(app, db()).auth_login("", username, password);
    }

    protected Intent next_started() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void clear_started() {
        while (next_started() != null) { }
    }

    protected boolean wait_until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    protected helper_webview.JavascriptConnections bridge(Activity activity) {
        return bridge(activity, null);
    }

    protected helper_webview.JavascriptConnections bridge(Activity activity, Bundle extras) {
        helper_webview web = new helper_webview(activity, activity, new Database(activity), false);
        web.get_extra = extras;
        return web.new JavascriptConnections();
    }

    // What the screen, report and device tests share: a screen's WebView, the bridge the screen
    // gave its page (what the page calls as androidInterFace), the next started activity of a
    // class (null when none) and waiting for the background syncs
    protected static WebView webview(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    protected static helper_webview.JavascriptConnections page(WebView webview) {
        return (helper_webview.JavascriptConnections) shadowOf(webview).getJavascriptInterface("androidInterFace");
    }

    protected static helper_webview.JavascriptConnections page(Activity activity) {
        return page(webview(activity));
    }

    protected Intent started(Class<?> view) {
        for (Intent intent = next_started(); intent != null; intent = next_started()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(view.getName())) return intent;
        }
        return null;
    }

    protected static void wait_for(String what, Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    // The screen's page file loads the shared script, and the two hold each part the test does as the page would
    protected void assert_page_file(String url, String... parts) throws Exception {
        String name = url.replace("file:///android_asset/", "");
        String text = asset(name);
        assertTrue(name, text.contains("<script src=\"js/app.js\"></script>"));
        text += asset("html/js/app.js");
        for (String part : parts) assertTrue(name + " lacks " + part, text.contains(part));
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
