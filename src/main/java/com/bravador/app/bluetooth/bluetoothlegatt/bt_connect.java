package com.bravador.app.bluetooth.bluetoothlegatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.webkit.WebView;

import com.bravador.app.bluetooth.BLEtag_init;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Keeps a GATT connection to one Comark or Ebro probe and pushes each temperature the probe
 * notifies to the temperature page, as sensors_list_push with the probe's mac ("device") and
 * "temperature". The probes send the Temperature Measurement of the standard Health Thermometer
 * service, which is subscribed to once the services are discovered. onPause drops the connection,
 * onResume connects again, onDestroy closes it (a later onResume opens a new one).
 */
@SuppressLint("MissingPermission")
public class bt_connect {

    static final UUID HEALTH_THERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    static final UUID TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final WebView webview;
    private String mac;
    private BluetoothGatt gatt;
    // No readings are pushed while the screen is paused
    private volatile boolean paused = false;

    public bt_connect(Context context, WebView webview) {
        this.context = context;
        this.webview = webview;
    }

    /**
     * Connects to the probe with this mac; GATT answers come on a Bluetooth thread.
     */
    public void connect_to_device(String mac) {
        this.mac = mac;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) return;

        BluetoothDevice device = adapter.getRemoteDevice(mac);
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    public void onResume() {
        paused = false;
        if (gatt != null) {
            gatt.connect();
        } else if (mac != null) {
            connect_to_device(mac);
        }
    }

    public void onPause() {
        paused = true;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void onDestroy() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int new_state) {
            // The services are discovered again on each connection
            if (new_state == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;

            BluetoothGattService service = gatt.getService(HEALTH_THERMOMETER_SERVICE);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(TEMPERATURE_MEASUREMENT);
            if (characteristic == null) return;

            // Enable the updates locally and on the probe (indications or notifications, as the
            // characteristic offers)
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        // Android 13 and later
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
                temperature_push(value);
            }
        }

        // Before Android 13
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
                temperature_push(characteristic.getValue());
            }
        }
    };

    /**
     * Decodes a Temperature Measurement and sends it to the page on the UI thread. The value is a
     * flags byte (bit 0 set: Fahrenheit) and an IEEE-11073 32-bit float: 24-bit signed mantissa,
     * then an 8-bit signed power of ten. For example 0x00 0x2F 0x01 0x00 0xFF is 303 * 10^-1 = 30.3.
     */
    private void temperature_push(byte[] value) {
        if (paused || value == null || value.length < 5) return;

        int mantissa = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) | (value[3] << 16);
        double temperature = mantissa * Math.pow(10, value[4]);
        if ((value[0] & 0x01) != 0) {
            temperature = (temperature - 32) * 5 / 9;
        }

        // Same shape as BLEtag.toJSON: strings, keyed by the device's mac
        final String json = "{\"device\":\"" + mac + "\",\"temperature\":\"" + BLEtag_init.round(temperature, 1) + "\"}";
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl("javascript:try{sensors_list_push(" + JSONObject.quote(json) + ");}catch(e){}");
            }
        });
    }
}
