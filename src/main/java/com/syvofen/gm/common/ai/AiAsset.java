package com.syvofen.gm.common.ai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One AI-generated asset in the review queue. {@link #provider} is a free name and {@link #raw}
 * retains the remainder of the server's record.
 */
public class AiAsset {
    // moderation status
    public static final String QUEUED = "QUEUED";
    public static final String APPROVED = "APPROVED";
    public static final String REJECTED = "REJECTED";
    // asset kind
    public static final String OBJECT = "object";
    public static final String SKYBOX = "skybox";
    public static final String ANIMATION = "animation";
    public static final String SPRITESHEET = "spritesheet";
    /** A fixed 2x2 activity sheet, see {@link ActivitySheetLayout}. */
    public static final String ACTIVITYSHEET = "activitysheet";
    public static final String BASESHEET = "basesheet";
    public static final String POSE = "pose";

    public String id;
    /**
     * A new asset is an object kind in QUEUED status until these fields are set otherwise.
     */
    public String kind = OBJECT;
    public String ownerAccountId;
    public String builderText;
    public String prompt;
    public String provider;
    public String status = QUEUED;
    public String moderationNote;
    public String storageRef;     // server-side reference
    public String mimeType;
    public boolean placeholder;
    public boolean needsReview;
    public String typeKey;
    public String ratio;          // declared aspect-ratio hint ("w/h"), or null
    public MobAppearance appearance;
    public CellBoundsOverride cellBounds;
    public long createdAt;
    public String originalRef;
    public String sourceAssetId;  // id of the asset this one was derived from

    /** Remaining, unrecognised fields. */
    public Map<String, Object> raw = new LinkedHashMap<>();

    public boolean isApproved() {
        // Putting the constant first makes a null status count as not approved.
        return APPROVED.equals(status);
    }
}
