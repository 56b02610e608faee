/*
 * Shows the login screen. It loads the stored locale, inflates the sidebar layout, sets up the
 * sidebar and loads the bundled login HTML page into a WebView. Menu and navigation events go to
 * the shared sidebar helper, and the WebView is destroyed together with the activity.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.bravador.app.R;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_sidebar;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.runtimeDataHolder;

public class login extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    final Context context = this;
    final Activity activity = this;

    protected final Database db = new Database(this);

    WebView webview = null;

    /**
     * Built while the fields are initialized. db is declared above it, so db is already set when
     * it is passed in here.
     */
    helper_sidebar sidebar = new helper_sidebar(this, this, db);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* set locale */
        new helper_app_properties(context).load_locale(db);
        // The locale is loaded before super.onCreate and setContentView, so it is in place before
        // any layout is inflated.
        super.onCreate(savedInstanceState);
        /* view */
        setContentView(R.layout.view_with_sidebar);
        /* side bar */
        sidebar.onCreate(this, true);
        /* webview */
        webview = findViewById(R.id.webview);
        // The fourth argument is true only while runtimeDataHolder reports the app as not yet
        // loaded. The register and report screens always pass false.
        new helper_webview(
                activity,
                context,
                db,
                !runtimeDataHolder.getAppLoaded()
        ).webview_init("file:///android_asset/html/view-login.html", webview);
    }

    @Override
    protected void onDestroy() {
        /* destroy webview */
        if (webview != null) webview.destroy();
        /* parent */
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return sidebar.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return sidebar.onNavigationItemSelected(item);
    }

}
