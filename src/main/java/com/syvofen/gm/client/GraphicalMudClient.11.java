package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Room;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

public class GraphicalMudClient extends ApplicationAdapter {
    /**
     * While true, the HUD layout edit toggle is ignored.
     */
    private boolean hudHidden;
    /** Whether the recall key is honoured; off by default. */
    private boolean recallEnabled = false;

    /** Gates the admin-only controls; false until the server says otherwise. */
    boolean isAdmin = false;
    /** Whether a text-entry prompt is capturing keystrokes. */
    boolean awaitingText;
    /** Set the frame a prompt closes so the same Enter can't also open the chat bar.
     *  Consumed by {@link #handleInput}. */
    boolean promptJustClosed;
    /** Status line shown to the player. */
    String notice = "";
    /** Whether the local player has a lit light source. */
    private boolean litTorch;

    /** The slug of the inventory item currently used as a light source, or null. */
    private String litItemSlug;

    /** The instance-id of the occupant the player last selected. */
    private String selectedTargetRef;

    /** Live per-occupant combat poses, ticked every frame. */
    private final OccupantCombatPose combatPoses = new OccupantCombatPose();

    /** Per-occupant movement animations, ticked every frame. */
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();

    /** Whether the chat input bar is open. */
    boolean chatActive;
    ServerConnection connection;
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();
    private TextEntryOverlay textEntryOverlay;
    private TextMenuOverlay textMenuOverlay;
    private HelpBrowserModel helpBrowser;
    /** The area-goto browser, non-null while open. */
    GotoBrowserModel gotoBrowser;
    /** The mob browser, non-null while open. */
    MobBrowserModel mobBrowser;
    /** The player picker, non-null while open. */
    PlayerPickerModel playerPicker;
    /** The area-group material picker, non-null while open. */
    AreaGroupMaterialPickerModel areaGroupMaterialPicker;
    private ChatHudPanel chatPanel;
    private HotbarHudPanel hotbarPanel;
    /** The quest log / journal HUD panel. */
    private QuestJournalHudPanel questJournalPanel;
    /** The compass HUD panel. */
    private CompassHudPanel compassPanel;
    /** The minimap HUD panel. */
    private MinimapHudPanel minimapPanel;

    /** Room definitions the server marked as client-cacheable; kept across area syncs.
     *  {@link #worldRooms} is this cache merged with the rooms streamed for the current area. */
    private final Map<String, RoomView> roomCache = new HashMap<>();

    /**
     * Rebuilt wholesale by mergeDefs, and door states are written into its exits in place.
     */
    final Map<String, RoomView> worldRooms = new HashMap<>();
    private boolean hasState;
    DefaultArtScreen defaultArtScreen;

    // ── Smooth movement: render pose + camera pitch (angles in DEGREES) ────────
    private Direction facing = Direction.NORTH;
    /** Interpolated actor pose toward {@link #targetX}/{@link #targetZ}/{@link #targetYaw}. */
    private float renderX;
    private float renderZ;
    private float renderYaw;
    private float targetX;
    private float targetZ;
    private float targetYaw;
    /** Up/down head tilt (pitch), clamped by {@link CameraPitch}. */
    private float pitchDeg;

    /**
     * While set, handleInput ignores menus and movement; waitTimer gives up after 1.5 s.
     */
    private boolean awaitingExit;
    private float waitTimer;

    /** Last direction blocked by a closed door, and how long ago; cleared after a few seconds. */
    private Direction lastBlockedDoorDir;
    /**
     * Seconds since lastBlockedDoorDir was set; past 5 the direction is cleared.
     */
    private float lastBlockedDoorDirAge;

    /** The room edit dialog, non-null while open. */
    private RoomEditDialog roomEditDialog;
    /** The mob authoring dialog, non-null while open. */
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;
    ScriptEditorDialog scriptEditorDialog;
    ArtGenDialog artGenDialog;
    RoomTextFormDialog roomTextFormDialog;

    /** Texture mode: face selection, then a material pick. */
    private boolean texMode;
    boolean texPicker;

    /** The open menu's selected row. */
    private int menuSelIndex;

    /** The occupant whose interact menu is open (right-clicked), or null. */
    private OccupantView occupantTarget;
    /** The occupant whose raw field sheet is shown, or null. */
    private OccupantView rawSheetOccupant;
    /** The mob template whose raw field sheet is shown, or null. */
    MobTemplateView rawSheetTemplate;
    /** The mob pinned open for the combat menu, or null. */
    private EditableOccupant combatMenuTarget;
    /** The fixture pinned open for the interact menu, or null. */
    private EditableOccupant interactMenuTarget;
    /** The open shop panel, or null. */
    private ShopListSync shopPanel;
    /** The open train panel, or null. */
    private TrainListSync trainPanel;
    /** The open loot panel for a corpse, or null. */
    private CorpseSync lootPanel;
    /** The open quest-offer panel, or null. */
    private QuestOfferSync questPanel;
    /** The open inventory panel, or null. */
    private InventorySync inventoryPanel;
    /** Slug of the item a give-recipient menu is open for, or null. */
    private String giveItemSlug;
    /** The most recent inventory payload received from the server, or null before the first one. */
    private InventorySync lastInventory;

    /** The character sheet dialog, or null. */
    CharacterSheetDialog characterSheetDialog;

    /** The account panel, or null while closed. */
    SessionListSync accountPanel;

    /** The appearance-editor phase, or null while closed. */
    AppearancePanel.Phase appearancePhase;
    boolean skyboxScopeMenu;

    /** Title of the open command-result menu, or null when closed. */
    private String textMenuTitle;

    /** The open admin picker: title (null when closed), rows, optional tooltips and the row action. */
    String adminPickerTitle;
    String[] adminPickerLines;
    private String[] adminPickerTooltips;
    private IntConsumer adminPickerOnSelect;
    private boolean skyAdjust;
    private boolean aggressiveMode;
    private EditableOccupant hoveredOccupant;
    private boolean hoveredIsMob;

    /** Tooltip hint line for the hovered occupant; null if no verbs. */
    private String hoverVerbHint;

    /** An occupant picked in the world, with its room and position. */
    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        final Vector3 pos;
        final Nameplate nameplate;

        /**
         * The position is copied into a new Vector3 owned by this occupant.
         */
        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ;
            this.roomId = roomId;
            pos = new Vector3(x, y, z);
            this.nameplate = nameplate;
        }
    }

    private MusicDirector musicDirector;
    /** Admin map view: tints each room by its teleport pick-colour. */
    private boolean mapPickView;

    HudLayout hud;

    /** Asks the server for the area atlas when an admin has the minimap open. */
    private void requestAreaAtlasIfMapOpen() {
        // Non-admins never ask, and admins ask only while the minimap window is visible.
        if (!isAdmin) return;
        HudWindow mapWin = hud.get("minimap");
        if (mapWin != null && mapWin.visible) connection.send(ClientCommand.areaAtlas());
    }

    /** The {@code [offsetX, offsetY]} of a room's entry in the placements list, or {@code [0,0]} if
     *  it isn't placed. */
    private static int[] placementOffset(List<PlacedRoom> placements, String roomId) {
        // The first matching placement wins. A room that isn't placed also returns [0, 0], so it
        // can't be told apart from one placed at the origin.
        for (PlacedRoom p : placements) if (roomId.equals(p.roomId)) return new int[] { p.offsetX, p.offsetY };
        return new int[] { 0, 0 };
    }

    /** The local grid coordinate of the centre of the given exit side; the room centre for a null
     *  or vertical side. */
    private static int[] sideCenter(Room r, Direction side) {
        // Integer division picks the centre cell. Width 5 gives cx 2 and mx 4; an even width 4
        // gives cx 2, the upper of the two middle cells. Diagonals map to corners, and UP/DOWN
        // fall to the default centre.
        int cx = r.width / 2, cy = r.length / 2;
        int mx = r.width - 1, my = r.length - 1;
        if (side == null) return new int[] { cx, cy };
        switch (side) {
            case NORTH:     return new int[] { cx, my };
            case SOUTH:     return new int[] { cx, 0 };
            case EAST:      return new int[] { mx, cy };
            case WEST:      return new int[] { 0, cy };
            case NORTHEAST: return new int[] { mx, my };
            case NORTHWEST: return new int[] { 0, my };
            case SOUTHEAST: return new int[] { mx, 0 };
            case SOUTHWEST: return new int[] { 0, 0 };
            default:        return new int[] { cx, cy };
        }
    }

    /** Rebuild {@link #worldRooms} from the cached definitions plus the non-cacheable rooms just
     *  received. Cacheable rooms in {@code defs} overwrite their cache entries first. */
    private void mergeDefs(List<RoomView> defs) {
        if (defs != null) {
            // Cache entries are only added or replaced here, never removed, so cacheable rooms
            // survive every area change.
            for (RoomView rv : defs) if (rv.clientCache) roomCache.put(rv.roomId, rv);
        }
        worldRooms.clear();
        // putAll copies references, not RoomViews, so worldRooms and roomCache share the same room
        // and exit objects.
        worldRooms.putAll(roomCache);
        if (defs != null) {
            // Non-cacheable rooms go in last, so they win over a cached room with the same id.
            // With null defs, worldRooms is rebuilt from the cache alone.
            for (RoomView rv : defs) if (!rv.clientCache) worldRooms.put(rv.roomId, rv);
        }
    }

    /**
     * Fold fresh door states into the matching exits of {@link #worldRooms}.
     */
    void applyDoorStates(List<RoomSync.DoorState> states) {
        if (states == null) return;
        for (RoomSync.DoorState d : states) {
            RoomView rv = worldRooms.get(d.roomId);
            // A door state for a room that isn't loaded is dropped.
            if (rv == null) continue;
            for (ExitView e : rv.exits) {
                // Only the first exit with a matching side and offset is updated. A match is
                // marked as having a door even if it had none. Exits are changed in place, so a
                // cached room keeps the new state through later merges.
                if (e.side == d.dir && e.offset == d.offset) { e.closed = d.closed; e.hasDoor = true; break; }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Per-frame

    private void animate(float dt) {
        combatPoses.tick(dt);
        moveAnims.tick(dt);
        pruneMoveGhosts();
        // musicDirector may not exist yet, so it is skipped until set.
        if (musicDirector != null) musicDirector.tick(dt);
        // Ease the actor toward its target; the yaw turns the short way round.
        float dx = targetX - renderX, dz = targetZ - renderZ;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        // A fixed 5.5555553 units per second, scaled by dt so the speed doesn't depend on frame
        // rate. At dt = 0.016 that is about 0.089 units per frame.
        float step = 5.5555553f * dt;
        // Snapping when within one step stops overshoot and jitter. The 1e-4 floor also avoids
        // dividing by a near-zero distance below.
        if (dist <= step || dist < 1e-4f) {
            renderX = targetX; renderZ = targetZ;
        } else {
            renderX += dx / dist * step; renderZ += dz / dist * step;
        }
        // Worked example: target 10 and render 350 give (10 - 350 + 540) % 360 - 180 = 20, a
        // 20-degree turn the short way. The sum stays positive only while both yaws lie in [0,
        // 360), because Java's % keeps the sign of its left operand.
        float diff = (targetYaw - renderYaw + 540f) % 360f - 180f;   // shortest signed angular delta
        float turn = 281.25f * dt;
        // Within one frame's turn it snaps, so the yaw never overshoots. Otherwise it steps 281.25
        // degrees per second, so a 180-degree turn takes 0.64 s. The wrap adds 360 before the % so
        // a step below zero lands back in [0, 360).
        if (Math.abs(diff) <= turn) renderYaw = targetYaw;
        else renderYaw = ((renderYaw + Math.signum(diff) * turn) + 360f) % 360f;
        // The blocked-door direction is forgotten 5s after it was set.
        if (lastBlockedDoorDir != null) {
            lastBlockedDoorDirAge += dt;
            if (lastBlockedDoorDirAge > 5f) lastBlockedDoorDir = null;
        }
        // Door leaves swing toward their target angle.
        float doorStep = 270f * dt;
        for (DoorLeaf d : doorLeaves) {
            // Snapping when within one step stops the leaf oscillating around its target. At 270
            // degrees per second, a 90-degree swing takes one third of a second.
            float da = d.targetAngle - d.currentAngle;
            if (Math.abs(da) <= doorStep) d.currentAngle = d.targetAngle;
            else d.currentAngle += Math.signum(da) * doorStep;
            setLeafTransform(d);
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Input

    private void handleInput(float dt) {
        // Input is a priority chain: the first open overlay or mode takes the whole frame and
        // returns. Moving a block changes which panel wins when several are open.
        if (chatActive) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
                cancelChat();
            } else if (chatPanel.consumeSubmitted()) {
                sendChat(chatPanel.text());
            }
            // No other input runs while the chat bar is open.
            return; // consume all keys/clicks while the bar is open
        }
        if (awaitingText) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) cancelTextEntry();
            else if (textEntryOverlay.consumeSubmitted()) commitTextEntry(textEntryOverlay.text());
            return; // consume all keys/clicks while capturing text
        }
        // Script editor: multiline typing, so it owns the keyboard while open.
        if (scriptEditorDialog != null && scriptEditorDialog.isOpen()) {
            handleScriptEditor();
            return;
        }
        if (artGenDialog != null && artGenDialog.isOpen()) {
            handleArtGenForm();
            return;
        }
        if (roomTextFormDialog != null && roomTextFormDialog.isOpen()) {
            handleRoomTextForm();
            return;
        }
        if (texPicker) { handleTexturePicker(); return; }
        if (gotoBrowser != null) {
            handleGotoBrowser();
            return; // consume all keys/clicks while the browser is open
        }
        if (mobBrowser != null) {
            handleMobBrowser();
            return;
        }
        if (playerPicker != null) {
            handlePlayerPicker();
            return;
        }
        if (areaGroupMaterialPicker != null) {
            handleAreaGroupMaterialPicker();
            return;
        }
        if (helpBrowser != null) {
            handleHelpOverlay();
            return;
        }
        // Hide/show the whole HUD.
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.TOGGLE_HUD))) { toggleHudVisibility(); return; }
        // HUD layout edit mode can only be toggled while the HUD is shown.
        if (!hudHidden && Gdx.input.isKeyJustPressed(keyFor(InputAction.CONFIGURE_HUD))) { toggleHudConfig(); return; }
        // Edit mode owns all input below the HUD toggles.
        if (hud.isEditMode()) { handleHudConfig(); return; }
        // Admin picker: owns input while open.
        if (adminPickerTitle != null) { handleAdminPicker(); return; }

        // A click that lands on the chat window is swallowed rather than reaching the world pick.
        if (Gdx.input.isButtonJustPressed(0) && chatPanel.consumeClick()) return;

        // The chat key or Enter opens the chat bar, unless a prompt closed this same frame.
        boolean suppressOpen = promptJustClosed; promptJustClosed = false;
        // promptJustClosed is only consumed once input gets past every overlay above. A frame that
        // returns earlier leaves it set for a later frame.
        if (!suppressOpen && (Gdx.input.isKeyJustPressed(keyFor(InputAction.CHAT)) || Gdx.input.isKeyJustPressed(Input.Keys.ENTER))) {
            openChat();
            return;
        }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.ADMIN_CONSOLE))) { handleSlashKey(); return; }
        // This wait sits below the chat, admin-console and overlay checks, so those still work
        // while an exit reply is pending. Menus, combat keys and movement are held off.
        if (awaitingExit) {
            waitTimer += dt;
            if (waitTimer > 1.5f) awaitingExit = false; // safety so a missing reply can't lock input
            return;
        }
        // A right-click closes any open occupant menu, sheet or mob dialog.
        if (Gdx.input.isButtonJustPressed(1) && (occupantTarget != null || combatMenuTarget != null || interactMenuTarget != null || rawSheetOccupant != null || mobEditDialog != null || rawSheetTemplate != null)) {
            occupantTarget = null; combatMenuTarget = null; interactMenuTarget = null; rawSheetOccupant = null;
            closeMobEditDialog();
        }
        if (occupantTarget != null) {
            handleOccupantMenu();
            return;
        }
        if (rawSheetOccupant != null || rawSheetTemplate != null) {
            handleRawSheetOverlay();
            return;
        }
        if (mobEditDialog != null) {
            handleMobEditDialog();
            return;
        }
        if (areaEditDialog != null) {
            handleAreaEditDialog();
            return;
        }
        if (combatMenuTarget != null) {
            handleCombatMenu();
            return;
        }
        if (interactMenuTarget != null) {
            handleInteractMenu();
            return;
        }
        if (shopPanel != null) {
            handleShopPanel();
            return;
        }
        if (trainPanel != null) {
            handleTrainPanel();
            return;
        }
        if (lootPanel != null) {
            handleLootPanel();
            return;
        }
        if (questPanel != null) {
            handleQuestPanel();
            return;
        }
        // The give-recipient menu is checked before the inventory panel, so it owns input while
        // both are open.
        if (giveItemSlug != null) { handleGiveRecipientMenu(); return; }
        if (inventoryPanel != null) {
            handleInventoryPanel();
            return;
        }
        if (characterSheetDialog != null) {
            handleCharacterSheetPanel();
            return;
        }
        if (accountPanel != null) {
            handleAccountPanel();
            return;
        }
        if (appearancePhase != null) {
            handleAppearancePanel();
            return;
        }
        if (skyboxScopeMenu) {
            handleSkyboxScopeMenu();
            return;
        }
        if (skyAdjust) {
            handleSkyAdjust();
            return;
        }
        // Command-result menu: Esc or Enter closes it; a left-click closes it when the overlay says so.
        if (textMenuTitle != null) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                    || Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) textMenuTitle = null;
            else if (Gdx.input.isButtonJustPressed(0)) {
                // libGDX reports the mouse Y from the top edge, and the overlay tests from the
                // bottom. In a 720-pixel window, mouse Y 100 becomes 620.
                float mx = Gdx.input.getX(), my = Gdx.graphics.getHeight() - Gdx.input.getY();
                boolean over = textMenuOverlay.contains(mx, my);
                boolean close = textMenuOverlay.closeControlContains(mx, my) || textMenuOverlay.consumeCloseRequested();
                if (TextMenuOverlay.shouldCloseOnLeftClick(over, close)) textMenuTitle = null;
            }
            return;
        }
        if (roomEditDialog != null) {
            handleRoomEditDialog();
            return;
        }
        if (texMode) { handleTexturePanel(); return; }
        // Admins toggle pick-colour tinting while the minimap is visible.
        if (isAdmin && Gdx.input.isKeyJustPressed(keyFor(InputAction.MAP_PICK_VIEW)) && isVisible(hud.get("minimap"))) {
            mapPickView = !mapPickView;
            notice = mapPickView ? "Map: showing teleport pick-colours." : "Map: showing the normal view.";
            return;
        }

        // The minimap gets first claim on a right-click, before it can become a world pick.
        if (Gdx.input.isButtonJustPressed(1) && minimapPanel.consumeClick()) {
            return;
        }
        // Right-click: a mob opens the combat menu, else a fixture opens the interact menu, else pick an occupant.
        if (Gdx.input.isButtonJustPressed(1)) {
            EditableOccupant mob = pickMob();
            if (mob != null) { combatMenuTarget = mob; menuSelIndex = 0; }
            else {
                EditableOccupant fixture = pickFixture();
                if (fixture != null) { interactMenuTarget = fixture; menuSelIndex = 0; }
                else pickOccupant();
            }
            return;
        }
        // HUD panels claim left clicks before the world, in this order.
        if (Gdx.input.isButtonJustPressed(0) && hotbarPanel.consumeClick()) return;
        if (Gdx.input.isButtonJustPressed(0) && questJournalPanel.consumeClick()) return;
        if (Gdx.input.isButtonJustPressed(0) && compassPanel.consumeClick()) return;
        // Pressing the same key again exits the mode.
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.AGGRESSIVE_MODE))) {
            setAggressiveMode(!aggressiveMode);
            return;
        }
        // Esc leaves aggressive mode; otherwise it opens the settings dialog.
        if (aggressiveMode && Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) { setAggressiveMode(false); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) { openSettingsDialog(); return; }
        // 1-9 cast the matching hotbar slot.
        for (int i = 0; i < 9; i++) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + i)) { castHotbarSlot(i); return; }
        }
        if (Gdx.input.isButtonJustPressed(0)) {
            boolean shiftWear = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                    || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
            // The hovered occupant's verb wins over the default left-click behaviour.
            if (honorHoverOnLeftClick(hoverVerbHint, hoveredOccupant)) {
                if (hoveredIsMob) {
                    // The target is remembered before acting, whether the click attacks or only
                    // acts on the mob.
                    selectedTargetRef = hoveredOccupant.occ.instanceId;
                    if (aggressiveMode) attackMob(hoveredOccupant);
                    else actOnMob(hoveredOccupant);
                } else {
                    actOnFixture(hoveredOccupant, shiftWear);
                }
                return;
            }
            // No mob under the cursor: act on a fixture if there is one.
            if (pickMob() == null) {
                EditableOccupant fix = pickFixture();
                if (fix != null) { actOnFixture(fix, shiftWear); return; }
            }
            if (aggressiveMode) attackUnderCursor();
            else selectUnderCursor();
            return;
        }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.CONSIDER))) { considerUnderCursor(); return; }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.FLEE))) {
            connection.send(ClientCommand.flee());
            notice = "You attempt to flee!";
            return;
        }
        // recallEnabled starts false, so the recall key does nothing until it is turned on.
        if (recallEnabled && Gdx.input.isKeyJustPressed(keyFor(InputAction.RECALL))) {
            connection.send(ClientCommand.recall());
            notice = "You recall to the start room!";
            return;
        }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.TORCH))) {
            // Before any inventory has arrived, an unlit player first fetches it. If a lit player
            // gets no slug back and still has no inventory, it is fetched too.
            if (lastInventory == null && !litTorch) {
                // Inventory not yet fetched — request it.
                connection.send(ClientCommand.inventory());
            } else {
                String slug = LightSourceSelection.selectLightSlug(litTorch, lastInventory, litItemSlug);
                if (slug != null) {
                    sendLightTorch(slug);
                } else if (lastInventory == null) {
                    connection.send(ClientCommand.inventory());
                } else {
                    notice = "You have no light source.";
                }
            }
            return;
        }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.BUG_REPORT))) {
            promptBugReport();
            return;
        }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.HELP))) { openHelpPanel(); return; }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.INVENTORY))) { toggleInventoryPanel(); return; }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.CHARACTER_SHEET))) { toggleCharacterSheetPanel(); return; }
        // Building, editing, door and movement keys need a received state and a settled view.
        // Everything above this works before then.
        if (!(hasState && settled())) {
            return;
        }

        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.BUILD_OBJECT))) { promptBuildObject(); return; }
        // Shift reopens the sky adjust panel; otherwise start building a skybox.
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.BUILD_SKYBOX))) {
            boolean shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                    || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
            if (shiftHeld) reopenSkyAdjust();
            else promptBuildSkybox();
            return;
        }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.EDIT_ROOM))) { openRoomEditDialog(); return; }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.LINK_AI_KEY))) { promptLinkAiKey(); return; }
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.DOOR_TOGGLE))) { toggleFacingDoor(); return; }

        // Page Up / Page Down scroll the chat by 8 rows while hovering it.
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP) && hoveringChatWindow()) { scrollChat(8); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN) && hoveringChatWindow()) { scrollChat(-8); return; }

        // Shift + up/down tilts the camera; otherwise the held key moves or turns.
        int kNorth = keyFor(InputAction.MOVE_NORTH), kSouth = keyFor(InputAction.MOVE_SOUTH),
            kWest = keyFor(InputAction.MOVE_WEST), kEast = keyFor(InputAction.MOVE_EAST);
        boolean shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        // Shift turns up/down into a 90-degree-per-second tilt. The else-if order allows one
        // action per frame: tilt, then forward, back, left, right, up, down.
        if (shiftHeld && (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(kNorth))) pitchDeg = CameraPitch.clamp(pitchDeg + 90f * dt);
        else if (shiftHeld && (Gdx.input.isKeyPressed(Input.Keys.DOWN) || Gdx.input.isKeyPressed(kSouth))) pitchDeg = CameraPitch.clamp(pitchDeg - 90f * dt);
        else if (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(kNorth)) stepForward();
        else if (Gdx.input.isKeyPressed(Input.Keys.DOWN) || Gdx.input.isKeyPressed(kSouth)) stepBackward();
        else if (Gdx.input.isKeyPressed(Input.Keys.LEFT) || Gdx.input.isKeyPressed(kWest)) turn(facing.turnLeft());
        else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT) || Gdx.input.isKeyPressed(kEast)) turn(facing.turnRight());
        else if (Gdx.input.isKeyPressed(keyFor(InputAction.MOVE_UP))) step(Direction.UP);
        else if (Gdx.input.isKeyPressed(keyFor(InputAction.MOVE_DOWN))) step(Direction.DOWN);
    }

    // ── Admin picker ───────────────────────────────────────────────────────────

    private void promptAdminCommand() {
        promptText("Admin command (e.g. where, goto 21001, edit-room)", "help", 200,
                text -> connection.send(ClientCommand.admin(text)));
    }

    /**
     * Opens the picker with no tooltips.
     */
    private void openAdminPicker(String title, String[] lines, IntConsumer onSelect) {
        openAdminPicker(title, lines, null, onSelect);
    }

    private void openAdminPicker(String title, String[] lines, String[] tooltips, IntConsumer onSelect) {
        adminPickerTitle = title;
        adminPickerLines = lines;
        adminPickerTooltips = tooltips;
        adminPickerOnSelect = onSelect;
        // The selected row is shared with the combat and interact menus, so opening a picker
        // starts it at the top.
        menuSelIndex = 0;
    }

    private void closeAdminPicker() {
        adminPickerTitle = null;
        adminPickerLines = null;
        adminPickerTooltips = null;
        adminPickerOnSelect = null;
    }

    /** Esc or the last row goes back one default-art level, or closes the picker at the top;
     *  any other clicked row is activated. */
    private void handleAdminPicker() {
        String[] lines = adminPickerLines;
        int clicked = resolveMenuRow(adminPickerTitle, lines);
        // Esc and the last row share the back/close path. With an empty row list, lines.length - 1
        // is -1, so a no-click result of -1 takes this path as well.
        if (!Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) && clicked != lines.length - 1) {
            if (clicked < 0) return;
            activateAdminPickerRow(clicked);
            return;
        }
        if (DefaultArtMenu.isDrillDown(defaultArtScreen)) {
            defaultArtBack();
            return;
        }
        // Default-art menu state is cleared before the picker closes, so reopening starts at the
        // top level.
        clearDefaultArtMenuState();
        closeAdminPicker();
    }
}
