/*
 * Exercises the tag and sensor registration flows. register opens the form activity with the
 * scanned id and reads the next number and clients the page gets as extras. It then builds the
 * post_data a user's save would send and follows the page into the done activity, which stores the
 * registration at the backend stub. The two registering tests differ only in the activity pair,
 * the id key and whether the temperature range is posted. The third test checks that a missing or
 * empty id shows the 404 page and sends nothing.
 */
package com.bravador.app.screens;

import android.app.Activity;
import android.content.Intent;

import com.bravador.app.helpers.helper_webview;
import com.bravador.app.views.register_sensor;
import com.bravador.app.views.register_sensor_done;
import com.bravador.app.views.register_tag;
import com.bravador.app.views.register_tag_done;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import backend_stub.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Register tag and register sensor: the form page gets the stand-in's next number and clients,
 * saving opens the done screen, which stores the registration at the stand-in.
 */
public class RegisterTest extends ScreenTestBase {

    /**
     * A tag registers with its hex id, and the stored location keeps that id as tag_mac.
     */
    @Test
    public void registering_a_tag_stores_it_at_the_stand_in() throws Exception {
        assertTrue(login());
        Map<String, Object> location = register(register_tag.class, register_tag_done.class, "tag_id", "04C1D2E3F40001", "T-0507", "tag");
        assertEquals("04C1D2E3F40001", location.get("tag_mac"));
    }

    /**
     * The sensor's MAC goes into a separate sensors record, tied to the new location by id and
     * carrying the form's minimum temperature.
     */
    @Test
    public void registering_a_sensor_stores_it_at_the_stand_in() throws Exception {
        assertTrue(login());
        Map<String, Object> location = register(register_sensor.class, register_sensor_done.class, "sensor_id", "E1:22:33:44:55:66", "S-0507", "sensor");
        Map<String, Object> sensor = backend.list("sensors").get(backend.list("sensors").size() - 1);
        assertEquals(location.get("id"), sensor.get("id"));
        assertEquals("E1:22:33:44:55:66", sensor.get("sensor_mac"));
        assertEquals("1", sensor.get("sensor_type"));
        assertEquals("2", sensor.get("sensor_temperature_min"));
    }

    /**
     * A missing extra and an empty extra both count as no id.
     */
    @Test
    public void a_missing_id_shows_the_error_page() throws Exception {
        assertTrue(login());
        assertEquals("file:///android_asset/html/view-404.html", loaded(Robolectric.buildActivity(register_tag.class).setup().get()));
        assertEquals("file:///android_asset/html/view-404.html", loaded(Robolectric.buildActivity(register_sensor.class,
                new Intent(app, register_sensor.class).putExtra("sensor_id", "")).setup().get()));
        assertTrue(backend.received("data-register-tag").isEmpty() && backend.received("data-register-sensor").isEmpty());
    }

    // The form page as a user fills and saves it; the location the stand-in stored
    private Map<String, Object> register(Class<? extends Activity> form_view, Class<? extends Activity> done_view, String id_key,
                                         String id, String next_number, String what) throws Exception {
        Activity form = Robolectric.buildActivity(form_view, new Intent(app, form_view).putExtra(id_key, id)).setup().get();
        assertEquals("file:///android_asset/html/view-register-" + what + ".html", loaded(form));
        assert_page_file(loaded(form), "app_extra(\"next_number\")", "app_extra(\"last_client_id\")", "app_open(\"register_" + what + "_done\"",
                id_key + ": app_extra(\"" + id_key + "\")", "{input_name: name, value: values[name]}", "finish_current: \"1\"");
        helper_webview.JavascriptConnections page = page(form);
        // The stub hands out T-0507 or S-0507 as the next visible number, and the page gets it
        // unchanged.
        assertEquals(next_number, page.js_extra_get("next_number"));
        // clients is a JSON string holding a clients array; its first client must be the one named
        // by last_client_id.
        JSONObject client = new JSONObject(page.js_extra_get("clients")).getJSONArray("clients").getJSONObject(0);
        assertEquals(page.js_extra_get("last_client_id"), client.getString("id"));
        String site_id = client.getJSONArray("sites").getJSONObject(0).getString("id");
        String template_id = client.getJSONArray("templates").getJSONObject(0).getString("id");

        // Each name/value pair becomes one {input_name, value} object, the shape the page posts.
        // For a sensor the loop takes all 16 strings (8 fields). For a tag it stops 4 short,
        // leaving 6 fields without the temperatures.
        JSONArray post_data = new JSONArray();
        String[] values = {"number", next_number, "client_id", client.getString("id"), "site_id", site_id, "template_id", template_id,
                "facility", "Annex", "location", "Back door", "temperature_min", "2", "temperature_max", "8"};
        // the sensor form adds the temperature range to the tag form's fields
        for (int i = 0; i < (what.equals("sensor") ? values.length : values.length - 4); i += 2) post_data.put(new JSONObject().put("input_name", values[i]).put("value", values[i + 1]));
        clear_started();
        // finish_current "1" makes the form finish as the done screen starts.
        page.trigger_activity("register_" + what + "_done", json(id_key, page.js_extra_get(id_key), "post_data", post_data.toString(), "finish_current", "1"));
        assertTrue(form.isFinishing());
        Intent intent = started(done_view);
        assertNotNull(done_view.getSimpleName() + " not started", intent);

        // Setting up the done activity sends the save request built from post_data.
        Activity done = Robolectric.buildActivity(done_view, intent).setup().get();
        assertEquals("file:///android_asset/html/view-register-" + what + "-done.html", loaded(done));
        assert_page_file(loaded(done), "app_extra(\"post_data\")");
        BackendStub.Request saved = backend.last("data-register-" + what + "-save");
        assertEquals("Back door", saved.get("location"));
        // The newest location is the last one in the stub's list.
        Map<String, Object> location = backend.list("locations").get(backend.list("locations").size() - 1);
        assertEquals("Back door", location.get("location"));
        // The form's number is stored as tag_visible_id.
        assertEquals(next_number, location.get("tag_visible_id"));
        assertEquals(template_id, location.get("template_id"));
        assertEquals(site_id, location.get("site_id"));
        return location;
    }
}
