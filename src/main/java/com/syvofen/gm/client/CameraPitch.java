package com.syvofen.gm.client;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * Pitch handling for the 3D view. The bounds are fixed constants rather than
 * a function of room size.
 */
public final class CameraPitch {

    /** Lowest allowed pitch, in degrees. */
    public static final float MIN_DEG = -70f;

    /** Highest allowed pitch, in degrees. */
    public static final float MAX_DEG = 60f;

    private CameraPitch() {}

    /** Clamps a pitch to [{@link #MIN_DEG}, {@link #MAX_DEG}]. */
    public static float clamp(float pitchDegrees) {
        return MathUtils.clamp(pitchDegrees, MIN_DEG, MAX_DEG);
    }

    /** The normalized view direction for a given yaw/pitch pair. */
    public static Vector3 direction(float yawDegrees, float pitchDegrees) {
        float cosPitch = MathUtils.cosDeg(pitchDegrees);
        // Forward (0,0,-1) tilted by the pitch and rotated around the Y axis
        // to the given yaw — same sin/-cos convention as
        // CameraOrbit.eyePosition.
        return new Vector3(cosPitch * MathUtils.sinDeg(yawDegrees),
            MathUtils.sinDeg(pitchDegrees), -cosPitch * MathUtils.cosDeg(yawDegrees)).nor();
    }
}
