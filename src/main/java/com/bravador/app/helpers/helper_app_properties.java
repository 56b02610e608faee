package com.bravador.app.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Bundle;

import com.bravador.app.database.Database;

import java.util.Locale;
import java.util.UUID;

/**
 * Properties of the app and the device: the chosen language applied as locale, the manifest's
 * meta-data, the install's device uuid and the battery level.
 */
public class helper_app_properties {
    // app_settings name of the language the user chose
    public static final String SETTING_LANGUAGE = "language";

    private final Context context;

    public helper_app_properties(Context context_var) {
        context = context_var;
    }

    // Sets the locale of the user's language; called before super.onCreate of each screen
    @SuppressWarnings("deprecation")
    public void load_locale(Database db) {
        Locale locale = new Locale(new helper_language(context, db).user_language());
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // Stores the user's language and applies it
    public void save_locale(Database db, String language) {
        db.addSetting(SETTING_LANGUAGE, language);
        load_locale(db);
    }

    // The manifest's meta-data value as text, "" when missing
    public String get_manifest_value(String name) {
        try {
            Bundle meta_data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta_data == null ? null : meta_data.get(name);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // A random uuid made once and kept for the install
    public String get_device_uuid() {
        SharedPreferences preferences = context.getSharedPreferences("app_properties", Context.MODE_PRIVATE);
        String uuid = preferences.getString("device_uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    // Battery level in percent, -1 when unknown
    public int get_battery_level() {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }
}
