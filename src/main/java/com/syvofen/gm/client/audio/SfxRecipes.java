package com.syvofen.gm.client.audio;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The catalog of synthesized sound effects. Recipes are deterministic in PCM terms
 * (fixed seed for each noise component), so rendering a recipe twice yields the same samples.
 *
 * <p>Synthetic SFX recipe catalog.
 */
public final class SfxRecipes {
    private SfxRecipes() {}

    /**
     * Each noise component has its own seed, so a recipe renders the same samples every time.
     * Changing a seed changes that sound's noise. The _1 and _2 step variants differ partly
     * through these seeds.
     */
    private static final long UI_CLICK_NOISE_SEED       = 8031L;
    private static final long SWING_MISS_NOISE_SEED     = 8051L;
    private static final long HIT_NOISE_SEED            = 8052L;
    private static final long DOOR_OPEN_NOISE_SEED      = 8061L;
    private static final long DOOR_CLOSE_NOISE_SEED     = 8062L;
    private static final long DOOR_CLOSE_THUD_SEED      = 8063L;
    private static final long DOOR_LOCKED_SEED          = 8064L;
    private static final long COIN_SHIMMER_SEED         = 8065L;
    private static final long STEP_STONE_1_SEED         = 8066L;
    private static final long STEP_STONE_2_SEED         = 8067L;
    private static final long STEP_GRASS_1_SEED         = 8068L;
    private static final long STEP_GRASS_2_SEED         = 8069L;
    private static final long STEP_SAND_1_SEED          = 80610L;
    private static final long STEP_SAND_2_SEED          = 80611L;
    private static final long STEP_SPLASH_1_SEED        = 80612L;
    private static final long STEP_SPLASH_2_SEED        = 80613L;
    private static final long STEP_SOFT_1_SEED          = 80614L;
    private static final long STEP_SOFT_2_SEED          = 80615L;

    /**
     * Keep the recipe constants declared above ALL. Static fields initialize in textual order, and
     * List.of throws on a null element, so a recipe moved below ALL would make class
     * initialization fail.
     */
    public static final SfxRecipe UI_CLICK =
            new SfxRecipe("ui_click", 1, SfxRecipes::uiClick);

    public static final SfxRecipe TEST_TONE =
            new SfxRecipe("test_tone", 1, SfxRecipes::testTone);

    public static final SfxRecipe SWING_MISS =
            new SfxRecipe("swing_miss", 1, SfxRecipes::swingMiss);

    public static final SfxRecipe HIT =
            new SfxRecipe("hit", 1, SfxRecipes::hit);

    public static final SfxRecipe DEATH_MOB =
            new SfxRecipe("death_mob", 1, SfxRecipes::deathMob);

    public static final SfxRecipe DEATH_PLAYER =
            new SfxRecipe("death_player", 1, SfxRecipes::deathPlayer);

    public static final SfxRecipe LEVEL_UP =
            new SfxRecipe("level_up", 1, SfxRecipes::levelUp);

    public static final SfxRecipe CHAT_PING =
            new SfxRecipe("chat_ping", 1, SfxRecipes::chatPing);

    public static final SfxRecipe DOOR_OPEN =
            new SfxRecipe("door_open", 1, SfxRecipes::doorOpen);

    public static final SfxRecipe DOOR_CLOSE =
            new SfxRecipe("door_close", 1, SfxRecipes::doorClose);

    public static final SfxRecipe DOOR_LOCKED =
            new SfxRecipe("door_locked", 1, SfxRecipes::doorLocked);

    public static final SfxRecipe COIN =
            new SfxRecipe("coin", 1, SfxRecipes::coin);

    /**
     * The two variants of each surface differ in noise seed and, for stone and splash, also in
     * pitch.
     */
    public static final SfxRecipe STEP_STONE_1 =
            new SfxRecipe("step_stone_1", 1, () -> stepStone(STEP_STONE_1_SEED, 150.0));
    public static final SfxRecipe STEP_STONE_2 =
            new SfxRecipe("step_stone_2", 1, () -> stepStone(STEP_STONE_2_SEED, 165.0));
    public static final SfxRecipe STEP_GRASS_1 =
            new SfxRecipe("step_grass_1", 1, () -> stepGrass(STEP_GRASS_1_SEED));
    public static final SfxRecipe STEP_GRASS_2 =
            new SfxRecipe("step_grass_2", 1, () -> stepGrass(STEP_GRASS_2_SEED));
    public static final SfxRecipe STEP_SAND_1 =
            new SfxRecipe("step_sand_1", 1, () -> stepSand(STEP_SAND_1_SEED));
    public static final SfxRecipe STEP_SAND_2 =
            new SfxRecipe("step_sand_2", 1, () -> stepSand(STEP_SAND_2_SEED));
    public static final SfxRecipe STEP_SPLASH_1 =
            new SfxRecipe("step_splash_1", 1, () -> stepSplash(STEP_SPLASH_1_SEED, 110.0));
    public static final SfxRecipe STEP_SPLASH_2 =
            new SfxRecipe("step_splash_2", 1, () -> stepSplash(STEP_SPLASH_2_SEED, 130.0));
    public static final SfxRecipe STEP_SOFT_1 =
            new SfxRecipe("step_soft_1", 1, () -> stepSoft(STEP_SOFT_1_SEED));
    public static final SfxRecipe STEP_SOFT_2 =
            new SfxRecipe("step_soft_2", 1, () -> stepSoft(STEP_SOFT_2_SEED));

    /** All recipes, in deterministic order. */
    public static final List<SfxRecipe> ALL = List.of(
            UI_CLICK, TEST_TONE, SWING_MISS, HIT, DEATH_MOB, DEATH_PLAYER,
            LEVEL_UP, CHAT_PING, DOOR_OPEN, DOOR_CLOSE, DOOR_LOCKED, COIN,
            STEP_STONE_1, STEP_STONE_2, STEP_GRASS_1, STEP_GRASS_2,
            STEP_SAND_1, STEP_SAND_2, STEP_SPLASH_1, STEP_SPLASH_2,
            STEP_SOFT_1, STEP_SOFT_2);

    /** Name → recipe lookup. */
    private static final Map<String, SfxRecipe> BY_NAME =
            ALL.stream().collect(Collectors.toMap(SfxRecipe::name, Function.identity()));

    /**
     * Returns null for an unknown or null name. Names in ALL must be unique, because
     * Collectors.toMap throws on a duplicate key and that would fail initialization of this class.
     */
    public static SfxRecipe byName(String name) {
        return BY_NAME.get(name);
    }

    // ==================================================================
    // ui_click — short, dry, 60ms 1800Hz square burst + a little noise, low-passed
    // ==================================================================
    /** ui_click: 60ms 1800Hz square burst with a touch of noise, low-passed, dry and short. */
    private static float[] uiClick() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.06;
        // At 44100 Hz, 0.06s is 2646 samples. Tone and noise share the duration, so the mix has no
        // zero-padded tail.
        float[] tone   = SfxSynth.square(1800.0, dur, sr);
        float[] noise  = SfxSynth.scale(SfxSynth.noise(UI_CLICK_NOISE_SEED, dur, sr), 0.15f);
        float[] mixed  = SfxSynth.mix(tone, noise);
        // Sustain is 0, so the envelope is zero after attack and decay (44 + 882 samples, about
        // 21ms). The release phase is silent too, and only about 21ms of the 2646-sample buffer is
        // audible.
        float[] env    = SfxSynth.adsr(mixed, 0.001, 0.02, 0.0, 0.02, sr);
        float[] tamed  = SfxSynth.lowPass(env, 5000.0, sr);
        // Normalizing last puts the peak at -1 dBFS (about 0.891). The 0.15 factor only sets the
        // balance of noise against tone.
        return SfxSynth.normalize(tamed);
    }

    // ==================================================================
    // test_tone — 0.5s sine @ 440Hz
    // ==================================================================
    /** test_tone: 0.5s pure sine @ 440Hz, normalized. */
    private static float[] testTone() {
        return SfxSynth.normalize(SfxSynth.sine(440.0, 0.5, SfxSynth.SAMPLE_RATE));
    }

    // ==================================================================
    // swing_miss — 250ms downward sweep + noise burst
    // ==================================================================
    /** swing_miss: 250ms downward sweep 1200Hz→300Hz + bandpassed noise. */
    private static float[] swingMiss() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.25;
        // The noise is filtered on its own, so the sweep keeps its full range. The 0.4 on the
        // sweep sets its level against the filtered noise.
        float[] noise = SfxSynth.bandPass(SfxSynth.noise(SWING_MISS_NOISE_SEED, dur, sr), 400.0, 3000.0, sr);
        float[] sweep = SfxSynth.scale(SfxSynth.sweep(1200.0, 300.0, dur, sr), 0.4f);
        float[] mixed = SfxSynth.mix(noise, sweep);
        // 0.01 + 0.05 + 0.15 = 0.21s of the 0.25s, leaving 0.04s held at 0.1.
        float[] env   = SfxSynth.adsr(mixed, 0.01, 0.05, 0.1, 0.15, sr);
        return SfxSynth.normalize(env);
    }

    // ==================================================================
    // hit — short low thump + crack of noise
    // ==================================================================
    /** hit: short low thump + crack of noise. */
    private static float[] hit() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.18;
        float[] thump = SfxSynth.sine(90.0, dur, sr);
        float[] crack = SfxSynth.scale(SfxSynth.noise(HIT_NOISE_SEED, dur, sr), 0.5f);
        float[] mixed = SfxSynth.mix(thump, crack);
        // Sustain 0 makes everything after about 62ms of the 180ms buffer silent.
        float[] env   = SfxSynth.adsr(mixed, 0.002, 0.06, 0.0, 0.1, sr);
        return SfxSynth.normalize(SfxSynth.lowPass(env, 1200.0, sr));
    }

    // ==================================================================
    // death_mob — 450ms descending sine sweep
    // ==================================================================
    /** death_mob: 450ms descending 500Hz→80Hz sine sweep, low-passed, no crying. */
    private static float[] deathMob() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.45;
        float[] sweep = SfxSynth.sweep(500.0, 80.0, dur, sr);
        // 0.01 + 0.1 + 0.3 = 0.41s of 0.45s, so 0.04s holds at 0.3.
        float[] env   = SfxSynth.adsr(sweep, 0.01, 0.1, 0.3, 0.3, sr);
        return SfxSynth.normalize(SfxSynth.lowPass(env, 1500.0, sr));
    }

    // ==================================================================
    // death_player — 1.2s descending sweep + low rumble
    // ==================================================================
    /** death_player: 1.2s descending sweep + low rumble, no crying, just tone. */
    private static float[] deathPlayer() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 1.2;
        float[] sweep = SfxSynth.sweep(400.0, 50.0, dur, sr);
        float[] rumble = SfxSynth.scale(SfxSynth.sine(60.0, dur, sr), 0.4f);
        float[] mixed = SfxSynth.mix(sweep, rumble);
        // 0.02 + 0.3 + 0.6 = 0.92s of 1.2s, so 0.28s holds at 0.4.
        float[] env   = SfxSynth.adsr(mixed, 0.02, 0.3, 0.4, 0.6, sr);
        return SfxSynth.normalize(SfxSynth.lowPass(env, 600.0, sr));
    }

    // ==================================================================
    // level_up — C-major arpeggio (C5, E5, G5, C6), 120ms each, bright and quick
    // ==================================================================
    /** level_up: C-major arpeggio (C5, E5, G5, C6), 120ms each — bright, short, musical. */
    private static float[] levelUp() {
        int sr = SfxSynth.SAMPLE_RATE;
        double noteDur = 0.12;
        double[] freqs = {523.25, 659.25, 783.99, 1046.5}; // C5, E5, G5, C6 — C-major arpeggio
        float[][] notes = new float[freqs.length][];
        // Each note gets its own envelope, so it ramps toward zero before the next one starts and
        // no step appears at the joins. 0.12s is 5292 samples, and four notes give 21168 samples
        // (0.48s).
        for (int i = 0; i < freqs.length; i++) {
            float[] s = SfxSynth.triangle(freqs[i], noteDur, sr);
            notes[i] = SfxSynth.adsr(s, 0.005, 0.02, 0.6, 0.05, sr);
        }
        // A single normalize over the whole arpeggio keeps the notes at their relative levels.
        return SfxSynth.normalize(concat(notes));
    }

    // ==================================================================
    // chat_ping — two-tone: 880Hz then 1320Hz (perfect fifth up), 90ms each
    // ==================================================================
    /** chat_ping: two-tone (880Hz then 1320Hz), 90ms each — perfect-fifth up, soft. */
    private static float[] chatPing() {
        int sr = SfxSynth.SAMPLE_RATE;
        double noteDur = 0.09;
        float[] a = SfxSynth.sine(880.0, noteDur, sr);
        float[] b = SfxSynth.sine(1320.0, noteDur, sr);
        float[] ea = SfxSynth.adsr(a, 0.005, 0.03, 0.3, 0.05, sr);
        float[] eb = SfxSynth.adsr(b, 0.005, 0.03, 0.3, 0.05, sr);
        // The low-pass runs over the joined buffer (3969 + 3969 = 7938 samples), so it also
        // smooths the boundary between the tones.
        float[] concat = SfxSynth.lowPass(concat(ea, eb), 4000.0, sr);
        // -6 dBFS puts the peak near 0.501, quieter than the -1 dBFS default.
        return SfxSynth.normalize(concat, -6.0);
    }

    private static float[] concat(float[]... signals) {
        int total = 0;
        // Called with no arguments this returns an empty array. A null element throws.
        for (float[] s : signals) total += s.length;
        float[] out = new float[total];
        int idx = 0;
        for (float[] s : signals) {
            System.arraycopy(s, 0, out, idx, s.length);
            idx += s.length;
        }
        return out;
    }

    // ==================================================================
    // door_open — low creaking sweep + soft noise (old wooden door)
    // ==================================================================
    /** door_open: a muddy creak — a slow rising sweep over band-passed noise, heavily
     *  low-passed to strip the buzz and give it the weight of an old wooden door. */
    private static float[] doorOpen() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.75;
        float[] sweep = SfxSynth.sweep(220.0, 380.0, dur, sr);
        float[] noise = SfxSynth.bandPass(SfxSynth.noise(DOOR_OPEN_NOISE_SEED, dur, sr), 300.0, 1600.0, sr);
        float[] mixed = SfxSynth.mix(SfxSynth.scale(sweep, 0.6f), SfxSynth.scale(noise, 0.35f));
        // 0.08 + 0.4 + 0.15 = 0.63s of 0.75s, so 0.12s holds at 0.4.
        float[] env   = SfxSynth.adsr(mixed, 0.080, 0.4, 0.4, 0.15, sr);
        float[] smooth = SfxSynth.lowPass(env, 2200.0, sr);
        return SfxSynth.normalize(smooth);
    }

    // ==================================================================
    // door_close — wood settling into a frame: the muddy creak reversed (a downward
    // sweep, a touch faster) with a small dull thud where the door seats
    // ==================================================================
    /** door_close: the muddy creak reversed (downward sweep) with a soft wood settle behind it. */
    private static float[] doorClose() {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.55;
        float[] sweep = SfxSynth.sweep(340.0, 200.0, dur, sr);
        float[] noise = SfxSynth.bandPass(SfxSynth.noise(DOOR_CLOSE_NOISE_SEED, dur, sr), 300.0, 1600.0, sr);
        float[] mixed = SfxSynth.mix(SfxSynth.scale(sweep, 0.6f), SfxSynth.scale(noise, 0.35f));
        float[] env   = SfxSynth.adsr(mixed, 0.050, 0.3, 0.3, 0.10, sr);
        float[] smooth = SfxSynth.lowPass(env, 2200.0, sr);
        // splice the settle thud in at the tail: the door swings shut, then seats
        float[] thud = doorThud(sr);
        // Cloning leaves smooth untouched while the thud is added into out in place.
        float[] out = smooth.clone();
        // The thud covers the last 0.18s: 24255 creak samples minus 7938 thud samples gives a
        // start of 16317. Math.max and the loop bound keep indexes in range even if the thud were
        // longer than the creak.
        int start = Math.max(0, out.length - thud.length);
        for (int i = 0; i < thud.length && start + i < out.length; i++) {
            out[start + i] += thud[i];
        }
        // The sum can exceed 1, because the thud peaks at -3 dBFS while the creak was never
        // normalized. This pass rescales both together, so their balance depends on the creak's
        // raw peak.
        return SfxSynth.normalize(out);
    }

    /** The bass of a heavy wood door settling: a dull 85Hz pulse under low-passed
     *  noise — body without a castle-gate boom. Normalized to -3 dBFS before it is
     *  mixed into the tail of the creak. */
    private static float[] doorThud(int sr) {
        double dur = 0.18;
        float[] body = SfxSynth.sine(85.0, dur, sr);
        float[] thud = SfxSynth.lowPass(SfxSynth.noise(DOOR_CLOSE_THUD_SEED, dur, sr), 200.0, sr);
        float[] mixed = SfxSynth.mix(SfxSynth.scale(body, 0.8f), SfxSynth.scale(thud, 0.4f));
        float[] env   = SfxSynth.adsr(mixed, 0.002, 0.05, 0.0, 0.10, sr);
        // -3 dBFS is a peak of about 0.708.
        return SfxSynth.normalize(env, -3.0);
    }

    // ==================================================================
    // door_locked — two short rattles 160ms apart
    // ==================================================================
    /** door_locked: two short rattles 160ms apart — a lock that didn't catch.
     *  Generated as one grain placed twice. */
    private static float[] doorLocked() {
        int sr = SfxSynth.SAMPLE_RATE;
        double gapSec = 0.160;            // first rattle, then a second one
        float[] click = rattleGrain(sr);
        // 0.160s is 7056 samples and the grain is 3969, so the two copies don't overlap and out
        // holds 11025 samples (0.25s). A gap shorter than the grain would make the copies sum
        // where they overlap. Both rattles are identical because the grain is built once from one
        // seed.
        int gap = (int) Math.round(gapSec * sr);
        float[] out = new float[gap + click.length];
        for (int i = 0; i < click.length; i++) {
            out[i] += click[i];
            out[gap + i] += click[i];
        }
        return SfxSynth.normalize(out);
    }

    /** One lock rattle: a short burst of noise band-passed to 800-3500Hz with a quick
     *  envelope, normalized to -3 dBFS. */
    private static float[] rattleGrain(int sr) {
        double dur = 0.090;
        float[] nz   = SfxSynth.bandPass(SfxSynth.noise(DOOR_LOCKED_SEED, dur, sr), 800.0, 3500.0, sr);
        // 0.002 + 0.020 + 0.040 = 0.062s of 0.09s, so 0.028s holds at 0.1.
        float[] env  = SfxSynth.adsr(nz, 0.002, 0.020, 0.10, 0.040, sr);
        return SfxSynth.normalize(env, -3.0);
    }

    // ==================================================================
    // coin — quick bright double-tap (loot pickup)
    // ==================================================================
    /** coin: a metallic two-clink — two bright bell ticks landing close together,
     *  no melody, just quiet metal. */
    private static float[] coin() {
        int sr = SfxSynth.SAMPLE_RATE;
        double gapSec = 0.060;            // clink lands, decays, faintly followed by the next
        float[] c1 = coinTick(2600.0, sr);
        float[] c2 = coinTick(3400.0, sr);
        // 0.060s is 2646 samples and each tick is 3969, so the first tick overlaps the start of
        // the second for 1323 samples and out is 6615 long. Sizing out by c2 alone holds only
        // while c1 is no longer than gap + c2.
        int gap = (int) Math.round(gapSec * sr);
        float[] out = new float[gap + c2.length];
        for (int i = 0; i < c1.length; i++) out[i] += c1[i];
        for (int i = 0; i < c2.length; i++) out[gap + i] += c2[i];
        // Each tick peaks at -2 dBFS, so the overlap can pass 1. This final normalize scales the
        // sum back.
        return SfxSynth.normalize(out);
    }

    /** One coin clink: a bright bell tone over a quiet inharmonic overtone and the
     *  faintest shimmer of high noise. */
    private static float[] coinTick(double freq, int sr) {
        double dur = 0.090;
        float[] bell = SfxSynth.sine(freq, dur, sr);
        // 2.4 times the base gives 6240 Hz for 2600 and 8160 Hz for 3400. The non-integer ratio
        // keeps this partial off the harmonic series.
        float[] oct  = SfxSynth.scale(SfxSynth.sine(freq * 2.4, dur, sr), 0.35f); // inharmonic-ish shine
        // Both ticks use the same shimmer seed, so their noise is identical.
        float[] hiss = SfxSynth.scale(SfxSynth.bandPass(SfxSynth.noise(COIN_SHIMMER_SEED, dur, sr),
                3000.0, 9000.0, sr), 0.10f);
        // Sustain 0 leaves the tick silent after about 31ms, and the release phase adds nothing.
        float[] shaped = SfxSynth.adsr(SfxSynth.mix(bell, oct, hiss), 0.001, 0.030, 0.0, 0.050, sr);
        return SfxSynth.normalize(shaped, -2.0);
    }

    // ==================================================================
    // step_* — one short footfall per surface, two variants each
    // ==================================================================

    /** One stone footfall: a quiet muted pitch plus noise low-passed below 900Hz,
     *  so it clicks without chirping; `pitch` and the seed tell the two variants apart. */
    private static float[] stepStone(long noiseSeed, double pitch) {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.09;
        float[] tone  = SfxSynth.sine(pitch, dur, sr);
        float[] click = SfxSynth.lowPass(SfxSynth.noise(noiseSeed, dur, sr), 900.0, sr);
        float[] mixed = SfxSynth.mix(SfxSynth.scale(tone, 0.5f), SfxSynth.scale(click, 0.6f));
        // Sustain 0 again: only about 21ms of the 90ms buffer is audible.
        float[] env   = SfxSynth.adsr(mixed, 0.001, 0.020, 0.0, 0.05, sr);
        // The per-surface peak targets set relative loudness: stone and splash at -3 dBFS (about
        // 0.708), grass and sand at -4 (about 0.631), soft at -6 (about 0.501).
        return SfxSynth.normalize(env, -3.0);
    }

    /** One grass footfall: pure rustle — bandpassed noise around 1.2-5kHz, soft
     *  attack, no pitched body. Grass SHOULD read airy, not tonal. */
    private static float[] stepGrass(long noiseSeed) {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.10;
        float[] rustle = SfxSynth.bandPass(SfxSynth.noise(noiseSeed, dur, sr), 1200.0, 5000.0, sr);
        float[] env    = SfxSynth.adsr(rustle, 0.005, 0.030, 0.10, 0.05, sr);
        return SfxSynth.normalize(env, -4.0);
    }

    /** One sand footfall: a short scuff of noise band-passed to 600-3000Hz with a
     *  softer attack — the give of a boot in grain, not the crisp edge of stone. */
    private static float[] stepSand(long noiseSeed) {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.120;
        float[] scratch = SfxSynth.bandPass(SfxSynth.noise(noiseSeed, dur, sr), 600.0, 3000.0, sr);
        float[] env     = SfxSynth.adsr(scratch, 0.010, 0.050, 0.15, 0.06, sr);
        return SfxSynth.normalize(env, -4.0);
    }

    /** One splash footfall: a short bloop — low pitched body plus the noise of water
     *  being pushed, band-passed to 400-2200Hz so it can't turn fizzy. */
    private static float[] stepSplash(long noiseSeed, double bodyFreq) {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.130;
        float[] bloop = SfxSynth.sine(bodyFreq, dur, sr);
        float[] foam  = SfxSynth.bandPass(SfxSynth.noise(noiseSeed, dur, sr), 400.0, 2200.0, sr);
        float[] mixed = SfxSynth.mix(SfxSynth.scale(bloop, 0.4f), SfxSynth.scale(foam, 0.6f));
        float[] env   = SfxSynth.adsr(mixed, 0.002, 0.040, 0.10, 0.07, sr);
        return SfxSynth.normalize(env, -3.0);
    }

    /** One soft-ground footfall: barely-there muffled impact — no pitch, just
     *  low-passed noise with a smooth envelope. Quieter than stone so surfaces stay
     *  distinguishable by volume alone too. */
    private static float[] stepSoft(long noiseSeed) {
        int sr = SfxSynth.SAMPLE_RATE;
        double dur = 0.100;
        // A 300 Hz cutoff gives a smoothing factor of about 0.041, so little beyond a low rumble
        // passes.
        float[] puff = SfxSynth.lowPass(SfxSynth.noise(noiseSeed, dur, sr), 300.0, sr);
        float[] env  = SfxSynth.adsr(puff, 0.010, 0.040, 0.10, 0.05, sr);
        return SfxSynth.normalize(env, -6.0);
    }
}
