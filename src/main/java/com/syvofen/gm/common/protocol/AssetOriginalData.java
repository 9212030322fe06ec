/*
 * Builds the message that carries an asset's original image as base64 text. One factory wraps
 * supplied data, and the other marks the asset as missing.
 */
package com.syvofen.gm.common.protocol;

/**
 * Server → client push carrying the original image of an asset as base64.
 */
public class AssetOriginalData {
    public static final String TYPE = "ASSET_ORIGINAL_DATA";

    public String type = TYPE;
    public String assetId;
    public String mimeType;
    public String data;
    public boolean available;

    public static AssetOriginalData of(String assetId, String mimeType, String base64) {
        AssetOriginalData d = new AssetOriginalData();
        d.assetId = assetId;
        d.mimeType = mimeType;
        d.data = base64;
        // available is true exactly when base64 is non-null. Passing null here gives available
        // false but still keeps the given mimeType.
        d.available = base64 != null;
        return d;
    }

    public static AssetOriginalData unavailable(String assetId) {
        AssetOriginalData d = new AssetOriginalData();
        d.assetId = assetId;
        d.available = false;
        return d;
    }
}
