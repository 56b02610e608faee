/*
 * Sets up a WebView to show the app's HTML pages and gives those pages a JavaScript bridge.
 * Through the bridge, page scripts open native screens, read and write the local database, check
 * device state and queue food records for sync. webview_init applies the settings and installs a
 * client that hands external links and schemes to other apps. It also installs a chrome client
 * that grants geolocation, then loads the URL. When initial_view is set, a splash activity starts
 * first; after a page finishes, web_loaded is set and splash_remove wakes every thread waiting on
 * SPLASH_LOCK. The bridge reads the extras kept by webview_init and stores the URI of each camera
 * capture in file_path_holder.
 */
package com.bravador.app.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.send_food;
import com.bravador.app.background_helpers.sync_language;
import com.bravador.app.database.Database;
import com.bravador.app.views.dashboard;
import com.bravador.app.views.loading_splash;
import com.bravador.app.views.sensor_list;

import org.json.JSONArray;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class helper_webview {
    Activity activity;
    /**
     * Used to start intents and build helpers; settings_location casts it to Activity, so it must
     * be one when that action is called.
     */
    Context context;
    /**
     * When true, webview_init opens the splash screen, and splash_remove is allowed to release it.
     */
    public boolean initial_view;
    Database db;
    /**
     * Content URI of the file that the most recent file_image or file_video request asked the
     * camera to write; each request replaces it.
     */
    public Uri file_path_holder;
    /**
     * Static, so every instance and every waiter share one monitor whatever instance does the
     * loading.
     */
    public static final Object SPLASH_LOCK = new Object();
    /**
     * One-shot flag: the next finished page clears the back history and resets it to false.
     */
    public boolean clear_browser_history = false;
    /**
     * Set after each finished page, including the local error page; nothing here sets it back to
     * false.
     */
    public boolean web_loaded = false;

    /**
     * Extras given to webview_init, read by js_extra_get; null when the two-argument overload is
     * used.
     */
    public Bundle get_extra;

    public helper_webview(Activity _activity, Context _context, Database _db, boolean _initial_view) {
        activity = _activity;
        context = _context;
        db = _db;
        initial_view = _initial_view;
    }

    /**
     * Does nothing until a page has finished and initial_view is set. The monitor must be held to
     * call notifyAll, otherwise it throws IllegalMonitorStateException.
     */
    public void splash_remove(){
        if (web_loaded && initial_view) {
            synchronized (SPLASH_LOCK) {
                SPLASH_LOCK.notifyAll();
            }
        }
    }

    /**
     * With null extras, js_extra_get returns "" for every key.
     */
    public void webview_init (String url, WebView webview) {
        webview_init(url, webview, null);
    }


    public void webview_init (final String url, final WebView webview, Bundle extras) {
        // Stored before the load so the page's first bridge calls already see it.
        get_extra = extras;

        if (initial_view) {
            final Intent intent = new Intent(context, loading_splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }

        // Forces a language sync before the page is loaded.
        sync_language sync_language = new sync_language(context, db, true);
        sync_language.sync_language_force(89280);


        WebSettings webSettings = webview.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        // Replaces the whole user agent string, so requests carry only this fixed value.
        webSettings.setUserAgentString("BravadorAndroidApp");

        // Registered before loadUrl so the first page already has window.androidInterFace; only
        // methods marked @JavascriptInterface are reachable from script.
        webview.addJavascriptInterface(new JavascriptConnections(), "androidInterFace");
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String final_url) {
                if (clear_browser_history){
                    clear_browser_history = false;
                    // Clearing here rather than when the flag is set drops the page that was being
                    // left, along with everything before it.
                    webview.clearHistory();
                }

                web_loaded = true;
                // Runs on every finished page; after the first one it only repeats the notify.
                splash_remove();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error replaces the page with the bundled error page.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Show the local error page
                webview.loadUrl("file:///android_asset/html/view-404.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target_url) {
                // Returning true stops the WebView from loading the link itself. http and https
                // links, the dialer for tel: and the geo: and google.navigation: schemes all go to
                // other apps. Anything else, such as file: pages, returns false and stays inside
                // the WebView.
                if (target_url.startsWith("http://") || target_url.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target_url));
                    context.startActivity(intent);
                    return true;
                }else if (target_url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(target_url));
                    context.startActivity(intent);
                    return true;
                }else if (target_url.startsWith("geo:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target_url));
                    context.startActivity(intent);
                    return true;
                }else if (target_url.startsWith("google.navigation:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target_url));
                    context.startActivity(intent);
                    return true;
                }else if (target_url.startsWith("http://maps.google.com") || target_url.startsWith("https://maps.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target_url));
                    context.startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to any origin without asking; false for retain means the grant
                // is not remembered.
                callback.invoke(origin, true, false);
            }
        });

        // Loaded last so the settings, clients and bridge are all in place first.
        webview.loadUrl(url);
    }

    /**
     * An inner class, so it shares the outer context, db, activity and extras. WebView calls
     * bridge methods on its own background thread, which is why the UI actions go through
     * runOnUiThread.
     */
    public class JavascriptConnections {
        /**
         * One sound player per bridge, created with it.
         */
        final helper_play_sound playsound  = new helper_play_sound(context);
        @JavascriptInterface
        public void trigger_activity(final String view_class, String json_data_string) {
            Intent view_class_intent = new helper_view(context, db).view_class(view_class);
            int view_class_return_code = new helper_view(context, db).view_class_return_code(view_class);

            Map<String, String> json_data_obj = null;

            Bundle view_data_json = new Bundle();
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Null or malformed JSON leaves json_data_obj null and the bundle empty. A
                // non-string value throws inside the loop, so later pairs are dropped while
                // json_data_obj stays set.
                json_data_obj = mapper.readValue(json_data_string, Map.class);
                for (Map.Entry<String, String> entry : json_data_obj.entrySet()) {
                    view_data_json.putString(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (view_class_intent != null) {
                 // For report_done the data goes to formDataHolder instead of the intent extras.
                 if (view_class.equals("report_done")) {
                    formDataHolder.setData(view_data_json);
                }else{
                    view_class_intent.putExtras(view_data_json);
                }

                 // A positive code from helper_view means startActivityForResult. Otherwise a
                 // non-empty order_result uses request code 6, and a plain start is used in any
                 // other case.
                 if (view_class_return_code>0){
                        activity.startActivityForResult(view_class_intent, view_class_return_code);
                    }else{

                        if (json_data_obj != null && !json_data_obj.isEmpty() && json_data_obj.containsKey("order_result") && json_data_obj.get("order_result")!=null && !json_data_obj.get("order_result").isEmpty()){
                            activity.startActivityForResult(view_class_intent, 6);
                        }else {
                            context.startActivity(view_class_intent);
                        }
                    }
                    //condition to finish the current activity when requested by the page
                    if(json_data_obj!=null&&!json_data_obj.isEmpty()&&json_data_obj.containsKey("finish_current")&&json_data_obj.get("finish_current")!=null&&!json_data_obj.get("finish_current").isEmpty()){
                        // Runs after the new screen has started, so the page can replace itself
                        // with it.
                        activity.finish();
                    }
            }else{
                // With no mapped intent, view_class names an action handled in place.
                if (view_class.equals("return")){
                    // The signature goes to signatureHolder instead of into the result intent; all
                    // remaining pairs become the RESULT_OK extras of the finishing activity.
                    if (view_data_json.containsKey("signature")){
                        signatureHolder.setData(view_data_json.getString("signature"));
                        view_data_json.remove("signature");
                    }
                    Intent data = new Intent();
                    data.putExtras(view_data_json);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }else if (view_class.equals("selectSite")){
                    // Matched by simple class name; from any other host this action does nothing.
                    if (activity.getClass().getSimpleName().equals("dashboard")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ((dashboard) activity).showBottomSheetDialog();

                            }
                        });
                    }
                }else if (view_class.equals("file_image")) {
                    // Millisecond timestamp in the name keeps each capture's file separate, e.g.
                    // IMG_1700000000000.jpg.
                    final String timeStamp = String.valueOf(System.currentTimeMillis());
                    final File pictures_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    pictures_dir.mkdirs();
                    final File file = new File(pictures_dir.getAbsolutePath() + "/IMG_"+timeStamp+".jpg");
                    // Authority is the package name plus ".provider"; FileProvider throws
                    // IllegalArgumentException if its configured paths do not cover the file.
                    file_path_holder = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);


                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, file_path_holder);
                    // view_class_return_code here is whatever helper_view returns for this name.
                    activity.startActivityForResult(takePictureIntent, view_class_return_code);
                }else if (view_class.equals("file_video")) {
                    final String timeStamp = String.valueOf(System.currentTimeMillis());
                    final File movies_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    movies_dir.mkdirs();
                    final File file = new File(movies_dir.getAbsolutePath() + "/VIDEO_"+timeStamp+".mp4");
                    file_path_holder = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, file_path_holder);
                    // Video quality 0 (low), a 10-second limit and a 2097152-byte (2 MiB) size
                    // limit for the recording.
                    takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2097152L);

                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, file_path_holder);


                    activity.startActivityForResult(takeVideoIntent, view_class_return_code);
                }else if (view_class.equals("file_select")) {
                    Intent file_select = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any type is allowed at first, then EXTRA_MIME_TYPES narrows the picker to
                    // images and videos.
                    file_select.setType("*/*");
                    file_select.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    activity.startActivityForResult(file_select, view_class_return_code);
                }else if (view_class.equals("settings_bluetooth")) {
                    new helper_check_connectivity(context).check_bluetooth(true, false);
                }else if (view_class.equals("settings_location")) {
                    // Request code 0; the outcome arrives in the host activity's permission
                    // callback.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }else if (view_class.equals("settings_nfc")) {
                    new helper_check_connectivity(context).check_NFC(true, false);
                }else if (view_class.equals("settings_network")) {
                    new helper_check_connectivity(context).check_network(true);
                }else if (view_class.equals("settings_notifications")) {
                    new helper_check_connectivity(context).check_notifications(true);
                }else if (view_class.equals("activity_refresh")) {
                    // Only a sensor_list host reloads its data; elsewhere this action is ignored.
                    if (activity.getClass().getSimpleName().equals("sensor_list")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ((sensor_list) activity).data_refresh();

                            }
                        });
                    }
                }
            }
        }

        @JavascriptInterface
        public String js_extra_get(String key) {
            if (key != null && !key.isEmpty() && get_extra != null && !TextUtils.isEmpty(get_extra.getString(key))) {
                return get_extra.getString(key);
            }else{
                return "";
            }
        }

        @JavascriptInterface
        public String js_data_get(String table, String where, String orderby, String values) {
            Object data = null;

            // without a table, where holds the whole query
            if (table.isEmpty() && !where.isEmpty()) {
                data = db.sql_get(where, sql_values(values));
            }else{
                data = db.sql_get(table, where, orderby, sql_values(values));
            }
            helper_parser helper_parser = new helper_parser();
            return helper_parser.json_encode(data);
        }

        @JavascriptInterface
        public String js_data_excists(String table, String field, String trail, String values) {
            return db.sql_excists(table, field, trail, sql_values(values));
        }

        @JavascriptInterface
        public void js_sql_query(String query, String values) {
            db.sql_query(query, sql_values(values));
        }

        // The page's values (a JSON list) for the ? placeholders of its SQL, which holds no value itself
        private String[] sql_values(String values) {
            // Each element is turned into a string, e.g. [5,"a"] gives {"5","a"}. Null or invalid
            // JSON gives an empty array, so the statement runs with nothing bound.
            try {
                JSONArray list = new JSONArray(values);
                String[] result = new String[list.length()];
                for (int i = 0; i < list.length(); i++) result[i] = list.getString(i);
                return result;
            } catch (Exception e) {
                return new String[0];
            }
        }

        @JavascriptInterface
        public void js_notify_sound(int sound) {
            playsound.play(sound);
        }

        @JavascriptInterface
        public void js_notify_vibrate(int time) {
            new helper_vibrate(context).vibrate(time);
        }

        @JavascriptInterface
        public String js_get_sync_status(){
            return db.getSyncStatus();
        }

        @JavascriptInterface
        public boolean js_get_permission(String type){
            // Only "location" checks the location permission alone; any other type checks the
            // general set from permission_check.
            if (type.equals("location")) {
                return new helper_app_permissions(context).checkSelfPermission("location");
            }else{
                return new helper_app_permissions(context).permission_check();
            }
        }

        @JavascriptInterface
        public void js_request_permission(){
            new helper_app_permissions(context).permission_request();
        }

        @JavascriptInterface
        public String js_get_app_properties(){

            boolean nfc;
            boolean blue;
            boolean location;
            boolean network;
            boolean notifications;
            String monitorable="";

            helper_check_connectivity helper_check_connectivity = new helper_check_connectivity(context);

            // Passing false as the first argument is taken to mean check only, unlike the
            // settings_ actions, which pass true.
            nfc = helper_check_connectivity.check_NFC(false, true);
            blue = helper_check_connectivity.check_bluetooth(false, true);
            location = helper_check_connectivity.check_location(false, true);
            network = helper_check_connectivity.check_network(false);
            notifications = helper_check_connectivity.check_notifications(false);
            // A non-empty result means at least one monitorable sensor row exists.
            monitorable = db.sql_excists("data_sensors", "id", "monitorable=1 and id>0 limit 1");

            // Built by hand, with each flag quoted as text, e.g.
            // {"nfc_active":"true",...,"should_collect_sensors":"false"}.
            return "{\"nfc_active\":\""+nfc+"\",\"bluetooth_active\":\""+blue+"\",\"location_active\":\""+location+"\",\"network_active\":\""+network+"\",\"notifications_active\":\""+notifications+"\",\"should_collect_sensors\":\""+(!monitorable.isEmpty())+"\"}";
        }

        @JavascriptInterface
        public void js_add_setting(String name, String value){
            db.addSetting(name, value);
        }

        @JavascriptInterface
        public void js_remove_setting(String name){
            db.removeSetting(name);
        }

        @JavascriptInterface
        public String js_get_setting(String name){
            return db.getSetting(name);
        }

        @JavascriptInterface
        public String js_language_get(){
            String language = new helper_language(context, db).user_language();
            // The language prefix is quoted by sqlEscapeString before it goes into the condition;
            // the row's data column is returned as text.
            return db.sql_get_row("app_language", "prefix="+ DatabaseUtils.sqlEscapeString(language)).get("data").toString();
        }

        @JavascriptInterface
        public String js_login(String email, String username, String password){
           boolean login =  new auth(context, db).auth_login(email, username, password);
           if (login){
                new auth(context, db).auth_trigger_logged_in_view();
                return "true";
           }else{
                return "";
           }
        }

        @JavascriptInterface
        public String js_url_get(String url){
            // Path is appended to the manifest's app_main_url. "?" is added only when the path has
            // none, then the auth and device parameters follow.
            String get_url = new helper_app_properties(context).get_manifest_value("app_main_url") + url;
            get_url += (url.contains("?") ? "" : "?") + new auth(context, db).auth_url("");
            get_url += new network_request(context, db).getDeviceParams();
            return get_url;
        }

        @JavascriptInterface
        public String js_url_hash_make(String input){
            // Encrypts in "ctr" mode with the stored authkey and URL-encodes the result; "" if
            // UTF-8 encoding is reported missing.
            String authkey = db.getSetting("authkey");
            helper_crypt crypt = new helper_crypt();
            String hash = "";

            try {
                hash = crypt.encrypt(input, "ctr", authkey);
                hash = URLEncoder.encode(hash, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                hash = "";
            }

            return hash;
        }

        @JavascriptInterface
        public long js_food_add(String _uuid, String _counter_id, String _product_id, String _nth_column, String _nth_row, String _nth_product, int _time_expiration, int _time_add_delay){
            // Get the current timestamp
            long currentTimeInSeconds = System.currentTimeMillis() / 1000L;

            long _time_add = currentTimeInSeconds-_time_add_delay;

            ContentValues values = new ContentValues();
            values.put("uuid", _uuid);
            values.put("sync_pending", 1);
            values.put("counter_id", _counter_id);
            values.put("product_id", _product_id);
            values.put("nth_column", _nth_column);
            values.put("nth_row", _nth_row);
            values.put("nth_product", _nth_product);
            values.put("time_add", _time_add);
            values.put("time_expiration", _time_expiration);

            return db.sql_insert("data_food_on_counter", values);
        }

        @JavascriptInterface
        public void js_init_sync(){
            // Starts the food upload in the background and returns at once.
            new send_food(context, db).init_async();
        }

    }
}
