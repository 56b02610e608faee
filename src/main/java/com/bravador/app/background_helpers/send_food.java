/*
 * Uploads locally changed food-on-counter rows to the server in the background. init_async() hands
 * a run_async task to async_tasks.execute. The task sends every row with sync_pending=1 as JSON,
 * then marks the rows the server confirms as synced and stores their server ids.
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

public class send_food {

    /**
     * Static, so every instance shares one context and database; each constructor call replaces
     * them for all.
     */
    protected static volatile Context context;
    protected static volatile Database db;

    public send_food(Context c, Database d)
    {
        context = c;
        db = d;
    }

    public void init_async()
    {
        run_async async = new run_async();
        async_tasks.execute(async);
    }

    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            new print_log("SYNC", "send_food");

            // Captured before the request; it is sent as device_time and written as sync_time.
            long timeNow = System.currentTimeMillis() / 1000;

            ArrayList<HashMap<String, String>> unsynced_data = db.sql_get("data_food_on_counter", "sync_pending=1", "order by id");
            // With nothing pending, no request is sent.
            if(unsynced_data.size() == 0)
                return true;

            network_request request = new network_request(context, db);
            Map<String, Object> response = request.get("?m=data-food-save&device_time=" + timeNow, new helper_parser().json_encode(unsynced_data));

            helper_parser response_data = new helper_parser(response);

            // Two success forms are handled: a "data" list with one local_id/insert_id pair per
            // row, or a single pair at the top level marked by result_code "1".
            if(response_data.get("result").equals("1") && response.containsKey("data")) {

                ArrayList<LinkedHashMap> data_ids = (ArrayList<LinkedHashMap>) response.get("data");
                // Each confirmed row is cleared of sync_pending and given the server's insert_id.
                for (LinkedHashMap data_single_org : data_ids) {
                    helper_parser data_single = new helper_parser(data_single_org);

                    ContentValues insert_data = new ContentValues();
                    insert_data.put("sync_pending", "0");
                    insert_data.put("sync_time", timeNow);
                    insert_data.put("server_id", data_single.get("insert_id"));

                    db.sql_update("data_food_on_counter", data_single.get("local_id"), insert_data);
                }
            }
            else if(response_data.get("result").equals("1") && response_data.get("result_code").equals("1")) {
                ContentValues insert_data = new ContentValues();
                insert_data.put("sync_pending", "0");
                insert_data.put("sync_time", timeNow);
                insert_data.put("server_id", response_data.get("insert_id"));

                db.sql_update("data_food_on_counter", response_data.get("local_id"), insert_data);
            }

            // The task returns true even when the request fails. Unconfirmed rows keep
            // sync_pending=1 and are sent again on the next run.
            return true;
        }
    }
}
