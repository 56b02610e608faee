/*
 * Turns a scanned BLE tag into a row in data_sensors_log for a monitorable sensor registered in
 * data_sensors, and decides whether that row is marked for upload. process_found_device finds the
 * sensor by MAC and then calls the report and threshold checks, which reread the sensor row by
 * server_id and query earlier log rows. The checks run before the new row is inserted, so the
 * current reading never counts toward its own decision. When an upload is due it starts
 * send_sensors_log.
 */
package com.bravador.app.helpers;

import android.content.ContentValues;
import android.content.Context;

import com.bravador.app.background_helpers.send_sensors_log;
import com.bravador.app.bluetooth.BLEtag;
import com.bravador.app.database.Database;

import java.util.HashMap;

public class sensor {
    /**
     * Static, so each constructor call replaces the context and database seen by every instance.
     */
    protected static volatile Context context;
    protected static volatile Database db;

    public sensor(Context lContext, Database lDatabase) {
        context = lContext;
        db = lDatabase;
    }

    public void process_found_device(BLEtag device) {

        // Tags without a manufacturer are dropped before any database access.
        if (device.getManufacturer() == null || device.getManufacturer().isEmpty())
            return;

        HashMap<String, String> sensor = db.sql_get_row("data_sensors", "monitorable=1 and sensor_mac=" + db.sql_bin(device.getMac()));
        helper_parser parser = new helper_parser(sensor);

        // Only sensors with a server_id are logged; that id becomes location_id in the log and is
        // the key every check below uses.
        if (!parser.get("server_id").isEmpty()) {

            // Seconds since the epoch, the same unit the checks compare against the time column.
            long currentSysteTime = System.currentTimeMillis() / 1000L;
            String template_id = parser.get("sensor_periodic_report");
            boolean post_to_cloud = false;
            boolean post_periodic_report = sensor_post_periodic_report(parser.get("server_id"));
            boolean post_error_report = sensor_post_error_report(parser.get("server_id"));
            boolean post_ok_report = sensor_post_ok_report(parser.get("server_id"));
            boolean temperature_in_norm = sensor_temperature_in_norm(parser.get("server_id"), device.getTemperature());
            boolean temperature_error_ignore = sensor_temperature_error_ignore(parser.get("server_id"));

            // Order matters: a due periodic report wins unless the reading is out of range while
            // errors are ignored. In that case the error branch is also skipped, and the ok branch
            // needs an in-range reading, so nothing is posted.
            if ((post_periodic_report) && (temperature_in_norm || !temperature_error_ignore)) {
                new print_log("BLE", "POST TO CLOUD periodic data");
                post_to_cloud = true;
            } else if ((post_error_report) && (!temperature_in_norm) && (!temperature_error_ignore)) {
                new print_log("BLE", "POST TO CLOUD temperature error");
                post_to_cloud = true;
            } else if ((post_ok_report) && (temperature_in_norm)) {
                new print_log("BLE", "POST TO CLOUD temperature ok");
                post_to_cloud = true;
            }

            ContentValues cv = new ContentValues();
            // Rows with sync_pending 1 count as posted in the checks' filters (sync_pending='1' or
            // sync_time>0), so this flag drives the next decisions.
            cv.put("sync_pending", (post_to_cloud) ? "1" : "0");
            cv.put("sync_time", "0");
            cv.put("user_id", db.getAuthUserId());
            cv.put("location_id", parser.get("server_id"));
            cv.put("template_id", template_id);
            cv.put("sensor_mac", String.valueOf(device.getMac()));
            cv.put("time", currentSysteTime);
            cv.put("signal_strength", String.valueOf(device.getRssi()));
            cv.put("temperature", String.valueOf(device.getTemperature()));
            cv.put("air_pressure", String.valueOf(device.getPressure()));
            cv.put("humidity", String.valueOf(device.getHumidity()));
            cv.put("accelerometer_x", String.valueOf(device.getAccelX()));
            cv.put("accelerometer_y", String.valueOf(device.getAccelY()));
            cv.put("accelerometer_z", String.valueOf(device.getAccelZ()));
            cv.put("voltage", String.valueOf(device.getVoltage()));
            // Set from the range check alone, even when the error is being ignored.
            cv.put("error", (temperature_in_norm) ? "0" : "1");
            db.sql_insert("data_sensors_log", cv);

            if (post_to_cloud) {
                new send_sensors_log(context, db, true).init_async();
            }

        }

    }

    /**
     * Due when periodic reporting is set to "1" and the newest posted row is older than the
     * interval. With an interval of 10 and now at 10000, a last post before 9400 makes it due.
     */
    public boolean sensor_post_periodic_report(String server_id) {

        long currentSystemTime = System.currentTimeMillis() / 1000L;

        HashMap<String, String> sensor = db.sql_get_row("data_sensors", "server_id=" + db.sql_bin(server_id));
        helper_parser parser = new helper_parser(sensor);
        String periodicEnabled = parser.get("sensor_periodic_io");
        long periodicIntervalMinutes = new helper_parser().get_long(parser.get("sensor_periodic_interval"));
        // Smaller intervals are raised to 5 minutes, the shortest gap this rule allows.
        if (periodicIntervalMinutes < 5) periodicIntervalMinutes = 5;

        long lastSendTime = new helper_parser().get_long(db.sql_excists("data_sensors_log",
                "time", "location_id=" + db.sql_bin(server_id) + " and (sync_pending='1' or sync_time>0) order by time desc limit 1"));
        return periodicEnabled.equals("1") && lastSendTime < currentSystemTime - (periodicIntervalMinutes * 60);
    }

    /**
     * With alerts enabled, reports an error when the last posted error row is over three hours
     * (10800 s) old, or when any in-range reading was logged since that error. A reading back in
     * range followed by a new excursion is therefore reported at once rather than waiting three
     * hours.
     */
    public boolean sensor_post_error_report(String server_id) {

        long currentSystemTime = System.currentTimeMillis() / 1000L;

        HashMap<String, String> sensor = db.sql_get_row("data_sensors", "server_id=" + db.sql_bin(server_id));
        helper_parser parser = new helper_parser(sensor);

        String tempAlertEnabled = parser.get("sensor_temperature_io");
        String tempAlertMin = parser.get("sensor_temperature_min");
        String tempAlertMax = parser.get("sensor_temperature_max");
        if (!tempAlertEnabled.equals("1")) return false;

        long lastTempErrorAlertTime = new helper_parser().get_long(db.sql_excists("data_sensors_log",
                "time", "location_id=" + db.sql_bin(server_id) + " and error='1' and (sync_pending='1' or sync_time>0) order by time desc limit 1"));

        String filter = "";

        // The filter selects readings within the limits; a single limit gives a one-sided filter.
        if (!tempAlertMin.isEmpty() && !tempAlertMax.isEmpty()) {
            filter = "temperature>=" + db.sql_bin(tempAlertMin) + " and temperature<=" + db.sql_bin(tempAlertMax);
        } else if (!tempAlertMin.isEmpty()) {
            filter = "temperature>=" + db.sql_bin(tempAlertMin);
        } else if (!tempAlertMax.isEmpty()) {
            filter = "temperature<=" + db.sql_bin(tempAlertMax);
        }

        int countTempErrorLogs = new helper_parser().get_int(db.sql_excists("data_sensors_log",
                "count(*)", "location_id=" + db.sql_bin(server_id) + " and " + filter + " and time>'" + lastTempErrorAlertTime + "' order by time desc limit 1"));

        return lastTempErrorAlertTime < currentSystemTime - (3 * 60 * 60) || countTempErrorLogs > 0;

    }

    /**
     * Both limits are inclusive and an empty limit is not checked. With min 2 and max 8, 8.0 is in
     * range and 8.1 is not. A non-numeric limit makes Double.parseDouble throw
     * NumberFormatException.
     */
    public boolean sensor_temperature_in_norm(String server_id, double temperature) {

        HashMap<String, String> sensor = db.sql_get_row("data_sensors", "server_id=" + db.sql_bin(server_id));
        helper_parser parser = new helper_parser(sensor);
        String tempAlertMin = parser.get("sensor_temperature_min");
        String tempAlertMax = parser.get("sensor_temperature_max");

        if (!tempAlertMin.isEmpty() && temperature < Double.parseDouble(tempAlertMin)) {
            return false;
        } else if (!tempAlertMax.isEmpty() && temperature > Double.parseDouble(tempAlertMax)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when the sensor logged at least one in-range reading within the last 15
     * minutes, which suppresses error posting in process_found_device. Without any limits it never
     * ignores.
     */
    public boolean sensor_temperature_error_ignore(String server_id) {

        // The start of the 15-minute window (now minus 900 seconds), not the current time.
        long currentSystemTime = (System.currentTimeMillis() / 1000L) - (15 * 60);
        HashMap<String, String> sensor = db.sql_get_row("data_sensors", "server_id=" + db.sql_bin(server_id));
        helper_parser parser = new helper_parser(sensor);

        String tempAlertMin = parser.get("sensor_temperature_min");
        String tempAlertMax = parser.get("sensor_temperature_max");

        if (tempAlertMin.isEmpty() && tempAlertMax.isEmpty()) return false;

        String filter = "";

        if (!tempAlertMin.isEmpty() && !tempAlertMax.isEmpty()) {
            filter = "temperature>=" + db.sql_bin(tempAlertMin) + " and temperature<=" + db.sql_bin(tempAlertMax);
        } else if (!tempAlertMin.isEmpty()) {
            filter = "temperature>=" + db.sql_bin(tempAlertMin);
        } else if (!tempAlertMax.isEmpty()) {
            filter = "temperature<=" + db.sql_bin(tempAlertMax);
        }

        int countNoErrorSinc = new helper_parser().get_int(db.sql_excists("data_sensors_log",
                "count(*)", "location_id=" + db.sql_bin(server_id) + " and time>'" + currentSystemTime + "' and " + filter + " limit 1"));
        int countSinc = new helper_parser().get_int(db.sql_excists("data_sensors_log",
                "count(*)", "location_id=" + db.sql_bin(server_id) + " and time>'" + currentSystemTime + "' limit 1"));

        // Any in-range row in the window is also counted in countSinc, so the first count decides
        // the result.
        if (countNoErrorSinc > 0 && countSinc > 0) {
            new print_log("BLE", "Ignore temperature error for the first 15 minutes");
            return true;
        }
        return false;
    }

    /**
     * True when the newest posted row was an error, so a return to range is posted once; after
     * that the newest posted row has error 0.
     */
    public boolean sensor_post_ok_report(String server_id) {
        String lastPostError = db.sql_excists("data_sensors_log", "error",
                "location_id=" + db.sql_bin(server_id) + " and (sync_pending='1' or sync_time>0) order by time desc limit 1");
        return lastPostError.equals("1");
    }

    public String name_get(String manufacturer) {
        if (manufacturer == null || manufacturer.isEmpty()) return "Unknown";
        else if (manufacturer.equals("Ruuvi")) return "Sensor Type R";
        else if (manufacturer.equals("Minew")) return "Sensor Type M/1";
        else if (manufacturer.equals("Bravador")) return "Sensor Type M/2";
        // Any other manufacturer gets its first character appended, so "Xyz" yields "Sensor Type
        // U/X".
        return "Sensor Type U/" + manufacturer.substring(0, 1);
    }

}
