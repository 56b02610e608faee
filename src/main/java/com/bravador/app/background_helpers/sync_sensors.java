/*
 * Pulls the sensor list from the server in an AsyncTask and mirrors it into the local data_sensors
 * table, adding each sensor's latest reading to data_sensors_log when the server's reading is
 * newer. The entry points differ only in gating: init_async checks data age against a caller-given
 * interval, init_force always starts the task, and content_update checks age unless told not to
 * and first shows a pull-to-refresh indicator. Database, context and refresh view are static, so
 * each constructor call replaces them for all instances and running tasks. After a successful pass
 * stale rows are cleaned, client-side sensor alerts are evaluated, and onPostExecute closes the
 * stored refresh view.
 */
package com.bravador.app.background_helpers;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.bravador.app.database.Database;
import com.bravador.app.helpers.async_tasks;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.network_request;
import com.bravador.app.helpers.print_log;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class sync_sensors {
    /**
     * Shared by every instance and by run_async tasks, so a running task writes to whichever
     * database the latest constructor stored.
     */
    protected static volatile Database db;
    protected static volatile Context context;
    /**
     * Set only by content_update and never reset here, so once set, every later task's
     * onPostExecute closes this same view.
     */
    protected static volatile PullToRefreshView pull_to_refresh_view;
    
    boolean enable_long_load = false;
    
    public sync_sensors(Context init_context, Database init_db, boolean init_enable_long_load) {
        context = init_context;
        db = init_db;
        enable_long_load = init_enable_long_load;
    }
    
    //sync in background only if local data is outdated
    public void init_async(int needs_updateing_interval) {
        // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000; the task reuses this
        // value so every row written in one run shares one sync_time.
        long timestamp = System.currentTimeMillis() / 1000L;
        
        // Nothing is started when the table still counts as fresh for the given interval.
        if(db.sql_needs_updateing("data_sensors", timestamp, needs_updateing_interval) != true) {
            return;
        }
        
        // The timestamp is the task's only String parameter and is parsed back with Long.parseLong
        // in doInBackground.
        async_tasks.execute(new run_async(), Long.toString(timestamp));
    }
    
    //sync in background regardless of data age
    public boolean init_force() {
        long timestamp = System.currentTimeMillis() / 1000L;

        try {
            // Returns true as soon as the task is queued, not when the sync succeeds; only an
            // exception while starting it gives false.
            new run_async().execute(Long.toString(timestamp));
            return true;
        }
        catch (Exception ex) {
            new print_log("sync.sensors", "exception " + ex);
            return false;
        }
    }
    
    //update content via pull to refresh
    public boolean content_update(PullToRefreshView init_pull_to_refresh_view, boolean ignore_time_check) {
        long timestamp = System.currentTimeMillis() / 1000L;

        // This age check calls sql_needs_updateing without an interval argument; ignore_time_check
        // true skips it entirely.
        if(ignore_time_check != true && db.sql_needs_updateing("data_sensors", timestamp) != true) {
            new print_log("DATA", "Update ignored - data up to date");
            return false;
        }
        
        // The view is stored before the task starts so onPostExecute can close it; a null argument
        // leaves any earlier stored view in place.
        if(init_pull_to_refresh_view != null) {
            pull_to_refresh_view = init_pull_to_refresh_view;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        // A new instance is built from the current static context and database and the same
        // enable_long_load flag, then forced; the result only says whether the task was started.
        return new sync_sensors(context, db, enable_long_load).init_force();
    }
    

    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "sync_sensors");
            // params[0] must be the numeric seconds string produced by the entry points, otherwise
            // parseLong throws.
            long timestamp = Long.parseLong(params[0]);
            
            //run request
            Map<String, Object> parsed = new network_request(context, db).get("?m=data-sensor-list");

            //parse return result
            helper_parser parser = new helper_parser(parsed);

            // Only a response whose result field equals "1" is applied; any other value leaves the
            // local tables untouched and the task returns false.
            if (parser.get("result").equals("1")) {
                //update cached data
                if(parsed.containsKey("data")) {
                    // The data entry must be a list of maps; any other shape fails the cast with a
                    // ClassCastException.
                    for (LinkedHashMap server_data_row : (ArrayList<LinkedHashMap<String, Object>>) parsed.get("data")) {
                        helper_parser parser_server_row = new helper_parser(server_data_row);

                        // Looks up the local id of the row holding this server id; an empty string
                        // means the sensor is not stored yet.
                        String local_id_excists = db.sql_excists("data_sensors", "id", "server_id=" + db.sql_bin(parser_server_row.get("id")));

                        ContentValues cValues = new ContentValues();
                        cValues.put("sync_time", timestamp);
                        cValues.put("server_id", parser_server_row.get("id"));
                        cValues.put("sensor_type", parser_server_row.get("sensor_type"));
                        cValues.put("sensor_mac", parser_server_row.get("sensor_mac"));
                        cValues.put("visible_id", parser_server_row.get("sensor_visible_id"));
                        cValues.put("monitorable", parser_server_row.get("monitorable"));
                        cValues.put("sensor_periodic_io", parser_server_row.get("sensor_periodic_io"));
                        cValues.put("sensor_periodic_interval", parser_server_row.get("sensor_periodic_interval"));
                        cValues.put("sensor_periodic_report", parser_server_row.get("sensor_periodic_report"));
                        cValues.put("sensor_temperature_io", parser_server_row.get("sensor_temperature_io"));
                        cValues.put("sensor_temperature_min", parser_server_row.get("sensor_temperature_min"));
                        cValues.put("sensor_temperature_max", parser_server_row.get("sensor_temperature_max"));
                        cValues.put("sensor_temperature_report", parser_server_row.get("sensor_temperature_report"));

                        // New sensors are inserted; otherwise the found local row is overwritten
                        // with the new values and this run's sync_time.
                        if(local_id_excists.isEmpty()) {
                            db.sql_insert("data_sensors", cValues);
                        }
                        else {
                            db.sql_update("data_sensors", local_id_excists, cValues);
                        }
                        
                        
                        //sync latest log if the server has a newer one
                        long latest_existing_log = parser_server_row.get_long(parser_server_row.get("log_time"));
                        
                        // A log_time of zero or below is taken as no reading, so no log row is
                        // written.
                        if(latest_existing_log > 0) {
                            // Newest local reading time for this sensor's MAC, read as MAX(time)
                            // from data_sensors_log.
                            long latest_local_log = parser_server_row.get_long(db.sql_excists("data_sensors_log", "MAX(time)", "sensor_mac=" + db.sql_bin(parser_server_row.get("sensor_mac"))));
                            
                            // Example: server log_time 1700000500 against local 1700000000 inserts
                            // a row, while an equal or older server time inserts nothing, so
                            // repeated syncs do not add the same reading twice.
                            if(latest_local_log < latest_existing_log) {
                                ContentValues cLogValues = new ContentValues();
                                // sync_pending 0 lets the seven-day cleanup below select this row
                                // later; remote_data is set to 1 for rows copied from the server.
                                cLogValues.put("sync_pending", "0");
                                cLogValues.put("sync_time", timestamp);
                                cLogValues.put("location_id", parser_server_row.get("id"));
                                cLogValues.put("sensor_mac", parser_server_row.get("sensor_mac"));
                                cLogValues.put("time", parser_server_row.get("log_time"));
                                cLogValues.put("signal_strength", parser_server_row.get("log_rssi"));
                                cLogValues.put("temperature", parser_server_row.get("log_temperature"));
                                cLogValues.put("air_pressure", parser_server_row.get("log_air_pressure"));
                                cLogValues.put("humidity", parser_server_row.get("log_humidity"));
                                cLogValues.put("voltage", parser_server_row.get("log_voltage"));
                                cLogValues.put("error", parser_server_row.get("log_is_error"));
                                cLogValues.put("remote_data", "1");

                                db.sql_insert("data_sensors_log", cLogValues);
                            }
                        }
                
                    }
                }
            }

            // Repeating the result check keeps cleanup and alerts out of failed runs.
            if (parser.get("result").equals("1")) {
                // Rows written above carry sync_time equal to timestamp, so this condition matches
                // only sensors the server no longer listed.
                db.sql_clean("data_sensors", "sync_time<'" + timestamp + "'", timestamp);
                // 60*60*24*7 = 604800 seconds; with timestamp 1700000000 the cut-off is
                // 1699395200, and only older log rows with sync_pending=0 match.
                db.sql_clean("data_sensors_log", "time<'" + (timestamp - (60 * 60 * 24 * 7)) + "' and sync_pending=0", timestamp);
                
                //parse client side alerts
                alert_notifications alerts = new alert_notifications(context, db);
                // Alerts run after the tables are refreshed and cleaned, so they see the current
                // data.
                alerts.sensor_alerts();
                
                return true;
            }
            else {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread whatever the result, so the indicator also closes after a
            // failed sync.
            if(pull_to_refresh_view != null) {
                pull_to_refresh_view.pull_to_refresh_close();
            }
        }
    }
    
}
