/*
 * Creates a notification channel from an id, display name and importance, in a class limited to
 * API 26 where that class exists.
 */
package com.bravador.app.helpers;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

/** Notification channel helper for API 26 and up */
@TargetApi(Build.VERSION_CODES.O)
public final class helper_vibrate_channel {

    public static NotificationChannel create_channel(String channel_id, CharSequence channel_name, int channel_importance) {
        return new NotificationChannel(channel_id, channel_name, channel_importance);
    }
}
