package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.bluetooth.BLEtag;
import com.bravador.app.bluetooth.BLEtag_listener;
import com.bravador.app.bluetooth.BLEtag_scanner;
import com.bravador.app.bluetooth.bluetoothlegatt.bt_connect;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_permissions;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_check_connectivity;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.print_log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists nearby THERMSmart, Comark and Ebro probes. Comark and Ebro tags also get a live bt_connect
 * per MAC, kept in sensor_log.
 */
public class report_temperature_select extends AppCompatActivity implements BLEtag_listener {

    final Context context     = this;
    final Activity activity   = this;

    protected final Database db          = new Database(this);

    WebView webview    = null;

    helper_view helper_view = new helper_view(this, db);

    // BT status
    int bluetooth_status = 2;

    /**
     * Created in onCreate. When onCreate finishes early, onResume and onPause never run, so they
     * can use it without a null check.
     */
    private Handler handler;
    private BLEtag_scanner scanner;

    // Runs every second
    private Runnable updater = new Runnable() {

        // The updater reschedules itself first, so it keeps ticking every 1000 ms until onPause
        // removes it. The status is pushed to the page on every tick, not only on change.
        // bluetooth_status starts at 2, a value neither branch sets.
        @Override
        public void run() {

            // Run me again in one seconds
            handler.postDelayed(updater, 1000);

            // Check if bluetooth is enabled
            if (new helper_check_connectivity(context).check_bluetooth(false, false)) {

                // Update status
                if (bluetooth_status != 1) {
                    bluetooth_status = 1;
                }

                // Send to webview
                webview.loadUrl("javascript:try{sensors_list_status('on');}catch(e){}");

            } else {

                // Update status
                if (bluetooth_status != 0) {
                    bluetooth_status = 0;
                }

                // Send to webview
                webview.loadUrl("javascript:try{sensors_list_status('off');}catch(e){}");

            }

        }

    };

    // Save the bluetoothle services per connection
    HashMap<String, bt_connect> sensor_log = new HashMap<String, bt_connect>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        new helper_app_properties(context).load_locale(db);

        super.onCreate(savedInstanceState);

        // Get the other extras
        Bundle intent_extras = this.getIntent().getExtras();
        if (intent_extras == null)
            intent_extras = new Bundle();

        // Save or get the location local ID
        String location_local_id = "";
        if (intent_extras != null && !TextUtils.isEmpty(intent_extras.getString("location_local_id"))) {
            location_local_id = intent_extras.getString("location_local_id");
        }

        // Get location name
        intent_extras.putString("view_name", db.sql_excists("data_locations", "location", "id=" + db.sql_bin(location_local_id)));

        // Init view
        if (!helper_view.view_init()) {
            finish(); return;
        }

        setContentView(R.layout.view_no_sidebar);

        // Set the title of this view
        setTitle(intent_extras.getString("view_name"));

        // Trigger authentication
        new auth(context, db).auth_trigger_check();

        // Init webview
        this.webview = findViewById(R.id.webview);
        new helper_webview(activity, context, db,false).webview_init("file:///android_asset/html/view-report-temperature-select.html", this.webview);

        // Init the handler that keeps running the clock function
        this.handler = new Handler();

        // Scan for Bluetooth sensors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 on, scan and connect permissions are also required. Without them, or
            // with Bluetooth off here, scanner stays null for the life of the activity, because
            // onResume never creates it.
            if (new helper_check_connectivity(context).check_bluetooth(false, false) && new helper_app_permissions(context).checkSelfPermission("bluetooth_scan") && new helper_app_permissions(context).checkSelfPermission("bluetooth_connect")) {
                this.scanner = new BLEtag_scanner(this, getApplicationContext(), "probe");
            }
        } else {
            if (new helper_check_connectivity(context).check_bluetooth(false, false))
                this.scanner = new BLEtag_scanner(this, getApplicationContext(), "probe");
        }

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

        // Permissions are checked again here, since they may have changed while paused.
        helper_app_permissions helper_permissions = new helper_app_permissions(context);

        // Resume scanning
        if (this.scanner != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (helper_permissions.checkSelfPermission("bluetooth_scan") && helper_permissions.checkSelfPermission("bluetooth_connect"))))
            this.scanner.start();

        // Re-add the handler that keeps running the clock function
        this.handler.post(updater);

        // Restart listen sensors
        for(Map.Entry<String, bt_connect> entry : sensor_log.entrySet()) {

            // Get the connection of the sensor
            bt_connect connect = entry.getValue();

            // Resume the connection
            connect.onResume();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop scanning
        if (this.scanner != null)
            this.scanner.stop();

        // Remove the handler that keeps running the clock function
        this.handler.removeCallbacks(updater);

        // Stop listen sensors
        for(Map.Entry<String, bt_connect> entry : sensor_log.entrySet()) {

            // Get the connection of the sensor
            bt_connect connect = entry.getValue();

            // Pause the connection
            connect.onPause();

        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Destroy all active bluetoothle connections
        for(Map.Entry<String, bt_connect> entry : sensor_log.entrySet()) {

            // Get the connection of the sensor
            bt_connect connect = entry.getValue();

            // Destroy the connection
            connect.onDestroy();

        }

    }

    /**
     * Only THERMSmart, Comark and Ebro tags pass. A Comark or Ebro tag is pushed only on the
     * sighting that opens its connection; later sightings return early. A THERMSmart tag is pushed
     * on every sighting.
     */
    @Override
    public void tagFound(BLEtag tag) {

        // Is thermsmart device or Comark or Ebro based?
        if (tag.getManufacturer() != null && (tag.getManufacturer().equals("THERMSmart") || tag.getManufacturer().equals("Comark") || tag.getManufacturer().equals("Ebro"))) {

            // Setup listening for a Comark sensor
            if (tag.getManufacturer().equals("Comark") && sensor_log.get(tag.getMac()) == null) {

                // Greet
                new print_log("reede", "Activate listenign for: " + tag.getMac());

                // Connect to the device and store the link in memory
                bt_connect comark_bt_connect = new bt_connect(context, webview);
                // The MAC key in sensor_log is what stops a second connection to the same device.
                comark_bt_connect.connect_to_device(tag.getMac());

                // Add the connection to the memory
                sensor_log.put(tag.getMac(), comark_bt_connect);

            } else if (tag.getManufacturer().equals("Comark")) {
                // Comark already connected: nothing more is sent.
                return;
            }

            // Setup listening for a Ebro sensor
            else if (tag.getManufacturer().equals("Ebro") && sensor_log.get(tag.getMac()) == null) {

                // Greet
                new print_log("reede", "Activate listenign for: " + tag.getMac());

                // Connect to the device and store the link in memory
                bt_connect ebro_bt_connect = new bt_connect(context, webview);
                // Same one-connection-per-MAC rule as for Comark.
                ebro_bt_connect.connect_to_device(tag.getMac());

                // Add the connection to the memory
                sensor_log.put(tag.getMac(), ebro_bt_connect);

                // Set empty value for temperature, since this JSON object will end in the temperature selection view
                tag.setTemperature(null);

            } else if (tag.getManufacturer().equals("Ebro"))
                return;

            // Add found tag to the webview
            webview.loadUrl("javascript:try{sensors_list_push(" + JSONObject.quote(String.valueOf(tag.toJSON())) + ");}catch(e){}");

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Previous activity
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
