/*
 * Drives the report screens end to end under Robolectric against the backend stub. A location is
 * first synced with sync_locations, then report_fill is built from an intent carrying the location
 * or an NFC tag. The page's trigger_activity("report_done", ...) finishes the fill and starts
 * report_done, whose intent open_done() picks up. open_fill() clears the started-intent record
 * first, so open_done() finds the report_done started by that fill and not an older one. Uploads
 * run in the background, so tests use wait_for until the row's pending flag reads "0" and then
 * check what the stub received. Gate requests, routing of unknown and user tags, and file picking
 * through a test content provider are covered too.
 */
package com.bravador.app.reports;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.network_request;
import com.bravador.app.views.register_tag;
import com.bravador.app.views.report_done;
import com.bravador.app.views.report_fill;
import com.bravador.app.views.report_list;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend_stub.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report jobs: report list -> report fill (from a location or an NFC tag) -> report done ->
 * send_log upload, with the gate request and the file attach of the fill page.
 */
public class ReportsTest extends AppTestBase {

    // Check-in location 501 (template 301, type 1) with its auto-complete task 1001
    @Test
    public void checkin_goes_straight_to_report_done_and_is_uploaded() throws Exception {
        // Login first: the location sync and every upload below need the session.
        assertTrue(login());
        String location_id = synced_location("501");
        // With the permissions granted and GPS enabled, report_fill asks for location updates that
        // are stored with the log.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location_manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // A check-in template needs no input, so the fill screen finishes at once and starts
        // report_done itself.
        report_fill fill = open_fill(new Intent(app, report_fill.class).putExtra("location_local_id", location_id));
        assertTrue(fill.isFinishing());
        report_done done = open_done();
        assertEquals("checkin", page(done).js_extra_get("action_name"));

        String log_id = db().sql_excists("data_log", "id", "location_id='501'");
        // The pattern "|0" matches only "" or "0", so this asserts that time_end holds a real end
        // time.
        assertFalse(db().sql_excists("data_log", "time_end", "id=" + log_id).matches("|0"));
        // The auto-complete task 1001 is linked to the new log through log_id.
        assertEquals(log_id, db().sql_excists("data_calendar", "log_id", "server_id='1001'"));

        // the GPS fix of the report is stored with the log
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered on the main looper; idling it runs the listener before the database
        // is read.
        shadowOf(location_manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("52.52", db().sql_excists("data_log", "gps_latitude", "id=" + log_id));
        // The fix is also queued in data_log_locations with sync_pending=1 for its own upload.
        assertEquals("13.405", db().sql_excists("data_log_locations", "longitude", "parent_id='" + log_id + "' and sync_pending=1"));

        // send_log uploads the log, then the completed task with the log's server id
        wait_for("task upload", () -> db().sql_excists("data_calendar", "sync_pending", "server_id='1001'").equals("0"));
        BackendStub.Request saved = backend.last("data-log-save");
        assertEquals("501", saved.get("location_id"));
        String log_server_id = db().sql_excists("data_log", "server_id", "id=" + log_id);
        assertEquals(log_server_id, backend.last("data-task-save").get("log_server_id"));
        assertEquals("1001", backend.last("data-task-save").get("server_id"));
    }

    // Report template 302 (type 2): a text value and a file, stored, uploaded, server ids written back
    @Test
    public void report_values_and_file_are_stored_and_uploaded() throws Exception {
        assertTrue(login());
        String location_id = synced_location("502");
        report_fill fill = open_fill(new Intent(app, report_fill.class).putExtra("location_local_id", location_id));
        // A report template of type 2 keeps the fill page open and loads its HTML.
        assertEquals("file:///android_asset/html/view-report-fill.html", shadowOf(webview(fill)).getLastLoadedUrl());
        helper_webview.JavascriptConnections page = page(fill);
        assertEquals(location_id, page.js_extra_get("location_local_id"));

        File document = new File(app.getFilesDir(), "delivery-note.pdf");
        Files.write(document.toPath(), "PDF-CONTENT".getBytes(StandardCharsets.UTF_8));
        // The form as the page posts it: a list of fields with id, name, type and value, where the
        // upload field's value is the local file path.
        String post_data = "[{\"id\":\"3201\",\"name\":\"Remarks\",\"type\":\"text\",\"value\":\"All fine\"},"
                + "{\"id\":\"3212\",\"name\":\"Document\",\"type\":\"upload\",\"value\":\"" + document.getAbsolutePath() + "\"}]";
        page.trigger_activity("report_done", send_json(location_id, "", post_data));
        assertTrue(fill.isFinishing());
        report_done done = open_done();
        assertEquals("report-saved", page(done).js_extra_get("action_name"));

        String log_id = db().sql_excists("data_log", "id", "location_id='502'");
        assertEquals("All fine", db().sql_excists("data_log_values", "value", "parent_id='" + log_id + "' and field_id='3201'"));
        String file_value = "parent_id='" + log_id + "' and field_id='3212'";
        // Until the file is sent, the upload field stores the placeholder WAITING_UPLOAD_FILE
        // instead of the path.
        assertEquals("WAITING_UPLOAD_FILE", db().sql_excists("data_log_values", "value", file_value));

        // Once upload_pending reads "0", the stub holds the file's bytes and the log_value_id it
        // got equals the value's server id.
        wait_for("file upload", () -> db().sql_excists("data_log_values", "upload_pending", file_value).equals("0"));
        BackendStub.Request upload = backend.last("data-log-upload");
        assertEquals("PDF-CONTENT", new String(upload.file, StandardCharsets.UTF_8));
        assertEquals(db().sql_excists("data_log_values", "server_id", file_value), upload.query.get("log_value_id"));
        String log_server_id = db().sql_excists("data_log", "server_id", "id=" + log_id);
        // The value's server_parent_id is filled with the log's server id once the log itself is
        // uploaded.
        assertEquals(log_server_id, db().sql_excists("data_log_values", "server_parent_id", file_value));
        assertEquals("0", db().sql_excists("data_log", "sync_pending", "id=" + log_id));

        // a form and a file in one request reach the backend together
        String upload_path = "?m=data-log-upload&log_value_id=" + upload.query.get("log_value_id");
        // network_request.get with a JSON form and a file path sends both in one request, and the
        // stub sees the note field and the file together.
        assertEquals("1", new network_request(app, db()).get(upload_path, "{\"note\":\"page 2\"}", document.getAbsolutePath()).get("result"));
        assertEquals("page 2", backend.last("data-log-upload").get("note"));
        assertEquals("PDF-CONTENT", new String(backend.last("data-log-upload").file, StandardCharsets.UTF_8));
        // the app's copy of an image is sent resized and removed
        File copy = new File(app.getFilesDir(), "BRAVADOR_COPY_photo.png");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("1", new network_request(app, db()).get(upload_path, "", copy.getAbsolutePath()).get("result"));
        assertFalse(copy.exists());
    }

    // Timer template 303 (type 3): the first report starts a log, the second finishes the same log
    @Test
    public void timer_starts_then_finishes_the_same_log() throws Exception {
        assertTrue(login());
        String location_id = synced_location("503");
        Intent fill_intent = new Intent(app, report_fill.class).putExtra("location_local_id", location_id);

        // The first fill of the timer location has no running log, so its report starts one.
        helper_webview.JavascriptConnections start_page = page(open_fill(fill_intent));
        assertEquals("", start_page.js_extra_get("running_log_id"));
        start_page.trigger_activity("report_done", send_json(location_id, "",
                "[{\"id\":\"3301\",\"name\":\"Cleaning agent\",\"type\":\"text\",\"value\":\"Citrus\"}]"));
        assertEquals("timer-started", page(open_done()).js_extra_get("action_name"));
        String log_id = db().sql_excists("data_log", "id", "location_id='503'");
        // time_end stays "0" while the timer log is running.
        assertEquals("0", db().sql_excists("data_log", "time_end", "id=" + log_id));

        // The second fill of the same location finds the open log and passes its id to the page.
        helper_webview.JavascriptConnections finish_page = page(open_fill(fill_intent));
        assertEquals(log_id, finish_page.js_extra_get("running_log_id"));
        finish_page.trigger_activity("report_done", send_json(location_id, log_id,
                "[{\"id\":\"3302\",\"name\":\"Done properly\",\"type\":\"checkbox\",\"value\":\"1\"}]"));
        assertEquals("timer-finished", page(open_done()).js_extra_get("action_name"));

        // Finishing reuses the log: there is still one log for the location, it now has an end
        // time, and it holds both reports' values.
        assertEquals("1", db().sql_excists("data_log", "count(*)", "location_id='503'"));
        assertFalse(db().sql_excists("data_log", "time_end", "id=" + log_id).matches("|0"));
        assertEquals("2", db().sql_excists("data_log_values", "count(*)", "parent_id='" + log_id + "'"));
    }

    // Tag 04B10000000502 is location 502's: the backend names it, its report opens with the tag's reading
    @Test
    public void nfc_tag_opens_its_locations_report() throws Exception {
        assertTrue(login());
        // record payload: humidity 0x64 (50 %), temperature 0x1580 (21.5 °C), pressure 0xC350 (1000 hPa)
        byte[] payload = {0x03, 0x64, 0x15, (byte) 0x80, (byte) 0xC3, 0x50};
        // The tag id bytes become the upper-case hex string the backend knows as location 502's
        // tag.
        report_fill fill = open_fill(nfc_intent(new byte[]{0x04, (byte) 0xB1, 0, 0, 0, 0x05, 0x02}, payload));

        helper_webview.JavascriptConnections page = page(fill);
        assertEquals("04B10000000502", page.js_extra_get("tag_id"));
        // The readings from the record are handed to the page as text with one decimal, e.g.
        // "50.0".
        assertEquals("21.5", page.js_extra_get("tag_temperature"));
        assertEquals("50.0", page.js_extra_get("tag_humidity"));
        assertEquals("1000.0", page.js_extra_get("tag_pressure"));
        assertEquals(db().sql_excists("data_locations", "id", "server_id='502'"), page.js_extra_get("location_local_id"));
        assertEquals("file:///android_asset/html/view-report-fill.html", shadowOf(webview(fill)).getLastLoadedUrl());
    }

    // An unknown tag (5006) opens register tag, and the report screen stops there
    @Test
    public void unknown_nfc_tag_opens_register_tag() throws Exception {
        assertTrue(login());
        // Without a payload and with a tag no location owns, the fill screen routes to
        // register_tag instead.
        report_fill fill = open_fill(nfc_intent(new byte[]{0x04, 0x77, 0x66, 0x55}, null));

        Intent register = started(register_tag.class);
        assertNotNull(register);
        // register_tag receives the tag id as upper-case hex.
        assertEquals("04776655", register.getStringExtra("tag_id"));
        assertTrue(fill.isFinishing());
        // The fill screen finishes before its layout is set, so it has no webview, and no
        // report_done is started.
        assertNull(fill.findViewById(R.id.webview));
        assertNull(started(report_done.class));
    }

    // Offline, a tag that is a profile's tag token switches to that user
    @Test
    public void offline_user_tag_switches_user() throws Exception {
        assertTrue(login());
        // The second login makes the site user the current user, so the tag must switch back to
        // the first user.
        assertTrue(login(USER_SITE, USER_SITE_PASSWORD));
        assertEquals(USER_SITE_ID, db().getAuthUserId());
        // With the stub stopped, the tag can only be matched against the stored profiles.
        backend.stop();

        report_fill fill = open_fill(nfc_intent(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6}, null));
        assertTrue(fill.isFinishing());
        assertEquals(USER_ID, db().getAuthUserId());
        assertEquals(USER, db().getSetting("username"));
    }

    // The gate button of the report list asks first, then the backend is asked to open the gate
    @Test
    public void gate_request_reaches_the_backend() throws Exception {
        assertTrue(login());
        report_list list = Robolectric.buildActivity(report_list.class).setup().get();
        // 90001 is the gate button's menu item id; the click shows a confirmation dialog first.
        assertTrue(shadowOf(list).clickMenuItem(90001));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // No request is sent before the positive button is pressed.
        assertTrue(backend.received("gate-open").isEmpty());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // backend.await waits for the gate-open request the click sends in the background.
        wait_for("gate request", () -> backend.await("gate-open", 1, 10));
        assertEquals(USER_ID, backend.last("gate-open").user_id);
    }

    // A picked file whose name has no extension is copied and its path handed to the page
    @Test
    public void file_without_extension_reaches_the_page() throws Exception {
        assertTrue(login());
        String location_id = synced_location("502");
        report_fill fill = open_fill(new Intent(app, report_fill.class).putExtra("location_local_id", location_id));
        // "file_select" starts ACTION_GET_CONTENT for any type, limited to images and videos, with
        // request code 3.
        page(fill).trigger_activity("file_select", "{}");
        ShadowActivity.IntentForResult pick = shadowOf(fill).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(3, pick.requestCode);

        Uri picked = Uri.parse("content://" + PickedFiles.AUTHORITY + "/scan");
        // The provider answers the display-name query with "scan", and the stream registered with
        // the resolver supplies the bytes the copy reads.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("SCAN".getBytes(StandardCharsets.UTF_8)));
        // Feeds the picked URI back as the activity result, as the picker would.
        shadowOf(fill).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        String url = shadowOf(webview(fill)).getLastLoadedUrl();
        // The copied file's path is taken from the javascript URL loaded into the webview; 10 is
        // the length of "file_set('".
        String path = url.substring(url.indexOf("file_set('") + 10, url.indexOf("');"));
        // A name without an extension gives a copy named BRAVADOR_COPY_FILE_ with digits and
        // ".unknown".
        assertTrue(path, path.matches(".*/BRAVADOR_COPY_FILE_\\d+\\.unknown"));
        assertEquals("SCAN", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** The picker's answer for a document named "scan" (no extension). */
    public static class PickedFiles extends ContentProvider {
        static final String AUTHORITY = "com.bravador.app.test.picked";

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"scan"});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // helpers

    private String synced_location(String server_id) throws Exception {
        // Forces a full location sync, waits until the row with the given server id exists, and
        // returns its local id.
        new sync_locations(app, db(), false).init_force("", "");
        wait_for("locations", () -> !db().sql_excists("data_locations", "id", "server_id='" + server_id + "'").isEmpty());
        return db().sql_excists("data_locations", "id", "server_id='" + server_id + "'");
    }

    /**
     * Clears earlier started intents so open_done() later sees only what this fill started.
     */
    private report_fill open_fill(Intent intent) {
        clear_started();
        return Robolectric.buildActivity(report_fill.class, intent).setup().get();
    }

    /**
     * Builds report_done from the intent the fill started; the test fails if the fill started
     * none.
     */
    private report_done open_done() {
        Intent intent = started(report_done.class);
        assertNotNull("report_done not started", intent);
        return Robolectric.buildActivity(report_done.class, intent).setup().get();
    }

    /**
     * An NDEF discovery intent aimed at report_fill, with the tag's MIME type and id; a payload,
     * when given, goes in as one MIME record.
     */
    private Intent nfc_intent(byte[] tag_id, byte[] payload) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, report_fill.class)
                .setType("application/vnd.report-app.tag").putExtra(NfcAdapter.EXTRA_ID, tag_id);
        if (payload != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(NdefRecord.createMime("application/vnd.report-app.tag", payload))});
        }
        return intent;
    }

    /**
     * Builds the JSON that trigger_activity("report_done") takes; post_data is embedded as a
     * quoted JSON string, not a nested array, and finish_current is always "1".
     */
    private static String send_json(String location_id, String running_log_id, String post_data) {
        return "{\"location_local_id\":\"" + location_id + "\",\"running_log_id\":\"" + running_log_id + "\",\"finish_current\":\"1\","
                + "\"post_data\":" + org.json.JSONObject.quote(post_data) + "}";
    }
}
