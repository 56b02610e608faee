/*
 * Mirrors the server's employee list into data_employees and each employee's department, client
 * and site assignments into data_employees_matrix. init_async runs the sync only when the table's
 * cache time has lapsed. content_update can skip that check, registers an optional pull-to-refresh
 * view and starts the task through init_force. run_async downloads the list on a background
 * thread, upserts employees by server id with the run's timestamp, rebuilds each employee's
 * matrix, then cleans employees with an older stamp. The static context, database and view are
 * shared by all instances and tasks.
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

public class sync_employees {
	boolean enable_long_load = false;

	protected static volatile Context context;
	protected static volatile Database db;
	/**
	 * Static and never cleared, so onPostExecute closes whichever view content_update stored last,
	 * even for a run started without one.
	 */
	protected static volatile PullToRefreshView pull_to_refresh_view;

	public sync_employees(Context local_context, Database local_db, boolean enable_long_load) {
		context = local_context;
		db = local_db;
		this.enable_long_load = enable_long_load;
	}

	public void init_async(int cache_time_in_minutes) {
		long current_time = System.currentTimeMillis() / 1000;
		boolean needs_updateing;
		needs_updateing = db.sql_needs_updateing("data_employees", current_time, cache_time_in_minutes);
		if (!needs_updateing) return;
		async_tasks.execute(new run_async(), Long.toString(current_time));
	}

	public boolean init_force() {
		long current_time = System.currentTimeMillis() / 1000;
		try {
			new run_async().execute(Long.toString(current_time));
			return true;
		} catch (Exception e) {
			new print_log("sync.employees", "exception " + e);
			return false;
		}
	}

	public boolean content_update(PullToRefreshView pull_to_refresh_view, boolean forced) {
		long current_time = System.currentTimeMillis() / 1000;
		// 10080 minutes is seven days (7 × 24 × 60); with forced true the database check is not
		// called at all.
		boolean needs_updateing = forced || db.sql_needs_updateing("data_employees", current_time, 10080);
		if (needs_updateing) {
			if (pull_to_refresh_view != null) {
				sync_employees.pull_to_refresh_view = pull_to_refresh_view;
				sync_employees.pull_to_refresh_view.pull_to_refresh_add();
			}
			sync_employees obj_sync = new sync_employees(sync_employees.context, sync_employees.db, enable_long_load);
			return obj_sync.init_force();
		} else {
			new print_log("DATA", "Update ignored - data up to date");
			return false;
		}
	}

	public class run_async extends AsyncTask<String, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			new print_log("SYNC", "data_employees");
			// Every employee row written below gets this start time as sync_time, which the
			// cleanup relies on.
			long current_time = Long.parseLong(strings[0]);

			String select_id;
			ContentValues new_values;
			Map<String, Object> json_array;
			json_array = new network_request(sync_employees.context, sync_employees.db).get("?m=data-employee-list");
			helper_parser result_parser = new helper_parser(json_array);
			if ((result_parser.get("result").equals("1")) && (json_array.containsKey("data"))) {
				@SuppressWarnings("unchecked")
				ArrayList<LinkedHashMap> data_list = (ArrayList<LinkedHashMap>) json_array.get("data");
				for (LinkedHashMap data_row : data_list) {
					helper_parser parser = new helper_parser(data_row);
					// An empty result means the server id is new locally and the row is inserted;
					// otherwise the found local row is updated.
					select_id = sync_employees.db.sql_excists("data_employees", "id", "server_id=" + sync_employees.db.sql_bin(parser.get("id")));
					new_values = new ContentValues();
					new_values.put("sync_time", current_time);
					new_values.put("server_id", parser.get("id"));
					new_values.put("title", parser.get("title"));
					new_values.put("firstname", parser.get("firstname"));
					new_values.put("lastname", parser.get("lastname"));
					if (select_id.isEmpty()) {
						sync_employees.db.sql_insert("data_employees", new_values);
					} else {
						sync_employees.db.sql_update("data_employees", select_id, new_values);
					}

					//update matrix
					sync_employees.db.sql_delete("data_employees_matrix", "employee_server_id = " + sync_employees.db.sql_bin(parser.get("id")));
					if (data_row.containsKey("matrix")) {
						String employee_server_id = parser.get("id");
						@SuppressWarnings("unchecked")
						ArrayList<LinkedHashMap> matrix = (ArrayList<LinkedHashMap>) data_row.get("matrix");
						for (LinkedHashMap matrix_row : matrix) {
							parser = new helper_parser(matrix_row);
							new_values = new ContentValues();
							new_values.put("employee_server_id", employee_server_id);
							new_values.put("department_id", parser.get("department_id"));
							new_values.put("client_id", parser.get("client_id"));
							new_values.put("site_id", parser.get("site_id"));
							sync_employees.db.sql_insert("data_employees_matrix", new_values);
						}
					}
				}
			}

			if (result_parser.get("result").equals("1")) {
				// Only data_employees is cleaned by timestamp; with result 1, employees not in
				// this reply are removed, and a non-1 result returns false without cleaning.
				sync_employees.db.sql_clean("data_employees", "sync_time<'" + current_time + "'", current_time);
			} else {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (sync_employees.pull_to_refresh_view != null) sync_employees.pull_to_refresh_view.pull_to_refresh_close();
		}
	}
}
