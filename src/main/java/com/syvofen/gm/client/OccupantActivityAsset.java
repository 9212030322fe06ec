package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.OccupantView;

/**
 * Resolves which art asset an occupant should draw for a given activity key. Only an occupant with
 * {@code artVersion == 3} and a non-null {@code activityAssets} map can supply one; otherwise the
 * result is {@code null}, meaning "keep the occupant's existing asset".
 */
final class OccupantActivityAsset {
    private OccupantActivityAsset() {
    }

    /**
     * @param occ the occupant snapshot, may be null
     * @return the per-activity asset id to draw for {@code activityKey}, or {@code null}
     * when the occupant has no bound art for that activity (caller keeps the existing asset)
     */
    static String assetFor(OccupantView occ, String activityKey) {
        if (occ == null || activityKey == null) return null;
        // Other art versions never use per-activity assets, even if the map is present.
        if (occ.artVersion != 3) return null;
        if (occ.activityAssets == null) return null;
        // Null when the map has no entry for this key.
        return occ.activityAssets.get(activityKey);
    }
}
