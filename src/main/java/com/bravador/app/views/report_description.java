/*
 * Shows the report description screen for a location. It reads location_local_id and field_id from
 * the extras, loads the locale and layout, and starts a location sync for that id. After the auth
 * check, it loads the report-description HTML page with the extras.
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
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;

public class report_description extends AppCompatActivity {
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
        // A missing bundle becomes an empty one, so webview_init always gets a bundle.
        extras = extras == null ? new Bundle() : extras;
        // Neither id is checked here. An absent location_local_id reaches sync_locations as "".
        String location_local_id = extras != null && !TextUtils.isEmpty(extras.getString("location_local_id")) ? extras.getString("location_local_id") : "";
        // field_id reaches the page only through the extras bundle passed to webview_init.
        String field_id = extras != null && !TextUtils.isEmpty(extras.getString("field_id")) ? extras.getString("field_id") : "";
        /* helper_view */
        if (!helper_view.view_init()) {
            // If view_init returns false, the activity finishes before any layout is inflated.
            finish(); return;
        }
        /* view */
        setContentView(R.layout.view_no_sidebar);
        /* title */
        setTitle(getString(R.string.lang_report_description));
        /* sync locations */
        new sync_locations(context, db, false).content_update(null, false, "1", location_local_id);
        /* auth */
        new auth(context, db).auth_trigger_check();
        /* webview */
        webview = findViewById(R.id.webview);
        // The page loads after the sync call starts and after the auth check. Like the register
        // screens, it passes false as the fourth argument.
        new helper_webview(
                activity,
                context,
                db,
                false
        ).webview_init("file:///android_asset/html/view-report-description.html", webview, extras);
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
