/*
 * Shows one calendar entry's round-tour page. It reads calendar_local_id from the intent, checks
 * activation, starts a calendar sync for that entry only when the data_calendar lookup returns a
 * non-empty server_id, and loads the page with the full intent extras.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_calendar;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;

public class calendar_roundtour extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;
    protected final Database db = new Database(this);
    WebView webview = null;
    helper_view helper_view = new helper_view(this, db);

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        new helper_app_properties(context).load_locale(db);
        super.onCreate(p_savedInstanceState);

        // Get extras
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // Get calendar id
        String calendar_local_id = extras != null && ! TextUtils.isEmpty(extras.getString("calendar_local_id")) ? extras.getString("calendar_local_id") : "";

        // Init and check activation
        if (! helper_view.view_init()) {
            // Stops before the layout is set, so webview stays null and onDestroy skips destroying
            // it.
            finish();
            return;
        }

        // Set view
        setContentView(R.layout.view_no_sidebar);
        setTitle(getString(R.string.lang_calendar_roundtour));

        // Get data
        boolean item_exists = !db.sql_excists("data_calendar", "server_id", "id=" + db.sql_bin(calendar_local_id)).isEmpty();
        // sql_excists is asked for data_calendar.server_id of the row whose id equals the local
        // id. Only a non-empty result leads to a sync.
        if (item_exists) {
            // This layout has no refresh view, so null is passed for it. The entry's local id and
            // "1" go in as the last two arguments.
            new sync_calendar(context, db, false).content_update(null, true, "", "", calendar_local_id, "1");
        }

        // Auth Trigger
        new auth(context, db).auth_trigger_check();

        // Get webview
        webview = findViewById(R.id.webview);
        // Receives the original extras, so the page also gets calendar_local_id.
        new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-calendar-roundtour.html", webview, extras);

    }

    @Override
    protected void onDestroy() {
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

}
