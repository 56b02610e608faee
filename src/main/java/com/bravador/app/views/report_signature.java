/*
 * Shows the signature page for one location in a WebView. onCreate first clears the data held in
 * signatureHolder, then reads location_local_id from the intent extras (an empty string when it is
 * missing). It looks up that location's name in data_locations, stores it in the extras as
 * view_name, and locks the screen to sensor landscape when a non-empty landscape extra is present.
 * It then checks the view with helper_view, uses view_name as the title, and loads the page with
 * the extras passed along. The home button goes back and onDestroy releases the WebView.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.signatureHolder;

public class report_signature extends AppCompatActivity {

    final Context context     = this;
    final Activity activity   = this;

    protected final Database db          = new Database(this);

    WebView webview    = null;

    helper_view helper_view = new helper_view(this, db);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so whatever locale it applies is in place before the layout
        // and title are loaded.
        new helper_app_properties(context).load_locale(db);

        super.onCreate(savedInstanceState);

        // Clear current signature information from memory
        signatureHolder.clearData();

        // Get the other extras
        Bundle intent_extras = this.getIntent().getExtras();
        // Substitutes an empty Bundle so the putString and getString calls below never run on
        // null.
        if (intent_extras == null)
            intent_extras = new Bundle();

        // Save or get the location local ID
        String location_local_id = "";
        // Without a non-empty location_local_id the id stays "", and that value is still passed to
        // the name lookup.
        if (intent_extras != null && !TextUtils.isEmpty(intent_extras.getString("location_local_id"))) {
            location_local_id = intent_extras.getString("location_local_id");
        }

        // Get location name
        intent_extras.putString("view_name", db.sql_excists("data_locations", "location", "id=" + db.sql_bin(location_local_id)));

        // Landscape mode?
        if (intent_extras != null && !TextUtils.isEmpty(intent_extras.getString("landscape")))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Init view
        if (!helper_view.view_init()) {
            // The return keeps a finishing activity from setting a layout or loading the page.
            finish(); return;
        }

        setContentView(R.layout.view_no_sidebar);

        // Set the title of this view
        setTitle(intent_extras.getString("view_name"));

        // Trigger authentication
        new auth(context, db).auth_trigger_check();

        // Init webview
        this.webview = findViewById(R.id.webview);
        // Passes the extras into webview_init, so the page can use view_name along with the other
        // intent values.
        new helper_webview(activity, context, db,false).webview_init("file:///android_asset/html/view-report-signature.html", this.webview, intent_extras);

    }

    @Override
    protected void onDestroy() {
        // The WebView is still null when view_init failed and onCreate returned early.
        if (this.webview != null)
            this.webview.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Go to previous activity
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
