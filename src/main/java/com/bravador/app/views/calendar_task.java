/*
 * Shows one calendar entry's task page. It reads calendar_local_id from the intent, checks
 * activation, syncs that entry when data_calendar returns a non-empty server_id for it, and then
 * loads the page with the intent extras. The options menu gets a gate button only when the
 * plugin_gate_button setting is "1", and choosing that button opens the gate prompt.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_calendar;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_gate;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;

public class calendar_task extends AppCompatActivity {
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
            // Ends before the layout or webview is set up, which is why onDestroy checks webview
            // for null.
            finish();
            return;
        }

        // Set view
        setContentView(R.layout.view_no_sidebar);
        setTitle(getString(R.string.lang_calendar_task));

        // Get data
        boolean item_exists = !db.sql_excists("data_calendar", "server_id", "id=" + db.sql_bin(calendar_local_id)).isEmpty();
        // Runs only for a non-empty server_id result. This call passes false as its second
        // argument, where the round-tour view passes true.
        if (item_exists) {
            new sync_calendar(context, db, false).content_update(null, false, "", "", calendar_local_id, "1");
        }

        // Auth Trigger
        new auth(context, db).auth_trigger_check();

        // Get webview
        webview = findViewById(R.id.webview);
        new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-calendar-task.html", webview, extras);

    }

    @Override
    protected void onDestroy() {
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The setting must equal "1" exactly. Item id 90001 is the value onOptionsItemSelected
        // matches.
        if (db.getSetting("plugin_gate_button").equals("1")) {
            menu.add(Menu.NONE, 90001, Menu.NONE, R.string.lang_open_gate).setIcon(R.drawable.ic_gate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Returns true even when no item was added, so the menu is still displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 90001:
                // Gate
                new helper_gate().prompt_open(context, db);
                return true;
            default:
                // Every id other than 90001 goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

}
