/*
 * Wraps the app's SQLite database "Bravador" at schema version 101, handing table creation and
 * upgrades to database_structure and running other SQL through a cached writable connection from
 * getWritableDb; sql_get and sql_get_row use getReadableDatabase instead. Settings and login
 * values live as name/value rows in app_settings, and the add methods delete a name before
 * inserting it so that a name keeps one row. Sync bookkeeping lives in the updates table:
 * sql_clean stamps a table's sync_time after deleting rows, and sql_needs_updateing compares that
 * stamp with the caller's local time. Query helpers return rows as HashMaps from column name to
 * string, or one string from the first column of the first row, with "" when nothing matches.
 */
package com.bravador.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.print_log;

import java.util.ArrayList;
import java.util.HashMap;

public class Database extends SQLiteOpenHelper {
    // ints
    private static final int DATABASE_VERSION = 101;
    // strings
    private static final String DATABASE_NAME = "Bravador";
    // object
    private SQLiteDatabase mDb;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // add sql structure
        database_structure db_structure = new database_structure();
        // SQLiteOpenHelper calls this only when the database file does not exist yet, so the full
        // schema is built here.
        db_structure.sql_create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // call upgrade function
        database_structure db_structure = new database_structure();
        // Both versions are passed on so database_structure can apply the steps between the stored
        // and the current schema.
        db_structure.sql_update(db, oldVersion, newVersion);
    }

    /*
    	Functions
     */

    // update db connection
    public synchronized SQLiteDatabase getWritableDb(){
        // Reopens when the cached connection is missing or was closed; the method is synchronized
        // so two threads cannot both open and overwrite mDb.
        if(mDb == null || !mDb.isOpen()) mDb = super.getWritableDatabase();
        return mDb;
    }

    public String sql_bin(String value) {
        // sqlEscapeString returns a complete quoted SQL literal, e.g. O'Neil becomes 'O''Neil', so
        // callers concatenate the result without adding their own quotes.
        return DatabaseUtils.sqlEscapeString(value);
    }

    public void sql_query(String query) {
        getWritableDb().execSQL(query);
    }

    // The values are bound to the query's ? placeholders
    public void sql_query(String query, String[] values) {
        getWritableDb().execSQL(query, values);
    }

    public String sql_excists(String table, String select, String where) {
        return sql_excists(table, select, where, null);
    }

    /**
     * Returns the first column of the first row as a string, or "" when no row matches; callers
     * use it both as an existence test via isEmpty and to read count(*) results. The where text is
     * inserted as is, so literals in it must come from sql_bin or be bound through ? and values.
     */
    public String sql_excists(String table, String select, String where, String[] values) {
        SQLiteDatabase db = getWritableDb();
        Cursor cursor = db.rawQuery("SELECT " + select + " FROM " + table + " where " + where, values);
        String value = "";
        if (cursor.moveToFirst()) value = cursor.getString(0);
        cursor.close();
        return value;
    }

    public long sql_insert(String table, ContentValues insert) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDb().insert(table, null, insert);
    }

    public void sql_update(String table, String id, ContentValues update) {
        sql_update(table, id, update, "id");
    }

    /**
     * rowId names the matched column and id is quoted by sql_bin, e.g. rowId "table_name" and id
     * "data_sites" give the clause table_name='data_sites'.
     */
    public void sql_update(String table, String id, ContentValues update, String rowId) {
        // escape the id value before matching on it
        getWritableDb().update(table, update, rowId + "=" + sql_bin(id), null);
    }

    public void sql_update(String table, ContentValues update, String where) {
        getWritableDb().update(table, update, where, null);
    }

    public void sql_delete(String table, String where) {
        // sql_clean_wipe passes an empty where to clear a whole table.
        getWritableDb().delete(table, where, null);
    }

    /**
     * Keeps one updates row per table name: after deleting the matching rows, it either inserts a
     * new row with local_time as sync_time or updates the existing row for that table.
     */
    public void sql_clean(String table, String where, long local_time) {
        // delete
        sql_delete(table, where);

        // update sync time
        ContentValues insert = new ContentValues();
        insert.put("table_name", table);
        insert.put("sync_time", local_time);
        // With "*" the first column of the matching updates row comes back; an empty result means
        // the table has no sync row yet.
        if (sql_excists("updates", "*", "table_name=" + sql_bin(table)).isEmpty()) {
            sql_insert("updates", insert);
        } else {
            sql_update("updates", table, insert, "table_name");
        }
    }

    /**
     * With set false only notifications and profiles are cleared; with set true the cached data
     * tables and their sync times go too.
     */
    public void sql_clean_wipe(boolean set) {
        // always clear notifications and profiles
        sql_delete("notifications", "");
        sql_delete("app_user_profiles", "");

        // reset sync times and wipe the data tables
        if (set) {
            // The app_language sync time is kept, while every other table loses its updates row,
            // so sql_needs_updateing reads 0 for it and reports it as due.
            sql_delete("updates", "table_name!='app_language'");
            sql_delete("data_locations", "");
            sql_delete("data_sensors", "");
            sql_delete("data_templates", "");
            sql_delete("data_barcodes", "");
            sql_delete("data_counters", "");
            sql_delete("data_products", "");
            sql_delete("data_employees", "");
            sql_delete("data_employees_matrix", "");
            sql_delete("data_log", "");
            sql_delete("data_log_values", "");
            sql_delete("data_log_locations", "");
            sql_delete("data_calendar", "");
            sql_delete("data_food_on_counter", "");
            sql_delete("data_sites", "");
        }
    }

    // get and array list with hashmap
    public ArrayList sql_get(String table, String where, String orderby) {
        return sql_get(table, where, orderby, null);
    }

    /**
     * Builds SELECT * FROM table, then an optional where clause, then orderby appended after a
     * space exactly as given, so orderby must carry its own keywords, e.g. "order by id desc".
     */
    public ArrayList sql_get(String table, String where, String orderby, String[] values) {
        String sql_command = "SELECT * FROM " + table;
        if (where != null && !where.isEmpty()) sql_command += " where " + where;
        if (orderby != null && !orderby.isEmpty()) sql_command += " " + orderby;

        return sql_get(sql_command, values);
    }

    public ArrayList sql_get(String sql_command) {
        return sql_get(sql_command, null);
    }

    /**
     * An SQLException is logged and the rows collected so far are returned, so on failure callers
     * get a list (possibly empty) rather than an exception.
     */
    public ArrayList sql_get(String sql_command, String[] values) {
        ArrayList<HashMap> list = new ArrayList<HashMap>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(sql_command, values);
            int columns = cursor.getColumnCount();
            // to loop through all rows
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HashMap map = new HashMap(columns);
                for (int i = 0; i < columns; i++) {
                    // Every column is read with getString, so numeric columns come back as text
                    // keyed by column name.
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(map);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            new print_log("SQL", "Exception: " + e);
        }

        return list;
    }

    // get the first matching row as a hashmap
    public HashMap sql_get_row(String table, String where) {
        // Same where handling as sql_get, but the query adds limit 1 and the method returns a
        // single map, which stays empty when nothing matches or the query fails.
        String query_where = "";
        if (where != null && !where.isEmpty()) query_where = " where " + where;

        SQLiteDatabase db = this.getReadableDatabase();
        HashMap map = new HashMap();

        try {
            // Select All Query
            String query = "SELECT * FROM " + table + query_where + " limit 1";
            Cursor cursor = db.rawQuery(query, null);
            int columns = cursor.getColumnCount();
            if (cursor.moveToFirst()) {
                map = new HashMap(columns);
                for (int i = 0; i < columns; i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            cursor.close();
        } catch (SQLException e) {
            new print_log("SQL", "Exception: " + e);
        }

        return map;
    }

    public boolean sql_needs_updateing(String table, long local_time) {
        // Defaults the refresh interval to 60 minutes.
        return sql_needs_updateing(table, local_time, 60);
    }

    /**
     * Times are compared in seconds with time_set in minutes: with time_set 60 a table stamped
     * 1000 is due once local_time reaches 4600, since 1000 <= 4600 - 3600.
     */
    public boolean sql_needs_updateing(String table, long local_time, int time_set) {
        // get info
        SQLiteDatabase db = getWritableDb();
        Cursor cursor = db.rawQuery("SELECT sync_time FROM updates where table_name=" + sql_bin(table), null);
        long update_time = 0;
        // With no updates row for the table, update_time stays 0, so the table counts as due
        // whenever local_time is at least time_set * 60.
        if(cursor.moveToFirst()) update_time = cursor.getLong(0);
        cursor.close();

        // time_set is given in minutes
        return (update_time <= (local_time - time_set * 60));
    }

    /**
     * Removes the previous login values before inserting, so repeated logins keep one row per
     * name; firebase_token is cleared by removeAuthValues but not written here.
     */
    public void addAuthValues(String client_id, String user_id, String username, String authkey, String industry_id, String css_client, String require_site_select, String current_site, String plugin_gate_button) {
        // clean old ones before adding
        removeAuthValues();
        // add
        SQLiteDatabase db = getWritableDb();
        // Setting names are fixed literals and each value is quoted by sql_bin; css_client is
        // stored under the name client_css.
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('client_id', " + sql_bin(client_id) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('user_id', " + sql_bin(user_id) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('username', " + sql_bin(username) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('authkey', " + sql_bin(authkey) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('industry_id', " + sql_bin(industry_id) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('client_css', " + sql_bin(css_client) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('require_site_select', " + sql_bin(require_site_select) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('current_site', " + sql_bin(current_site) + ")");
        db.execSQL("INSERT INTO app_settings (name, value) VALUES ('plugin_gate_button', " + sql_bin(plugin_gate_button) + ")");
    }

    public void removeAuthValues() {
        SQLiteDatabase db = getWritableDb();
        db.delete("app_settings", "name='client_id'", null);
        db.delete("app_settings", "name='user_id'", null);
        db.delete("app_settings", "name='username'", null);
        db.delete("app_settings", "name='authkey'", null);
        db.delete("app_settings", "name='industry_id'", null);
        db.delete("app_settings", "name='firebase_token'", null);
        db.delete("app_settings", "name='client_css'", null);
        db.delete("app_settings", "name='require_site_select'", null);
        db.delete("app_settings", "name='current_site'", null);
        db.delete("app_settings", "name='plugin_gate_button'", null);
    }

    public String getAuthUserId() {
        SQLiteDatabase db = getWritableDb();
        // Column index 1 is read as the value here, while getAuthStatus reads index 0 as the name,
        // so these reads rely on app_settings having name first and value second.
        Cursor cursor = db.rawQuery("SELECT * FROM app_settings where name='user_id'", null);
        String value = "";
        if (cursor.moveToFirst()) value = cursor.getString(1);
        cursor.close();
        return value;
    }

    public boolean getAuthStatus() {
        // get info
        SQLiteDatabase db = getWritableDb();
        // Scans every settings row and counts those named client_id, username or authkey.
        Cursor cursor = db.rawQuery("SELECT * FROM app_settings", null);
        int auth_value_exists = 0;
        if(cursor.moveToFirst())
        {
            do
            {
                if (cursor.getString(0).equals("client_id") || cursor.getString(0).equals("username") || cursor.getString(0).equals("authkey")) {
                    auth_value_exists++;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // all 3 auth values need to be set to count as logged in
        return (auth_value_exists >= 3);
    }

    public void addSetting(String name, String value) {
        // clean old ones before adding
        removeSetting(name);
        // add
        SQLiteDatabase db = getWritableDb();
        db.execSQL("INSERT INTO app_settings (name, value) VALUES (" + sql_bin(name) + ", " + sql_bin(value) + ")");
    }

    public void removeSetting(String name) {
        SQLiteDatabase db = getWritableDb();
        db.delete("app_settings", "name=" + sql_bin(name), null);
    }

    public String getSetting(String name) {
        SQLiteDatabase db = getWritableDb();
        // Returns "" when the setting has never been stored.
        Cursor cursor = db.rawQuery("SELECT * FROM app_settings where name=" + sql_bin(name), null);
        String value = "";
        if (cursor.moveToFirst()) value = cursor.getString(1);
        cursor.close();
        return value;
    }

    /**
     * Inserts without removing an earlier row, so adding the same user_id again creates another
     * profile row; profile_info_get reads whichever match comes first.
     */
    public void addProfile(String user_id, String username, String session_key, String tag_token, String user_fullname, String app_settings) {
        SQLiteDatabase db = getWritableDb();
        // add
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("username", username);
        values.put("session_key", session_key);
        values.put("tag_token", tag_token);
        values.put("user_fullname", user_fullname);
        values.put("app_settings", app_settings);

        // insert row
        db.insert("app_user_profiles", null, values);
    }

    public String profile_info_get(String user_id, String select){
        SQLiteDatabase db = getWritableDb();
        // select is inserted as the column list unchanged and only the user_id literal is quoted.
        Cursor cursor = db.rawQuery("SELECT "+ select +" FROM app_user_profiles where user_id="+sql_bin(user_id), null);
        String output = "";
        if (cursor.moveToFirst()) {output = cursor.getString(0);}
        cursor.close();
        return output;
    }

    /**
     * Collects six pending-sync counts under fixed keys and returns them JSON-encoded; each count
     * is the text of count(*) from sql_excists.
     */
    public String getSyncStatus(){
        HashMap<String, Object> return_array = new HashMap<>();
        return_array.put("sync_queue_registry", sql_excists("data_log", "count(*)", "sync_pending=1"));
        // Log values, uploads and locations are only counted once server_parent_id is set, so
        // children of unsynced parent rows are left out.
        return_array.put("sync_queue_registry_values", sql_excists("data_log_values", "count(*)", "sync_pending=1 and server_parent_id!=''"));
        return_array.put("sync_queue_registry_uploads", sql_excists("data_log_values", "count(*)", "upload_pending=1 and server_parent_id!=''"));
        return_array.put("sync_queue_registry_locations", sql_excists("data_log_locations", "count(*)", "sync_pending=1 and server_parent_id!=''"));
        return_array.put("sync_queue_registry_tasks", sql_excists("data_calendar", "count(*)", "sync_pending=1"));
        return_array.put("sync_queue_sensors_log", sql_excists("data_sensors_log", "count(*)", "sync_pending=1"));
        return new helper_parser(return_array).json_encode(return_array);
    }

    public void update_due_time_difference(String table, String field, long difference, boolean only_pending) {
        // Shifts a time column by difference while skipping empty and '0' values, e.g. field
        // due_time with difference 3600 turns 1000 into 4600; only_pending narrows it to rows with
        // sync_pending=1.
        String query = "UPDATE " + table + " set " + field + "=" + field + "+" + difference + " where " + field + "!='' and " + field + "!='0'";
        if (only_pending) query = query + " and sync_pending=1";

        getWritableDb().execSQL(query);
    }
}
