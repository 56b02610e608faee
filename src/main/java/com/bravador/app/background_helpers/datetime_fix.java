/*
 * Detects a change of the device's wall clock and shifts stored timestamps by the same amount. At
 * construction it takes wall-clock time minus time since boot, a boot-time estimate that stays
 * steady unless the clock is changed. change_db_time() compares this value with the one stored in
 * the "time_difference" setting. If they differ by more than 10 seconds, it moves sync and event
 * time columns in many tables by that difference and then stores the new baseline.
 */
package com.bravador.app.background_helpers;

import android.content.Context;
import android.os.SystemClock;

import com.bravador.app.database.Database;
import com.bravador.app.helpers.print_log;

public class datetime_fix {

    protected static volatile Context context;
    protected static volatile Database db;

    /**
     * The field initializers run once per instance, so every method works with values from the
     * moment of construction. Example: a wall clock of 5000 and 1000 seconds since boot give
     * time_difference 4000.
     */
    long current_time = System.currentTimeMillis() / 1000;
    long elapsed_time_from_boot = SystemClock.elapsedRealtime() / 1000;
    long time_difference = current_time - elapsed_time_from_boot;

    public datetime_fix(Context c, Database d)
    {
        context = c;
        db = d;
    }

    public long time_difference_last() {
        String last_time = db.getSetting("time_difference");
        // On the first run no baseline exists, so the current value is stored and returned, and
        // time_difference() becomes 0.
        if(last_time.isEmpty()) {
            set_new_time();
            return time_difference;
        }
        else {
            // Long.parseLong throws NumberFormatException if the stored setting is not numeric.
            return Long.parseLong(last_time);
        }
    }

    public long time_difference_current() {
        return time_difference;
    }

    public long time_difference() {
        return time_difference_current() - time_difference_last();
    }

    public void change_db_time() {
        long diff = time_difference();
        // Example: a stored baseline of 4000 and a clock moved forward one hour give a current
        // value of 7600 and diff 3600, so the columns are shifted. A drift of 10 seconds or less
        // in either direction is ignored.
        if(diff > 10 || diff < -10) {
            new print_log("TIME", "Editing all db time values");

            // The first group of tables is called with the last flag false and the log, calendar
            // and sensor-log tables with it true.
            db.update_due_time_difference("updates", "sync_time", diff, false);
            db.update_due_time_difference("app_language", "sync_time", diff, false);
            db.update_due_time_difference("data_locations", "sync_time", diff, false);
            db.update_due_time_difference("data_locations", "sync_full_time", diff, false);
            db.update_due_time_difference("data_sensors", "sync_time", diff, false);
            db.update_due_time_difference("data_templates", "sync_time", diff, false);
            db.update_due_time_difference("data_barcodes", "sync_time", diff, false);

            db.update_due_time_difference("data_log", "sync_time", diff, true);
            db.update_due_time_difference("data_log", "sync_full_time", diff, true);
            db.update_due_time_difference("data_log", "time", diff, true);
            db.update_due_time_difference("data_log", "time_end", diff, true);
            db.update_due_time_difference("data_log_values", "sync_time", diff, true);
            db.update_due_time_difference("data_log_locations", "sync_time", diff, true);

            db.update_due_time_difference("data_calendar", "sync_time", diff, true);
            db.update_due_time_difference("data_calendar", "sync_full_time", diff, true);
            db.update_due_time_difference("data_calendar", "time_done", diff, true);

            db.update_due_time_difference("data_sensors_log", "sync_time", diff, true);
            db.update_due_time_difference("data_sensors_log", "time", diff, true);

            // Storing the new baseline keeps the next call from applying the same shift again.
            set_new_time();
        }
    }

    public void set_new_time() {
        new print_log("TIME", "Resetting time difference");
        db.addSetting("time_difference", String.valueOf(time_difference));
    }
}
