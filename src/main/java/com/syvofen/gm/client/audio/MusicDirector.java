package com.syvofen.gm.client.audio;

import java.util.Objects;

/**
 * Translates "current area's song" into playback with a crossfade and a
 * volume dip during combat — all over the {@link Player} seam so the handoff
 * logic runs without a synthesizer.
 *
 * <p>State machine, driven by {@link #tick(float)}:
 * {@code idle → playing} (the first song starts at full gain);
 * {@code playing → crossfading} on a song change (both voices play through
 * {@link #CROSSFADE_SECONDS}: outgoing gain follows a cosine down, incoming a
 * sine up, so the summed power stays constant);
 * retargeting during a fade stops the incoming song and starts a new fade;
 * a {@code null} songKey fades out to silence.
 *
 * <p>The volume applied to a handle is {@code slotGain × duck}, where the
 * duck is {@link #COMBAT_DUCK_GAIN} while {@link #setFighting(boolean) fighting};
 * the player applies the channel gain and mute on top.
 */
public final class MusicDirector {

    /** Crossfade length in seconds on a song change. */
    public static final float CROSSFADE_SECONDS = 1.75f;

    /** Volume multiplier while fighting. */
    public static final float COMBAT_DUCK_GAIN = 0.55f;

    /** Starts one song; the handle owns its lifetime. */
    public interface Player {

        Handle start(byte[] songBytes);
    }

    /** A running song. {@code setVolume} is called every tick while it plays. */
    public interface Handle {

        void setVolume(float volume);

        void stop();
    }

    private final Player player;

    private String currentSongKey;
    private Handle currentHandle;
    /**
     * Stays 1.0 outside a fade; during a fade it follows the cosine curve.
     */
    private float currentGain;

    private String nextSongKey;
    private Handle nextHandle;
    private float nextGain;

    private float fadeElapsed;
    private boolean crossfading;
    private boolean fighting;

    public MusicDirector(Player player) {
        this.player = player;
    }

    /** The song currently playing (the outgoing one during a fade), null while silent. */
    public String currentSongKey() {
        return currentSongKey;
    }

    public String nextSongKey() {
        return nextSongKey;
    }

    /** Outgoing voice's gain right now. */
    public float currentGain() {
        return currentGain;
    }

    public float nextGain() {
        return nextGain;
    }

    public boolean isCrossfading() {
        return crossfading;
    }

    /** Toggle the combat dip; takes effect on the next tick and leaves fade state alone. */
    public void setFighting(boolean fighting) {
        this.fighting = fighting;
    }

    private float duckMultiplier() {
        return fighting ? COMBAT_DUCK_GAIN : 1.0f;
    }

    /**
     * Point the music at a song. Same key as now (and not fading) is a no-op,
     * so a song is never restarted by retargeting to itself.
     */
    public void retarget(String songKey, byte[] songBytes) {
        // With no current song and a null key this also returns, so silence retargeted to silence
        // does nothing.
        if (Objects.equals(songKey, currentSongKey) && !crossfading) {
            return;
        }
        // This also covers a repeated fade-out to null.
        if (crossfading && Objects.equals(songKey, nextSongKey)) {
            return; // already fading to exactly this song
        }
        // Retarget mid-fade: the incoming song is dropped and a new fade starts.
        if (crossfading && nextHandle != null) {
            // The dropped incoming voice stops at once, without its own fade. applyFadeGains(0)
            // below also restores the outgoing voice to full gain.
            nextHandle.stop();
        }
        // This is true before the first song and again after a fade to silence has completed.
        if (currentSongKey == null && currentHandle == null) {
            // Nothing playing yet: start the first song at full gain.
            if (songKey == null) {
                return; // a songless area from silence stays silent
            }
            currentSongKey = songKey;
            currentHandle = player.start(songBytes);
            currentGain = 1.0f;
            currentHandle.setVolume(currentGain * duckMultiplier());
            return;
        }
        nextSongKey = songKey;
        // A null key leaves no incoming voice, so the fade just takes the current song down to
        // silence.
        nextHandle = songKey != null ? player.start(songBytes) : null;
        fadeElapsed = 0f;
        crossfading = true;
        applyFadeGains(0f);
    }

    /** Advance the fade by {@code dt} seconds and reapply volumes. */
    public void tick(float dt) {
        // Nothing plays before the first song or after a completed fade-out.
        if (currentHandle == null) {
            return;
        }
        if (!crossfading) {
            currentHandle.setVolume(currentGain * duckMultiplier());
            return;
        }
        fadeElapsed += dt;
        // Clamped so a long frame ends the fade in one tick. Example: elapsed 1.5 s plus dt 0.5
        // gives 2.0 / 1.75, clamped to 1.
        float t = Math.min(1f, fadeElapsed / CROSSFADE_SECONDS);
        applyFadeGains(t);
        if (t >= 1f) {
            // The outgoing voice is stopped only once its gain has reached cos(π/2), about 0.
            currentHandle.stop();
            currentSongKey = nextSongKey;
            currentHandle = nextHandle;
            // At t = 1 this is sin(π/2) = 1. After a fade to silence, currentHandle becomes null
            // here.
            currentGain = nextGain;
            nextSongKey = null;
            nextHandle = null;
            nextGain = 0f;
            crossfading = false;
        }
    }

    /** Stops both voices immediately. */
    public void dispose() {
        if (currentHandle != null) {
            currentHandle.stop();
        }
        if (nextHandle != null) {
            nextHandle.stop();
        }
    }

    private void applyFadeGains(float t) {
        // Example: at t = 0.5 both gains are about 0.707. Their squares sum to 1, which keeps the
        // combined power constant.
        currentGain = (float) Math.cos(t * Math.PI / 2.0);
        nextGain = (float) Math.sin(t * Math.PI / 2.0);
        float duck = duckMultiplier();
        currentHandle.setVolume(currentGain * duck);
        if (nextHandle != null) {
            nextHandle.setVolume(nextGain * duck);
        }
    }
}
