/*
 * Plays Bluetooth LE tags and a GATT probe against Robolectric's shadows. advertise() hands a
 * built advertisement to every running scan callback, and the sensor list, temperature select and
 * fill screens are checked through their WebViews, the database and the backend's recorded
 * requests. Advertisement bytes are assembled from AD structures by record(), ad(), bytes() and
 * join(), and the last test feeds such records straight to BLEtag_init.scan_result to check each
 * decoding. Tests that need account data log in and sync sensors or locations first, and
 * bluetooth_on grants the permissions and enables the adapter before any screen starts scanning.
 */
package com.bravador.app.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bravador.app.AppTestBase;
import com.bravador.app.R;
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.background_helpers.sync_sensors;
import com.bravador.app.bluetooth.BLEtag;
import com.bravador.app.bluetooth.BLEtag_init;
import com.bravador.app.views.register_sensor;
import com.bravador.app.views.report_fill;
import com.bravador.app.views.report_temperature_select;
import com.bravador.app.views.sensor_list;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth sensors and probes (jobs 9 and 10): the LE scan of the sensor list and of the
 * temperature screen, the GATT readings of a connected probe, and the decoding of the tags'
 * advertisements. The scans and GATT run on Robolectric's shadows; the tests play the tags.
 */
public class BluetoothTest extends AppTestBase {

    // Sensor 505 of the data file: 0..7 °C, periodic and error reports on
    static final String SENSOR_MAC = "C4:7C:8D:6A:12:34";
    /**
     * Not one of the account's sensors.
     */
    static final String OTHER_MAC = "E0:00:00:00:00:01";
    /**
     * Used with the name "P125 0042", which on its own sets the manufacturer the tests expect for
     * a probe.
     */
    static final String PROBE_MAC = "E0:00:00:00:00:02";

    @Test
    public void scanned_known_sensor_reading_is_logged_and_sent() throws Exception {
        assertTrue(login());
        BluetoothAdapter adapter = bluetooth_on();
        synced_sensors();
        // The sensor list starts a scan on setup; advertise asserts that one is running.
        Robolectric.buildActivity(sensor_list.class).setup();

        // 12.5 °C is above the sensor's range: stored as an error and sent at once
        advertise(adapter, SENSOR_MAC, null, ruuvi_record(12, 50));
        // The out-of-range reading is stored for this mac with error '1'.
        assertEquals("12.5", db().sql_excists("data_sensors_log", "temperature", "sensor_mac='" + SENSOR_MAC + "' and error='1'"));
        // The upload runs on another thread, so the test waits for one data-sensor-log-save
        // request at the backend.
        wait_for("sensor log upload", () -> backend.await("data-sensor-log-save", 1, 10));
        assertEquals(SENSOR_MAC, backend.last("data-sensor-log-save").get("sensor_mac"));
        assertEquals("12.5", backend.last("data-sensor-log-save").get("temperature"));
    }

    @Test
    public void sensor_list_shows_known_sensors_only_in_mode_0_and_all_in_mode_1_where_others_open_register_sensor() throws Exception {
        assertTrue(login());
        BluetoothAdapter adapter = bluetooth_on();
        synced_sensors();
        sensor_list list = Robolectric.buildActivity(sensor_list.class).setup().get();
        WebView webview = list.findViewById(R.id.webview);

        // In mode 0 only the account's sensors are pushed, so the unknown mac leaves no
        // sensors_list_push call.
        advertise(adapter, OTHER_MAC, null, ruuvi_record(4, 0));
        assertFalse(String.valueOf(shadowOf(webview).getLastLoadedUrl()).contains("sensors_list_push"));
        advertise(adapter, SENSOR_MAC, null, ruuvi_record(4, 0));
        assertTrue(shadowOf(webview).getLastLoadedUrl().startsWith("javascript:try{sensors_list_push(\"" + SENSOR_MAC + "\", "));
        // the page keeps the pushed tags of the account's sensors, which it reads by table, shown by their number
        assert_page_file("html/view-sensor-list.html", "app_data(\"data_sensors\", \"\", \"\")", "if (known_only && !sensor) return;", "sensor.visible_id");
        // js_data_get with table data_sensors and empty filters returns the JSON array the page
        // reads.
        JSONObject known = new JSONArray(page(list).js_data_get("data_sensors", "", "", "")).getJSONObject(0);
        assertEquals(SENSOR_MAC, known.getString("sensor_mac"));
        assertFalse(known.getString("visible_id").isEmpty());

        // The menu item switches to mode 1 by calling the page's show and hide function; after
        // that any tag is pushed.
        shadowOf(list).clickMenuItem(R.id.action_display_hidden_sensors);
        assertEquals("javascript:try{sensors_list_show_hide_hidden();}catch(e){}", shadowOf(webview).getLastLoadedUrl());
        advertise(adapter, OTHER_MAC, null, ruuvi_record(4, 0));
        assertTrue(shadowOf(webview).getLastLoadedUrl().startsWith("javascript:try{sensors_list_push(\"" + OTHER_MAC + "\", "));

        // a tap on the row of a tag that is not the account's opens register sensor for its mac
        assert_page_file("html/view-sensor-list.html", "(sensor ? '' : ' onclick=\"register_open(' + index + ')\"')",
                "app_open(\"register_sensor\", {sensor_id: order[index]})");
        // Drops the earlier started activities, so started() finds the one from this call.
        clear_started();
        // Plays the page's app_open call for the unknown mac.
        page(list).trigger_activity("register_sensor", new JSONObject().put("sensor_id", OTHER_MAC).toString());
        Intent register = started(register_sensor.class);
        assertEquals(OTHER_MAC, register.getStringExtra("sensor_id"));
    }

    @Test
    public void scanned_probe_temperature_reaches_the_page_and_returns_to_the_fill_page() throws Exception {
        assertTrue(login());
        BluetoothAdapter adapter = bluetooth_on();
        new sync_locations(app, db(), false).init_force("", "");
        // Waits for location 502, since the fill screen is opened for its local id.
        wait_for("locations", () -> !db().sql_excists("data_locations", "id", "server_id='502'").isEmpty());
        String location_id = db().sql_excists("data_locations", "id", "server_id='502'");
        report_fill fill = Robolectric.buildActivity(report_fill.class, new Intent(app, report_fill.class).putExtra("location_local_id", location_id)).setup().get();

        page(fill).trigger_activity("report_temperature_select", "{\"location_local_id\":\"" + location_id + "\",\"field_id\":\"3206\"}");
        ShadowActivity.IntentForResult started = shadowOf(fill).getNextStartedActivityForResult();
        // Request code 7 routes the temperature back to field 3206.
        assertEquals(7, started.requestCode);
        report_temperature_select select = Robolectric.buildActivity(report_temperature_select.class, started.intent).setup().get();

        // A Comark probe advertises; the screen connects to it and subscribes to its measurements
        advertise(adapter, PROBE_MAC, "P125 0042", record());
        // The first GATT object made for the probe, from the screen's connection attempt.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(PROBE_MAC)).getBluetoothGatts().get(0);
        // Health Thermometer service 0x1809, its Temperature Measurement characteristic 0x2A1C and
        // the client configuration descriptor 0x2902, as the Bluetooth assigned numbers give them;
        // indicate is the characteristic's only property.
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid16("2a1c"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(uuid16("1809"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(measurement);
        // The service is added before notifyConnection, because the connection leads the screen to
        // discover services and subscribe.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(PROBE_MAC);
        // This holds only if the screen wrote the descriptor to subscribe to indications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, measurement.getDescriptor(uuid16("2902")).getValue());

        // 30.3 °C: mantissa 303, exponent -1
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, new byte[]{0x00, 0x2F, 0x01, 0x00, (byte) 0xFF});
        // The page update is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The JSON object reaches the page as one quoted JavaScript string, hence
        // JSONObject.quote.
        assertEquals("javascript:try{sensors_list_push(" + JSONObject.quote("{\"device\":\"" + PROBE_MAC + "\",\"temperature\":\"30.3\"}") + ");}catch(e){}",
                shadowOf(webview(select)).getLastLoadedUrl());

        // the user picks the probe on the page
        page(select).trigger_activity("return", "{\"temperature\":\"30.3\"}");
        // Picking a temperature ends the select screen.
        assertTrue(select.isFinishing());
        // Its result code and intent go to the fill screen, which sets the field's temperature.
        shadowOf(fill).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("javascript:try{temperature_set('30.3');}catch(e){}", shadowOf(webview(fill)).getLastLoadedUrl());
    }

    @Test
    public void BLEtag_init_decodes_the_tags_advertisements() throws Exception {
        // This device has no name, so only the record decides the decoding.
        BluetoothDevice device = bluetooth_on().getRemoteDevice(OTHER_MAC);

        // RuuviTag URL (Eddystone): 45.5 %, 21.5 °C, 1000 hPa; the ninth character is the tag's id
        BLEtag ruuvi = decode(device, record(ad(0x03, 0xAA, 0xFE), ad(0x16, join(bytes(0xAA, 0xFE, 0x10, 0xF8, 0x03), "ruu.vi/#AlsVgMNQA".getBytes(StandardCharsets.US_ASCII)))));
        // 0xAA 0xFE is the 16-bit service UUID 0xFEAA in little-endian order, and 0x10 marks a URL
        // frame.
        assertReadings(ruuvi, 21.5, 45.5, 1000.0);

        // THERMSmart: (0x305A - 0x3000) / 20
        BLEtag thermsmart = decode(device, record(ad(0xFF, bytes(0x42, 0x48, 0, 0, 0, 0, 0, 0, 0, 0, 0x5A, 0x30))));
        // The last two bytes read little-endian give 0x305A; 0x305A - 0x3000 = 90, and 90 / 20 =
        // 4.5.
        assertEquals("THERMSmart", thermsmart.getManufacturer());
        assertEquals(4.5, thermsmart.getTemperature(), 0);

        // Minew (service 0xFFE1): 8.8 fixed point at record bytes 14 to 17
        BLEtag minew = decode(device, record(ad(0x03, 0xE1, 0xFF), ad(0x16, bytes(0xE1, 0xFF, 0xA1, 0x01, 0x64, 0x17, 0x80, 0x37, 0x80, 1, 2, 3, 4, 5, 6))));
        assertEquals("Minew", minew.getManufacturer());
        // Counting from the flags at bytes 0 to 2, the service list takes bytes 3 to 6 and the
        // service data header bytes 7 and 8. So bytes 14 and 15 are 0x17 0x80, 23 + 128/256 =
        // 23.5, and bytes 16 and 17 are 0x37 0x80, 55.5; there is no pressure, so it reads 0.
        assertReadings(minew, 23.5, 55.5, 0);

        // company id 0xFFE1: voltage byte 13, hundredths little-endian at 14 and 16
        BLEtag bravador = decode(device, record(ad(0xFF, bytes(0xE1, 0xFF, 0, 0, 0, 0, 0, 0, 30, 0x0A, 0x09, 0xC0, 0x12))));
        assertEquals("Bravador", bravador.getManufacturer());
        // The company id sits at record bytes 5 and 6, so byte 13 is 30, the voltage. Bytes 14 and
        // 15 give 0x090A = 2314 hundredths, expected as 23.1, and bytes 16 and 17 give 0x12C0 =
        // 4800, which is 48.0.
        assertReadings(bravador, 23.1, 48.0, 0);
        assertEquals(30.0, bravador.getVoltage(), 0);

        // function 6: 16 encrypted bytes between the 3-byte header and 7 trailing bytes
        byte[] plain = bytes(120, 0x84, 50, 0xC3, 0x50, 0x03, 0xE8, 0xFC, 0x18, 0, 0, 0x0B, 0xB8, 0, 0, 0);
        // The 16-byte plain block is one AES block, so ECB with no padding yields exactly the 16
        // bytes the header and trailer frame.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII), "AES"));
        BLEtag encrypted = decode(device, record(ad(0xFF, join(bytes(0x99, 0x04, 0x06), cipher.doFinal(plain), bytes(1, 2, 3, 4, 5, 6, 7)))));
        // The header is company id 0x0499 in little-endian order, as in ruuvi_record, followed by
        // function byte 0x06.
        assertReadings(encrypted, -4.5, 60.0, 1000.0);
        assertEquals(1.0, encrypted.getAccelX(), 0);
        assertEquals(-1.0, encrypted.getAccelY(), 0);
        assertEquals(3.0, encrypted.getVoltage(), 0);

        // a tag with nothing to decode reads 0, also after another tag on the same decoder
        assertEquals(0, decode(device, record()).getTemperature(), 0);
        // The same decoder first reads a 4.5 °C tag and then a name-only probe, which must read 0,
        // so no reading carries over from one result to the next.
        BLEtag_init decoder = new BLEtag_init(app);
        decoder.scan_result(device, -60, record(ad(0xFF, bytes(0x42, 0x48, 0, 0, 0, 0, 0, 0, 0, 0, 0x5A, 0x30))));
        BluetoothDevice probe = bluetooth_on().getRemoteDevice(PROBE_MAC);
        shadowOf(probe).setName("P125 0042");
        // The record holds only the flags; the device name set just above gives the manufacturer.
        BLEtag comark = decoder.scan_result(probe, -60, record());
        assertEquals("Comark", comark.getManufacturer());
        assertEquals(0, comark.getTemperature(), 0);
    }

    // helpers

    private BluetoothAdapter bluetooth_on() {
        // Location permissions for the older scan checks, BLUETOOTH_SCAN and BLUETOOTH_CONNECT for
        // the newer ones, plus the camera.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Enabled through the shadow, so the adapter reports itself on to the screens.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private void synced_sensors() throws Exception {
        // The sync runs on another thread; the wait ends once SENSOR_MAC's row is stored.
        new sync_sensors(app, db(), false).init_force();
        wait_for("sensors", () -> !db().sql_excists("data_sensors", "id", "sensor_mac='" + SENSOR_MAC + "'").isEmpty());
    }

    // What the LE scanner does with an advertisement: each running scan gets it
    private static void advertise(BluetoothAdapter adapter, String mac, String name, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (name != null) shadowOf(device).setName(name);
        // Every result carries RSSI -60 and timestamp 0; parseFromBytes splits the record into its
        // AD structures.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        // A copy, so a callback that starts or stops a scan while handling the result does not
        // change the list being walked.
        ArrayList<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertFalse("no scan running", callbacks.isEmpty());
        for (ScanCallback callback : callbacks) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private BLEtag decode(BluetoothDevice device, byte[] record) {
        // A fresh decoder per call, so cases share no decoder state except where the test reuses
        // one on purpose.
        return new BLEtag_init(app).scan_result(device, -60, record);
    }

    private static void assertReadings(BLEtag tag, double temperature, double humidity, double pressure) {
        // A delta of 0 demands exact doubles.
        assertEquals(temperature, tag.getTemperature(), 0);
        assertEquals(humidity, tag.getHumidity(), 0);
        assertEquals(pressure, tag.getPressure(), 0);
    }

    // RuuviTag RAWv1 manufacturer data (company 0x0499): 45 %, the temperature, 1000 hPa, 3.0 V
    private static byte[] ruuvi_record(int whole, int hundredths) {
        // After format byte 0x03, 90 is humidity in half percent, 45 %. Whole degrees and
        // hundredths follow, so (12, 50) reads 12.5 and (4, 0) reads 4.0. 0xC350 is 50000 on top
        // of the format's 50000 Pa offset, giving 1000 hPa; then come six zero acceleration bytes
        // and 0x0BB8 = 3000 mV.
        return record(ad(0xFF, bytes(0x99, 0x04, 0x03, 90, whole, hundredths, 0xC3, 0x50, 0, 0, 0, 0, 0, 0, 0x0B, 0xB8)));
    }

    // An advertisement: the flags, then the structures
    private static byte[] record(byte[]... structures) {
        // The flags structure 02 01 06 is length 2, type 0x01 and value 0x06, for general
        // discoverable with no classic Bluetooth; it comes before the rest.
        return join(bytes(0x02, 0x01, 0x06), join(structures));
    }

    private static byte[] ad(int type, int... data) {
        return ad(type, bytes(data));
    }

    private static byte[] ad(int type, byte[] data) {
        // The length byte counts the type byte plus the data, so data up to 254 bytes fits; above
        // that, the cast in bytes() keeps only the low 8 bits of the length.
        return join(bytes(data.length + 1, type), data);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // (byte) keeps the low 8 bits, so 0xFF becomes -1 and values above 0x7F can be written as
        // plain ints.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Concatenates in argument order; no parts gives an empty array, so record() with no
        // structures is just the flags.
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static UUID uuid16(String short_uuid) {
        // Puts a 16-bit assigned number into the Bluetooth base UUID.
        return UUID.fromString("0000" + short_uuid + "-0000-1000-8000-00805f9b34fb");
    }
}
