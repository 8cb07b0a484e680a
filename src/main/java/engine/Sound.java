package engine;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device's audio service for the activity; the game's sounds play through Audio.
 */
public class Sound {
    AudioManager manager;

    public Sound(Context context) {
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void release() {
        manager = null;
    }
}
