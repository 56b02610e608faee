/*
 * Tests login, the sidebar, site choice, logout and the network layer's handling of backend
 * answers against the backend stub. Each test logs in through the page bridge or login(), then
 * drives screens built by Robolectric or calls network_request directly. It checks the database,
 * the queue of started intents and the requests the stub received. The stub's hooks set the answer
 * before each request: a shifted clock, an ended session or a dead main URL.
 */
package com.bravador.app.auth;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.network_request;
import com.bravador.app.views.calendar_list;
import com.bravador.app.views.dashboard;
import com.bravador.app.views.log_list;
import com.bravador.app.views.login;
import com.bravador.app.views.report_list;
import com.bravador.app.views.sensor_list;
import com.bravador.app.views.shelf_life;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend_stub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, sidebar, site choice, logout and the backend's auth answers (100, 160, backup URL). */
public class AuthTest extends AppTestBase {

    /**
     * Takes one intent off the queue, so each call consumes it; "" when nothing was started.
     */
    private String started_class() {
        Intent intent = next_started();
        return intent == null ? "" : intent.getComponent().getClassName();
    }

    /**
     * One entry for each request of method m, in the order received, such as "main:160" then
     * "backup:1" for a call that moved to the backup URL and succeeded there.
     */
    private List<String> codes(String m) {
        List<String> codes = new ArrayList<>();
        for (BackendStub.Request r : backend.received(m)) codes.add((r.backup ? "backup:" : "main:") + r.result_code);
        return codes;
    }

    @Test
    public void login_page_opens_dashboard_and_stores_profile() {
        login page = Robolectric.buildActivity(login.class).setup().get();
        // Drops the intents from the login screen's own start, so only what the login causes is
        // checked below.
        clear_started();

        // The user logs in by email here; success comes back as the text "true".
        assertEquals("true", bridge(page).js_login("", USER_EMAIL, PASSWORD));

        Database db = db();
        assertTrue(db.getAuthStatus());
        assertEquals(USER_ID, db.getSetting("user_id"));
        assertEquals("3", db.getSetting("industry_id"));
        assertEquals("Anna Berg", db.profile_info_get(USER_ID, "user_fullname"));
        assertEquals(USER_TAG_TOKEN, db.profile_info_get(USER_ID, "tag_token"));
        // The session key kept in the profile must match the authkey setting.
        assertEquals(db.getSetting("authkey"), db.profile_info_get(USER_ID, "session_key"));
        Intent next = next_started();
        assertEquals(dashboard.class.getName(), next.getComponent().getClassName());
        // With CLEAR_TASK the dashboard replaces the login screen in the task instead of stacking
        // on it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void wrong_password_or_empty_field_stays_on_login() {
        login page = Robolectric.buildActivity(login.class).setup().get();
        clear_started();

        // An empty password returns "" before any request is made.
        assertEquals("", bridge(page).js_login("", USER, ""));
        assertTrue(backend.received("auth-login").isEmpty());

        assertEquals("", bridge(page).js_login("", USER, "wrong"));
        // The wrong password reaches the backend, which answers 110; nothing is stored, nothing is
        // started and the page stays open.
        assertEquals("110", backend.last("auth-login").result_code);
        assertFalse(db().getAuthStatus());
        assertEquals("", started_class());
        assertFalse(page.isFinishing());
    }

    @Test
    public void sidebar_shows_user_opens_lists_and_switches_language() {
        assertTrue(login());
        dashboard view = Robolectric.buildActivity(dashboard.class).setup().get();
        NavigationView sidebar = view.findViewById(R.id.sidebar);
        assertEquals("Anna Berg", ((TextView) sidebar.getHeaderView(0).findViewById(R.id.sidebar_user_name)).getText().toString());
        assertTrue(((TextView) sidebar.getHeaderView(0).findViewById(R.id.sidebar_user_email)).getText().toString().endsWith("1.0"));
        Menu menu = sidebar.getMenu();
        assertTrue(menu.findItem(R.id.nav_shelf_life).isVisible());

        // The two arrays run in parallel: item i must open views[i], so they change together.
        int[] items = {R.id.nav_report_list, R.id.nav_shelf_life, R.id.nav_sensor_list, R.id.nav_calendar, R.id.nav_log_list};
        Class<?>[] views = {report_list.class, shelf_life.class, sensor_list.class, calendar_list.class, log_list.class};
        for (int i = 0; i < items.length; i++) {
            clear_started();
            // Calls the handler directly instead of tapping the drawer.
            view.onNavigationItemSelected(menu.findItem(items[i]));
            assertEquals(views[i].getName(), started_class());
        }

        // a screen opened since then has its own sidebar: the choice reloads this one
        dashboard other = Robolectric.buildActivity(dashboard.class).setup().get();
        clear_started();
        // The language choice finishes only the screen it was made on and starts a fresh
        // dashboard; the second dashboard stays open.
        view.onNavigationItemSelected(menu.findItem(R.id.nav_lang_de));
        assertTrue(view.isFinishing());
        assertFalse(other.isFinishing());
        Intent reload = next_started();
        assertEquals(dashboard.class.getName(), reload.getComponent().getClassName());
        // The reload intent is built into a new dashboard to show that German took effect and is
        // checked in its menu.
        dashboard reloaded = Robolectric.buildActivity(dashboard.class, reload).setup().get();
        assertEquals("de", reloaded.getResources().getConfiguration().getLocales().get(0).getLanguage());
        NavigationView reloaded_sidebar = reloaded.findViewById(R.id.sidebar);
        assertTrue(reloaded_sidebar.getMenu().findItem(R.id.nav_lang_de).isChecked());
    }

    @Test
    public void site_sheet_lists_sites_and_stores_choice() throws Exception {
        // This user has to choose a site, so the dashboard opens a dialog right away.
        assertTrue(login(USER_SITE, USER_SITE_PASSWORD));
        dashboard view = Robolectric.buildActivity(dashboard.class).setup().get();
        assertNotNull(ShadowDialog.getLatestDialog());
        Database db = db();
        // Runs the main looper until the site sync has stored both sites.
        assertTrue(wait_until(() -> db.sql_get("data_sites", "", "").size() == 2));

        // the page's site button
        bridge(view).trigger_activity("selectSite", "{}");
        LinearLayout sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottomSheetLayout);
        // after the sheet's texts: "all sites", then the sites by name
        int count = sheet.getChildCount();
        assertEquals(app.getString(R.string.lang_show_all_sites), ((Button) sheet.getChildAt(count - 3)).getText().toString());
        assertEquals("Site North", ((Button) sheet.getChildAt(count - 2)).getText().toString());
        Button south = (Button) sheet.getChildAt(count - 1);
        assertEquals("Site South", south.getText().toString());
        south.performClick();

        // The stored current_site is the id the data file gives Site South, and the sheet closes
        // after the choice.
        assertEquals("72", db.getSetting("current_site"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logout_from_sidebar_returns_to_login_with_data_wiped() throws Exception {
        assertTrue(login());
        dashboard view = Robolectric.buildActivity(dashboard.class).setup().get();
        Database db = db();
        // Waits until the dashboard's sync has stored locations, so the logout has data to wipe.
        assertTrue(wait_until(() -> !db.sql_get("data_locations", "", "").isEmpty()));
        clear_started();

        NavigationView sidebar = view.findViewById(R.id.sidebar);
        view.onNavigationItemSelected(sidebar.getMenu().findItem(R.id.nav_logout));

        Intent next = next_started();
        assertEquals(login.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout clears the auth status, the key, the profiles, the synced rows and the updates
        // row for 'init'.
        assertFalse(db.getAuthStatus());
        assertEquals("", db.getSetting("authkey"));
        assertTrue(db.sql_get("app_user_profiles", "", "").isEmpty());
        assertTrue(db.sql_get("data_locations", "", "").isEmpty());
        assertTrue(db.sql_get("updates", "table_name='init'", "").isEmpty());
    }

    @Test
    public void answer_160_is_retried_with_backend_time() {
        assertTrue(login());
        // Moving the backend clock an hour ahead puts the app's auth time out of range, and the
        // backend answers 160.
        backend.shift_clock(3600);

        Map<String, Object> answer = new network_request(app, db()).get("?m=data-site-list");

        assertEquals("1", answer.get("result"));
        // Main answers 160, the backup answers 160 too, and the next backup request succeeds.
        assertEquals(List.of("main:160", "backup:160", "backup:1"), codes("data-site-list"));
        // The time in the last request is within a minute of the backend's clock, so the app took
        // its time from the 160 answer.
        long sent_time = Long.parseLong(backend.last("data-site-list").query.get("auth[time]"));
        assertTrue(Math.abs(sent_time - backend.now()) < 60);
        assertTrue(db().getAuthStatus());
    }

    @Test
    public void answer_100_logs_out_and_notifies() {
        assertTrue(login());
        // After this the backend answers 100 for this user's session.
        backend.end_session(USER_ID);

        new network_request(app, db()).get("?m=data-site-list");

        assertFalse(db().getAuthStatus());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, titled with the auth-terminated text.
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.lang_alert_auth_terminated), shadowOf(posted.get(0)).getContentTitle().toString());
    }

    @Test
    public void dead_main_url_falls_back_to_backup() {
        assertTrue(login());
        // The main URL now answers 500; one request to the backup URL follows and succeeds.
        backend.fail_main(true);

        Map<String, Object> answer = new network_request(app, db()).get("?m=data-site-list");

        assertEquals("1", answer.get("result"));
        assertEquals(List.of("main:500", "backup:1"), codes("data-site-list"));
    }
}
