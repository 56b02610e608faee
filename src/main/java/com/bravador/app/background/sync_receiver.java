package com.bravador.app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bravador.app.database.Database;
import com.bravador.app.helpers.print_log;

/**
 * Periodic background sync: a repeating alarm delivers to this receiver, which runs sync_subtasks
 * while a user is logged in.
 */
public class sync_receiver extends BroadcastReceiver {

    /**
     * Sets the repeating alarm unless it is set already. Called by helper_view.view_init on every
     * screen.
     */
    public static void checkSync(Context context) {
        Intent intent = new Intent(context, sync_receiver.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent, which the set alarm holds
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) return;

        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
        new print_log("SYNC", "alarm set");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the syncs outlive onReceive, so they get the application context
        Context app_context = context.getApplicationContext();
        Database db = new Database(app_context);
        if (db.getAuthStatus()) {
            new sync_subtasks(app_context, db, false);
        }
    }
}
