package com.syvofen.gm.client.audio;

import java.util.Random;

/**
 * Tiny DSP toolkit for the synthesized SFX pipeline.
 *
 * <p>Every helper returns a fresh {@code float[]}; the same recipe + seed always produces the
 * same samples.
 *
 * <p>All helpers are deterministic and side-effect-free. {@link java.util.Random} is seeded
 * explicitly so two calls with the same arguments produce the same noise.
 */
public final class SfxSynth {

    /**
     * Every recipe renders at this rate. Durations round to whole samples at it, for example 0.09s
     * gives 3969.
     */
    public static final int SAMPLE_RATE = 44100;

    /** Default normalize ceiling in dBFS. */
    public static final double DEFAULT_TARGET_DBFS = -1.0;

    private SfxSynth() {}

    // ------------------------------------------------------------------
    // Oscillators
    // ------------------------------------------------------------------

    /** Pure sine. {@code round(durationSec*sampleRate)} samples. */
    public static float[] sine(double freqHz, double durationSec, int sampleRate) {
        int n = samples(durationSec, sampleRate);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            // Time comes from the index rather than an accumulator, so phase doesn't drift over
            // long buffers. The first sample is 0.
            double t = (double) i / sampleRate;
            out[i] = (float) Math.sin(2.0 * Math.PI * freqHz * t);
        }
        return out;
    }

    /** Square wave: +1 for the first half of each cycle, -1 for the second. */
    public static float[] square(double freqHz, double durationSec, int sampleRate) {
        int n = samples(durationSec, sampleRate);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / sampleRate;
            // For positive frequency and time the phase is in [0, 1), so the first sample is +1.
            double phase = (freqHz * t) % 1.0;
            out[i] = (phase < 0.5) ? 1.0f : -1.0f;
        }
        return out;
    }

    /** Triangle wave. */
    public static float[] triangle(double freqHz, double durationSec, int sampleRate) {
        int n = samples(durationSec, sampleRate);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / sampleRate;
            // asin(sin x) folds into [-π/2, π/2], and 2/π scales that to [-1, 1].
            out[i] = (float) ((2.0 / Math.PI) * Math.asin(Math.sin(2.0 * Math.PI * freqHz * t)));
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Noise & sweeps
    // ------------------------------------------------------------------

    /** Seeded uniform white noise. Same seed → same samples forever. */
    public static float[] noise(long seed, double durationSec, int sampleRate) {
        int n = samples(durationSec, sampleRate);
        float[] out = new float[n];
        // A fresh Random per call makes the output depend only on the arguments. java.util.Random
        // yields the same sequence for a given seed.
        Random rng = new Random(seed);
        for (int i = 0; i < n; i++) {
            // nextFloat is in [0, 1), so samples lie in [-1, 1): -1 can occur, +1 cannot.
            out[i] = (rng.nextFloat() * 2f) - 1f;
        }
        return out;
    }

    /** Linear pitch sweep from {@code startHz} to {@code endHz} across the duration. */
    public static float[] sweep(double startHz, double endHz, double durationSec, int sampleRate) {
        int n = samples(durationSec, sampleRate);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            // A zero duration gives n = 0, so the loop never divides by a zero durationSec.
            // Example: 1200→300 Hz over 0.25s passes 750 Hz at 0.125s.
            double t = (double) i / sampleRate;
            // Linear-in-frequency sweep: f(t) = startHz + (endHz-startHz) * t/dur.
            // Phase = 2π * ∫f dt = 2π * (startHz*t + (endHz-startHz)*t²/(2*dur)).
            double phase = 2.0 * Math.PI * (startHz * t
                    + (endHz - startHz) * t * t / (2.0 * durationSec));
            out[i] = (float) Math.sin(phase);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Envelope
    // ------------------------------------------------------------------

    /**
     * Linear ADSR envelope, applied to {@code samples}. All durations in seconds; sustain in
     * normalized amplitude (0..1). The four phases run back-to-back; if attack+decay+release
     * exceeds total duration the trailing phases are truncated to fit.
     */
    public static float[] adsr(float[] samples,
                               double attackSec, double decaySec, double sustainLevel, double releaseSec,
                               int sampleRate) {
        int n = samples.length;
        // Samples are granted in order: attack, then decay, then release, and sustain takes what
        // is left. A short buffer therefore loses sustain first, then release, then decay. For
        // ui_click, 2646 samples split into 44, 882, 882 and a sustain of 838.
        int attackN  = Math.min((int) Math.round(attackSec * sampleRate), n);
        int decayN   = Math.min((int) Math.round(decaySec  * sampleRate), n - attackN);
        int releaseN = Math.min((int) Math.round(releaseSec * sampleRate), n - attackN - decayN);
        int sustainN = n - attackN - decayN - releaseN;

        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double env;
            if (i < attackN) {
                // Attack climbs from 0 to (attackN-1)/attackN. The first decay sample is exactly
                // 1.0.
                env = (attackN == 0) ? 1.0 : ((double) i / attackN);
            } else if (i < attackN + decayN) {
                double t = (decayN == 0) ? 1.0 : ((double) (i - attackN) / decayN);
                env = 1.0 - t * (1.0 - sustainLevel);
            } else if (i < attackN + decayN + sustainN) {
                env = sustainLevel;
            } else {
                int ri = i - attackN - decayN - sustainN;
                double t = (releaseN == 0) ? 1.0 : ((double) ri / releaseN);
                // Release falls from sustainLevel, so with a sustain of 0 the release is silent.
                env = sustainLevel * (1.0 - t);
            }
            out[i] = (float) (samples[i] * env);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Filters & mixer
    // ------------------------------------------------------------------

    /** RC low-pass with cutoff frequency in Hz. */
    public static float[] lowPass(float[] samples, double cutoffHz, int sampleRate) {
        float[] out = new float[samples.length];
        double dt = 1.0 / sampleRate;
        double rc = 1.0 / (2.0 * Math.PI * cutoffHz);
        // One-pole smoothing factor: 5000 Hz at 44100 gives about 0.416, and 200 Hz gives about
        // 0.028. A cutoff of 0 makes rc infinite and alpha 0, so the output is silent.
        double alpha = dt / (rc + dt);
        // Filter state starts at 0, so the output rises from 0 instead of jumping to the first
        // input.
        double prev = 0.0;
        for (int i = 0; i < samples.length; i++) {
            prev += alpha * (samples[i] - prev);
            out[i] = (float) prev;
        }
        return out;
    }

    /** RC high-pass with cutoff frequency in Hz. */
    public static float[] highPass(float[] samples, double cutoffHz, int sampleRate) {
        // HP = input minus LP estimate
        float[] low = lowPass(samples, cutoffHz, sampleRate);
        float[] out = new float[samples.length];
        for (int i = 0; i < samples.length; i++) out[i] = samples[i] - low[i];
        return out;
    }

    /** Band-pass: high-pass at lowHz, then low-pass at highHz. */
    public static float[] bandPass(float[] samples, double lowHz, double highHz, int sampleRate) {
        // Both stages are first order, so the band edges are gentle. A lowHz above highHz is not
        // rejected.
        float[] hp = highPass(samples, lowHz, sampleRate);
        return lowPass(hp, highHz, sampleRate);
    }

    /**
     * Sample-wise sum. Output length is the longest input; shorter inputs are zero-padded.
     * No headroom is applied — caller normalizes if needed.
     */
    public static float[] mix(float[]... signals) {
        int n = 0;
        // Called with no arguments this returns an empty array.
        for (float[] b : signals) n = Math.max(n, b.length);
        float[] out = new float[n];
        for (float[] b : signals) {
            for (int i = 0; i < b.length; i++) out[i] += b[i];
        }
        return out;
    }

    /** Constant volume scale. {@code k=1.0} is identity, {@code k=0} is silence. */
    public static float[] scale(float[] samples, float k) {
        float[] out = new float[samples.length];
        for (int i = 0; i < samples.length; i++) out[i] = samples[i] * k;
        return out;
    }

    // ------------------------------------------------------------------
    // Normalization
    // ------------------------------------------------------------------

    /** Normalize to {@link #DEFAULT_TARGET_DBFS} (≈ -1 dBFS). Zero input → zero output. */
    public static float[] normalize(float[] samples) {
        return normalize(samples, DEFAULT_TARGET_DBFS);
    }

    /**
     * Normalize so that the absolute peak sits at {@code targetDbfs}. All samples scaled by the
     * same factor so transients stay relative, then clamped to [-1, 1]. All-zero input yields
     * silence.
     */
    public static float[] normalize(float[] samples, double targetDbfs) {
        float peak = 0f;
        for (float s : samples) {
            peak = Math.max(peak, Math.abs(s));
        }
        float[] out = new float[samples.length];
        if (peak == 0f) return out; // silence stays silence
        // 10^(dB/20): -1 gives about 0.891, -3 about 0.708, -6 about 0.501.
        double target = Math.pow(10.0, targetDbfs / 20.0);
        double k = target / peak;
        for (int i = 0; i < samples.length; i++) {
            float v = (float) (samples[i] * k);
            // With targets at or below 0 dBFS the peak already lands at or under 1, so the clamp
            // only bites for positive targets.
            out[i] = (v > 1f) ? 1f : (v < -1f) ? -1f : v;
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Granular / texture helpers
    // ------------------------------------------------------------------

    /** Amplitude in-out modulation around the input by an LFO. {@code depth} in 0..1. */
    public static float[] lfoAmplitude(float[] samples, double lfoHz, double depth, int sampleRate) {
        float[] out = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / sampleRate;
            double lfo = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * lfoHz * t);
            // The multiplier spans 1-depth to 1. Depth 0 leaves the input unchanged, and depth 1
            // swings it between 0 and 1. The LFO starts at its midpoint.
            double m = (1.0 - depth) + depth * lfo;
            out[i] = (float) (samples[i] * m);
        }
        return out;
    }

    /**
     * Place copies of {@code grain} into a buffer of {@code totalSamples} until the buffer is
     * filled, each with a random time offset and per-grain random gain in [minGain, maxGain].
     *
     * <p>{@code avgIntervalSec} is the target spacing between grain attacks; the actual spacing
     * is jittered by ±{@code jitterFraction} (0..1) of the interval.
     */
    public static float[] scatterGrains(int totalSamples,
                                        float[] grain,
                                        long seed,
                                        double avgIntervalSec,
                                        double jitterFraction,
                                        double minGain,
                                        double maxGain,
                                        int sampleRate) {
        float[] out = new float[totalSamples];
        Random rng = new Random(seed);
        double t = 0;
        while (true) {
            double jitter = 1.0 + jitterFraction * (rng.nextDouble() * 2 - 1);
            // t advances before the first placement, so the first grain lands about one interval
            // in, not at 0. avgIntervalSec must be positive, or t never reaches totalSamples and
            // the loop never ends.
            t += avgIntervalSec * jitter * sampleRate;
            int start = (int) Math.round(t);
            if (start >= totalSamples) break;
            // Each grain takes two draws in fixed order, and reordering them changes every
            // placement for a given seed.
            double gain = minGain + rng.nextDouble() * (maxGain - minGain);
            for (int i = 0; i < grain.length && start + i < totalSamples; i++) {
                // Overlapping grains sum without clamping. A grain running past the end is cut
                // off.
                out[start + i] += (float) (grain[i] * gain);
            }
        }
        return out;
    }

    /**
     * Make {@code samples} seamlessly loopable by overlapping the tail with the head and
     * sine/cosine-blending. {@code tailSec} of audio at the end is crossfaded into the start.
     */
    public static float[] crossfadeLoop(float[] samples, double tailSec, int sampleRate) {
        int tailN = (int) Math.round(tailSec * sampleRate);
        int loopN = samples.length - tailN;
        // The tail must be positive and shorter than half the input. Otherwise an unchanged copy
        // is returned.
        if (tailN <= 0 || loopN <= tailN) return samples.clone();

        // The output is tailN samples shorter than the input. For example, 2.0s with a 0.5s tail
        // gives 88200 samples in, tailN 22050, and loopN 66150 out.
        float[] out = new float[loopN];
        for (int i = 0; i < tailN; i++) {
            double theta = (double) i / tailN * (Math.PI / 2.0);
            double head = Math.sin(theta);
            double tail = Math.cos(theta);
            // At i = 0 the head weight is 0, so out[0] = samples[loopN], which directly follows
            // out[loopN-1] = samples[loopN-1] and keeps the loop seam continuous. Sin/cos weights
            // can sum to about 1.41 times a sample, hence the clamp.
            double mixed = samples[i] * head + samples[loopN + i] * tail;
            out[i] = (float) Math.max(-1.0, Math.min(1.0, mixed));
        }
        for (int i = tailN; i < loopN; i++) out[i] = samples[i];
        return out;
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    private static int samples(double durationSec, int sampleRate) {
        // A negative duration gives a negative length, and new float[] then throws
        // NegativeArraySizeException.
        return (int) Math.round(durationSec * sampleRate);
    }
}
