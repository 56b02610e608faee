/*
 * Lists log entries in a WebView page with pull-to-refresh and an action-bar search box. onCreate
 * checks activation, starts a log sync and loads the page. Each text change, submit, close or
 * collapse of the search box passes a filter string to the page's list_search function through
 * trigger_search, and an empty string clears the filter. Pulling down resyncs with a "30minutes"
 * argument where the first sync passes an empty one.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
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
import com.bravador.app.background_helpers.sync_log;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

public class log_list extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;
    protected final Database db = new Database(this);
    WebView webview = null;
    helper_view helper_view = new helper_view(this, db);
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
            // Ends before the layout is set, so webview stays null for onDestroy.
            finish();
            return;
        }

        // Set view
        setContentView(R.layout.view_no_sidebar_refresh);
        // Must follow setContentView, because it looks up the refresh view in that layout.
        pull_to_refresh();
        setTitle(getString(R.string.lang_log_list));

        // Get data
        new sync_log(context, db, false).content_update(pull_to_refresh_view, false, "", "", "");

        // Auth Trigger
        new auth(context, db).auth_trigger_check();

        // Get webview
        webview = findViewById(R.id.webview);
        // This overload takes no extras, so the intent's extras never reach the page.
        new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-log-list.html", webview);

    }

    @Override
    protected void onDestroy() {
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }


    public boolean onCreateOptionsMenu(Menu p_menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_log_list, p_menu);

        // Get the search menu.
        MenuItem searchMenu = p_menu.findItem(R.id.action_search);

        // Get SearchView object.
        SearchView searchview = (SearchView) searchMenu.getActionView();

        // Get SearchableInfo.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search configuration is looked up for this activity's own component name.
        SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
        searchview.setSearchableInfo(searchInfo);

        // Add query text listener to search view.
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the keyboard only when some view holds focus, since its window token is
                // needed for that.
                if(getCurrentFocus()!=null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                trigger_search(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String searchText) {
                // Filters on every keystroke, so a submit repeats the current filter after hiding
                // the keyboard.
                trigger_search(searchText);
                return true;
            }
        });

        //Add clear searchbox for Close button listener
        searchview.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // Returning true overrides SearchView's default close behaviour, and the filter is
                // reset with an empty query here instead.
                trigger_search("");
                return true;
            }
        });

        // Expand and collapse listener
        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search box expand.
                return true;
            }
            public boolean onMenuItemActionCollapse(MenuItem item) {
                trigger_search("");
                return true; // true allows to collapse the action view
            }
        });

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem p_item) {
        int id = p_item.getItemId();

        //Handle the app icon click action
        if (p_item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_search) {
            // Asks the page to prepare its search, then still falls through to super.
            webview.loadUrl("javascript:try{list_search_init();}catch(e){}");
        }

        return super.onOptionsItemSelected(p_item);
    }

    // Trigger search filter
    public void trigger_search(String query_string) {
        // Escape the query for use inside a single-quoted JS string
        String escaped_query = query_string == null ? null : query_string.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added for a quote. With this order it's becomes it\'s and a\b becomes
        // a\\b, so the text stays inside the single-quoted JS argument.
        webview.loadUrl("javascript:try{list_search('" + escaped_query + "');}catch(e){}");
    }

    // Pull to refresh
    public void pull_to_refresh() {
        pull_to_refresh_view = findViewById(R.id.pull_to_refresh);
        pull_to_refresh_view.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Syncs with "30minutes" in place of the empty argument used in onCreate.
                new sync_log(context, db, false).content_update(pull_to_refresh_view, true, "30minutes", "", "");
            }
        });
    }

}
