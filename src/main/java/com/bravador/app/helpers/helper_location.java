package com.bravador.app.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bravador.app.database.Database;

/**
 * Asks the location service for one fix. With a log id the fix is stored as a data_log_locations
 * row of that log (pending sync) and in the log's gps_* columns; with "" it only warms the fix up.
 */
public class helper_location {
    Context context;
    Database db;

    public helper_location(Context context, Database db) {
        this.context = context;
        this.db = db;
    }

    public void get_location(final String log_id) {
        LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (location_manager == null) return;

        // GPS when it is on, else the network provider; with neither there is no fix to ask for
        String provider = location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!location_manager.isProviderEnabled(provider)) return;

        try {
            location_manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    store_location(log_id, location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // no location permission: the report goes on without a fix
            new print_log("location", "exception " + e);
        }
    }

    // Store the fix for the log; send_log uploads the row once the log has its server id
    void store_location(String log_id, Location location) {
        if (log_id.isEmpty() || location == null) return;

        ContentValues location_values = new ContentValues();
        location_values.put("parent_id", log_id);
        location_values.put("sync_pending", 1);
        location_values.put("latitude", String.valueOf(location.getLatitude()));
        location_values.put("longitude", String.valueOf(location.getLongitude()));
        location_values.put("accuracy", String.valueOf(location.getAccuracy()));
        location_values.put("speed", String.valueOf(location.getSpeed()));
        location_values.put("gps_time", location.getTime() / 1000);
        db.sql_insert("data_log_locations", location_values);

        ContentValues log_values = new ContentValues();
        log_values.put("gps_latitude", String.valueOf(location.getLatitude()));
        log_values.put("gps_longitude", String.valueOf(location.getLongitude()));
        log_values.put("gps_accuracy", String.valueOf(location.getAccuracy()));
        db.sql_update("data_log", log_id, log_values);
    }
}
