/*
 * Records a finished check-in, report or timer step for a location passed in through
 * formDataHolder, then shows a confirmation page in a WebView. onCreate reads a location id, an
 * optional running log id and posted JSON, writes or updates a data_log row, then stores each
 * posted field in data_log_values or marks posted tasks done in data_calendar. Check-in templates
 * also auto-complete matching calendar tasks. Afterwards it asks helper_location for a position
 * for the log, starts send_log and an auth check, and loads the local HTML page with the extras;
 * onDestroy releases the WebView.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.send_log;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.formDataHolder;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_gate;
import com.bravador.app.helpers.helper_location;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.helper_vibrate;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;

import java.util.HashMap;
import java.util.List;

public class report_done extends AppCompatActivity {
	
	final Context context = this;
	final Activity activity = this;

	/**
	 * Built in a field initializer so it already exists when helper_view, also created at field
	 * time, receives it.
	 */
	protected final Database db = new Database(this);

	WebView webview = null;
	
	// views helper
	helper_view helper_view = new helper_view(this, db);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)  {

		// init a app prop variable
		helper_app_properties app_properties = new helper_app_properties(context);
		
		// check if load language
		app_properties.load_locale(db);
		
		// init
		super.onCreate(savedInstanceState);

		// The shared data is read once and cleared at once, so a later opening of this screen does
		// not reuse it; it may be null, hence the null checks below.
		Bundle extras = formDataHolder.getData();

		formDataHolder.clearData();

		String location_id = "";
		if (extras != null && !TextUtils.isEmpty(extras.getString("location_local_id"))) {
			location_id = extras.getString("location_local_id");
		}

		String running_log_id = "";
		if (extras != null && !TextUtils.isEmpty(extras.getString("running_log_id"))) {
			running_log_id = extras.getString("running_log_id");
		}

		String post_data = "";
		if (extras != null && !TextUtils.isEmpty(extras.getString("post_data"))) {
			post_data = extras.getString("post_data");
		}
		
		// run view init
		if (helper_view.view_init() && location_id.isEmpty() == false) {
			
			// set content view
			setContentView(R.layout.view_no_sidebar);
			
			// set page title
			setTitle(getString(R.string.lang_report_fill));

			// vibrate
			new helper_vibrate(context).vibrate(100);

			// get location name for page title
			String location_name = db.sql_excists("data_locations", "location", "id=" + db.sql_bin(location_id));
			// Replaces the generic title set just above; if no row matches, the lookup result
			// becomes the title as is.
			setTitle(location_name);

			// get location data
			HashMap<String, String> location = db.sql_get_row("data_locations", "id=" + db.sql_bin(location_id));
			helper_parser location_parser = new helper_parser(location);

			// get template data
			HashMap<String, String> template = db.sql_get_row("data_templates", "server_id=" + db.sql_bin( location_parser.get("template_id") ));
			helper_parser template_parser = new helper_parser(template);

			String action_name = "";
			// Template type picks the action: 1 is a check-in, 2 a saved report, 3 a timer that
			// starts when no log is running and finishes when one is. Any other type leaves the
			// name empty.
			if (template_parser.get("type").equals("1")) {
				action_name = "checkin";
			} else if (template_parser.get("type").equals("2")) {
				action_name = "report-saved";
			} else if (running_log_id.isEmpty() && template_parser.get("type").equals("3")) {
				action_name = "timer-started";
			} else if (template_parser.get("type").equals("3")) {
				action_name = "timer-finished";
			}
			// extras cannot be null here, because location_id is only non-empty when extras was
			// present.
			extras.putString("action_name", action_name);
			
			// declare time
			long time = System.currentTimeMillis()/1000;
			
			// save data
			ContentValues new_log_record = new ContentValues();
			// Set in both branches so the new or updated row is marked for sync.
			new_log_record.put("sync_pending", 1);
			
			// A running log means a timer is being finished, so only its end time is stamped on
			// the existing row.
			if (!running_log_id.isEmpty()) {
				
				// update existing log data
				new_log_record.put("time_end", time);
				db.sql_update("data_log", running_log_id, new_log_record);
			
			} else {
				
				// save log data
				new_log_record.put("sync_time", time);
				new_log_record.put("sync_full_time", time);
				new_log_record.put("time", time);
				// Check-ins and reports are instant, so end equals start; timers get 0 and stay
				// open until a later pass with running_log_id sets time_end.
				new_log_record.put("time_end", template_parser.get("type").equals("1") || template_parser.get("type").equals("2") ? time : 0);
				new_log_record.put("location_id", location_parser.get("server_id"));
				new_log_record.put("facility", location_parser.get("facility"));
				new_log_record.put("location", location_parser.get("location"));
				new_log_record.put("template_id", template_parser.get("server_id"));
				new_log_record.put("client_id", location_parser.get("client_id"));
				new_log_record.put("client_name", location_parser.get("client_name"));
				new_log_record.put("location_latitude", location_parser.get("location_latitude"));
				new_log_record.put("location_longitude", location_parser.get("location_longitude"));
				
				// get inserted id
				running_log_id = String.valueOf(db.sql_insert("data_log", new_log_record));
			}
			
			if (!post_data.isEmpty()) {
				// save values
				ContentValues new_value_record;

				// loop posted values
				helper_parser helper_parser = new helper_parser();
				// post_data is a JSON list where each entry is a map of string fields.
				List<HashMap<String, String>> values_array = helper_parser.json_decode_list(post_data);

				for (HashMap<String, String> entry : values_array) {
					helper_parser helper_value = new helper_parser(entry);

					// Task entries do not become field values; they mark the calendar row named by
					// task_id as done and link it to this log.
					if (helper_value.get("type").equals("task")) {

						// update task to done page
						new_value_record = new ContentValues();
						new_value_record.put("sync_pending", 1);
						new_value_record.put("time_done", time);
						new_value_record.put("log_id", running_log_id);
						db.sql_update("data_calendar", helper_value.get("task_id"), new_value_record);

					} else {

						// check if excists
						String value_id = db.sql_excists ("data_log_values", "id", "parent_id="+db.sql_bin(running_log_id)+" and field_id="+db.sql_bin(helper_value.get("id")) );

						// value_id was looked up by parent_id and field_id, so resubmitting the
						// same field for the same log updates its row instead of adding a
						// duplicate.
						new_value_record = new ContentValues();
						new_value_record.put("parent_id", running_log_id);
						new_value_record.put("sync_pending", 1);
						new_value_record.put("field_id", helper_value.get("id") );
						new_value_record.put("field_name", helper_value.get("name") );
						new_value_record.put("field_type", helper_value.get("type") );

						// handle file type field
						if (!helper_value.get("value").isEmpty() && (helper_value.get("type").equals("upload") || helper_value.get("type").equals("upload_image") || helper_value.get("type").equals("upload_video")) ) {
							// For uploads the value holds a placeholder while the local path goes
							// to file_path with upload_pending set; an empty upload value falls to
							// the else branch and is stored as is.
							new_value_record.put("value", "WAITING_UPLOAD_FILE" );
							new_value_record.put("file_path", helper_value.get("value") );
							new_value_record.put("upload_pending", 1);
						} else {
							new_value_record.put("value", helper_value.get("value") );
						}

						if (value_id.isEmpty()) {

							db.sql_insert("data_log_values", new_value_record);
						} else {
							db.sql_update("data_log_values", value_id, new_value_record);
						}

					}
				}

			}
			
			// If checkin auto-complete, mark related tasks as complete
			if (template_parser.get("type").equals("1")) {

				ContentValues new_calendar_record = new ContentValues();
				new_calendar_record.put("sync_pending", 1);
				new_calendar_record.put("time_done", time);
				new_calendar_record.put("log_id", running_log_id);
				// Matches undone auto-complete tasks whose start is at or before now and whose
				// window is still open, is a single point (time equals time_till) or has no end
				// (time_till 0), and that share this location, client or template. The id greater
				// than 0 checks stop zero ids from matching. Example: now 1500, time 1000,
				// time_till 2000 matches when the location id is equal.
				db.sql_update("data_calendar"
						, new_calendar_record
						, "type='task' and auto_complete=1 and (time_done='' or time_done='0') "
								+ "and (time<="+time+") and (time_till>="+time+" or time=time_till or time_till=0) "
								+ "and ((location_id>0 and location_id="+db.sql_bin( location_parser.get("server_id") )+") "
								+ "or (client_id>0 and client_id="+db.sql_bin( location_parser.get("client_id") )+") "
								+ "or (template_id>0 and template_id="+db.sql_bin( location_parser.get("template_id") )+"))"
						);
			}
			

			// get gps location and update db
			helper_location helper_location = new helper_location(context, db);
			// Called after the insert so running_log_id names an existing log row.
			helper_location.get_location(running_log_id);
			
			// run sync
			new send_log(context, db, false).init_async();

			// auth update
			new auth(context, db).auth_trigger_check();
	
			// get webview
			webview = findViewById(R.id.webview);
			
			// init webview
			new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-report-done.html", webview, extras);

		} else {
			// close page
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// webview stays null when onCreate took the finish path.
		if (webview != null) {
			webview.destroy();
		}
		super.onDestroy();
	}
	
	// menu stuff
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The gate button is added only when the setting is exactly "1".
		if (db.getSetting("plugin_gate_button").equals("1")) {
			// 90001 is the id onOptionsItemSelected checks to open the gate prompt.
			MenuItem Item = menu.add(0, 90001, 0, R.string.lang_open_gate);
			Item.setIcon(R.drawable.ic_gate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The toolbar home button behaves like the back button.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == 90001) {
			new helper_gate().prompt_open(context, db);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
