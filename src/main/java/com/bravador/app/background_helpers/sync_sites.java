/*
 * Mirrors the server's site list into the local data_sites table in an AsyncTask, storing each
 * site's server id and name. init_async starts the task only when the table is older than a given
 * interval, init_force always starts it, and content_update adds an age check that can be skipped
 * and shows a pull-to-refresh indicator first. Database, context and refresh view are static and
 * replaced by each constructor call. On a successful response every listed site is inserted or
 * updated with the run's timestamp, unlisted rows are then cleaned, and the indicator is closed
 * when the task finishes.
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

public class sync_sites {
    /**
     * Static, so the database used by a running task is whichever one the latest constructor
     * stored.
     */
    protected static volatile Database db;
    protected static volatile Context context;
    protected static volatile PullToRefreshView pull_to_refresh_view;
    
    boolean enable_long_load = false;
    
    public sync_sites(Context init_context, Database init_db, boolean init_enable_long_load) {
        context = init_context;
        db = init_db;
        enable_long_load = init_enable_long_load;
    }
    
    //sync in background only if local data is outdated
    public void init_async(int needs_updateing_interval) {
        long timestamp = System.currentTimeMillis() / 1000L;
        
        if(db.sql_needs_updateing("data_sites", timestamp, needs_updateing_interval) != true) {
            return;
        }
        
        // The seconds timestamp is the only task parameter; doInBackground parses it back into a
        // long.
        async_tasks.execute(new run_async(), Long.toString(timestamp));
    }
    
    //sync in background regardless of data age
    public boolean init_force() {
        long timestamp = System.currentTimeMillis() / 1000L;

        try {
            // True means only that the task was queued; the sync result never reaches the caller.
            new run_async().execute(Long.toString(timestamp));
            return true;
        }
        catch (Exception ex) {
            new print_log("sync.sites", "exception " + ex);
            return false;
        }
    }
    
    //update content via pull to refresh
    public boolean content_update(PullToRefreshView init_pull_to_refresh_view, boolean ignore_time_check) {
        long timestamp = System.currentTimeMillis() / 1000L;

        if(ignore_time_check != true && db.sql_needs_updateing("data_sites", timestamp) != true) {
            new print_log("DATA", "Update ignored - data up to date");
            return false;
        }
        
        if(init_pull_to_refresh_view != null) {
            pull_to_refresh_view = init_pull_to_refresh_view;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        // The view stored above is what onPostExecute closes once this forced run ends.
        return new sync_sites(context, db, enable_long_load).init_force();
    }
    

    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "sync_sites");
            // Every row written in this run gets this sync_time, which the cleanup below depends
            // on.
            long timestamp = Long.parseLong(params[0]);
            

            //run request
            Map<String, Object> parsed = new network_request(context, db).get("?m=data-site-list");

            //parse return result
            helper_parser parser = new helper_parser(parsed);

            if (parser.get("result").equals("1")) {
                //update cached data
                if(parsed.containsKey("data")) {
                    // data must hold a list of maps; any other shape fails the cast.
                    for (LinkedHashMap server_data_row : (ArrayList<LinkedHashMap<String, Object>>) parsed.get("data")) {
                        helper_parser parser_server_row = new helper_parser(server_data_row);

                        String local_id_excists = db.sql_excists("data_sites", "id", "server_id=" + db.sql_bin(parser_server_row.get("id")));

                        ContentValues cValues = new ContentValues();
                        cValues.put("sync_time", timestamp);
                        cValues.put("server_id", parser_server_row.get("id"));
                        cValues.put("name", parser_server_row.get("name"));

                        // An empty lookup result means no local row has this server id, so a new
                        // one is inserted; otherwise that local row is updated.
                        if(local_id_excists.isEmpty()) {
                            db.sql_insert("data_sites", cValues);
                        }
                        else {
                            db.sql_update("data_sites", local_id_excists, cValues);
                        }
                
                    }
                }
            }

            if (parser.get("result").equals("1")) {
                // Matches only sites whose sync_time predates this run, i.e. those the server no
                // longer returned, e.g. a row left at 1699990000 when this run stamps 1700000000.
                db.sql_clean("data_sites", "sync_time<'" + timestamp + "'", timestamp);
                return true;
            }
            else {
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the most recently stored view regardless of the task result.
            if(pull_to_refresh_view != null) {
                pull_to_refresh_view.pull_to_refresh_close();
            }
        }
    }
    
}
