/*
 * Lets the user pick a product for shelf life from a bundled HTML list in a web view, with
 * pull-to-refresh that reruns the product sync. onCreate loads the locale, checks view
 * initialisation, sets the layout and the refresh hook, checks the auth token and hands the
 * launching intent's extras to the page. Searching works through the page's own script: the search
 * menu action calls list_search_init, and trigger_search calls list_search with the text.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_products;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

public class shelf_life_product_select extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;
    protected final Database db = new Database(this);

    String location_local_id;
    WebView webview = null;

    // Referene this view in pull to refresh
    public PullToRefreshView pull_to_refresh_view;

    helper_view helper_view = new helper_view(this, db);

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        new helper_app_properties(context).load_locale(db);
        super.onCreate( savedInstanceState );

        Bundle extras = getIntent().getExtras();
        if (extras == null) { extras = new Bundle(); }

        // On failure the activity finishes before setContentView, which leaves webview null;
        // onDestroy checks for that case.
        if( !helper_view.view_init() ){
            finish();
            return;
        }
        setContentView( R.layout.view_no_sidebar_refresh );
        // Must follow setContentView, because it looks up the refresh container in the layout just
        // set.
        pull_to_refresh();
        setTitle(getString(R.string.lang_shelf_life_select_product));

        // Ensure authenitcation token is valid
        auth auth = new auth( context, db );
        auth.auth_trigger_check();

        // Trigger webview init processes
        webview = findViewById( R.id.webview );
        helper_webview helper_webview = new helper_webview(activity, context, db, false );

        // Init webview
        helper_webview.webview_init( "file:///android_asset/html/view-shelf-life-product-select.html", webview, extras );
    }

    @Override
    protected void onDestroy() {
        // Frees the web view before the activity goes; the null check covers the early finish in
        // onCreate.
        if( webview != null ) { webview.destroy(); }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // No menu is inflated here; returning true just lets the menu be shown with whatever items
        // it already holds.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int menu_id = item.getItemId();


        // The home button acts like back and is consumed here; the search action only asks the
        // page to open its search, then falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            if( menu_id == R.id.action_search ){
                webview.loadUrl("javascript:try{list_search_init();}catch(e){}");
            }
        }


        return super.onOptionsItemSelected(item);
    }



    public void trigger_search( String search ) {
        // Escape the text so it stays inside the JavaScript string literal
        String escaped = search == null ? "null" : search.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        webview.loadUrl("javascript:try{list_search('" + escaped + "');}catch(e){}");
    }

    public void pull_to_refresh() {
        pull_to_refresh_view = findViewById( R.id.pull_to_refresh );
        pull_to_refresh_view.setOnRefreshListener(
            new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new sync_products(context, db, false).content_update(pull_to_refresh_view, true);
                }
            }
        );
    }


}
