/*
 * Mirrors server templates into data_templates in an AsyncTask, either the full list or a single
 * template chosen by server id. The task takes two String parameters, a seconds timestamp and a
 * template id, and an empty id requests all templates. content_update gates a single-template
 * refresh on that row's own sync_time being older than one day and a full refresh on the
 * table-wide age check, unless ignore_time_check is set. Each returned template is inserted or
 * updated with the run's timestamp, and only a full run cleans rows the server did not return.
 * Database, context and refresh view are static and shared across instances.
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

public class sync_templates {
    protected static volatile Database db;
    protected static volatile Context context;
    protected static volatile PullToRefreshView pull_to_refresh_view;
    
    boolean enable_long_load = false;
    
    public sync_templates(Context init_context, Database init_db, boolean init_enable_long_load) {
        context = init_context;
        db = init_db;
        enable_long_load = init_enable_long_load;
    }
    
    //sync all templates in background only if local data is outdated
    public void init_async(int needs_updateing_interval) {
        long timestamp = System.currentTimeMillis() / 1000L;
        
        if(db.sql_needs_updateing("data_templates", timestamp, needs_updateing_interval) != true) {
            return;
        }
        
        // The empty second parameter makes this a full sync, so the cleanup of missing templates
        // also runs.
        async_tasks.execute(new run_async(), Long.toString(timestamp), "");
    }
    
    //sync in background regardless of data age (empty id syncs all templates)
    public boolean init_force(String template_id) {
        long timestamp = System.currentTimeMillis() / 1000L;

        try {
            // template_id must not be null, since doInBackground calls isEmpty on it; true only
            // means the task was queued.
            new run_async().execute(Long.toString(timestamp), template_id);
            return true;
        }
        catch (Exception ex) {
            new print_log("sync.templates", "exception " + ex);
            return false;
        }
    }
    
    //update content via pull to refresh
    public boolean content_update(PullToRefreshView init_pull_to_refresh_view, boolean ignore_time_check, String template_id) {
        long timestamp = System.currentTimeMillis() / 1000L;

        // template_id must be non-null here too; a non-empty id takes the per-row check against
        // the local copy of that template.
        if(template_id.isEmpty() != true) {
            HashMap template_row_data = db.sql_get_row("data_templates", "server_id=" + db.sql_bin(template_id));
            helper_parser parser_template_row_data = new helper_parser(template_row_data);
            // 60*60*24 = 86400 seconds; with timestamp 1700000000 a row synced after 1699913600
            // counts as current and the refresh is skipped.
            if(ignore_time_check != true && parser_template_row_data.get_long(parser_template_row_data.get("sync_time")) > (timestamp - (60 * 60 * 24))) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        }
        else {
            // For a full refresh the table-wide check is given 60*24 = 1440 as its interval.
            if(ignore_time_check != true && db.sql_needs_updateing("data_templates", timestamp, (60 * 24)) != true) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        }
        
        // Stored so that onPostExecute can close the indicator once the forced run ends.
        if(init_pull_to_refresh_view != null) {
            pull_to_refresh_view = init_pull_to_refresh_view;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        // The forced run carries the same template_id, so a single-template refresh also skips the
        // cleanup.
        return new sync_templates(context, db, enable_long_load).init_force(template_id);
    }
    

    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "sync_templates");
            long timestamp = Long.parseLong(params[0]);
            // Appended unchanged to the request as the id query parameter; an empty id yields a
            // request with an empty id value.
            String template_id = params[1];

            //run request
            Map<String, Object> parsed = new network_request(context, db).get("?m=data-template-list&id=" + template_id);

            //parse return result
            helper_parser parser = new helper_parser(parsed);

            // Any result other than "1" leaves the table unchanged and the task returns false.
            if (parser.get("result").equals("1")) {
                //update cached data
                if(parsed.containsKey("data")) {
                    for (LinkedHashMap server_data_row : (ArrayList<LinkedHashMap<String, Object>>) parsed.get("data")) {
                        helper_parser parser_server_row = new helper_parser(server_data_row);

                        // Matching by server id makes a single-template run update the existing
                        // local row instead of adding another.
                        String local_id_excists = db.sql_excists("data_templates", "id", "server_id=" + db.sql_bin(parser_server_row.get("id")));

                        ContentValues cValues = new ContentValues();
                        cValues.put("sync_time", timestamp);
                        cValues.put("server_id", parser_server_row.get("id"));
                        cValues.put("name", parser_server_row.get("name"));
                        cValues.put("type", parser_server_row.get("type"));
                        cValues.put("request_location", parser_server_row.get("request_location"));
                        cValues.put("end_anywhere", parser_server_row.get("end_anywhere"));
                        cValues.put("fields", parser_server_row.get("fields"));
                        cValues.put("conditions", parser_server_row.get("conditions"));
                        cValues.put("instructions_html", parser_server_row.get("instructions_html"));

                        // fields, conditions and instructions_html are stored exactly as get
                        // returns them, without further parsing here.
                        if(local_id_excists.isEmpty()) {
                            db.sql_insert("data_templates", cValues);
                        }
                        else {
                            db.sql_update("data_templates", local_id_excists, cValues);
                        }
                
                    }
                }
            }

            if (parser.get("result").equals("1")) {
                //only a full sync may remove templates missing on the server
                if(template_id.isEmpty()) {
                    // Only rows not stamped with this run's timestamp match, e.g. a template last
                    // synced at 1699990000 when this run uses 1700000000.
                    db.sql_clean("data_templates", "sync_time<'" + timestamp + "'", timestamp);
                }
                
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
