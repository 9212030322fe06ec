package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.world.Direction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks per-occupant grid-walk animations so characters visibly stroll
 * tile-to-tile instead of teleporting. Callers use {@link #start} with
 * source/target tile-centers and a facing; the renderer samples
 * {@link #get} each frame to place the AABB and pick an idle vs. walk
 * frame via {@link #walkPick}.
 *
 * <p>Pure state + math; no LibGDX types in the API.
 */
final class OccupantMoveAnim {

    /** Walk speed in world units/sec. */
    static final float SPEED = 5.5555553f;
    /** One walk-frame swap per N seconds while moving (cosmetic flicker). */
    static final float WALK_HALF_PERIOD = 0.12f;
    /** Minimum animation duration — short hops still get a beat of
     *  motion instead of an instant teleport. */
    static final float MIN_DURATION = 0.15f;
    /** Cap on animation length so a long trip doesn't keep the sprite
     *  sliding for too long. */
    static final float MAX_DURATION = 1.2f;

    /**
     * One straight-line trip from (fromWx, fromWz) to (toWx, toWz), sampled by elapsed time.
     */
    static final class Move {
        final String instanceId;
        /** World-space XZ start (tile center). */
        final float fromWx;
        final float fromWz;
        /** World-space XZ end (tile center). */
        final float toWx;
        final float toWz;
        /** Cached duration in seconds — derived from distance / SPEED. */
        final float duration;
        /** Whether the occupant has a walk-side frame to swap to. */
        final boolean hasWalkPose;
        /** Direction of travel — drives facing + camera-side walk-frame mirror. */
        final Direction facing;
        /** Occupant data for the ghost billboard. */
        final OccupantView occ;
        /** True for a ghost move (dash or cross-room leave). False for a regular move. */
        final boolean ghost;
        float elapsed;


        Move(String instanceId, float fromWx, float fromWz, float toWx, float toWz, boolean hasWalkPose,
             Direction facing, OccupantView occ, boolean ghost) {
            this.instanceId = instanceId;
            this.fromWx = fromWx;
            this.fromWz = fromWz;
            this.toWx = toWx;
            this.toWz = toWz;
            // Worked: 2 units / 5.5555553 ≈ 0.36 s. 0.5 units gives 0.09 s, raised to 0.15. 10
            // units gives 1.8 s, cut to 1.2, so long trips move faster than SPEED. A zero-length
            // move still lasts MIN_DURATION.
            float dist = (float) Math.hypot(toWx - fromWx, toWz - fromWz);
            this.duration = clamp(dist / SPEED, MIN_DURATION, MAX_DURATION);
            this.hasWalkPose = hasWalkPose;
            this.facing = facing;
            this.occ = occ;
            this.ghost = ghost;
            this.elapsed = 0f;
        }

        float progress() {
            // The constructor clamp keeps duration at least MIN_DURATION; this check still
            // prevents a division by zero.
            if (duration <= 0f) return 1f;
            // Capped at 1 so wx/wz never overshoot the target if sampled after elapsed passes
            // duration but before tick drops the move.
            return Math.min(1f, elapsed / duration);
        }

        float wx() {
            float t = progress();
            return fromWx + (toWx - fromWx) * t;
        }

        float wz() {
            float t = progress();
            return fromWz + (toWz - fromWz) * t;
        }

        /** True while the occupant's idle/walk frame should swap to WALK_SIDE. */
        boolean useWalkFrame() {
            if (!hasWalkPose) return false;
            // Worked: elapsed 0–0.12 s shows the walk frame, 0.12–0.24 s the idle frame, then walk
            // again. Every move starts on the walk frame.
            return ((int) (elapsed / WALK_HALF_PERIOD) & 1) == 0;
        }
    }

    /**
     * Cross-room walk candidate: a Remove + Spawn diff pair sharing an
     * instanceId, in different rooms.
     */
    static final class CrossRoomPair {
        final String instanceId;
        final String fromRoomId;
        final String toRoomId;
        final OccupantView occupant;

        CrossRoomPair(String instanceId, String fromRoomId, String toRoomId, OccupantView occupant) {
            this.instanceId = instanceId;
            this.fromRoomId = fromRoomId;
            this.toRoomId = toRoomId;
            this.occupant = occupant;
        }
    }

    /** Active walks keyed by instanceId. Newer starts overwrite older
     *  ones — trips are not queued. */
    private final Map<String, Move> moves = new HashMap<>();

    /**
     * Pair REMOVE + SPAWN diff entries that share an instanceId and live
     * in different rooms. Only consecutive pairs are matched — REMOVE
     * immediately before SPAWN. Returns the pairs in first-encounter order.
     */
    static List<CrossRoomPair> detectCrossRoomPairs(List<OccupantSync.Entry> entries) {
        List<CrossRoomPair> out = new ArrayList<>();
        if (entries == null || entries.isEmpty()) return out;
        // Stops one short of the end so entries.get(i + 1) is always valid; a single entry yields
        // no pairs.
        for (int i = 0; i < entries.size() - 1; i++) {
            OccupantSync.Entry removed = entries.get(i);
            OccupantSync.Entry live = entries.get(i + 1);
            if (removed == null || live == null) continue;
            // The first entry must be a removal and the next one must not be.
            if (!removed.removed || live.removed) continue;
            if (live.occupant == null || removed.occupantRef == null) continue;
            String spawnId = live.occupant.instanceId;
            if (spawnId == null || !spawnId.equals(removed.occupantRef)) continue;
            if (removed.roomId == null || live.roomId == null) continue;
            if (removed.roomId.equals(live.roomId)) continue;
            out.add(new CrossRoomPair(spawnId, removed.roomId, live.roomId, live.occupant));
            // Skip the matched spawn entry so it cannot also begin another pair.
            i++;
        }
        return out;
    }

    /**
     * True iff the occupant has a walk-side frame — i.e. it is not v3 art
     * and has a non-empty sheetAssetId. When false, the walk animation
     * slides the AABB but keeps the static billboard texture.
     */
    static boolean hasWalkPose(OccupantView occ) {
        if (occ == null) return false;
        // v3 art never uses the walk-side frame swap.
        if (occ.artVersion == 3) return false;
        return occ.sheetAssetId != null && !occ.sheetAssetId.isEmpty();
    }

    /**
     * Tile at the center-most point of the {@code width × length} floor
     * on the requested side. Corners (NE/NW/SE/SW) resolve to the corner
     * tile; cardinals resolve to the floor's center along the side's
     * axis. Returned coordinates are room-local tile indices (0..w-1,
     * 0..l-1).
     */
    static int[] sideCenterTile(int width, int length, Direction side) {
        // Even sizes round the centre up: width 4 gives cx 2 over tiles 0..3. A width or length of
        // 0 or less gives 0 for both centre and edge.
        int cx = Math.max(0, width / 2);
        int cy = Math.max(0, length / 2);
        int maxX = Math.max(0, width - 1);
        int maxY = Math.max(0, length - 1);
        // Null, and any direction failing isHorizontal, resolve to the centre tile.
        if (side == null || !side.isHorizontal()) return new int[]{ cx, cy };
        return switch (side) {
            case NORTH -> new int[]{ cx, maxY };
            case SOUTH -> new int[]{ cx, 0 };
            case EAST -> new int[]{ maxX, cy };
            case WEST -> new int[]{ 0, cy };
            case NORTHEAST -> new int[]{ maxX, maxY };
            case NORTHWEST -> new int[]{ 0, maxY };
            case SOUTHEAST -> new int[]{ maxX, 0 };
            case SOUTHWEST -> new int[]{ 0, 0 };
            default -> new int[]{ cx, cy };
        };
    }

    void start(String instanceId, float fromWx, float fromWz, float toWx, float toWz,
               boolean hasWalkPose, Direction facing, OccupantView occ, boolean ghost) {
        if (instanceId == null) return;
        // The from-point is taken as given; a move already in flight for this id is discarded, not
        // continued.
        moves.put(instanceId, new Move(instanceId, fromWx, fromWz, toWx, toWz, hasWalkPose, facing, occ, ghost));
    }

    void tick(float delta) {
        Iterator<Move> it = moves.values().iterator();
        while (it.hasNext()) {
            Move m = it.next();
            m.elapsed += delta;
            // Removal goes through the iterator to avoid ConcurrentModificationException. Once
            // dropped, get returns null for the id until the next start.
            if (m.elapsed >= m.duration) it.remove();
        }
    }

    Move get(String instanceId) {
        return instanceId == null ? null : moves.get(instanceId);
    }

    boolean isEmpty() { return moves.isEmpty(); }
    void clear() { moves.clear(); }

    /**
     * Every in-flight move flagged as a ghost (dash or cross-room leave).
     */
    List<Move> ghosts() {
        List<Move> out = new ArrayList<>();
        for (Move m : moves.values()) if (m.ghost) out.add(m);
        return out;
    }

    /**
     * Directional walk-frame pick for an occupant currently mid-walk.
     * Returns {@code null} when the occupant isn't walking, lacks a
     * walk-side frame, or the current tick is in its off-beat (between
     * sprite swaps). Frame-swap is intentionally coarse (every
     * {@link #WALK_HALF_PERIOD}); the AABB position itself is what
     * carries the visual motion.
     */
    OccupantFacingFrame.Pick walkPick(String instanceId, float cameraYawDeg) {
        Move m = get(instanceId);
        if (m == null || !m.hasWalkPose || !m.useWalkFrame()) return null;
        // Mirroring carries over only when the idle pick was the side frame; any other facing
        // becomes an unmirrored WALK_SIDE.
        OccupantFacingFrame.Pick f = OccupantFacingFrame.pick(m.facing, cameraYawDeg);
        boolean mirrored = f.frame == SpriteSheetLayout.SpriteFrame.IDLE_SIDE && f.mirrored;
        return new OccupantFacingFrame.Pick(SpriteSheetLayout.SpriteFrame.WALK_SIDE, mirrored);
    }

    /**
     * Assumes lo <= hi.
     */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
