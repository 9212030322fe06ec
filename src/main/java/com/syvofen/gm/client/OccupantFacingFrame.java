package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.ai.BaseSheetLayout;
import com.syvofen.gm.common.ai.BaseSheetLayout.BaseFrame;
import com.syvofen.gm.common.ai.SpriteSheetLayout.SpriteFrame;
import com.syvofen.gm.common.world.Direction;

import java.util.Objects;

/**
 * Picks which sprite frame to draw from a world facing and the camera yaw. Frames facing the other
 * way reuse a side frame, mirrored.
 */
final class OccupantFacingFrame {
    private OccupantFacingFrame() {
    }

    /**
     * The constructors set exactly one of frame, activityFrame, baseFrame or poseAssetId. Value
     * equality lets two picks be compared.
     */
    static final class Pick {
        final SpriteFrame frame;
        final boolean mirrored;
        /** Non-null when this pick selects an activity frame. */
        final ActivitySheetLayout.ActivityFrame activityFrame;
        /** Non-null when this pick selects a base-sheet frame. */
        final BaseSheetLayout.BaseFrame baseFrame;
        /** Non-null when this pick selects a pose asset instead of a spritesheet frame. */
        final String poseAssetId;

        Pick(SpriteFrame frame, boolean mirrored) {
            this(frame, mirrored, null, null, null);
        }

        Pick(ActivitySheetLayout.ActivityFrame activityFrame) {
            this(null, false, activityFrame, null, null);
        }

        Pick(BaseSheetLayout.BaseFrame baseFrame, boolean mirrored) {
            this(null, mirrored, null, baseFrame, null);
        }

        Pick(String poseAssetId) {
            this(null, false, null, null, poseAssetId);
        }

        private Pick(SpriteFrame frame, boolean mirrored,
                     ActivitySheetLayout.ActivityFrame activityFrame,
                     BaseSheetLayout.BaseFrame baseFrame,
                     String poseAssetId) {
            this.frame = frame;
            this.mirrored = mirrored;
            this.activityFrame = activityFrame;
            this.baseFrame = baseFrame;
            this.poseAssetId = poseAssetId;
        }

        boolean isActivity() {
            return activityFrame != null;
        }

        boolean isBase() {
            return baseFrame != null;
        }

        boolean isPose() {
            return poseAssetId != null;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pick other)) return false;
            return frame == other.frame && mirrored == other.mirrored
                    && activityFrame == other.activityFrame && baseFrame == other.baseFrame
                    && Objects.equals(poseAssetId, other.poseAssetId);
        }

        @Override
        public int hashCode() {
            int r = frame != null ? frame.hashCode() : 0;
            r = 31 * r + (mirrored ? 1 : 0);
            r = 31 * r + (activityFrame != null ? activityFrame.hashCode() : 0);
            r = 31 * r + (baseFrame != null ? baseFrame.hashCode() : 0);
            r = 31 * r + (poseAssetId != null ? poseAssetId.hashCode() : 0);
            return r;
        }
    }

    static Pick pick(Direction facing, float cameraYawDeg) {
        // A null or non-horizontal facing always shows the front frame.
        if (facing == null || !facing.isHorizontal()) {
            return new Pick(SpriteFrame.IDLE_FRONT, false);
        }

        final float DIRECTION_WIDTH = 45f;
        final int DIR_COUNT = 4;
        // The angle comes from the enum ordinal, so the order of the Direction constants sets each
        // facing's angle.
        float absolute = facing.ordinal() * DIRECTION_WIDTH;
        float relative = normalize360(absolute - cameraYawDeg);
        // The divisor is 45 * 4 / 2 = 90, giving four 90° buckets centred on 0, 90, 180 and 270.
        // Example: relative 100 gives floor(145 / 90) = 1, the side frame. Relative 315 gives 360
        // / 90 = 4, and 4 % 4 = 0, the back frame.
        int bucket = (int) Math.floor((relative + DIRECTION_WIDTH) / ((double) DIRECTION_WIDTH * DIR_COUNT / 2)) % 4;

        // Bucket 3 reuses the side frame, mirrored.
        switch (bucket) {
            case 0:
                return new Pick(SpriteFrame.IDLE_BACK, false);
            case 1:
                return new Pick(SpriteFrame.IDLE_SIDE, false);
            case 2:
                return new Pick(SpriteFrame.IDLE_FRONT, false);
            default:
                return new Pick(SpriteFrame.IDLE_SIDE, true);
        }
    }

    /**
     * Picks one of the base-sheet frames from the sprite's world {@code facing} and the player's
     * {@code cameraYawDeg}, binned into 8 sectors of 45°. Buckets 5–7 reuse the frames of buckets 3–1
     * mirrored via {@link Pick#mirrored}.
     *
     * @return never null; a null or vertical {@code facing} falls back to {@code FRONT}.
     */
    static Pick pickBase(Direction facing, float cameraYawDeg) {
        if (facing == null || !facing.isHorizontal()) {
            return new Pick(BaseFrame.FRONT, false);
        }

        final float SECTOR_WIDTH = 45f;
        final int SECTOR_COUNT = 8;
        float absolute = facing.ordinal() * SECTOR_WIDTH;
        float relative = normalize360(absolute - cameraYawDeg);
        // Sectors are 45° wide and centred on multiples of 45. Example: relative 200 gives
        // floor(222.5 / 45) = 4, FRONT. Relative 350 gives floor(372.5 / 45) = 8, and 8 % 8 = 0,
        // BACK.
        int bucket = (int) Math.floor((relative + SECTOR_WIDTH / 2f) / (double) SECTOR_WIDTH) % SECTOR_COUNT;

        switch (bucket) {
            case 0: return new Pick(BaseFrame.BACK, false);          // away: full back
            case 1: return new Pick(BaseFrame.BACK_SIDE, false);
            case 2: return new Pick(BaseFrame.SIDE, false);          // side
            case 3: return new Pick(BaseFrame.FRONT_SIDE, false);
            case 4: return new Pick(BaseFrame.FRONT, false);         // toward camera: full front
            case 5: return new Pick(BaseFrame.FRONT_SIDE, true);     // mirror of left front-side
            case 6: return new Pick(BaseFrame.SIDE, true);           // mirror of left side
            default: return new Pick(BaseFrame.BACK_SIDE, true);     // bucket 7: mirror of left back-side
        }
    }

    private static float normalize360(float degrees) {
        // Java's % keeps the sign of the dividend. Example: -90 % 360 is -90, which is shifted to
        // 270.
        float wrapped = degrees % 360f;
        return wrapped < 0f ? wrapped + 360f : wrapped;
    }
}
