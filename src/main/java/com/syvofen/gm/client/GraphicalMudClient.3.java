package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Clipboard;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.RoomFlag;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphicalMudClient extends ApplicationAdapter {

    /** Width of the right sidebar panel; the 3D world renders into the viewport to the left of
     *  this many pixels. */
    private int PANEL_W = 320;
    /** UI layout theme; see {@link UiTheme}. */
    private UiTheme theme = UiTheme.forScreen(768f);
    /** Server endpoint the connection dials. */
    private final String endpoint;

    private Phase phase = Phase.WORLD;

    private ReplayDriver           replayDriver;
    private ReplayDriver.Facade    replayFacade;

    private boolean hudHidden;

    boolean isAdmin = false;
    boolean loginSent;
    private float reconnectCountdown = 0f;
    boolean awaitingText;
    private String updateRequiredMessage;
    private long playerGold;
    private boolean litTorch;
    private Integer litItemRemainingHours;

    private PerspectiveCamera camera;
    private ModelBatch modelBatch;
    private Environment environment;

    ServerConnection connection;
    private ModelInstance roomInstance;       // non-door parts of the room
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();
    /** Loaded asset textures, keyed by asset id. */
    final Map<String, Texture> assetTextures = new HashMap<>();

    private List<PlayerView> otherPlayers = Collections.emptyList();

    private Stage uiStage;
    private Skin uiSkin;

    private MenuOverlay menuOverlay;
    private TextEntryOverlay textEntryOverlay;
    private TextMenuOverlay textMenuOverlay;
    private HelpOverlay helpOverlay;
    private HelpBrowserModel helpBrowser;
    private GotoBrowserOverlay gotoBrowserOverlay;
    GotoBrowserModel gotoBrowser;
    MobBrowserModel mobBrowser;
    private PlayerPickerOverlay playerPickerOverlay;
    PlayerPickerModel playerPicker;
    private TexPickerOverlay texPickerOverlay;
    private SkyAdjustOverlay skyAdjustOverlay;

    private RawSheetOverlay rawSheetOverlay;
    private SheetEditPanel sheetEditPanel;
    /** Mob / object editor panel; shown while {@link #mobEditDialog} is open. */
    private MobEditPanel mobEditPanel;
    private AreaEditPanel areaEditPanel;
    private AreaGroupMaterialPicker areaGroupMaterialPickerOverlay;
    AreaGroupMaterialPickerModel areaGroupMaterialPicker;

    private PreWorldPanel preWorldPanel;
    private RoomDescPanel roomDescPanel;
    private ControlsPanel controlsPanel;
    private VitalsHudPanel vitalsPanel;
    private PartyHudPanel partyPanel;
    private ChatHudPanel chatPanel;
    private HotbarHudPanel hotbarPanel;
    private QuestJournalHudPanel questJournalPanel;
    private CompassHudPanel compassPanel;
    private FlatCompassHudPanel flatCompassPanel;
    private MinimapHudPanel minimapPanel;
    private HudConfigOverlay hudConfigOverlay;
    private SidebarBackdrop sidebarBackdrop;
    private HudOverlayLabels hudOverlayLabels;
    private HoverTooltip hoverTooltip;
    private EdgeDockOverlay edgeDockOverlay;
    private final FrameStats frameStats = new FrameStats();
    private long lastFrameNanoTime;
    private long lastFrameStatsLogNanoTime;
    private boolean frameStatsOverlayVisible;

    private RoomView currentRoom;
    String currentRoomId;

    private Direction facing = Direction.NORTH;
    private float offsetX;
    private float offsetZ;

    /** In-client 3D room-edit dialog; null while closed. */
    private RoomEditDialog roomEditDialog;
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;
    ScriptEditorDialog scriptEditorDialog;
    private ScriptEditorOverlay scriptEditorOverlay;

    ArtGenDialog artGenDialog;
    private ArtGenOverlay artGenOverlay;

    RoomTextFormDialog roomTextFormDialog;
    private RoomTextFormOverlay roomTextFormOverlay;

    /**
     * Settings overlay. While non-null, the world freezes and all other panels are hidden.
     */
    private SettingsDialog settingsDialog;

    private boolean texMode;
    boolean texPicker;
    private OccupantView occupantTarget;
    private OccupantView rawSheetOccupant;
    MobTemplateView rawSheetTemplate;
    private EditableOccupant combatMenuTarget;      // non-null while showing the combat menu
    private EditableOccupant interactMenuTarget;    // non-null while showing the interact menu
    private ShopListSync shopPanel;                 // non-null while browsing a shopkeeper
    private TrainListSync trainPanel;               // non-null while reviewing a trainer's offerings
    private CorpseSync lootPanel;                   // non-null while rifling a corpse
    private QuestOfferSync questPanel;              // non-null while reviewing a quest giver's offers
    private InventorySync inventoryPanel;           // non-null while the inventory menu is open
    private String giveItemSlug;                    // non-null while picking a recipient to give this item to
    private String giveItemName;                    // display name shown in the recipient-picker title
    CharacterSheetDialog characterSheetDialog;      // non-null while the character sheet is open
    /** Window panel for {@link #characterSheetDialog}. */
    private CharacterSheetPanel characterSheetPanel;

    /** Account-management sessions list — non-null while the ACCOUNT menu is open. */
    SessionListSync accountPanel;
    /** Error text shown in the account panel. */
    String accountPanelError;

    // Appearance editor state.
    AppearancePanel.Phase appearancePhase;
    String appearanceDescription;
    String appearanceNote;
    String appearanceAssetId;   // asset id of the appearance art preview
    /** True while the SKYBOX scope sub-menu is showing. */
    boolean skyboxScopeMenu;
    private String textMenuTitle;

    /** Title, lines and per-row tooltips of the admin picker menu; null outside it. */
    String adminPickerTitle;
    String[] adminPickerLines;
    private String[] adminPickerTooltips;

    private boolean skyAdjust;  // sky adjust dialog open

    /** Hover hint for the current move verb; null when there is none. */
    private String hoverVerbHint;

    // Colors per sector for the minimap.
    final Map<String, Color> sectorColors = SectorPalette.colors();

    /** Exploration map shown on the minimap. */
    final AutoMap autoMap = new AutoMap();

    private MusicDirector musicDirector;

    /** Whether the minimap is in pick view (only honoured for admins). */
    private boolean mapPickView;

    /** Hovered map node and mouse position; the coordinates are NaN when off-map. */
    private String mapHoverRoomId;
    private float mapHoverMx = Float.NaN;
    private float mapHoverMy = Float.NaN;


    /** All HUD windows. */
    HudLayout hud;


    /**
     * Appends clipboard text to buf until buf holds cap chars; text already in buf counts toward
     * the cap. A missing clipboard or empty contents leaves buf unchanged.
     */
    private static void pasteInto(StringBuilder buf, int cap) {
        Clipboard clipboard = Gdx.app.getClipboard();
        String clip = clipboard != null ? clipboard.getContents() : null;
        if (clip == null) return;
        for (int i = 0; i < clip.length() && buf.length() < cap; i++) {
            char c = clip.charAt(i);
            // Everything below 0x20 is dropped, so pasted newlines and tabs vanish too and
            // multi-line text joins into one line.
            if (c < 0x20 || c == 0x7f) continue; // drop control chars + DEL
            buf.append(c);
        }
    }

    @Override
    public void render() {
        long nowNanos = System.nanoTime();
        // A zero timestamp means no frame has run yet, so the first frame records no duration.
        if (lastFrameNanoTime > 0L) {
            frameStats.record(nowNanos - lastFrameNanoTime);
        }
        lastFrameNanoTime = nowNanos;
        // The first frame only starts the log window; after that a stats line is printed at most
        // once per 10 s (10_000_000_000 ns).
        if (lastFrameStatsLogNanoTime == 0L) {
            lastFrameStatsLogNanoTime = nowNanos;
        } else if (nowNanos - lastFrameStatsLogNanoTime >= 10_000_000_000L) {
            frameStats.sampleGcWindow();
            System.out.println(frameStats.formatPeriodicLogLine());
            lastFrameStatsLogNanoTime = nowNanos;
        }
        // F3 toggles the overlay once per key press, not once per frame while it is held.
        if (Gdx.input != null && Gdx.input.isKeyJustPressed(Input.Keys.F3)) {
            frameStatsOverlayVisible = !frameStatsOverlayVisible;
        }

        // World and UI state are synced first so the stage draws over the 3D scene.
        renderFrame();
        float uiDt = Gdx.graphics.getDeltaTime();
        uiStage.act(uiDt);
        uiStage.draw();
        if (frameStatsOverlayVisible) {
            // Drawn after the stage so the stats sit above every UI panel.
            drawFrameStatsOverlay();
        }
        // The replay advances after the frame is drawn, so its input shows up on the next frame.
        tickReplayDriver();
    }

    /** Advances the replay driver by one tick, if a replay is running. */
    private void tickReplayDriver() {
        if (replayDriver != null) {
            replayDriver.tick(replayFacade);
        }
    }

    private void renderFrame() {
        final float dt = Gdx.graphics.getDeltaTime();
        // Server messages are drained before any early return, so the update-required, settings
        // and disconnected screens still receive updates.
        drainServer();

        // The update-required screen replaces everything else; no input, reconnect or world
        // rendering runs while the message is set.
        if (updateRequiredMessage != null) {
            renderUpdateRequired();
            return;
        }

        // Settings dialog preempts the rest of the frame; the other panels are hidden here.
        if (settingsDialog != null) {
            // Music keeps playing while the world is frozen behind settings.
            if (musicDirector != null) musicDirector.tick(dt);
            preWorldPanel.hide();
            roomDescPanel.hide();
            controlsPanel.hide();
            vitalsPanel.hide();
            partyPanel.hide();
            chatPanel.hide();
            hotbarPanel.hide();
            questJournalPanel.hide();
            if (characterSheetPanel != null) characterSheetPanel.hide();
            sidebarBackdrop.hide();
            if (edgeDockOverlay != null) edgeDockOverlay.hide();
            hudOverlayLabels.hide();
            hoverTooltip.hide();
            final int sw = Gdx.graphics.getWidth();
            final int sh = Gdx.graphics.getHeight();
            // Handling the dialog can close it, so it is re-checked before its window is synced.
            // The socket-death check below does not run while settings are open.
            handleSettingsDialog();
            if (settingsDialog != null) syncSettingsWindow(sw, sh);
            return;
        }

        // Detect socket death.
        if (phase != Phase.DISCONNECTED && connection.isDisconnected()) {
            onDisconnected();
        }

        // On disconnect, drive the reconnect countdown. When it elapses, open a fresh
        // ServerConnection and try again.
        if (phase == Phase.DISCONNECTED) {
            // The countdown runs on frame time, so it pauses whenever the settings dialog or
            // update screen takes over the frame.
            reconnectCountdown -= dt;
            if (reconnectCountdown <= 0f) {
                // Every attempt uses a fresh connection object; the dead one is not reused.
                connection = new ServerConnection();
                // The saved limbo token is restored only outside a replay, so a replay never
                // resumes a stored session.
                if (replayDriver == null) {
                    String savedLimboToken = loadLimboToken();
                    if (savedLimboToken != null) {
                        connection.setReconnectToken(savedLimboToken);
                    }
                }
                connection.connect(endpoint);
                // Cleared so the login is sent again on the new connection.
                loginSent = false;
                phase = Phase.LAUNCH;
                refreshLaunch();
            } else {
                renderDisconnected();
            }
            return;
        }

        // From here on we only run when fully in-world.
        if (phase != Phase.WORLD) {
            // Every phase other than WORLD and DISCONNECTED, such as LAUNCH, shows the login
            // screen.
            renderLogin();
            return;
        }
        // Dismiss the pre-world panel the moment we're actually in-world.
        preWorldPanel.hide();
        animate(dt);

        // Input is handled before the camera update, so each frame draws with that frame's input
        // applied.
        handleInput(dt);
        updateCamera();
        updateSameTilePush();
        updateNameplateStacking();

        // Sectioned viewport: 3D scene renders into [0, panelLeftX] only; the panel takes the
        // right side.
        final int w = Gdx.graphics.getWidth();
        final int h = Gdx.graphics.getHeight();
        // PANEL_W is not final and is read only after the layout and reserve refresh, so
        // panelLeftX matches this frame's sidebar.
        loadHudLayoutIfNeeded(w, h);
        updateEdgeDockReveal(w, h);
        refreshRightPanelReserve(w, h);
        // Kept at least 1 px so a window narrower than the sidebar still gets a valid viewport.
        // For example, w = 1280 gives 960, while w = 300 gives 1.
        final int panelLeftX = Math.max(1, w - PANEL_W);

        // The whole window is cleared first so the sidebar area is wiped too; only then is the
        // viewport narrowed for the 3D pass.
        Gdx.gl.glViewport(0, 0, w, h);
        Gdx.gl.glClearColor(0.05f, 0.05f, 0.08f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        Gdx.gl.glViewport(0, 0, panelLeftX, h);
        // Sky backdrop renders first so the room draws over it.
        renderSkybox(panelLeftX, h);

        // Lighting is resolved every frame so the sun follows the world clock even when nothing
        // else changes.
        updateEnvironment();
        updateLavaAnimation();

        // Update the room-edit dialog's orbit camera before rendering.
        if (roomEditDialog != null) {
            // The orbit camera is updated before the active camera is chosen. Until orbitCam
            // exists, the player camera is used.
            roomEditDialog.updateOrbitCam(roomEditDialog.draftWidth, roomEditDialog.draftLength,
                    panelLeftX, h, offsetX, offsetZ);
        }
        // The room editor uses its own orbit camera; otherwise the player camera.
        PerspectiveCamera activeCam = roomEditDialog != null && roomEditDialog.orbitCam != null
                ? roomEditDialog.orbitCam : camera;

        // Room geometry first, then the door leaves.
        if (roomInstance != null || !doorLeaves.isEmpty()) {
            modelBatch.begin(activeCam);
            if (roomInstance != null) modelBatch.render(roomInstance, environment);
            for (DoorLeaf leaf : doorLeaves) modelBatch.render(leaf.instance, environment);
            modelBatch.end();
        }

        // Occupants are neither hover-tested nor drawn while the room editor is open.
        if (roomEditDialog == null) {
            updateOccupantHover(panelLeftX);
            renderOccupants();
        }

        // HUD + chat panels render into the full window (no viewport clip).
        Gdx.gl.glViewport(0, 0, w, h);
        if (roomEditDialog == null && !hudHidden) {
            // Toggle quest journal on J.
            final HudWindow questWin = hud.get("questJournal");
            // The hotkey is ignored while a UI widget owns the keyboard, so typing J into a text
            // field does not toggle the journal.
            if (!uiOwnsKeyboard() && Gdx.input.isKeyJustPressed(Input.Keys.J) && questWin != null) {
                questWin.visible = !questWin.visible;
            }
            renderHud(panelLeftX, w, h);
            renderNameplates(panelLeftX, h);
            if (hoverVerbHint != null) {
                hoverTooltip.sync(uiStage, uiSkin, theme, hoverVerbHint, UiTheme.CONFIG_OUTLINE_HOVER, h);
            }
            renderChat();

            // Toggle minimap on M.
            final HudWindow mapWin = hud.get("minimap");
            if (!uiOwnsKeyboard() && Gdx.input.isKeyJustPressed(Input.Keys.M) && mapWin != null) {
                mapWin.visible = !mapWin.visible;
                // The area atlas is requested only when the map is opened, not on every frame it
                // stays visible.
                if (mapWin.visible) requestAreaAtlasIfMapOpen();
            }
            if (mapWin != null && mapWin.visible) {
                minimapPanel.sync(uiStage, uiSkin, theme, mapWin,
                        autoMap, currentRoomId, facing,
                        sectorColors,
                        isAdmin && mapPickView, mazeLocalMapNodes());
                // The map hover tooltip takes priority over the move-verb hint; the verb hint is
                // left alone only when nothing on the map is hovered.
                if (mapHoverRoomId != null) {
                    hoverTooltip.sync(uiStage, uiSkin, theme, autoMap.nameOf(mapHoverRoomId),
                            Color.WHITE, h);
                } else if (hoverVerbHint == null) {
                    // Leave the verb hint shown when there is one.
                    hoverTooltip.hide();
                }
            } else {
                minimapPanel.hide();
                if (hoverVerbHint == null) hoverTooltip.hide();
                // Hover state is cleared while the map is closed, so a stale room name does not
                // reappear when it reopens.
                mapHoverRoomId = null;
                mapHoverMx = Float.NaN;
                mapHoverMy = Float.NaN;
            }
            // Hide the panels whose state is closed.
            if (textMenuTitle == null) textMenuOverlay.hide();
            if (helpBrowser == null) helpOverlay.hide();
            if (gotoBrowser == null && gotoBrowserOverlay != null) gotoBrowserOverlay.hide();
            if (playerPicker == null && playerPickerOverlay != null) playerPickerOverlay.hide();
            if (!texPicker) texPickerOverlay.hide();
            if (!skyAdjust) skyAdjustOverlay.hide();
            if (rawSheetOccupant == null && rawSheetTemplate == null) {
                rawSheetOverlay.hide();
                sheetEditPanel.hide();
            }
            if (mobEditDialog == null) mobEditPanel.hide();
            if (areaEditDialog == null) areaEditPanel.hide();
            if (areaGroupMaterialPicker == null && areaGroupMaterialPickerOverlay != null) areaGroupMaterialPickerOverlay.hide();
            if (characterSheetDialog == null) characterSheetPanel.hide();
            if ((scriptEditorDialog == null || !scriptEditorDialog.isOpen()) && scriptEditorOverlay != null)
                scriptEditorOverlay.hide();
            if ((artGenDialog == null || !artGenDialog.isOpen()) && artGenOverlay != null)
                artGenOverlay.hide();
            if ((roomTextFormDialog == null || !roomTextFormDialog.isOpen()) && roomTextFormOverlay != null)
                roomTextFormOverlay.hide();
            if (!awaitingText) textEntryOverlay.hide();

            boolean appearanceMenuActive = false;
            // Only one modal popup at a time — the text-entry overlay wins.
            if (awaitingText) {
                if (mobEditDialog != null) syncMobEditPanel(w, h);
                if (areaEditDialog != null) syncAreaEditPanel(w, h);
                syncTextEntryOverlay(w, h);
                menuOverlay.hide();
            } else if (scriptEditorDialog != null && scriptEditorDialog.isOpen()) {
                if (mobEditDialog != null) syncMobEditPanel(w, h);
                if (areaEditDialog != null) syncAreaEditPanel(w, h);
                syncScriptEditorOverlay(w, h);
                menuOverlay.hide();
            } else if (artGenDialog != null && artGenDialog.isOpen()) {
                syncArtGenOverlay(w, h);
                menuOverlay.hide();
            } else if (roomTextFormDialog != null && roomTextFormDialog.isOpen()) {
                syncRoomTextFormOverlay(w, h);
                menuOverlay.hide();
            } else if (adminPickerTitle != null && mobEditDialog != null) {
                // Mob edit panel and admin picker render together.
                syncMobEditPanel(w, h);
                syncMenuOverlay(w, h, adminPickerTitle, adminPickerLines, null, adminPickerTooltips);
            } else if (occupantTarget != null) {
                final boolean occupantIsMob = isSheetableMob(occupantTarget);
                syncMenuOverlay(w, h,
                        occupantMenuTitle(occupantTarget, isAdmin, occupantIsMob),
                        OccupantMenu.rows(occupantTarget.artVersion, occupantTarget.assetId != null,
                                occupantIsMob, isAdmin).lines);
            } else if (rawSheetOccupant != null || rawSheetTemplate != null) {
                if (rawSheetTemplate != null && mobEditDialog != null) syncMobEditPanel(w, h);
                syncRawSheetOverlay(w, h);
                menuOverlay.hide();
            } else if (mobEditDialog != null) {
                syncMobEditPanel(w, h);
                menuOverlay.hide();
            } else if (areaGroupMaterialPicker != null) {
                // The area edit panel stays up beside the material picker.
                if (areaEditDialog != null) syncAreaEditPanel(w, h);
                syncAreaGroupMaterialPickerOverlay(w, h);
                menuOverlay.hide();
            } else if (areaEditDialog != null) {
                syncAreaEditPanel(w, h);
                menuOverlay.hide();
            } else if (combatMenuTarget != null) {
                boolean reachable = mobReachable(combatMenuTarget.roomId, currentRoomId);
                boolean editable = isAdmin && hasEditableIdentity(combatMenuTarget.occ);
                String[] lines = combatMenuLines(reachable, combatMenuTarget.occ.shopkeeper,
                        combatMenuTarget.occ.trainer, combatMenuTarget.occ.questGiver, editable);
                // Dim the first verb when the mob is out of reach.
                boolean[] dim = new boolean[lines.length];
                // Assumes combatMenuLines always returns at least one line; an empty array would
                // throw here.
                dim[0] = !reachable;
                syncMenuOverlay(w, h, occupantLabel(combatMenuTarget.occ), lines, dim);
            } else if (interactMenuTarget != null) {
                boolean reachable = mobReachable(interactMenuTarget.roomId, currentRoomId);
                boolean editable = isAdmin && hasEditableIdentity(interactMenuTarget.occ);
                syncMenuOverlay(w, h, occupantLabel(interactMenuTarget.occ),
                        interactMenuLines(interactMenuTarget.occ, reachable, editable));
            } else if (shopPanel != null) {
                syncMenuOverlay(w, h, shopPanel.keeperName, ShopPanel.lines(shopPanel, playerGold));
            } else if (trainPanel != null) {
                syncMenuOverlay(w, h, trainPanel.trainerName, TrainPanel.lines(trainPanel, playerGold));
            } else if (lootPanel != null) {
                syncMenuOverlay(w, h, "Loot", LootPanel.lines(lootPanel));
            } else if (questPanel != null) {
                syncMenuOverlay(w, h, questPanel.giverName, QuestPanel.lines(questPanel));
            } else if (giveItemSlug != null) {
                syncMenuOverlay(w, h, "Give " + giveItemName, GiveRecipientMenu.lines(otherPlayers, currentRoomId));
            } else if (inventoryPanel != null) {
                syncMenuOverlay(w, h, "Inventory", InventoryPanel.lines(inventoryPanel, litTorch, litItemRemainingHours));
            } else if (characterSheetDialog != null) {
                // Sheet window owns the canvas; don't double-render through the overlay.
                syncCharacterSheetPanel(w, h);
                menuOverlay.hide();
            } else if (accountPanel != null) {
                syncMenuOverlay(w, h, "Account", AccountPanel.lines(accountPanel, accountPanelError));
            } else if (appearancePhase != null) {
                // Art counts as ready only once its texture is loaded, not merely when an asset id
                // is set.
                boolean artReady = appearanceAssetId != null
                        && assetTextures.containsKey(appearanceAssetId);
                syncMenuOverlay(w, h, "Appearance",
                        AppearancePanel.lines(appearancePhase, appearanceNote, appearanceDescription, artReady));
                syncAppearanceOverlay(w, h, artReady);
                // Read after the chain to decide whether the appearance preview may stay visible.
                appearanceMenuActive = true;
            } else if (adminPickerTitle != null) {
                syncMenuOverlay(w, h, adminPickerTitle, adminPickerLines, null, adminPickerTooltips);
            } else if (skyboxScopeMenu) {
                syncMenuOverlay(w, h, "Skybox scope", skyboxScopeLines());
            } else if (skyAdjust) {
                renderSkyAdjustDialog(w);
                menuOverlay.hide();
            } else if (gotoBrowser != null) {
                syncGotoBrowserOverlay(w, h);
                menuOverlay.hide();
            } else if (mobBrowser != null) {
                syncMobBrowserOverlay(w, h);
                menuOverlay.hide();
            } else if (playerPicker != null) {
                syncPlayerPickerOverlay(w, h);
                menuOverlay.hide();
            } else if (helpBrowser != null) {
                syncHelpOverlay(w, h);
                menuOverlay.hide();
            } else if (textMenuTitle != null) {
                syncTextMenuOverlay(w, h);
                menuOverlay.hide();
            } else if (texPicker) {
                syncTexPickerOverlay(w, h);
                menuOverlay.hide();
            } else if (texMode) {
                syncTexturePanelWindow(w, h);
                menuOverlay.hide();
            } else {
                menuOverlay.hide();
            }

            if (!keepAppearanceOverlay(appearanceMenuActive)) hideAppearanceOverlay();

            // HUD edit mode chrome — drawn last so it sits on top of the panels.
            if (hud.isEditMode()) hudConfigOverlay.sync(uiStage, uiSkin, theme, hud, hudConfigHint());
        } else {
            // Room edit dialog open or HUD hidden: hide the world panels.
            roomDescPanel.hide();
            controlsPanel.hide();
            vitalsPanel.hide();
            partyPanel.hide();
            chatPanel.hide();
            hotbarPanel.hide();
            questJournalPanel.hide();
            sidebarBackdrop.hide();
            if (edgeDockOverlay != null) edgeDockOverlay.hide();
            hudOverlayLabels.hide();
            hoverTooltip.hide();
            compassPanel.hide();
            flatCompassPanel.hide();
            minimapPanel.hide();
            // With the room editor open the frame ends here, but a pending text prompt is still
            // shown over the editor.
            if (roomEditDialog != null) {
                renderRoomEditDialog(w, h);
                if (awaitingText) {
                    syncTextEntryOverlay(w, h);
                } else {
                    textEntryOverlay.hide();
                }
                return;
            }
            if (awaitingText) {
                syncTextEntryOverlay(w, h);
            } else {
                textEntryOverlay.hide();
            }
        }
    }

    /** Human label for the currently-selected material, or "sector default" if nothing picked. */
    private String texMaterialLabel() {
        // A template selection reads "template <name>"; with no draft or no material chosen it
        // reads "sector default".
        return (texDraft != null && texDraft.material != null)
                ? (texDraft.isTemplate() ? "template " + texDraft.templateName() : texDraft.material)
                : "sector default";
    }

    /** Recompute the sun and ambient light from the current room and the world clock. */
    private void updateEnvironment() {
        // Uses both the world clock and wall-clock milliseconds when resolving sun colour and
        // direction.
        EnvironmentLighting.resolve(currentRoom, worldClock, System.currentTimeMillis(),
                ambient.color, sunColor, sunDirScratch);
        sun.set(sunColor.r, sunColor.g, sunColor.b,
                sunDirScratch.x, sunDirScratch.y, sunDirScratch.z);
    }

    /** True when the current room is flagged dark and no torch is lit there. */
    private boolean isCurrentRoomDark() {
        // With no current room this is false.
        return currentRoom != null && currentRoom.roomFlags.contains(RoomFlag.DARK) && !currentRoom.torchLit;
    }

}
