/*
 * Builds the app's local SQLite schema and moves databases from older schema versions to it.
 * sql_create issues CREATE TABLE IF NOT EXISTS for every table, so it only adds tables that are
 * missing and never changes the columns of one that already exists. sql_update therefore drops or
 * renames outdated tables according to oldVersion, clears their rows in the updates table, calls
 * sql_create to rebuild whatever is gone, and then copies kept rows back from the temp tables.
 * That order matters: drops and renames must come before sql_create, and the restore INSERTs must
 * come after it, because they write into the freshly created tables.
 */
package com.bravador.app.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds no fields; both methods act only on the SQLiteDatabase passed in.
 */
public class database_structure {

    /**
     * Safe to run repeatedly, since each statement is skipped for a table that exists. A table
     * whose column layout changed keeps its old columns unless sql_update dropped it first, which
     * is why schema changes are handled there by drop and recreate.
     */
    public void sql_create(SQLiteDatabase db) {
        // One row per table_name, because of the primary key. Under SQLite type affinity, DEFAULT
        // 0 on a TEXT column is stored as the text '0', while DEFAULT '' gives an empty string.
        // sql_update deletes a table's row here alongside many of its drops, so that table no
        // longer has a stored sync_time.
        db.execSQL("CREATE TABLE IF NOT EXISTS updates("
                +"table_name TEXT PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0)");

        // No key or unique constraint, so the same name can appear in several rows. The pre-50
        // migration inserts client_id, user_id, username, password and authkey entries here.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_settings("
                +"name TEXT,"
                +"value TEXT)");
        // id is INTEGER PRIMARY KEY, so SQLite assigns it from the rowid when an insert leaves it
        // out. The same applies to every table below that declares id this way.
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications("
                +"id INTEGER PRIMARY KEY,"
                +"notification_tag TEXT NOT NULL DEFAULT '',"
                +"notification_id TEXT NOT NULL DEFAULT '',"
                +"notification_time TEXT NOT NULL DEFAULT 0)");
        // No NOT NULL or defaults, so every column except id may hold null. sql_update drops this
        // table only for oldVersion below 70.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_user_profiles("
                +"id INTEGER PRIMARY KEY,"
                +"user_id TEXT,"
                +"username TEXT,"
                +"session_key TEXT,"
                +"tag_token TEXT,"
                +"user_fullname TEXT,"
                +"app_settings TEXT)");
        // Keyed by prefix, so there is one row per prefix. Several upgrade blocks delete the
        // app_language row from updates without dropping this table, so existing rows here stay in
        // place.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_language("
                +"prefix TEXT PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"name TEXT NOT NULL DEFAULT '',"
                +"data TEXT NOT NULL DEFAULT '')");

        // Keeps both sync_time and sync_full_time. server_id is a separate text column from the
        // local id.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_locations("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"sync_full_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"template_id TEXT NOT NULL DEFAULT '',"
                +"triggerable TEXT NOT NULL DEFAULT '',"
                +"tag_mac TEXT NOT NULL DEFAULT '',"
                +"tag_visible_id TEXT NOT NULL DEFAULT '',"
                +"facility TEXT NOT NULL DEFAULT '',"
                +"location TEXT NOT NULL DEFAULT '',"
                +"department_id TEXT NOT NULL DEFAULT '',"
                +"department_name TEXT NOT NULL DEFAULT '',"
                +"client_id TEXT NOT NULL DEFAULT '',"
                +"client_name TEXT NOT NULL DEFAULT '',"
                +"site_id TEXT NOT NULL DEFAULT '',"
                +"site_name TEXT NOT NULL DEFAULT '',"
                +"location_latitude TEXT NOT NULL DEFAULT '',"
                +"location_longitude TEXT NOT NULL DEFAULT '',"
                +"description TEXT NOT NULL DEFAULT '',"
                +"description_html TEXT NOT NULL DEFAULT '')");
        // Each periodic and temperature setting is its own TEXT column with '' as the default, so
        // an unset value reads as an empty string rather than null.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_sensors("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"sensor_type TEXT NOT NULL DEFAULT '',"
                +"sensor_mac TEXT NOT NULL DEFAULT '',"
                +"visible_id TEXT NOT NULL DEFAULT '',"
                +"monitorable TEXT NOT NULL DEFAULT '',"
                +"sensor_periodic_io TEXT NOT NULL DEFAULT '',"
                +"sensor_periodic_interval TEXT NOT NULL DEFAULT '',"
                +"sensor_periodic_report TEXT NOT NULL DEFAULT '',"
                +"sensor_temperature_io TEXT NOT NULL DEFAULT '',"
                +"sensor_temperature_min TEXT NOT NULL DEFAULT '',"
                +"sensor_temperature_max TEXT NOT NULL DEFAULT '',"
                +"sensor_temperature_report TEXT NOT NULL DEFAULT '')");
        // fields, conditions and instructions_html are single TEXT columns. Whatever structure
        // they carry is stored as text, not as related tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_templates("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"name TEXT NOT NULL DEFAULT '',"
                +"type TEXT NOT NULL DEFAULT '',"
                +"request_location TEXT NOT NULL DEFAULT '',"
                +"end_anywhere TEXT NOT NULL DEFAULT '',"
                +"fields TEXT NOT NULL DEFAULT '',"
                +"conditions TEXT NOT NULL DEFAULT '',"
                +"instructions_html TEXT NOT NULL DEFAULT '')");

        // Has no server_id column. Rows carry template_id and template_field_id as text values.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_barcodes("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"template_id TEXT NOT NULL DEFAULT '',"
                +"template_field_id TEXT NOT NULL DEFAULT '',"
                +"name TEXT NOT NULL DEFAULT '',"
                +"code TEXT NOT NULL DEFAULT '',"
                +"barcode TEXT NOT NULL DEFAULT '')");
        // site_id defaults to the text '0', unlike most id columns here, which default to ''. For
        // oldVersion below 101 this table is dropped and recreated empty, and its updates row is
        // removed.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_counters("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"collation TEXT NOT NULL DEFAULT '',"
                +"name TEXT NOT NULL DEFAULT '',"
                +"type_id TEXT NOT NULL DEFAULT '',"
                +"type_name TEXT NOT NULL DEFAULT '',"
                +"site_id TEXT NOT NULL DEFAULT '0',"
                +"columns TEXT NOT NULL DEFAULT '',"
                +"rows TEXT NOT NULL DEFAULT '',"
                +"sections TEXT NOT NULL DEFAULT '',"
                +"products TEXT NOT NULL DEFAULT '',"
                +"temperature_check_interval TEXT NOT NULL DEFAULT 0,"
                +"temperature_check_min TEXT NOT NULL DEFAULT '',"
                +"temperature_check_max TEXT NOT NULL DEFAULT '',"
                +"alt_time_from TEXT NOT NULL DEFAULT '',"
                +"alt_time_till TEXT NOT NULL DEFAULT '')");
        // The numbered columns fix the counts: two temperature check ranges, five states, and four
        // expiration process times with four matching descriptions. Storing more would need new
        // columns plus a drop or rename step in sql_update.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_products("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"type TEXT NOT NULL DEFAULT '',"
                +"name TEXT NOT NULL DEFAULT '',"
                +"code TEXT NOT NULL DEFAULT '',"
                +"group_id TEXT NOT NULL DEFAULT '',"
                +"group_name TEXT NOT NULL DEFAULT '',"
                +"risk_level TEXT NOT NULL DEFAULT '',"
                +"temperature_check_interval TEXT NOT NULL DEFAULT '',"
                +"temperature_preferred_start TEXT NOT NULL DEFAULT '',"
                +"temperature_preferred_end TEXT NOT NULL DEFAULT '',"
                +"temperature_check_1_min TEXT NOT NULL DEFAULT '',"
                +"temperature_check_1_max TEXT NOT NULL DEFAULT '',"
                +"temperature_check_2_min TEXT NOT NULL DEFAULT '',"
                +"temperature_check_2_max TEXT NOT NULL DEFAULT '',"
                +"state_1 TEXT NOT NULL DEFAULT '',"
                +"state_2 TEXT NOT NULL DEFAULT '',"
                +"state_3 TEXT NOT NULL DEFAULT '',"
                +"state_4 TEXT NOT NULL DEFAULT '',"
                +"state_5 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_time_1 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_time_2 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_time_3 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_time_4 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_description_1 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_description_2 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_description_3 TEXT NOT NULL DEFAULT '',"
                +"expiration_process_description_4 TEXT NOT NULL DEFAULT '',"
                +"require_producer_expiration_time TEXT NOT NULL DEFAULT '')");
        // Holds only title and name parts besides the sync and id columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_employees("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"title TEXT NOT NULL DEFAULT '',"
                +"firstname TEXT NOT NULL DEFAULT '',"
                +"lastname TEXT NOT NULL DEFAULT '')");
        // Has no primary key and no NOT NULL, so duplicate and null rows are possible. Columns are
        // INTEGER with default 0, unlike the TEXT ids elsewhere.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_employees_matrix("
                +"employee_server_id INTEGER DEFAULT 0,"
                +"department_id INTEGER DEFAULT 0,"
                +"client_id INTEGER DEFAULT 0,"
                +"site_id INTEGER DEFAULT 0)");

        // is_creator defaults to '1'. Rows restored from data_log_temp in sql_update do not copy
        // user_id, user_name, department, site or is_creator, so those columns take these
        // defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_log("
                +"id INTEGER PRIMARY KEY,"
                +"sync_pending TEXT NOT NULL DEFAULT 0,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"sync_full_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"time TEXT NOT NULL DEFAULT '',"
                +"time_end TEXT NOT NULL DEFAULT '',"
                +"location_id TEXT NOT NULL DEFAULT '',"
                +"facility TEXT NOT NULL DEFAULT '',"
                +"location TEXT NOT NULL DEFAULT '',"
                +"template_id TEXT NOT NULL DEFAULT '',"
                +"user_id TEXT NOT NULL DEFAULT '',"
                +"user_name TEXT NOT NULL DEFAULT '',"
                +"department_id TEXT NOT NULL DEFAULT '',"
                +"department_name TEXT NOT NULL DEFAULT '',"
                +"client_id TEXT NOT NULL DEFAULT '',"
                +"client_name TEXT NOT NULL DEFAULT '',"
                +"site_id TEXT NOT NULL DEFAULT '',"
                +"site_name TEXT NOT NULL DEFAULT '',"
                +"location_latitude TEXT NOT NULL DEFAULT '',"
                +"location_longitude TEXT NOT NULL DEFAULT '',"
                +"gps_latitude TEXT NOT NULL DEFAULT '',"
                +"gps_longitude TEXT NOT NULL DEFAULT '',"
                +"gps_accuracy TEXT NOT NULL DEFAULT '',"
                +"flag TEXT NOT NULL DEFAULT '',"
                +"is_creator TEXT NOT NULL DEFAULT '1')");
        // The three upload columns are INTEGER NOT NULL with default 0, so new rows start with no
        // pending upload and zero retries.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_log_values("
                +"id INTEGER PRIMARY KEY,"
                +"parent_id TEXT NOT NULL DEFAULT '',"
                +"sync_pending TEXT NOT NULL DEFAULT 0,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"server_parent_id TEXT NOT NULL DEFAULT '',"
                +"field_id TEXT NOT NULL DEFAULT '',"
                +"field_name TEXT NOT NULL DEFAULT '',"
                +"field_type TEXT NOT NULL DEFAULT '',"
                +"value TEXT NOT NULL DEFAULT '',"
                +"file_path TEXT NOT NULL DEFAULT '',"
                +"upload_pending INTEGER NOT NULL DEFAULT 0,"
                +"upload_retry_count INTEGER NOT NULL DEFAULT 0,"
                +"upload_retry_time INTEGER NOT NULL DEFAULT 0)");
        // latitude, longitude, accuracy, speed and gps_time have no NOT NULL or default, so a
        // missing reading is stored as null.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_log_locations("
                +"id INTEGER PRIMARY KEY,"
                +"parent_id TEXT NOT NULL DEFAULT '',"
                +"sync_pending TEXT NOT NULL DEFAULT 0,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_parent_id TEXT NOT NULL DEFAULT '',"
                +"latitude TEXT,"
                +"longitude TEXT,"
                +"accuracy TEXT,"
                +"speed TEXT,"
                +"gps_time TEXT)");

        // time, time_till, time_done, push_notification_last and auto_complete default to '0',
        // while the remaining text columns default to ''.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_calendar("
                +"id INTEGER PRIMARY KEY,"
                +"sync_pending TEXT NOT NULL DEFAULT 0,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"sync_full_time TEXT NOT NULL DEFAULT 0,"
                +"type TEXT NOT NULL DEFAULT '',"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"server_parent_id TEXT NOT NULL DEFAULT '',"
                +"time TEXT NOT NULL DEFAULT 0,"
                +"time_till TEXT NOT NULL DEFAULT 0,"
                +"time_done TEXT NOT NULL DEFAULT 0,"
                +"whole_day TEXT NOT NULL DEFAULT '',"
                +"name TEXT NOT NULL DEFAULT '',"
                +"description TEXT NOT NULL DEFAULT '',"
                +"description_html TEXT NOT NULL DEFAULT '',"
                +"source_log_json TEXT NOT NULL DEFAULT '',"
                +"push_notification TEXT NOT NULL DEFAULT '',"
                +"push_notification_before TEXT NOT NULL DEFAULT '',"
                +"push_notification_repeat TEXT NOT NULL DEFAULT '',"
                +"push_notification_last TEXT NOT NULL DEFAULT 0,"
                +"auto_complete TEXT NOT NULL DEFAULT 0,"
                +"location_id TEXT NOT NULL DEFAULT '',"
                +"department_id TEXT NOT NULL DEFAULT '',"
                +"client_id TEXT NOT NULL DEFAULT '',"
                +"site_id TEXT NOT NULL DEFAULT '',"
                +"template_id TEXT NOT NULL DEFAULT '',"
                +"checkpoints TEXT NOT NULL DEFAULT '',"
                +"visit_count TEXT NOT NULL DEFAULT '',"
                +"visit_sequence TEXT NOT NULL DEFAULT '',"
                +"log_id TEXT NOT NULL DEFAULT '',"
                +"log_server_id TEXT NOT NULL DEFAULT '')");
        // Measurement columns are FLOAT, which gets REAL affinity, and nullable. error and
        // remote_data default to '0'.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_sensors_log("
                +"id INTEGER PRIMARY KEY,"
                +"sync_pending TEXT NOT NULL DEFAULT 0,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"user_id TEXT NOT NULL DEFAULT '',"
                +"location_id TEXT NOT NULL DEFAULT '',"
                +"template_id TEXT NOT NULL DEFAULT '',"
                +"sensor_mac TEXT NOT NULL DEFAULT '',"
                +"time TEXT NOT NULL DEFAULT '',"
                +"signal_strength FLOAT,"
                +"temperature FLOAT,"
                +"air_pressure FLOAT,"
                +"humidity FLOAT,"
                +"accelerometer_x FLOAT,"
                +"accelerometer_y FLOAT,"
                +"accelerometer_z FLOAT,"
                +"voltage FLOAT,"
                +"error TEXT NOT NULL DEFAULT 0,"
                +"remote_data TEXT NOT NULL DEFAULT 0)");

        // push_notification_last is not part of the restore in sql_update, so rows copied back
        // from data_food_on_counter_temp get '0' here.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_food_on_counter("
                +"id INTEGER PRIMARY KEY,"
                +"uuid TEXT NOT NULL DEFAULT '',"
                +"sync_pending TEXT NOT NULL DEFAULT 0,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"counter_id TEXT NOT NULL DEFAULT '',"
                +"product_id TEXT NOT NULL DEFAULT '',"
                +"nth_column TEXT NOT NULL DEFAULT '',"
                +"nth_row TEXT NOT NULL DEFAULT '',"
                +"nth_product TEXT NOT NULL DEFAULT '',"
                +"container_size TEXT NOT NULL DEFAULT '',"
                +"amount_added TEXT NOT NULL DEFAULT '',"
                +"amount_writeoff TEXT NOT NULL DEFAULT '',"
                +"temperature TEXT NOT NULL DEFAULT '',"
                +"batch_number TEXT NOT NULL DEFAULT '',"
                +"time_add TEXT NOT NULL DEFAULT 0,"
                +"time_sell TEXT NOT NULL DEFAULT 0,"
                +"time_remove TEXT NOT NULL DEFAULT 0,"
                +"time_expiration TEXT NOT NULL DEFAULT 0,"
                +"push_notification_last TEXT NOT NULL DEFAULT 0)");

        // name is nullable and has no default.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_sites("
                +"id INTEGER PRIMARY KEY,"
                +"sync_time TEXT NOT NULL DEFAULT 0,"
                +"server_id TEXT NOT NULL DEFAULT '',"
                +"name TEXT)");
    }

    /**
     * The version checks are separate ifs run top to bottom, so an old database passes every block
     * whose condition it meets. For example, oldVersion 80 enters the blocks for <101, <100, <99,
     * <=95, <=92, <91, <90, <88, <85, <84 and <81, skips 75–79, <78, <76, <75 and <70, then runs
     * sql_create and the restore. For oldVersion below 101, the first block renames
     * data_food_on_counter and data_log to _temp tables. Each rename is wrapped in a try, so a
     * missing source table does not stop the upgrade.
     */
    public void sql_update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keep food on counter and log rows in temp tables, restored after sql_create
        if (oldVersion < 101) {
            {try {db.execSQL("ALTER TABLE data_food_on_counter RENAME TO data_food_on_counter_temp");} catch (Exception e) {}}

            {try {db.execSQL("ALTER TABLE data_log RENAME TO data_log_temp");} catch (Exception e) {}}

            {db.execSQL("DROP TABLE IF EXISTS data_counters");}
            {try {db.delete("updates", "table_name='data_counters'", null);} catch (Exception e) {}}
        }
        // Calendar
        if (oldVersion < 100) {
            {db.execSQL("DROP TABLE IF EXISTS data_calendar");}
            // SQLiteDatabase.delete throws if the updates table does not exist. The catch lets the
            // upgrade continue in that case.
            try {db.delete("updates", "table_name='data_calendar'", null);} catch (Exception e) {}
        }
        // Language
        if (oldVersion < 99) {
            // Clears only the sync row. The app_language table and its data remain.
            try {db.delete("updates", "table_name='app_language'", null);} catch (Exception e) {}
        }
        // Products
        if (oldVersion <= 95) {
            {db.execSQL("DROP TABLE IF EXISTS data_products");}
            // Uses <= 95, so version 95 itself is included, unlike the strict < checks around it.
            try {db.delete("updates", "table_name='data_products'", null);} catch (Exception e) {}
        }
        // Food on counter
        if (oldVersion == 93) {
            {try {db.execSQL("ALTER TABLE data_food_on_counter RENAME TO data_food_on_counter_temp");} catch (Exception e) {}}
        } else if (oldVersion <= 92) {
            {db.execSQL("DROP TABLE IF EXISTS data_food_on_counter");}
        }
        // Language
        if (oldVersion < 91) {
            // Same sync-row removal as the <99 block, for still older versions.
            try {db.delete("updates", "table_name='app_language'", null);} catch (Exception e) {}
        }
        // Products, Food on counter
        if (oldVersion < 90) {
            {db.execSQL("DROP TABLE IF EXISTS data_products");}
            {db.execSQL("DROP TABLE IF EXISTS data_food_on_counter");}
            // Only the data_products row is removed from updates here. The dropped
            // data_food_on_counter has no matching delete.
            try {db.delete("updates", "table_name='data_products'", null);} catch (Exception e) {}
        }
        // Drops data_calendar for versions below 88, which overlaps with the <100 block above.
        if (oldVersion < 88) {
            {db.execSQL("DROP TABLE IF EXISTS data_calendar");}
            try {db.delete("updates", "table_name='data_calendar'", null);} catch (Exception e) {}
        }
        // Drops data_locations and removes its updates row.
        if (oldVersion < 85) {
            {db.execSQL("DROP TABLE IF EXISTS data_locations");}
            try {db.delete("updates", "table_name='data_locations'", null);} catch (Exception e) {}
        }
        // Drops data_sensors_log but removes no updates row for it.
        if (oldVersion < 84) {
            {db.execSQL("DROP TABLE IF EXISTS data_sensors");}
            {db.execSQL("DROP TABLE IF EXISTS data_sensors_log");}
            // One try covers both deletes, so if the first throws, the app_language delete is
            // skipped.
            try {
                db.delete("updates", "table_name='data_sensors'", null);
                db.delete("updates", "table_name='app_language'", null);
            } catch (Exception e) {}
        }
        // Versions below 81 also enter the <90 and <=95 blocks, so data_products is dropped more
        // than once. DROP TABLE IF EXISTS makes the repeats no-ops.
        if (oldVersion < 81) {
            {db.execSQL("DROP TABLE IF EXISTS data_products");}
            try {
                db.delete("updates", "table_name='data_products'", null);
                db.delete("updates", "table_name='app_language'", null);
            } catch (Exception e) {}
        }
        // Applies only to versions 75 through 79. Versions below 75 lose data_calendar in the <75
        // block and the <88 block anyway.
        if (oldVersion >= 75 && oldVersion < 80) {
            {db.execSQL("DROP TABLE IF EXISTS data_calendar");}
            try {
                db.delete("updates", "table_name='data_calendar'", null);
                db.delete("updates", "table_name='app_language'", null);
            } catch (Exception e) {}
        }
        // No updates row is removed for data_log_values.
        if (oldVersion < 78) {
            {db.execSQL("DROP TABLE IF EXISTS data_log_values");}
        }
        // notifications is recreated empty by sql_create.
        if (oldVersion < 76) {
            {db.execSQL("DROP TABLE IF EXISTS notifications");}
        }
        // Dropping updates itself removes every stored sync_time at once. sql_create then
        // recreates it empty, which is why the individual deletes matter only for versions from 75
        // up.
        if (oldVersion < 75) {
            {db.execSQL("DROP TABLE IF EXISTS updates");}

            {db.execSQL("DROP TABLE IF EXISTS data_locations");}
            {db.execSQL("DROP TABLE IF EXISTS data_sensors");}
            {db.execSQL("DROP TABLE IF EXISTS data_templates");}
            {db.execSQL("DROP TABLE IF EXISTS data_barcodes");}
            {db.execSQL("DROP TABLE IF EXISTS data_products");}
            {db.execSQL("DROP TABLE IF EXISTS data_log");}
            {db.execSQL("DROP TABLE IF EXISTS data_log_values");}
            {db.execSQL("DROP TABLE IF EXISTS data_log_locations");}
            {db.execSQL("DROP TABLE IF EXISTS data_calendar");}
            {db.execSQL("DROP TABLE IF EXISTS data_sensors_log");}

            {db.execSQL("DROP TABLE IF EXISTS app_language");}
        }
        // Recreated empty afterwards by sql_create.
        if (oldVersion < 70) {
            {db.execSQL("DROP TABLE IF EXISTS app_user_profiles");}
        }
        // Recreates every table dropped above with the current columns and leaves surviving tables
        // unchanged. It must run before the restore, because the INSERTs below target the new
        // data_food_on_counter and data_log.
        sql_create(db);

        // Copies rows back from the _temp tables made by the renames. Each copy has its own try,
        // so a failure in one does not block the other.
        if (oldVersion < 101) {
            // Food on counter
            try {
                // Lists columns explicitly, so the temp table must have every listed column;
                // otherwise the statement throws and the catch swallows it. id is copied, so
                // restored rows keep their original ids. If the rename found no table, the temp
                // table is absent and this also throws.
                db.execSQL("INSERT INTO data_food_on_counter (id, uuid, sync_pending, sync_time, server_id, counter_id, product_id, nth_column, nth_row, nth_product, container_size, amount_added, amount_writeoff, temperature, batch_number, time_add, time_sell, time_remove, time_expiration) SELECT id, uuid, sync_pending, sync_time, server_id, counter_id, product_id, nth_column, nth_row, nth_product, container_size, amount_added, amount_writeoff, temperature, batch_number, time_add, time_sell, time_remove, time_expiration FROM data_food_on_counter_temp");
                // Runs only if the INSERT succeeded. When the INSERT throws, the catch skips this
                // line and data_food_on_counter_temp remains in the database.
                db.execSQL("DROP TABLE IF EXISTS data_food_on_counter_temp");
            } catch (Exception e) {}
            // Log
            try {
                // Copies 19 columns. The rest of the new data_log columns, including user_id,
                // user_name, department, site and is_creator, take their CREATE TABLE defaults.
                db.execSQL("INSERT INTO data_log (id, sync_pending, sync_time, sync_full_time, server_id, time, time_end, location_id, facility, location, template_id, client_id, client_name, location_latitude, location_longitude, gps_latitude, gps_longitude, gps_accuracy, flag) SELECT id, sync_pending, sync_time, sync_full_time, server_id, time, time_end, location_id, facility, location, template_id, client_id, client_name, location_latitude, location_longitude, gps_latitude, gps_longitude, gps_accuracy, flag FROM data_log_temp");
                // Same pattern as the food-on-counter restore: this DROP runs only after a
                // successful INSERT.
                db.execSQL("DROP TABLE IF EXISTS data_log_temp");
            } catch (Exception e) {}
        }

        // Old
        if (oldVersion > 1 && oldVersion < 50) {
            // Reads bravador_settings, so it must run before the oldVersion < 50 block below drops
            // that table. Version 1 is excluded by the condition. Unlike the steps above, there is
            // no try here, so a failure stops the upgrade.
            db.execSQL("insert into app_settings (name, value) select name, value from bravador_settings where name="+"'client_id'"+" or name="+"'user_id'"+" or name="+"'username'"+" or name="+"'password'");
            // Stores the password row's value again under the name 'authkey'. After these two
            // inserts, app_settings holds both 'password' and 'authkey' rows with the same value.
            db.execSQL("insert into app_settings (name, value) select 'authkey', value from bravador_settings where name="+"'password'");
        }
        // Removes the bravador_ tables. These are not recreated by sql_create, so their contents
        // are gone after this step. The only data carried over is what the two inserts above
        // copied.
        if (oldVersion < 50) {
            // These drops use IF EXISTS and are not wrapped in a try, so a missing table is
            // skipped, but any other SQL error aborts the rest of the upgrade.
            db.execSQL("DROP TABLE IF EXISTS bravador_registry");
            db.execSQL("DROP TABLE IF EXISTS bravador_registry_values");
            db.execSQL("DROP TABLE IF EXISTS bravador_registry_uploads");
            db.execSQL("DROP TABLE IF EXISTS bravador_registry_locations");
            db.execSQL("DROP TABLE IF EXISTS bravador_tasks");
            db.execSQL("DROP TABLE IF EXISTS bravador_sensors_log");

            // The bravador_cache_ tables are removed in the same pass. sql_create defines no
            // replacements for any of them.
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_tasks");
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_roundtours");
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_roundtours_checkpoints");
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_tags");
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_sensors");
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_templates");
            db.execSQL("DROP TABLE IF EXISTS bravador_cache_templates_barcodes");
            db.execSQL("DROP TABLE IF EXISTS bravador_registry_temp");
            db.execSQL("DROP TABLE IF EXISTS bravador_locations");

            // Dropped after the inserts above, which read from bravador_settings. Moving this drop
            // earlier would make those inserts fail for versions 2 through 49.
            db.execSQL("DROP TABLE IF EXISTS bravador_settings");
            db.execSQL("DROP TABLE IF EXISTS bravador_user_profiles");
        }
    }

}
