package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.RoomFlag;
import com.syvofen.gm.common.world.Sectors;
import com.syvofen.gm.common.world.WorldClock;

/**
 * Resolves the per-room lighting environment (ambient colour, sun colour and sun direction) for
 * the level — a function of the current room, the DARK/{@code torchLit} room state, the world
 * clock, and the clock time. No GL state is touched ({@code Color} is CPU math).
 *
 * <p>Rules:
 * <ul>
 * <li>DARK + lit (torchLit) → the daylight colours, then the room's light character (stored
 * {@code lightColor} tint and {@code lightFlickerHz} / {@code lightFlickerDepth} flicker).
 * <li>DARK + unlit → pitch dark: ambient + sun collapsed to near-zero.
 * <li>OUTDOOR (and not DARK) → day/night via a lerp of the ambient + sun colour between the night
 * and day ends by {@code sunIntensity}, with the sun direction swinging with the day fraction. A
 * torch-lit outdoor room is floored at the daylight colours, and gets its light character while
 * the sun is below full intensity.
 * <li>ALL OTHER (indoor) rooms → the fixed base ambient + sun.
 * </ul>
 *
 * <p>{@link #resolve} mutates the caller-owned {@code Color}/{@code Vector3} scratch objects in
 * place (no per-frame allocation).
 */
public final class EnvironmentLighting {

    private EnvironmentLighting() {
    }

    /** Indoor ambient grey-cool. */
    public static final Color BASE_AMBIENT = new Color(0.6f, 0.6f, 0.65f, 1f);
    /** Indoor sun colour. */
    public static final Color BASE_SUN = new Color(0.8f, 0.8f, 0.8f, 1f);
    /** Indoor sun direction. */
    public static final float BASE_DIR_X = -0.5f, BASE_DIR_Y = -0.8f, BASE_DIR_Z = -0.3f;

    /** Outdoor night ambient (dark blue). */
    public static final Color NIGHT_AMBIENT = new Color(0.12f, 0.14f, 0.28f, 1f);
    /** Outdoor night sun colour (dim cool blue). */
    public static final Color NIGHT_SUN = new Color(0.10f, 0.12f, 0.22f, 1f);
    /** Outdoor full-day ambient. */
    public static final Color DAY_AMBIENT = new Color(0.62f, 0.62f, 0.66f, 1f);
    /** Outdoor full-day sun colour (warm bright). */
    public static final Color DAY_SUN = new Color(1.0f, 0.97f, 0.88f, 1f);
    /**
     * Minimum lit floor for an outdoor torch-lit room: the daylight colours, so the room never
     * reads darker than broad daylight.
     */
    public static final Color TORCH_FLOOR_AMBIENT = DAY_AMBIENT;
    /**
     * These are the same Color objects as DAY_AMBIENT/DAY_SUN, so changing one changes the other.
     */
    public static final Color TORCH_FLOOR_SUN = DAY_SUN;

    /** DARK + unlit pitch-dark ambient (near black, with a faint lift so geometry reads). */
    public static final Color DARK_AMBIENT = new Color(0.05f, 0.05f, 0.06f, 1f);
    /** DARK + unlit pitch-dark sun (essentially off). */
    public static final Color DARK_SUN = new Color(0.03f, 0.03f, 0.03f, 1f);

    /**
     * Outdoor sun direction Y: a fixed downward pitch while {@code dirX}/{@code dirZ} swing with
     * the day fraction.
     */
    public static final float OUTDOOR_DIR_Y = -0.7f;
    public static final long NOON_MILLIS_DEFAULTS = 900000L;

    /**
     * Resolve the lighting environment for the given room + clock state, filling the caller's
     * scratch colours/direction.
     *
     * @param room       current room view (may be {@code null} → indoor base)
     * @param clock      world clock (day fraction → sun intensity)
     * @param nowMillis  time (ms) — clock and flicker phase source
     * @param outAmbient scratch ambient colour, overwritten in place
     * @param outSunColor scratch directional colour, overwritten in place
     * @param outSunDir  scratch sun direction, overwritten in place
     */
    public static void resolve(RoomView room, WorldClock clock, long nowMillis,
                               Color outAmbient, Color outSunColor, Vector3 outSunDir) {
        // When room is non-null, room.roomFlags must be non-null.
        boolean dark = room != null && room.roomFlags.contains(RoomFlag.DARK);
        boolean lit = room != null && room.torchLit;

        // DARK is checked before OUTDOOR, so a DARK outdoor room never follows the day/night
        // cycle.
        if (dark && lit) {
            // DARK + lit: daylight colours with the room's light character layered on top.
            outAmbient.set(DAY_AMBIENT);
            outSunColor.set(DAY_SUN);
            applyLightCharacter(room, nowMillis, outAmbient, outSunColor);
            // DARK rooms keep the fixed indoor sun direction.
            outSunDir.set(BASE_DIR_X, BASE_DIR_Y, BASE_DIR_Z);
            return;
        }
        if (dark) {
            // DARK + unlit: collapse ambient + sun to pitch dark.
            outAmbient.set(DARK_AMBIENT);
            outSunColor.set(DARK_SUN);
            outSunDir.set(BASE_DIR_X, BASE_DIR_Y, BASE_DIR_Z);
            return;
        }
        if (room != null && Sectors.isOutdoor(room.sector)) {
            // Outdoor (non-DARK): blend ambient + sun between NIGHT and DAY by the sun intensity.
            float t = (float) clock.sunIntensity(nowMillis);
            outAmbient.set(NIGHT_AMBIENT).lerp(DAY_AMBIENT, t);
            outSunColor.set(NIGHT_SUN).lerp(DAY_SUN, t);
            if (lit) {
                // Torch-lit outdoor room never reads darker than the daylight floor.
                floorColor(outAmbient, TORCH_FLOOR_AMBIENT);
                floorColor(outSunColor, TORCH_FLOOR_SUN);
                // At full sun the light character is skipped, so plain daylight is neither tinted
                // nor flickered.
                if (t < 1f) {
                    applyLightCharacter(room, nowMillis, outAmbient, outSunColor);
                }
            }
            // Sun direction swings with the day fraction, phase-shifted by a quarter day:
            // dirX = -sin(θ), dirZ = -cos(θ).
            float theta = (float) ((clock.dayFraction(nowMillis) - 0.25) * 2.0 * Math.PI);
            outSunDir.set(-MathUtils.sin(theta), OUTDOOR_DIR_Y, -MathUtils.cos(theta));
            return;
        }
        // All other (indoor) rooms: the fixed baseline.
        outAmbient.set(BASE_AMBIENT);
        outSunColor.set(BASE_SUN);
        outSunDir.set(BASE_DIR_X, BASE_DIR_Y, BASE_DIR_Z);
    }

    /**
     * Clamp a colour's channels from below at a floor colour (only ever RAISES a channel). Used
     * to keep a torch-lit outdoor room from reading darker than the floor colours.
     */
    static void floorColor(Color target, Color floor) {
        // Alpha is left untouched.
        if (target.r < floor.r) target.r = floor.r;
        if (target.g < floor.g) target.g = floor.g;
        if (target.b < floor.b) target.b = floor.b;
    }

    /**
     * A torch-lit room's light character, layered on top of the brightness blend: tint the colours
     * by the room's stored {@code lightColor} and modulate them by the
     * {@code lightFlickerHz}/{@code lightFlickerDepth} flicker. Mutates the caller's scratch in place.
     */
    static void applyLightCharacter(RoomView room, long nowMillis, Color outAmbient, Color outSunColor) {
        if (room == null) return;
        Color tint = parseLightColor(room.lightColor);
        if (tint != null) {
            // The tint goes first, so the flicker scales the tinted colour.
            tintWithLightColor(outAmbient, tint);
            tintWithLightColor(outSunColor, tint);
        }
        float flickerMult = flickerMultiplier(room.lightFlickerHz, room.lightFlickerDepth, nowMillis);
        // A multiplier of exactly 1 means no flicker, so the scaling is skipped.
        if (flickerMult != 1f) {
            scaleRgb(outAmbient, flickerMult);
            scaleRgb(outSunColor, flickerMult);
        }
    }

    /**
     * Replace the channels with the light colour's hue while preserving the target's brightest
     * channel value. A near-black light colour leaves the target unchanged.
     */
    static void tintWithLightColor(Color target, Color lightColor) {
        // For target (0.62, 0.62, 0.66) and tint (1, 0.5, 0): compensation is 0.66, giving (0.66,
        // 0.33, 0).
        float targetBrightness = Math.max(target.r, Math.max(target.g, target.b));
        float tintMax = Math.max(lightColor.r, Math.max(lightColor.g, lightColor.b));
        // This guard also prevents division by a near-zero tint maximum.
        if (tintMax < 0.000001f) return;
        float compensation = targetBrightness / tintMax;
        target.r = lightColor.r * compensation;
        target.g = lightColor.g * compensation;
        target.b = lightColor.b * compensation;
    }

    /**
     * The flicker multiplier: a sine around 1.0 at the given frequency, with amplitude depth
     * (capped at 1) and clamped at zero. Missing or non-positive frequency or depth gives exactly 1.
     */
    static float flickerMultiplier(Double flickerHz, Double flickerDepth, long nowMillis) {
        if (flickerHz == null || flickerDepth == null || flickerHz <= 0 || flickerDepth <= 0) return 1f;
        // The multiplier swings between 1 - depth and 1 + depth. Depth 0.3 gives 0.7 to 1.3.
        double depth = Math.min(1.0, flickerDepth);
        double seconds = nowMillis / 1000.0;
        // Phase comes from absolute time, so rooms with the same frequency flicker in step. At 2
        // Hz a cycle lasts 0.5 s.
        double phase = 2.0 * Math.PI * flickerHz * seconds;
        float mult = (float) (1.0 + depth * Math.sin(phase));
        return mult < 0f ? 0f : mult;
    }

    /** Parse a hex light colour; {@code null} (use the base colour) on blank/invalid. */
    static Color parseLightColor(String hex) {
        if (hex == null || hex.isBlank()) return null;
        try {
            // Any parse failure falls back to no tint rather than reaching the caller.
            return Color.valueOf(hex);
        } catch (Exception e) {
            return null;
        }
    }

    /** Multiply a colour's RGB channels by a scalar (alpha untouched). */
    static void scaleRgb(Color c, float mult) {
        // Results may exceed 1; nothing is clamped here.
        c.r *= mult;
        c.g *= mult;
        c.b *= mult;
    }
}
