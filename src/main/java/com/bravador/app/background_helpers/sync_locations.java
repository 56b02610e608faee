/*
 * Mirrors the server's location list into the local data_locations table on a background
 * AsyncTask. init_async and content_update first decide whether a sync is due, from a table-wide
 * check or from one row's own sync_time or sync_full_time, and then start a run_async task;
 * init_force starts one directly with a mode and a server id. The task fetches the list, upserts
 * each entry by server_id, stamps it with the run's start time and, for an unfiltered run, deletes
 * rows that kept an older stamp. Context, database and refresh view are static, so all instances
 * share them and each constructor call replaces them.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class sync_locations {

    /**
     * Static, so the inner task uses whichever context and database the most recent constructor
     * stored.
     */
    protected static volatile Context context;
    protected static volatile Database db;
    /**
     * Set only by content_update when it is given a view, and no code in this class sets it back
     * to null, so later tasks of this class also close the last stored view.
     */
    protected static volatile PullToRefreshView pull_to_refresh_view;

    boolean enable_long_load = false;

    public sync_locations(Context ctx, Database db_, boolean enable_long_load_){
        context = ctx;
        db = db_;
        enable_long_load = enable_long_load_;
    }
    /**
     * Returns early when sql_needs_updateing reports the table fresh for the given minutes;
     * otherwise it runs with empty mode and id, which is the case that allows the stale-row
     * cleanup.
     */
    public void init_async(int minutes){
        long time = System.currentTimeMillis()/1000;
        if(!db.sql_needs_updateing("data_locations", time, minutes)){
            return;
        }
        async_tasks.execute(new run_async(), new String[]{Long.toString(time), "", ""});
    }

    /**
     * True means only that execute accepted the task; the sync's own Boolean goes to
     * onPostExecute, which ignores it. An exception from execute is logged and gives false.
     */
    public boolean init_force(String mode, String id){
        long time = System.currentTimeMillis()/1000;
        try{
            run_async task = new run_async();
            task.execute(Long.toString(time), mode, id);
        }catch (Exception ex){
            new print_log("sync.locations", "exception "+ex);
            return false;
        }
        return true;
    }

    /**
     * id is a local row id; that row's server_id becomes the request id, while an empty id syncs
     * the whole list. A swipe skips the freshness checks.
     */
    public boolean content_update(PullToRefreshView pull_to_refresh_view_, boolean is_swipe, String mode, String id){
        long time = System.currentTimeMillis()/1000;
        String parent_id_value = "";

        if(!id.isEmpty()){
            HashMap<String, String> data = db.sql_get_row("data_locations", "id="+db.sql_bin(id));
            helper_parser data_parser = new helper_parser(data);
            parent_id_value = data_parser.get("server_id");
            if(!is_swipe){
                // An empty mode checks sync_time, any other checks sync_full_time. Example: with
                // now 10000 and a stored 9200, 9200 > 9100, so the update is skipped; a stored
                // 9000 lets it run.
                long sync_time = data_parser.get_long(data_parser.get(mode.isEmpty() ? "sync_time" : "sync_full_time"));
                if(sync_time>(time-900)) {
                    new print_log("DATA", "Update ignored - data up to date");
                    return false;
                }
            }
        }else{
            if(!is_swipe){
                // Whole-list case: the same table check init_async uses, with 1440 as its minutes
                // argument.
                if (!db.sql_needs_updateing("data_locations", time, 1440)) {
                    new print_log("DATA", "Update ignored - data up to date");
                    return false;
                }
            }
        }

        if(pull_to_refresh_view_!=null){
            pull_to_refresh_view = pull_to_refresh_view_;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        sync_locations sl = new sync_locations(context, db, enable_long_load);
        return sl.init_force(mode, parent_id_value);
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
            new print_log("SYNC", "sync_locations");
            long time = Long.parseLong(arg0[0]);
            String mode = arg0[1];
            String id = arg0[2];

            network_request data_request = new network_request(context, db);
            Map<String, Object> response = data_request.get("?m=data-location-list&full_data="+mode+"&id="+id);

            helper_parser response_parser = new helper_parser(response);
            if(response_parser.get("result").equals("1")){

                if(response.containsKey("data")){
                    for(LinkedHashMap<String, Object> object : (ArrayList<LinkedHashMap<String, Object>>)response.get("data")){
                        helper_parser data_parser = new helper_parser(object);

                        String check_id = db.sql_excists("data_locations", "id", "server_id="+db.sql_bin(data_parser.get("id")));

                        ContentValues content_data = new ContentValues();
                        // Every received row gets this run's start time, which is how the cleanup
                        // below tells received rows from the rest.
                        content_data.put("sync_time", time);

                        // The response's own full_data flag, not the requested mode, decides this;
                        // without it an update leaves the stored description fields and
                        // sync_full_time as they were.
                        if(response_parser.get("full_data").equals("1")) {
                            content_data.put("sync_full_time", time);

                            content_data.put("description", data_parser.get("description"));
                            content_data.put("description_html", data_parser.get("description_html"));
                        }

                        content_data.put("server_id", data_parser.get("id"));

                        content_data.put("template_id", data_parser.get("template_id"));

                        content_data.put("triggerable", data_parser.get("triggerable"));

                        content_data.put("tag_mac", data_parser.get("tag_mac"));
                        content_data.put("tag_visible_id", data_parser.get("tag_visible_id"));

                        content_data.put("facility", data_parser.get("facility"));
                        content_data.put("location", data_parser.get("location"));

                        content_data.put("department_id", data_parser.get("department_id"));
                        content_data.put("department_name", data_parser.get("department_name"));
                        content_data.put("client_id", data_parser.get("client_id"));
                        content_data.put("client_name", data_parser.get("client_name"));
                        content_data.put("site_id", data_parser.get("site_id"));
                        content_data.put("site_name", data_parser.get("site_name"));

                        content_data.put("location_latitude", data_parser.get("location_latitude"));
                        content_data.put("location_longitude", data_parser.get("location_longitude"));

                        if(check_id.isEmpty()){
                            db.sql_insert("data_locations", content_data);
                        }else{
                            db.sql_update("data_locations", check_id, content_data);
                        }

                    }
                }

            }

            if(response_parser.get("result").equals("1")) {

                if(id.isEmpty()) {
                    // Only after a whole-list run: rows absent from the response still hold an
                    // older sync_time and are removed. With an id the response covers one
                    // location, so pruning then would drop all the others.
                    db.sql_clean("data_locations", "sync_time<'"+time+"'", time);
                }
                return true;
            }else{
                return false;
            }

        }

    }


}
