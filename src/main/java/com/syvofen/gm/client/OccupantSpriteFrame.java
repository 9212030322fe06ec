package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.protocol.OccupantView;

/**
 * Picks which sprite-sheet frame an occupant billboard samples. The standing frame is
 * IDLE_FRONT; corpses swap to DEAD.
 *
 * <p>Pure logic: kind / typeKey checks and the corpse predicate. No LibGDX imports.
 */
final class OccupantSpriteFrame {
    private OccupantSpriteFrame() {}

    /**
     * Frame this occupant should sample right now, or {@code null} when there is no
     * occupant or no {@link OccupantView#sheetAssetId}.
     */
    static SpriteSheetLayout.SpriteFrame frameFor(OccupantView occ) {
        // Only null is rejected here; an empty sheetAssetId still gets a frame. hasWalkPose, by
        // contrast, also requires it to be non-empty.
        if (occ == null || occ.sheetAssetId == null) return null;
        return isCorpse(occ) ? SpriteSheetLayout.SpriteFrame.DEAD
                             : SpriteSheetLayout.SpriteFrame.IDLE_FRONT;
    }

    /** Corpse = an object occupant with the {@code object:corpse} typeKey. */
    static boolean isCorpse(OccupantView occ) {
        // The literals come first, so a null kind or typeKey gives false rather than throwing.
        return occ != null && "object".equals(occ.kind)
                && "object:corpse".equals(occ.typeKey);
    }

    /** True when {@link OccupantView#baseSheetAssetId} is set. */
    static boolean hasBaseSheet(OccupantView occ) {
        // An empty string counts as set; only null is checked.
        return occ != null && occ.baseSheetAssetId != null;
    }
}
