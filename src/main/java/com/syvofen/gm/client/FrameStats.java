package com.syvofen.gm.client;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

/**
 * Frame-time telemetry: a fixed-capacity ring of recent frame durations (default
 * {@value #DEFAULT_CAPACITY} samples) plus lifetime aggregates, and a {@link GarbageCollectorMXBean}
 * sampler for GC/heap activity between samples.
 *
 * <p>p50/p95/p99/worst expose stalls that an average FPS figure hides.</p>
 *
 * <p><b>Reset policy:</b> {@link #sampleGcWindow()} advances the GC/heap baselines, so
 * {@code gc=+Ncol/Mms} and {@code heapΔ} describe the window since the previous sample, not process
 * lifetime. Percentiles are recomputed from the ring each call.</p>
 *
 * <p>{@link #isSoftwareRasterEnv} centralises the {@code LIBGL_ALWAYS_SOFTWARE} note appended to
 * log lines.</p>
 */
final class FrameStats {

    /** Ring capacity: samples kept for percentiles. 300 ≈ 5 s @ 60 FPS. */
    static final int DEFAULT_CAPACITY = 300;

    /** Software-raster tag — appended so stored numbers are not read as absolute hardware truth. */
    static final String CI_SOFTWARE_NOTE =
            "CI numbers measure llvmpipe software rasterisation (LIBGL_ALWAYS_SOFTWARE=true,"
                    + " LP_NUM_THREADS=1) and are regression-signal only, never absolute.";

    private final long[] ring;
    /**
     * Scratch buffer the same size as the ring, so sorting for percentiles never allocates.
     */
    private final long[] sorted;
    /**
     * Once full, head is also the oldest sample. Until then it stays 0, so ring[0..count) holds
     * samples in arrival order.
     */
    private int head;   // next write index once full
    private int count;  // valid samples, 0..ring.length

    // --- Windowed aggregates ---------------------------------------------------------------------
    private long windowWorstNanos; // max over the samples in the ring

    // --- Lifetime aggregates, never reset ----------------------------------------------------------
    private long lifetimeFrames;
    /**
     * A long of nanoseconds holds about 292 years of frame time.
     */
    private long lifetimeSumNanos;
    private long lifetimeWorstNanos;

    // --- GC baseline for the windowed log; advanced each sampleGcWindow() --------------------------
    private final GarbageCollectorMXBean[] gcBeans;
    private long gcBaselineCount;
    private long gcBaselineTimeMs;
    private long heapBaselineBytes;

    /** Latest windowed GC/heap snapshot (valid after {@link #sampleGcWindow()}). */
    private long windowGcCollections;
    private long windowGcTimeMs;
    private long windowHeapDeltaBytes;

    /** True when {@code LIBGL_ALWAYS_SOFTWARE} is set — frame-time numbers are regression-signal only there. */
    static boolean isSoftwareRasterEnv() {
        return isSoftwareRasterValue(System.getenv("LIBGL_ALWAYS_SOFTWARE"));
    }

    /** Pure env-value check for {@link #isSoftwareRasterEnv} — {@code 1}/{@code true} (case-insensitive) → true. */
    static boolean isSoftwareRasterValue(String value) {
        // Only "1" or "true" in any case count. "yes", "0", empty and null are false.
        return value != null && !value.isEmpty() && ("1".equals(value) || "true".equalsIgnoreCase(value));
    }

    /** The software-raster suffix for a log line when the env opted into software raster; else empty string. */
    static String softwareRasterLogSuffix() {
        return isSoftwareRasterEnv() ? " — " + CI_SOFTWARE_NOTE : "";
    }

    FrameStats() {
        this(DEFAULT_CAPACITY);
    }

    FrameStats(int capacity) {
        // A zero capacity would make the modulo in record divide by zero.
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be >= 1, got " + capacity);
        }
        this.ring = new long[capacity];
        this.sorted = new long[capacity];
        List<GarbageCollectorMXBean> beans =
                ManagementFactory.getGarbageCollectorMXBeans();
        this.gcBeans = beans.toArray(new GarbageCollectorMXBean[0]);
        // Baselines start at construction, so the first sampleGcWindow covers everything since the
        // object was built.
        baselineGcAndHeap();
    }

    /** Samples currently in the ring — ≤ capacity. */
    int sampleCount() {
        return count;
    }

    long lifetimeFrames() {
        return lifetimeFrames;
    }

    /**
     * Record one frame's duration in nanoseconds. Overwrites the oldest sample at capacity and
     * maintains windowed worst/sum and lifetime aggregates. Non-positive inputs are ignored.
     *
     * <p>On eviction (only possible when {@code count == capacity}) the outgoing sample is subtracted
     * from {@link #windowSumNanos}, and if it held the window worst, the worst is recomputed from the
     * ring including the incoming value.</p>
     */
    void record(long frameNanos) {
        if (frameNanos <= 0L) {
            return;
        }
        // Full ring: overwrite the oldest sample at head and advance. With capacity 3 and head 0,
        // sample 0 is replaced and head moves to 1.
        if (count == ring.length) {
            long evicted = ring[head];
            windowSumNanos -= evicted;
            ring[head] = frameNanos;
            head = (head + 1) % ring.length;
            // Recompute worst only when the evicted sample was the holder — otherwise max(remaining, new)
            // can only grow via the incoming sample.
            if (evicted >= windowWorstNanos) {
                // The scan runs after the overwrite, so it includes the new sample. The >= also
                // rescans on a tie, where another sample may still hold the same maximum.
                windowWorstNanos = maxInRing();
            }
            if (frameNanos > windowWorstNanos) {
                windowWorstNanos = frameNanos;
            }
        } else {
            // Head is still 0 before the ring fills, so this is simply the next free slot, count.
            int idx = (head + count) % ring.length;
            ring[idx] = frameNanos;
            count++;
            if (frameNanos > windowWorstNanos) {
                windowWorstNanos = frameNanos;
            }
        }
        // Added in both branches. On eviction the outgoing value was already subtracted, so the
        // sum always covers exactly the samples in the ring.
        windowSumNanos += frameNanos;

        lifetimeFrames++;
        lifetimeSumNanos += frameNanos;
        if (frameNanos > lifetimeWorstNanos) {
            lifetimeWorstNanos = frameNanos;
        }
    }

    // Window sum is tracked incrementally on record so average FPS stays O(1).
    private long windowSumNanos;

    long p50Nanos() {
        return percentileNanos(0.50);
    }

    long p95Nanos() {
        return percentileNanos(0.95);
    }

    long p99Nanos() {
        return percentileNanos(0.99);
    }

    /** Windowed worst frame time in nanos (0 if no samples). */
    long worstNanos() {
        return count == 0 ? 0L : windowWorstNanos;
    }

    /** Lifetime worst frame time in nanos (0 if no frames). */
    long lifetimeWorstNanos() {
        return lifetimeWorstNanos;
    }

    /** Windowed average FPS over the ring ({@code count / windowSec}); 0 if no samples or zero duration. */
    double averageFps() {
        if (count == 0 || windowSumNanos <= 0L) {
            return 0.0;
        }
        // Example: 300 frames totalling 5e9 ns gives 300 / 5.0 = 60.0 FPS.
        return count / (windowSumNanos / 1_000_000_000.0);
    }

    /** Lifetime average FPS over all {@link #record} calls; 0 if none. */
    double lifetimeAverageFps() {
        if (lifetimeFrames == 0L || lifetimeSumNanos <= 0L) {
            return 0.0;
        }
        return lifetimeFrames / (lifetimeSumNanos / 1_000_000_000.0);
    }

    /**
     * Snapshot GC count/time and heap {@code totalMemory - freeMemory} deltas since the last
     * snapshot (construction / previous {@code sampleGcWindow}), then <b>advance the baselines</b> so the
     * next window measures only what happened after this call.
     */
    void sampleGcWindow() {
        long countNow = totalGcCount();
        long timeNow = totalGcTimeMs();
        long heapNow = usedHeapBytes();
        // Heap delta can be negative when a collection freed more than the window allocated. GC
        // count and time differences are expected to be zero or more.
        windowGcCollections = countNow - gcBaselineCount;
        windowGcTimeMs = timeNow - gcBaselineTimeMs;
        windowHeapDeltaBytes = heapNow - heapBaselineBytes;
        gcBaselineCount = countNow;
        gcBaselineTimeMs = timeNow;
        heapBaselineBytes = heapNow;
    }

    long windowGcCollections() {
        return windowGcCollections;
    }

    long windowGcTimeMs() {
        return windowGcTimeMs;
    }

    long windowHeapDeltaBytes() {
        return windowHeapDeltaBytes;
    }

    /** Periodic window line: fps, percentiles, worst, GC/heap since last sample, software note. */
    String formatPeriodicLogLine() {
        return formatPeriodicLogLine(isSoftwareRasterEnv());
    }

    /** Variant with explicit software-note gating. */
    String formatPeriodicLogLine(boolean includeSoftwareNote) {
        // Sorted once, so the three percentiles on this line come from the same snapshot.
        prepareSortedWindow();
        return ">> FrameStats window n=" + count
                + " fps=" + format1(averageFps())
                + " p50=" + formatMs(percentileFromPrepared(0.50)) + "ms"
                + " p95=" + formatMs(percentileFromPrepared(0.95)) + "ms"
                + " p99=" + formatMs(percentileFromPrepared(0.99)) + "ms"
                + " worst=" + formatMs(worstNanos()) + "ms"
                + " gc=+" + windowGcCollections + "col/" + windowGcTimeMs + "ms"
                + " heap\u0394=" + formatHeapDelta(windowHeapDeltaBytes)
                + (includeSoftwareNote ? " — " + CI_SOFTWARE_NOTE : "");
    }

    /** Final summary: lifetime and windowed FPS, windowed percentiles, worst (window + lifetime). */
    String formatFinalSummary() {
        return formatFinalSummary(isSoftwareRasterEnv());
    }

    /** Variant with explicit software-note gating. */
    String formatFinalSummary(boolean includeSoftwareNote) {
        prepareSortedWindow();
        return ">> FrameStats FINAL frames=" + lifetimeFrames
                + " avgFps=" + format1(lifetimeAverageFps())
                + " windowFps=" + format1(averageFps())
                + " p50=" + formatMs(percentileFromPrepared(0.50)) + "ms"
                + " p95=" + formatMs(percentileFromPrepared(0.95)) + "ms"
                + " p99=" + formatMs(percentileFromPrepared(0.99)) + "ms"
                + " worstWindow=" + formatMs(worstNanos()) + "ms"
                + " worstLife=" + formatMs(lifetimeWorstNanos) + "ms"
                + " gc=+" + windowGcCollections + "col/" + windowGcTimeMs + "ms"
                + " heap\u0394=" + formatHeapDelta(windowHeapDeltaBytes)
                + (includeSoftwareNote ? " — " + CI_SOFTWARE_NOTE : "");
    }

    /**
     * Two lines for the debug overlay. Line 1: fps + p50/p95/p99 + window worst (+ sample count
     * {@code n=}). Line 2: GC + heap delta for the last sampled window.
     */
    String[] formatOverlayLines() {
        prepareSortedWindow();
        String line1 = "FPS " + format1(averageFps())
                + "  p50 " + formatMs(percentileFromPrepared(0.50))
                + "  p95 " + formatMs(percentileFromPrepared(0.95))
                + "  p99 " + formatMs(percentileFromPrepared(0.99))
                + "  worst " + formatMs(worstNanos()) + " ms"
                + "  n=" + count;
        String line2 = "GC +" + windowGcCollections + " col / +" + windowGcTimeMs + " ms"
                + "  heap " + formatHeapDelta(windowHeapDeltaBytes);
        return new String[]{line1, line2};
    }

    /**
     * The {@code p}-th percentile (0.0–1.0) in nanoseconds over the current window. Copies ring →
     * scratch, sorts, picks the {@code ceil(p * n) - 1} index (nearest-rank). 0 when n == 0.
     */
    long percentileNanos(double p) {
        prepareSortedWindow();
        return percentileFromPrepared(p);
    }

    /** Copy + sort once per emission — the percentiles of one line share the same window. */
    private void prepareSortedWindow() {
        if (count == 0) {
            return;
        }
        // The copy fills sorted[0..count); only that range is sorted and read.
        copyRingToSorted();
        Arrays.sort(sorted, 0, count);
    }

    /** Nearest-rank percentile on an already-sorted {@link #sorted} window of length {@link #count}. */
    private long percentileFromPrepared(double p) {
        if (count == 0) {
            return 0L;
        }
        // ceil(p*n)-1, clamped — p=0.5,n=4 → 2nd smallest; p=1.0 → max; p=0.0 → min.
        int rank = (int) Math.ceil(p * count) - 1;
        if (rank < 0) {
            rank = 0;
        }
        if (rank >= count) {
            rank = count - 1;
        }
        // Example: with 10 samples, p=0.95 gives ceil(9.5)-1 = 9, so p95 equals the window worst.
        return sorted[rank];
    }

    // Sample order does not matter here: the copy is sorted right after.
    private void copyRingToSorted() {
        if (count < ring.length) {
            System.arraycopy(ring, 0, sorted, 0, count);
            return;
        }
        System.arraycopy(ring, 0, sorted, 0, count);
    }

    private long maxInRing() {
        if (count == 0) {
            return 0L;
        }
        // Starting at 0 is sufficient because record stores only positive samples.
        long max = 0L;
        if (count < ring.length) {
            for (int i = 0; i < count; i++) {
                if (ring[i] > max) {
                    max = ring[i];
                }
            }
        } else {
            for (int i = 0; i < ring.length; i++) {
                if (ring[i] > max) {
                    max = ring[i];
                }
            }
        }
        return max;
    }

    // -- GC baseline helpers (negative counts/times, i.e. "undefined", are skipped) -----------------

    private void baselineGcAndHeap() {
        gcBaselineCount = totalGcCount();
        gcBaselineTimeMs = totalGcTimeMs();
        heapBaselineBytes = usedHeapBytes();
    }

    private long totalGcCount() {
        long total = 0L;
        for (GarbageCollectorMXBean bean : gcBeans) {
            long n = bean.getCollectionCount();
            // A collector reports -1 when its count is undefined; skipping non-positive values
            // keeps that from lowering the total.
            if (n > 0L) {
                total += n;
            }
        }
        return total;
    }

    private long totalGcTimeMs() {
        long total = 0L;
        for (GarbageCollectorMXBean bean : gcBeans) {
            long n = bean.getCollectionTime();
            if (n > 0L) {
                total += n;
            }
        }
        return total;
    }

    private static long usedHeapBytes() {
        Runtime rt = Runtime.getRuntime();
        // Used heap includes garbage not yet collected, so the delta tracks allocation as well as
        // live growth.
        return rt.totalMemory() - rt.freeMemory();
    }

    // -- Formatting helpers (no String.format, so no locale-dependent decimal separator) ------------

    /** Nanos → one-decimal ms string. */
    static String formatMs(long nanos) {
        double ms = nanos / 1_000_000.0;
        return format1(ms);
    }

    /**
     * Non-finite values print "0.0" so a log line never shows NaN or Infinity.
     */
    static String format1(double value) {
        if (Double.isNaN(value) || value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
            return "0.0";
        }
        // The value is rounded to tenths first, then split. 16.66 gives 167, which prints "16.7".
        // -0.04 rounds to 0 and prints "0.0", not "-0.0".
        long tenths = Math.round(value * 10.0);
        boolean neg = tenths < 0;
        long abs = Math.abs(tenths);
        long whole = abs / 10;
        long frac = abs % 10;
        return (neg ? "-" : "") + whole + "." + frac;
    }

    static String formatHeapDelta(long bytes) {
        // Example: 3,145,728 bytes prints "+3.0MiB". Zero prints "0.0MiB" with no sign, and
        // negatives get "-" from format1.
        double mib = bytes / (1024.0 * 1024.0);
        if (mib > 0) {
            return "+" + format1(mib) + "MiB";
        }
        return format1(mib) + "MiB";
    }
}
