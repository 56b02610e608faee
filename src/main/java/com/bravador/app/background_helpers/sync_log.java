/*
 * Mirrors the server's log entries into data_log and their field values into data_log_values on a
 * background AsyncTask. init_async starts a time-gated unfiltered run, content_update a
 * freshness-checked run with optional period, entry, full-data and round-tour filters, and
 * init_force starts one directly. Each entry is upserted by server_id and its values are then
 * upserted under that entry's local id, so the parent must be written before its values.
 * Successful unfiltered runs then prune old entries and orphaned child rows. Context, database and
 * refresh view are static and shared by every instance.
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

public class sync_log {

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

    public sync_log(Context ctx, Database db_, boolean enable_long_load_){
        context = ctx;
        db = db_;
        enable_long_load = enable_long_load_;
    }
    /**
     * Sends all four filters empty, which is the only case where the cleanup in doInBackground
     * runs.
     */
    public void init_async(int minutes){
        long time = System.currentTimeMillis()/1000;
        if(!db.sql_needs_updateing("data_log", time, minutes)){
            return;
        }
        async_tasks.execute(new run_async(), new String[]{Long.toString(time), "", "", "", ""});
    }

    /**
     * The order period, full_data, id, round_tour_id must match the reads of arg0[1] to arg0[4] in
     * doInBackground. True means the task was started, not that the sync succeeded.
     */
    public boolean init_force(String period, String full_data, String id, String round_tour_id){
        long time = System.currentTimeMillis()/1000;
        try{
            run_async task = new run_async();
            task.execute(Long.toString(time), period, full_data, id, round_tour_id);
        }catch (Exception ex){
            new print_log("sync.log", "exception "+ex);
            return false;
        }
        return true;
    }

    /**
     * Defaults round_tour_id to empty. Here id comes before full_data, unlike init_force, and the
     * six-argument version reorders them.
     */
    public boolean content_update(PullToRefreshView pull_to_refresh_view_, boolean is_swipe, String period, String id, String full_data){
        return content_update(pull_to_refresh_view_, is_swipe, period, id, full_data, "");
    }

    public boolean content_update(PullToRefreshView pull_to_refresh_view_, boolean is_swipe, String period, String id, String full_data, String round_tour_id){
        long time = System.currentTimeMillis()/1000;
        String parent_id_value = "";

        if(!id.isEmpty()){
            HashMap<String, String> data = db.sql_get_row("data_log", "id="+db.sql_bin(id));
            helper_parser data_parser = new helper_parser(data);
            parent_id_value = data_parser.get("server_id");
            if(!is_swipe){
                // A non-empty full_data checks sync_full_time. Example: now 10000, stored 9200
                // gives 9200 > 9100 and the update is skipped; 9000 lets it run.
                long sync_time = data_parser.get_long(data_parser.get(full_data.isEmpty() ? "sync_time" : "sync_full_time"));
                if(sync_time>(time-900)) {
                    new print_log("DATA", "Update ignored - data up to date");
                    return false;
                }
            }
        }else{
            if(!is_swipe){
                // Uses the sql_needs_updateing overload without a minutes argument, unlike
                // init_async.
                if (!db.sql_needs_updateing("data_log", time)) {
                    new print_log("DATA", "Update ignored - data up to date");
                    return false;
                }
            }
        }

        if(pull_to_refresh_view_!=null){
            pull_to_refresh_view = pull_to_refresh_view_;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        sync_log sl = new sync_log(context, db, enable_long_load);
        return sl.init_force(period, full_data, parent_id_value, round_tour_id);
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
            new print_log("SYNC", "sync_log");
            long time = Long.parseLong(arg0[0]);
            String period = arg0[1];
            String full_data = arg0[2];
            String id = arg0[3];
            String round_tour_id = arg0[4];

            network_request data_request = new network_request(context, db);
            // Each filter goes in as its own parameter, round_tour_id as roundTourId, and empty
            // ones are sent as empty values.
            Map<String, Object> response = data_request.get("?m=data-log-list&period="+period+"&id="+id+"&full_data="+full_data+"&roundTourId="+round_tour_id);

            helper_parser response_parser = new helper_parser(response);
            if(response_parser.get("result").equals("1")){

                if(response.containsKey("data")){
                    for(LinkedHashMap<String, Object> object : (ArrayList<LinkedHashMap<String, Object>>)response.get("data")){
                        helper_parser data_parser = new helper_parser(object);

                        String check_id = db.sql_excists("data_log", "id", "server_id="+db.sql_bin(data_parser.get("id")));

                        ContentValues content_data = new ContentValues();
                        content_data.put("sync_time", time);

                        // Set only when the response flags full data, so a partial run leaves an
                        // entry's sync_full_time as it was.
                        if(response_parser.get("full_data").equals("1")) {
                            content_data.put("sync_full_time", time);
                        }

                        content_data.put("server_id", data_parser.get("id"));

                        content_data.put("time", data_parser.get("time"));
                        content_data.put("time_end", data_parser.get("time_end"));

                        content_data.put("location_id", data_parser.get("location_id"));

                        content_data.put("facility", data_parser.get("facility"));
                        content_data.put("location", data_parser.get("location"));

                        content_data.put("user_id", data_parser.get("user_id"));
                        content_data.put("user_name", data_parser.get("user_name"));

                        content_data.put("department_id", data_parser.get("department_id"));
                        content_data.put("department_name", data_parser.get("department_name"));
                        content_data.put("client_id", data_parser.get("client_id"));
                        content_data.put("client_name", data_parser.get("client_name"));
                        content_data.put("site_id", data_parser.get("site_id"));
                        content_data.put("site_name", data_parser.get("site_name"));

                        content_data.put("location_latitude", data_parser.get("location_latitude"));
                        content_data.put("location_longitude", data_parser.get("location_longitude"));
                        content_data.put("gps_latitude", data_parser.get("gps_latitude"));
                        content_data.put("gps_longitude", data_parser.get("gps_longitude"));
                        content_data.put("gps_accuracy", data_parser.get("gps_accuracy"));

                        content_data.put("flag", data_parser.get("flag"));
                        content_data.put("is_creator", data_parser.get("is_creator"));

                        if(check_id.isEmpty()){
                            // For a new entry the value sql_insert returns becomes check_id, so
                            // the values below point at the new local row; for an existing entry
                            // check_id is already its local id.
                            check_id = String.valueOf(db.sql_insert("data_log", content_data));
                        }else{
                            db.sql_update("data_log", check_id, content_data);
                        }

                        if(object.containsKey("values")) {
                            for (LinkedHashMap<String, Object> object_values : (ArrayList<LinkedHashMap<String, Object>>) object.get("values")) {
                                helper_parser data_values_parser = new helper_parser(object_values);
                                // Matched on both local parent and server id, so the same server
                                // value id under another entry is a separate row.
                                String check_values_id = db.sql_excists("data_log_values", "id", "parent_id=" + db.sql_bin(check_id) + " and server_id=" + db.sql_bin(data_values_parser.get("id")));

                                ContentValues content_data_values = new ContentValues();
                                content_data_values.put("parent_id", check_id);
                                // Values are stamped but nothing here compares their sync_time, so
                                // a value dropped by the server stays while its entry exists.
                                content_data_values.put("sync_time", time);

                                content_data_values.put("server_id", data_values_parser.get("id"));
                                content_data_values.put("server_parent_id", data_values_parser.get("parent_id"));

                                content_data_values.put("field_id", data_values_parser.get("field_id"));
                                content_data_values.put("field_name", data_values_parser.get("field_name"));

                                content_data_values.put("value", data_values_parser.get("value"));

                                if (check_values_id.isEmpty()) {
                                    db.sql_insert("data_log_values", content_data_values);
                                } else {
                                    db.sql_update("data_log_values", check_values_id, content_data_values);
                                }
                            }
                        }

                    }
                }

            }

            // Pruning is by age, not absence: with time 3000000 the cutoff is 321600, and an entry
            // whose time or sync_time is below it goes if it has a server id and no pending sync.
            // Newer entries missing from the response stay.
            if(response_parser.get("result").equals("1")) {

                // Cleanup runs only for the unfiltered sync; a period, id or round tour filter
                // returns a subset, so absence proves nothing.
                if(period.isEmpty() && id.isEmpty() && round_tour_id.isEmpty()) {

                    // drop synced entries older than 31 days
                    db.sql_clean("data_log", "(time<'"+(time-2678400)+"' or sync_time<'"+(time-2678400)+"') and server_id>0 and sync_pending!=1", time);
                    // Runs after the entry cleanup, so values of entries just removed are now
                    // orphans and go too; rows pending sync or upload are kept.
                    db.sql_delete("data_log_values", "parent_id not in (select id from data_log) and sync_pending!=1 and upload_pending!=1");
                    // This class writes no data_log_locations rows; it only removes those whose
                    // parent entry is gone and that are not pending sync.
                    db.sql_delete("data_log_locations", "parent_id not in (select id from data_log) and sync_pending!=1");

                }

                return true;

            }else{
                return false;
            }

        }

    }

}
