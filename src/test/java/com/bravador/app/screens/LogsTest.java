/*
 * Checks the log screens under Robolectric against the backend stub. After login the log list
 * syncs data_log and data_log_values, and the test reads them through the page bridge with the
 * page's own queries before opening log_details. The second test builds the details page's online
 * link through the bridge's js_url_get and js_url_hash_make and fetches it over HTTP. It checks
 * both the stub's reply and its refusal of a hash computed for another id.
 */
package com.bravador.app.screens;

import android.app.Activity;
import android.content.Intent;

import com.bravador.app.helpers.helper_webview;
import com.bravador.app.views.log_details;
import com.bravador.app.views.log_list;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Logs: view-log-list.html lists the logs synced from the stand-in, an entry opens
 * view-log-details.html with the log and its values, and a synced log's link to the backend.
 */
public class LogsTest extends ScreenTestBase {

    // Logs 9001 (Cold room, 2 values, 2 hours ago) and 9002 (Entrance, yesterday)
    @Test
    public void log_list_shows_synced_logs_and_their_details() throws Exception {
        assertTrue(login());
        log_list list = Robolectric.buildActivity(log_list.class).setup().get();
        assertEquals("file:///android_asset/html/view-log-list.html", loaded(list));
        assert_page_file(loaded(list), "function list_search(", "function list_search_init(",
                "app_data(\"data_log\", \"id>0\", \"order by cast(time as integer) desc, id desc\")", "app_open(\"log_details\", {log_local_id: String(id)})");
        // The wait is on the two value rows of log 9001, server ids 90011 and 90012, so the data
        // is complete before the list is read.
        wait_for("log sync", () -> db().sql_excists("data_log_values", "count(*)", "server_id in ('90011', '90012')").equals("2"));

        helper_webview.JavascriptConnections page = page(list);
        String rows = page.js_data_get("data_log", "id>0", "order by cast(time as integer) desc, id desc", "");
        // Ordered by time descending, Cold room (two hours old) comes before yesterday's Entrance,
        // so row 0 is log 9001.
        assertEquals(List.of("Cold room", "Entrance"), column(rows, "location"));
        String log_id = column(rows, "id").get(0);

        clear_started();
        // The trigger passes the local id, not the server id, as log_local_id.
        page.trigger_activity("log_details", json("log_local_id", log_id));
        Intent intent = started(log_details.class);
        assertNotNull("log_details not started", intent);
        log_details details = Robolectric.buildActivity(log_details.class, intent).setup().get();
        assertEquals("file:///android_asset/html/view-log-details.html", loaded(details));
        assert_page_file(loaded(details), "app_data(\"data_log\", \"id=?\", \"\", [id])", "app_data(\"data_log_values\", \"parent_id=?\", \"order by id\", [id])");
        // The details title ends with the log's server id, #9001.
        assertTrue(details.getTitle().toString().endsWith("#9001"));

        helper_webview.JavascriptConnections details_page = page(details);
        String id = details_page.js_extra_get("log_local_id");
        assertEquals(List.of("Anna Berg"), column(details_page.js_data_get("data_log", "id=?", "", "[" + id + "]"), "user_name"));
        String values = details_page.js_data_get("data_log_values", "parent_id=?", "order by id", "[" + id + "]");
        // Values come back in id order, the order the page lists them.
        assertEquals(List.of("Remarks", "Boxes counted"), column(values, "field_name"));
        assertEquals(List.of("All fine", "12"), column(values, "value"));
    }

    // The details page's "open online" link of log 9001: the stand-in answers the URL the page makes
    // with the log's page, and refuses a hash made for another id
    @Test
    public void online_link_opens_the_log_and_a_wrong_hash_is_refused() throws Exception {
        assertTrue(login());
        // The fragment is the page's link expression, which the next lines repeat by hand with id
        // 9001.
        assert_page_file("html/view-log-details.html", "app_bridge.js_url_get(\"?m=log-view&id=\" + server_id + \"&hash=\" + app_bridge.js_url_hash_make(server_id))");
        // A bare Activity is enough here, since only the bridge's URL and hash helpers are used.
        helper_webview.JavascriptConnections page = bridge(Robolectric.buildActivity(Activity.class).setup().get());

        HttpURLConnection online = (HttpURLConnection) new URL(page.js_url_get("?m=log-view&id=9001&hash=" + page.js_url_hash_make("9001"))).openConnection();
        String html = new String(online.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The stub serves the log page as UTF-8 HTML.
        assertEquals("text/html; charset=utf-8", online.getContentType());
        assertTrue(html, html.contains("<h1>Cold room</h1>") && html.contains("<dt>Remarks</dt><dd>All fine</dd>"));

        // This pairs id 9002 with the hash made for 9001, and the stub records 403 for that
        // log-view request.
        new URL(page.js_url_get("?m=log-view&id=9002&hash=" + page.js_url_hash_make("9001"))).openStream().close();
        assertEquals("403", backend.last("log-view").result_code);
    }
}
