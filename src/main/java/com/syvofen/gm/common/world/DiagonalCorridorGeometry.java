package com.syvofen.gm.common.world;

/**
 * Shared diagonal-corridor geometry: centerline segments of a diagonal corridor
 * footprint and the floor corners swept along them.
 *
 * <p>Segments are {@code {x1, z1, x2, z2, halfWidth}} in component-local XZ,
 * with Z running negative toward the north.
 */
public final class DiagonalCorridorGeometry {

    private DiagonalCorridorGeometry() {}

    /**
     * Segment of a <em>junction</em> piece: centred on the footprint's east
     * corner (NE corner for {@link Direction#NORTHEAST}, SE corner otherwise)
     * and running along the 45° diagonal, {@code cornerW} long.
     */
    public static float[] junction(int ox, int oy, int w, int l, Direction d, float cornerW, float tile) {
        // The footprint spans x from ox*tile to (ox+w)*tile and z from -oy*tile to -(oy+l)*tile.
        float cornerX = (ox + w) * tile;
        float cornerZ = (d == Direction.NORTHEAST) ? -((oy + l) * tile) : -(oy * tile);
        // 0.70710677 is 1/√2, each axis component of a unit vector at 45°.
        float tx = 0.70710677f;
        float tz = (d == Direction.NORTHEAST) ? -0.70710677f : 0.70710677f;
        // With cornerW 2, half is about 1.414, which moves each end ±1 on both axes. The same
        // value is the strip half-width.
        float half = cornerW * 0.70710677f;
        return new float[]{
            cornerX - half * tx, cornerZ - half * tz,
            cornerX + half * tx, cornerZ + half * tz,
            half,
        };
    }

    /**
     * Centerline segment of the diagonal body across the footprint, from corner
     * to opposite corner, each end pulled in by half of {@code cornerW} on both
     * axes. {@code nesw} runs SW→NE, otherwise SE→NW.
     */
    public static float[] body(int ox, int oy, int w, int l, boolean nesw, float cornerW, float tile) {
        // With ox 0, oy 0, w 4, l 4, tile 1, cornerW 2 and nesw, the body runs from (1, -1) to (3,
        // -3).
        float e = cornerW * 0.5f;
        float x1, z1, x2, z2;
        if (nesw) {
            x1 = ox * tile + e;
            z1 = -(oy * tile) - e;
            x2 = (ox + w) * tile - e;
            z2 = -((oy + l) * tile) + e;
        } else {
            x1 = (ox + w) * tile - e;
            z1 = -(oy * tile) - e;
            x2 = ox * tile + e;
            z2 = -((oy + l) * tile) + e;
        }
        return new float[]{ x1, z1, x2, z2, cornerW * 0.70710677f };
    }

    /** The two flank sides for a diagonal of direction {@code d}. */
    public static Direction[] flankSides(Direction d) {
        return d == Direction.NORTHEAST
            ? new Direction[]{ Direction.EAST, Direction.NORTH }
            : new Direction[]{ Direction.SOUTH, Direction.EAST };
    }

    /**
     * The four floor corners {@code {x1,z1,x2,z2,x3,z3,x4,z4}} of a strip
     * {@code 2 * halfWidth} wide along a centerline segment, swept
     * <em>square to the centerline</em>.
     */
    public static float[] floorCorners(float[] seg) {
        float x1 = seg[0], z1 = seg[1], x2 = seg[2], z2 = seg[3], halfWid = seg[4];
        float dx = x2 - x1, dz = z2 - z1;
        // The ends must differ: a zero-length segment divides by zero and gives NaN corners.
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        float tx = dx / len, tz = dz / len;
        // (tz, -tx) is the direction turned 90°. The corners go start-minus, start-plus, end-plus,
        // end-minus, so they trace the quad without crossing.
        float px = tz, pz = -tx; // square to the centerline
        return new float[]{
            x1 - halfWid * px, z1 - halfWid * pz,
            x1 + halfWid * px, z1 + halfWid * pz,
            x2 + halfWid * px, z2 + halfWid * pz,
            x2 - halfWid * px, z2 - halfWid * pz,
        };
    }
}
