package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.syvofen.gm.common.ai.SheetEditOp;
import com.syvofen.gm.common.protocol.AssetOriginalData;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.MobInspectSync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.RoomEditSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.SheetImageEditSync;
import com.syvofen.gm.common.world.Direction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The libGDX client: renders the streamed room neighborhood and folds the server's syncs into it.
 */
public class GraphicalMudClient extends ApplicationAdapter {

    String notice = "";
    /** Occupant move animations keyed by instance id. */
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();
    /** Slots for occupants sliding out toward a room edge, keyed by instance id. */
    private final Map<String, OccupantSlot> moveGhostSlots = new HashMap<>();
    ServerConnection connection;
    AssetImageCache assetImageCache = new AssetImageCache();
    /** The occupant slots built for the current neighborhood. */
    private final List<OccupantSlot> occupantSlots = new ArrayList<>();
    private RawSheetOverlay rawSheetOverlay;
    /**
     * Every room the client currently knows (current room + streamed neighbours).
     */
    final Map<String, RoomView> worldRooms = new HashMap<>();
    String currentRoomId;
    /** The default-art cache (global + area floor/wall art), consumed by the room-edit forms. */
    final DefaultArtCache defaultArtCache = new DefaultArtCache();
    private Direction facing = Direction.NORTH;
    private float offsetX;
    private float offsetZ;
    /** The open mob-edit dialog (null when closed), fed inspect snapshots. */
    MobEditDialog mobEditDialog;
    ScriptEditorDialog scriptEditorDialog;
    RoomTextFormDialog roomTextFormDialog;
    /** The room passed to a newly opened mob-edit dialog. */
    private String pendingMobInspectRoomId;
    // -- sheet-edit dialog: re-key + background erase --
    /**
     * The template whose raw sheets are shown in the overlay.
     */
    MobTemplateView rawSheetTemplate;
    /** The selected raw-sheet entry index. */
    private int rawSheetSel;
    /** True while the re-key/erase dialog is open. */
    private boolean sheetEditOpen;
    /** Erase mode (queue seeds) vs key mode (pick key colors). */
    private boolean sheetEditEraseMode;
    /** The key colors picked, as {r,g,b} triples. */
    final List<int[]> sheetEditKeyColors = new ArrayList<>();
    /** The re-key color tolerance. */
    private int sheetEditTolerance = 90;
    /** The re-key fringe tolerance. */
    private int sheetEditFringeTolerance = 120;
    /** The re-key fringe dilation passes. */
    private int sheetEditFringeDilationPasses = 2;
    /** The queued erase seed points, in image pixels. */
    final List<int[]> sheetEditErasePoints = new ArrayList<>();
    /** The erase seed flood tolerance. */
    private int sheetEditEraseTolerance = 32;
    /** The composed preview texture (null = none). */
    private Texture sheetEditPreviewTexture;
    /** The asset and mode the cached preview texture was built for. */
    private String sheetEditPreviewAssetId;
    /**
     * Paired with sheetEditPreviewAssetId to tell whether the cached preview still matches.
     */
    private boolean sheetEditPreviewEraseMode;
    /** True when the picks or tolerances changed and the preview must be rebuilt. */
    private boolean sheetEditPreviewDirty = true;
    /** Original image bytes by asset id, used for the re-key preview and key-color sampling. */
    final Map<String, byte[]> assetOriginalBytes = new HashMap<>();
    /**
     * Asset ids whose original bytes were already requested, so each is fetched once.
     */
    private final Set<String> assetOriginalRequested = new HashSet<>();
    final Set<String> assetOriginalUnavailable = new HashSet<>();
    /**
     * Stays empty until a placement is recorded, so worldPosForTile only yields positions for
     * placed rooms.
     */
    private List<PlacedRoom> lastPlacements = Collections.emptyList();

    /* ---------------- sync from the server ---------------- */

    /**
     * Folds a refused or confirmed room edit back into the client state.
     */
    void applyRoomEdit(RoomEditSync sync) {
        if (!"OK".equals(sync.status)) {
            // A refused text-form save keeps the form open with the error shown on it.
            if (roomTextFormDialog != null && roomTextFormDialog.isOpen() && roomTextFormDialog.awaitingReply) {
                // Cleared so that a later reply is not taken as the answer to this save.
                roomTextFormDialog.awaitingReply = false;
                roomTextFormDialog.setFormError(sync.note != null ? sync.note : "Save refused.");
                return;
            }
            notice = sync.note != null ? sync.note : "Edit refused.";
            return;
        }
        // A confirmed save of the room open in the text form closes the form.
        if (roomTextFormDialog != null && roomTextFormDialog.isOpen() && roomTextFormDialog.awaitingReply
                && isReplyToOpenRoomForm(sync)) {
            closeRoomTextForm();
            notice = "Room saved.";
        }
        // Rooms are cached before the rebuild below, so it sees the confirmed data.
        if (sync.rooms != null) {
            for (RoomView rv : sync.rooms) {
                cacheRoom(rv);
            }
        }
        if (sync.newRoomId != null) {
            notice = "Dug a new room - walk in to keep editing.";
        }
        if (sync.globalDefaultArt != null || sync.areaDefaultArt != null) {
            defaultArtCache.applyRoomEdit(sync.globalDefaultArt, sync.areaDefaultArtSlug, sync.areaDefaultArt);
            refreshDefaultArtMenuIfOpen();
        }
        // The rebuild runs last, so new rooms, occupants and default art all take effect.
        if (currentRoomId != null) {
            rebuildNeighborhood(currentRoomId);
        }
    }

    /**
     * True when a confirmed room-edit reply carries no new room and includes the room open in the
     * text form.
     */
    private boolean isReplyToOpenRoomForm(RoomEditSync sync) {
        // A dig reply creates a room elsewhere and never counts as saving the open form.
        if (sync.newRoomId != null || sync.rooms == null) {
            return false;
        }
        for (RoomView rv : sync.rooms) {
            if (rv.roomId != null && rv.roomId.equals(roomTextFormDialog.roomId)) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- mob edit ---------------- */

    /** Folds an inspect snapshot into the mob-edit dialog (open it on first snapshot, refresh after). */
    void applyMobInspect(MobInspectSync sync) {
        if (!"OK".equals(sync.status)) {
            if (scriptEditorDialog != null && scriptEditorDialog.isOpen() && scriptEditorDialog.awaitingReply) {
                scriptEditorDialog.setRejection(sync.note != null ? sync.note : "Edit refused.");
                return;
            }
            notice = sync.note != null ? sync.note : "Inspect refused.";
            return;
        }
        if (scriptEditorDialog != null && scriptEditorDialog.isOpen() && scriptEditorDialog.awaitingReply) {
            // A confirmed inspect reply is taken as the answer to the pending script save.
            closeScriptEditor();
        }
        if (mobEditDialog != null) {
            mobEditDialog.refresh(sync.template, sync.live);
        } else {
            // pendingMobInspectRoomId is used only when the dialog is created; refreshes keep the
            // original room.
            mobEditDialog = new MobEditDialog(sync.template, sync.live, pendingMobInspectRoomId, connection::send);
        }
    }

    // -- sheet-edit dialog --

    /**
     * Caches an asset's original bytes, or marks them unavailable.
     */
    void applyAssetOriginalData(AssetOriginalData data) {
        if (data == null || data.assetId == null) {
            return;
        }
        // A reply marked available but carrying no data is treated as unavailable.
        if (data.available && data.data != null) {
            // Base64.getDecoder throws IllegalArgumentException on malformed input.
            assetOriginalBytes.put(data.assetId, Base64.getDecoder().decode(data.data));
            // A key-mode preview that was waiting on these bytes can now be built.
            invalidateSheetEditPreview();
        } else {
            // From here on, sheetEditRekeyDisabledReason reports re-key as unavailable for this
            // asset.
            assetOriginalUnavailable.add(data.assetId); // only erase works for this asset
        }
    }

    /**
     * A sheet re-key/erase landed: drop the picks, follow the new template and request the new asset.
     */
    void applySheetImageEditSync(SheetImageEditSync sync) {
        if (!"OK".equals(sync.status)) {
            notice = sync.note != null ? sync.note : "Sheet edit refused.";
            return;
        }
        resetSheetEditPicks(); // the applied edit is baked into the new asset
        // The new template is followed only while the overlay is showing one; the overlay is not
        // opened here.
        if (rawSheetTemplate != null) {
            rawSheetTemplate = sync.template;
        }
        if (mobEditDialog != null) {
            mobEditDialog.refresh(sync.template);
        }
        requestAsset(sync.assetId, false);
        notice = "Sheet edit applied.";
    }

    /**
     * The selected raw-sheet entry (null when none), derived from rawSheetTemplate and rawSheetSel.
     */
    private RawSheetEntries.Entry currentRawSheetEntry() {
        if (rawSheetTemplate == null) {
            return null;
        }
        List<RawSheetEntries.Entry> entries = RawSheetEntries.build(rawSheetTemplate);
        if (entries.isEmpty()) {
            return null;
        }
        // Clamps a stale selection, for example after a template swap removed entries. An index
        // past the end picks the last entry; a negative index picks the first.
        int idx = Math.max(0, Math.min(rawSheetSel, entries.size() - 1));
        return entries.get(idx);
    }

    /**
     * Requests an asset's original bytes once, unless they are cached or known to be unavailable.
     */
    private void requestAssetOriginalIfNeeded(String assetId) {
        if (assetId == null || assetOriginalBytes.containsKey(assetId) || assetOriginalUnavailable.contains(assetId)) {
            return;
        }
        // Set.add returns false for an id already requested, so only one fetch is sent per asset.
        if (assetOriginalRequested.add(assetId)) {
            connection.send(ClientCommand.fetchAssetOriginal(assetId));
        }
    }

    /**
     * Why re-key can't run for the asset, or null when its original bytes are cached. Erase doesn't
     * need the original bytes.
     */
    String sheetEditRekeyDisabledReason(String assetId) {
        if (assetId == null) {
            return "No sheet selected.";
        }
        if (assetOriginalBytes.containsKey(assetId)) {
            return null;
        }
        if (assetOriginalUnavailable.contains(assetId)) {
            return "No retained original for this asset -- re-key unavailable. Erase still works.";
        }
        return "Loading original bytes ...";
    }

    /**
     * A click on the sheet preview: adds the sampled key color (key mode) or queues an erase seed
     * (erase mode).
     */
    private void handleSheetEditPixelClick(int px, int py) {
        if (!sheetEditOpen) {
            return;
        }
        RawSheetEntries.Entry entry = currentRawSheetEntry();
        if (entry == null) {
            return;
        }
        if (sheetEditEraseMode) {
            // The seed limit is checked before decoding, so a click at the limit costs no image
            // decode.
            if (!SheetEditPreview.canAddEraseSeed(sheetEditErasePoints.size())) {
                notice = "Erase seeds are at the limit (32) -- apply or undo a seed to continue.";
                return;
            }
            // Erase seeds are placed on the current image, which is the image the erase edit runs
            // on.
            byte[] bytes = assetImageCache.load(entry.assetId);
            // Clicks outside the image are ignored.
            if (bytes != null && samplePixel(bytes, px, py) != null) {
                sheetEditErasePoints.add(new int[] {px, py});
                invalidateSheetEditPreview();
            }
            return;
        }
        // Key colors are sampled from the original bytes.
        byte[] original = assetOriginalBytes.get(entry.assetId);
        // Key colors come only from the original bytes, so key mode does nothing until they
        // arrive.
        if (original == null) {
            return; // original not cached yet (or unavailable)
        }
        int[] rgb = samplePixel(original, px, py);
        if (rgb == null) {
            return;
        }
        // An exact duplicate color is not added twice.
        for (int[] existing : sheetEditKeyColors) {
            if (existing[0] == rgb[0] && existing[1] == rgb[1] && existing[2] == rgb[2]) {
                return; // already keyed
            }
        }
        sheetEditKeyColors.add(rgb);
        invalidateSheetEditPreview();
    }

    /**
     * Reads one pixel's {r,g,b} from encoded image bytes, or null when out of bounds.
     */
    private static int[] samplePixel(byte[] bytes, int x, int y) {
        // Each click decodes the whole image. The finally block frees the native pixmap even on
        // the out-of-bounds return.
        Pixmap pm = new Pixmap(bytes, 0, bytes.length);
        try {
            if (x < 0 || x >= pm.getWidth() || y < 0 || y >= pm.getHeight()) {
                return null;
            }
            int argb = SheetEditPreview.rgba8888ToArgb(pm.getPixel(x, y));
            // For example, ARGB 0xFF336699 gives {0x33, 0x66, 0x99}.
            return new int[] {(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF};
        } finally {
            pm.dispose();
        }
    }

    /** Removes one picked key color. */
    private void removeSheetEditColor(int index) {
        // Out-of-range indices are ignored.
        if (index >= 0 && index < sheetEditKeyColors.size()) {
            sheetEditKeyColors.remove(index);
            invalidateSheetEditPreview();
        }
    }

    /** Switches between key mode and erase mode. */
    private void toggleSheetEditMode() {
        sheetEditEraseMode = !sheetEditEraseMode;
        invalidateSheetEditPreview();
    }

    /** Steps the re-key tolerance by 5 per step. */
    private void adjustSheetEditTolerance(int steps) {
        // For example, 90 plus 2 steps gives 100, and the result is clamped to 0..442.
        sheetEditTolerance = clampSheetEditTolerance(sheetEditTolerance + steps * 5);
        invalidateSheetEditPreview();
    }

    /** Steps the re-key fringe tolerance by 5 per step. */
    private void adjustSheetEditFringeTolerance(int steps) {
        sheetEditFringeTolerance = clampSheetEditTolerance(sheetEditFringeTolerance + steps * 5);
        invalidateSheetEditPreview();
    }

    /** Steps the re-key fringe dilation passes, clamped to 0..8. */
    private void adjustSheetEditFringeDilation(int steps) {
        sheetEditFringeDilationPasses = Math.max(0,
                Math.min(8, sheetEditFringeDilationPasses + steps));
        invalidateSheetEditPreview();
    }

    private void adjustSheetEditEraseTolerance(int steps) {
        sheetEditEraseTolerance = clampSheetEditTolerance(sheetEditEraseTolerance + steps * 5);
        invalidateSheetEditPreview();
    }

    /** Clamps a tolerance to 0..442, the largest distance between two RGB colors. */
    private static int clampSheetEditTolerance(int v) {
        // The largest RGB distance is 255 times sqrt(3), about 441.7, rounded up to 442.
        return Math.max(0, Math.min(442, v));
    }

    /** Drops the last queued erase seed. */
    private void undoSheetEditSeed() {
        if (!sheetEditErasePoints.isEmpty()) {
            // Seeds are undone last-in, first-out.
            sheetEditErasePoints.remove(sheetEditErasePoints.size() - 1);
            invalidateSheetEditPreview();
        }
    }

    /** Builds the re-key ops from the picked colors and sends them. */
    private void applySheetEditRekey() {
        RawSheetEntries.Entry entry = currentRawSheetEntry();
        // Re-key needs at least one key color and cached original bytes.
        if (entry == null || sheetEditKeyColors.isEmpty()
                || sheetEditRekeyDisabledReason(entry.assetId) != null) {
            return; // no entry, no keys picked, or no original bytes
        }
        List<String> hex = new ArrayList<>();
        for (int[] rgb : sheetEditKeyColors) {
            hex.add(SheetEditPreview.toHex(rgb[0], rgb[1], rgb[2]));
        }
        List<SheetEditOp> ops = SheetEditPreview.rekeyOps(hex, sheetEditTolerance, sheetEditFringeTolerance,
                sheetEditFringeDilationPasses);
        sendSheetEditOps(entry, ops);
    }

    /** Builds the erase ops from the queued seeds and sends them. */
    private void applySheetEditErase() {
        RawSheetEntries.Entry entry = currentRawSheetEntry();
        if (entry == null || sheetEditErasePoints.isEmpty()) {
            return;
        }
        List<SheetEditOp.Point> points = new ArrayList<>();
        for (int[] p : sheetEditErasePoints) {
            points.add(new SheetEditOp.Point(p[0], p[1]));
        }
        List<SheetEditOp> ops = SheetEditPreview.eraseOps(points, sheetEditEraseTolerance);
        sendSheetEditOps(entry, ops);
    }

    private void sendSheetEditOps(RawSheetEntries.Entry entry, List<SheetEditOp> ops) {
        // Without a template slug or a current room, the edit is dropped silently.
        if (rawSheetTemplate == null || rawSheetTemplate.slug == null || currentRoomId == null) {
            return;
        }
        String artField = SheetEditPreview.artFieldFor(entry.kind);
        connection.send(ClientCommand.editAssetImage(
                currentRoomId, rawSheetTemplate.slug, entry.assetId, artField, entry.activityKey, ops));
        notice = "Applying sheet edit ...";
    }

    /**
     * Clears the picked key colors and erase seeds.
     */
    private void resetSheetEditPicks() {
        sheetEditKeyColors.clear();
        sheetEditErasePoints.clear();
        invalidateSheetEditPreview();
    }

    /** Closes the dialog state, restores the default tolerances and drops the preview. */
    private void resetSheetEditState() {
        // These defaults must match the field initializers.
        sheetEditOpen = false;
        sheetEditEraseMode = false;
        sheetEditTolerance = 90;
        sheetEditFringeTolerance = 120;
        sheetEditFringeDilationPasses = 2;
        sheetEditEraseTolerance = 32;
        resetSheetEditPicks();
        // The texture is freed here, and the overlay drops its reference so it never draws a
        // disposed texture.
        clearSheetEditPreviewTexture();
        if (rawSheetOverlay != null) {
            rawSheetOverlay.setPreviewTexture(null);
        }
    }

    /**
     * Marks the preview stale so {@link #updateSheetEditPreview} rebuilds it.
     */
    private void invalidateSheetEditPreview() {
        sheetEditPreviewDirty = true;
    }

    /**
     * Rebuilds the preview texture when stale: erase mode masks the current image, key mode the
     * original bytes.
     */
    private void updateSheetEditPreview(RawSheetEntries.Entry entry) {
        // A closed dialog or missing entry frees the texture instead of keeping it cached.
        if (!sheetEditOpen || entry == null) {
            clearSheetEditPreviewTexture();
            return;
        }
        // The preview is rebuilt even when not marked dirty if the asset or the mode differs from
        // what the texture was built for.
        boolean sourceChanged = !entry.assetId.equals(sheetEditPreviewAssetId)
                || sheetEditEraseMode != sheetEditPreviewEraseMode;
        if (!sheetEditPreviewDirty && !sourceChanged) {
            return;
        }
        // Erase masks the current image; key mode masks the original bytes.
        byte[] src = sheetEditEraseMode ? assetImageCache.load(entry.assetId) : assetOriginalBytes.get(entry.assetId);
        if (src == null) {
            // Clearing marks the preview dirty, so a later call retries once the bytes arrive.
            clearSheetEditPreviewTexture();
            return;
        }
        Pixmap decoded = new Pixmap(src, 0, src.length);
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        // Holds one ARGB int per pixel in row-major order, at index y * w + x.
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = SheetEditPreview.rgba8888ToArgb(decoded.getPixel(x, y));
            }
        }
        decoded.dispose();
        boolean[] mask = sheetEditEraseMode
                ? SheetEditPreview.erasePreview(argb, w, h, sheetEditErasePoints, sheetEditEraseTolerance)
                : SheetEditPreview.keyMask(argb, w, h, sheetEditKeyColors, sheetEditTolerance,
                        sheetEditFringeTolerance, sheetEditFringeDilationPasses);
        int[] composed = SheetEditPreview.applyMask(argb, mask);
        // Write raw pixels without blending so transparent texels stay as composed.
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // With blending on, drawPixel would blend each texel over the pixmap's contents. With it
        // off, the composed alpha, including fully erased texels, is written as is.
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = composed[y * w + x];
                // Moves ARGB into RGBA8888 order: the left shift drops alpha and lifts RGB into
                // the top three bytes, then alpha goes into the low byte. For example, 0x80FF0000
                // (half-alpha red) becomes 0xFF000080.
                int rgba8888 = (rgb << 8) | ((rgb >>> 24) & 0xFF); // ARGB -> RGBA8888
                pm.drawPixel(x, y, rgba8888);
            }
        }
        // The old texture is disposed before it is replaced, which frees its GPU memory.
        disposeTexture(sheetEditPreviewTexture);
        sheetEditPreviewTexture = new Texture(pm);
        pm.dispose();
        // These fields record what the texture was built for, so unchanged picks skip the rebuild.
        sheetEditPreviewAssetId = entry.assetId;
        sheetEditPreviewEraseMode = sheetEditEraseMode;
        sheetEditPreviewDirty = false;
    }

    /**
     * Drops the preview texture.
     */
    private void clearSheetEditPreviewTexture() {
        disposeTexture(sheetEditPreviewTexture);
        sheetEditPreviewTexture = null;
        sheetEditPreviewAssetId = null;
        // Marked dirty so the next open rebuilds from scratch.
        sheetEditPreviewDirty = true;
    }

    /* ---------------- occupants ---------------- */

    /**
     * Applies occupant updates: a batch of entries (cross-room moves are animated) or a single edit reply.
     */
    private void applyOccupantSync(OccupantSync sync) {
        if (sync.updates != null) {
            // Pairs are found before any mutation, while the source slots and cached occupants
            // still describe the old positions.
            List<OccupantMoveAnim.CrossRoomPair> pairs = OccupantMoveAnim.detectCrossRoomPairs(sync.updates);
            // Capture source positions before the rebuild moves the slots.
            Map<String, float[]> fromPos = new HashMap<>();
            Map<String, OccupantView> fromOcc = new HashMap<>();
            for (OccupantMoveAnim.CrossRoomPair pair : pairs) {
                // This prefers the live animation position, so an occupant moved again mid-slide
                // starts from where it is drawn, not from its old slot.
                float[] pos = occupantWorldPos(pair.instanceId);
                if (pos != null) {
                    fromPos.put(pair.instanceId, pos);
                }
                OccupantView prev = findCachedOccupant(pair.instanceId);
                if (prev != null) {
                    fromOcc.put(pair.instanceId, prev);
                }
            }
            boolean changed = false;
            for (OccupantSync.Entry e : sync.updates) {
                // The |= keeps the mutation call on the right, so every entry is applied even
                // after one has already reported a change. An || would skip the remaining entries.
                changed |= applyOccupantMutation(e.roomId, e.occupantRef, e.removed, e.occupant);
            }
            // One rebuild covers the whole batch, no matter how many entries changed.
            if (changed && currentRoomId != null) {
                rebuildNeighborhood(currentRoomId);
            }
            // Start the moves after all mutations are applied.
            for (OccupantMoveAnim.CrossRoomPair pair : pairs) {
                // This runs after the rebuild, so occupantSlotWorldPos now finds the destination
                // slots.
                startOccupantMove(pair, fromPos.get(pair.instanceId), fromOcc.get(pair.instanceId));
            }
            if (!pairs.isEmpty()) {
                updateSameTilePush(); // moves can bring two occupants onto one tile
            }
            return;
        }
        if (!"OK".equals(sync.status)) {
            notice = sync.note != null ? sync.note : "Occupant edit refused.";
            return;
        }
        if (applyOccupantMutation(sync.roomId, sync.occupantRef, sync.removed, sync.occupant) && currentRoomId != null) {
            rebuildNeighborhood(currentRoomId);
        }
    }

    private boolean applyOccupantMutation(String roomId, String occupantRef, boolean removed, OccupantView occupant) {
        RoomView rv = roomId != null ? worldRooms.get(roomId) : null;
        if (rv == null || rv.occupants == null || occupantRef == null) {
            // Returning false tells the caller nothing changed, so it skips the rebuild.
            return false; // room not cached
        }
        // The ref may match either the asset id or the instance id. Every matching entry is
        // removed, so an edit replaces the occupant instead of duplicating it.
        rv.occupants.removeIf(o -> occupantRef.equals(o.assetId) || occupantRef.equals(o.instanceId));
        // A removal, or an entry without an occupant, only drops the matches.
        if (!removed && occupant != null) {
            rv.occupants.add(occupant);
            // A new or changed occupant may reference imagery not loaded yet.
            if (occupant.assetId != null) {
                requestAsset(occupant.assetId, false);
            }
            if (occupant.fallbackAssetId != null) {
                requestAsset(occupant.fallbackAssetId, false);
            }
            if (occupant.sheetAssetId != null) {
                requestAsset(occupant.sheetAssetId, false);
            }
            if (occupant.activitySheetAssetId != null) {
                requestAsset(occupant.activitySheetAssetId, false);
            }
            if (occupant.baseSheetAssetId != null) {
                requestAsset(occupant.baseSheetAssetId, false);
            }
            if (occupant.activityAssets != null) {
                for (String poseAssetId : occupant.activityAssets.values()) {
                    requestAsset(poseAssetId, false);
                }
            }
        }
        return true;
    }

    /**
     * Starts a move animation between an occupant's old and new positions. A missing end falls back to
     * a room edge; when the destination isn't rendered, a ghost slides out toward the source room's edge.
     */
    private void startOccupantMove(OccupantMoveAnim.CrossRoomPair pair, float[] fromPos,
            OccupantView fromOcc) {
        if (pair == null || pair.instanceId == null) {
            return;
        }
        // A pair without an occupant falls back to the view captured before the mutations.
        OccupantView occ = pair.occupant != null ? pair.occupant : fromOcc;
        float[] toPos = occupantSlotWorldPos(pair.instanceId);
        if (toPos == null && occ != null) {
            toPos = worldPosForTile(pair.toRoomId, occ.tileX, occ.tileY);
        }
        float[] from = fromPos;
        Direction facing = occ != null ? occ.facing : null;
        boolean ghost = false;
        if (from == null && toPos != null) {
            // For a horizontal facing, the occupant enters from the opposite edge; an occupant
            // facing east walks in from the west. Otherwise no edge is given.
            Direction entry = facing != null && facing.isHorizontal() ? facing.opposite() : null;
            from = worldPosForRoomEdge(pair.toRoomId, entry);
            if (from == null) {
                return;
            }
        } else if (from != null && toPos == null) {
            // The destination isn't rendered, so the occupant slides toward the source room's edge
            // in its facing direction. A ghost slot stands in for the removed slot while it does.
            toPos = worldPosForRoomEdge(pair.fromRoomId, facing);
            ghost = true;
            if (toPos == null) {
                return;
            }
        } else if (from == null || toPos == null) {
            return;
        }
        float dist = (float) Math.hypot(toPos[0] - from[0], toPos[1] - from[1]);
        // Moves shorter than 0.05 world units snap instead of animating.
        if (dist < 0.05f) {
            return;
        }
        boolean walk = OccupantMoveAnim.hasWalkPose(occ);
        moveAnims.start(pair.instanceId, from[0], from[1], toPos[0], toPos[1], walk, facing, occ, ghost);
        // A ghost slot needs the occupant view to draw from, so none is added without one.
        if (ghost && occ != null) {
            addMoveGhost(occ, pair.fromRoomId, from[0], from[1]);
        }
    }

    /** Current world XZ for an animating occupant, falling back to its built slot. */
    private float[] occupantWorldPos(String instanceId) {
        if (instanceId == null) {
            return null;
        }
        OccupantMoveAnim.Move live = moveAnims.get(instanceId);
        if (live != null) {
            return new float[] {live.wx(), live.wz()};
        }
        return occupantSlotWorldPos(instanceId);
    }

    private float[] occupantSlotWorldPos(String instanceId) {
        if (instanceId == null) {
            return null;
        }
        for (OccupantSlot slot : occupantSlots) {
            if (instanceId.equals(slot.editable.occ.instanceId)) {
                return new float[] {slot.baseWx, slot.baseWz};
            }
        }
        // Ghost slots count too, so a second move during a slide-out starts from the ghost.
        OccupantSlot ghost = moveGhostSlots.get(instanceId);
        if (ghost != null) {
            return new float[] {ghost.baseWx, ghost.baseWz};
        }
        return null;
    }

    private OccupantView findCachedOccupant(String instanceId) {
        if (instanceId == null) {
            return null;
        }
        for (OccupantSlot slot : occupantSlots) {
            if (instanceId.equals(slot.editable.occ.instanceId)) {
                return slot.editable.occ;
            }
        }
        // This falls back to the cached rooms for occupants that have no built slot.
        for (RoomView rv : worldRooms.values()) {
            if (rv.occupants == null) {
                continue;
            }
            for (OccupantView o : rv.occupants) {
                if (instanceId.equals(o.instanceId)) {
                    return o;
                }
            }
        }
        return null;
    }

    /** World XZ of a tile's center in a placed room, or null when the room isn't placed. */
    private float[] worldPosForTile(String roomId, int tileX, int tileY) {
        if (roomId == null || !isPlaced(roomId)) {
            return null;
        }
        int[] off = placementOffset(lastPlacements, roomId);
        // This is the tile centre, hence the +0.5. Tile rows grow toward -Z. With offset (2,3),
        // tile (1,0) and zero view offsets, the result is wx 3.5, wz -3.5.
        float wx = (off[0] + tileX + 0.5f) * 1.0f + offsetX;
        float wz = -((off[1] + tileY + 0.5f) * 1.0f) + offsetZ;
        return new float[] {wx, wz};
    }

    /**
     * A drawn occupant: its decal, nameplate and editable copy, anchored at a tile with a base world
     * position.
     */
    private static final class OccupantSlot {
        final Decal decal;
        final Nameplate nameplate;
        final EditableOccupant editable;
        final String roomId;
        final int tileX;
        final int tileY;
        final float baseWx, baseWz;
        /**
         * Not final, unlike the other fields, so the facing frame can change without rebuilding
         * the slot.
         */
        OccupantFacingFrame.Pick facingPick;

        OccupantSlot(Decal decal, Nameplate nameplate, EditableOccupant editable, String roomId, int tileX, int tileY, float baseWx, float baseWz, OccupantFacingFrame.Pick facingPick) {
            this.decal = decal;
            this.nameplate = nameplate;
            this.editable = editable;
            this.roomId = roomId;
            this.tileX = tileX;
            this.tileY = tileY;
            this.baseWx = baseWx;
            this.baseWz = baseWz;
            this.facingPick = facingPick;
        }
    }
}
