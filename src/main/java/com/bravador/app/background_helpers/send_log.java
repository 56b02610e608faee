/*
 * Pushes locally recorded log data to the server in one background pass, working through several
 * tables in a fixed order. It first copies the server ids of already-synced parent logs onto child
 * value and location rows. It then sends each pending log with its pending values attached and
 * spreads the returned server id to that log's values, locations and calendar rows. After that it
 * retries file uploads for values with a growing wait, then sends pending locations and tasks,
 * whose queries only pick rows whose parent already has a server id. Every request in a run
 * carries the same device_time, and a row whose response is not a success stays pending for the
 * next run.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class send_log {
    Context context;
    Database db;
    /**
     * Passed to network_request for the file upload, location and task requests; the log save
     * request is built without it.
     */
    boolean enable_long_load = false;

    public send_log(Context context, Database db, boolean enable_long_load) {
        this.context = context;
        this.db = db;
        this.enable_long_load = enable_long_load;
    }

    /**
     * Builds a fresh task on each call, because an AsyncTask instance can be executed only once,
     * and hands it to async_tasks.execute without parameters, since doInBackground reads none.
     */
    public void init_async() {
        run_async running = new run_async();
        async_tasks.execute(running);
    }

    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "send_log");

            // Seconds since the epoch, taken once so that every device_time sent and every
            // sync_time or upload_retry_time written in this run holds the same value.
            long update_time = System.currentTimeMillis() / 1000;

            // re-fill old events
            ArrayList<HashMap<String, String>> missing_sever_values = db.sql_get("data_log_values", "server_parent_id=''", "");
            // Value rows saved before their parent log had a server id have an empty
            // server_parent_id. This looks up the server_id of the parent by the local parent_id
            // and writes it back, so a parent that is still unsynced leaves the row unresolved
            // until a later run.
            for (HashMap map : missing_sever_values) {
                helper_parser missing_value = new helper_parser(map);
                ContentValues insert_values = new ContentValues();
                insert_values.put("server_parent_id", db.sql_excists("data_log", "server_id", "id=" + db.sql_bin(missing_value.get("parent_id"))));
                db.sql_update("data_log_values", missing_value.get("id"), insert_values);
            }
            ArrayList<HashMap<String, String>> missing_sever_locations = db.sql_get("data_log_locations", "server_parent_id=''", "");
            // Same back-fill for location rows; the location pass further down only sends rows
            // whose server_parent_id is set.
            for (HashMap map : missing_sever_locations) {
                helper_parser missing_value = new helper_parser(map);
                ContentValues insert_values = new ContentValues();
                insert_values.put("server_parent_id", db.sql_excists("data_log", "server_id", "id=" + db.sql_bin(missing_value.get("parent_id"))));
                db.sql_update("data_log_locations", missing_value.get("id"), insert_values);
            }

            // send pending data
            ArrayList<HashMap<String, String>> cursor_data = db.sql_get("data_log", "sync_pending=1", "order by id");
            // Logs are sent one request each, in id order, with their pending value rows attached
            // under the key values so the server receives them together.
            for (HashMap map : cursor_data) {
                ArrayList<HashMap<String, String>> cursor_values = db.sql_get("data_log_values", "sync_pending=1 and parent_id=" + db.sql_bin(new helper_parser(map).get("id")), "order by id");
                map.put("values", cursor_values);
                helper_parser helper = new helper_parser(map);

                // Uses the two-argument network_request, without enable_long_load.
                Map<String, Object> map_response = new network_request(context, db).get("?m=data-log-save&device_time=" + update_time, helper.json_encode());
                helper_parser response = new helper_parser(map_response);

                // Only a response with both result and result_code equal to 1 counts as saved;
                // otherwise nothing is written and the log stays sync_pending for the next run.
                if (response.get("result").equals("1") && response.get("result_code").equals("1")) {
                    ContentValues update_values = new ContentValues();
                    update_values.put("sync_pending", "0");
                    update_values.put("sync_time", update_time);
                    update_values.put("server_id", response.get("insert_id"));
                    db.sql_update("data_log", helper.get("id"), update_values);

                    // The server may return ids for the attached values; each entry's local_id
                    // selects the local value row, which then gets its own server id and the new
                    // server id of its parent.
                    if (map_response.containsKey("insert_values")) {
                        ArrayList<LinkedHashMap<String, Object>> insert_values = (ArrayList) map_response.get("insert_values");
                        for (LinkedHashMap<String, Object> value_map : insert_values) {
                            helper_parser value = new helper_parser(value_map);

                            ContentValues update_values_values = new ContentValues();
                            update_values_values.put("sync_pending", "0");
                            update_values_values.put("sync_time", update_time);
                            update_values_values.put("server_id", value.get("insert_id"));
                            update_values_values.put("server_parent_id", response.get("insert_id"));
                            db.sql_update("data_log_values", value.get("local_id"), update_values_values);
                        }
                    }

                    // These updates are keyed on the named column (parent_id or log_id) against
                    // the local log id, so every value, location and calendar row of this log gets
                    // the server id, including rows that were not in the request. That lets the
                    // location and task passes below send them in this same run.
                    ContentValues insert_parents = new ContentValues();
                    insert_parents.put("server_parent_id",  response.get("insert_id"));
                    db.sql_update("data_log_values", helper.get("id"), insert_parents, "parent_id");
                    ContentValues insert_parents_locations = new ContentValues();
                    insert_parents_locations.put("server_parent_id",  response.get("insert_id"));
                    db.sql_update("data_log_locations", helper.get("id"), insert_parents_locations, "parent_id");
                    ContentValues insert_calendar = new ContentValues();
                    insert_calendar.put("log_server_id",  response.get("insert_id"));
                    db.sql_update("data_calendar", helper.get("id"), insert_calendar, "log_id");
                }
            }

            // re-upload pending files
            int pending_files_tries = 150;
            // A SQL expression evaluated per row, so the wait grows with each attempt: 0 tries
            // gives 60 * 2 = 120 seconds, 1 try gives 60 * 10 = 600, 5 tries give 60 * 42 = 2520.
            String pending_files_time = "60 * (2 + (upload_retry_count * 8))";
            // Picks values whose file is still pending, whose row already has a server id for the
            // upload URL, that have had fewer than 150 attempts, and whose last attempt plus the
            // wait above lies before now.
            ArrayList<HashMap<String, String>> cursor_data_values = db.sql_get("data_log_values", "upload_pending=1 and server_id!='' and upload_retry_count<" + pending_files_tries + " and upload_retry_time + " + pending_files_time + "<" + update_time, "order by id");
            for (HashMap map : cursor_data_values) {
                helper_parser helper = new helper_parser(map);

                Map<String, Object> map_response = new network_request(context, db, enable_long_load).get("?m=data-log-upload&log_value_id=" + helper.get("server_id") + "&device_time=" + update_time, "", helper.get("file_path"));
                helper_parser response = new helper_parser(map_response);

                // Each attempt is counted and restamps upload_retry_time whether or not it
                // succeeds, which moves the row to the next wait step; only a success clears
                // upload_pending.
                ContentValues insert_values = new ContentValues();
                int upload_tries = Integer.parseInt(helper.get("upload_retry_count")) + 1;
                insert_values.put("upload_retry_count", upload_tries);
                if (response.get("result").equals("1") && response.get("result_code").equals("1")) {
                    insert_values.put("upload_pending", "0");
                }
                insert_values.put("upload_retry_time", update_time);
                db.sql_update("data_log_values", helper.get("id"), insert_values);
                new print_log("SYNC", "upload retry " + upload_tries);
            }

            // Only locations whose parent log has a server id are sent, including those filled in
            // by the passes above.
            ArrayList<HashMap<String, String>> cursor_locations = db.sql_get("data_log_locations", "sync_pending=1 and server_parent_id!=''", "order by id");
            for (HashMap map : cursor_locations) {
                helper_parser helper = new helper_parser(map);

                Map<String, Object> map_response = new network_request(context, db, enable_long_load).get("?m=data-log-location&device_time=" + update_time, helper.json_encode());
                helper_parser response = new helper_parser(map_response);

                if (response.get("result").equals("1") && response.get("result_code").equals("1")) {
                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_pending", "0");
                    insert_values.put("sync_time", update_time);
                    db.sql_update("data_log_locations", helper.get("id"), insert_values);
                }
            }

            // Tasks not tied to a log are sent at once; tasks tied to a log wait until that log's
            // server id has been copied into log_server_id.
            ArrayList<HashMap<String, String>> cursor_tasks = db.sql_get("data_calendar", "type='task' and sync_pending=1 and (log_id='' or (log_id!='' and log_server_id!=''))", "order by id");
            for (HashMap map : cursor_tasks) {
                helper_parser helper = new helper_parser(map);

                Map<String, Object> map_response = new network_request(context, db, enable_long_load).get("?m=data-task-save&device_time=" + update_time, helper.json_encode());
                helper_parser response = new helper_parser(map_response);

                if (response.get("result").equals("1") && response.get("result_code").equals("1")) {
                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_pending", "0");
                    insert_values.put("sync_time", update_time);
                    db.sql_update("data_calendar", helper.get("id"), insert_values);
                }
            }

            // Returns true whatever happened; failed requests only leave their rows pending.
            return true;
        }
    }

}
