package com.bravador.app.helpers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether NFC, Bluetooth, location, network and notifications are on. Each check is true when on;
 * with prompt set, a check that finds its service off opens the matching settings screen.
 * no_hardware is the answer for a device that lacks the hardware.
 */
public class helper_check_connectivity {
    private final Context context;

    public helper_check_connectivity(Context context_var) {
        context = context_var;
    }

    private boolean result(boolean active, boolean prompt, String settings_action) {
        if (!active && prompt) {
            Intent intent = new Intent(settings_action);
            if (settings_action.equals(Settings.ACTION_APP_NOTIFICATION_SETTINGS)) intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return active;
    }

    public boolean check_NFC(boolean prompt, boolean no_hardware) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) return no_hardware;
        return result(adapter.isEnabled(), prompt, Settings.ACTION_NFC_SETTINGS);
    }

    public boolean check_bluetooth(boolean prompt, boolean no_hardware) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) return no_hardware;
        return result(adapter.isEnabled(), prompt, Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public boolean check_location(boolean prompt, boolean no_hardware) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return no_hardware;
        boolean active = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? manager.isLocationEnabled()
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return result(active, prompt, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @SuppressWarnings("deprecation")
    public boolean check_network(boolean prompt) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return result(network != null && network.isConnected(), prompt, Settings.ACTION_WIRELESS_SETTINGS);
    }

    public boolean check_notifications(boolean prompt) {
        return result(NotificationManagerCompat.from(context).areNotificationsEnabled(), prompt, Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    }
}
