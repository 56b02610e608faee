/*
 * Shows the report list as a bundled HTML page inside a WebView, wrapped in a pull-to-refresh
 * view. onCreate applies the locale, checks the view with helper_view, sets the layout and wires
 * pull-to-refresh, then starts the location, template and employee syncs, checks authentication
 * and loads the page. The sort menu item and the search box reach the page as javascript: URLs
 * that call list_sort and list_search, each wrapped in try/catch so a missing page function is
 * ignored. onDestroy releases the WebView.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_employees;
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.background_helpers.sync_templates;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_gate;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

import org.json.JSONObject;

public class report_list extends AppCompatActivity {

    /**
     * Aliases of this activity, so the anonymous listeners below can pass it without writing
     * report_list.this.
     */
    final Context context     = this;
    final Activity activity   = this;

    /**
     * Created during field initialisation, before onCreate, and shared with helper_view below so
     * both use the same Database instance.
     */
    protected final Database db          = new Database(this);

    /**
     * Stays null until onCreate reaches findViewById, so anything using it must run after onCreate
     * has completed.
     */
    WebView webview    = null;

    helper_view helper_view = new helper_view(this, db);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so whatever locale it applies is in place before the layout
        // and title strings are loaded.
        new helper_app_properties(context).load_locale(db);

        super.onCreate(savedInstanceState);

        // Get the other extras
        Bundle intent_extras = this.getIntent().getExtras();
        if (intent_extras == null)
            intent_extras = new Bundle();

        // Init view
        if (!helper_view.view_init()) {
            // The return stops the layout, the syncs and the WebView setup from running on an
            // activity that is already finishing.
            finish(); return;
        }

        // This layout must provide both R.id.pull_to_refresh and R.id.webview, because both are
        // looked up below without a null check.
        setContentView(R.layout.view_no_sidebar_refresh);

        // Enable pull to refresh
        this.pull_to_refresh();

        // Set the title of this view
        setTitle(getString(R.string.lang_report_list));

        // Download the current locations, templates and employees from the server by using sync
        new sync_locations(context, db, false).content_update(pull_to_refresh_view, false, "", "");
        // These calls need pull_to_refresh_view, so pull_to_refresh() must run first; here the
        // second argument is false, while the pull-down listener passes true.
        new sync_templates(context, db, false).content_update(pull_to_refresh_view, false, "");
        new sync_employees(context, db,  false).content_update(pull_to_refresh_view, false);

        // Trigger authentication
        new auth(context, db).auth_trigger_check();

        // Init webview
        this.webview = findViewById(R.id.webview);
        // Loads the page that defines list_sort and list_search, which the menu handlers below
        // call.
        new helper_webview(activity, context, db,false).webview_init("file:///android_asset/html/view-report-list.html", this.webview);

    }

    @Override
    protected void onDestroy() {
        // The WebView is still null when view_init failed and onCreate returned early.
        if (this.webview != null)
            this.webview.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Open gate?
        if (db.getSetting("plugin_gate_button").equals("1"))
            menu.add(Menu.NONE, 90001, Menu.NONE, R.string.lang_open_gate).setIcon(R.drawable.ic_gate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_report_list, menu);

        // Configure the search info and add any event listeners
        MenuItem item_search = menu.findItem(R.id.action_search);
        // The cast requires the action_search item in the menu XML to use the androidx SearchView
        // as its action view.
        SearchView searchView = (SearchView) item_search.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Each keystroke re-filters the list, so the page follows the typed text live; submitting
        // also hides the keyboard.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                trigger_search(newText); return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Hide keyboard
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                trigger_search(query);
                return true;
            }
        });

        // Closing the search view, or collapsing the search item below, searches for an empty
        // string to reset the page filter.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                trigger_search("");
                return true;
            }
        });

        item_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                trigger_search("");
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Previous activity
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); return true;
        }

        // The checked state records whether the distance sort is on: dimmed icon (alpha 130) with
        // 'distance', full icon (alpha 255) with 'default'.
        if (id == R.id.action_sort_distance) {

            // Remove the sort
            if (item.isChecked()) {
                item.getIcon().setAlpha(255);
                webview.loadUrl("javascript:try{list_sort('default');}catch(e){}");
                item.setChecked(false);
            }

            // Add a sort
            else {
                item.getIcon().setAlpha(130);
                webview.loadUrl("javascript:try{list_sort('distance');}catch(e){}");
                item.setChecked(true);
            }

            return true;
        }

        // Open the gate!
        if (id == 90001) {
            // 90001 is the id given to the gate item in onCreateOptionsMenu, and that item exists
            // only when the setting plugin_gate_button is "1".
            new helper_gate().prompt_open(context, db); return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * JSONObject.quote turns the text into a quoted, escaped JavaScript string, so a"b becomes
     * "a\"b" and the URL becomes javascript:try{list_search("a\"b");}catch(e){}.
     */
    public void trigger_search(String search) {
        // Pass the search text as an escaped JavaScript string literal
        this.webview.loadUrl("javascript:try{list_search(" + JSONObject.quote(search) + ");}catch(e){}");
    }

    /**
     * Assigned in pull_to_refresh() and passed to every sync call so the syncs receive the refresh
     * view.
     */
    public PullToRefreshView pull_to_refresh_view;

    public void pull_to_refresh() {

        // Init
        this.pull_to_refresh_view = findViewById(R.id.pull_to_refresh);
        // A pull-down reruns the same three syncs as onCreate, but with true as the second
        // argument.
        this.pull_to_refresh_view.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Download the current locations, templates and employees from the server by using sync
                new sync_locations(context, db, false).content_update(pull_to_refresh_view, true, "", "");
                new sync_templates(context, db, false).content_update(pull_to_refresh_view, true, "");
                new sync_employees(context, db,  false).content_update(pull_to_refresh_view, true);

            }
        });

    }


}
