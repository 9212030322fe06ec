package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.AiAsset;

/**
 * Server → client notice of an asset's moderation outcome.
 *
 * <p>On approval it carries the asset's kind and status and, when placed in the world, a
 * {@link #placement}. On rejection it carries a {@link #note} explaining why.
 */
public class AssetSync {
    public static final String TYPE = "ASSET_SYNC";

    public String type = TYPE;
    public String assetId;
    /** asset kind, when known (e.g. "skybox"). */
    public String kind;
    /** moderation status, e.g. "APPROVED" or "REJECTED". */
    public String status;
    /** free-text note, e.g. the reason a rejected asset was turned down. */
    public String note;

    /** room the placed occupant landed in; null when the asset was not placed. */
    public String roomId;
    /** the placed occupant; null when not placed. */
    public OccupantView placement;

    /** Sky rotation and Y-shift for skybox assets. */
    public float skyRotationDeg;
    /**
     * Both sky fields stay 0 in messages built by rejected() or approved().
     */
    public float skyYShift;

    public static AssetSync rejected(String assetId, String note) {
        AssetSync s = new AssetSync();
        s.assetId = assetId;
        // The literal matches the moderation status string named on the status field.
        s.status = "REJECTED";
        s.note = note;
        return s;
    }

    public static AssetSync approved(AiAsset asset, String roomId, OccupantView placement) {
        // A null asset throws NullPointerException. kind, status and note are copied from the
        // asset, so status reflects the asset as it is at call time.
        AssetSync s = new AssetSync();
        s.assetId = asset.id;
        s.kind = asset.kind;
        s.status = asset.status;
        s.note = asset.moderationNote;
        // roomId and placement are null when the asset was not placed.
        s.roomId = roomId;
        s.placement = placement;
        return s;
    }

    /** Approval for a skybox equip: carries the sky rotation + Y-shift. */
    public static AssetSync skybox(AiAsset asset, String roomId, float rotationDeg, float yShift) {
        AssetSync s = new AssetSync();
        s.assetId = asset.id;
        // kind is forced to "skybox" whatever asset.kind holds. placement stays null.
        s.kind = "skybox";
        s.status = asset.status;
        s.note = asset.moderationNote;
        s.roomId = roomId;
        s.skyRotationDeg = rotationDeg;
        s.skyYShift = yShift;
        return s;
    }

    /**
     * Approval for a skybox orientation change: carries the new rotation and Y-shift for the room.
     */
    public static AssetSync skyboxAdjust(String assetId, String roomId, float rotationDeg, float yShift) {
        AssetSync s = new AssetSync();
        s.assetId = assetId;
        s.kind = "skybox";
        // With no AiAsset at hand, status is fixed to "APPROVED" and note stays null.
        s.status = "APPROVED";
        s.roomId = roomId;
        s.skyRotationDeg = rotationDeg;
        s.skyYShift = yShift;
        return s;
    }
}
