package com.syvofen.gm.common.ai;

import com.syvofen.gm.common.world.NpcTemplate;

/**
 * Resolves a template's art-pipeline version.
 *
 * <ol>
 *   <li><b>v1 ({@value #V1_SINGLE})</b> — a single image, no sheet.</li>
 *   <li><b>v2 ({@value #V2_SHEET})</b> — a sheet asset.</li>
 *   <li><b>v3 ({@value #V3_BASE_SHEET})</b> — a base sheet.</li>
 * </ol>
 */
public final class ArtVersion {

    public static final int V1_SINGLE    = 1;
    public static final int V2_SHEET     = 2;
    public static final int V3_BASE_SHEET = 3;

    private ArtVersion() {}

    /**
     * The template's art version: the stamped {@link NpcTemplate#artVersion} when
     * set, else inferred from its sheet asset.
     */
    public static int resolve(final NpcTemplate template) {
        // The template must be non-null; its fields are read directly.
        return resolve(template.artVersion, template.sheetAssetId);
    }

    /**
     * Pure core of {@link #resolve(NpcTemplate)}: a positive stamped version wins;
     * otherwise a sheet asset means {@link #V2_SHEET} and none means {@link #V1_SINGLE}.
     */
    public static int resolve(final int artVersion, final String sheetAssetId) {
        // Zero or a negative value means unstamped. Any positive stamp is returned as-is, even one
        // above V3_BASE_SHEET. Inference alone never yields V3.
        if (artVersion > 0) return artVersion;
        return (sheetAssetId != null) ? V2_SHEET : V1_SINGLE;
    }
}
