/*
 * Shows one log entry's detail page. It reads log_local_id from the intent, checks activation,
 * puts the entry's server_id in the title, syncs that entry when it has a server_id, and loads the
 * page with the intent extras. The action-bar home button acts as back.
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
import com.bravador.app.background_helpers.sync_log;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;

public class log_details extends AppCompatActivity {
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

        // Get log id
        String log_local_id = extras != null && ! TextUtils.isEmpty(extras.getString("log_local_id")) ? extras.getString("log_local_id") : "";

        // Init and check activation
        if (! helper_view.view_init()) {
            // Ends before the layout is set, so webview stays null for onDestroy.
            finish();
            return;
        }

        // Set view
        setContentView(R.layout.view_no_sidebar);
        // The title is the label, " #" and whatever sql_excists returns for data_log.server_id. If
        // the lookup returns an empty string, the title ends with a bare #.
        setTitle(getString(R.string.lang_log_details) + " #" + db.sql_excists("data_log", "server_id", "id=" + db.sql_bin(log_local_id)));

        // Get data
        boolean item_exists = !db.sql_excists("data_log", "server_id", "id=" + db.sql_bin(log_local_id)).isEmpty();
        // Repeats the same lookup, and only a non-empty server_id leads to a sync of this one
        // entry.
        if (item_exists) {
            new sync_log(context, db, false).content_update(null, false, "", log_local_id, "1");
        }

        // Auth Trigger
        new auth(context, db).auth_trigger_check();

        // Get webview
        webview = findViewById(R.id.webview);
        // Receives the original extras, including log_local_id.
        new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-log-details.html", webview, extras);

    }

    @Override
    protected void onDestroy() {
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button behaves like back, and other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
