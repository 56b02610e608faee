package com.bravador.app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;

/**
 * Scans for BLE tags with the Bluetooth LE scanner and hands each advertisement, decoded by
 * BLEtag_init, to the listener. Mode "probe" (temperature screen) scans at low latency, since a
 * probe in hand should show up at once; mode "sensor" (sensor list) scans balanced.
 * The caller checks Bluetooth and the scan permissions; with Bluetooth off start does nothing.
 */
public class BLEtag_scanner {

    private final BLEtag_listener listener;
    private final Context context;
    private final String mode;

    private BluetoothLeScanner scanner;
    private boolean scanning = false;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            tag_found(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                tag_found(result);
            }
        }
    };

    public BLEtag_scanner(BLEtag_listener listener, Context context, String mode) {
        this.listener = listener;
        this.context = context;
        this.mode = mode;
    }

    /**
     * Starts scanning; a scan already running goes on.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        if (scanning) return;

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The LE scanner is only there while Bluetooth is on
        scanner = (adapter == null || !adapter.isEnabled()) ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return;

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(mode.equals("probe") ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                .build();
        scanner.startScan(null, settings, callback);
        scanning = true;
    }

    /**
     * Stops scanning.
     */
    @SuppressLint("MissingPermission")
    public void stop() {
        if (!scanning) return;

        scanning = false;
        // Turning Bluetooth off ends the scan by itself, and the adapter then refuses the stop
        try {
            scanner.stopScan(callback);
        } catch (IllegalStateException e) {
            // nop
        }
    }

    /**
     * Decodes one advertisement and passes it on. Results come on the main thread.
     */
    private void tag_found(ScanResult result) {
        if (result.getScanRecord() == null) return;
        listener.tagFound(new BLEtag_init(context).scan_result(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
    }
}
