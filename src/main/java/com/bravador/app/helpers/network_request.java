/*
 * Sends requests to the app's server and returns the JSON reply as a map. get builds the URL from
 * a manifest base address, the path, auth parameters and device parameters, then posts JSON or a
 * multipart file when given. It calls itself again to retry on a backup address or with a new auth
 * time, and a shared request_cnt caps that chain at 20 calls. Some reply codes log the user out or
 * store auth data as side effects. get_async runs the same call on an AsyncTask and blocks the
 * caller for at most timeout_async milliseconds.
 */
package com.bravador.app.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.database.Database;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class network_request {
    Context context;
    Database db;

    /**
     * Milliseconds. The first plain request gets timeout_get_try_1 and every later attempt gets
     * timeout_get_try_2; uploads use timeout_file instead.
     */
    int timeout_connect    = 2000;
    int timeout_get_try_1  = 2500;
    int timeout_get_try_2  = 3500;
    int timeout_file       = 60000;

    /**
     * Computed once at field initialization from the values above: 2500 + 3500 + 500 = 6500 ms,
     * covering one first-try read, one retry read and a 500 ms margin.
     */
    int timeout_async = timeout_get_try_1 + timeout_get_try_2 + 500;



    // constructor

    public network_request(Context context, Database db){
        this.context = context;
        this.db = db;
    }
    /**
     * With extended_time, the connect and both read timeouts double (4000, 5000 and 7000 ms) and
     * timeout_async doubles from 6500 to 13000 ms, while timeout_file stays at 60000.
     */
    public network_request(Context context, Database db, boolean extended_time){
        this.context = context;
        this.db = db;

        if(extended_time == true){
            this.timeout_connect    = this.timeout_connect * 2;
            this.timeout_get_try_1  = this.timeout_get_try_1 * 2;
            this.timeout_get_try_2  = this.timeout_get_try_2 * 2;

            this.timeout_async      = this.timeout_async * 2;
        }
    }



    // get_params

    public String getDeviceParams(){
        // Every parameter begins with "&", so the result can be appended directly after the auth
        // part of a query string; only the model is URL-encoded.
        String str_params = "";

        try {
            str_params += "&device[app_version]=" + new helper_app_properties(this.context).get_manifest_value("version");
            str_params += "&device[uuid]="        + new helper_app_properties(this.context).get_device_uuid();
            str_params += "&device[model]="       + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
            str_params += "&device[android_version]=" + Build.VERSION.SDK_INT;
            str_params += "&device[battery_level]="   + new helper_app_properties(this.context).get_battery_level();

        } catch (UnsupportedEncodingException e){
        }

        // If UTF-8 encoding of the model fails, the exception is dropped and only the app_version
        // and uuid parts built so far are returned.
        return str_params;
    }



    // URL-Get

    public Map<String, Object> get(String path){
        return this.get(path, "", "");
    }
    public Map<String, Object> get(String path, String json_params){
        return this.get(path, json_params, "");
    }
    public Map<String, Object> get(String path, String json_params, String file_path){
        return this.get(path, json_params, file_path, "");
    }
    public Map<String, Object> get(String path, String json_params, String file_path, String auth_time){
        return this.get(path, json_params, file_path, auth_time, "");
    }
    public Map<String, Object> get(String path, String json_params, String file_path, String auth_time, String url_type){
        return this.get(path, json_params, file_path, auth_time, url_type, 0);
    }
    /**
     * request_cnt counts attempts across the recursion. The public entry passes 0, so the first
     * attempt runs as 1, and each retry passes its own count on to be incremented again; the 21st
     * call returns null without sending a request.
     */
    public Map<String, Object> get(String path, String json_params, String file_path, String auth_time, String url_type, int request_cnt){
        request_cnt++;
        if(request_cnt > 20){  // max 20 requests
            return null;
        }

        String file_path_tmp = "";  // resized image, always removed afterwards
        String file_path_copy = ""; // copied file, removed after a successful upload
        HttpURLConnection connection = null;

        // "2" selects the backup base address from the manifest; "" or any other value selects the
        // main one.
        String url = (url_type.equals("2") ? "app_backup_url" : "app_main_url");

        url = new helper_app_properties(this.context).get_manifest_value(url) + path;
        // A "?" is added only when path has none, so a path like "user/list" becomes "user/list?"
        // followed by the auth and device parameters.
        url += path.contains("?") ? "" : "?";
        url += new auth(this.context, this.db).auth_url(auth_time);
        url += this.getDeviceParams();
        new print_log("network.get", url);

        try {
            connection = (HttpURLConnection)(new URL(url)).openConnection();
            connection.setRequestProperty("User-Agent", "BravadorAndroidAppService");

            connection.setConnectTimeout(this.timeout_connect);
            // The read timeout is 60000 ms with a file, and otherwise 2500 ms on the first attempt
            // and 3500 ms on any retry (each doubled with extended_time).
            connection.setReadTimeout(file_path.isEmpty() ? (request_cnt == 1 ? this.timeout_get_try_1 : this.timeout_get_try_2) : this.timeout_file);
            connection.setUseCaches(false);

            // Without JSON or a file the request stays a GET.
            if(!json_params.isEmpty() || !file_path.isEmpty()){
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
            }

            // With a file the json goes into the multipart body below.
            if(!json_params.isEmpty() && file_path.isEmpty()){
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                BufferedWriter writer = new BufferedWriter(osw);
                // JSON sent without a file goes out as a single form-urlencoded field named json.
                writer.write("json=" + URLEncoder.encode(json_params, "UTF-8"));
                writer.flush();
                writer.close();
                os.close();
            }

            if(!file_path.isEmpty()){

                image image_helper = new image();
                String file_name = image_helper.file_name(file_path);

                if(image_helper.is_image(file_name)){
                    new print_log("is_image");
                    // Images are sent as a resized copy; file_path_tmp marks it for deletion in
                    // finally. An image that could not be resized is sent as it is, and kept.
                    String resized_path = image_helper.resize_and_compress(context, file_path, "resized_"+file_name);
                    if (!resized_path.equals(file_path)) file_path_tmp = resized_path;
                }

                // Files whose name has this prefix are deleted once a reply has been parsed and
                // handled; when an exception occurs they are kept.
                if(file_name.startsWith("BRAVADOR_COPY_")){
                    file_path_copy = file_path;
                }

                File file = new File(file_path_tmp.isEmpty() ? file_path : file_path_tmp);

                int max_buffer_size = 1024 * 1024 * 64; // 64 MiB

                FileInputStream file_stream = new FileInputStream(file);

                connection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary is the fixed string "*****": each part opens with "--*****" and the
                // body closes with "--*****--".
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

                OutputStream os = connection.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);

                if(!json_params.isEmpty()){
                    dos.writeBytes("--*****\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"json\"\r\n\r\n");
                    dos.write(json_params.getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                }
                dos.writeBytes("--*****\r\n");
                // The filename sent is the full local path of the file sent.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\""+";filename=\""+file.getPath()+"\"\r\n");
                dos.writeBytes("\r\n");

                // available() gives the bytes readable without blocking; the buffer is capped at
                // 64 MiB and resized each round from the remaining count.
                int buffer_available = file_stream.available(); // Create a buffer of maximum size
                int buffer_size = Math.min(buffer_available, max_buffer_size);
                byte[] buffer = new byte[buffer_size];

                int bytes_read = file_stream.read(buffer, 0, buffer_size); // Read file
                while (bytes_read > 0) {
                    dos.write(buffer, 0, buffer_size);
                    buffer_available = file_stream.available();
                    buffer_size = Math.min(buffer_available, max_buffer_size);
                    bytes_read = file_stream.read(buffer, 0, buffer_size);
                }

                dos.writeBytes("\r\n");
                dos.writeBytes("--" + "*****" + "--" + "\r\n");

                file_stream.close();
                dos.flush();
                dos.close();
            }

            // This is read before the status check; with HttpURLConnection an error status usually
            // makes this call throw, which leads to the catch blocks below.
            InputStream inputStream = connection.getInputStream();

            // A non-200 status on the main address retries once on the backup address with
            // auth_time cleared.
            if(!(connection.getResponseCode() == HttpURLConnection.HTTP_OK) && url_type.isEmpty()){
                return this.get(path, json_params, file_path, "", "2", request_cnt); // fallback ("2" -> backup url)
            }

            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> mapped_response = mapper.readValue(inputStream, Map.class);
            helper_parser response_map = new helper_parser(mapped_response);

            // A result other than "1" switches to the backup address only on the first attempt;
            // later attempts pass the reply through.
            if(!response_map.get("result").equals("1") && request_cnt < 2){
                return this.get(path, json_params, file_path, auth_time, "2", request_cnt); // fallback ("2" -> backup url)
            }

            // Code 160 with a new_time, trace: attempt 1 (no auth_time) gets 160 and retries with
            // new_time as attempt 2; another 160 there sends attempt 3 to the backup without
            // auth_time; a 160 on that attempt retries the backup with its new_time as attempt 4.
            if(auth_time.isEmpty() && response_map.get("result_code").equals("160") && !response_map.get("new_time").isEmpty()){
                return this.get(path, json_params, file_path, response_map.get("new_time"), url_type, request_cnt); // retry ("160" -> auth_time)
            }

            if(!auth_time.isEmpty() && response_map.get("result_code").equals("160") && !response_map.get("new_time").isEmpty() && request_cnt < 3){
                return this.get(path, json_params, file_path, "", "2", request_cnt); // fallback without auth_time ("160" -> auth_time)
            }
            // Reached with auth_time set only on attempt 3; the backup address is then tried with
            // the newest new_time.
            if(!auth_time.isEmpty() && response_map.get("result_code").equals("160") && !response_map.get("new_time").isEmpty() && request_cnt < 4){
                return this.get(path, json_params, file_path, response_map.get("new_time"), "2", request_cnt); // fallback with new_auth_time ("160" -> auth_time)
            }

            // These codes only add side effects; the reply is still returned to the caller
            // afterwards.
            if(response_map.get("result_code").equals("100")){  // auth_logout
                new auth(this.context, this.db).auth_logout();
                new helper_notification(this.context, this.db).pushNotification("alert", 100, this.context.getString(R.string.lang_alert_auth_terminated), this.context.getString(R.string.lang_alert_auth_login_again), 0L, "login", true, null, null, 0);

            } else if(response_map.get("result_code").equals("125")){  // auth_ok
                (new auth(this.context, this.db)).auth_save_data(mapped_response, response_map);
                (new auth(this.context, this.db)).auth_trigger_logged_in_view();

            } else if(response_map.get("result_code").equals("126")){  // auth_ok
                (new auth(this.context, this.db)).auth_save_data(mapped_response, response_map);
                (new auth(this.context, this.db)).auth_trigger_logged_in_view();
            }

            // Reached only after a reply was parsed and not handed on to a retry, so a failed
            // upload keeps its copy.
            if(!file_path_copy.isEmpty()){
                File copy_file = new File(file_path_copy);
                copy_file.delete();
            }

            new print_log("network.get.finish", url);

            return mapped_response;

        } catch (UnsupportedEncodingException e) {
            // An encoding failure is not retried and ends in the null below.
            new print_log("network", "exception " + e);

        } catch (FileNotFoundException e) {
            new print_log("network", "exception " + e);
            // Exceptions fall back to the backup address only from the main one, so a failure on
            // the backup ends in null.
            if(url_type.isEmpty()){
               return this.get(path, json_params, file_path, "", "2", request_cnt); // fallback ("2" -> backup url)
            }

        } catch (SocketTimeoutException e) {
            new print_log("network", "exception " + e);
            if(url_type.isEmpty()){
               return this.get(path, json_params, file_path, "", "2", request_cnt); // fallback ("2" -> backup url)
            }

        } catch (Exception e) {
            new print_log("network", "exception " + e);
            if(url_type.isEmpty()){
               return this.get(path, json_params, file_path, "", "2", request_cnt); // fallback ("2" -> backup url)
            }

        } finally {
            // This finally runs after any nested retry returns. A retry gets the original path and
            // resizes the image again.
            if (connection != null){
                connection.disconnect();
            }

            if(!file_path_tmp.isEmpty()){
                File tmp_file = new File(file_path_tmp);
                tmp_file.delete();
            }
        }

        // Reached when an exception was caught without a retry.
        return null;
    }



    // URL-Get in background

    public Map<String, Object> get_async(String path){
        return this.get_async(path, "", "");
    }
    public Map<String, Object> get_async(String path, String json_params){
        return this.get_async(path, json_params, "");
    }
    public Map<String, Object> get_async(String path, String json_params, String file_path){
        try {
            // Blocks the calling thread for up to timeout_async ms; a timeout or any other
            // exception is logged and yields null, and the task is not cancelled here.
            return new get_async_run().execute(path, json_params, file_path).get(timeout_async, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            new print_log("network.async", "exception " + e);
        }

        return null;
    }

    public class get_async_run extends AsyncTask<String, Boolean, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(String... args) {
            // Built with the two-argument constructor, so the request inside uses the normal
            // timeouts even when this object has extended_time; args are path, json_params and
            // file_path in that order.
            return (new network_request(context, db)).get(args[0], args[1], args[2]);
        }
    }

}
