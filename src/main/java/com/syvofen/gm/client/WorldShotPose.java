package com.syvofen.gm.client;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;

/**
 * GL-free pose derivation for the static world snapshot harness. From a fixture's room + facing it
 * computes the eye position and forward (look) direction that {@code WorldShotHarness} builds its
 * fixed {@code PerspectiveCamera} from, using {@link CameraOrbit} and {@link CameraPitch}.
 */
public final class WorldShotPose {

    /** Eye height. */
    public static final float EYE_H = 1.6f;

    /** The room centre (world x, z). */
    public final float roomCentreX, roomCentreZ;
    /** The yaw (degrees) used: the facing's ordinal times 45. */
    public final float yawDeg;
    /** The room footprint the pose was framed against. */
    public final int roomW, roomL;
    /** Eye world position and forward (look) direction. */
    public final float eyeX, eyeY, eyeZ;
    public final float dirX, dirY, dirZ;

    WorldShotPose(float roomCentreX, float roomCentreZ, float yawDeg, int roomW, int roomL,
                  float eyeX, float eyeY, float eyeZ, float dirX, float dirY, float dirZ) {
        this.roomCentreX = roomCentreX; this.roomCentreZ = roomCentreZ;
        this.yawDeg = yawDeg; this.roomW = roomW; this.roomL = roomL;
        this.eyeX = eyeX; this.eyeY = eyeY; this.eyeZ = eyeZ;
        this.dirX = dirX; this.dirY = dirY; this.dirZ = dirZ;
    }

    /** Derive the pose from a fixture's current room + facing. Facing defaults to NORTH. */
    public static WorldShotPose fromFixture(WorldDump dump) {
        if (dump == null) throw new IllegalArgumentException("WorldDump is null");
        // Missing data is rejected here rather than surfacing later as a null inside the builder.
        if (dump.currentRoomId == null || dump.rooms == null) {
            throw new IllegalArgumentException("WorldDump missing currentRoomId or rooms");
        }
        RoomView rv = dump.rooms.get(dump.currentRoomId);
        if (rv == null) throw new IllegalArgumentException("currentRoomId not in rooms: " + dump.currentRoomId);
        Direction facing = dump.facing != null ? dump.facing : Direction.NORTH;
        return fromRoom(rv, facing);
    }

    /** Derive the pose for a room + facing. Facing defaults to NORTH. */
    public static WorldShotPose fromRoom(RoomView rv, Direction facing) {
        if (rv == null) throw new IllegalArgumentException("RoomView is null");
        Direction face = facing != null ? facing : Direction.NORTH;
        int roomW = RoomNeighborhoodBuilder.sizeW(rv);
        int roomL = RoomNeighborhoodBuilder.sizeL(rv);
        float centreX = roomCentreX(roomW);
        float centreZ = roomCentreZ(roomL); // tile y runs along -z

        // Each of the eight directions sits at ordinal * 45 degrees of yaw.
        float yawDeg = face.ordinal() * 45f;

        // The returned Vector2 carries world x in x and world z in y.
        Vector2 eye = CameraOrbit.eyePosition(centreX, centreZ, yawDeg, roomW, roomL);
        // The eye height is the same for every room size and facing.
        float eyeX = eye.x, eyeZ = eye.y, eyeY = EYE_H;

        // Level look direction (pitch 0) along the yaw.
        Vector3 dir = CameraPitch.direction(yawDeg, 0f);
        return new WorldShotPose(centreX, centreZ, yawDeg, roomW, roomL,
                eyeX, eyeY, eyeZ, dir.x, dir.y, dir.z);
    }

    /** World x of the centre of the middle tile of a {@code width}-tile room (integer halving). */
    public static float roomCentreX(int width) {
        // Example: width 5 gives 2.5. Width 4 also gives 2.5, the centre of tile 2, not the
        // geometric middle 2.0.
        return width / 2 + 0.5f;
    }

    /** World z of the centre of the middle tile of a {@code length}-tile room (integer halving). */
    public static float roomCentreZ(int length) {
        // Example: length 3 gives -1.5.
        return -(length / 2 + 0.5f);
    }
}
