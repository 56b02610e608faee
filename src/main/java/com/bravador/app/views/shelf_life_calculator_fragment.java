/*
 * Builds the shelf-life calculator page as a fragment. It inflates a layout that holds a web view
 * inside a pull-to-refresh container, starts counter, product and food syncs, checks the auth
 * token and loads the bundled calculator HTML page. Pulling down runs only the product sync again,
 * passing true where creation passes false. The context, activity and database come in through the
 * constructor and are shared by every helper the fragment creates.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_counters;
import com.bravador.app.background_helpers.sync_food;
import com.bravador.app.background_helpers.sync_products;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

public class shelf_life_calculator_fragment extends Fragment {
    private final Context context;
    private final Activity activity;
    private final Database db;

    // Referene this view in pull to refresh
    public PullToRefreshView pull_to_refresh_view;

    WebView webview = null;
    View view = null;

    public shelf_life_calculator_fragment( Context context, Activity activity, Database db ) {
        this.context = context;
        this.activity = activity;
        this.db = db;
    }

    public static shelf_life_calculator_fragment newInstance( Context context, Activity activity, Database db ) {
        return new shelf_life_calculator_fragment( context, activity, db );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        // Inflate the view
        view = inflater.inflate(R.layout.view_no_sidebar_refresh, container, false );

        // Init pull to refresh
        pull_to_refresh();

        // Each sync is handed pull_to_refresh_view, so pull_to_refresh() must run right after
        // inflating and before these calls; each sync is a fresh helper instance.
        new sync_counters(context, db, false).content_update(pull_to_refresh_view, false);
        new sync_products(context, db, false).content_update(pull_to_refresh_view, false);
        new sync_food(context, db, false).content_update(pull_to_refresh_view, false);


        // Ensure authenitcation token is valid
        auth auth = new auth( context, db );
        auth.auth_trigger_check();

        // Trigger webview init processes
        webview = view.findViewById( R.id.webview );
        helper_webview helper_webview = new helper_webview(activity, context, db, false );

        // Init webview
        helper_webview.webview_init( "file:///android_asset/html/view-shelf-life-calculator.html", webview );

        // This is the same view kept in the view field, which pull_to_refresh() reads its refresh
        // container from.
        return view;
    }

    public void pull_to_refresh() {
        // Reads from the view field, so this only works after onCreateView has inflated the
        // layout; called earlier, view is null and this throws a NullPointerException.
        pull_to_refresh_view = view.findViewById( R.id.pull_to_refresh );
        pull_to_refresh_view.setOnRefreshListener(
            new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Only products are synced on refresh; counters and food are fetched only when
                    // the view is created.
                    new sync_products(context, db, false).content_update(pull_to_refresh_view, true);
                }
            }
        );
    }

}
