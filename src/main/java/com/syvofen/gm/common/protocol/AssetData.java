package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.CellBoundsOverride;

/**
 * Server → client push carrying the binary payload of an asset so clients can render it.
 */
public class AssetData {
    public static final String TYPE = "ASSET_DATA";

    public String type = TYPE;
    public String assetId;
    public String mimeType;
    /** Base64-encoded bytes — null when the asset is unavailable. */
    public String data;
    public boolean available;
    /** Editor cell rects for cell-marked image assets; null otherwise. */
    public CellBoundsOverride cellBounds;

    public static AssetData of(String assetId, String mimeType, String base64) {
        // For assets without cell marking; cellBounds is null.
        return of(assetId, mimeType, base64, null);
    }

    public static AssetData of(String assetId, String mimeType, String base64, CellBoundsOverride cellBounds) {
        AssetData d = new AssetData();
        d.assetId = assetId;
        d.mimeType = mimeType;
        d.data = base64;
        // Availability follows the payload. A null base64 reports unavailable, as unavailable()
        // does, but keeps mimeType and cellBounds.
        d.available = base64 != null;
        d.cellBounds = cellBounds;
        return d;
    }

    public static AssetData unavailable(String assetId) {
        // mimeType, data and cellBounds all stay null.
        AssetData d = new AssetData();
        d.assetId = assetId;
        d.available = false;
        return d;
    }
}
