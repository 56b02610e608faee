package com.bravador.app.background;

import android.content.ContentValues;
import android.content.Context;

import com.bravador.app.background_helpers.alert_notifications;
import com.bravador.app.background_helpers.datetime_fix;
import com.bravador.app.background_helpers.send_food;
import com.bravador.app.background_helpers.send_log;
import com.bravador.app.background_helpers.send_sensors_log;
import com.bravador.app.background_helpers.sync_barcodes;
import com.bravador.app.background_helpers.sync_calendar;
import com.bravador.app.background_helpers.sync_counters;
import com.bravador.app.background_helpers.sync_employees;
import com.bravador.app.background_helpers.sync_firebase;
import com.bravador.app.background_helpers.sync_food;
import com.bravador.app.background_helpers.sync_language;
import com.bravador.app.background_helpers.sync_locations;
import com.bravador.app.background_helpers.sync_log;
import com.bravador.app.background_helpers.sync_products;
import com.bravador.app.background_helpers.sync_sensors;
import com.bravador.app.background_helpers.sync_sites;
import com.bravador.app.background_helpers.sync_templates;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.print_log;

/**
 * Starts every background job once: the clock fix, each table sync that is older than its
 * interval, the senders of pending rows, the push token sync and the alerts. Run by dashboard
 * after login and by sync_receiver's alarm.
 */
public class sync_subtasks {

    public sync_subtasks(Context context, Database db, boolean enable_long_load) {
        new print_log("SYNC", "sync_subtasks");

        // stored times follow a clock change before the intervals below are compared
        new datetime_fix(context, db).change_db_time();

        // table syncs, each only when older than its interval in minutes
        new sync_sites(context, db, enable_long_load).init_async(60);
        new sync_locations(context, db, enable_long_load).init_async(60);
        new sync_templates(context, db, enable_long_load).init_async(60);
        new sync_barcodes(context, db, enable_long_load).init_async(24 * 60);
        new sync_sensors(context, db, enable_long_load).init_async(15);
        new sync_calendar(context, db, enable_long_load).init_async(15);
        new sync_log(context, db, enable_long_load).init_async(60);
        new sync_products(context, db, enable_long_load).init_async(60);
        new sync_counters(context, db, enable_long_load).init_async(60);
        new sync_food(context, db, enable_long_load).init_async(15);
        new sync_employees(context, db, enable_long_load).init_async(24 * 60);
        new sync_language(context, db, enable_long_load).sync_language_async(24 * 60);

        // pending rows go up on every run
        new send_log(context, db, enable_long_load).init_async();
        new send_sensors_log(context, db, enable_long_load).init_async();
        new send_food(context, db).init_async();

        // push token; without a network its request fails and only logs
        new sync_firebase(context, db, enable_long_load).sync_firebase_init();

        new alert_notifications(context, db).trigger();

        // dashboard runs the first full sync while "init" is unset (after login or a wipe)
        ContentValues init = new ContentValues();
        init.put("table_name", "init");
        init.put("sync_time", System.currentTimeMillis() / 1000);
        if (db.sql_excists("updates", "table_name", "table_name='init'").isEmpty())
            db.sql_insert("updates", init);
        else
            db.sql_update("updates", "init", init, "table_name");
    }
}
