package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.syvofen.gm.common.protocol.OccupantShape;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paints a room's occupants in the static world harness as camera-facing decals: the occupant's
 * still art from {@link FixtureDefaultArt} when one of its asset ids resolves, else a cached
 * per-shape silhouette coloured with {@link GraphicalMudClient#occupantColor(OccupantView)}.
 */
final class WorldShotOccupants {

    /** Tile size in world units. */
    private static final float TILE = 1.0f;

    /** Asset id -> fixture frame, memoized; ids without a frame are not stored. */
    private final Map<String, Texture> assetTextures = new HashMap<>();
    /** Silhouette fallback textures, keyed by {@code kind/typeKey/shape}. */
    private final Map<String, Texture> silhouetteTextures = new HashMap<>();

    /**
     * Render every occupant in {@code current} into the bound framebuffer. Several occupants are spread
     * along the axis to the right of {@code facing}. No-op when the room has no occupants.
     */
    void render(RoomView current, Direction facing, Camera camera) {
        // A null room, a null occupant list and an empty occupant list all draw nothing.
        if (current == null || current.occupants == null || current.occupants.isEmpty()) return;
        List<OccupantView> occs = current.occupants;
        int n = occs.size();
        // Same yaw rule as WorldShotPose, so the row is perpendicular to the camera's view.
        float yawDeg = (facing != null ? facing : Direction.NORTH).ordinal() * 45f;
        // Unit vector of the row axis the occupants are spread along.
        float rightX = (float) Math.cos(Math.toRadians(yawDeg));
        float rightZ = (float) Math.sin(Math.toRadians(yawDeg));

        // A fresh batch is built per call because it is bound to this call's camera; it is
        // disposed in the finally block.
        DecalBatch batch = new DecalBatch(new CameraGroupStrategy(camera));
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(false); // read depth, never write
        try {
            for (int i = 0; i < n; i++) {
                OccupantView occ = occs.get(i);
                // Null entries still count in n, so they keep their slot in the spread.
                if (occ == null) continue;
                float sh = OccupantSize.height(occ);
                float sw = OccupantSize.width(occ);
                TextureRegion region = regionFor(occ);
                // The transparency flag makes the decal alpha-blended.
                Decal decal = Decal.newDecal(sw, sh, region, true);
                // Centre of the occupant's tile; tile y runs along -z.
                float wx = (occ.tileX + 0.5f) * TILE;
                // Example: tile (2, 3) is centred at x 2.5, z -3.5.
                float wz = -((occ.tileY + 0.5f) * TILE);
                if (n > 1) {
                    // The row is centred on the tile. For n = 3 the offsets are -0.55, 0 and
                    // +0.55; for n = 2 they are -0.275 and +0.275.
                    float lateral = (i - (n - 1) / 2.0f) * (TILE * 0.55f);
                    wx += rightX * lateral;
                    wz += rightZ * lateral;
                }
                // The decal is centred on its position, so raising it by half its height puts its
                // bottom on y = 0.
                decal.setPosition(wx, sh / 2f, wz);
                decal.lookAt(camera.position, camera.up); // camera-facing billboard
                batch.add(decal);
            }
            batch.flush();
        } finally {
            Gdx.gl.glDepthMask(true);
            batch.dispose();
        }
    }

    /** Still art for {@code occ} when one of its asset ids has a frame, else the shared per-shape silhouette. */
    TextureRegion regionFor(OccupantView occ) {
        for (String id : GraphicalMudClient.stillArtAssetIds(occ)) {
            // computeIfAbsent stores no null, so an id without a frame is looked up again on every
            // call.
            Texture art = assetTextures.computeIfAbsent(id, FixtureDefaultArt::texture);
            if (art != null) return new TextureRegion(art);
        }
        OccupantShape shape = PlaceholderSpriteFactory.shapeFor(occ);
        // A null typeKey keys the same as an empty one. Occupants sharing a key reuse the colour
        // of the first one cached.
        String key = occ.kind + "/" + (occ.typeKey != null ? occ.typeKey : "") + "/" + shape;
        Texture tex = silhouetteTextures.get(key);
        if (tex == null) {
            tex = PlaceholderSpriteFactory.sprite(shape, GraphicalMudClient.occupantColor(occ));
            silhouetteTextures.put(key, tex);
        }
        return new TextureRegion(tex);
    }

    /** Dispose every retained GPU texture. */
    void dispose() {
        // The maps are cleared after disposal, so a second dispose is a no-op and a later render
        // builds new textures.
        for (Texture t : new ArrayList<>(assetTextures.values())) t.dispose();
        assetTextures.clear();
        for (Texture t : new ArrayList<>(silhouetteTextures.values())) t.dispose();
        silhouetteTextures.clear();
    }
}
