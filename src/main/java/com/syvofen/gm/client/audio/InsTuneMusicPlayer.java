package com.syvofen.gm.client.audio;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.tools.audio.instune.Clip;
import com.syvofen.tools.audio.instune.DynamicPlayer;
import com.syvofen.tools.audio.instune.MidiEngine;
import com.syvofen.tools.audio.instune.PlayStyle;
import com.syvofen.tools.audio.instune.Project;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The music director's live backend: parses the area song (a serialized
 * InsTune {@link Project}), drives a {@link DynamicPlayer} through it bar by
 * bar, and voices every step through a live {@link MidiEngine}.
 * Each song opens its own engine and runs its steps on its own scheduler
 * thread; volume changes reach that thread through a volatile field.
 */
public final class InsTuneMusicPlayer implements MusicDirector.Player {

    /** Loads + parses run here, never on the caller's thread. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "instune-music-loader");
        // Daemon, so a load still in progress cannot keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    private final AudioSettings settings;

    public InsTuneMusicPlayer(AudioSettings settings) {
        this.settings = settings;
    }

    @Override
    public MusicDirector.Handle start(byte[] songBytes) {
        // Returns at once. Parsing and opening the MIDI device happen on the single loader thread,
        // so loads run one at a time in call order.
        return new PendingHandle(LOADER, () -> loadSync(songBytes));
    }

    private MusicDirector.Handle loadSync(byte[] songBytes) {
        Project project;
        try {
            project = ProtocolJson.mapper().readValue(songBytes, Project.class);
        } catch (Exception e) {
            // A bad song is not a crash: the area plays in silence.
            System.err.println("[music] could not parse the area song (" + e + ") — no music this area");
            return NullHandle.INSTANCE;
        }
        MidiEngine engine = new MidiEngine();
        if (!engine.openLive()) {
            System.err.println("[music] no MIDI output device available — music disabled");
            return NullHandle.INSTANCE;
        }
        // This runs only after openLive succeeded; the soundfont is applied to the open engine.
        SoundFonts.applyToEngine(engine, settings.musicSoundfont);
        DynamicPlayer dynamicPlayer = new DynamicPlayer(project, PlayStyle.dynamicDefault(), null);
        return new LiveHandle(settings, project, dynamicPlayer, engine);
    }

    /** The audible volume for a slot gain: the director's gain multiplied by
     *  the music channel's effective gain — zero while muted. */
    static float effectiveVolume(float slotGain, AudioSettings settings) {
        // Example: slot gain 0.5, master 0.8 and music 0.5 give 0.5 × 0.4 = 0.2.
        return slotGain * settings.effectiveGain(AudioSettings.Channel.MUSIC);
    }

    /** The do-nothing handle (unparseable song, MIDI unavailable). */
    private enum NullHandle implements MusicDirector.Handle {
        INSTANCE;

        @Override
        public void setVolume(float volume) {
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Buffers volume/stop calls while the load runs on the loader thread, then
     * forwards to the real handle once it arrives; a stop during the load
     * stops the real handle as soon as it exists.
     */
    static final class PendingHandle implements MusicDirector.Handle {

        /**
         * These three fields are read and written only while holding this handle's monitor.
         */
        private MusicDirector.Handle delegate;
        private boolean stopped;
        /**
         * Starts at 0, so a song whose volume was never set before the load finished starts
         * silent.
         */
        private float pendingVolume;

        PendingHandle(Executor executor, Supplier<MusicDirector.Handle> loader) {
            executor.execute(() -> {
                // The load runs outside the lock, so setVolume and stop on the caller's thread
                // never wait for parsing.
                MusicDirector.Handle real = loader.get();
                boolean stopImmediately;
                // Inside the lambda, this is the PendingHandle itself, the same monitor its
                // synchronized methods use.
                synchronized (this) {
                    if (stopped) {
                        stopImmediately = true;
                    } else {
                        // The latest requested volume is applied before the delegate is published,
                        // so no later call can be overwritten by a stale one.
                        real.setVolume(pendingVolume);
                        delegate = real;
                        stopImmediately = false;
                    }
                }
                if (stopImmediately) {
                    // Called outside the lock. stopped is never reset, so no other call can reach
                    // this handle afterwards.
                    real.stop();
                }
            });
        }

        @Override
        public synchronized void setVolume(float volume) {
            pendingVolume = volume;
            if (delegate != null) {
                delegate.setVolume(volume);
            }
        }

        @Override
        public synchronized void stop() {
            stopped = true;
            if (delegate != null) {
                delegate.stop();
            }
        }
    }

    private static final class LiveHandle implements MusicDirector.Handle {

        private final AudioSettings settings;
        private final Project project;
        private final DynamicPlayer dynamicPlayer;
        private final MidiEngine engine;
        private final Clip[][] library;
        private final ScheduledExecutorService clock;
        /**
         * arrangement and step are touched only on the clock thread.
         */
        private int[][] arrangement;
        private int step;

        /** {@code stop()} can come from another thread mid-schedule. */
        private volatile boolean stopped;
        /**
         * Stays 0 until setVolume is called; written from the caller's thread and read on the
         * clock thread.
         */
        private volatile float slotGain;

        LiveHandle(AudioSettings settings, Project project, DynamicPlayer dynamicPlayer, MidiEngine engine) {
            this.settings = settings;
            this.project = project;
            this.dynamicPlayer = dynamicPlayer;
            this.engine = engine;
            // The clip library is fetched once; only the arrangement is refreshed at each loop.
            this.library = dynamicPlayer.library();
            this.arrangement = dynamicPlayer.currentArrangement();
            this.clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "instune-music-clock");
                t.setDaemon(true);
                return t;
            });
            long period = stepNanos();
            // Zero initial delay plays the first step at once. The single thread means ticks never
            // overlap, and a fixed rate holds the tempo.
            clock.scheduleAtFixedRate(this::onTick, 0L, period, TimeUnit.NANOSECONDS);
        }

        @Override
        public void setVolume(float volume) {
            slotGain = volume;
        }

        private void onTick() {
            if (stopped) {
                return;
            }
            try {
                playCurrentStep();
            } catch (RuntimeException e) {
                // Log and keep the clock alive; an exception would cancel the schedule.
                System.err.println("[music] playback step failed (" + e + ")");
            }
        }

        private void playCurrentStep() {
            // 16 steps per bar. Example: step 37 is bar 2, sub-step 5.
            int bar = step / 16;
            int sub = step % 16;
            engine.setVolume(effectiveVolume(slotGain, settings));
            engine.playStep(bar, sub, arrangement, library);
            step++;
            // After bars × 16 steps the song wraps to step 0 and the dynamic player picks the next
            // arrangement.
            if (step >= project.bars * 16) {
                step = 0;
                dynamicPlayer.advance();
                arrangement = dynamicPlayer.currentArrangement();
            }
        }

        private long stepNanos() {
            // A 16th note at this BPM.
            return (long) ((60.0 / project.bpm / 4.0) * 1_000_000_000L);
        }

        @Override
        public void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            // Cleanup is queued on the clock thread, so it runs after any step in progress and
            // never alongside playStep. shutdown() still runs this queued task but cancels the
            // periodic one.
            clock.execute(() -> {
                engine.allNotesOff();
                engine.closeLive();
            });
            clock.shutdown();
        }
    }
}
