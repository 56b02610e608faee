/*
 * Follows a barcode scan from the report fill screen through report_barcode_scan and back, with
 * the backend's locations and barcodes synced first. The fill page's trigger_activity call starts
 * the scanner for a result. open_scan grants permissions and resumes the scanner so its camera
 * source exists, and detect hands it a barcode through the detector's processor. The scanner's
 * result intent then goes to the fill screen through receiveResult, and the JavaScript the fill
 * screen loads into its WebView is checked. One test covers a known barcode, the other an unknown
 * one with a list to choose from.
 */
package com.bravador.app.devices;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.util.SparseArray;

import com.bravador.app.AppTestBase;
import com.bravador.app.background_helpers.sync_barcodes;
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.barcode.report_barcode_scan;
import com.bravador.app.barcode.ui.camera.CameraSource;
import com.bravador.app.views.report_fill;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Barcode scan (job 9): report fill -> report_barcode_scan (request code 4) -> a barcode seen by
 * the camera -> the result back on the fill page. Without Play services the vision detector finds
 * nothing, so the tests hand the barcode to the detector's processor, as the detector does.
 */
public class BarcodeScanTest extends AppTestBase {

    // Field 3207 of template 302 (location 502) has the barcode "Milk 1l", code M01
    @Test
    public void known_barcode_returns_name_code_and_barcode_to_the_fill_page() throws Exception {
        assertTrue(login());
        String location_id = synced_barcodes();
        // Opened for the local id of location 502, as the fill screen takes it.
        report_fill fill = Robolectric.buildActivity(report_fill.class, new Intent(app, report_fill.class).putExtra("location_local_id", location_id)).setup().get();

        // the fill page opens the scanner for the field
        page(fill).trigger_activity("report_barcode_scan", "{\"location_local_id\":\"" + location_id + "\",\"field_id\":\"3207\",\"display_select\":\"\"}");
        // Started for a result; request code 4 is what routes the answer back to the barcode
        // field.
        ShadowActivity.IntentForResult started = shadowOf(fill).getNextStartedActivityForResult();
        assertEquals(report_barcode_scan.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);

        report_barcode_scan scan = open_scan(started.intent);
        // The code that synced_barcodes waits for, so it is known.
        detect(scan, "4001234567890");

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("Milk 1l", result.getStringExtra("barcode_name"));
        assertEquals("M01", result.getStringExtra("barcode_code"));
        assertEquals("4001234567890", result.getStringExtra("barcode_barcode"));
        // The field id from the page's JSON travels through the scanner and back, so the fill
        // screen knows which field to set.
        assertEquals("3207", result.getStringExtra("template_field_id"));

        shadowOf(fill).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:try{barcode_set('Milk 1l \\u0028M01\\u0029');}catch(e){}", shadowOf(webview(fill)).getLastLoadedUrl());
    }

    // With display_select set an unknown code is reported on the scan page; the page's "choose from
    // list" returns select with the barcode's values empty, and the fill page opens its list
    @Test
    public void unknown_barcode_with_display_select_stays_then_choose_from_list_reaches_the_fill_page() throws Exception {
        assertTrue(login());
        String location_id = synced_barcodes();
        report_fill fill = Robolectric.buildActivity(report_fill.class, new Intent(app, report_fill.class).putExtra("location_local_id", location_id)).setup().get();
        // display_select "1" turns on the choose-from-list path for an unknown barcode.
        page(fill).trigger_activity("report_barcode_scan", "{\"location_local_id\":\"" + location_id + "\",\"field_id\":\"3207\",\"display_select\":\"1\"}");
        ShadowActivity.IntentForResult started = shadowOf(fill).getNextStartedActivityForResult();
        report_barcode_scan scan = open_scan(started.intent);

        detect(scan, "999000111");
        // The page call for the unknown code is only seen after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The scanner stays open, so the user can pick an action on the page.
        assertFalse(scan.isFinishing());
        assertEquals("javascript:barcode_discovered(\"999000111\", 'not-found');", shadowOf(webview(scan)).getLastLoadedUrl());

        // The page file must hold the button that calls scan_return('select') and the app_open
        // call with empty barcode values, which the next line plays.
        assert_page_file("html/view-report-barcode.html", "onclick=\"scan_return('select')\"",
                "app_open(\"return\", {result_action: action, barcode_name: \"\", barcode_code: \"\", barcode_barcode: \"\"})");
        page(scan).trigger_activity("return", "{\"result_action\":\"select\",\"barcode_name\":\"\",\"barcode_code\":\"\",\"barcode_barcode\":\"\"}");
        assertTrue(scan.isFinishing());
        shadowOf(fill).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // An empty name, code and barcode with action select make the fill screen call
        // barcode_select() instead of barcode_set.
        assertEquals("javascript:try{barcode_select();}catch(e){}", shadowOf(webview(fill)).getLastLoadedUrl());
    }

    // helpers

    private String synced_barcodes() throws Exception {
        // Locations first, then the barcodes of template 302, both synced on other threads; the
        // wait ends once the barcode and location 502 are both stored.
        new sync_locations(app, db(), false).init_force("", "");
        new sync_barcodes(app, db(), false).init_force("302");
        wait_for("barcodes", () -> !db().sql_excists("data_barcodes", "id", "barcode='4001234567890'").isEmpty()
                && !db().sql_excists("data_locations", "id", "server_id='502'").isEmpty());
        // Local id of location 502 as text, which the fill screen takes as location_local_id.
        return db().sql_excists("data_locations", "id", "server_id='502'");
    }

    // The first start, before the permissions are granted in the system's prompt; the screen then resumes
    private report_barcode_scan open_scan(Intent intent) {
        // setup() runs create, start and resume before any permission is granted.
        ActivityController<report_barcode_scan> scan = Robolectric.buildActivity(report_barcode_scan.class, intent).setup();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Pausing and resuming after the grant runs the resume path again with the permissions in
        // place; detect needs the camera source that path leaves.
        return scan.pause().resume().get();
    }

    // The detector's part: the barcode found in a frame goes to the processor the screen set
    @SuppressWarnings("unchecked")
    private static void detect(report_barcode_scan scan, String raw_value) throws Exception {
        // Read by reflection because the fields are private; a null source means the scanner never
        // reached the camera path.
        CameraSource source = ReflectionHelpers.getField(scan, "mCameraSource");
        assertNotNull("no camera source", source);
        Detector<Barcode> detector = ReflectionHelpers.getField(source, "detector");
        Detector.Processor<Barcode> processor = null;
        // The processor field of Detector is found by type, not name; if several fields matched,
        // the last one read would win.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        assertNotNull("no processor on the detector", processor);

        Barcode barcode = new Barcode();
        barcode.rawValue = raw_value;
        barcode.displayValue = raw_value;
        // Corner points give the barcode a box of 80 by 30 pixels.
        barcode.cornerPoints = new Point[]{new Point(10, 10), new Point(90, 10), new Point(90, 40), new Point(10, 40)};
        SparseArray<Barcode> items = new SparseArray<>();
        items.append(1, barcode);
        // Key 1 in the SparseArray is the barcode's tracking id; the last argument says the
        // detector is operational.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }
}
