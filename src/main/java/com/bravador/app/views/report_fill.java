/*
 * Opens a report for a location that is reached from an NFC tag scan, from a location id or from a
 * task id, and fills it in inside a local HTML page hosted in a WebView. onCreate first asks the
 * server about the tag or location and stores any returned locations, templates and tasks through
 * update_data_on_tag. It then either sends the user elsewhere (tag registration, a user switch, or
 * straight to report_done when nothing needs filling) or loads the page with the collected extras.
 * onActivityResult then passes the results of pickers, scanners and other screens back into the
 * page as JavaScript calls, with string values passed through js_string.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.formDataHolder;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_crypt;
import com.bravador.app.helpers.helper_file;
import com.bravador.app.helpers.helper_gate;
import com.bravador.app.helpers.helper_location;
import com.bravador.app.helpers.helper_nfc;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.helper_vibrate;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.image;
import com.bravador.app.helpers.network_request;
import com.bravador.app.helpers.print_log;
import com.bravador.app.helpers.signatureHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class report_fill extends AppCompatActivity {

    final Context context = this;
    final Activity activity = this;
    /**
     * Created in a field initializer, so it exists before onCreate runs. It is declared before
     * helper_view so that it is already set when passed to that helper's constructor.
     */
    protected final Database db = new Database(this);
    /**
     * Stays null until the end of onCreate, which is reached only when no redirect happened.
     * onDestroy checks for that null.
     */
    WebView webview = null;
    helper_view helper_view = new helper_view(this, this.db);
    /**
     * Assigned together with the WebView at the end of onCreate. onActivityResult reads its
     * file_path_holder after a file capture.
     */
    helper_webview helper_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set the locale first
        new helper_app_properties(this.context).load_locale(this.db);

        // Execute parents method
        super.onCreate(savedInstanceState);

        // Clear form data storage
        formDataHolder.clearData();

        // Get extras
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Replacing a missing bundle with an empty one lets the NFC readings, location_local_id
        // and running_log_id be added later and passed on to the WebView.
        if(extras == null){ extras = new Bundle(); }

        // Get the id passed in the extras
        String location_local_id = "";
        String task_local_id = "";
        // Missing or empty extras leave both ids as empty strings, which the SQL lookups below
        // then get as their value.
        if(extras != null && !TextUtils.isEmpty(extras.getString("location_local_id"))) {
            location_local_id = extras.getString("location_local_id");
        }
        if(extras != null && !TextUtils.isEmpty(extras.getString("task_local_id"))) {
            task_local_id = extras.getString("task_local_id");
        }

        // Handle any tag data
        String tag_id = "";
        // An intent that carries a MIME type is treated as an NFC launch. Only then are the tag id
        // and sensor readings parsed.
        if(intent.getType() != null){
            // Do vibrate feedback
            new helper_vibrate(this.context).vibrate(200);
            // Parse any NFC intent data from activity to readable data
            Map nfc_data = new helper_nfc(this.context).get_nfc_payload(intent);
            // Parse data
            helper_parser helper_parser = new helper_parser();
            // tag_id stays empty when there is no tag. Later branches test its emptiness to choose
            // between a tag-based lookup and a location-based lookup.
            tag_id = helper_parser.get_string((String) nfc_data.get("tag_id"));
            extras.putString("tag_id",      helper_parser.get_string((String) nfc_data.get("tag_id")));
            extras.putString("tag_temperature",      helper_parser.get_string((String) nfc_data.get("payload_temperature")));
            extras.putString("tag_humidity",      helper_parser.get_string((String) nfc_data.get("payload_humidity")));
            extras.putString("tag_pressure",      helper_parser.get_string((String) nfc_data.get("payload_pressure")));
            extras.putString("tag_voltage",      helper_parser.get_string((String) nfc_data.get("payload_voltage")));
        }

        // Ask the server for the data of this tag or location
        Map api_result = null;
        // Builds the request query. For example, a local location 7 whose server_id is 42 and no
        // tag gives "?m=data-tag&location_id=42". With a tag, an encrypted and URL-encoded tag_id
        // parameter is inserted before location_id.
        String locations_api_path = "?m=data-tag";
        try {
            if (!tag_id.isEmpty()) { locations_api_path += "&tag_id=" + URLEncoder.encode(new helper_crypt().encrypt(tag_id, "ctr"), "UTF-8"); }
            locations_api_path += "&location_id=" + this.db.sql_excists("data_locations", "server_id", "server_id>0 and id>0 and id=" + this.db.sql_bin(location_local_id));
            // A null result skips all server handling and, when a tag was read, falls back to the
            // offline lookup by tag further down.
            api_result = new network_request(this.context, this.db).get_async(locations_api_path);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(api_result != null) {

            helper_parser api_result_parser = new helper_parser(api_result);
            // Either of these two result codes closes the screen before any layout is set.
            if(api_result_parser.get("result_code").equals("125") || api_result_parser.get("result_code").equals("126")){
                this.finish();
                return;
            }
            // Either of these two codes, when a tag was scanned, opens register_tag with only the
            // tag id and closes this screen.
            if((api_result_parser.get("result_code").equals("5006") || api_result_parser.get("result_code").equals("5007")) && extras != null && !extras.getString("tag_id").isEmpty()) {
                Intent next_intent = new Intent(this.context, register_tag.class);
                Bundle next_extras = new Bundle();
                next_extras.putString("tag_id", extras.getString("tag_id"));
                next_intent.putExtras(next_extras);
                this.context.startActivity(next_intent);
                this.finish();
                return;
            }

            // First sync tag data
            update_data_on_tag(api_result, api_result_parser);

            // Set location ID
            if (!api_result_parser.get("location_id").isEmpty()) {
                // Maps the server's location id to the local row id. That local id replaces the
                // one from the launching intent for the rest of onCreate and for the WebView
                // extras.
                location_local_id = this.db.sql_excists("data_locations", "id", "server_id=" + this.db.sql_bin(api_result_parser.get("location_id")));
                extras.putString("location_local_id", location_local_id);
            }

        } else if (!tag_id.isEmpty()) {
            // Switch to the user linked to this tag
            HashMap user_profile = this.db.sql_get_row("app_user_profiles",  "tag_token=" + this.db.sql_bin(tag_id));
            helper_parser db_parser = new helper_parser(user_profile);
            // The switch happens only if the profile row has both a user id and a username.
            // Otherwise the tag is matched against the tag_mac column of the locations.
            if(!user_profile.isEmpty() && !db_parser.get("user_id").isEmpty() && !db_parser.get("username").isEmpty()) {
                new auth(this.context, this.db).auth_switch_user(db_parser.get("user_id"), db_parser.get("username"));
                new auth(this.context, this.db).auth_trigger_logged_in_view();
                this.finish();
                return;
            }
            // Otherwise look up the location by its tag
            location_local_id = this.db.sql_excists("data_locations", "id", "tag_mac=" + this.db.sql_bin(tag_id));
            extras.putString("location_local_id", location_local_id);
        }

        // Initialise the view
        if (!helper_view.view_init()) { this.finish(); return; }

        // Show the view
        setContentView(R.layout.view_no_sidebar);

        // Set title
        setTitle(this.context.getString(R.string.lang_report_fill));

        // Get location
        HashMap location_json = this.db.sql_get_row("data_locations","id=" + this.db.sql_bin(location_local_id));
        helper_parser location_parser = new helper_parser(location_json);

        // Get template
        HashMap template_json = this.db.sql_get_row("data_templates","server_id=" + this.db.sql_bin(location_parser.get("template_id")));
        helper_parser template_parser = new helper_parser(template_json);

        // Check if location and template exist
        if (location_parser.get("id").isEmpty() || template_parser.get("id").isEmpty()) { this.helper_view.display_error(); return; }

        // Check for running report via id on this location
        String running_log_id = this.db.sql_excists("data_log", "id", "location_id=" + this.db.sql_bin(location_parser.get("server_id")) + " and (time_end='' or time_end='0') order by time limit 1");
        if(extras != null) extras.putString("running_log_id", running_log_id);

        // These counts stay 0 when the template has no fields JSON or the JSON fails to parse. A
        // zero total later sends the user straight to report_done.
        int template_fields_count = 0;
        int template_fields_have_start = 0;
        int template_fields_have_finish = 0;
        if(!template_parser.get("fields").isEmpty()) {
            try {
                ObjectMapper template_fields_objects = new ObjectMapper();
                Map template_fields_fields = template_fields_objects.readValue(template_parser.get("fields"), Map.class);
                if (template_fields_fields != null) {
                    HashMap template_fields_count_map = (HashMap) template_fields_fields.get("fields_count");
                    helper_parser template_fields_count_parser = new helper_parser(template_fields_count_map);
                    template_fields_count = template_fields_count_parser.get_int(template_fields_count_parser.get("total"));
                    template_fields_have_start = template_fields_count_parser.get_int(template_fields_count_parser.get("start"));
                    // The finish count is read in its own try, so a failure there keeps the total
                    // and start values already read.
                    try {
                        template_fields_have_finish = template_fields_count_parser.get_int(template_fields_count_parser.get("finish"));
                    }catch(Exception ignored){}
                }
            } catch (Exception ignored) { }
        }

        // Skip straight to finishing the report if there is nothing to fill
        long time_time = System.currentTimeMillis()/1000;
        int tours_count = 0;
        if(!task_local_id.isEmpty()){
            // Counts open tasks that are active now. For example, with time=1000, time_till=0 and
            // now=2000, the task counts, because time_till=0 means no end. With a task id, only
            // that task is counted.
            tours_count = (new helper_parser()).get_int(this.db.sql_excists("data_calendar", "count(*)", "type='task' and (time_done='' or time_done='0') and (time<=" + time_time + ") and (time_till>=" + time_time + " or time=time_till or time_till=0) and (id=" + this.db.sql_bin(task_local_id) + ")"));
        } else {
            // Without a task id, counts open tasks that are not auto-completed and are linked to
            // this location's server id, its client or its template. Each link is ignored when its
            // id is 0 or less.
            tours_count = (new helper_parser()).get_int(this.db.sql_excists("data_calendar", "count(*)", "type='task' and auto_complete!=1 and (time_done='' or time_done='0') and (time<=" + time_time + ") and (time_till>=" + time_time + " or time=time_till or time_till=0) and ((location_id>0 and location_id=" + this.db.sql_bin(location_parser.get("server_id")) + ") or (client_id>0 and client_id=" + this.db.sql_bin(location_parser.get("client_id")) + ") or (template_id>0 and template_id=" + this.db.sql_bin(location_parser.get("template_id")) + "))"));
        }
        // Skips the form when no task is open and there is nothing to fill. That is the case for
        // type "1" templates, for templates with empty or zero fields, and for type "3" templates
        // that have no start fields before a report is running or no finish fields while one is
        // running.
        if(
            tours_count == 0
            && (
                template_parser.get("type").equals("1")
                || template_parser.get("fields").isEmpty()
                || template_fields_count == 0
                || (
                    template_parser.get("type").equals("3")
                    && (
                        (running_log_id.isEmpty() && template_fields_have_start == 0)
                        || (!running_log_id.isEmpty() && template_fields_have_finish == 0)
                    )
                )
            )
        ){
            Intent next_intent = new Intent(this.context, report_done.class);
            Bundle next_extras = new Bundle();
            next_extras.putString("location_local_id", location_parser.get("id"));
            if(!running_log_id.isEmpty()) { next_extras.putString("running_log_id", running_log_id); }
            // The whole extras bundle, with tag readings and running_log_id, goes to report_done
            // through formDataHolder, which was cleared at the start of onCreate.
            formDataHolder.setData(extras);
            this.context.startActivity(next_intent);
            this.finish();
            return;
        }

        // Get current location
        (new helper_location(this.context, this.db)).get_location("");

        // Check authentication
        new auth(this.context, this.db).auth_trigger_check();

        // Initiate the webview
        this.webview = findViewById(R.id.webview);
        (this.helper_webview = new helper_webview(this.activity, this.context, this.db, false)).webview_init("file:///android_asset/html/view-report-fill.html", this.webview, extras);

    }

    @Override
    protected void onDestroy(){
        // Clear memory when webwiew is unloading
        if(this.webview != null) { this.webview.destroy(); }
        // Execute parents method
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The gate button is added only when the plugin_gate_button setting is exactly "1". Its
        // id, 90001, is matched in onOptionsItemSelected.
        if(this.db.getSetting("plugin_gate_button").equals("1")) menu.add(Menu.NONE, 90001, 0, R.string.lang_open_gate).setIcon(R.drawable.ic_gate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case 90001:
                new helper_gate().prompt_open(this.context, this.db);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) {
        super.onActivityResult(request_code, result_code, intent);

        // Check if the request code for a file upload has been triggered by android, send the file path back to the webview
        if((request_code == 1 || request_code == 2) && result_code == RESULT_OK){
            if(helper_webview.file_path_holder != null) {
                this.webview.loadUrl("javascript:try{file_set('" + js_string((new helper_file(this.context)).get_path(helper_webview.file_path_holder)) + "');}catch(e){}");
            }
        }

        // Handle a file picked from storage
        else if (request_code == 3 && result_code == RESULT_OK){
            if (intent != null) {
                Uri uri = intent.getData();
                // Below Android 13 the picked URI is resolved to a path directly. From Android 13
                // on, the content is copied into app storage and the path of the copy is sent
                // instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    this.webview.loadUrl("javascript:try{file_set('" + js_string((new helper_file(this.context)).get_path(uri)) + "');}catch(e){}");
                } else {
                    String mime_type = this.context.getContentResolver().getType(uri);
                    // A URI with no resolvable MIME type gets no callback to the page.
                    if (mime_type != null) {
                        String original_file_name = (new image()).getFileNameAndExtension(this.context, uri);
                        // The extension comes from the source file's name. If it is empty, the
                        // MIME family picks the fallback, for example
                        // "/BRAVADOR_COPY_VIDEO_<millis>.mp4" for a video.
                        String file_extension = (new image()).getFileExtension(original_file_name);
                        // Names are timestamped with a type-based extension fallback. An image
                        // without an extension becomes /BRAVADOR_COPY_IMG_<millis>.jpg.
                        String new_file_name = "/BRAVADOR_COPY_FILE_" + String.valueOf(System.currentTimeMillis()) + "." + ((file_extension.isEmpty()) ? "unknown" : file_extension);
                        if(mime_type.startsWith("image/")){
                            new_file_name = "/BRAVADOR_COPY_IMG_" + String.valueOf(System.currentTimeMillis()) + "." + ((file_extension.isEmpty()) ? "jpg" : file_extension);
                        } else if(mime_type.startsWith("video/")){
                            new_file_name = "/BRAVADOR_COPY_VIDEO_" + String.valueOf(System.currentTimeMillis()) + "." + ((file_extension.isEmpty()) ? "mp4" : file_extension);
                        }
                        String path = (new image()).copyFileToInternalStorage(this.context, uri, new_file_name);
                        new print_log(path);
                        this.webview.loadUrl("javascript:try{file_set('" + js_string(path) + "');}catch(e){}");
                        return;
                    }
                }
            }
        }

        // Check if the request code was for camera or QR-code
        else if (request_code == 4 && result_code == RESULT_OK) {
            // Get action data
            Bundle extras = intent == null ? null : intent.getExtras();
            // Each value is read from the returned extras. Empty strings are used only when the
            // whole bundle is missing.
            String result_action = extras == null ? "" : extras.getString("result_action");
            String barcode_name = extras == null ? "" : extras.getString("barcode_name");
            String barcode_code = extras == null ? "" : extras.getString("barcode_code");
            String barcode_barcode = extras == null ? "" : extras.getString("barcode_barcode");
            // Builds the label shown in the page. Name "Box" with code "42" gives "Box (42)". An
            // empty name uses the code, and if that is also empty, the raw barcode.
            if(!barcode_name.isEmpty() && !barcode_code.isEmpty()){ barcode_name = barcode_name + " (" + barcode_code + ")"; }
            else if(barcode_name.isEmpty()){ if(!barcode_code.isEmpty()) barcode_name = barcode_code; else barcode_name = barcode_barcode; }
            // Choose results action
            if(result_action.equals("select")){
                this.webview.loadUrl("javascript:try{barcode_select();}catch(e){}");
            } else if(result_action.equals("insert")){
                this.webview.loadUrl("javascript:try{barcode_insert();}catch(e){}");
            } else {
                this.webview.loadUrl("javascript:try{barcode_set('" + js_string(barcode_name) + "');}catch(e){}");
            }
        }

        // Check if the request code for signature input has been triggered by android, send the signature back to the webview
        else if(request_code == 5 && result_code == RESULT_OK){
            String signature_base64 = signatureHolder.getData();
            // The holder is emptied right after reading, so a later signature request cannot reuse
            // this image.
            signatureHolder.clearData();
            this.webview.loadUrl("javascript:try{signature_set('" + signature_base64 + "');}catch(e){}");
        }

        // Check if a task was completed while filling out a report
        else if(request_code == 6 && result_code == RESULT_OK){
            // Get action data
            Bundle extras = intent == null ? null : intent.getExtras();
            String completed_task_id = extras == null ? "" : extras.getString("completed_task_id");
            // Tells the page which task was completed on the other screen, so it can update its
            // task list.
            this.webview.loadUrl("javascript:try{task_complete('" + js_string(completed_task_id) + "');}catch(e){}");
        }

        // Check if the request code for a temperature check has been triggered
        else if(request_code == 7 && result_code == RESULT_OK) {
            // Get action data
            Bundle extras = intent == null ? null : intent.getExtras();
            String temperature = extras == null ? "" : extras.getString("temperature");
            this.webview.loadUrl("javascript:try{temperature_set('" + js_string(temperature) + "');}catch(e){}");
        }
    }

    // Encode a value for use inside a single-quoted JavaScript string literal
    private String js_string(String value) {
        if (value == null) return "null";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '_' || c == '-' || c == '/' || c == ':') {
                out.append(c);
            } else {
                String hex = Integer.toHexString(c);
                out.append("\\u").append("0000", hex.length(), 4).append(hex);
            }
        }
        return out.toString();
    }

    /**
     * Upserts the location, template and task rows from a data-tag response into the local tables,
     * each matched by server id. It acts only when the response's result field is "1", and each
     * list is optional.
     */
    public void update_data_on_tag(Map<String, Object> api_result, helper_parser api_result_parser){

        // Get current timestamp
        long time_time = System.currentTimeMillis()/1000;

        if(api_result_parser.get("result").equals("1")) {

            // Store locations
            if (api_result.containsKey("location")) {
                // Each row is looked up by server_id. An empty local id means an insert, otherwise
                // that row is updated. Both sync timestamps are set to the same current time.
                for (LinkedHashMap row : (ArrayList<LinkedHashMap>) api_result.get("location")) {
                    helper_parser parser = new helper_parser(row);
                    String location_id = this.db.sql_excists("data_locations", "id", "server_id=" + this.db.sql_bin(parser.get("id")));
                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_time", time_time);
                    insert_values.put("sync_full_time", time_time);
                    insert_values.put("description", parser.get("description"));
                    insert_values.put("description_html", parser.get("description_html"));
                    insert_values.put("server_id", parser.get("id"));
                    insert_values.put("template_id", parser.get("template_id"));
                    insert_values.put("triggerable", parser.get("triggerable"));
                    insert_values.put("tag_mac", parser.get("tag_mac"));
                    insert_values.put("tag_visible_id", parser.get("tag_visible_id"));
                    insert_values.put("facility", parser.get("facility"));
                    insert_values.put("location", parser.get("location"));
                    insert_values.put("client_id", parser.get("client_id"));
                    insert_values.put("client_name", parser.get("client_name"));
                    insert_values.put("location_latitude", parser.get("location_latitude"));
                    insert_values.put("location_longitude", parser.get("location_longitude"));
                    if (location_id.isEmpty()) {
                        this.db.sql_insert("data_locations", insert_values);
                    } else {
                        this.db.sql_update("data_locations", location_id, insert_values);
                    }
                }
            }
            // Store templates
            if (api_result.containsKey("template")) {
                // Templates are matched by server_id like locations. The fields JSON is stored as
                // received, and onCreate later parses it for the total, start and finish counts.
                for (LinkedHashMap row : (ArrayList<LinkedHashMap>) api_result.get("template")) {
                    helper_parser parser = new helper_parser(row);
                    String template_id = this.db.sql_excists("data_templates", "id", "server_id=" + this.db.sql_bin(parser.get("id")));
                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_time", time_time);
                    insert_values.put("server_id", parser.get("id"));
                    insert_values.put("name", parser.get("name"));
                    insert_values.put("type", parser.get("type"));
                    insert_values.put("request_location", parser.get("request_location"));
                    insert_values.put("end_anywhere", parser.get("end_anywhere"));
                    insert_values.put("fields", parser.get("fields"));
                    insert_values.put("conditions", parser.get("conditions"));
                    insert_values.put("instructions_html", parser.get("instructions_html"));
                    if (template_id.isEmpty()) {
                        this.db.sql_insert("data_templates", insert_values);
                    } else {
                        this.db.sql_update("data_templates", template_id, insert_values);
                    }
                }
            }
            // Store tasks
            if (api_result.containsKey("task")) {
                for (LinkedHashMap row : (ArrayList<LinkedHashMap>) api_result.get("task")) {
                    helper_parser parser = new helper_parser(row);
                    // Calendar rows are matched by type and server id. For "roundtour" items the
                    // time is also matched, so the same server id with different times maps to
                    // separate local rows.
                    String calendar_item_id = this.db.sql_excists("data_calendar", "id", "type=" + this.db.sql_bin(parser.get("type")) + " and server_id=" + this.db.sql_bin(parser.get("id")) + (parser.get("type").equals("roundtour") ? " and time=" + this.db.sql_bin(parser.get("time")) : ""));
                    ContentValues insert_values = new ContentValues();
                    insert_values.put("sync_time", time_time);
                    insert_values.put("sync_full_time", time_time);
                    insert_values.put("type", parser.get("type"));
                    insert_values.put("server_id", parser.get("id"));
                    insert_values.put("server_parent_id", parser.get("parent_id"));
                    insert_values.put("time", parser.get("time"));
                    insert_values.put("time_till", parser.get("time_till"));
                    // A blank or zero time_done from the server is not put into the values, so a
                    // done time already stored in the local row is not overwritten with an empty
                    // one.
                    if(!parser.get("time_done").isEmpty() && !parser.get("time_done").equals("0")) { insert_values.put("time_done", parser.get("time_done")); }
                    insert_values.put("whole_day", parser.get("whole_day"));
                    insert_values.put("name", parser.get("name"));
                    insert_values.put("description", parser.get("description"));
                    insert_values.put("push_notification", parser.get("push_notification"));
                    insert_values.put("push_notification_before", parser.get("push_notification_before"));
                    insert_values.put("push_notification_repeat", parser.get("push_notification_repeat"));
                    insert_values.put("auto_complete", parser.get("auto_complete"));
                    insert_values.put("location_id", parser.get("location_id"));
                    insert_values.put("client_id", parser.get("client_id"));
                    insert_values.put("template_id", parser.get("template_id"));
                    insert_values.put("checkpoints", parser.get("checkpoints"));
                    insert_values.put("visit_count", parser.get("visit_count"));
                    insert_values.put("visit_sequence", parser.get("visit_sequence"));
                    if (calendar_item_id.isEmpty()) this.db.sql_insert("data_calendar", insert_values);
                    else this.db.sql_update("data_calendar", calendar_item_id, insert_values);
                }
            }

        }

    }

}
