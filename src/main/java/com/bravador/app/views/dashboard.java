/*
 * Runs the main dashboard page in a WebView beside a sidebar that handles both options-menu and
 * navigation clicks. onCreate checks activation and starts subtask syncing when
 * sql_needs_updateing reports true for init. It then loads the page and records that the app has
 * loaded. When a site must be chosen and none is stored, it opens a bottom sheet listing the
 * data_sites rows. Choosing one site or all sites writes current_site, refreshes the page and
 * rebuilds notifications. Pull-to-refresh resyncs sites, and each resume asks the page to refresh.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background.sync_subtasks;
import com.bravador.app.background_helpers.alert_notifications;
import com.bravador.app.background_helpers.sync_sites;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_notification;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.helper_sidebar;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;
import com.bravador.app.helpers.runtimeDataHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class dashboard extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    final Context context = this;
    final Activity activity = this;
    protected final Database db = new Database(this);
    WebView webview = null;
    helper_view helper_view = new helper_view(this, db);
    helper_sidebar sidebar = new helper_sidebar(this, this, db);
    public PullToRefreshView pull_to_refresh_view;

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        new helper_app_properties(context).load_locale(db);
        super.onCreate(p_savedInstanceState);

        // Get extras
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // Init and check activation
        if (! helper_view.view_init()) {
            finish();
            return;
        }

        // Set view
        setContentView(R.layout.view_with_sidebar_refresh);
        // Both calls need the layout set just above.
        pull_to_refresh();
        sidebar.onCreate(this, false);

        // Init subtasks
        if (db.sql_needs_updateing("init", 61, 1)) {
            new sync_subtasks(context, db, false);
            // Put into the extras before webview_init, so the page receives data_sync_in_progress
            // only when a subtask sync was started here.
            extras.putString("data_sync_in_progress", "1");
        }

        // Auth Trigger
        new auth(context, db).auth_trigger_check();

        // Get webview
        webview = findViewById(R.id.webview);
        // The fourth argument is true only while runtimeDataHolder has not yet recorded a load.
        // setAppLoaded on the next line makes later dashboard creations pass false, for as long as
        // the holder keeps that flag.
        new helper_webview(activity, context, db, !runtimeDataHolder.getAppLoaded()).webview_init("file:///android_asset/html/view-dashboard.html", webview, extras);
        runtimeDataHolder.setAppLoaded();

        // Check site selection required
        if (db.getSetting("require_site_select").equals("1") && db.getSetting("current_site").isEmpty()) {
            // Storing an empty current_site through the all-sites button leaves this condition
            // true, so the sheet opens again on the next dashboard creation.
            showBottomSheetDialog();
        }

    }

    @Override
    protected void onDestroy() {
        // Still null when onCreate ended at view_init.
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh this page
        webview.loadUrl("javascript:try{refresh();}catch(e){}");
    }

    // Trigger sidebar on item click
    public boolean onOptionsItemSelected(MenuItem p_item) {
        // Delegates entirely to the sidebar, which decides the return value.
        return sidebar.onOptionsItemSelected(p_item);
    }

    // Trigger sidebar on item click
    public boolean onNavigationItemSelected(MenuItem p_item) {
        return sidebar.onNavigationItemSelected(p_item);
    }

    // Pull to refresh
    public void pull_to_refresh() {
        pull_to_refresh_view = findViewById(R.id.pull_to_refresh);
        pull_to_refresh_view.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down on the dashboard syncs sites and hands over the refresh view.
                new sync_sites(context, db, false).content_update(pull_to_refresh_view, true);
            }
        });
    }


    public void showBottomSheetDialog() {

        // Build site selection dialog
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_dialog);
        LinearLayout bottomSheetLayout = bottomSheetDialog.findViewById(R.id.bottomSheetLayout);
        // Rows come back sorted by name, so the site buttons appear in that order after the
        // all-sites button.
        ArrayList<HashMap> data = db.sql_get("data_sites", "", "ORDER BY name");

        // If the layout lacks bottomSheetLayout, no buttons are added but the dialog is still
        // shown below.
        if (bottomSheetLayout != null) {

            // Set padding for buttons
            int paddingInDp = 16;
            // Converts dp to px through display density, so 16 dp gives 32 px at density 2.0 and
            // 24 px at density 1.5.
            int paddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingInDp, getResources().getDisplayMetrics());

            // Set margin for buttons
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int marginInDp = 8;
            int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDp, getResources().getDisplayMetrics());
            // One params object is shared by every button and only the bottom margin is set, so 8
            // dp at density 2.0 puts 16 px under each button.
            layoutParams.setMargins(0, 0, 0, marginInPx);

            // All sites button
            Button all_button = new Button(context);
            all_button.setText(R.string.lang_show_all_sites);
            all_button.setBackgroundResource(R.drawable.button_background);
            all_button.setTextColor(Color.BLACK);
            // Removing the state-list animator drops the button's press elevation animation.
            all_button.setStateListAnimator(null);
            all_button.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
            all_button.setLayoutParams(layoutParams);
            all_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores an empty current_site, and the buttons then follow the same order of
                    // steps: store, refresh the page, close the sheet, clear notifications and
                    // trigger alerts.
                    db.addSetting("current_site", "");
                    webview.loadUrl("javascript:try{refresh();}catch(e){}");
                    bottomSheetDialog.dismiss();
                    new helper_notification(context, db).removeNotifications();
                    new alert_notifications(context, db).trigger();
                }
            });
            bottomSheetLayout.addView(all_button);

            // Show buttons for each data row
            for (HashMap row : data) {
                // Each row gets its own parser, captured by that row's click listener, so each
                // button stores its own server_id.
                helper_parser parser = new helper_parser(row);
                Button button = new Button(context);
                button.setText(parser.get("name"));
                button.setBackgroundResource(R.drawable.button_background);
                button.setTextColor(Color.BLACK);
                button.setStateListAnimator(null);
                button.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
                button.setLayoutParams(layoutParams);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stores the row's server_id, while its label shows the row's
                        // name.
                        db.addSetting("current_site", parser.get("server_id"));
                        webview.loadUrl("javascript:try{refresh();}catch(e){}");
                        bottomSheetDialog.dismiss();
                        new helper_notification(context, db).removeNotifications();
                        new alert_notifications(context, db).trigger();
                    }
                });
                bottomSheetLayout.addView(button);
            }

        }

        // Show dialog
        bottomSheetDialog.show();

    }

}
