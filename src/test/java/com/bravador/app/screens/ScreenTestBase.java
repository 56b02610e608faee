package com.bravador.app.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.helpers.helper_webview;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: the bridge a screen gave its page, the page loaded, the rows a
 * page's query returns, and waiting for the background syncs.
 */
public abstract class ScreenTestBase extends AppTestBase {

    static WebView webview(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    // The bridge the screen gave its page (what the page calls as androidInterFace)
    static helper_webview.JavascriptConnections page(WebView webview) {
        return (helper_webview.JavascriptConnections) shadowOf(webview).getJavascriptInterface("androidInterFace");
    }

    static helper_webview.JavascriptConnections page(Activity activity) {
        return page(webview(activity));
    }

    static String loaded(Activity activity) {
        return shadowOf(webview(activity)).getLastLoadedUrl();
    }

    // The screen's page file holds the shared script and each part the test does as the page would
    void assert_page_file(String url, String... parts) throws Exception {
        String name = url.replace("file:///android_asset/", "");
        String text;
        try (InputStream in = app.getAssets().open(name)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(name, text.contains("<script src=\"js/app.js\"></script>"));
        for (String part : parts) assertTrue(name + " lacks " + part, text.contains(part));
    }

    // One column of the rows a page reads with js_data_get
    static List<String> column(String rows_json, String name) throws Exception {
        JSONArray rows = new JSONArray(rows_json);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) values.add(rows.getJSONObject(i).optString(name));
        return values;
    }

    static String json(String... key_values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < key_values.length; i += 2) object.put(key_values[i], key_values[i + 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return object.toString();
    }

    // The next started activity of the class, skipping others; null when none
    Intent started(Class<?> view) {
        for (Intent intent = next_started(); intent != null; intent = next_started()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(view.getName())) return intent;
        }
        return null;
    }

    static void wait_for(String what, Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
