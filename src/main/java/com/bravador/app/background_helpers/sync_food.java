/*
 * Mirrors the server's food-on-counter entries into the local data_food_on_counter table.
 * init_async runs the sync only when the table's cache time has lapsed. content_update can force
 * it, registers an optional pull-to-refresh view and starts the task through init_force. run_async
 * downloads the list on a background thread and upserts each entry by server id with the run's
 * timestamp. It then deletes only old entries that are removed, known to the server and not
 * pending upload. Context, database and view are static and shared by every instance and task.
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
import java.util.UUID;

public class sync_food {
	boolean enable_long_load = false;

	protected static volatile Context context;
	protected static volatile Database db;
	/**
	 * Static and never cleared, so the view stored by the latest content_update call is the one
	 * onPostExecute closes.
	 */
	protected static volatile PullToRefreshView pull_to_refresh_view;

	public sync_food(Context local_context, Database local_db, boolean enable_long_load) {
		context = local_context;
		db = local_db;
		this.enable_long_load = enable_long_load;
	}

	public void init_async(int cache_time_in_minutes) {
		long current_time = System.currentTimeMillis() / 1000;
		boolean needs_updateing;
		needs_updateing = db.sql_needs_updateing("data_food_on_counter", current_time, cache_time_in_minutes);
		if (!needs_updateing) return;
		async_tasks.execute(new run_async(), Long.toString(current_time));
	}

	public boolean init_force() {
		// Seconds since the epoch; the task writes this as sync_time and derives its retention
		// cutoff from it.
		long current_time = System.currentTimeMillis() / 1000;
		try {
			new run_async().execute(Long.toString(current_time));
			return true;
		} catch (Exception e) {
			new print_log("sync.data_food_on_counter", "exception " + e);
			return false;
		}
	}

	public boolean content_update(PullToRefreshView pull_to_refresh_view, boolean forced) {
		boolean needs_updateing;
		long current_time = System.currentTimeMillis() / 1000;
		if (forced) {
			needs_updateing = true;
		} else {
			needs_updateing = db.sql_needs_updateing("data_food_on_counter", current_time);
		}
		if (needs_updateing) {
			if (pull_to_refresh_view != null) {
				sync_food.pull_to_refresh_view = pull_to_refresh_view;
				sync_food.pull_to_refresh_view.pull_to_refresh_add();
			}
			sync_food obj_sync = new sync_food(sync_food.context, sync_food.db, enable_long_load);
			return obj_sync.init_force();
		} else {
			new print_log("DATA", "Update ignored - data up to date");
			return false;
		}
	}

	public class run_async extends AsyncTask<String, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			new print_log("SYNC", "data_food_on_counter");
			long current_time = Long.parseLong(strings[0]);

			String select_id;
			ContentValues new_values;
			Map<String, Object> json_array;
			json_array = new network_request(sync_food.context, sync_food.db).get("?m=data-food-list");
			helper_parser result_parser = new helper_parser(json_array);
			// Entries are written only for a result 1 reply that carries a data list.
			if ((result_parser.get("result").equals("1")) && (json_array.containsKey("data"))) {
				@SuppressWarnings("unchecked")
				ArrayList<LinkedHashMap> data_list = (ArrayList<LinkedHashMap>) json_array.get("data");
				for (LinkedHashMap data_row : data_list) {
					helper_parser parser = new helper_parser(data_row);
					// An empty id means the server entry has no local row yet, so it is inserted;
					// otherwise the existing local row is updated.
					select_id = sync_food.db.sql_excists("data_food_on_counter", "id", "server_id=" + sync_food.db.sql_bin(parser.get("id")));
					// A fresh random UUID is created for every received entry and put in the
					// values for inserts and updates alike.
					UUID uuid = UUID.randomUUID();
					new_values = new ContentValues();
					new_values.put("sync_time", current_time);
					new_values.put("uuid", uuid.toString());
					new_values.put("server_id", parser.get("id"));
					new_values.put("counter_id", parser.get("counter_id"));
					new_values.put("product_id", parser.get("product_id"));
					new_values.put("nth_column", parser.get("nth_column"));
					new_values.put("nth_row", parser.get("nth_row"));
					new_values.put("nth_product", parser.get("nth_product"));
					new_values.put("container_size", parser.get("container_size"));
					new_values.put("amount_added", parser.get("amount_added"));
					new_values.put("amount_writeoff", parser.get("amount_writeoff"));
					new_values.put("time_add", parser.get("time_add"));
					new_values.put("time_sell", parser.get("time_sell"));
					new_values.put("time_remove", parser.get("time_remove"));
					new_values.put("time_expiration", parser.get("time_expiration"));
					if (select_id.isEmpty()) {
						sync_food.db.sql_insert("data_food_on_counter", new_values);
					} else {
						sync_food.db.sql_update("data_food_on_counter", select_id, new_values);
					}
				}
			}

			if (result_parser.get("result").equals("1")) {
				// keep removed, synced entries for 31 days
				long history_time = 2678400;
				// Unlike a plain sync_time check, an entry is cleaned only if it was added or last
				// synced before the cutoff and is also removed (time_remove>0), known to the
				// server (server_id>0) and not awaiting upload (sync_pending!=1). Entries the
				// server stopped listing otherwise stay. A non-1 result returns false with no
				// cleanup.
				sync_food.db.sql_clean("data_food_on_counter", "(time_add<'" + (current_time - history_time) + "' or " + "sync_time<'" + (current_time - history_time) + "')" + " and time_remove>0 and server_id>0 and sync_pending!=1", current_time);
			} else {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (sync_food.pull_to_refresh_view != null) sync_food.pull_to_refresh_view.pull_to_refresh_close();
		}
	}
}
