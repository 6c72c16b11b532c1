package com.brinotro.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

/**
 * Plays the system notification sound once per play(); listener hears when it has finished.
 */
public final class SoundPlayer implements MediaPlayer.OnCompletionListener {

    public interface CompletionCallback {
        void onFinished();
    }

    public static SoundPlayer instance;

    public CompletionCallback listener;

    private final Context context;
    private MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void play() {
        stop();
        player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (player != null) {
            player.setOnCompletionListener(this);
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onFinished();
        }
    }
}
