/*
 * Uploads pending sensor log rows to the server one by one and then prunes the table by age.
 * Successful rows are stamped with sync_time, and failed ones stay pending for the next run.
 * Context and database are static, so each constructor call replaces them for every instance.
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
import java.util.Map;

public class send_sensors_log {
    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "send_sensors_log");

            long update_time = System.currentTimeMillis() / 1000;
            ArrayList<HashMap<String, String>> cursor_data = db.sql_get("data_sensors_log", "sync_pending=1", "order by id");
            for (HashMap map : cursor_data) {
                helper_parser helper = new helper_parser(map);

                Map<String, Object> map_response = new network_request(context, db).get("?m=data-sensor-log-save&device_time=" + update_time, helper.json_encode());
                helper_parser response = new helper_parser(map_response);

                // A row is marked synced only when result and result_code are both 1.
                if (response.get("result").equals("1") && response.get("result_code").equals("1")) {
                    ContentValues update_values = new ContentValues();
                    update_values.put("sync_pending", "0");
                    update_values.put("sync_time", update_time);
                    db.sql_update("data_sensors_log", helper.get("id"), update_values);
                }
            }

            // delete entries older than 1 week
            db.sql_delete("data_sensors_log", "time<'" + (update_time - 604800) + "'");

            return true;
        }

    }

    /**
     * Static, so shared by all instances; run_async reads them when it runs, not when it is
     * created.
     */
    protected static volatile Context context;
    protected static volatile Database db;
    boolean enable_long_load = false;

    public send_sensors_log(Context context, Database db, boolean enable_long_load) {
        this.context = context;
        this.db = db;
        this.enable_long_load = enable_long_load;
    }

    public void init_async() {
        run_async running = new run_async();
        async_tasks.execute(running);
    }

}
