/*
 * Builds surface meshes with SurfaceShapeBuilder into an in-memory libGDX MeshBuilder and inspects
 * the vertices and indices, with no GL context. One test compares the vertex counts of a flat and
 * a peaked floor. The other checks that each triangle of a wall box built from a mirrored basis
 * winds toward its stored normal.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.SurfaceShape;
import org.junit.jupiter.api.Test;

import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SurfaceShapeBuilderTest {

    /** Builds into a fresh part (no GL needed until end()) and returns the builder. */
    private static MeshBuilder build(Consumer<MeshBuilder> shape) {
        MeshBuilder b = new MeshBuilder();
        // Position, then normal, then texture coordinates, so each vertex's position is at floats
        // 0 to 2 of the stride and its normal at 3 to 5.
        b.begin(Usage.Position | Usage.Normal | Usage.TextureCoordinates);
        b.part("p", GL20.GL_TRIANGLES);
        shape.accept(b);
        return b;
    }

    @Test
    void peakedFloorBuildsMoreVerticesThanFlat() {
        SurfaceRecipe peaked = new SurfaceRecipe().setShape(SurfaceShape.PEAKED);
        // A default SurfaceRecipe is the flat case.
        int flat = build(b -> SurfaceShapeBuilder.buildFloor(b, 0, 0, -4, 4, new SurfaceRecipe())).getNumVertices();
        int shaped = build(b -> SurfaceShapeBuilder.buildFloor(b, 0, 0, -4, 4, peaked)).getNumVertices();
        assertTrue(shaped > flat, shaped + " vs " + flat);
    }

    /** The corridor passes a mirrored basis; every face must still wind toward its outward normal. */
    @Test
    void rotatedWallBoxFromMirroredBasisWindsOutward() {
        // The z axis is (0, 0, -1), so the basis has determinant -1, a mirror, with translation
        // (2, 0, 3).
        Matrix4 m = new Matrix4().set(new Vector3(1, 0, 0), new Vector3(0, 1, 0), new Vector3(0, 0, -1),
                new Vector3(2, 0, 3));
        MeshBuilder b = build(mb -> SurfaceShapeBuilder.buildRotatedWallBox(mb, m, 4f, 3f, 0.18f));
        int stride = b.getFloatsPerVertex();
        float[] v = new float[b.getNumVertices() * stride];
        short[] idx = new short[b.getNumIndices()];
        b.getVertices(v, 0);
        b.getIndices(idx, 0);
        // Indices come in groups of three, one triangle each.
        for (int t = 0; t < idx.length; t += 3) {
            Vector3 p0 = pos(v, idx[t] * stride), p1 = pos(v, idx[t + 1] * stride), p2 = pos(v, idx[t + 2] * stride);
            // sub and crs change p1 and p2 in place, which does no harm because pos makes new
            // vectors for every triangle; a positive dot with the first vertex's normal means the
            // corners run counter-clockwise seen from that normal's side.
            Vector3 wound = p1.sub(p0).crs(p2.sub(p0));
            Vector3 normal = new Vector3(v[idx[t] * stride + 3], v[idx[t] * stride + 4], v[idx[t] * stride + 5]);
            assertTrue(wound.dot(normal) > 0, "triangle " + t / 3 + " is wound inside out");
        }
    }

    private static Vector3 pos(float[] v, int at) {
        return new Vector3(v[at], v[at + 1], v[at + 2]);
    }
}
