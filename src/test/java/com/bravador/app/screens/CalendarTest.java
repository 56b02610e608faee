/*
 * Drives the calendar screens under Robolectric against the backend stub from AppTestBase. After
 * login, calendar syncs fill data_calendar. Each test then opens an activity, checks the asset
 * page it loaded, and reads rows through the page's JavascriptConnections bridge using the same
 * queries the page's script runs. The day list test picks tomorrow in the date dialog and checks
 * that reload broadcasts reach a second list. The task tests follow calendar_task into report_fill
 * and back, and both call synced_task after login.
 */
package com.bravador.app.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravador.app.R;
import com.bravador.app.background_helpers.sync_calendar;
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.views.calendar_list;
import com.bravador.app.views.calendar_task;
import com.bravador.app.views.report_fill;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calendar: the day list of view-calendar-list.html (today's and a picked day's items from the
 * stand-in) and a task of view-calendar-task.html opening its report.
 */
public class CalendarTest extends ScreenTestBase {

    // Today: tasks 1001, 1002 and round tour 1101; tomorrow 08:00: task 1003 "Clean fridge"
    @Test
    public void day_lists_its_tasks_and_a_picked_date_shows_its_own() throws Exception {
        assertTrue(login());
        // first_view keeps the controller so this activity can be paused and stopped later, once a
        // second list is open.
        ActivityController<calendar_list> first_view = Robolectric.buildActivity(calendar_list.class).setup();
        calendar_list calendar = first_view.get();
        // the sync's broadcast reloads the page once the items are stored
        wait_for("calendar sync", () -> loaded(calendar).contains("window.location.reload"));

        // With no date picked yet, day_names uses the page's initial view_date, which the asserted
        // names show to be today.
        List<String> today = day_names(page(calendar));
        assertTrue(today.toString(), today.containsAll(List.of("Morning check-in", "Cold room report", "Evening round")));
        assertFalse(today.contains("Clean fridge"));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The calendar menu action opens a DatePickerDialog, and getLatestDialog fetches it from
        // Robolectric's dialog shadow.
        shadowOf(calendar).clickMenuItem(R.id.action_calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so tomorrow's fields pass straight
        // through, even across a month or year end.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Clicking the positive button runs the dialog's date-set listener, as tapping OK would.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        // A new date reloads the list page file itself rather than making a javascript: call, so
        // the page re-reads its data.
        assertEquals("file:///android_asset/html/view-calendar-list.html", loaded(calendar));
        // The fragments are the parts of the page's refresh that day_names and the id lookup
        // repeat, so a change to the page's query shows up here.
        assert_page_file(loaded(calendar), "function refresh(", "cast(time_till as integer) >= ", "{calendar_local_id: String(id)}");

        helper_webview.JavascriptConnections page = page(calendar);
        List<String> next_day = day_names(page);
        assertTrue(next_day.contains("Clean fridge"));
        // Morning check-in and Evening round belong to today, so neither may fall in tomorrow's
        // window.
        assertFalse(next_day.contains("Morning check-in") || next_day.contains("Evening round"));
        // the picked day is asked for at the stand-in too
        assertTrue(backend.await("data-calendar-list", 2, 10000));
        // The date sent with the request is the page's view_date string unchanged.
        assertEquals(page.js_extra_get("view_date"), backend.last("data-calendar-list").query.get("date"));

        // a day view opened meanwhile still gets the reloads after the first one stops
        calendar_list second = Robolectric.buildActivity(calendar_list.class).setup().get();
        // Pausing and then stopping walks the first activity through the lifecycle a user leaving
        // it would.
        first_view.pause().stop();
        // Blanking the second page means the next check can pass only if this broadcast reloads
        // it.
        webview(second).loadUrl("about:blank");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(calendar_list.RECEIVER_INTENT));
        // Idling the main looper delivers the local broadcast and runs the reload it triggers
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded(second).contains("window.location.reload"));
    }

    // Task 1002 of location 502: its report opens with the location and the task
    @Test
    public void task_opens_its_report() throws Exception {
        assertTrue(login());
        // synced_task returns the local id of task 1002 once both syncs have stored it.
        String task_id = synced_task();

        calendar_task task = Robolectric.buildActivity(calendar_task.class,
                new Intent(app, calendar_task.class).putExtra("calendar_local_id", task_id)).setup().get();
        assertEquals("file:///android_asset/html/view-calendar-task.html", loaded(task));
        assert_page_file(loaded(task), "app_data(\"data_calendar\", \"id=?\", \"\", [id])", "app_data(\"data_locations\", \"server_id=?\", \"\", [task.location_id])",
                "app_open(\"report_fill\", {location_local_id: location_local_id, task_local_id: String(task.id)})");
        helper_webview.JavascriptConnections page = page(task);
        // Resolves the task's location the way the page does: the task's location_id is a server
        // id, which is looked up in data_locations by server_id to get the local id that
        // report_fill takes.
        String location_server_id = column(page.js_data_get("data_calendar", "id=?", "", "[" + page.js_extra_get("calendar_local_id") + "]"), "location_id").get(0);
        String location_id = column(page.js_data_get("data_locations", "server_id=?", "", "[" + location_server_id + "]"), "id").get(0);

        // clear_started empties the recorded started intents, so started() below finds the one
        // this trigger makes.
        clear_started();
        page.trigger_activity("report_fill", json("location_local_id", location_id, "task_local_id", task_id));
        Intent intent = started(report_fill.class);
        assertNotNull("report_fill not started", intent);
        report_fill fill = Robolectric.buildActivity(report_fill.class, intent).setup().get();
        assertEquals("file:///android_asset/html/view-report-fill.html", loaded(fill));
        // Both ids reach the report page as extras.
        assertEquals(location_id, page(fill).js_extra_get("location_local_id"));
        assertEquals(task_id, page(fill).js_extra_get("task_local_id"));
    }

    // Task 1002 opened from the fill page of its location (order_result): marked done, it comes back ticked
    @Test
    public void task_opened_from_the_fill_page_returns_ticked() throws Exception {
        assertTrue(login());
        String task_id = synced_task();
        // sql_excists returns the id column of the matching row, here the local id of location
        // 502.
        String location_id = db().sql_excists("data_locations", "id", "server_id='502'");
        report_fill fill = Robolectric.buildActivity(report_fill.class, new Intent(app, report_fill.class).putExtra("location_local_id", location_id)).setup().get();
        assert_page_file(loaded(fill), "app_open(\"calendar_task\", {calendar_local_id: String(id), order_result: \"1\"})");
        // order_result "1" makes the page ask for a result, so the open goes through a for-result
        // start.
        page(fill).trigger_activity("calendar_task", json("calendar_local_id", task_id, "order_result", "1"));
        ShadowActivity.IntentForResult started = shadowOf(fill).getNextStartedActivityForResult();
        // Request code 6 is the one report_fill uses; ShelfLifeTest's choose_product sees the same
        // code from shelf_life.
        assertEquals(6, started.requestCode);

        calendar_task task = Robolectric.buildActivity(calendar_task.class, started.intent).setup().get();
        assert_page_file(loaded(task), "var order_result = app_extra(\"order_result\") !== \"\";",
                "app_open(\"return\", {completed_task_id: String(task.id)})");
        assertEquals("1", page(task).js_extra_get("order_result"));
        // The return action finishes calendar_task and sets its result intent carrying
        // completed_task_id.
        page(task).trigger_activity("return", json("completed_task_id", task_id));
        assertTrue(task.isFinishing());
        // Robolectric does not route results itself, so the task's result is handed to fill by
        // hand.
        shadowOf(fill).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(task).getResultIntent());
        // The page's task_complete gets the id inside try/catch, so a page without that function
        // raises nothing.
        assertEquals("javascript:try{task_complete('" + task_id + "');}catch(e){}", loaded(fill));
    }

    // The names view-calendar-list.html lists for the page's view_date, by the page's own query
    private static List<String> day_names(helper_webview.JavascriptConnections page) throws Exception {
        // view_date is the start of the window, and the window ends 86400 later, a day in seconds.
        // The bindings [end, start, start] fill the three placeholders in order. An item counts if
        // it starts before the end and either starts inside the window or runs to or past its
        // start, so a round tour begun the evening before and lasting past midnight is listed.
        // Whole-day items come first, then items sorted by time and name.
        long start = Long.parseLong(page.js_extra_get("view_date"));
        long end = start + 86400;
        return column(page.js_data_get("", "select id, type, name, time, time_till, time_done, whole_day, location_id from data_calendar"
                + " where type in ('task', 'roundtour') and cast(time as integer) < ?"
                + " and (cast(time as integer) >= ? or cast(time_till as integer) >= ?)"
                + " order by cast(whole_day as integer) desc, cast(time as integer), name", "", "[" + end + "," + start + "," + start + "]"), "name");
    }

    // Location 502 and its task 1002, synced; the task's local id
    private String synced_task() throws Exception {
        // Locations sync before the calendar. The wait needs both location 502 and task 1002,
        // because sql_excists gives an empty string while a row is not yet stored.
        new sync_locations(app, db(), false).init_force("", "");
        new sync_calendar(app, db(), false).init_force("", "", "", "", "", "", "");
        wait_for("sync", () -> !db().sql_excists("data_locations", "id", "server_id='502'").isEmpty()
                && !db().sql_excists("data_calendar", "id", "server_id='1002'").isEmpty());
        String task_id = db().sql_excists("data_calendar", "id", "server_id='1002'");
        return task_id;
    }
}
