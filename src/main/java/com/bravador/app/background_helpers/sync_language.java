/*
 * Downloads the app's language packs from the public endpoint and stores each one's name and JSON
 * data in app_language, keyed by prefix. Both entry points first check the table's cache age.
 * sync_language_async then runs syncLanguageTask in the background, while sync_language_force
 * waits for it to finish. The task upserts every language in the reply with the run's timestamp,
 * then drops languages that were not refreshed.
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
import java.util.LinkedHashMap;
import java.util.Map;

public class sync_language {
	protected static volatile Context context;
	protected static volatile Database db;

	boolean enable_long_load = false;

	public sync_language(Context local_context, Database local_db, boolean enable_long_load) {
		context = local_context;
		db = local_db;
		this.enable_long_load = enable_long_load;
	}

	public void sync_language_async(int cache_time_in_minutes) {
		long current_time = System.currentTimeMillis() / 1000;
		// Seconds since the epoch; this value becomes every written row's sync_time and the
		// cleanup cutoff.
		boolean needs_updateing = db.sql_needs_updateing("app_language", current_time, cache_time_in_minutes);
		if (needs_updateing) {
			async_tasks.execute(new syncLanguageTask(), Long.toString(current_time));
		}
	}

	public boolean sync_language_force(int cache_time_in_minutes) {
		long current_time = System.currentTimeMillis() / 1000;
		boolean needs_updateing = db.sql_needs_updateing("app_language", current_time, cache_time_in_minutes);
		if (needs_updateing) {
			try {
				// get() blocks the caller until the task ends; its Boolean is ignored, so true
				// means the task finished without throwing, even if it returned false.
				new syncLanguageTask().execute(Long.toString(current_time)).get();
				return true;
			} catch (Exception e) {
				new print_log("sync.language", "exception " + e);
				return false;
			}
		}
		return false;
	}

	private class syncLanguageTask extends AsyncTask<String, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			new print_log("SYNC", "sync_language");
			// Kept as a string because it is stored as sync_time and quoted into the cleanup
			// condition; it is parsed to long only for sql_clean's last argument.
			String sync_time = strings[0];

			Map<String, Object> json_array;
			network_request api = new network_request(sync_language.context, sync_language.db);
			json_array = api.get("public.php?m=data-language");
			if (json_array == null) return false;
			helper_parser result_parser = new helper_parser(json_array);

			// Languages are written whenever the list is present, whatever the result value.
			if (json_array.containsKey("languages")) {
				@SuppressWarnings("unchecked")
				ArrayList<LinkedHashMap> languages = (ArrayList<LinkedHashMap>) json_array.get("languages");
				for (LinkedHashMap language : languages) {
					helper_parser parser = new helper_parser(language);
					String prefix = parser.get("prefix");
					// Looked up by prefix rather than a server id; an empty string means the
					// language is new and is inserted.
					String select_id = sync_language.db.sql_excists("app_language", "*", "prefix=" + sync_language.db.sql_bin(prefix));

					ContentValues new_values = new ContentValues();
					new_values.put("prefix", prefix);
					new_values.put("sync_time", sync_time);
					new_values.put("name", parser.get("name"));
					new_values.put("data", parser.get("json"));

					if (select_id.isEmpty()) {
						sync_language.db.sql_insert("app_language", new_values);
					} else {
						sync_language.db.sql_update("app_language", select_id, new_values, "prefix");
					}
					new print_log("SYNC", "Language synced: " + prefix);
				}
			}

			// A successful result drops languages not refreshed in this run; an error reply keeps
			// them.
			if (result_parser.get("result").equals("1")) {
				sync_language.db.sql_clean("app_language", "sync_time<'" + sync_time + "'", Long.parseLong(sync_time));
			}
			new print_log("SYNC", "Languages synced");
			return true;
		}
	}
}
