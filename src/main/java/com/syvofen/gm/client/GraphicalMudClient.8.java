package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.client.audio.SongCache;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.AdminSync;
import com.syvofen.gm.common.protocol.AssetData;
import com.syvofen.gm.common.protocol.AssetSync;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.DoorSync;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.SongData;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.protocol.WhereEntry;
import com.syvofen.gm.common.protocol.WhereSync;
import com.syvofen.gm.common.protocol.WhoEntry;
import com.syvofen.gm.common.protocol.WhoSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.RoomVisibility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Client state fed by server pushes: streamed rooms, doors, asset textures and region tables, the
 * area song, and the menu panels. Each apply method folds one kind of push into that state.
 */
public class GraphicalMudClient extends ApplicationAdapter {

    /** Replay driver; non-null while a recording drives the client. */
    private ReplayDriver replayDriver;

    /** Latest notice message for the player. */
    String notice = "";

    /** Whether a carried light source is lit. */
    private boolean litTorch;

    /**
     * Catalog slug of the light source currently producing the glow. Retargeted
     * on each inventory refresh while lit.
     */
    private String litItemSlug;

    /** The player's ability kit, refreshed from each {@link AbilityKitSync}. Empty until the first sync. */
    List<AbilityKitSync.AbilityView> abilityKit = new ArrayList<>();

    private QuestSync questJournal;

    /** Seconds remaining on the quest toast, or 0 when none. */
    private float questToastTtl;

    /** Text of the active quest toast. */
    private String questToastText = "";
    ServerConnection connection;

    /** All door leaves in the room's neighborhood. */
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();

    /** Loaded asset textures, keyed by assetId. */
    final Map<String, Texture> assetTextures = new HashMap<>();

    /**
     * Skybox panoramas, keyed by assetId. Kept separate from {@link #assetTextures}
     * because they wrap horizontally with REPEAT.
     */
    private final Map<String, Texture> skyboxTextures = new HashMap<>();

    /** Media type the server served for each fetched asset, keyed by assetId. */
    final Map<String, String> assetMimeTypes = new HashMap<>();

    /** Character sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> sheetRegions = new HashMap<>();

    /** Mirrored character sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> sheetRegionsMirrored = new HashMap<>();

    /** Activity-pose sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> activityRegions = new HashMap<>();

    /** Base walk-sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> baseSheetRegions = new HashMap<>();

    /** Mirrored base walk-sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> baseSheetRegionsMirrored = new HashMap<>();

    /** Single pose regions, keyed by assetId. */
    final Map<String, TextureRegion> poseRegions = new HashMap<>();

    /** Per-asset cell bounds that travel with fetched sprites, keyed by assetId. */
    final Map<String, CellBoundsOverride> cellBoundsOverrides = new HashMap<>();

    /** AssetIds known to be skybox backdrops (so applyAssetBytes knows
     * which map to store them in). */
    private final Set<String> skyboxAssetIds = new HashSet<>();

    /** AssetIds we've already asked the server for this session, so we don't
     * ask again while a response is in flight or unavailable. */
    private final Set<String> requestedAssets = new HashSet<>();

    /** Persistent client-side cache of fetched asset bytes, keyed by assetId. */
    AssetImageCache assetImageCache = new AssetImageCache();

    /** Local cache of area songs. */
    private final SongCache songCache = new SongCache();

    /** Hash of the song the area plays now. */
    private String currentSongHash;

    /** Local bytes of {@link #currentSongHash} once fetched, else null. */
    private byte[] currentSongBytes;

    /** Latest snapshot of the other players present in the room. */
    private List<PlayerView> otherPlayers = Collections.emptyList();

    /** The room view for the room the player currently stands in. */
    private RoomView currentRoom;

    /** Every room streamed to this client, keyed by roomId. */
    final Map<String, RoomView> worldRooms = new HashMap<>();

    /** The room the player currently stands in (null until the first RoomView). */
    String currentRoomId;

    /** The area slug the player currently stands in. */
    String currentAreaSlug;

    /** Cached global and per-area default art styles; {@link DefaultArtMenu} reads it. */
    final DefaultArtCache defaultArtCache = new DefaultArtCache();

    // ─── Server-driven menu panels & info screens ─────────────────────────
    private int menuSelIndex;
    private ShopListSync shopPanel;
    private TrainListSync trainPanel;
    private CorpseSync lootPanel;
    private QuestOfferSync questPanel;
    private InventorySync inventoryPanel;
    /** The most recent inventory received, whether or not the panel is open. */
    private InventorySync lastInventory;
    private boolean awaitingInventoryOpen;
    SessionListSync accountPanel;
    private boolean awaitingAccountOpen;
    AppearancePanel.Phase appearancePhase;
    String appearanceNote;
    String appearanceAssetId;
    /** Kind of the asset behind the current {@link #appearancePhase}. */
    String appearanceKind;
    /** True while an appearance generation result is awaited. */
    boolean appearanceAwaiting;
    private String textMenuTitle;
    private List<String> textMenuLines = List.of();

    /** Skybox adjust mode: rotate and shift the room's skybox to line it up. */
    private boolean skyAdjust;
    private String skyAdjustRoomId;
    /** Whether the adjust session saves per-area (true) or per-room (false). */
    private boolean skyAdjustAreaScope;
    private float skyAdjustRotation;
    private float skyAdjustYShift;
    /** Defers the adjust session until the requested skybox arrives; opened in {@link #applySkybox}. */
    private boolean pendingSkyAdjust;
    /** Scope to apply when the deferred open lands in {@link #applySkybox}. */
    private boolean pendingSkyAdjustAreaScope;
    /** True while a skybox-adjust drag is in progress. */
    private boolean skyDragging;

    /** The music director; null when none is set up. */
    private MusicDirector musicDirector;

    /** File holding the limbo reattach token. */
    Path limboTokenFile;

    /** Current exterior placements, kept so door changes can recompute visibility. */
    private List<PlacedRoom> lastPlacements = Collections.emptyList();

    /** The visible-room id set from the last layout. */
    private Set<String> visibleRoomIds = Collections.emptySet();

    /**
     * Writes the token to limboTokenFile, creating parent directories first. A null or blank token
     * is ignored, so a stored token is never overwritten with an empty one.
     */
    void saveLimboToken(String token) {
        if (replayDriver != null) {
            return; // replay runs must not touch the stored token
        }
        if (token == null || token.isBlank()) {
            return;
        }
        try {
            Path parent = limboTokenFile.getParent();
            if (parent != null) {
                java.nio.file.Files.createDirectories(parent);
            }
            java.nio.file.Files.writeString(limboTokenFile, token);
        } catch (java.io.IOException e) {
            // not fatal: the token just isn't persisted
        }
    }

    /**
     * Returns the stripped token, or null when replaying, when the path is not a regular file,
     * when it holds only whitespace, or when reading fails.
     */
    String loadLimboToken() {
        if (replayDriver != null) {
            return null; // replay runs never reuse a stored token
        }
        try {
            if (!java.nio.file.Files.isRegularFile(limboTokenFile)) {
                return null;
            }
            String t = java.nio.file.Files.readString(limboTokenFile).strip();
            return t.isBlank() ? null : t;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Ignores syncs whose room is not streamed or whose direction names no Direction constant.
     * Exit state and leaf targets are updated before visibility is recomputed, because
     * RoomVisibility reads the same room views through worldRooms.
     */
    private void applyDoorSync(DoorSync sync) {
        if (sync == null || sync.roomId == null || sync.dir == null) {
            return;
        }
        RoomView rv = worldRooms.get(sync.roomId);
        if (rv == null) {
            return;
        }
        Direction dir;
        try {
            dir = Direction.valueOf(sync.dir);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Update the matching exit's door state on the map.
        for (com.syvofen.gm.common.protocol.ExitView ev : rv.exits) {
            // Only the first exit with this side and offset is changed. hasDoor is forced true, so
            // an exit first seen without a door now has one.
            if (ev.side == dir && ev.offset == sync.offset) {
                ev.closed = sync.closed;
                ev.hasDoor = true;
                break;
            }
        }
        if (sync.roomId.equals(currentRoomId)) {
            currentRoom = rv;
        }
        // Retarget the swing angle of every leaf on this room's door.
        for (DoorLeaf leaf : doorLeaves) {
            if (sync.roomId.equals(leaf.roomId)
                    && leaf.side == dir
                    && leaf.offset == sync.offset) {
                // Only the target angle changes; the leaf's current angle is left as it is.
                leaf.targetAngle = sync.closed ? leaf.closedAngle : leaf.openAngle;
            }
        }
        playDoorSfx(sync);
        visibleRoomIds = RoomVisibility.visibleRooms(
                lastPlacements, worldRooms::get, currentRoomId);
    }

    /**
     * The outcomes exclude each other and are checked in order. A room form with status OK opens
     * the editor. A menu title replaces the text menu. Otherwise each line is echoed to chat, red
     * when REJECTED and gold otherwise, followed by each warning prefixed with "  ! ".
     */
    void applyAdminResult(AdminSync sync) {
        // The server handed back a room form payload: open the editor.
        if (sync.roomForm != null && "OK".equals(sync.status)) {
            openRoomTextForm(sync.roomForm);
            return;
        }
        if (sync.menuTitle != null) {
            textMenuTitle = sync.menuTitle;
            // Copied so the menu does not share the sync's list.
            textMenuLines = new ArrayList<>(sync.lines);
            return;
        }
        // Fold any default-art table render into the cache before echoing the lines.
        if (!"REJECTED".equals(sync.status) && sync.lines != null) {
            applyDefaultArtAdminTableLines(sync.lines);
        }
        boolean rejected = "REJECTED".equals(sync.status);
        Color color = rejected
                ? new Color(1.0f, 0.50f, 0.45f, 1.0f)   // muted red
                : new Color(0.95f, 0.85f, 0.50f, 1.0f); // muted gold
        for (String line : sync.lines) {
            pushChatLine(line, color);
        }
        Color warn = new Color(1.0f, 0.70f, 0.30f, 1.0f);
        for (String warning : sync.warnings) {
            pushChatLine("  ! " + warning, warn);
        }
    }

    /**
     * Folds an admin table render into the default-art cache: the global block
     * always, the area block when it is for the current area (or none is known).
     */
    void applyDefaultArtAdminTableLines(List<String> lines) {
        Map<String, String> global = new LinkedHashMap<>();
        Map<String, String> area = new LinkedHashMap<>();
        // A one-element array used as an out-parameter for the parsed area slug.
        String[] areaSlug = new String[1];
        if (!DefaultArtMenu.parseAdminTableLines(lines, global, area, areaSlug)) {
            return; // not a table render
        }
        defaultArtCache.setGlobal(global);
        // The global block is always stored. The area block is stored only when its slug matches
        // the current area, or when no area is known yet.
        if (areaSlug[0] != null
                && (currentAreaSlug == null || currentAreaSlug.equals(areaSlug[0]))) {
            defaultArtCache.setArea(areaSlug[0], area);
        }
        refreshDefaultArtMenuIfOpen();
    }

    void applyWho(WhoSync sync) {
        Color color = new Color(0.70f, 0.85f, 0.95f, 1.0f);
        if (sync.entries.isEmpty()) {
            pushChatLine("No one else is online.", color);
            return;
        }
        pushChatLine("Online (" + sync.entries.size() + "):", color);
        for (WhoEntry e : sync.entries) {
            pushChatLine("  " + e.name + " — level " + e.level + " "
                    + titleCase(e.race.name()) + " " + titleCase(e.charClass.name())
                    + " — " + e.areaName, color);
        }
    }

    void applyWhere(WhereSync sync) {
        Color color = new Color(0.70f, 0.85f, 0.95f, 1.0f);
        if (sync.entries == null || sync.entries.isEmpty()) {
            pushChatLine("No players are in the world.", color);
            return;
        }
        pushChatLine("Players in the world (" + sync.entries.size() + "):", color);
        for (WhereEntry e : sync.entries) {
            String suffix = (e.roomId != null && !e.roomId.isBlank()) ? " [" + e.roomId + "]" : "";
            pushChatLine("  " + e.name + " — " + e.roomName + suffix, color);
        }
    }

    void applyShopList(ShopListSync sync) {
        // The first sync on a closed panel starts the cursor at 0. A refresh of an open panel
        // keeps the cursor where it was.
        if (shopPanel == null) menuSelIndex = 0;
        shopPanel = sync;
    }

    void applyTrainList(TrainListSync sync) {
        if (trainPanel == null) menuSelIndex = 0;
        trainPanel = sync;
    }

    void applyCorpseSync(CorpseSync sync) {
        // An empty corpse closes the loot panel rather than showing an empty list.
        if (sync.items.isEmpty()) {
            lootPanel = null;
            return;
        }
        if (lootPanel == null) menuSelIndex = 0;
        lootPanel = sync;
    }

    /** Test hook — current loot panel. */
    CorpseSync lootPanelForTest() {
        return lootPanel;
    }

    void applyQuestOffer(QuestOfferSync sync) {
        if (questPanel == null) menuSelIndex = 0;
        questPanel = sync;
    }

    void applyInventory(InventorySync sync) {
        // Recorded on every sync, panel open or not, so light tracking and later opens see the
        // latest state.
        lastInventory = sync;
        // While lit, keep the glow on the light currently held.
        if (litTorch) {
            String holdLight = LightSourceSelection.holdSlotLightSlug(sync);
            // With no light in the hold slot, the previous slug is kept.
            if (holdLight != null) {
                litItemSlug = holdLight;
            }
        }
        // Only show the panel when it was requested or is already open.
        if (inventoryPanel == null && !awaitingInventoryOpen) return;
        if (inventoryPanel == null) menuSelIndex = 0;  // new session
        // Cleared so the next unsolicited sync does not open the panel.
        awaitingInventoryOpen = false;
        inventoryPanel = sync;
    }

    /** Test hook — current inventory panel. */
    InventorySync inventoryPanelForTest() {
        return inventoryPanel;
    }

    /** Test hook — set the current room id without a full {@link RoomView}. */
    void setCurrentRoomIdForTest(String roomId) {
        this.currentRoomId = roomId;
    }

    /** Test hook — set the other-players snapshot directly. */
    void setOtherPlayersForTest(List<PlayerView> players) {
        this.otherPlayers = players;
    }

    void applyAccountSessions(SessionListSync sync) {
        // Only show the panel when it was requested or is already open.
        if (accountPanel == null && !awaitingAccountOpen) return;
        if (accountPanel == null) menuSelIndex = 0;  // new session
        // Cleared so the next unsolicited session list does not open the panel.
        awaitingAccountOpen = false;
        accountPanel = sync;
    }

    void applyAbilityKit(AbilityKitSync sync) {
        // A null sync or a null list gives a fresh empty kit. Otherwise the sync's own list is
        // kept, not copied.
        this.abilityKit = (sync == null || sync.abilities == null)
                ? new ArrayList<>() : sync.abilities;
    }

    void applyQuestSync(QuestSync sync) {
        // The diff must run before questJournal is replaced, since it compares the old journal
        // with the new one. A null result leaves any running toast alone; a new one runs for 3
        // seconds.
        String toast = QuestToast.diff(questJournal, sync);
        if (toast != null) {
            questToastTtl = 3f;
            questToastText = toast;
        }
        questJournal = sync;
    }

    /**
     * Capitalizes each underscore-separated word; for example, "HIGH_ELF" becomes "High Elf". The
     * first letter is kept as given, and the rest is lowercased with Locale.ROOT, so the result
     * does not vary with the platform locale.
     */
    private static String titleCase(String enumName) {
        StringBuilder sb = new StringBuilder();
        for (String word : enumName.split("_")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /**
     * Checks run in this order: appearance replies, then approval, then skyboxes, then placements.
     * A placement for an unknown room is dropped.
     */
    private void applyAsset(AssetSync sync) {
        if (applyAppearanceAsset(sync)) {
            return; // an appearance result, handled there
        }
        // A rejected asset is never slotted, whatever its kind.
        if (!isAssetApproved(sync)) {
            notice = sync.note != null ? sync.note : "Asset rejected.";
            return;
        }
        if (sync.note != null) {
            notice = sync.note;
        }
        if ("skybox".equals(sync.kind)) {
            applySkybox(sync);
            return;
        }
        if (sync.roomId != null && sync.placement != null) {
            RoomView rv = worldRooms.get(sync.roomId);
            if (rv == null) {
                return;
            }
            // After a placement is added, the neighborhood is rebuilt around the current room, not
            // the room that changed.
            rv.occupants.add(sync.placement);
            if (currentRoomId != null) {
                rebuildNeighborhood(currentRoomId);
            }
        }
    }

    /**
     * Consumes {@code sync} when it answers a pending appearance request and
     * returns true, so {@link #applyAsset} stops there; builder pushes and
     * unsolicited syncs return false.
     */
    boolean applyAppearanceAsset(AssetSync sync) {
        if (sync != null && appearanceAwaiting) {
            if (isBuilderAssetSync(sync)) {
                // A builder push that arrives while an appearance result is awaited returns false.
                // That lets applyAsset still slot it, and the flag stays set for the real
                // appearance reply.
                return false; // leave appearanceAwaiting armed
            }
            appearanceAwaiting = false;
            // No appearance flow open: only surface the note.
            if (appearancePhase == null) {
                if (!isAssetApproved(sync)) {
                    notice = sync.note != null ? sync.note : "Appearance generation refused.";
                } else if (sync.note != null) {
                    notice = sync.note;
                }
                return true; // consumed — the flag was waiting on this push
            }
            appearanceKind = sync.kind;
            if (!isAssetApproved(sync)) {
                appearancePhase = AppearancePanel.Phase.REFUSED;
                appearanceNote = sync.note != null ? sync.note : "Appearance generation refused.";
                appearanceAssetId = sync.assetId;
                // A refused result still fetches its asset when the server returns an id.
                if (appearanceAssetId != null) {
                    requestAsset(appearanceAssetId, false);
                }
                notice = appearanceNote;
                return true;
            }
            appearancePhase = AppearancePanel.Phase.PREVIEW;
            appearanceNote = sync.note;
            appearanceAssetId = sync.assetId;
            if (sync.note != null) {
                notice = sync.note;
            }
            if (appearanceAssetId != null) {
                requestAsset(appearanceAssetId, false);
            }
            return true;
        }
        return false;
    }

    /**
     * True when {@code sync} is a builder push rather than an appearance one:
     * a skybox, or one carrying a room id or a placement.
     */
    static boolean isBuilderAssetSync(AssetSync sync) {
        if (sync == null) {
            return false;
        }
        if ("skybox".equals(sync.kind)) {
            return true;
        }
        return sync.roomId != null || sync.placement != null;
    }

    /**
     * Stores a generated skybox and its offsets on the room, re-runs layout, and
     * opens a pending adjust session for the current room.
     */
    private void applySkybox(AssetSync sync) {
        if (sync.roomId == null) {
            return;
        }
        RoomView rv = worldRooms.get(sync.roomId);
        if (rv == null) {
            return;
        }
        rv.skyboxAssetId = sync.assetId;
        rv.skyRotationDeg = sync.skyRotationDeg;
        rv.skyYShift = sync.skyYShift;
        if (currentRoomId != null) {
            rebuildNeighborhood(currentRoomId);
        }
        // The deferred adjust opens only for the room the player stands in. A skybox for any other
        // room leaves pendingSkyAdjust set.
        if (pendingSkyAdjust && sync.roomId.equals(currentRoomId)) {
            pendingSkyAdjust = false;
            openSkyAdjust(sync.roomId, pendingSkyAdjustAreaScope,
                    sync.skyRotationDeg, sync.skyYShift);
        }
    }

    /** Enters skybox-adjust mode for {@code roomId}, seeded from (rotation, yShift),
     * with saving scoped to the area or the room. Clears any leftover drag. */
    private void openSkyAdjust(String roomId, boolean areaScope, float rotation, float yShift) {
        skyAdjust = true;
        skyAdjustRoomId = roomId;
        skyAdjustAreaScope = areaScope;
        skyAdjustRotation = rotation;
        skyAdjustYShift = yShift;
        // Clears any drag left over from an earlier session, so it does not move the new one.
        skyDragging = false;
    }

    /** True when the room has a skybox that can be adjusted. */
    static boolean canReopenSkyAdjust(RoomView room) {
        return room != null && room.skyboxAssetId != null;
    }

    /** Re-opens skybox adjust, per room, for the room the player stands in,
     * seeded from its current offsets. Sets a notice when it has no skybox. */
    private void reopenSkyAdjust() {
        if (!canReopenSkyAdjust(currentRoom)) {
            notice = "This room has no skybox to adjust yet.";
            return;
        }
        // A reopened session always saves per room, never per area.
        openSkyAdjust(currentRoomId, false, currentRoom.skyRotationDeg, currentRoom.skyYShift);
    }

    void applyAssetData(AssetData data) {
        // An unavailable asset stays in requestedAssets, so requestAsset never asks for it again
        // this session.
        if (data == null || data.assetId == null || !data.available || data.data == null) {
            return; // asset bytes unavailable
        }
        byte[] bytes = Base64.getDecoder().decode(data.data);
        assetMimeTypes.put(data.assetId, data.mimeType);
        // Persist the bytes and their cell bounds before decoding.
        assetImageCache.save(data.assetId, bytes);
        assetImageCache.saveCellBounds(data.assetId, data.cellBounds);
        applyAssetBytes(data.assetId, bytes, data.cellBounds);
    }

    /** Points the current song at the area's {@code hash}: clears it for a null
     *  hash, uses cached bytes when present, and otherwise asks the server. */
    private void requestAreaSong(String areaSlug, String hash) {
        // A null hash clears both the hash and the bytes, so the area plays no song.
        if (hash == null) {
            currentSongHash = null;
            currentSongBytes = null;
            return;
        }
        // The same hash changes nothing and triggers no fetch.
        if (!songNeedsFetch(currentSongHash, hash)) {
            return; // already on this exact track
        }
        // Songs are cached by area and hash together, so the same hash in two areas gives two
        // entries.
        byte[] cached = songCache.load(areaSlug, hash);
        if (cached != null) {
            currentSongHash = hash;
            currentSongBytes = cached;
            return;
        }
        // The current song stays as it is until applySongData stores the reply.
        connection.send(ClientCommand.fetchSong(areaSlug));
    }

    /** Retargets the {@link MusicDirector} to the current song, if there is a director. */
    private void updateMusic() {
        if (musicDirector == null) {
            return;
        }
        musicDirector.retarget(currentSongHash, currentSongBytes);
    }

    /** Whether a SONG hash warrants a fetch: a real hash not already current.
     * Null means the area has no song, so there is nothing to fetch. */
    static boolean songNeedsFetch(String currentHash, String newHash) {
        // For example, ("a1", "a1") gives false and (null, "a1") gives true. A null new hash
        // always gives false.
        return newHash != null && !newHash.equals(currentHash);
    }

    /** Caches a fetched area song under (area, hash) and makes it current
     * (no-op if unavailable). */
    private void applySongData(SongData data) {
        // A reply that is unavailable, has no data or has no hash changes nothing.
        if (data == null || !data.available || data.data == null || data.hash == null) {
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(data.data);
        songCache.save(data.areaSlug, data.hash, bytes);
        currentSongHash = data.hash;
        currentSongBytes = bytes;
        updateMusic();
    }

    /** Decodes and stores asset bytes as a texture. Used by both the network
     * path and the cache restore. A non-skybox asset already loaded only gets
     * its cell bounds refreshed. */
    void applyAssetBytes(String assetId, byte[] bytes, CellBoundsOverride cellBounds) {
        // Skybox ids always decode again and replace the stored panorama. A non-skybox asset that
        // is already loaded skips decoding. This covers the usual pair: requestAsset applies
        // cached bytes, then the server reply arrives for the same id and only refreshes its cell
        // bounds here.
        boolean skybox = skyboxAssetIds.contains(assetId);
        if (!skybox && assetTextures.containsKey(assetId)) {
            applyCellBoundsOverride(assetId, cellBounds);
            return;
        }
        Texture tex = decodeTexture(bytes, skybox);
        if (skybox) {
            // Horizontal REPEAT so the panorama wraps; CLAMP vertically.
            tex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
            // put returns the texture previously stored under this id, which is disposed so its
            // GPU memory is released.
            disposeTexture(skyboxTextures.put(assetId, tex));
        } else {
            disposeTexture(assetTextures.put(assetId, tex));
            applyCellBoundsOverride(assetId, cellBounds);
            // Rebuild so occupants waiting on this asset pick it up.
            if (currentRoomId != null) {
                rebuildNeighborhood(currentRoomId);
            }
        }
    }

    /** Decodes bytes into a texture; a skybox first has its horizontal wrap
     * seam blended. */
    Texture decodeTexture(byte[] bytes, boolean skybox) {
        // Decodes the encoded image bytes into a Pixmap before any seam blending or upload.
        Pixmap pm = new Pixmap(bytes, 0, bytes.length);
        if (skybox) {
            blendSkyboxSeam(pm);
        }
        Texture tex = new Texture(pm);
        // The Texture keeps its own upload of the pixels, so the Pixmap can be freed right away.
        pm.dispose();
        return tex;
    }

    /** Drops every region table built for {@code assetId} so they rebuild, and
     * stores the new cell bounds; a null override reverts to the defaults. */
    private void applyCellBoundsOverride(String assetId, CellBoundsOverride cellBounds) {
        // All six region tables are dropped, so each one rebuilds against the new bounds on next
        // use.
        sheetRegions.remove(assetId);
        sheetRegionsMirrored.remove(assetId);
        activityRegions.remove(assetId);
        baseSheetRegions.remove(assetId);
        baseSheetRegionsMirrored.remove(assetId);
        poseRegions.remove(assetId);
        if (cellBounds != null) {
            cellBoundsOverrides.put(assetId, cellBounds);
        } else {
            cellBoundsOverrides.remove(assetId);
        }
    }

    private static void blendSkyboxSeam(Pixmap pm) {
        // Blend the left and right edge columns as a wrapping pair so the
        // panorama loops seamlessly.
        final int w = pm.getWidth();
        final int h = pm.getHeight();
        // Needs at least two columns to form a left/right pair, and at least one row.
        if (w < 2 || h < 1) {
            return;
        }
        final int blend = SkyboxSeam.blendWidthFor(w);
        // The buffer is row-major, so pixel (x, y) sits at index y * w + x. Only the blend-wide
        // column strip at each edge is filled and written back. For example, w = 100 and blend = 4
        // touch columns 0-3 and 96-99.
        final int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < blend; x++) {
                px[y * w + x] = pm.getPixel(x, y);
                px[y * w + (w - 1 - x)] = pm.getPixel(w - 1 - x, y);
            }
        }
        SkyboxSeam.makeHorizontallySeamless(px, w, h, blend);

        // Write back replacing pixels verbatim: blending must be off.
        pm.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < blend; x++) {
                pm.drawPixel(x, y, px[y * w + x]);
                pm.drawPixel(w - 1 - x, y, px[y * w + (w - 1 - x)]);
            }
        }
    }

    /** Asks the server for an asset the first time it becomes needed. On a
     * persistent-cache hit the cached bytes are applied at once and the asset
     * is still requested. No-op if the texture is loaded or already requested. */
    void requestAsset(String assetId, boolean skybox) {
        if (assetId == null) {
            return;
        }
        if (skybox) {
            // The id is marked before the loaded check and the early returns, so cached bytes and
            // later network bytes for it are both routed to skyboxTextures.
            skyboxAssetIds.add(assetId); // where the decoded bytes get stored
        }
        if (assetTextures.containsKey(assetId) || skyboxTextures.containsKey(assetId)) {
            return;
        }
        // add returns false when the id is already present, so each asset is requested at most
        // once per session.
        if (!requestedAssets.add(assetId)) {
            return; // a request is already in flight
        }
        byte[] cached = assetImageCache.load(assetId);
        if (cached != null) {
            applyAssetBytes(assetId, cached, assetImageCache.loadCellBounds(assetId));
            // The server is asked even on a cache hit. Its reply re-saves the bytes through
            // applyAssetData and, because the texture is now loaded, only replaces the cell
            // bounds.
            connection.send(ClientCommand.fetchAsset(assetId));
            return;
        }
        connection.send(ClientCommand.fetchAsset(assetId));
    }

    /** Requests every skybox and occupant image of the placed rooms that
     * hasn't been requested yet. */
    private void requestVisibleAssets() {
        for (PlacedRoom placed : lastPlacements) {
            RoomView rv = worldRooms.get(placed.roomId);
            if (rv == null) {
                continue;
            }
            if (rv.skyboxAssetId != null) {
                requestAsset(rv.skyboxAssetId, true);
            }
            if (rv.occupants != null) {
                for (OccupantView occ : rv.occupants) {
                    if (occ.assetId != null) {
                        requestAsset(occ.assetId, false);
                    }
                    if (occ.fallbackAssetId != null) {
                        requestAsset(occ.fallbackAssetId, false);
                    }
                    if (occ.sheetAssetId != null) {
                        requestAsset(occ.sheetAssetId, false);
                    }
                    if (occ.activitySheetAssetId != null) {
                        requestAsset(occ.activitySheetAssetId, false);
                    }
                    if (occ.baseSheetAssetId != null) {
                        requestAsset(occ.baseSheetAssetId, false);
                    }
                    // Activity-pose sheets: fetch each so it is ready when the pose activates.
                    if (occ.activityAssets != null) {
                        for (String poseAssetId : occ.activityAssets.values()) {
                            requestAsset(poseAssetId, false);
                        }
                    }
                }
            }
        }
    }

    private static void disposeTexture(Texture tex) {
        if (tex != null) {
            tex.dispose();
        }
    }

    /** Approved = safe to slot: the server's status is {@code APPROVED}. */
    private static boolean isAssetApproved(AssetSync sync) {
        // Any other status, null included, counts as not approved.
        return "APPROVED".equals(sync.status);
    }
}
