package engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * The game's player: background music with a MediaPlayer and effects with a SoundPool. Nothing
 * plays while enabled is false. release() frees both players; the next call that needs one makes
 * it again, so the player stays usable.
 */
public class Audio {
    Context context;
    public boolean enabled = true;
    float volume = 1.0F;
    MediaPlayer music;
    int musicId;
    boolean musicPaused;
    SoundPool effects;
    /** SoundPool sample ids by raw resource id. */
    HashMap<Integer, Integer> samples = new HashMap<>();

    public Audio(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        update();
    }

    /** Applies the volume to the music. */
    public void update() {
        if (music != null) {
            music.setVolume(volume, volume);
        }
    }

    /** Loads resId as the music; start plays it. */
    public void playBgm(int resId) {
        reset();
        musicId = resId;
        reload();
    }

    /** Makes again what release freed: the music player of the current track. */
    public void reload() {
        if (music == null && musicId != 0) {
            // null when the track cannot be played
            music = MediaPlayer.create(context, musicId);
            update();
        }
    }

    /** Plays the music from where it stands, looping or not. */
    public void start(boolean loop) {
        if (!enabled) {
            return;
        }
        reload();
        if (music != null) {
            music.setLooping(loop);
            music.start();
            musicPaused = false;
        }
    }

    /** Goes on with the music. */
    public void play() {
        start(true);
    }

    public void pause() {
        if (music != null && music.isPlaying()) {
            music.pause();
            musicPaused = true;
        }
    }

    /** Goes on with music that pause stopped. */
    public void resume() {
        if (musicPaused) {
            start(true);
        }
    }

    /** Stops the music and rewinds it. */
    public void stop() {
        if (music != null && music.isPlaying()) {
            music.pause();
            music.seekTo(0);
        }
        musicPaused = false;
    }

    public void stopAll() {
        stop();
        if (effects != null) {
            effects.autoPause();
        }
    }

    /** Plays the effect resId; an effect loads on its first play and plays once loaded. */
    public void play(int resId) {
        if (!enabled) {
            return;
        }
        if (effects == null) {
            effects = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
            effects.setOnLoadCompleteListener((pool, sample, status) -> {
                if (status == 0) {
                    pool.play(sample, volume, volume, 1, 0, 1.0F);
                }
            });
        }
        Integer sample = samples.get(resId);
        if (sample == null) {
            samples.put(resId, effects.load(context, resId, 1));
        } else {
            effects.play(sample, volume, volume, 1, 0, 1.0F);
        }
    }

    /** Drops the music track. */
    public void reset() {
        if (music != null) {
            music.release();
            music = null;
        }
        musicId = 0;
        musicPaused = false;
    }

    public void release() {
        if (music != null) {
            music.release();
            music = null;
        }
        if (effects != null) {
            effects.release();
            effects = null;
        }
        samples.clear();
    }
}
