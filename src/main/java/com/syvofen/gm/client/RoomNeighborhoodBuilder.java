package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.Stitcher;
import com.syvofen.gm.common.world.DiagonalCorridorGeometry;
import com.syvofen.gm.common.world.DiagonalJunctionPlanner;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.DoorShape;
import com.syvofen.gm.common.world.OneWayDiagonalCorners;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.RoomInflater;
import com.syvofen.gm.common.world.Sectors;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Builds a single {@link Model} containing floors, ceilings, walls, door lintels
 * and diagonal corridors for a neighbourhood of rooms stitched around the
 * player's current room via {@link Stitcher}, plus separate door leaf and hatch
 * models.
 *
 * <p>Each {@link PlacedRoom} is built at its own X/Z offset. Doors on sides for
 * which {@code isHorizontal()} holds render only when the exit has no target or
 * its {@code toRoomId} is also stitched; doors on other sides always render.
 */
public final class RoomNeighborhoodBuilder {

    // World constants: 1 tile == 1 m, 3 m ceilings.
    static final float TILE = 1f;       // world units per tile
    static final float WALL_H = 3f;      // wall / ceiling height
    static final float WALL_T = 0.18f;  // wall thickness
    static final float DOOR_H = 2.2f;    // doorway opening height / leaf height
    static final float CORNER_W = 1f; // diagonal corridor width in world units

    public record Result(Model model, List<PlacedRoom> placements, List<DoorLeaf> doorLeaves,
                         List<AnimatedTexture> lavaSurfaces) {}

    private final Map<String, Color> sectorColors;
    private final ModelBuilder modelBuilder = new ModelBuilder();
    private final TextureFactory textures;
    private Map<String, SurfaceRecipe> surfaceGroups = Map.of();
    private List<DoorLeaf> doorLeaves = new ArrayList<>();
    private List<AnimatedTexture> lavaSurfaces = new ArrayList<>();

    /**
     * These are read only when placing door leaves. Geometry in the shared model is built at plain
     * tile coordinates.
     */
    private float offsetX;
    private float offsetZ;

    public RoomNeighborhoodBuilder(Map<String, Color> sectorColors, TextureFactory textures) {
        this.sectorColors = sectorColors;
        this.textures = textures;
    }

    /** Sets the world surface-group table used to paint every surface this builder emits. */
    public void setSurfaceGroups(Map<String, SurfaceRecipe> surfaceGroups) {
        // A null table is stored as an empty map, so surfaceFor never receives null from here.
        this.surfaceGroups = surfaceGroups == null ? Map.of() : surfaceGroups;
    }

    /**
     * Returns the model plus the list of placements it was built from. When
     * no room is placed, the model is null and the list is empty.
     */
    public Result build(Map<String, RoomView> worldRooms,
                        String currentRoomId,
                        int viewDepth,
                        int viewMaxRooms,
                        float offsetX,
                        float offsetZ) {
        this.offsetX = offsetX;
        this.offsetZ = offsetZ;
        // Fresh lists on each build keep an earlier Result's lists from gaining this build's
        // leaves and surfaces.
        this.doorLeaves = new ArrayList<>();
        this.lavaSurfaces = new ArrayList<>();
        List<PlacedRoom> placements = Stitcher.stitch(worldRooms, currentRoomId, viewDepth, viewMaxRooms);
        // This returns before modelBuilder.begin(), so no half-open build is left behind and the
        // model is null.
        if (placements.isEmpty()) return new Result(null, placements, doorLeaves, lavaSurfaces);

        modelBuilder.begin();
        int index = 0;

        Map<String, int[]> placedById = new HashMap<>();
        // Only the keys of this map are consulted, as the set of stitched room ids.
        for (PlacedRoom p : placements) placedById.put(p.roomId, new int[]{p.offsetX, p.offsetY});

        Map<String, Room> inflatedRooms = new HashMap<>();
        for (PlacedRoom pr : placements) {
            RoomView rv = worldRooms.get(pr.roomId);
            if (rv != null) inflatedRooms.put(pr.roomId, RoomInflater.inflate(rv));
        }
        // This receives the whole inflated map, so it runs after every placed room is inflated and
        // before any geometry is built from them.
        OneWayDiagonalCorners.open(inflatedRooms, worldRooms::get);

        for (PlacedRoom pr : placements) {
            Room room = inflatedRooms.get(pr.roomId);
            // Rooms absent from worldRooms are skipped without consuming an index.
            if (room == null) continue;

            if (room.diagonalCorridor) {
                // One counter is shared by rooms, corridor bodies and junctions. This keeps part
                // names such as "floor3", "cfloor3" and "wallN3" unique within the model.
                addDiagonalCorridorBody(room, pr.offsetX, pr.offsetY, index++);
            } else {
                addRoom(room, pr.offsetX, pr.offsetY, index++);
            }
        }

        // Plan the diagonal junctions across all placements and render each piece.
        for (DiagonalJunctionPlanner.Junction j
                : DiagonalJunctionPlanner.plan(placements, worldRooms::get)) {
            addDiagonalCorridor(j.ox, j.oy, j.w, j.l, j.direction, index++,
                    j.sector, j.tweak, j.flankMinus, j.flankPlus, j.ceiling);
        }

        // Lintels of all rendered doors share one part, created on first use.
        // Door leaves and hatches are separate models built in addDoorGeometry.
        MeshPartBuilder lintelPart = null;

        for (PlacedRoom pr : placements) {
            RoomView rv = worldRooms.get(pr.roomId);
            if (rv == null) continue;
            int w = sizeW(rv), l = sizeL(rv);
            int ox = pr.offsetX, oy = pr.offsetY;
            for (ExitView ev : rv.exits) {
                if (!shouldRenderDoor(ev, placedById)) continue;
                if (!isDoorOwner(pr.roomId, ev.toRoomId)) continue;
                // The part is created lazily, so a neighbourhood without any door adds no lintel
                // part.
                if (lintelPart == null) {
                    lintelPart = modelBuilder.part("lintels", GL20.GL_TRIANGLES,
                            Usage.Position | Usage.Normal,
                            solidCulled(new Color(0.45f, 0.28f, 0.12f, 1f)));
                }
                addDoorGeometry(lintelPart, ev, ox, oy, w, l, pr.roomId);
            }
        }

        Model model = modelBuilder.end();
        return new Result(model, placements, doorLeaves, lavaSurfaces);
    }

    /**
     * A non-positive width or length falls back to 4 tiles.
     */
    static int sizeW(RoomView rv) { return rv.width > 0 ? rv.width : 4; }
    static int sizeL(RoomView rv) { return rv.length > 0 ? rv.length : 4; }

    /**
     * Predicate deciding whether any door geometry should be rendered for an
     * exit. Only exits with a door and a side qualify; on sides for which
     * {@code isHorizontal()} holds the target must also be placed (see
     * {@link #doorNeighborPlaced}). Caller de-dupes by requiring
     * {@link #isDoorOwner} too.
     */
    static boolean shouldRenderDoor(ExitView ev, Map<String, int[]> placedById) {
        if (!ev.hasDoor || ev.side == null) return false;
        // Sides for which isHorizontal() is false skip the neighbour check and always render.
        if (ev.side.isHorizontal()) return doorNeighborPlaced(ev, placedById);
        return true;
    }

    /**
     * True when the exit has no target room or its target is stitched into the
     * current neighbourhood.
     */
    static boolean doorNeighborPlaced(ExitView ev, Map<String, int[]> placedById) {
        // An exit with no target counts as placed, so its door still renders.
        return ev.toRoomId == null || placedById.containsKey(ev.toRoomId);
    }

    /**
     * De-dup so a door spanning a room boundary is built exactly once. The
     * lexicographically smaller roomId owns the door.
     */
    static boolean isDoorOwner(String roomId, String toRoomId) {
        // A null target is always owned. A room whose exit targets itself compares equal (0), so
        // neither side owns it and no door is built.
        return toRoomId == null || roomId.compareTo(toRoomId) < 0;
    }

    // -- diagonal corridor --------------------------------------------------

    /** Render one planned diagonal junction pipe with its surface tweak. */
    private void addDiagonalCorridor(int ox, int oy, int w, int l, Direction d, int index,
                                     String sector, SurfaceRecipe tweak,
                                     boolean flankMinus, boolean flankPlus, boolean ceiling) {
        float[] s = DiagonalCorridorGeometry.junction(
                ox, oy, w, l, d, TILE, CORNER_W);
        addCorridorSegment(s[0], s[1], s[2], s[3], s[4], index, sector, tweak,
                flankMinus, flankPlus, ceiling);
    }

    /** Render a side-less corridor platform as the plain centreline pipe. */
    private void addDiagonalCorridorBody(Room room, int ox, int oy, int index) {
        boolean nesw = room.hasExit(Direction.NORTHEAST) || room.hasExit(Direction.SOUTHWEST);
        float[] s = DiagonalCorridorGeometry.body(
                ox, oy, room.width, room.length, nesw, TILE, CORNER_W);
        addCorridorSegment(s[0], s[1], s[2], s[3], s[4], index, room.sector, room.surface,
                true, true, !Sectors.isOutdoor(room.sector));
    }

    /**
     * Emits a single diagonal corridor pipe: a floor strip at y=0, optionally a
     * ceiling at y=3, and side walls — each side present only when its flag
     * ({@code flankMinus} / {@code flankPlus}) is set.
     */
    private void addCorridorSegment(float x1, float z1, float x2, float z2, float halfWid,
                                    int index, String sector, SurfaceRecipe tweak,
                                    boolean flankMinus, boolean flankPlus, boolean ceiling) {
        float dx = x2 - x1, dz = z2 - z1;
        // The two endpoints must differ. Otherwise len is 0 and every value derived from tx and tz
        // becomes NaN.
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        float tx = dx / len, tz = dz / len;       // along-corridor unit
        // The tangent rotated by 90° about Y. A tangent of (1,0) gives a perpendicular of (0,-1).
        float px = tz, pz = -tx;                  // perpendicular unit (a-side)

        // The four corners go a-left, a-right, b-right, b-left, which is the winding rect()
        // expects with an upward normal.
        float aL_x = x1 - halfWid * px, aL_z = z1 - halfWid * pz;
        float aR_x = x1 + halfWid * px, aR_z = z1 + halfWid * pz;
        float bR_x = x2 + halfWid * px, bR_z = z2 + halfWid * pz;
        float bL_x = x2 - halfWid * px, bL_z = z2 - halfWid * pz;

        long attrs = Usage.Position | Usage.Normal | Usage.TextureCoordinates;
        Color wallC = sectorColors.getOrDefault(sector, Color.GRAY);
        Color floorC = new Color(0.30f, 0.28f, 0.26f, 1f);

        // Floor strip, normal +Y. UV scale = strip dims in world units.
        float uvLen = len, uvWid = halfWid * 2f;
        Material floorMat = surfaceMaterial("floor:" + sector, floorC, uvLen, uvWid, false,
                tweak);
        Material wallMat = surfaceMaterial("wall:" + sector, wallC, 1f, 1f, true, tweak);
        MeshPartBuilder floor = modelBuilder.part("cfloor" + index, GL20.GL_TRIANGLES, attrs, floorMat);
        floor.rect(aL_x, 0, aL_z,  aR_x, 0, aR_z,  bR_x, 0, bR_z,  bL_x, 0, bL_z,  0, 1, 0);

        if (ceiling) {
            Color ceilC = new Color(0.14f, 0.14f, 0.17f, 1f);
            Material ceilMat = surfaceMaterial("ceil:" + sector, ceilC, uvLen, uvWid, false,
                    tweak);
            MeshPartBuilder ceil = modelBuilder.part("cceil" + index, GL20.GL_TRIANGLES, attrs, ceilMat);
            // The vertex order is reversed from the floor so the quad faces down (normal -Y). The
            // material is also cull-less, so it renders from both sides.
            ceil.rect(bL_x, WALL_H, bL_z,  bR_x, WALL_H, bR_z,  aR_x, WALL_H, aR_z,  aL_x, WALL_H, aL_z,  0, -1, 0);
        }

        // Side walls — only on the flanks that are flagged.
        if (!flankMinus && !flankPlus) return;
        MeshPartBuilder walls = modelBuilder.part("cwall" + index, GL20.GL_TRIANGLES, attrs, wallMat);
        float midX = (x1 + x2) * 0.5f, midZ = (z1 + z2) * 0.5f;
        // Each side wall is centred on its flank line at ±halfWid from the centreline and runs the
        // full segment length.
        if (flankMinus) rotatedBox(walls, midX - halfWid * px, midZ - halfWid * pz, tx, tz, px, pz, len);
        if (flankPlus)  rotatedBox(walls, midX + halfWid * px, midZ + halfWid * pz, tx, tz, px, pz, len);
    }

    // -- room ---------------------------------------------------------------

    private void addRoom(Room room, int ox, int oy, int index) {
        int w = room.width, l = room.length;
        // Tile Y maps to -Z, so the south edge lies at -oy and the north edge at -(oy+l). A 4-long
        // room at oy=2 spans z from -2 to -6.
        float bx = ox * TILE, bzSouth = -(oy * TILE);
        float bzNorth = -((oy + l) * TILE);
        float ww = w * TILE;

        long attrs = Usage.Position | Usage.Normal | Usage.TextureCoordinates;
        Color wallC = sectorColors.getOrDefault(room.sector, Color.GRAY);

        // Floor slab (full bbox): UV repeats are the bbox dims times the recipe's
        // tile factor. Painted from the floor surface's recipe.
        SurfaceRecipe floorR = room.surfaceFor(Surface.FLOOR, surfaceGroups);
        float ftf = tileFactor(floorR);
        Material floorMat = surfaceMaterial("floor:" + room.sector, new Color(0.30f, 0.28f, 0.26f, 1f),
                w * ftf, l * ftf, false, floorR);
        MeshPartBuilder floor = modelBuilder.part("floor" + index, GL20.GL_TRIANGLES, attrs, floorMat);
        SurfaceShapeBuilder.buildFloor(floor, bx, bzSouth, bzNorth, ww, floorR);

        // Ceiling, skipped for outdoor sectors; UV repeats scale like the floor's.
        if (!Sectors.isOutdoor(room.sector)) {
            SurfaceRecipe ceilR = room.surfaceFor(Surface.CEILING, surfaceGroups);
            float ctf = tileFactor(ceilR);
            Material ceilMat = surfaceMaterial("ceil:" + room.sector, new Color(0.14f, 0.14f, 0.17f, 1f),
                    w * ctf, l * ctf, false, ceilR);
            MeshPartBuilder ceil = modelBuilder.part("ceil" + index, GL20.GL_TRIANGLES, attrs, ceilMat);
            SurfaceShapeBuilder.buildCeiling(ceil, bx, bzSouth, bzNorth, ww, WALL_H, ceilR);
        }

        // Walls are grouped: one part (one material) per facing, painted from that
        // facing's Surface Group recipe, with every wall piece of that facing merged
        // into it. Contiguous runs of walled edges become one box each rather than
        // one box per tile.
        MeshPartBuilder wallN = wallPart(room, index, "N", Surface.WALL_NORTH, attrs, wallC);
        MeshPartBuilder wallS = wallPart(room, index, "S", Surface.WALL_SOUTH, attrs, wallC);
        MeshPartBuilder wallE = wallPart(room, index, "E", Surface.WALL_EAST, attrs, wallC);
        MeshPartBuilder wallW = wallPart(room, index, "W", Surface.WALL_WEST, attrs, wallC);
        float t = WALL_T;
        // room.tiles is indexed [x][y] and must be at least w × l, or these lambdas throw.
        for (int y = 0; y < l; y++) {
            final int fy = y;
            for (WallRun r : wallRuns(w, x -> room.tiles[x][fy].wallNorth))
                addHorizontalWall(wallN, ox, oy, fy, r, true, t);
            for (WallRun r : wallRuns(w, x -> room.tiles[x][fy].wallSouth))
                addHorizontalWall(wallS, ox, oy, fy, r, false, t);
        }
        for (int x = 0; x < w; x++) {
            final int fx = x;
            for (WallRun r : wallRuns(l, y -> room.tiles[fx][y].wallEast))
                addVerticalWall(wallE, ox, oy, fx, r, true, t);
            for (WallRun r : wallRuns(l, y -> room.tiles[fx][y].wallWest))
                addVerticalWall(wallW, ox, oy, fx, r, false, t);
        }
    }

    /** A maximal run of contiguous wall edges, along the room's width/length axis. */
    record WallRun(int start, int end) {}

    /** Groups a {@code length}-long sequence of wall-edge flags into contiguous runs. */
    static List<WallRun> wallRuns(int length, IntPredicate walled) {
        List<WallRun> runs = new ArrayList<>();
        int start = -1;
        // The loop runs one past the end so a run still open at the last edge is closed by the
        // "not walled" sentinel. End is exclusive: flags T,T,F,T over length 4 give runs (0,2) and
        // (3,4). Zero length, or no walled edge, gives an empty list.
        for (int i = 0; i <= length; i++) {
            boolean w = i < length && walled.test(i);
            if (w && start < 0) start = i;
            else if (!w && start >= 0) { runs.add(new WallRun(start, i)); start = -1; }
        }
        return runs;
    }

    private void addHorizontalWall(MeshPartBuilder part, int ox, int oy,
                                   int y, WallRun r, boolean north, float t) {
        // Each run is stretched by half a wall thickness at both ends so it overlaps the
        // perpendicular walls at the corners. Run (2,5) with ox=0 and t=0.18 gives x0=1.91,
        // x1=5.09, span 3.18.
        float x0 = (ox + r.start()) * TILE - t / 2;
        float x1 = (ox + r.end()) * TILE + t / 2;
        float cx = (x0 + x1) / 2f, span = x1 - x0;
        // World Z is the negated tile Y, so the north edge of tile row y is the more negative
        // -(oy+y+1).
        float edge = north ? -((oy + y + 1) * TILE) : -((oy + y) * TILE);
        // Half a thickness toward +Z for north and toward -Z for south pushes the box inside the
        // room's footprint, so neighbouring rooms' walls do not occupy the same space.
        float cz = north ? edge + t / 2 : edge - t / 2;
        box(part, cx, cz, span, t, true);
    }

    private void addVerticalWall(MeshPartBuilder part, int ox, int oy,
                                 int x, WallRun r, boolean east, float t) {
        // With Z negated, the run's end gives the more negative z0 and its start gives z1. Both
        // are padded by t/2 to meet the horizontal walls.
        float z0 = -((oy + r.end()) * TILE) - t / 2;
        float z1 = -((oy + r.start()) * TILE) + t / 2;
        float cz = (z0 + z1) / 2f, span = z1 - z0;
        // As with horizontal walls, east and west boxes are inset by half a thickness into the
        // room.
        float cx = east ? (ox + x + 1) * TILE - t / 2 : (ox + x) * TILE + t / 2;
        box(part, cx, cz, t, span, false);
    }

    /**
     * The texture's tile-world scale multiplier for a surface's recipe; a null
     * recipe is scale 1.
     */
    private static float tileFactor(SurfaceRecipe recipe) {
        return recipe != null ? (float) recipe.tileFactor() : 1f;
    }

    /**
     * One wall-facing part, its material painted from the Surface Group recipe the
     * room assigned to {@code surface}.
     */
    private MeshPartBuilder wallPart(Room room, int index, String side, Surface surface,
                                     long attrs, Color wallC) {
        SurfaceRecipe recipe = room.surfaceFor(surface, surfaceGroups);
        float tf = tileFactor(recipe);
        Material m = surfaceMaterial("wall:" + room.sector, wallC, tf, tf, true, recipe);
        return modelBuilder.part("wall" + side + index, GL20.GL_TRIANGLES, attrs, m);
    }

    private void box(MeshPartBuilder b, float cx, float cz, float w, float d, boolean runAlongX) {
        SurfaceShapeBuilder.buildWallBox(b, cx, cz, w, d, WALL_H, runAlongX);
    }

    /**
     * A wall box rotated to corridor alignment. Its local +X axis maps to the
     * corridor tangent (t) and its local Z axis maps to the perpendicular (p),
     * centred at ({@code cx}, {@code cz}).
     */
    private void rotatedBox(MeshPartBuilder b, float cx, float cz, float tx, float tz,
                            float px, float pz, float length) {
        // The columns are local X → tangent, Y → up, Z → perpendicular, with translation (cx, 0,
        // cz). The box is built in local space and lands along the corridor.
        Matrix4 m = new Matrix4().set(
                new Vector3(tx, 0, tz), new Vector3(0, 1, 0), new Vector3(px, 0, pz),
                new Vector3(cx, 0, cz));
        SurfaceShapeBuilder.buildRotatedWallBox(b, m, length, WALL_H, WALL_T);
    }

    /**
     * Solid lintel that spans the gap above a partial-height door in a solid wall.
     * The opening spans {@code [0, doorH]}, so this box covers {@code [doorH, WALL_H]}.
     */
    private void lintBox(MeshPartBuilder b, float cx, float cz, float w, float d, float doorH) {
        // build() takes (cx, centreY, cz, ...). lintel spans [doorH, WALL_H].
        float cy = (doorH + WALL_H) / 2f;
        float h  = WALL_H - doorH;
        BoxShapeBuilder.build(b, cx, cy, cz, w, h, d);
    }

    /**
     * Resolved opening width (world units) shared by lintels, door leaves, and
     * hatch doors. {@code doorWidth} is in tile units; {@code <= 0} falls back
     * to 0.9 m.
     */
    private float resolvedDoorWidth(ExitView ev) {
        // A doorWidth of 1.5 tiles gives 1.5 m.
        return ev.doorWidth > 0 ? ev.doorWidth * TILE : 0.9f;
    }

    /**
     * Resolved opening height (world units) shared by lintels and door leaves.
     * {@code doorHeight} is in storey units and is capped at {@link #WALL_H};
     * {@code <= 0} falls back to {@link #DOOR_H}.
     */
    private float resolvedDoorHeight(ExitView ev) {
        // A doorHeight of 0.5 gives 1.5 m, and 1.2 would give 3.6, capped to 3 m.
        return ev.doorHeight > 0 ? Math.min(ev.doorHeight * WALL_H, WALL_H) : DOOR_H;
    }

    /** Builds a solid door leaf slab {@code dw × dh × WALL_T}, gripped at its -X edge. */
    private Model buildDoorLeafModel(float dw, float dh) {
        ModelBuilder mb = new ModelBuilder();
        mb.begin();
        MeshPartBuilder b = mb.part("leaf", GL20.GL_TRIANGLES,
                Usage.Position | Usage.Normal,
                solidCulled(new Color(0.45f, 0.28f, 0.12f, 1f)));
        // The slab is centred at (dw/2, dh/2, 0), so the model origin sits on its bottom -X edge.
        // Rotating the instance then turns it about that edge as a hinge.
        BoxShapeBuilder.build(b, dw / 2f, dh / 2f, 0, dw, dh, WALL_T);
        return mb.end();
    }

    // -- door geometry ------------------------------------------------------

    /**
     * Emits a door lintel plus one or two {@link DoorLeaf} instances.
     * Handles four side types:
     * <ul>
     *   <li>NORTH/SOUTH — wall along the Z=const line; leaf hinges at a corner
     *       and rotates around Y.</li>
     *   <li>EAST/WEST — wall along the X=const line; leaf rotates around Y,
     *       opening toward ±Z.</li>
     *   <li>UP/DOWN (hatch) — delegated to {@link #addHatchGeometry}.</li>
     * </ul>
     *
     * <p>Door <em>width</em> (leaf span) and <em>height</em> (leaf
     * height / lintel threshold) come from {@link ExitView#doorWidth} and
     * {@link ExitView#doorHeight} in tile / storey units (falling back to
     * 0.9 m / {@link #DOOR_H} when unset). The {@code shape} field
     * routes SINGLE (one panel) vs DOUBLE (two panels that rotate in opposite
     * directions from hinges on each side of the opening). A partial-height
     * door leaves a solid lintel band above the threshold.
     */
    private void addDoorGeometry(MeshPartBuilder lintelPart, ExitView ev,
                                 int ox, int oy, int w, int l, String roomId) {
        if (ev.side == Direction.UP || ev.side == Direction.DOWN) {
            addHatchGeometry(ev, ox, oy, w, l, roomId);
            return;
        }

        DoorShape shape = DoorShape.of(ev.shape);
        float dw = resolvedDoorWidth(ev);
        float dh = resolvedDoorHeight(ev);

        float cx, cz, lintelW, lintelD;
        float hingeXLeft, hingeXRight, hingeZLeft, hingeZRight;
        float closedAngle;
        float openAngleLeft, openAngleRight;

        switch (ev.side) {
            case NORTH -> {
                // The opening is centred on the exit's tile. The hinges sit at that tile's two
                // edges regardless of dw.
                cx = (ox + ev.offset + 0.5f) * TILE;
                cz = -(oy + l) * TILE;
                lintelW = dw; lintelD = WALL_T;
                hingeXLeft  = (ox + ev.offset) * TILE;
                hingeXRight = (ox + ev.offset + 1) * TILE;
                hingeZLeft = hingeZRight = cz;
                // Closed leaves lie along the wall. The two leaves open by ±90° in opposite
                // directions, so a double door swings apart.
                closedAngle   = 0f;
                openAngleLeft  = -90f;
                openAngleRight =  90f;
            }
            case SOUTH -> {
                cx = (ox + ev.offset + 0.5f) * TILE;
                cz = -(oy) * TILE;
                lintelW = dw; lintelD = WALL_T;
                hingeXLeft  = (ox + ev.offset) * TILE;
                hingeXRight = (ox + ev.offset + 1) * TILE;
                hingeZLeft = hingeZRight = cz;
                closedAngle   = 0f;
                openAngleLeft  =  90f;
                openAngleRight = -90f;
            }
            case EAST -> {
                cx = (ox + w) * TILE;
                cz = -(oy + ev.offset + 0.5f) * TILE;
                lintelW = WALL_T; lintelD = dw;
                hingeXLeft = hingeXRight = cx;
                hingeZLeft  = -(oy + ev.offset) * TILE;
                hingeZRight = -(oy + ev.offset + 1) * TILE;
                // East and west leaves start turned 90° so the slab's +X runs along the Z-aligned
                // wall.
                closedAngle   = 90f;
                openAngleLeft  = 180f;
                openAngleRight =   0f;
            }
            case WEST -> {
                cx = (ox) * TILE;
                cz = -(oy + ev.offset + 0.5f) * TILE;
                lintelW = WALL_T; lintelD = dw;
                hingeXLeft = hingeXRight = cx;
                hingeZLeft  = -(oy + ev.offset + 1) * TILE;
                hingeZRight = -(oy + ev.offset) * TILE;
                closedAngle   = -90f;
                openAngleLeft  =    0f;
                openAngleRight = -180f;
            }
            default -> { return; }
        }

        // Lintel: spans the gap above a partial-height door so the wall stays sealed.
        if (dh < WALL_H) {
            lintBox(lintelPart, cx, cz, lintelW, lintelD, dh);
        }

        // Each half-width leaf hangs from its own tile edge, and the right leaf is turned 180° so
        // it reaches back across the opening, using the mirrored open angle.
        if (shape == DoorShape.DOUBLE) {
            float halfW = dw / 2f;
            addLeaf(halfW, dh, closedAngle, openAngleLeft,  ev, hingeXLeft,  hingeZLeft,  roomId);
            addLeaf(halfW, dh, closedAngle + 180f, openAngleRight + 180f, ev, hingeXRight, hingeZRight, roomId);
        } else {
            // A single leaf always uses the left hinge and left open angle.
            addLeaf(dw, dh, closedAngle, openAngleLeft, ev, hingeXLeft, hingeZLeft, roomId);
        }
    }

    /**
     * Creates one {@link DoorLeaf} with its {@link ModelInstance} positioned at
     * the given hinge and leaf height, sets the initial transform from the
     * closed state, and appends to {@link #doorLeaves}.
     */
    private void addLeaf(float dw, float dh, float closedAngle, float openAngle,
                         ExitView ev, float hingeX, float hingeZ, String roomId) {
        Model model = buildDoorLeafModel(dw, dh);
        ModelInstance inst = new ModelInstance(model);
        DoorLeaf leaf = new DoorLeaf(model, inst, closedAngle, openAngle,
                ev.closed, hingeX, 0f, hingeZ, Vector3.Y,
                roomId, ev.side, ev.offset);
        setLeafTransform(leaf);
        doorLeaves.add(leaf);
    }

    /**
     * Emits a hatch as a moving {@link DoorLeaf}: a solid square slab
     * {@code dw × WALL_T × dw} centred on the room, hinged at its -X edge and
     * rotating about Z, -90° for an up-hatch and 90° for a down-hatch.
     * {@code dw} comes from {@code doorWidth} (0.9 m when unset).
     */
    private void addHatchGeometry(ExitView ev, int ox, int oy, int w, int l, String roomId) {
        float dw = resolvedDoorWidth(ev);
        float cx = (ox + w / 2f) * TILE;
        float cz = -(oy + l / 2f) * TILE;

        boolean up = ev.side == Direction.UP;
        // Up-hatches hinge just below the ceiling, down-hatches just above the floor.
        float hingeY   = up ? 2.91f : 0.09f;
        float openAngle = up ? -90f : 90f;

        ModelBuilder lb = new ModelBuilder();
        lb.begin();
        MeshPartBuilder leafPart = lb.part("hatch",
                GL20.GL_TRIANGLES,
                Usage.Position | Usage.Normal,
                solidCulled(new Color(0.45f, 0.28f, 0.12f, 1f)));
        // As with door leaves, the origin is the slab's -X edge. A hinge X of cx - dw/2 keeps the
        // closed hatch centred on the room.
        BoxShapeBuilder.build(leafPart, dw / 2f, 0f, 0f, dw, WALL_T, dw);
        Model leafModel = lb.end();
        ModelInstance leafInst = new ModelInstance(leafModel);
        DoorLeaf leaf = new DoorLeaf(leafModel, leafInst,
                0f, openAngle, ev.closed, cx - dw / 2f, hingeY, cz, Vector3.Z,
                roomId, ev.side, ev.offset);
        setLeafTransform(leaf);
        doorLeaves.add(leaf);
    }

    /**
     * Composes {@code transform} for one door leaf: a translation to the hinge
     * point shifted by the neighbourhood origin ({@code offsetX}, {@code offsetZ}),
     * followed by a rotation of {@code angle} degrees about {@code hingeAxis},
     * so the leaf turns about its hinge.
     */
    static Matrix4 composeLeafTransform(Matrix4 transform,
                                        float hingeX, float hingeY, float hingeZ,
                                        Vector3 hingeAxis, float angle,
                                        float offsetX, float offsetZ) {
        // Translation is applied first and the rotation is post-multiplied, so the leaf turns
        // about its own origin (the hinge) and is then placed. The neighbourhood offset shifts
        // only X and Z.
        return transform.setToTranslation(hingeX + offsetX, hingeY, hingeZ + offsetZ)
                .rotate(hingeAxis, angle);
    }

    private void setLeafTransform(DoorLeaf leaf) {
        composeLeafTransform(leaf.instance.transform,
                leaf.hingeX, leaf.hingeY, leaf.hingeZ, leaf.hingeAxis,
                leaf.currentAngle, offsetX, offsetZ);
    }

    /**
     * The textured material for a surface key, tiled {@code uvU×uvV} across
     * its quads, or a solid-colour material as the fallback when no texture is
     * available. A cull-less material is used when {@code culled} is false so
     * the surface renders from both sides.
     */
    private Material surfaceMaterial(String key, Color base, float uvU, float uvV, boolean culled,
                                     SurfaceRecipe tweak) {
        // Channels are truncated to 0–255 for the texture lookup. A value of 0.30 gives 76.
        int r = (int) (base.r * 255), g = (int) (base.g * 255), b = (int) (base.b * 255);
        Texture tex = textures.surface(key, r, g, b, tweak);
        if (tex != null) {
            TextureAttribute ta = TextureAttribute.createDiffuse(tex);
            ta.scaleU = uvU;
            ta.scaleV = uvV;
            Material m = new Material(ta);
            // Without this, back faces of floors and ceilings would be culled.
            if (!culled) m.set(IntAttribute.createCullFace(GL20.GL_NONE));
            // Animated surfaces are collected so the render loop can update their textures.
            if (textures.animated(key, tweak)) {
                // These are gathered per build into the Result so the render loop can advance
                // them.
                lavaSurfaces.add(new AnimatedTexture(ta, key, r, g, b, tweak));
            }
            return m;
        }
        // Without a texture, the surface falls back to a flat colour and keeps the requested
        // culling.
        return culled ? solidCulled(base) : solid(base);
    }

    private static Material solidCulled(Color c) {
        return new Material(ColorAttribute.createDiffuse(c));
    }

    private static Material solid(Color c) {
        return new Material(ColorAttribute.createDiffuse(c),
                IntAttribute.createCullFace(GL20.GL_NONE));
    }
}
