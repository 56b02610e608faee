/*
 * Mirrors the server's counter list into the local data_counters table. init_async starts the sync
 * only when the table's cache time has lapsed. content_update may register a pull-to-refresh view
 * and then starts the task through init_force. run_async downloads the list on a background
 * thread, inserts or updates one row per server id stamped with the run's start time, then removes
 * rows with an older stamp, and onPostExecute closes the stored view. Context, database and view
 * are static, so every instance and task shares whatever was set last.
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

public class sync_counters {
	boolean enable_long_load = false;

	protected static volatile Context context;
	protected static volatile Database db;
	/**
	 * Set only when content_update gets a non-null view and never cleared, so a later run started
	 * without a view still closes the view stored earlier.
	 */
	protected static volatile PullToRefreshView pull_to_refresh_view;

	public sync_counters(Context local_context, Database local_db, boolean enable_long_load) {
		context = local_context;
		db = local_db;
		this.enable_long_load = enable_long_load;
	}

	public void init_async(int cache_time_in_minutes) {
		// Seconds since the epoch, handed to the task as a string; the task stamps every written
		// row with it and uses it as the cleanup cutoff.
		long current_time = System.currentTimeMillis() / 1000;
		boolean needs_updateing;
		needs_updateing = db.sql_needs_updateing("data_counters", current_time, cache_time_in_minutes);
		if (!needs_updateing) return;
		async_tasks.execute(new run_async(), Long.toString(current_time));
	}

	/**
	 * Starts the task and returns true without waiting for it, so a pull to refresh on the UI
	 * thread does not block.
	 */
	public boolean init_force() {
		long current_time = System.currentTimeMillis() / 1000;
		try {
			new run_async().execute(Long.toString(current_time));
			return true;
		} catch (Exception e) {
			new print_log("sync.counters", "exception " + e);
			return false;
		}
	}

	public boolean content_update(PullToRefreshView pull_to_refresh_view, boolean forced) {
		boolean needs_updateing;
		long current_time = System.currentTimeMillis() / 1000;
		if (forced) {
			needs_updateing = true;
		} else {
			// The two-argument check takes no cache time from the caller, unlike init_async.
			needs_updateing = db.sql_needs_updateing("data_counters", current_time);
		}
		if (needs_updateing) {
			if (pull_to_refresh_view != null) {
				sync_counters.pull_to_refresh_view = pull_to_refresh_view;
				sync_counters.pull_to_refresh_view.pull_to_refresh_add();
			}
			// The new instance is built from the shared static context and database, so its
			// constructor writes the same values back.
			sync_counters obj_sync = new sync_counters(sync_counters.context, sync_counters.db, enable_long_load);
			return obj_sync.init_force();
		} else {
			new print_log("DATA", "Update ignored - data up to date");
			return false;
		}
	}

	public class run_async extends AsyncTask<String, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			new print_log("SYNC", "data_counters");
			long current_time = Long.parseLong(strings[0]);

			String select_id;
			ContentValues new_values;
			Map<String, Object> json_array;
			json_array = new network_request(sync_counters.context, sync_counters.db).get("?m=data-counter-list");
			helper_parser result_parser = new helper_parser(json_array);
			// Rows are written only when the reply reports result 1 and carries a data list.
			if ((result_parser.get("result").equals("1")) && (json_array.containsKey("data"))) {
				@SuppressWarnings("unchecked")
				ArrayList<LinkedHashMap> data_list = (ArrayList<LinkedHashMap>) json_array.get("data");
				for (LinkedHashMap data_row : data_list) {
					helper_parser parser = new helper_parser(data_row);
					// An empty string means no local row has this server id yet, so the row is
					// inserted; otherwise that local id is updated in place.
					select_id = sync_counters.db.sql_excists("data_counters", "id", "server_id=" + sync_counters.db.sql_bin(parser.get("id")));
					new_values = new ContentValues();
					new_values.put("sync_time", current_time);
					new_values.put("server_id", parser.get("id"));
					new_values.put("collation", parser.get("collation"));
					new_values.put("name", parser.get("name"));
					new_values.put("type_id", parser.get("type_id"));
					new_values.put("type_name", parser.get("type_name"));
					new_values.put("columns", parser.get("columns"));
					new_values.put("rows", parser.get("rows"));
					new_values.put("sections", parser.get("sections"));
					new_values.put("products", parser.get("products"));
					new_values.put("temperature_check_interval", parser.get("temperature_check_interval"));
					new_values.put("temperature_check_min", parser.get("temperature_check_min"));
					new_values.put("temperature_check_max", parser.get("temperature_check_max"));
					new_values.put("alt_time_from", parser.get("alt_time_from"));
					new_values.put("alt_time_till", parser.get("alt_time_till"));
					new_values.put("site_id", parser.get("site_id"));
					if (select_id.isEmpty()) {
						sync_counters.db.sql_insert("data_counters", new_values);
					} else {
						sync_counters.db.sql_update("data_counters", select_id, new_values);
					}
				}
			}

			// With result 1, every row still stamped before this run (one the server did not list)
			// is cleaned, so a result 1 reply without data clears all earlier rows. Any other
			// result returns false and leaves the table as it was.
			if (result_parser.get("result").equals("1")) {
				sync_counters.db.sql_clean("data_counters", "sync_time<'" + current_time + "'", current_time);
			} else {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (sync_counters.pull_to_refresh_view != null) sync_counters.pull_to_refresh_view.pull_to_refresh_close();
		}
	}
}
