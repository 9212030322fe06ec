package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.protocol.ProtocolJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Disk cache for fetched asset images, one PNG per asset id under
 * {@code ~/.graphicalmud/asset-cache/}. {@link #load} only needs an existence
 * check, so a repeat fetch returns a file hit rather than a re-download.
 */
public class AssetImageCache {

    /**
     * The asset id becomes the file name unchanged: id "tree" maps to "tree.png" in the cache
     * directory.
     */
    private static final String EXT = ".png";
    // Sits alongside the asset's PNG in the same directory.
    private static final String CELL_BOUNDS_EXT = ".cellbounds.json";

    private final Path dir;

    public AssetImageCache() {
        // Each user gets one shared cache directory, located under the home directory.
        this(defaultDir());
    }

    public AssetImageCache(Path dir) {
        this.dir = dir;
    }

    /** {@code ~/.graphicalmud/asset-cache/}. */
    static Path defaultDir() {
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "asset-cache");
    }

    public Path fileFor(String assetId) {
        return dir.resolve(assetId + EXT);
    }

    /**
     * The sidecar used to persist a manual {@link CellBoundsOverride} pick for
     * an asset. Nothing deletes this file except {@link #saveCellBounds} when
     * called with {@code null}.
     */
    public Path cellBoundsFileFor(String assetId) {
        return dir.resolve(assetId + CELL_BOUNDS_EXT);
    }

    /** @return the cached bytes for {@code assetId}, or null on a cache miss. */
    public byte[] load(String assetId) {
        if (assetId == null) {
            return null;
        }
        Path file = fileFor(assetId);
        // A missing file and a directory at that path both count as a cache miss.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            // An unreadable file also reports a miss, so the caller fetches the asset again.
            return null;
        }
    }

    /** Best-effort persist; a write failure is ignored. */
    public void save(String assetId, byte[] bytes) {
        if (assetId == null || bytes == null) {
            return;
        }
        try {
            // The directory is created on first write, so it need not exist in advance.
            Files.createDirectories(dir);
            Files.write(fileFor(assetId), bytes);
        } catch (IOException ignore) {
        }
    }

    /**
     * @return the persisted manual {@link CellBoundsOverride} for
     * {@code assetId}, or null on a miss / unreadable sidecar.
     */
    public CellBoundsOverride loadCellBounds(String assetId) {
        if (assetId == null) {
            return null;
        }
        Path file = cellBoundsFileFor(assetId);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return ProtocolJson.mapper().readValue(file.toFile(), CellBoundsOverride.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Best-effort persist; a write failure is ignored.
     * Passing null deletes the sidecar.
     */
    public void saveCellBounds(String assetId, CellBoundsOverride cellBounds) {
        if (assetId == null) {
            return;
        }
        Path file = cellBoundsFileFor(assetId);
        if (cellBounds == null) {
            try {
                // Clearing an asset that has no sidecar is not an error.
                Files.deleteIfExists(file);
            } catch (IOException ignore) {
            }
            return;
        }
        try {
            Files.createDirectories(dir);
            Files.writeString(file, ProtocolJson.encode(cellBounds));
        } catch (IOException ignore) {
        }
    }
}
