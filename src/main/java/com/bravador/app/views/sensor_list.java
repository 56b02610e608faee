package com.bravador.app.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_sensors;
import com.bravador.app.bluetooth.BLEtag;
import com.bravador.app.bluetooth.BLEtag_listener;
import com.bravador.app.bluetooth.BLEtag_scanner;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;
import com.bravador.app.helpers.sensor;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists scanned BLE sensors in a WebView page. display_hidden_sensors picks which sensors reach
 * the page, and the server sensor list is synced on launch and on pull.
 */
public class sensor_list extends AppCompatActivity implements BLEtag_listener {

    final Context context     = this;
    final Activity activity   = this;

    protected final Database db          = new Database(this);

    WebView webview    = null;

    Bundle intent_extras;

    // Deal with permission codes
    private static final int PERMISSION_REQUEST_CODE = 1;

    helper_view helper_view = new helper_view(this, db);

    // BT status
    int bluetooth_status = 2;

    private Handler handler;
    private BLEtag_scanner scanner;

    /**
     * Both maps key on MAC. scanResults holds the unix second of the last processing;
     * monitorResults holds tags already shown in mode 2.
     */
    private Map<String, Long> scanResults = new HashMap<>();
    private Map<String, Long> monitorResults = new HashMap<>();

    // Runs every second
    private Runnable updater = new Runnable() {

        // Only reschedules itself every 1000 ms; onPause removes it.
        @Override
        public void run() {
            // Run me again in one seconds
            handler.postDelayed(updater, 1000);

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        new helper_app_properties(context).load_locale(db);

        super.onCreate(savedInstanceState);

        // Get the other extras
        intent_extras = this.getIntent().getExtras();
        // Never null after this, so the display_hidden_sensors reads in tagFound cannot fail on a
        // null Bundle.
        if (intent_extras == null)
            intent_extras = new Bundle();

        // The view defines which found sensors are shown
        // 0 means that only sensors stored in data_sensors are shown
        // 1 means that all found sensors are shown
        // 2 means that only sensors that are or were near are shown
        intent_extras.putString("display_hidden_sensors", "0");

        // Init view
        if (!helper_view.view_init()) {
            // onResume and onPause do not run after finishing here, so handler is never used while
            // null.
            finish(); return;
        }

        setContentView(R.layout.view_no_sidebar_refresh);

        // Enable pull to refresh
        this.pull_to_refresh();

        // Set the title of this view
        setTitle(getString(R.string.lang_sensor_list));

        // Download the current list of sensors from the server by using sync
        new sync_sensors(context, db, false).content_update(pull_to_refresh_view, false);

        // Trigger authentication
        new auth(context, db).auth_trigger_check();

        // Init webview
        this.webview = findViewById(R.id.webview);
        new helper_webview(activity, context, db,false).webview_init("file:///android_asset/html/view-sensor-list.html", this.webview, this.intent_extras);

        // Init the handler that keeps running the clock function
        this.handler = new Handler();

        // onResume calls this again. The scanner is only created once, so repeated calls just
        // restart it.
        requestNecessaryPermissionsAndScan();

    }

    /**
     * If a permission is missing, a request is made and scanning waits for
     * onRequestPermissionsResult. Below Android 12 only fine location is needed.
     */
    private void requestNecessaryPermissionsAndScan() {
        // Check Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 or higher
            // Check for BLE and location permissions for Android 12+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, PERMISSION_REQUEST_CODE);
            } else {
                scanStart(); // All permissions are granted
            }
        } else { // Android 11 or lower
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            } else {
                scanStart(); // Permission is granted
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result, as when the request is cancelled, starts no scan.
            if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
                scanStart(); // Proceed with scanning
            }
        }
    }

    /**
     * onPause stops the scanner, and each resume starts it again.
     */
    public void scanStart() {
        if (scanner == null)
            scanner = new BLEtag_scanner(this, getApplicationContext(), "sensor");

            scanner.start();
    }

    /**
     * An empty array returns true, which is why the caller also checks the length.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {

        if (this.webview != null)
            this.webview.destroy();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestNecessaryPermissionsAndScan();

        // Re-add the handler that keeps running the clock function
        this.handler.post(updater);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop scanning
        if (this.scanner != null)
            this.scanner.stop();

        // Remove the handler that keeps running the clock function
        this.handler.removeCallbacks(updater);

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Tags without a manufacturer are ignored. process_found_device runs at most once per MAC per
     * 900 s (15 minutes), whether or not the tag is then displayed. Mode 2 hides tags weaker than
     * -45 RSSI unless they were near before. Mode 0 hides MACs missing from data_sensors. Mode 1
     * shows all.
     */
    @Override
    public void tagFound(BLEtag tag) {

        // Has a valid manufacturer?
        if (tag.getManufacturer() != null && !tag.getManufacturer().isEmpty()) {

            // Get current UNIX time in seconds to log which data_sensors were scanned
            long unix_time_seconds = System.currentTimeMillis() / 1000L;

            // Is the result a device that wasn't scanned yet, or is it been scanned not less than 15 minutes ago?
            if (scanResults.get(tag.getMac()) == null || scanResults.get(tag.getMac()) < (unix_time_seconds - 900)) {

                // Save or update that the device was scanned now
                scanResults.put(tag.getMac(), unix_time_seconds);

                // Process the new device
                new sensor(context, db).process_found_device(tag);

            }

            // Should the sensor be displayed in the UI?
            if (
                    (intent_extras.getString("display_hidden_sensors").equals("2") && tag.getRssi() < -45 && monitorResults.get(tag.getMac()) == null) ||
                    (intent_extras.getString("display_hidden_sensors").equals("0") && db.sql_excists("data_sensors", "sensor_mac", "sensor_mac=" + db.sql_bin(tag.getMac())).isEmpty())
            ) {
                // Return empty
                return;
            }

            // Remember near sensors so they keep being displayed
            else if(intent_extras.getString("display_hidden_sensors").equals("2")) {
                // Once near, a tag stays shown in mode 2 even after its signal weakens, until a
                // menu selection clears the map.
                monitorResults.put(tag.getMac(), unix_time_seconds);
            }

            // Get the known name of the sensor
            tag.setManufacturer(new sensor(context, db).name_get(tag.getManufacturer()));

            // Add found tag to the webview
            webview.loadUrl("javascript:try{sensors_list_push(" + JSONObject.quote(tag.getMac()) + ", " + JSONObject.quote(String.valueOf(tag.toJSON())) + ");}catch(e){}");

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_sensor_list, menu);

        // Search the list while typing
        SearchView search_view = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                trigger_search(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String search_text) {
                trigger_search(search_text);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reset montior results
        monitorResults = new HashMap<>();

        int id = item.getItemId();

        // Display only the data_sensors that are been added to the list.
        if (id == R.id.action_hide_hidden_sensors) {
            item.setChecked(true);
            intent_extras.putString("display_hidden_sensors", "0");
            // The new mode applies to tags found from now on; the page function is asked to update
            // the list.
            webview.loadUrl("javascript:try{sensors_list_show_hide_hidden();}catch(e){}");
            return true;
        }

        // Also display the hidden-hidden sensors
        else if (id == R.id.action_display_hidden_sensors) {
            item.setChecked(true);
            intent_extras.putString("display_hidden_sensors", "1");
            webview.loadUrl("javascript:try{sensors_list_show_hide_hidden();}catch(e){}");
            return true;
        }

        // Display all the nearbye data_sensors
        else if (id == R.id.action_display_hidden_sensors_near) {
            item.setChecked(true);
            intent_extras.putString("display_hidden_sensors", "2");
            webview.loadUrl("javascript:try{sensors_list_show_hide_hidden();}catch(e){}");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * pull_to_refresh_view must already be set by pull_to_refresh(). The search text is escaped by
     * JSONObject.quote before it is put into the script.
     */
    public void trigger_search(String search) {

        // Add fake loader
        this.pull_to_refresh_view.pull_to_refresh_add();

        // Pass the search text as an escaped JavaScript string literal
        this.webview.loadUrl("javascript:try{list_search(" + JSONObject.quote(search) + ");}catch(e){}");
    }

    public PullToRefreshView pull_to_refresh_view;

    public void pull_to_refresh() {

        // Init
        this.pull_to_refresh_view = findViewById(R.id.pull_to_refresh);
        this.pull_to_refresh_view.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                data_refresh();
            }
        });

    }

    /**
     * Passes true, as a user-triggered refresh, where onCreate passes false.
     */
    public void data_refresh() {

        // Download the current list of sensors from the server by using sync
        new sync_sensors(context, db, false).content_update(pull_to_refresh_view, true);

    }


}
