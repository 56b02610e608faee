/*
 * Opens the sensor registration form for a sensor_id passed in the intent extras. The id is
 * encrypted, URL-encoded and sent in a data-register-sensor request. On a result_code of "1",
 * next_number, last_client_id and the encoded response are copied into the extras. The auth check
 * then runs, and the register-sensor HTML page is loaded with those extras. A missing id, a failed
 * request or any other result_code shows the error view instead.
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
import java.util.Map;

public class register_sensor extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;

    protected final Database db = new Database(this);

    WebView webview = null;

    helper_webview helper_webview;
    helper_view helper_view = new helper_view(this, db);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* set locale */
        new helper_app_properties(context).load_locale(db);
        super.onCreate(savedInstanceState);
        /* view data */
        Bundle extras = this.getIntent().getExtras();
        // A missing bundle becomes an empty one, so the puts below always have a target and the
        // page still receives a bundle.
        extras = extras == null ? new Bundle() : extras;
        // An absent or empty sensor_id becomes "", which the check below turns into the error
        // view.
        String sensor_id = extras != null && !TextUtils.isEmpty(extras.getString("sensor_id")) ? extras.getString("sensor_id") : "";
        /* helper_view */
        if (!helper_view.view_init()) {
            // If view_init returns false, the activity closes before any layout is set.
            finish(); return;
        }
        /* view */
        setContentView(R.layout.view_no_sidebar);
        /* title */
        setTitle(getString(R.string.lang_register_sensor));
        /* stop here if we dont have an registration id */
        if (sensor_id.isEmpty()) {
            helper_view.display_error(); return;
        }
        /* data */
        boolean break_out = false;
        String encoded_sensor_id;
        try {
            // The id goes through helper_crypt in mode "ctr" and is then URL-encoded, so it
            // travels as a single query value.
            encoded_sensor_id = new helper_crypt().encrypt(sensor_id, "ctr");
            encoded_sensor_id = URLEncoder.encode(encoded_sensor_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded_sensor_id = null;
            break_out = true;
        }
        // A null result from the request is treated as a failure.
        Map<String, Object> data = break_out ? null : new network_request(context, db).get_async("?m=data-register-sensor&sensor_id=" + encoded_sensor_id);
        if (data != null) {
            helper_parser helper_parser = new helper_parser(data);
            // Only a result_code of exactly "1" counts as success. The extras below are filled
            // either way, but the early return stops them from being used on failure.
            break_out = !helper_parser.get("result_code").equals("1");
            extras.putString("next_number", helper_parser.get("next_number"));
            extras.putString("last_client_id", helper_parser.get("last_client_id"));
            // clients receives the JSON that helper_parser produces from the whole response, not
            // from one field.
            extras.putString("clients", helper_parser.json_encode());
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
        // Reached only on success, after auth_trigger_check. The page receives the original extras
        // plus the three response values.
        helper_webview = new helper_webview(
                activity,
                context,
                db,
                false
        ); helper_webview.webview_init("file:///android_asset/html/view-register-sensor.html", webview, extras);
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
