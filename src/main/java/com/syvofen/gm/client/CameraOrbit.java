package com.syvofen.gm.client;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/**
 * Eye placement for the 3D view: the eye sits behind the room's center,
 * opposite the current yaw, looking toward the center.
 */
public final class CameraOrbit {

    /** Target radius, as a fraction of the smaller half-axis. */
    public static final float RADIUS_FRACTION = 0.7f;

    /** Minimum gap kept between the eye and the nearest wall. */
    public static final float WALL_CLEARANCE = 0.5f;

    private CameraOrbit() {}

    /**
     * The eye position (x, z) for the given view-center and yaw: behind the
     * center along the facing axis, pulled in as far as
     * {@link #WALL_CLEARANCE} requires.
     */
    public static Vector2 eyePosition(float centerX, float centerZ, float yawDeg, int roomWidth, int roomLength) {
        // Example: a 10 x 6 room gives limit 3, max radius 2.5, radius min(2.1, 2.5) = 2.1. A 1 x
        // 1 room gives radius 0, which puts the eye at the center.
        float limit = Math.min(roomWidth / 2f, roomLength / 2f);
        float maxRadius = Math.max(0f, limit - WALL_CLEARANCE);
        float radius = Math.min(limit * RADIUS_FRACTION, maxRadius);
        float forwardX = MathUtils.sinDeg(yawDeg);
        // Yaw 0 faces -z. Subtracting the forward vector puts the eye behind the center.
        float forwardZ = -MathUtils.cosDeg(yawDeg);
        return new Vector2(centerX - radius * forwardX, centerZ - radius * forwardZ);
    }
}
