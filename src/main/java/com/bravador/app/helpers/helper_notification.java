package com.bravador.app.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.bravador.app.R;
import com.bravador.app.database.Database;

/**
 * Posts and removes the app's notifications. Each one is addressed by a type string (the
 * notification tag) and a numeric id; the notifications table keeps when each pair was posted last.
 */
public class helper_notification {
    static final String CHANNEL_ID = "app_alerts";

    Context context;
    Database db;

    public helper_notification(Context context, Database db) {
        this.context = context;
        this.db = db;
    }

    /**
     * Posts a notification unless the same type and id was posted within repeat_seconds.
     * @param time Unix seconds shown as the notification time, 0 shows none
     * @param view_class View opened by a tap (see helper_view.view_class), "" opens nothing
     * @param flag true keeps the notification on screen (ongoing) until its cause is removed
     * @param arguments Extras for the opened view, may be null
     * @param color Accent color like "#ff0000", may be null
     */
    public void pushNotification(String type, int id, String title, String text, long time, String view_class, boolean flag, Bundle arguments, String color, int repeat_seconds) {
        long time_now = System.currentTimeMillis() / 1000;

        // skip while the last post of this type and id is inside the repeat interval
        String[] key = new String[]{type, String.valueOf(id)};
        Cursor cursor = db.getWritableDb().rawQuery("SELECT notification_time FROM notifications where notification_tag=? and notification_id=?", key);
        boolean posted = cursor.moveToFirst();
        long last_time = posted ? cursor.getLong(0) : 0;
        cursor.close();
        if (posted && last_time > time_now - repeat_seconds) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = helper_vibrate_channel.create_channel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.notification_channel_description));
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_pushicon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(flag)
                .setAutoCancel(true)
                .setShowWhen(time > 0);
        if (time > 0) builder.setWhen(time * 1000);
        if (color != null && !color.isEmpty()) builder.setColor(Color.parseColor(color));

        if (!view_class.isEmpty()) {
            // helper_view keeps context and database in static fields shared by every screen; the
            // ones already set are reused, so a post from the background does not replace them
            helper_view view = helper_view.context != null ? new helper_view(helper_view.context, helper_view.db) : new helper_view(context, db);
            Intent intent = view.view_class(view_class);
            if (intent != null) {
                if (arguments != null) intent.putExtras(arguments);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // one request code per type and id, so each notification keeps its own extras
                builder.setContentIntent(PendingIntent.getActivity(context, (type + id).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }

        manager.notify(type, id, builder.build());

        // remember the post
        ContentValues values = new ContentValues();
        values.put("notification_tag", type);
        values.put("notification_id", String.valueOf(id));
        values.put("notification_time", time_now);
        if (!posted) db.sql_insert("notifications", values);
        else db.getWritableDb().update("notifications", values, "notification_tag=? and notification_id=?", key);

        // calendar and food rows note that they were notified, so the reminders can clear them
        ContentValues notified = new ContentValues();
        notified.put("push_notification_last", time_now);
        if (type.equals("task") || type.equals("roundtour"))
            db.getWritableDb().update("data_calendar", notified, "type=? and server_id=?", key);
        else if (type.equals("food"))
            db.getWritableDb().update("data_food_on_counter", notified, "server_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Cancels the notification of this type and id and forgets its last post.
     */
    public void removeNotification(String type, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(type, id);
        db.getWritableDb().delete("notifications", "notification_tag=? and notification_id=?", new String[]{type, String.valueOf(id)});
    }

    /**
     * Cancels every notification of the app and forgets all posts.
     */
    public void removeNotifications() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        db.sql_delete("notifications", "");
    }
}
