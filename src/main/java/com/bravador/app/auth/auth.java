package com.bravador.app.auth;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_crypt;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.network_request;
import com.bravador.app.views.dashboard;
import com.bravador.app.views.login;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Login and session: sends the credentials, stores what the backend answers (auth values and the
 * user's profile), signs every request with auth_url, and opens login or dashboard as a new task.
 */
public class auth {
    Context context;
    Database db;

    /** The auth values kept besides user, username and authkey; a profile keeps them as its settings. */
    static final String[] AUTH_SETTINGS = {"client_id", "industry_id", "client_css", "require_site_select", "current_site", "plugin_gate_button"};

    public auth(Context context, Database db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Sends the credentials (?m=auth-login); a good answer (result 1, code 125) is stored by
     * network_request through auth_save_data. An empty password or name is not sent.
     * @return whether a user is logged in now
     */
    public boolean auth_login(String email, String username, String password) {
        email = email == null ? "" : email.trim();
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        if (password.isEmpty() || (email.isEmpty() && username.isEmpty())) return false;

        Map<String, String> credentials = new LinkedHashMap<>();
        credentials.put("email", email);
        credentials.put("username", username);
        credentials.put("password", password);
        helper_parser parser = new helper_parser(credentials);
        Map<String, Object> response = new network_request(context, db).get("?m=auth-login", parser.json_encode());

        return response != null && db.getAuthStatus();
    }

    /**
     * Stores the backend's auth answer: the auth values, and the user's profile (replacing an
     * older one of the same user) with the authkey as its session key.
     */
    public void auth_save_data(Map<String, Object> response, helper_parser parsed) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String name : AUTH_SETTINGS) settings.put(name, parsed.get(name));

        db.addAuthValues(parsed.get("client_id"), parsed.get("user_id"), parsed.get("username"), parsed.get("authkey"), parsed.get("industry_id"),
                parsed.get("client_css"), parsed.get("require_site_select"), parsed.get("current_site"), parsed.get("plugin_gate_button"));

        db.sql_delete("app_user_profiles", "user_id=" + db.sql_bin(parsed.get("user_id")));
        db.addProfile(parsed.get("user_id"), parsed.get("username"), parsed.get("authkey"), parsed.get("tag_token"), parsed.get("user_fullname"),
                new helper_parser(settings).json_encode());
    }

    /**
     * The query part that proves the session: "&auth[user_id]=..&auth[time]=..&auth[hash]=..",
     * the hash being helper_crypt "ctr" of "user_id|time" with the authkey. The time is auth_time
     * when the backend sent its own (code 160), else the device's. "" when logged out.
     */
    public String auth_url(String auth_time) {
        if (!db.getAuthStatus()) return "";
        String user_id = db.getSetting("user_id");
        String time = (auth_time == null || auth_time.isEmpty()) ? String.valueOf(System.currentTimeMillis() / 1000) : auth_time;
        String hash = new helper_crypt().encrypt(user_id + "|" + time, "ctr", db.getSetting("authkey"));
        try {
            return "&auth[user_id]=" + URLEncoder.encode(user_id, "UTF-8")
                    + "&auth[time]=" + URLEncoder.encode(time, "UTF-8")
                    + "&auth[hash]=" + URLEncoder.encode(hash, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** True when logged in; otherwise opens login as the new task and returns false. */
    public boolean auth_trigger_check() {
        if (db.getAuthStatus()) return true;
        open_new_task(login.class);
        return false;
    }

    /** Opens the dashboard as the new task. */
    public void auth_trigger_logged_in_view() {
        open_new_task(dashboard.class);
    }

    /** The sidebar's logout: logs out and opens login as the new task. */
    public void auth_trigger_login_view() {
        auth_logout();
        open_new_task(login.class);
    }

    /** Removes the auth values and wipes the synced data. */
    public void auth_logout() {
        db.removeAuthValues();
        db.sql_clean_wipe(true);
    }

    /**
     * Makes a stored profile the logged-in user: its session key becomes the authkey and its
     * settings the auth values. Nothing changes when the user has no stored profile.
     */
    public void auth_switch_user(String user_id, String username) {
        String session_key = db.profile_info_get(user_id, "session_key");
        if (session_key.isEmpty()) return;
        helper_parser settings;
        try {
            settings = new helper_parser(new ObjectMapper().readValue(db.profile_info_get(user_id, "app_settings"), Map.class));
        } catch (Exception e) {
            settings = new helper_parser();
        }
        db.addAuthValues(settings.get("client_id"), user_id, username, session_key, settings.get("industry_id"), settings.get("client_css"),
                settings.get("require_site_select"), settings.get("current_site"), settings.get("plugin_gate_button"));
    }

    private void open_new_task(Class<?> view_class) {
        Intent intent = new Intent(context, view_class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
