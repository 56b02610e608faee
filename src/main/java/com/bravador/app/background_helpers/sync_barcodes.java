/*
 * Mirrors the server's barcode list into the local data_barcodes table and deletes local rows the
 * server no longer lists. A run stamps every received row with one timestamp, passed in as the
 * first task parameter, then removes rows with an older stamp, either table-wide or for one
 * template. init_async starts a run when the table is due, while content_update decides from cache
 * age whether to run and can attach a pull-to-refresh view that the task closes when it finishes.
 * Context, database and that view are static fields shared by every instance.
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

public class sync_barcodes {
    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("SYNC", "sync_barcodes");

            // params[0] is the timestamp taken by the caller and params[1] the template id, where
            // an empty id means all templates.
            long update_time = Long.parseLong(params[0]);
            String template_id = params[1];

            Map<String, Object> map = new network_request(context, db).get("?m=data-barcode-list&template_id=" + template_id);
            helper_parser response = new helper_parser(map);

            if (response.get("result").equals("1")) {
                if (map.containsKey("data")) {
                    ArrayList<LinkedHashMap<String, Object>> array_lists = (ArrayList) map.get("data");
                    for (LinkedHashMap<String, Object> map_data : array_lists) {
                        helper_parser helper = new helper_parser(map_data);

                        // Rows are matched on barcode plus template_field_id; an empty result
                        // means there is no local row yet, so the entry is inserted, otherwise
                        // that row is updated.
                        String barcode_id = db.sql_excists("data_barcodes", "id", "barcode=" + db.sql_bin(helper.get("barcode")) + " and template_field_id=" + db.sql_bin(helper.get("template_field_id")));

                        ContentValues insert_values = new ContentValues();
                        // Every inserted or updated row gets this run's update_time, which the
                        // cleanup below relies on to keep it.
                        insert_values.put("sync_time", update_time);
                        insert_values.put("template_id", helper.get("template_id"));
                        insert_values.put("template_field_id", helper.get("template_field_id"));
                        insert_values.put("name", helper.get("name"));
                        insert_values.put("code", helper.get("code"));
                        insert_values.put("barcode", helper.get("barcode"));
                        if (barcode_id.equals("")) {
                            db.sql_insert("data_barcodes", insert_values);
                        } else {
                            db.sql_update("data_barcodes", barcode_id, insert_values);
                        }
                    }
                }
            }

            // delete rest only if successfull
            if (response.get("result").equals("1")) {
                // With no template, every row not refreshed in this run is removed; with a
                // template, removal is limited to that template's rows, so barcodes of other
                // templates survive a partial fetch.
                if (template_id.equals("")) {
                    db.sql_clean("data_barcodes", "sync_time<'" + update_time + "'", update_time);
                } else {
                    db.sql_clean("data_barcodes", "sync_time<'" + update_time + "' and template_id=" + db.sql_bin(template_id), update_time);
                }
                return true;
            }

            // Reached when the request fails, in which case no rows were written or deleted.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is not checked, so the indicator is closed after a failed run too.
            if (pull_to_refresh_view != null) {
                pull_to_refresh_view.pull_to_refresh_close();
            }
        }
    }

    protected static volatile Context context;
    protected static volatile Database db;
    boolean enable_long_load = false;

    public sync_barcodes(Context context, Database db, boolean enable_long_load) {
        this.context = context;
        this.db = db;
        this.enable_long_load = enable_long_load;
    }

    // auto sync
    public void init_async(int sync_interval) {
        long update_time = System.currentTimeMillis() / 1000;
        // An empty template id requests the full list, which lets the cleanup remove stale rows
        // across all templates.
        if (db.sql_needs_updateing("data_barcodes", update_time, sync_interval)) {
            run_async running = new run_async();
            async_tasks.execute(running, Long.toString(update_time), "");
        }
    }

    // pull to refrash and interactions
    public boolean init_force(String template_id) {
        try {
            long update_time = System.currentTimeMillis() / 1000;
            run_async running = new run_async();
            // Calls AsyncTask.execute directly rather than async_tasks.execute; an exception while
            // starting is logged and reported as false.
            running.execute(Long.toString(update_time), template_id);
            return true;
        } catch (Exception e) {
            new print_log("sync.barcodes", "exception " + e);
            return false;
        }
    }
    protected static volatile PullToRefreshView pull_to_refresh_view;
    public boolean content_update(PullToRefreshView pull_to_refresh, boolean ignore_cache, String template_id) {
        long update_time = System.currentTimeMillis() / 1000;

        // ignore cache
        if (template_id.equals("")) {
            // Without a template, the run is skipped unless forced or unless sql_needs_updateing
            // reports the table due, with 1440 passed as the interval.
            if (!ignore_cache && !db.sql_needs_updateing("data_barcodes", update_time, 1440)) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        } else {
            HashMap<String, String> cursor = db.sql_get_row("data_barcodes", "template_id=" + db.sql_bin(template_id));
            helper_parser helper = new helper_parser(cursor);

            // With a template, the first row of that template decides: a sync_time within the last
            // 31 days (60*60*24*31 = 2678400 seconds) skips the run, so at now = 3000000 any stamp
            // after 321600 counts as fresh. The table-wide check can also skip it.
            if (!ignore_cache && (helper.get_long(helper.get("sync_time")) > update_time - 60 * 60 * 24 * 31 || !db.sql_needs_updateing("data_barcodes", update_time, 1440))) {
                new print_log("DATA", "Update ignored - data up to date");
                return false;
            }
        }

        // start update
        if (pull_to_refresh != null) {
            // Stored in the static field so that the task started below, on another instance,
            // closes this view.
            this.pull_to_refresh_view = pull_to_refresh;
            pull_to_refresh_view.pull_to_refresh_add();
        }

        sync_barcodes sync = new sync_barcodes(context, db, enable_long_load);
        return sync.init_force(template_id);
    }

}
