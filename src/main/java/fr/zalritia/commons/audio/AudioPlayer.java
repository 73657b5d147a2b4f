package fr.zalritia.commons.audio;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays one sound at a time: replay stops the one playing and starts the given raw resource. */
public class AudioPlayer {

    private MediaPlayer mediaPlayer;

    public void replay(Context context, int rawResId) {
        stop();
        mediaPlayer = MediaPlayer.create(context, rawResId);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(mp -> stop());
            mediaPlayer.start();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
