package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.world.NpcActivity;

/**
 * Resolves which 2D activity frame an occupant should draw for its current {@link NpcActivity}.
 * Only an occupant with a non-null {@code activitySheetAssetId} gets an activity frame; the frame
 * is the {@link ActivitySheetLayout.ActivityFrame} with the same name as the activity.
 *
 * <p>{@link NpcActivity#NONE} also returns null, so the occupant keeps its normal facing pose.
 */
final class OccupantActivityFrame {
    private OccupantActivityFrame() {}

    /**
     * @param occ the occupant snapshot, may be null
     * @return the activity frame to draw for {@code occ}'s current activity, or null when there is no
     *         activity sheet bound or the activity is null or {@link NpcActivity#NONE} (caller keeps existing art)
     */
    static ActivitySheetLayout.ActivityFrame frameFor(OccupantView occ) {
        if (occ == null || occ.activitySheetAssetId == null) return null;
        if (occ.activity == null || occ.activity == NpcActivity.NONE) return null;
        // valueOf throws IllegalArgumentException unless ActivityFrame has a constant with the
        // same name as every non-NONE NpcActivity. The two enums must stay in step.
        return ActivitySheetLayout.ActivityFrame.valueOf(occ.activity.name());
    }
}
