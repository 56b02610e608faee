/*
 * Mirrors the server's full product list into data_products on a background AsyncTask, with no
 * filters. init_async and content_update gate the run on a table freshness check and init_force
 * starts it directly. The task upserts each product by server_id, stamps it with the run's start
 * time and then deletes every row that kept an older stamp, so the table ends up holding exactly
 * the last response. Context, database and refresh view are static and shared by all instances.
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

public class sync_products {

    /**
     * Static, so the inner task uses whichever context and database the most recent constructor
     * stored.
     */
    protected static volatile Context context;
    protected static volatile Database db;
    /**
     * Set only by content_update when a view is given and not reset to null in this class, so
     * later tasks also close the last stored view.
     */
    protected static volatile PullToRefreshView pull_to_refresh_view;

    boolean enable_long_load = false;

    public sync_products(Context ctx, Database db_, boolean enable_long_load_){
        context = ctx;
        db = db_;
        enable_long_load = enable_long_load_;
    }
    /**
     * The task receives only the start time; the minutes value is used just for the freshness
     * check.
     */
    public void init_async(int minutes){
        long time = System.currentTimeMillis()/1000;
        if(!db.sql_needs_updateing("data_products", time, minutes)){
            return;
        }
        async_tasks.execute(new run_async(), new String[]{Long.toString(time)});
    }

    /**
     * True means execute accepted the task; the sync's result goes only to onPostExecute, which
     * ignores it. An exception from execute is logged and gives false.
     */
    public boolean init_force(){
        long time = System.currentTimeMillis()/1000;
        try{
            run_async task = new run_async();
            task.execute(Long.toString(time));
        }catch (Exception ex){
            new print_log("sync.products", "exception "+ex);
            return false;
        }
        return true;
    }

    /**
     * Products have no per-row check; a swipe skips the table check and always starts a sync.
     */
    public boolean content_update(PullToRefreshView pull_to_refresh_view_, boolean is_swipe){
        long time = System.currentTimeMillis()/1000;
        if(!is_swipe){
            // Uses the sql_needs_updateing overload without a minutes argument, unlike init_async.
            if (!db.sql_needs_updateing("data_products", time)) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        }

        if(pull_to_refresh_view_!=null){
            pull_to_refresh_view = pull_to_refresh_view_;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        // The new instance shares the same static context, database and view, so this just starts
        // a fresh task.
        sync_products sp = new sync_products(context, db, enable_long_load);
        return sp.init_force();
    }

    public class run_async extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected void onPostExecute(Boolean s) {

            if(pull_to_refresh_view!=null){
                pull_to_refresh_view.pull_to_refresh_close();
            }

        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            new print_log("SYNC", "data_products");
            long time = Long.parseLong(arg0[0]);

            network_request data_request = new network_request(context, db);
            // One unfiltered request; whatever comes back is treated as the complete list by the
            // cleanup below.
            Map<String, Object> response = data_request.get("?m=data-product-list");

            helper_parser response_parser = new helper_parser(response);
            if(response_parser.get("result").equals("1")){

                if(response.containsKey("data")){
                    for(LinkedHashMap<String, Object> object : (ArrayList<LinkedHashMap<String, Object>>)response.get("data")){
                        helper_parser data_parser = new helper_parser(object);

                        // An empty result means no local row has this server id, which selects the
                        // insert branch below.
                        String check_id = db.sql_excists("data_products", "id", "server_id="+db.sql_bin(data_parser.get("id")));

                        ContentValues content_data = new ContentValues();
                        // This run's start time marks the row as received, which the cleanup
                        // relies on.
                        content_data.put("sync_time", time);

                        // Every column is overwritten on update with the response's value, so a
                        // field the server omits is replaced by whatever the parser returns for a
                        // missing key.
                        content_data.put("server_id", data_parser.get("id"));
                        content_data.put("type", data_parser.get("type"));
                        content_data.put("name", data_parser.get("name"));
                        content_data.put("code", data_parser.get("code"));

                        content_data.put("group_id", data_parser.get("group_id"));
                        content_data.put("group_name", data_parser.get("group_name"));

                        content_data.put("risk_level", data_parser.get("risk_level"));

                        content_data.put("temperature_check_interval", data_parser.get("temperature_check_interval"));
                        content_data.put("temperature_preferred_start", data_parser.get("temperature_preferred_start"));
                        content_data.put("temperature_preferred_end", data_parser.get("temperature_preferred_end"));
                        content_data.put("temperature_check_1_min", data_parser.get("temperature_check_1_min"));
                        content_data.put("temperature_check_1_max", data_parser.get("temperature_check_1_max"));
                        content_data.put("temperature_check_2_min", data_parser.get("temperature_check_2_min"));
                        content_data.put("temperature_check_2_max", data_parser.get("temperature_check_2_max"));

                        content_data.put("state_1", data_parser.get("state_1"));
                        content_data.put("state_2", data_parser.get("state_2"));
                        content_data.put("state_3", data_parser.get("state_3"));
                        content_data.put("state_4", data_parser.get("state_4"));
                        content_data.put("state_5", data_parser.get("state_5"));

                        content_data.put("expiration_process_time_1", data_parser.get("expiration_process_time_1"));
                        content_data.put("expiration_process_time_2", data_parser.get("expiration_process_time_2"));
                        content_data.put("expiration_process_time_3", data_parser.get("expiration_process_time_3"));
                        content_data.put("expiration_process_time_4", data_parser.get("expiration_process_time_4"));

                        content_data.put("expiration_process_description_1", data_parser.get("expiration_process_description_1"));
                        content_data.put("expiration_process_description_2", data_parser.get("expiration_process_description_2"));
                        content_data.put("expiration_process_description_3", data_parser.get("expiration_process_description_3"));
                        content_data.put("expiration_process_description_4", data_parser.get("expiration_process_description_4"));

                        content_data.put("require_producer_expiration_time", data_parser.get("require_producer_expiration_time"));

                        if(check_id.isEmpty()){
                            db.sql_insert("data_products", content_data);
                        }else{
                            db.sql_update("data_products", check_id, content_data);
                        }

                    }
                }

            }

            if(response_parser.get("result").equals("1")) {

                // Deletes every row whose sync_time is older than this run. Example: rows stamped
                // 900 and a run at 1000 that returns result 1 with no data entries removes all 900
                // rows, leaving the table empty.
                db.sql_clean("data_products", "sync_time<'"+time+"'", time);
                return true;

            }else{
                // On a failed result nothing was written or deleted, so the local products stay as
                // they were.
                return false;
            }

        }

    }

}
