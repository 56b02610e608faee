/*
 * Triggers a single vibration or a pattern vibration on the device. The context is static, so
 * every new instance replaces the context used by all instances. Any failure is logged rather than
 * thrown.
 */
package com.bravador.app.helpers;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class helper_vibrate {
    protected volatile static Context context;

    public helper_vibrate(Context context_var) {
        context = context_var;
    }

    public void vibrate(int time) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // From API 26 the duration is wrapped in a one-shot effect at default strength; older
            // devices take the millisecond count directly.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(time);
            }
        } catch (Exception e) {
            new print_log("vibrate", "Exception "+e);
        }
    }

    public void vibrate(long[] pattern) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the on/off pattern once.
            v.vibrate(pattern, -1);
        } catch (Exception e) {
            new print_log("vibrate", "Exception "+e);
        }
    }
}
