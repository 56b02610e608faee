/*
 * Saves the tag registration form. It reads tag_id and a JSON post_data list from the extras,
 * turns each input_name/value entry into one map entry, encodes that map as JSON and sends it with
 * the encrypted, URL-encoded tag id in a data-register-tag-save request. A result_code of "1"
 * leads, through the auth check, to the register-tag-done page with the unchanged incoming extras.
 * Anything else shows the error view.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_crypt;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.network_request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class register_tag_done extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;

    protected final Database db = new Database(this);

    WebView webview = null;

    helper_view helper_view = new helper_view(this, db);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* set locale */
        new helper_app_properties(context).load_locale(db);
        super.onCreate(savedInstanceState);
        /* view data */
        Bundle extras = this.getIntent().getExtras();
        // Substitutes an empty bundle when the intent carries no extras.
        extras = extras == null ? new Bundle() : extras;
        String tag_id = extras != null && !TextUtils.isEmpty(extras.getString("tag_id")) ? extras.getString("tag_id") : "";
        // post_data must hold a JSON list whose objects carry input_name and value keys.
        String post_data = extras != null && !TextUtils.isEmpty(extras.getString("post_data")) ? extras.getString("post_data") : "";
        /* helper_view */
        if (!helper_view.view_init()) {
            finish(); return;
        }
        /* view */
        setContentView(R.layout.view_no_sidebar);
        /* title */
        setTitle(getString(R.string.lang_register_tag));
        /* stop here if we dont have an registration id */
        if (tag_id.isEmpty() || post_data.isEmpty()) {
            // Either value being empty stops here with the error view, before anything is parsed
            // or sent.
            helper_view.display_error(); return;
        }
        /* format */
        ArrayList<HashMap> post_array = new helper_parser().json_decode_list(post_data);
        /* extra form data */
        HashMap post_data_array = new HashMap<>();
        /* go through post data entries */
        for (HashMap post_data_entry : post_array) {
            // Builds one flat map from the list. For example, [{"input_name":"code","value":"7"}]
            // gives {"code":"7"}. A repeated input_name keeps the last value. Unlike the sensor
            // save, no sensor_type entry is added.
            post_data_array.put(
                    post_data_entry.get("input_name"),
                    post_data_entry.get("value")
            );
        }
        /* create json encoding objects for request */
        helper_parser helper_parser = new helper_parser(post_data_array);
        // The encoded map becomes the request body for the save call below.
        String post_data_json = helper_parser.json_encode();
        /* data */
        boolean break_out = false;
        String encoded_tag_id;
        try {
            // The id is encrypted in mode "ctr" and then URL-encoded, so it can be placed in the
            // query string.
            encoded_tag_id = new helper_crypt().encrypt(tag_id, "ctr");
            encoded_tag_id = URLEncoder.encode(encoded_tag_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded_tag_id = null;
            break_out = true;
        }
        // When encoding failed, break_out already skips the request and data stays null.
        Map<String, Object> data = break_out ? null : new network_request(context, db).get_async("?m=data-register-tag-save&tag_id=" + encoded_tag_id, post_data_json);
        if (data != null) {
            helper_parser = new helper_parser(data);
            // Success depends only on result_code being "1". The rest of the response is not read.
            break_out = !helper_parser.get("result_code").equals("1");
        } else {
            break_out = true;
        }
        /* view */
        if (break_out) {
            helper_view.display_error(); return;
        }
        /* auth */
        new auth(context, db).auth_trigger_check();
        /* webview */
        webview = findViewById(R.id.webview);
        // Shown only after a successful save. The done page receives the incoming extras,
        // including tag_id and post_data.
        new helper_webview(
                activity,
                context,
                db,
                false
        ).webview_init("file:///android_asset/html/view-register-tag-done.html", webview, extras);
    }

    @Override
    protected void onDestroy() {
        /* destroy webview */
        if(webview != null) webview.destroy();
        /* parent */
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            /* back */
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
