/*
 * Downloads calendar items into data_calendar, optionally filtered by period, date, type and
 * server ids, and stores their attached log events in data_log. Each run stamps received rows with
 * one timestamp handed in as the first task parameter; only an unfiltered run then deletes synced
 * rows with an older stamp, cancelling their notifications first. Reminders are rebuilt after
 * every request. When the task finishes, any pull-to-refresh view is closed and a local
 * VIEW_CALENDAR broadcast is sent. content_update works out the filter from a local item and
 * decides from its sync age whether to request at all.
 */
package com.bravador.app.background_helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravador.app.database.Database;
import com.bravador.app.helpers.async_tasks;
import com.bravador.app.helpers.helper_notification;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.network_request;
import com.bravador.app.helpers.print_log;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class sync_calendar {
    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "sync_calendar");

            // The eight string parameters arrive in this fixed order from init_async and
            // init_force, and the task needs all eight.
            long update_time = Long.parseLong(params[0]);
            String period = params[1];
            String date = params[2];
            String check_item_id = params[3];
            String full_data = params[4];
            String type = params[5];
            String server_id = params[6];
            String server_parent_id = params[7];

            Map<String, Object> map = new network_request(context, db).get("?m=data-calendar-list&period=" + period + "&date=" + date + "&type=" + type + "&id=" + server_id + "&parent_id=" + server_parent_id + "&full_data=" + full_data);
            helper_parser response = new helper_parser(map);

            if (response.get("result").equals("1") && map.containsKey("data")) {
                ArrayList<LinkedHashMap<String, Object>> array_lists = (ArrayList) map.get("data");
                for (LinkedHashMap<String, Object> map_data : array_lists) {
                    helper_parser helper = new helper_parser(map_data);

                    // Rows are matched on type plus server_id; roundtour items are also matched on
                    // time, so each occurrence of the same server item is kept as its own row. An
                    // empty result means the item is new.
                    String calendar_id = db.sql_excists("data_calendar", "id", "type=" + db.sql_bin(helper.get("type")) + " and server_id=" + db.sql_bin(helper.get("id")) + (helper.get("type").equals("roundtour") ? " and time=" + db.sql_bin(helper.get("time")) : ""));

                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_time", update_time);
                    // sync_full_time and source_log_json are written only when the server reports
                    // a full-data response, so a lighter sync leaves their stored values
                    // untouched.
                    if (response.get("full_data").equals("1")) {
                        insert_values.put("sync_full_time", update_time);
                    }
                    insert_values.put("type", helper.get("type"));
                    insert_values.put("server_id", helper.get("id"));
                    insert_values.put("server_parent_id", helper.get("parent_id"));
                    insert_values.put("time", helper.get("time"));
                    insert_values.put("time_till", helper.get("time_till"));
                    // An empty or 0 time_done is left out, so a completion time already stored
                    // locally is not cleared by a sync that lacks one.
                    if (!helper.get("time_done").isEmpty() && !helper.get("time_done").equals("0")) {
                        insert_values.put("time_done", helper.get("time_done"));
                    }
                    insert_values.put("whole_day", helper.get("whole_day"));
                    insert_values.put("name", helper.get("name"));
                    insert_values.put("description", helper.get("description"));
                    insert_values.put("description_html", helper.get("description_html"));
                    if (response.get("full_data").equals("1")) {
                        insert_values.put("source_log_json", helper.get("source_log_json"));
                    }
                    insert_values.put("push_notification", helper.get("push_notification"));
                    insert_values.put("push_notification_before", helper.get("push_notification_before"));
                    insert_values.put("push_notification_repeat", helper.get("push_notification_repeat"));
                    insert_values.put("auto_complete", helper.get("auto_complete"));
                    insert_values.put("location_id", helper.get("location_id"));
                    insert_values.put("department_id", helper.get("department_id"));
                    insert_values.put("client_id", helper.get("client_id"));
                    insert_values.put("site_id", helper.get("site_id"));
                    insert_values.put("template_id", helper.get("template_id"));
                    insert_values.put("checkpoints", helper.get("checkpoints"));
                    insert_values.put("visit_count", helper.get("visit_count"));
                    insert_values.put("visit_sequence", helper.get("visit_sequence"));
                    if (calendar_id.equals("")) {
                        db.sql_insert("data_calendar", insert_values);
                    } else {
                        db.sql_update("data_calendar", calendar_id, insert_values);
                    }

                    // Log events come from the raw item map; storeLogEvent skips a missing list,
                    // which arrives as null.
                    ArrayList<LinkedHashMap<String, Object>> log_events = (ArrayList) map_data.get("logEvents");
                    storeLogEvent(log_events);
                }
            }

            // direclty update own alarms
            alert_notifications notifications = new alert_notifications(context, db);
            notifications.calendar_reminders();

            // cleanup
            if (response.get("result").equals("1")) {
                // Deletion happens only on an unfiltered sync, because a filtered fetch returns a
                // subset and removing everything it did not stamp would drop items outside the
                // filter.
                if (period.equals("") && check_item_id.equals("")) {
                    // server_id>0 spares local rows never sent, and sync_pending!=1 spares rows
                    // with local edits not yet uploaded.
                    ArrayList<HashMap<String, String>> calendar_items_to_remove = db.sql_get("data_calendar", "sync_time<'" + update_time + "' and server_id>0 and sync_pending!=1", "");
                    // Notifications are cancelled before sql_clean runs, because each row's type
                    // and server_id are needed to find them.
                    for (HashMap calendar_item : calendar_items_to_remove) {
                        helper_parser helper = new helper_parser(calendar_item);
                        helper_notification notification = new helper_notification(context, db);
                        notification.removeNotification(helper.get("type"), helper.get_int(helper.get("server_id")));
                    }
                    db.sql_clean("data_calendar", "sync_time<'" + update_time + "' and server_id>0 and sync_pending!=1", update_time);
                }
                return true;
            }

            return false;
        }

        /**
         * Upserts each log event into data_log keyed on server_id; unlike the calendar rows, it
         * stamps sync_time with its own current time rather than the run's update_time.
         */
        private void storeLogEvent(ArrayList<LinkedHashMap<String, Object>> log_events) {
            long update_time = System.currentTimeMillis() / 1000;
            if (log_events != null) {
                for (LinkedHashMap<String, Object> log_event : log_events) {
                    helper_parser helper = new helper_parser(log_event);
                    String log_id = db.sql_excists("data_log", "id", "server_id=" + db.sql_bin(helper.get("id")));

                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_time", update_time);
                    insert_values.put("server_id", helper.get("id"));
                    insert_values.put("time", helper.get("time"));
                    insert_values.put("time_end", helper.get("time_end"));
                    insert_values.put("location_id", helper.get("location_id"));
                    insert_values.put("facility", helper.get("facility"));
                    insert_values.put("location", helper.get("location"));
                    insert_values.put("user_id", helper.get("user_id"));
                    insert_values.put("user_name", helper.get("user_name"));
                    insert_values.put("department_id", helper.get("department_id"));
                    insert_values.put("department_name", helper.get("department_name"));
                    insert_values.put("client_id", helper.get("client_id"));
                    insert_values.put("client_name", helper.get("client_name"));
                    insert_values.put("site_id", helper.get("site_id"));
                    insert_values.put("site_name", helper.get("site_name"));
                    insert_values.put("is_creator", helper.get("is_creator"));
                    if (log_id.equals("")) {
                        db.sql_insert("data_log", insert_values);
                    } else {
                        db.sql_update("data_log", log_id, insert_values);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the view and broadcasts regardless of the result, so listeners refresh after
            // failures too.
            if (pull_to_refresh_view != null) {
                pull_to_refresh_view.pull_to_refresh_close();
            }

            // notify
            Intent intent = new Intent("VIEW_CALENDAR");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Static and shared by every instance, unlike the pull-to-refresh view below, which is an
     * instance field.
     */
    protected static volatile Context context;
    protected static volatile Database db;
    boolean enable_long_load = false;

    public sync_calendar(Context context, Database db, boolean enable_long_load) {
        this.context = context;
        this.db = db;
        this.enable_long_load = enable_long_load;
    }

    // auto sync
    public void init_async(int sync_interval) {
        long update_time = System.currentTimeMillis() / 1000;
        if (db.sql_needs_updateing("data_calendar", update_time, sync_interval)) {
            run_async running = new run_async();
            // Seven empty filters request a full sync, the only kind that triggers cleanup.
            async_tasks.execute(running, Long.toString(update_time), "", "", "", "", "", "", "");
        }
    }

    // pull to refrash and interactions
    public boolean init_force(String period, String date, String check_item_id, String full_data, String type, String server_id, String server_parent_id) {
        try {
            long update_time = System.currentTimeMillis() / 1000;
            run_async running = new run_async();
            // Starts the task with AsyncTask.execute directly; a failure to start is logged and
            // returned as false.
            running.execute(Long.toString(update_time), period, date, check_item_id, full_data, type, server_id, server_parent_id);
            return true;
        } catch (Exception e) {
            new print_log("sync.calendar", "exception " + e);
            return false;
        }
    }
    protected volatile PullToRefreshView pull_to_refresh_view;
    /**
     * Returns false when the data is judged fresh, otherwise the result of init_force.
     */
    public boolean content_update(PullToRefreshView pull_to_refresh, boolean ignore_cache, String period, String date, String check_item_id, String full_data) {
        long update_time = System.currentTimeMillis() / 1000;

        // ignore cache
        String type = "";
        String server_id = "";
        String server_parent_id = "";

        // A given local item supplies type and server ids for a targeted request; roundtour items
        // are fetched by their own date instead of the caller's period.
        if (!check_item_id.equals("")) {
            HashMap<String, String> cursor = db.sql_get_row("data_calendar", "id=" + db.sql_bin(check_item_id));
            helper_parser helper = new helper_parser(cursor);

            type = helper.get("type");
            server_id = helper.get("server_id");
            server_parent_id = helper.get("server_parent_id");
            if (type.equals("roundtour")) {
                period = "date";
                date = helper.get("time");
            }

            // Freshness uses sync_full_time when full data is asked for and sync_time otherwise;
            // anything within 900 seconds skips the run, so at now = 10000 a stamp of 9500 is
            // after 9100 and counts as fresh.
            if (!ignore_cache && helper.get_long(helper.get(full_data.isEmpty() ? "sync_time" : "sync_full_time")) > update_time - 60 * 15) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        } else {
            // Without an item, the table-wide check decides, using the two-argument
            // sql_needs_updateing.
            if (!ignore_cache && !db.sql_needs_updateing("data_calendar", update_time)) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        }

        // start update
        if (pull_to_refresh != null) {
            // Each sync keeps its own view, so its onPostExecute closes the view it was given.
            this.pull_to_refresh_view = pull_to_refresh;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        sync_calendar sync = new sync_calendar(context, db, enable_long_load);
        // run_async is an inner class and reads the view from the instance that created it, so the
        // view must be copied onto the new instance, whose own field would otherwise be null in
        // onPostExecute.
        sync.pull_to_refresh_view = this.pull_to_refresh_view;
        return sync.init_force(period, date, check_item_id, full_data, type, server_id, server_parent_id);
    }

}
