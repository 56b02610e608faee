/*
 * Runs the app's core helpers under Robolectric against the backend stub and the app's Database
 * from db(). Encrypted text is checked by decrypting it with BackendStub.decrypt. Bridge methods
 * of helper_webview.JavascriptConnections are called as a page would call them: they build signed
 * URLs, report device properties, store settings and return rows as JSON. The database upgrade is
 * replayed by creating the version 100 schema first and then opening the current Database on the
 * same file. Within each test, settings, rows and shadow states are set before the bridge call
 * that reads them, since each call reads the state it finds.
 */
package com.bravador.app.helpers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import backend_stub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The core helpers as the app uses them: encryption the backend decrypts, the bridge utilities
 * the pages call, the chosen language, the refresh spinner and the database upgrade.
 */
public class CoreHelpersTest extends AppTestBase {
    /**
     * Shared by json() and parse() to read the bridge's JSON answers into plain maps.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Each call builds and resumes a new Activity, so a test that needs the same activity for
     * several steps keeps it in a local.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads a JSON object only; an array or malformed text throws, and the exception fails the
     * calling test.
     */
    private Map<?, ?> json(String text) throws Exception {
        return mapper.readValue(text, Map.class);
    }

    @Test
    public void encryption_is_decrypted_by_the_backend() throws Exception {
        // The app key is read from the stub's data; it is the key the backend uses for values the
        // app encrypts with "ctr".
        String app_key = new helper_parser(backend.data()).get("app_key");
        // Chosen to contain a colon, a space, a non-ASCII letter and the characters / + = that
        // plain Base64 output or URL encoding would alter.
        String tag = "04:A1:B2 ü/+=";
        String first = new helper_crypt().encrypt(tag, "ctr");
        assertEquals(tag, BackendStub.decrypt(first, app_key));
        // a fresh iv each time, and nothing in it that a URL would change
        assertNotEquals(first, new helper_crypt().encrypt(tag, "ctr"));
        // Only letters, digits, '_' and '-' are allowed, so the cipher text has no padding or '/'
        // and '+' and can go into a query string unescaped.
        assertTrue(first, first.matches("[A-Za-z0-9_-]+"));

        // js_url_hash_make: URL-encoded, with the session's authkey
        db().addSetting("authkey", "session-key-1");
        // The hash comes back URL-encoded, which is why it is decoded before decrypting.
        String hash = bridge(activity()).js_url_hash_make("11|1700000000");
        assertEquals("11|1700000000", BackendStub.decrypt(URLDecoder.decode(hash, "UTF-8"), "session-key-1"));
        // Decrypting with the app key must not give back the text, which shows the session key and
        // not the app key was used.
        assertNotEquals("11|1700000000", BackendStub.decrypt(URLDecoder.decode(hash, "UTF-8"), app_key));
    }

    @Test
    public void url_get_carries_session_and_device_and_the_backend_takes_it() throws Exception {
        // The URL only carries auth[user_id] once a login has stored the session.
        assertTrue(login());
        String url = bridge(activity()).js_url_get("?m=data-site-list");
        // js_url_get puts the stub's /app/ address in front of the page's own query and appends
        // its parameters after it with '&'.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/app/?m=data-site-list&"));
        assertTrue(url, url.contains("auth[user_id]=" + USER_ID));
        String uuid = new helper_app_properties(app).get_device_uuid();
        // Two separate helper instances return the same uuid, so the value is kept between calls
        // rather than made anew each time.
        assertEquals(uuid, new helper_app_properties(app).get_device_uuid());
        assertTrue(url, url.contains("&device[uuid]=" + uuid));
        assertTrue(url, url.contains("&device[app_version]=1.0"));

        // the page loads it
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("1", new helper_parser(json(body)).get("result_code"));
        assertEquals(USER_ID, backend.last("data-site-list").user_id);
    }

    @Test
    public void app_properties_report_services_and_sensor_collection() throws Exception {
        helper_webview.JavascriptConnections page = bridge(activity());
        // Without active network info the properties report network_active as "false".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // All values in the properties JSON are the strings "true" and "false", not JSON booleans.
        Map<?, ?> properties = json(page.js_get_app_properties());
        assertEquals("false", properties.get("network_active"));
        assertEquals("true", properties.get("bluetooth_active"));
        assertEquals("false", properties.get("should_collect_sensors"));
        // These three depend on shadow states this test does not set, so only the value's form is
        // checked.
        for (String key : new String[]{"nfc_active", "location_active", "notifications_active"}) {
            assertTrue(key, properties.get(key).equals("true") || properties.get(key).equals("false"));
        }

        // A single data_sensors row with monitorable "1" is enough to turn should_collect_sensors
        // from "false" to "true".
        ContentValues sensor = new ContentValues();
        sensor.put("server_id", "5");
        sensor.put("monitorable", "1");
        db().sql_insert("data_sensors", sensor);
        assertEquals("true", json(page.js_get_app_properties()).get("should_collect_sensors"));
    }

    @Test
    public void settings_are_stored_once_and_settings_screens_open_for_services_off() {
        Activity activity = activity();
        helper_webview.JavascriptConnections page = bridge(activity);
        // Adding the same name twice keeps one row, and the second value replaces the first, as
        // the count of 1 and the value "grid" show.
        page.js_add_setting("sensor_display", "list");
        page.js_add_setting("sensor_display", "grid");
        assertEquals("grid", page.js_get_setting("sensor_display"));
        assertEquals("1", db().sql_excists("app_settings", "count(*)", "name='sensor_display'"));
        page.js_remove_setting("sensor_display");
        // A removed or unknown setting reads as an empty string.
        assertEquals("", page.js_get_setting("sensor_display"));

        // Empties the record of started activities, so next_started() returns the intent that
        // trigger_activity starts below.
        clear_started();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, "settings_network" opens the system's wireless settings screen.
        page.trigger_activity("settings_network", "{}");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next_started().getAction());
    }

    @Test
    public void data_get_returns_rows_as_json_for_table_and_sql_forms() throws Exception {
        Database db = db();
        // The names sort East, North, O'Neill's, so ORDER BY name puts server id 7 first, and the
        // apostrophe tests that values are bound rather than pasted into SQL.
        for (String[] site : new String[][]{{"8", "North"}, {"7", "East"}, {"9", "O'Neill's"}}) {
            ContentValues values = new ContentValues();
            values.put("server_id", site[0]);
            values.put("name", site[1]);
            db.sql_insert("data_sites", values);
        }
        helper_webview.JavascriptConnections page = bridge(activity());
        // Table form: table name, empty SQL, an order clause and no parameters; each row comes
        // back as a JSON object whose values are strings, e.g. server_id "7".
        Object[] rows = mapper.readValue(page.js_data_get("data_sites", "", "ORDER BY name", ""), Object[].class);
        assertEquals(3, rows.length);
        assertEquals("East", ((Map<?, ?>) rows[0]).get("name"));
        assertEquals("7", ((Map<?, ?>) rows[0]).get("server_id"));
        // the page's values are bound to the ?s of its SQL, a quote in a value included
        assertEquals("[{\"name\":\"North\"}]", page.js_data_get("", "SELECT name FROM data_sites WHERE server_id=?", "", "[8]"));
        assertEquals("[{\"server_id\":\"9\"}]", page.js_data_get("", "SELECT server_id FROM data_sites WHERE name=?", "", "[\"O'Neill's\"]"));
        // js_data_excists returns the asked column of the matching row as plain text, here "9".
        assertEquals("9", page.js_data_excists("data_sites", "server_id", "name=?", "[\"O'Neill's\"]"));
        // A query that fails because the table does not exist returns an empty JSON array instead
        // of throwing.
        assertEquals("[]", page.js_data_get("", "SELECT nothing FROM no_table", "", "[]"));
    }

    @Test
    public void photo_uri_of_the_file_provider_resolves_to_the_camera_file() throws Exception {
        // as on a device, the public directories lie in external storage (not so in Robolectric)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Activity activity = activity();
        // The same activity is passed both as context and as the activity that starts the camera,
        // so its shadow sees the started intent.
        helper_webview web = new helper_webview(activity, activity, db(), false);
        // "file_image" starts the camera for a result and keeps the photo's provider URI in
        // file_path_holder.
        web.new JavascriptConnections().trigger_activity("file_image", "{}");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera is told to write to exactly the URI the webview holds, so the page later
        // reads the same file.
        assertEquals(web.file_path_holder, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // get_path maps the file provider URI back to a file in the public Pictures directory
        // named IMG_ followed by digits and .jpg.
        String path = new helper_file(activity).get_path(web.file_path_holder);
        assertTrue(path, path.matches(".*/Pictures/IMG_\\d+\\.jpg"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath(), new File(path).getParent());
        // A provider URI under a root the provider does not know maps to an empty path.
        assertEquals("", new helper_file(activity).get_path(Uri.parse("content://com.bravador.app.provider/unknown_root/x.jpg")));
    }

    @Test
    public void chosen_language_sets_the_locale_else_the_main_language() {
        Activity activity = activity();
        Database db = db();
        // With no saved locale, user_language falls back to the app_main_language string resource.
        assertEquals(app.getString(R.string.app_main_language), new helper_language(app, db).user_language());
        // save_locale stores the language in the database and also applies it to the activity, as
        // the next assertion reads the activity's own configuration.
        new helper_app_properties(activity).save_locale(db, "de");
        assertEquals("de", new helper_language(app, db).user_language());
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void refresh_spinner_runs_until_the_last_sync_ends() {
        // The view counts running syncs: each add raises the count, each close lowers it, and the
        // spinner stays on while any sync is counted.
        PullToRefreshView view = new PullToRefreshView(activity(), null);
        view.pull_to_refresh_add();
        view.pull_to_refresh_add();
        view.pull_to_refresh_close();
        assertTrue(view.isRefreshing());
        view.pull_to_refresh_close();
        assertFalse(view.isRefreshing());
        // A close with no sync running must not keep the next add from showing the spinner again.
        view.pull_to_refresh_close();
        view.pull_to_refresh_add();
        assertTrue(view.isRefreshing());
    }

    @Test
    public void upgrade_from_version_100_keeps_pending_food_and_log_rows() {
        // Opens the app's database file "Bravador" at version 100 so onCreate writes the old
        // schema; onUpgrade stays empty because the file starts out new.
        SQLiteOpenHelper old = new SQLiteOpenHelper(app, "Bravador", null, 100) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // version 100: data_log without user, department, site and creator columns,
                // food without push_notification_last
                db.execSQL("CREATE TABLE app_settings(name TEXT, value TEXT)");
                db.execSQL("CREATE TABLE updates(table_name TEXT PRIMARY KEY, sync_time TEXT NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data_counters(id INTEGER PRIMARY KEY, name TEXT)");
                db.execSQL("CREATE TABLE data_food_on_counter(id INTEGER PRIMARY KEY, uuid TEXT, sync_pending TEXT, sync_time TEXT, server_id TEXT, counter_id TEXT, product_id TEXT, nth_column TEXT, nth_row TEXT, nth_product TEXT, container_size TEXT, amount_added TEXT, amount_writeoff TEXT, temperature TEXT, batch_number TEXT, time_add TEXT, time_sell TEXT, time_remove TEXT, time_expiration TEXT)");
                db.execSQL("CREATE TABLE data_log(id INTEGER PRIMARY KEY, sync_pending TEXT, sync_time TEXT, sync_full_time TEXT, server_id TEXT, time TEXT, time_end TEXT, location_id TEXT, facility TEXT, location TEXT, template_id TEXT, client_id TEXT, client_name TEXT, location_latitude TEXT, location_longitude TEXT, gps_latitude TEXT, gps_longitude TEXT, gps_accuracy TEXT, flag TEXT)");
                db.execSQL("INSERT INTO app_settings VALUES ('authkey', 'kept')");
                db.execSQL("INSERT INTO updates VALUES ('data_counters', '1700000000')");
                // A food row still waiting for upload (sync_pending "1"), which the upgrade must
                // keep.
                db.execSQL("INSERT INTO data_food_on_counter VALUES (4, 'u-4', '1', '0', '', '2', '3', '1', '1', '1', '', '', '', '', '', '1700000000', '0', '0', '1700086400')");
                // A log row in the version 100 layout, pending upload, whose values must survive
                // the column changes.
                db.execSQL("INSERT INTO data_log VALUES (9, '1', '0', '0', '', '1700000000', '1700000100', '21', 'Kitchen', 'Fridge', '5', '1', 'Client', '', '', '', '', '', '')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase runs onCreate; closing afterwards lets the app's Database open the
        // same file and upgrade it.
        old.getWritableDatabase();
        old.close();

        // Opening through db() at the current version runs the upgrade from 100.
        Database db = db();
        HashMap<String, String> food = db.sql_get_row("data_food_on_counter", "id=4");
        assertEquals("u-4", food.get("uuid"));
        assertEquals("1", food.get("sync_pending"));
        // Rows carried over get "0" in the new push_notification_last column.
        assertEquals("0", food.get("push_notification_last"));
        HashMap<String, String> log = db.sql_get_row("data_log", "id=9");
        assertEquals("Fridge", log.get("location"));
        // Log rows carried over from version 100 get "1" in is_creator.
        assertEquals("1", log.get("is_creator"));
        // After the upgrade the sync status JSON reports sync_queue_registry as "1".
        assertEquals("1", new helper_parser(parse(db.getSyncStatus())).get("sync_queue_registry"));
        // No table matching '%_temp' is left in sqlite_master once the upgrade finishes.
        assertEquals("", db.sql_excists("sqlite_master", "name", "name like '%_temp'"));
        assertEquals("kept", db.getSetting("authkey"));
        // data_counters is rebuilt with its current columns and synced again
        assertEquals("", db.sql_excists("updates", "*", "table_name='data_counters'"));
        // The count succeeds with "0" only if the rebuilt table has the temperature_check_interval
        // column.
        assertEquals("0", db.sql_excists("data_counters", "count(*)", "temperature_check_interval=''"));
    }

    /**
     * Lets json() be used inside an expression without a checked exception; a parse failure fails
     * the test as an AssertionError.
     */
    private Map<?, ?> parse(String text) {
        try {
            return json(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
