package com.bravador.app.screens;

import android.app.Activity;

import com.bravador.app.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share beyond AppTestBase: the page loaded, the rows a page's query returns,
 * and extras as JSON.
 */
public abstract class ScreenTestBase extends AppTestBase {

    static String loaded(Activity activity) {
        return shadowOf(webview(activity)).getLastLoadedUrl();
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
}
