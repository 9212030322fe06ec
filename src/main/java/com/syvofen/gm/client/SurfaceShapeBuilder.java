package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.SurfaceShape;

/**
 * Turns room surfaces into geometry: floors and ceilings shaped by their recipe's
 * {@link SurfaceRecipe#shape() shape}, rotation and count, and wall boxes textured in world units.
 *
 * <p>A shaped floor or ceiling is a height field over the room's bounding box, raised upward (into
 * the room for a floor, into the roof for a ceiling) by a profile taken across an axis turned
 * {@code rotation} degrees from +X and repeated {@code count} times across the box:
 * <ul>
 *   <li>PEAKED: straight slopes meeting in ridges (a gable roof);</li>
 *   <li>HIP: slopes rising from all four sides of each repeat (a hip roof);</li>
 *   <li>RAFTERS: raised bays between flat beams;</li>
 *   <li>WAVES: smooth swells;</li>
 *   <li>FLAT (or no recipe): one quad.</li>
 * </ul>
 * Where the raised face meets the box's edge, a vertical skirt closes the gap down to the base
 * height. Texture coordinates run 0..1 across the box, as the flat quad's do.</p>
 */
final class SurfaceShapeBuilder {

    /** Height-field cells per world unit; the cap keeps a part well under the 16-bit index limit. */
    private static final int CELLS_PER_UNIT = 4;
    private static final int MAX_CELLS = 128;
    /** Rise per unit of run for PEAKED, HIP and WAVES (ceilings are roofs, floors only swell). */
    private static final float CEILING_PITCH = 0.5f;
    private static final float FLOOR_PITCH = 0.1f;
    /** How far RAFTERS bays rise above the beams, and a beam's share of one repeat. */
    private static final float RAFTER_DEPTH = 0.2f;
    private static final float RAFTER_SHARE = 0.25f;
    /** Step for the finite-difference normals. */
    private static final float EPS = 0.01f;

    private SurfaceShapeBuilder() {}

    /** The floor over x [bx, bx+ww], z [bzNorth, bzSouth] at height 0, facing up. */
    static void buildFloor(MeshPartBuilder b, float bx, float bzSouth, float bzNorth, float ww,
                           SurfaceRecipe recipe) {
        buildSurface(b, bx, bzSouth, bzNorth, ww, 0f, 1f, FLOOR_PITCH, recipe);
    }

    /** The ceiling over the same box at {@code wallH}, facing down. */
    static void buildCeiling(MeshPartBuilder b, float bx, float bzSouth, float bzNorth, float ww,
                             float wallH, SurfaceRecipe recipe) {
        buildSurface(b, bx, bzSouth, bzNorth, ww, wallH, -1f, CEILING_PITCH, recipe);
    }

    /**
     * A wall box {@code w × wallH × d} standing on the floor at ({@code cx}, {@code cz}). Its
     * texture repeats once per world unit along the run ({@code w} when it runs along X, else
     * {@code d}) and up the height.
     */
    static void buildWallBox(MeshPartBuilder b, float cx, float cz, float w, float d, float wallH,
                             boolean runAlongX) {
        b.setUVRange(0f, 0f, runAlongX ? w : d, wallH);
        BoxShapeBuilder.build(b, cx, wallH / 2f, cz, w, wallH, d);
    }

    /**
     * A wall box {@code length × wallH × wallT} along the local X axis of {@code transform},
     * centred on its origin and standing on the floor.
     */
    static void buildRotatedWallBox(MeshPartBuilder b, Matrix4 transform, float length, float wallH,
                                    float wallT) {
        Matrix4 m = new Matrix4(transform).translate(0f, wallH / 2f, 0f);
        // A mirrored basis (the corridor builder's is one) would wind every face inside out. The
        // box is symmetric in Z, so flipping Z gives the same box wound outward.
        float flipZ = m.det3x3() < 0f ? -1f : 1f;
        b.setUVRange(0f, 0f, length, wallH);
        BoxShapeBuilder.build(b, m.scale(length, wallH, wallT * flipZ));
    }

    private static void buildSurface(MeshPartBuilder b, float bx, float bzSouth, float bzNorth, float ww,
                                     float y, float facing, float pitch, SurfaceRecipe recipe) {
        Relief relief = new Relief(recipe, bx, bzSouth, bzNorth, ww, pitch);
        int nx = relief.cells(ww), nz = relief.cells(bzSouth - bzNorth);
        float[] h = new float[(nx + 1) * (nz + 1)];
        short[] idx = new short[h.length];
        VertexInfo v = new VertexInfo();
        Vector3 nor = new Vector3();
        // Row j = 0 is the south edge (v = 1), column i = 0 the west edge (u = 0), as rect() maps a
        // flat quad.
        for (int j = 0; j <= nz; j++) {
            for (int i = 0; i <= nx; i++) {
                float x = bx + ww * i / nx, z = bzSouth + (bzNorth - bzSouth) * j / nz;
                int k = j * (nx + 1) + i;
                h[k] = relief.at(x, z);
                float dx = (relief.at(x + EPS, z) - relief.at(x - EPS, z)) / (2 * EPS);
                float dz = (relief.at(x, z + EPS) - relief.at(x, z - EPS)) / (2 * EPS);
                nor.set(-dx, 1f, -dz).nor().scl(facing);
                idx[k] = b.vertex(v.set(null, nor, null, null).setPos(x, y + h[k], z)
                        .setUV((float) i / nx, 1f - (float) j / nz));
            }
        }
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int k = j * (nx + 1) + i;
                short c00 = idx[k], c10 = idx[k + 1], c11 = idx[k + nx + 2], c01 = idx[k + nx + 1];
                // Counter-clockwise seen from above for the floor, from below for the ceiling.
                if (facing > 0) b.rect(c00, c10, c11, c01);
                else b.rect(c00, c01, c11, c10);
            }
        }
        // Skirts: the floor's face outward, the ceiling's (gable ends) inward.
        float x1 = bx + ww;
        for (int i = 0; i < nx; i++) {
            float xa = bx + ww * i / nx, xb = bx + ww * (i + 1) / nx;
            skirt(b, xa, bzSouth, xb, bzSouth, y, h[i], h[i + 1], 0f, facing);
            int n0 = nz * (nx + 1) + i;
            skirt(b, xa, bzNorth, xb, bzNorth, y, h[n0], h[n0 + 1], 0f, -facing);
        }
        for (int j = 0; j < nz; j++) {
            float za = bzSouth + (bzNorth - bzSouth) * j / nz, zb = bzSouth + (bzNorth - bzSouth) * (j + 1) / nz;
            int w0 = j * (nx + 1), e0 = w0 + nx;
            skirt(b, bx, za, bx, zb, y, h[w0], h[w0 + nx + 1], -facing, 0f);
            skirt(b, x1, za, x1, zb, y, h[e0], h[e0 + nx + 1], facing, 0f);
        }
    }

    /** One vertical quad from the base height up to the raised edge; nothing where the edge is flat. */
    private static void skirt(MeshPartBuilder b, float xa, float za, float xb, float zb, float y,
                              float ha, float hb, float nx, float nz) {
        if (ha <= 0f && hb <= 0f) return;
        b.rect(xa, y, za, xb, y, zb, xb, y + hb, zb, xa, y + ha, za, nx, 0f, nz);
    }

    /** A recipe's height profile over one bounding box. */
    private static final class Relief {
        final SurfaceShape shape;
        final int count;
        final float pitch, cx, cz, cos, sin, halfU, halfV;

        Relief(SurfaceRecipe recipe, float bx, float bzSouth, float bzNorth, float ww, float pitch) {
            this.shape = recipe != null ? recipe.shape() : SurfaceShape.FLAT;
            this.count = recipe != null ? Math.max(SurfaceRecipe.MIN_COUNT, recipe.count) : 1;
            this.pitch = pitch;
            double rad = Math.toRadians(recipe != null ? recipe.rotation : 0);
            cos = (float) Math.cos(rad);
            sin = (float) Math.sin(rad);
            cx = bx + ww / 2f;
            cz = (bzSouth + bzNorth) / 2f;
            float hw = ww / 2f, hd = (bzSouth - bzNorth) / 2f;
            // Half the box's extent across (u) and along (v) the turned axes.
            halfU = Math.abs(hw * cos) + Math.abs(hd * sin);
            halfV = Math.abs(hw * sin) + Math.abs(hd * cos);
        }

        /** Cells along an edge: one for FLAT, else a multiple of 2 × count (so unturned ridges land on grid lines). */
        int cells(float extent) {
            if (shape == SurfaceShape.FLAT) return 1;
            int per = 2 * count;
            return Math.min(MAX_CELLS, per * Math.max(2, (int) Math.ceil(extent * CELLS_PER_UNIT / per)));
        }

        float at(float x, float z) {
            float su = (x - cx) * cos + (z - cz) * sin;
            float sv = (z - cz) * cos - (x - cx) * sin;
            // Phase 0..1 within one repeat, and half a repeat's width in world units.
            float fu = phase(su / halfU), fv = phase(sv / halfV);
            float pu = halfU / count, pv = halfV / count;
            switch (shape) {
                case PEAKED: return pitch * pu * tri(fu);
                case HIP: return pitch * Math.min(pu * tri(fu), pv * tri(fv));
                case WAVES: return pitch * pu * 0.5f * (1f - (float) Math.cos(2 * Math.PI * fu));
                // Bays ramp up over a tenth of a repeat beside each beam, so turned beams keep a
                // straight edge on the grid.
                case RAFTERS: return RAFTER_DEPTH * Math.min(1f, Math.max(0f, (Math.abs(fu - 0.5f) - RAFTER_SHARE / 2) * 10f));
                default: return 0f;
            }
        }

        private float phase(float t) {
            float f = (t + 1f) * 0.5f * count;
            return f - (float) Math.floor(f);
        }

        /** 0 at a repeat's edges, 1 at its middle. */
        private static float tri(float f) {
            return 1f - Math.abs(2f * f - 1f);
        }
    }
}
