/*
 * Exercises the background sync of a session against the test backend: the first sync the
 * dashboard starts, the repeating alarm from sync_receiver, the correction of stored times after a
 * wall-clock change, and sending the push token. The syncs run on real threads, so the tests poll
 * with until(), which idles the main looper between checks, and then read the database and the
 * requests the backend recorded. sql_needs_updateing("init", 61, 1) is the marker of whether the
 * first sync is still due.
 */
package com.bravador.app.background;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.background_helpers.datetime_fix;
import com.bravador.app.background_helpers.sync_firebase;
import com.bravador.app.background_helpers.sync_language;
import com.bravador.app.database.Database;
import com.bravador.app.views.dashboard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first sync after login, the periodic alarm, the clock fix and the push token. */
public class SyncSubtasksTest extends AppTestBase {
    /**
     * Seconds since the epoch, as the time columns hold.
     */
    long now = System.currentTimeMillis() / 1000;

    /** Runs the main looper until done holds or 20 s pass (the syncs run on real threads). */
    private boolean until(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s; idling the main looper runs the callbacks the sync
        // threads posted to it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more after the loop, so callers can assert the outcome rather than only
        // wait.
        return done.getAsBoolean();
    }

    private int count(Database db, String table, String where) {
        // Reads count(*) through sql_excists and parses it; where is raw SQL, with "1=1" for all
        // rows.
        return Integer.parseInt(db.sql_excists(table, "count(*)", where));
    }

    private long insert(Database db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Alternating column and value pairs, every value stored as text.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return db.sql_insert(table, values);
    }

    @Test
    public void first_sync_after_login_fills_every_table_and_sends_pending_rows() throws Exception {
        assertTrue(login());
        Database db = db();
        // One pending row in each of the three sending tables; each is expected to go in exactly
        // one request.
        insert(db, "data_log", "sync_pending", 1, "time", now, "time_end", now, "location_id", 502, "template_id", 302);
        insert(db, "data_sensors_log", "sync_pending", 1, "location_id", 505, "sensor_mac", "C4:7C:8D:6A:12:34", "time", now, "temperature", 5);
        insert(db, "data_food_on_counter", "sync_pending", 1, "counter_id", 901, "product_id", 801, "time_add", now, "time_expiration", now + 3600);
        // Just logged in, so the first sync is still due.
        assertTrue(db.sql_needs_updateing("init", 61, 1));

        dashboard screen = Robolectric.buildActivity(dashboard.class).setup().get();
        // the page is told that the first sync runs
        WebView webview = screen.findViewById(R.id.webview);
        // The page's JavaScript bridge, registered as "androidInterFace", reports "1" for
        // data_sync_in_progress while this first sync runs.
        assertEquals("1", ((helper_webview.JavascriptConnections) shadowOf(webview).getJavascriptInterface("androidInterFace")).js_extra_get("data_sync_in_progress"));

        String[] tables = {"data_sites", "data_locations", "data_templates", "data_barcodes", "data_sensors", "data_calendar", "data_log",
                "data_products", "data_counters", "data_food_on_counter", "data_employees", "data_employees_matrix", "app_language"};
        String[] senders = {"data_log", "data_sensors_log", "data_food_on_counter"};
        // Waits until every download table has rows and no pending row is left; the loops below,
        // not this result, report which table failed.
        until(() -> {
            for (String table : tables) if (count(db, table, "1=1") == 0) return false;
            for (String table : senders) if (count(db, table, "sync_pending=1") > 0) return false;
            return true;
        });
        for (String table : tables) assertTrue(table + " filled", count(db, table, "1=1") > 0);
        for (String table : senders) assertEquals(table + " sent", 0, count(db, table, "sync_pending=1"));
        // One request per sending endpoint: each table's single pending row went in one request.
        assertEquals(1, backend.received("data-log-save").size());
        assertEquals(1, backend.received("data-sensor-log-save").size());
        assertEquals(1, backend.received("data-food-save").size());
        // stamped, so dashboard starts the first sync only once
        assertFalse(db.sql_needs_updateing("init", 61, 1));

        // an employee's matrix rows carry the employee's id, so a new sync replaces them
        assertEquals(1, count(db, "data_employees_matrix", "employee_server_id=701"));
        // an error answer keeps the languages
        int languages = count(db, "app_language", "1=1");
        // The next data-language request answers with an error, and the forced sync must leave the
        // stored rows in place.
        backend.fail("data-language");
        new sync_language(app, db, false).sync_language_force(0);
        assertEquals(languages, count(db, "app_language", "1=1"));
    }

    @Test
    public void alarm_is_set_once_and_its_delivery_runs_the_subtasks() throws Exception {
        sync_receiver.checkSync(app);
        // A second call must not add another alarm.
        sync_receiver.checkSync(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        // logged out, a delivery runs nothing
        alarms.fireAlarm(alarm);
        // Runs whatever the delivery posted to the main looper before checking that nothing was
        // synced.
        shadowOf(Looper.getMainLooper()).idle();
        Database db = db();
        assertTrue(db.sql_needs_updateing("init", 61, 1));
        assertTrue(backend.received("data-site-list").isEmpty());

        assertTrue(login());
        // The repeating alarm is still scheduled, so it is fired again, now logged in.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(until(() -> !db.sql_needs_updateing("init", 61, 1) && count(db, "data_sites", "1=1") > 0));
    }

    @Test
    public void clock_shift_moves_the_stored_times() {
        Database db = db();
        datetime_fix fix = new datetime_fix(app, db);
        // the wall clock was put one hour ahead since the last run
        db.addSetting("time_difference", String.valueOf(fix.time_difference_current() - 3600));
        long pending = insert(db, "data_log", "sync_pending", 1, "time", 100000, "time_end", 100060);
        long sent = insert(db, "data_log", "sync_pending", 0, "time", 100000);
        insert(db, "updates", "table_name", "data_sites", "sync_time", 200000);

        // Only pending rows move: 100000 + 3600 = 103600 and 100060 + 3600 = 103660, while the
        // sent row stays at 100000; updates' sync_time goes from 200000 to 203600.
        fix.change_db_time();
        assertEquals("103600", db.sql_excists("data_log", "time", "id=" + pending));
        assertEquals("103660", db.sql_excists("data_log", "time_end", "id=" + pending));
        assertEquals("100000", db.sql_excists("data_log", "time", "id=" + sent));
        assertEquals("203600", db.sql_excists("updates", "sync_time", "table_name='data_sites'"));

        // the new baseline is stored, so the same shift is not applied twice
        new datetime_fix(app, db).change_db_time();
        assertEquals("103600", db.sql_excists("data_log", "time", "id=" + pending));
    }

    @Test
    public void push_token_goes_to_the_backend_once() throws Exception {
        assertTrue(login());
        Database db = db();
        new sync_firebase(app, db, false).sync_firebase_init("token-1");
        // Waits for the token to be stored, then checks that the data-settings request carried it
        // under the setting name firebase_token.
        assertTrue(until(() -> db.getSetting("firebase_token").equals("token-1")));
        assertEquals("token-1", backend.last("data-settings").query.get("value"));
        assertEquals("firebase_token", backend.last("data-settings").query.get("setting"));

        new sync_firebase(app, db, false).sync_firebase_init("token-1");
        // Only the looper is idled here; the count below expects no second data-settings request
        // for the unchanged token.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backend.received("data-settings").size());
    }
}
