package com.bravador.app.helpers;

import android.content.Context;
import android.media.MediaPlayer;

import com.bravador.app.R;

/**
 * Plays the notify sounds res/raw/notify_sound_1 to notify_sound_4; other numbers play nothing.
 */
public class helper_play_sound {
    private static final int[] sounds = {R.raw.notify_sound_1, R.raw.notify_sound_2, R.raw.notify_sound_3, R.raw.notify_sound_4};
    private final Context context;

    public helper_play_sound(Context context_var) {
        context = context_var;
    }

    public void play(int sound) {
        if (sound < 1 || sound > sounds.length) return;
        // create returns null when the sound can't be played
        MediaPlayer player = MediaPlayer.create(context, sounds[sound - 1]);
        if (player == null) return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer finished) {
                finished.release();
            }
        });
        player.start();
    }
}
