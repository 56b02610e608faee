/*
 * Raises and clears Android notifications for device and data conditions: NFC and Bluetooth state,
 * network reachability, sensor temperature and sensor silence, due calendar tasks and round tours,
 * and expired food on counters. trigger() runs every check in a fixed order and ends with
 * clean_notifications(), which deletes old rows from the notifications table. Each check reads its
 * data through the shared Database and then either pushes a notification or removes it. A
 * notification is keyed by a type string plus an id: fixed ids 200, 300 and 400 for the alerts,
 * and the record's server_id for the others.
 */
package com.bravador.app.background_helpers;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.bravador.app.R;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_check_connectivity;
import com.bravador.app.helpers.helper_notification;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.print_log;
import com.bravador.app.helpers.sensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class alert_notifications {

    /**
     * Static, so every instance of this class shares one context and one database; each
     * constructor call replaces both for all instances.
     */
    protected static volatile Context context;
    protected static volatile Database db;

    helper_check_connectivity connectivity;
    helper_notification notification;

    public alert_notifications(Context c, Database d)
    {
        context = c;
        db = d;

        connectivity = new helper_check_connectivity(context);
        notification = new helper_notification(context, db);
    }

    /**
     * clean_notifications runs last, so old notification rows are deleted only after this pass has
     * pushed or removed its own entries.
     */
    public void trigger()
    {
        check_nfc();
        check_bluetooth();
        check_network();
        sensor_alerts();
        calendar_reminders();
        food_reminders();
        clean_notifications();
    }

    public void check_nfc() {
        // While the NFC check fails, alert 200 is pushed; the last argument is 1*60*60 = 3600
        // seconds. Once the check passes, the alert is removed.
        if(!connectivity.check_NFC(false, true))
            notification.pushNotification("alert", 200, context.getString(R.string.lang_alert_nfc), "", 0, "", true, null, null, 1*60*60);
        else
            notification.removeNotification("alert", 200);
    }

    public void check_bluetooth() {
        // only relevant when sensors are configured
        if(!connectivity.check_bluetooth(false, true) && !db.sql_excists("data_sensors", "id", "id>0 limit 1").isEmpty()) {
            // A second check runs with the first flag set to true. Alert 300 is pushed only if
            // that check also returns false; if it returns true, this pass does not remove an
            // existing alert.
            boolean enabled = connectivity.check_bluetooth(true, true);
            if(!enabled)
                notification.pushNotification("alert", 300, context.getString(R.string.lang_alert_bluetooth), context.getString(R.string.lang_alert_bluetooth_needed), 0, "", false, null, null, 1*60*60);
        }
        else {
            notification.removeNotification("alert", 300);
        }
    }

    public void check_network() {
        long time_now = System.currentTimeMillis() / 1000;
        // While online, the current time is saved in the updates row whose table_name is
        // 'connection'. The offline branch reads this time as the moment the network was last
        // seen.
        if(connectivity.check_network(false)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("table_name", "connection");
            contentValues.put("sync_time", time_now);

            String db_update = db.sql_excists("updates", "*", "table_name='connection'");
            // An empty result means no 'connection' row exists yet, so a new row is inserted
            // instead of updated.
            if(db_update.isEmpty())
                db.sql_insert("updates", contentValues);
            else
                db.sql_update("updates", "connection", contentValues, "table_name");

            notification.removeNotification("alert", 400);
        }
        else {
            String db_update = db.sql_excists("updates", "sync_time", "table_name='connection'");
            long connection_time = new helper_parser().get_long(db_update);

            // Alert 400 is raised once the network has been unseen for more than 15*60 = 900
            // seconds. Example: last seen at 10000 and now 10901 gives 10000 < 10001, so the alert
            // is pushed. The alert is removed only in the online branch.
            if(connection_time < time_now-15*60)
                notification.pushNotification("alert", 400, context.getString(R.string.lang_alert_network), "", 0, "", true, null, null, 1*60*60);
        }
    }

    public void sensor_alerts() {
        // The pattern is hours:minutes followed by day.month.year. It is used only for the
        // last-seen text in the offline notification.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");

        long timeNow = System.currentTimeMillis()/1000;

        // The innermost subquery finds the newest time for each location_id in data_sensors_log.
        // Joining it back yields that full row, so each monitorable sensor carries its latest
        // reading as max_time, temperature and so on. The left joins keep sensors that have no log
        // or location row, with nulls in those columns. The site filter is appended only when
        // require_site_select is "1" and current_site is not empty.
        String sql = "select s.*, sl.time as max_time, sl.temperature, sl.humidity, sl.signal_strength, sl.error, sl.voltage, sl.sensor_mac, sl.remote_data, cp.facility || ' ' || cp.location as controlpoint_name from data_sensors s " +
                "left join (select sl.* from data_sensors_log sl inner join (select MAX(time) as max_time, location_id from data_sensors_log group by location_id) t ON t.max_time=sl.time and t.location_id=sl.location_id group by sl.location_id) sl ON sl.location_id=s.server_id " +
                "left join data_locations cp ON cp.server_id=s.server_id " +
                "WHERE s.monitorable=1 " +
                (db.getSetting("require_site_select").equals("1") && !db.getSetting("current_site").isEmpty() ? "AND cp.site_id = '" +db.getSetting("current_site") + "' " : "" ) +
                "group by s.server_id";
        ArrayList<HashMap<String, String>> sensors = db.sql_get(sql);

        for (HashMap<String, String> values_original : sensors) {
            helper_parser values = new helper_parser(values_original);

            // isNormal is judged from the latest logged temperature. ignoreError is looked up per
            // sensor server_id.
            boolean isNormal = new sensor(context, db).sensor_temperature_in_norm(values.get("server_id"), values.get_float(values.get("temperature")));
            boolean ignoreError = new sensor(context, db).sensor_temperature_error_ignore(values.get("server_id"));

            // The remove and push conditions exclude each other. If the reading is abnormal and
            // monitoring is on, but the error is ignored and remote_data is not "1", neither
            // branch runs, so any existing temperature notification stays as it is.
            if(isNormal || !values.get("sensor_temperature_io").equals("1")) {
                // reset message
                new helper_notification(context, db).removeNotification("sensor", new helper_parser().get_int(values.get("server_id")));
            }

            if(values.get("sensor_temperature_io").equals("1") && !isNormal && (!ignoreError || values.get("remote_data").equals("1"))) {

                // The title's %s gets the control point name and the body's %t gets the
                // temperature. The last argument is 15*60 = 900 seconds.
                new helper_notification(context, db).pushNotification("sensor", new helper_parser().get_int(values.get("server_id")), context.getString(R.string.lang_alert_temperature_error).replace("%s", values.get("controlpoint_name")), context.getString(R.string.lang_temperature).replace("%t", String.valueOf(values.get("temperature"))), timeNow, "sensor_list", false, null, "#ff0000", 15*60);

                new print_log("BLE", "NOTIFICATION temperature " + values.get("controlpoint_name"));
            }

            // The threshold is six hours, 6*60*60 = 21600 seconds before now.
            if( values.get_int(values.get("max_time")) < (timeNow-6*60*60) ) {
                // The newest log time (max_time). A value of 0 leaves the notification body empty.
                long last_time = values.get_int(values.get("max_time"));

                String last_time_text = context.getString(R.string.lang_alert_sensor_offline_last) + " " + timeStampFormat.format(new Date(last_time * 1000));

                // This value is in minutes and is multiplied by 60 in the push call. Example:
                // sensor_periodic_interval 10 gives 600 seconds. A value of 0 or less keeps the
                // default of 360 minutes, which is 21600 seconds.
                int minutes = 6*60;
                if(values.get_int(values.get("sensor_periodic_interval")) > 0)
                    minutes = values.get_int(values.get("sensor_periodic_interval"));

                notification.pushNotification("sensor_offline", values.get_int(values.get("server_id")), context.getString(R.string.lang_alert_sensor_offline).replace("%s", values.get("controlpoint_name")), (last_time == 0 ? "" : last_time_text), 0, "sensor_list", true, null, "#fecb08", minutes*60);

                new print_log("BLE", "NOTIFICATION offline " + values.get("controlpoint_name"));
            }
            else {
                // The offline notification is removed as soon as the sensor has a log row newer
                // than six hours.
                notification.removeNotification("sensor_offline", values.get_int(values.get("server_id")));
            }
        }
    }

    public void calendar_reminders() {
        long timeNow = System.currentTimeMillis()/1000;

        // A task is selected once its time falls within push_notification_before minutes of now.
        // Example: now 1000, time 1600 and before 15 give 1600 <= 1900, so it is selected. It must
        // also be a single-point task (time = time_till) or end in the future. In SQLite, the bare
        // columns next to max(c.time) come from the row holding that maximum. So each
        // server_parent_id series yields only its latest due occurrence.
        String sql = "select c.*, max(c.time) from data_calendar c LEFT JOIN data_locations l ON l.server_id = c.location_id where type='task' and time_done=0 and push_notification=1 and time <= " + timeNow + " + push_notification_before*60 and (time = time_till or time_till > " + timeNow + ") " +
                (db.getSetting("require_site_select").equals("1") && !db.getSetting("current_site").isEmpty() ? "AND (c.site_id = '" +db.getSetting("current_site") + "' OR l.site_id = '" +db.getSetting("current_site") + "') " : "" ) +
                "group by c.server_parent_id order by c.time";
        ArrayList<HashMap<String, String>> tasks = db.sql_get(sql);

        for (HashMap<String, String> task_org : tasks) {
            helper_parser task = new helper_parser(task_org);
            Bundle arguments = new Bundle();
            arguments.putString("calendar_local_id", task.get("id"));

            // The body of the notification is the task location's "facility - location" text.
            String description = db.sql_excists("data_locations", "facility || ' - ' || location", "server_id="+db.sql_bin(task.get("location_id")));

            // push_notification_repeat is in minutes. Example: 5 becomes 300 seconds in the last
            // argument.
            notification.pushNotification("task", task.get_int(task.get("server_id")), task.get("name"), description, task.get_int(task.get("time")), "calendar_task", false, arguments, null, (task.get_int(task.get("push_notification_repeat"))*60));
        }

        // The time window, site filter and per-series grouping are the same as for tasks, but
        // apply to rows of type 'roundtour'.
        String roundtour_sql = "select c.*, max(c.time) from data_calendar c LEFT JOIN data_locations l ON l.server_id = c.location_id where type = 'roundtour' and time_done = 0 and push_notification = 1 and time <= " + timeNow + " + push_notification_before*60 and (time = time_till or time_till > " + timeNow + ") " +
                (db.getSetting("require_site_select").equals("1") && !db.getSetting("current_site").isEmpty() ? "AND (c.site_id = '" +db.getSetting("current_site") + "' OR l.site_id = '" +db.getSetting("current_site") + "') " : "" ) +
                "group by server_parent_id order by time";
        ArrayList<HashMap<String, String>> roundtour = db.sql_get(roundtour_sql);

        for (HashMap<String, String> roundtour_one_org : roundtour) {
            helper_parser roundtour_one = new helper_parser(roundtour_one_org);

            Bundle arguments = new Bundle();
            arguments.putString("calendar_local_id", roundtour_one.get("id"));

            // checkpoints holds a JSON list of location ids. A null result skips the loop and
            // leaves the description empty.
            ArrayList<String> checkpoints = new helper_parser().json_decode_list_string(roundtour_one.get("checkpoints"));

            String description = "";

            if(checkpoints != null) {
                for (String sql_location_id_org : checkpoints) {
                    // A checkpoint counts as visited when data_log has a row for that location
                    // between the tour's time and time_till. Each unvisited checkpoint's name is
                    // added to the body on its own line.
                    String local_data = db.sql_excists("data_log", "id", "location_id="+db.sql_bin(sql_location_id_org)+" and time between "+db.sql_bin(roundtour_one.get("time"))+" and "+db.sql_bin(roundtour_one.get("time_till")));
                    if(local_data.isEmpty()) {
                        String location_text = db.sql_excists("data_locations", "facility || ' - ' || location", "server_id=" + db.sql_bin(sql_location_id_org));
                        description += (description.isEmpty() ? "" : "\n") + location_text;
                    }
                }
            }
            // When every checkpoint is visited, or the tour has no checkpoints, the description is
            // empty and the tour's notification is removed instead of pushed.
            if(description.isEmpty()) {
                notification.removeNotification("roundtour", roundtour_one.get_int(roundtour_one.get("server_id")));
            }
            else {
                notification.pushNotification("roundtour", roundtour_one.get_int(roundtour_one.get("server_id")), roundtour_one.get("name"), description, roundtour_one.get_int(roundtour_one.get("time")), "calendar_roundtour", false, arguments, null, (roundtour_one.get_int(roundtour_one.get("push_notification_repeat"))*60));
            }
        }

        // clear old ones
        ArrayList<HashMap<String, String>> old_tasks = db.sql_get("data_calendar", "type='task' and push_notification_last>0 and time_done>0", "");
        // Tasks that are marked done and were notified before have their notification removed.
        for (HashMap<String, String> task_org : old_tasks) {
            helper_parser task = new helper_parser(task_org);
            notification.removeNotification("task", task.get_int(task.get("server_id")));
        }

        // A round tour's notification is removed once its time_till is more than 86400 seconds in
        // the past.
        ArrayList<HashMap<String, String>> old_roundtour = db.sql_get("data_calendar", "type='roundtour' and push_notification_last>0 and time_till<"+timeNow+"-86400", "");
        for (HashMap<String, String> roundtour_one_org : old_roundtour) {
            helper_parser roundtour_one = new helper_parser(roundtour_one_org);
            notification.removeNotification("roundtour", roundtour_one.get_int(roundtour_one.get("server_id")));
        }
    }

    public void food_reminders() {
        long timeNow = System.currentTimeMillis() / 1000;

        // A counter item is expired when its producer expiration time has passed (only where the
        // product requires one), or when time_add plus the larger of the two process times, in
        // minutes, has passed. Example: time_add 1000 and a maximum of 30 give 1000+1800 = 2800 <=
        // now.
        String sql = "SELECT foc.*, p.name, p.group_name FROM data_food_on_counter foc " +
                "INNER JOIN data_products p ON p.server_id = foc.product_id " +
                "INNER JOIN data_counters c ON c.server_id = foc.counter_id " +
                "WHERE foc.time_remove = 0 AND ((p.require_producer_expiration_time = 1 AND foc.time_expiration <= " + timeNow + ") OR foc.time_add + MAX(p.expiration_process_time_1, p.expiration_process_time_2) * 60 <= " + timeNow + ") " +
                "AND foc.server_id != 0 " +
                (db.getSetting("require_site_select").equals("1") && !db.getSetting("current_site").isEmpty() ? "AND (c.site_id = '0' OR c.site_id = '" +db.getSetting("current_site") + "') " : "" ) +
                "order by foc.time_expiration";
        ArrayList<HashMap<String, String>> products = db.sql_get(sql);

        for(HashMap<String, String> product_original : products) {
            helper_parser product = new helper_parser(product_original);

            Bundle arguments = new Bundle();
            // These arguments go with the notification that targets "shelf_life".
            arguments.putString("local_id", product.get("id"));
            arguments.putString("server_id", product.get("server_id"));
            arguments.putString("counter_id", product.get("counter_id"));

            String title = context.getString(R.string.lang_alert_food_expired).replace("%s", product.get("name"));

            // The last argument is 30*60 = 1800 seconds.
            notification.pushNotification("food", product.get_int(product.get("server_id")), title, product.get("group_name"), product.get_int(product.get("time_expiration")), "shelf_life", false, arguments, null, 30*60);
        }

        // A food notification is removed once the item's time_expiration is more than 86400
        // seconds in the past, whether or not the item is still on the counter.
        ArrayList<HashMap<String, String>> old_food = db.sql_get("data_food_on_counter", "push_notification_last > 0 and time_expiration < "+timeNow+"-86400", "");
        for (HashMap<String, String> food_one_org : old_food) {
            helper_parser food_one = new helper_parser(food_one_org);
            notification.removeNotification("food", food_one.get_int(food_one.get("server_id")));
        }
    }

    public void clean_notifications() {
        long timeNow = System.currentTimeMillis()/1000;

        // Rows older than 2*86400 = 172800 seconds are deleted.
        db.sql_delete("notifications", "notification_time<" + timeNow + "-(2*86400)");
    }
}
