/*
 * Drives alert_notifications.trigger() against rows written straight into the test database, then
 * reads back what Robolectric's shadow NotificationManager holds. There is one test per alert
 * kind: sensor out of range, sensor offline, due task, unvisited round tour checkpoints, expired
 * food and lost network. Each test seeds the rows that raise its alert, then check_alert runs
 * trigger three times: once to post, once to show there is no repost inside the alert's interval,
 * and once after a callback that ends the cause, to show removal. Notifications are looked up by
 * tag and id, where the id is the server id of the row behind the alert, or 400 for the network
 * alert.
 */
package com.bravador.app.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.background_helpers.alert_notifications;
import com.bravador.app.database.Database;
import com.bravador.app.views.calendar_roundtour;
import com.bravador.app.views.calendar_task;
import com.bravador.app.views.sensor_list;
import com.bravador.app.views.shelf_life;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each alert kind of alert_notifications.trigger(), as sync_subtasks runs it, through helper_notification. */
public class AlertNotificationsTest extends AppTestBase {
    /**
     * Seconds since the epoch, the unit of every time column written here; JUnit builds a new
     * instance per test, so each test gets its own value.
     */
    long now = System.currentTimeMillis() / 1000;
    Database db;
    NotificationManager manager;

    @Before
    public void alerts_start() {
        // The same Database is passed to every alert_notifications built below, so the rows the
        // helpers write are what trigger() reads.
        db = db();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds one row from alternating column and value arguments; every value goes through
     * String.valueOf, so numbers land as their text, and an odd argument count throws
     * ArrayIndexOutOfBoundsException. Returns the local row id from sql_insert, which later extras
     * are compared with.
     */
    private long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return db.sql_insert(table, values);
    }

    /**
     * Sets one column of the row with the given local id, again as text; the end-cause callbacks
     * use it.
     */
    private void update(String table, long id, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        db.sql_update(table, String.valueOf(id), values);
    }

    private Notification posted(String tag, int id) {
        // Null when nothing with this tag and id is posted, which is how removal is checked.
        return shadowOf(manager).getNotification(tag, id);
    }

    /**
     * A trigger posts the alert opening its view (null: none), the next trigger inside its interval
     * does not post it again, and once end_cause has run a trigger removes it.
     */
    private Notification check_alert(String tag, int id, Class<?> view, Runnable end_cause) {
        // A new instance for each of the three triggers, so the repeat and removal checks hold
        // across separate instances.
        new alert_notifications(app, db).trigger();
        Notification notification = posted(tag, id);
        assertNotNull(tag + " posted", notification);
        // No content intent means a tap opens nothing; otherwise the wrapped intent must name the
        // expected activity class.
        if (view == null) assertNull(notification.contentIntent);
        else assertEquals(view.getName(), opened(notification).getComponent().getClassName());

        new alert_notifications(app, db).trigger();
        // assertSame rather than assertEquals: a repost would leave a new Notification object
        // under the same tag and id, so identity shows the first one was left alone.
        assertSame(tag + " not posted again", notification, posted(tag, id));

        end_cause.run();
        new alert_notifications(app, db).trigger();
        assertNull(tag + " removed", posted(tag, id));
        return notification;
    }

    private Intent opened(Notification notification) {
        // The PendingIntent's shadow keeps the Intent it was made from, so its component and
        // extras can be read.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so a wrong text fails an assertion
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void sensor(String interval) {
        // Sensor 505 with temperature monitoring on and a range of 0 to 7; the log rows below
        // refer to it by location_id 505.
        insert("data_sensors", "server_id", 505, "monitorable", 1, "sensor_periodic_interval", interval,
                "sensor_temperature_io", 1, "sensor_temperature_min", 0, "sensor_temperature_max", 7);
    }

    // The alert names the sensor's location and tells the reading
    @Test
    public void sensor_out_of_range() {
        sensor("15");
        // Same server id 505 as the sensor; the title is expected to join facility and location
        // with a space.
        insert("data_locations", "server_id", 505, "facility", "Main building", "location", "Cold room");
        // 12.5 is above the maximum of 7 and a minute old; the callback adds a newer 4.0 reading
        // inside the range, which ends the alert.
        insert("data_sensors_log", "location_id", 505, "time", now - 60, "temperature", 12.5, "remote_data", 1);
        Notification notification = check_alert("sensor", 505, sensor_list.class,
                () -> insert("data_sensors_log", "location_id", 505, "time", now, "temperature", 4.0));
        String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(title, title.contains("Main building Cold room"));
        assertTrue(text(notification), text(notification).contains("12.5"));
    }

    @Test
    public void sensor_offline_tells_its_last_reading() {
        sensor("15");
        // Seven hours before now, old enough for the offline alert; a fresh reading at now ends
        // it.
        long last = now - 7 * 3600;
        insert("data_sensors_log", "location_id", 505, "time", last, "temperature", 4.0);
        Notification notification = check_alert("sensor_offline", 505, sensor_list.class,
                () -> insert("data_sensors_log", "location_id", 505, "time", now, "temperature", 4.0));
        // The resource string, a space, then the last reading's time in the default time zone;
        // last is in seconds, so it is multiplied by 1000 for Date.
        assertEquals(app.getString(R.string.lang_alert_sensor_offline_last) + " " + new SimpleDateFormat("HH:mm dd.MM.yyyy").format(new Date(last * 1000)),
                text(notification));
    }

    @Test
    public void task_due_until_done() {
        // The task's window began a minute ago and ends in an hour, with push on and no lead time;
        // setting time_done in the callback removes the alert.
        long task = insert("data_calendar", "type", "task", "server_id", 1002, "server_parent_id", 1002, "name", "Cold room report",
                "time", now - 60, "time_till", now + 3600, "push_notification", 1, "push_notification_before", 0, "push_notification_repeat", 30);
        Notification notification = check_alert("task", 1002, calendar_task.class, () -> update("data_calendar", task, "time_done", now));
        // The extra carries the local row id returned by insert, while the notification id is
        // server id 1002.
        assertEquals(String.valueOf(task), opened(notification).getStringExtra("calendar_local_id"));
        assertEquals("Cold room report", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void round_tour_lists_unvisited_checkpoints_until_all_are_visited() {
        insert("data_locations", "server_id", 501, "facility", "Main building", "location", "Entrance");
        insert("data_locations", "server_id", 502, "facility", "Main building", "location", "Cold room");
        // Checkpoint 501 was visited 30 seconds ago, after the tour's start at now - 60, so only
        // 502 and 503 stay open.
        insert("data_log", "location_id", 501, "time", now - 30);
        insert("data_calendar", "type", "roundtour", "server_id", 1101, "server_parent_id", 1101, "name", "Evening round",
                "time", now - 60, "time_till", now + 3600, "push_notification", 1, "push_notification_before", 0, "push_notification_repeat", 60,
                "checkpoints", "[\"501\",\"502\",\"503\"]");
        // Added after the tour row, yet still named in the text below, so the names are looked up
        // when trigger runs.
        insert("data_locations", "server_id", 503, "facility", "Main building", "location", "Kitchen");
        Notification notification = check_alert("roundtour", 1101, calendar_roundtour.class, () -> {
            insert("data_log", "location_id", 502, "time", now);
            insert("data_log", "location_id", 503, "time", now);
        });
        // One line per unvisited checkpoint, as facility, " - ", location, in the order of the
        // checkpoints list.
        assertEquals("Main building - Cold room\nMain building - Kitchen", text(notification));
    }

    @Test
    public void expired_food_until_a_day_after_expiry() {
        insert("data_products", "server_id", 801, "name", "Roast chicken", "group_name", "Hot dishes",
                "expiration_process_time_1", 120, "expiration_process_time_2", 240, "require_producer_expiration_time", 0);
        insert("data_counters", "server_id", 901, "site_id", 71);
        // Added five hours ago and expired ten minutes ago, so it raises the food alert under id
        // 9501.
        long food = insert("data_food_on_counter", "server_id", 9501, "counter_id", 901, "product_id", 801,
                "time_add", now - 5 * 3600, "time_expiration", now - 600);
        // not expired yet: added 2 hours ago, the longer process time is 4 hours
        insert("data_food_on_counter", "server_id", 9502, "counter_id", 901, "product_id", 801,
                "time_add", now - 2 * 3600, "time_expiration", now + 7200);
        // The callback moves the expiry to a day and ten minutes ago, past the day after expiry
        // during which the alert stays.
        Notification notification = check_alert("food", 9501, shelf_life.class, () -> update("data_food_on_counter", food, "time_expiration", now - 86400 - 600));
        assertEquals(String.valueOf(food), opened(notification).getStringExtra("local_id"));
        // counter_id holds the counter's server id 901 as text; local_id is the food row's local
        // id.
        assertEquals("901", opened(notification).getStringExtra("counter_id"));
        assertNull(posted("food", 9502));
    }

    @Test
    public void network_lost_for_15_minutes_until_it_is_back() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Connected first, so the first trigger sees a working network.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        new alert_notifications(app, db).trigger();

        // lost shortly after the last success: no alert yet
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new alert_notifications(app, db).trigger();
        // Tag "alert" with id 400 is the network alert; none while the last success is recent.
        assertNull(posted("alert", 400));

        ContentValues last_success = new ContentValues();
        last_success.put("sync_time", now - 16 * 60);
        // Sets sync_time of the updates row whose table_name is "connection" to 16 minutes ago,
        // past the 15 minutes, so the next trigger alerts.
        db.sql_update("updates", "connection", last_success, "table_name");
        // The network alert opens nothing; restoring the connected network ends it.
        Notification notification = check_alert("alert", 400, null, () -> shadowOf(connectivity).setActiveNetworkInfo(online));
        assertEquals(app.getString(R.string.lang_alert_network), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // FLAG_ONGOING_EVENT keeps the alert from being swiped away while the network is down.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
