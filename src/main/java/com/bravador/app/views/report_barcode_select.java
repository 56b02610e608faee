package com.bravador.app.views;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_barcodes;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

/**
 * Barcode list for one location, with search passed through to the page's JavaScript and a
 * pull-to-refresh sync.
 */
public class report_barcode_select extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;

    protected final Database db = new Database(this);
    public PullToRefreshView pull_to_refresh_view;

    WebView webview = null;

    helper_view helper_view = new helper_view(this, db);

    /**
     * Kept as a field because every refresh looks up the location's template_id again from this
     * id.
     */
    String location_local_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* set locale */
        new helper_app_properties(context).load_locale(db);
        super.onCreate(savedInstanceState);
        /* view data */
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle becomes an empty one, so the view_name put below always has a
        // bundle to work on.
        extras = extras == null ? new Bundle() : extras;
        /* get locations local id from intent */
        location_local_id = extras != null && !TextUtils.isEmpty(extras.getString("location_local_id")) ? extras.getString("location_local_id") : "";
        /* get location name bound to local id */
        extras.putString("view_name", db.sql_excists("data_locations", "location", "id=" + db.sql_bin(location_local_id)));
        /* helper_view */
        if (!helper_view.view_init()) {
            // The activity ends before any layout is set, so pull_to_refresh() never runs without
            // the refresh view.
            finish(); return;
        }
        /* view */
        setContentView(R.layout.view_no_sidebar_refresh);
        /* refresh to sync data */
        pull_to_refresh();
        /* title */
        setTitle(extras.getString("view_name"));
        // pull_to_refresh() must run first so that pull_to_refresh_view is set when it is passed
        // here. The first sync passes false, while a user refresh passes true.
        new sync_barcodes(context, db, false).content_update(pull_to_refresh_view, false, db.sql_excists("data_locations", "template_id", "id=" + db.sql_bin(location_local_id)));
        /* auth */
        new auth(context, db).auth_trigger_check();
        /* webview */
        webview = findViewById(R.id.webview);
        new helper_webview(
                activity,
                context,
                db,
                false
        ).webview_init("file:///android_asset/html/view-report-barcode-select.html", webview, extras);
    }

    @Override
    protected void onDestroy() {
        /* destroy webview */
        if(webview != null) webview.destroy();
        /* parent */
        super.onDestroy();
    }

    /**
     * Returning true shows the inflated menu with its search item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* init menu */
        getMenuInflater().inflate(R.menu.view_report_barcode_select, menu);
        /* init menu item search */
        final MenuItem menu_item_search = menu.findItem(R.id.action_search);
        /* init search view */
        SearchView search_view = (SearchView) menu_item_search.getActionView();
        /* bind search view to this activity's searchable configuration */
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Binds the search view to this activity's searchable configuration from the system
        // SearchManager.
        search_view.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        /* listen to changes in search */
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // On submit the keyboard is hidden before searching.
            @Override
            public boolean onQueryTextSubmit(String query) {
                /* close keyboard */
                if (getCurrentFocus() != null) {
                    // Guarded by the focus check, because getWindowToken needs a focused view.
                    InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                /* trigger search */
                trigger_search(query);
                /* event handled */
                return true;
            }

            // Each text change searches again, so the list follows the typing.
            @Override
            public boolean onQueryTextChange(String newText) {
                /* trigger search */
                trigger_search(newText);
                /* event handled */
                return true;
            }
        });
        /* listen to close event on search view */
        search_view.setOnCloseListener(new SearchView.OnCloseListener() {
            // Closing the search view sends an empty query.
            @Override
            public boolean onClose() {
                /* reset search */
                trigger_search("");
                /* event handled */
                return true;
            }
        });
        /* listen to closing expanded menu item */
        menu_item_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Returning true lets the search item expand.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                /* event handled */
                return true;
            }
            // Collapsing also sends an empty query. Returning true allows the collapse.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                /* reset search */
                trigger_search("");
                /* event handled */
                return true;
            }
        });
        /* all seems good :-) */
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* get selected options */
        int id = item.getItemId();
        /* handle back */
        if (item.getItemId() == android.R.id.home) {
            /* back */
            onBackPressed();
            // The toolbar home arrow behaves like the back button.
            return true;
        }
        /* handle menu options */
        if (id == R.id.action_search) {
            /* trigger frontend search functionality */
            webview.loadUrl("javascript:try{list_search_init();}catch(e){}");
        }
        // After the search item starts the page's search, it still falls through to the parent
        // handler.
        return super.onOptionsItemSelected(item);
    }

    /* search callback */
    public void trigger_search(String query) {
        /* escape the query so it stays inside the javascript string literal */
        String escaped_query = query == null ? null : query.replace("\\", "\\\\").replace("'", "\\'");
        /* trigger search spontaneous while typing */
        webview.loadUrl(
                "javascript:try{list_search('" + escaped_query + "');}catch(e){}"
        );
    }

    /* pull to refresh initialization */
    public void pull_to_refresh() {
        /* get view */
        pull_to_refresh_view = findViewById(R.id.pull_to_refresh);
        /* set on refresh action */
        pull_to_refresh_view.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            // Each pull reads template_id for the location again and syncs with the flag true,
            // unlike the first load.
            @Override
            public void onRefresh() {
                /* sync data */
                new sync_barcodes(
                        context,
                        db,
                        false
                ).content_update(pull_to_refresh_view, true, db.sql_excists("data_locations", "template_id", "id=" + db.sql_bin(location_local_id)));
            }
        });
    }
}
