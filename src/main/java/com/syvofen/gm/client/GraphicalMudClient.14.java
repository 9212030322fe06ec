package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.ai.ImageAspectRatio;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.HelpSync;
import com.syvofen.gm.common.protocol.MobBrowseSync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.PlayerBrowseSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.NpcActivity;
import com.syvofen.gm.common.world.Room;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The client application: it holds world, picker, browser and editor state and routes input to
 * whichever modal is open.
 */
public class GraphicalMudClient extends ApplicationAdapter {

    /** Panel width taken off the 3D view's width. */
    private int PANEL_W = 320;

    /** UI sizes for the current screen. */
    private UiTheme theme = UiTheme.forScreen(768f);

    /** Length cap for the long free-text AI prompts. */
    private int aiPromptMaxChars = 1000;

    /** True while a {@link #promptText} modal is open (freezes world keys). */
    boolean awaitingText;

    /** Status notice shown to the player. */
    String notice = "";

    /** True while chat input is active. */
    boolean chatActive;

    private PerspectiveCamera camera;

    ServerConnection connection;
    private Stage uiStage;
    private Skin uiSkin;
    private HelpOverlay helpOverlay;
    /** Help topic browser model; null while the help panel is closed. */
    private HelpBrowserModel helpBrowser;
    /** Goto destination browser. */
    GotoBrowserModel gotoBrowser;

    /** Target browser for the staged {@code mob}/{@code generate} sub-verbs. */
    MobBrowserModel mobBrowser;
    /** The sub-verb staged for the MOB browser's target. */
    private String mobBrowserSubVerb;

    private PlayerPickerOverlay playerPickerOverlay;
    /** Searchable player sheet for the player-targeting verbs. */
    PlayerPickerModel playerPicker;
    /** Which verb the open picker serves (mute / unmute / restore / art / playerpose / stat). */
    private String playerPickerVerb;
    /** Set once the help topics have been requested from the server. */
    private boolean helpRequested;

    /** Adjust-mode overlay over the rendered skybox. */
    private SkyAdjustOverlay skyAdjustOverlay;
    /** Raw-sheet viewer overlay. */
    private RawSheetOverlay rawSheetOverlay;
    private SheetEditPanel sheetEditPanel;
    private RoomEditPanel roomEditPanel;
    private MobEditPanel mobEditPanel;
    private AreaEditPanel areaEditPanel;
    /** The current room as sent by the server. */
    private RoomView currentRoom;

    /** Room views by room id. */
    final Map<String, RoomView> worldRooms = new HashMap<>();

    /** Id of the room the player is in. */
    String currentRoomId;
    /** Name of the current room's area. */
    String currentAreaName;
    /** Reset message of the current room's area. */
    String currentAreaResetMsg;
    /** Scale of the current room's area. */
    int currentAreaScale;

    /** Player tile position and facing in the current room. */
    private int tileX, tileY;
    private Direction facing = Direction.NORTH;
    /** Inflated map of the current room. */
    private Room inflatedCurrent;

    /** Current-room editor dialog. */
    private RoomEditDialog roomEditDialog;

    /** Mob template editor dialog. */
    MobEditDialog mobEditDialog;

    /** Area editor dialog. */
    AreaEditDialog areaEditDialog;

    /** Selected row in the modal menus. */
    private int menuSelIndex;
    /** Template shown by the raw-sheet overlay; cleared when the mob editor closes. */
    MobTemplateView rawSheetTemplate;

    /** True while the skybox scope menu is open. */
    boolean skyboxScopeMenu;
    /** Skybox adjust mode: arrow keys or dragging turn and pan the sky,
     *  Enter saves (adjustSkybox), Esc leaves the mode. */
    private boolean skyAdjust;
    private String skyAdjustRoomId;
    /** Adjusting the whole area's shared skybox (vs. the local room). */
    private boolean skyAdjustAreaScope;
    /**
     * Sky rotation in degrees, kept in [0, 360) by wrap360.
     */
    private float skyAdjustRotation;
    /** Vertical sky shift, kept within [-1, 1]. */
    private float skyAdjustYShift;
    /** A skybox generation was requested. */
    private boolean pendingSkyAdjust;
    /** Whether the requested skybox generation covers the whole area. */
    private boolean pendingSkyAdjustAreaScope;
    /** Drag-adjust: a press that fell in the view (not the dialog sheet)
     *  turns the sky; release keeps it. */
    private boolean skyDragging;
    /**
     * The last pointer position of a drag, in screen coordinates with y growing downward.
     */
    private int skyDragLastX;
    private int skyDragLastY;

    /** HUD layout; its edit mode takes the keyboard. */
    HudLayout hud;

    /** Target reference for a mob sub-verb: for dark and appearance,
     *  NPC and OBJECT ids get their kind as a prefix; other ids pass
     *  through bare. */
    private static String mobTargetRef(String subVerb,
            MobBrowseSync.Kind kind, String id) {
        // dark and appearance need the kind as a lowercase prefix on NPC and OBJECT ids, e.g. kind
        // NPC with id "guard" gives "npc:guard". Locale.ROOT keeps the prefix the same under every
        // default locale.
        boolean needsKindTag = ("dark".equals(subVerb) || "appearance".equals(subVerb))
                && (kind == MobBrowseSync.Kind.NPC
                || kind == MobBrowseSync.Kind.OBJECT);
        if (!needsKindTag) {
            return id;
        }
        return kind.name().toLowerCase(Locale.ROOT) + ":" + id;
    }

    /** Prompt for a typed target and feed it to the staged sub-verb's flow. */
    void typeMobTarget() {
        // The staged verb is copied to a local before the browser closes, because the prompt
        // callback runs later and must not read the field.
        String subVerb = mobBrowserSubVerb;
        closeMobBrowser();
        promptText("Target slug or instance id", "", 80,
                target -> continueMobVerb(subVerb, target.trim()));
    }

    /** Continue a staged {@code mob}/{@code generate} verb against a
     *  chosen target. */
    private void continueMobVerb(String subVerb, String target) {
        // A null sub-verb, or a null or blank target, ends the flow without sending.
        if (subVerb == null || target == null || target.isBlank()) {
            return; // nothing to act on
        }
        // Sub-verbs of the form "generate:<tail>" go to the generate flow with the prefix
        // stripped, e.g. "generate:sprite" becomes "sprite".
        if (subVerb.startsWith("generate:")) {
            continueGenerateMobVerb(subVerb.substring("generate:".length()), target);
            return;
        }
        switch (subVerb) {
            case "activity" -> {
                openAdminPicker("Activity",
                        MobEditDialog.activityPickerLines(),
                        actRow -> {
                            // A cancelled or out-of-range row sends nothing. Only indices inside
                            // SCHEDULE_ACTIVITIES pick an activity.
                            if (actRow >= 0
                                    && actRow < MobEditDialog.SCHEDULE_ACTIVITIES.length) {
                                NpcActivity activity = MobEditDialog.SCHEDULE_ACTIVITIES[actRow];
                                sendAdmin("mob", "activity " + target + " "
                                        + activity.name().toLowerCase(Locale.ROOT));
                            }
                        });
            }
            case "schedule" -> promptText("mob schedule " + target
                    + " <startHour> <endHour> <activity> [roomId] | clear",
                    "", 200,
                    args -> sendAdmin("mob", "schedule " + target + " " + args));
            // Blank input sends just "dark <target>", with no trailing space.
            case "dark" -> promptTextAllowBlank("mob dark " + target
                    + " [assetId | clear] (blank = show current)",
                    "", 200,
                    args -> sendAdmin("mob", "dark " + target
                            + (args.isBlank() ? "" : " " + args)));
            case "appearance" -> promptTextAllowBlank("mob appearance " + target
                    + " [set prop=value,... | clear | preview | suggest] (blank = show)",
                    "", 400,
                    args -> sendAdmin("mob", "appearance " + target
                            + (args.isBlank() ? "" : " " + args)));
            default -> { /* unknown sub-verb */ }
        }
    }

    /**
     * Continues a generate sub-verb against a slug. Text-prompt tails cap the description at
     * aiPromptMaxChars, and picker tails send only when a row maps to a value.
     */
    private void continueGenerateMobVerb(String genSub, String slug) {
        switch (genSub) {
            case "sprite" -> promptLongText("generate sprite " + slug + " - description",
                    "", aiPromptMaxChars,
                    desc -> sendAdmin("generate", "sprite " + slug + " " + desc));
            case "sheet" -> promptLongText("generate sheet " + slug + " - description",
                    "", aiPromptMaxChars,
                    desc -> sendAdmin("generate", "sheet " + slug + " " + desc));
            case "activity" -> promptLongText("generate activity " + slug + " - description",
                    "", aiPromptMaxChars,
                    desc -> sendAdmin("generate", "activity " + slug + " " + desc));
            case "base" -> promptLongText("generate base " + slug + " - description",
                    "", aiPromptMaxChars,
                    desc -> sendAdmin("generate", "base " + slug + " " + desc));
            case "pose" -> openAdminPicker("Pose activity",
                    ActivityPosePicker.lines(null), row -> {
                        String activity = ActivityPosePicker.activityForRow(row);
                        if (activity != null) {
                            sendAdmin("generate", "pose " + slug + " " + activity);
                        }
                    });
            case "basecell" -> openAdminPicker("Base-sheet cell",
                    BaseCellPicker.lines(), row -> {
                        String cell = BaseCellPicker.cellForRow(row);
                        if (cell != null) {
                            sendAdmin("generate", "basecell " + slug + " " + cell);
                        }
                    });
            default -> { /* unknown sub-verb tail */ }
        }
    }

    void openPlayerPicker(String verb) {
        // Any open admin picker is closed first so the two pickers never show together.
        closeAdminPicker();
        playerPickerVerb = verb;
        String title;
        String confirmLabel;
        boolean includeOffline;
        // The default branch serves "restore" and any unlisted verb.
        switch (verb) {
            case "mute" -> { title = "Mute"; confirmLabel = "Mute\u2026"; includeOffline = false; }
            case "unmute" -> { title = "Unmute"; confirmLabel = "Unmute"; includeOffline = false; }
            case "art-player" -> { title = "Assign portrait"; confirmLabel = "Next\u2026"; includeOffline = true; }
            case "art-clear" -> { title = "Clear portrait"; confirmLabel = "Clear"; includeOffline = true; }
            case "playerpose" -> { title = "Player Pose"; confirmLabel = "Pick\u2026"; includeOffline = false; }
            case "stat" -> { title = "Stat"; confirmLabel = "Stat"; includeOffline = false; }
            default -> { title = "Restore"; confirmLabel = "Restore"; includeOffline = false; }
        }
        playerPickerOverlay = new PlayerPickerOverlay(title, confirmLabel, this::onPlayerPickerSelected);
        // The first flag is true only for unmute.
        playerPicker = PlayerPickerModel.open("unmute".equals(verb), includeOffline);
        playerPicker.setStatusNote("Loading players\u2026");
        // The catalog is requested only on an open connection. Otherwise the picker stays open
        // showing the loading note.
        if (connection != null && connection.isOpen()) {
            connection.send(ClientCommand.playerBrowse(includeOffline));
        }
    }

    void closePlayerPicker() {
        playerPicker = null;
        playerPickerVerb = null;
        if (playerPickerOverlay != null) {
            playerPickerOverlay.hide();
        }
    }

    void applyPlayerBrowse(PlayerBrowseSync sync) {
        if (playerPicker == null || sync == null) {
            return;
        }
        // A non-OK status keeps the current catalog and shows the server's note, or a stock
        // message when there is none.
        if (!"OK".equals(sync.status)) {
            playerPicker.setStatusNote(sync.note != null ? sync.note : "Request rejected.");
            return;
        }
        playerPicker.applyCatalog(sync);
    }

    private void syncPlayerPickerOverlay(int w, int h) {
        if (playerPicker == null || playerPickerOverlay == null) {
            return;
        }
        playerPickerOverlay.sync(uiStage, uiSkin, theme, playerPicker, w, h);
    }

    private void handlePlayerPicker() {
        if (playerPickerOverlay == null || playerPicker == null) {
            return;
        }
        // Only one action is taken per frame, in this priority: confirm button, type button, Esc,
        // Enter, then close checks.
        if (playerPickerOverlay.consumeConfirmRequested()) {
            confirmPlayerPicker();
        } else if (playerPickerOverlay.consumeTypeRequested()) {
            typePlayerPickerName();
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Esc clears an active search first, then closes the picker.
            if (playerPicker.isSearchMode()) {
                playerPicker.clearQuery();
                playerPickerOverlay.clearSearchField();
            } else {
                closePlayerPicker();
            }
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                && playerPicker.confirmName() != null) {
            confirmPlayerPicker();
        } else {
            boolean closeRequested = playerPickerOverlay.consumeCloseRequested();
            boolean leftJustPressed = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
            boolean over = false;
            boolean onCloseControl = false;
            if (leftJustPressed) {
                float mx = Gdx.input.getX();
                // libGDX reports pointer y from the top, while the stage measures from the bottom,
                // so y is flipped before the hit tests.
                float my = Gdx.graphics.getHeight() - Gdx.input.getY();
                over = playerPickerOverlay.contains(mx, my);
                onCloseControl = playerPickerOverlay.closeControlContains(mx, my);
            }
            if (PlayerPickerOverlay.shouldClose(closeRequested, leftJustPressed, over, onCloseControl)) {
                closePlayerPicker();
            }
        }
    }

    /** Selects the tapped player in the picker. */
    void onPlayerPickerSelected(String name) {
        if (playerPicker == null) {
            return;
        }
        playerPicker.selectPlayer(name);
    }

    void confirmPlayerPicker() {
        if (playerPicker == null) {
            return;
        }
        // With no name selected, the picker stays open.
        String name = playerPicker.confirmName();
        if (name == null || name.isBlank()) {
            return; // no target selected; keep the picker open
        }
        // The verb is read before closePlayerPicker, which nulls playerPickerVerb; the callbacks
        // below capture this copy.
        String verb = playerPickerVerb;
        closePlayerPicker();
        if ("mute".equals(verb)) {
            promptTextAllowBlank("Mute " + name + " for how many minutes? (blank = indefinite)",
                    "", 10,
                    minutes -> sendAdmin("mute",
                            minutes.isBlank() ? name : name + " " + minutes));
        } else if ("unmute".equals(verb)) {
            sendAdmin("unmute", name);
        } else if ("restore".equals(verb)) {
            sendAdmin("restore", name);
        } else if ("art-player".equals(verb)) {
            promptText("art player " + name + " - description", "", aiPromptMaxChars,
                    desc -> sendAdmin("art", "player " + name + " " + desc));
        } else if ("art-clear".equals(verb)) {
            sendAdmin("art", "clear " + name);
        } else if ("playerpose".equals(verb)) {
            openAdminPicker("Pose activity",
                    PlayerPosePicker.lines(), row -> {
                        String activity = PlayerPosePicker.activityForRow(row);
                        if (activity != null) {
                            // A blank activity sends the name alone.
                            sendAdmin("generate", "playerpose " + name
                                    + (activity.isBlank() ? "" : " " + activity));
                        }
                    });
        } else if ("stat".equals(verb)) {
            sendAdmin("stat", name);
        }
    }

    /** Free-text fallback: prompt for the whole command arguments. */
    void typePlayerPickerName() {
        // The verb is read before closePlayerPicker clears the field.
        String verb = playerPickerVerb;
        closePlayerPicker();
        if ("mute".equals(verb)) {
            promptText("mute <player> [minutes]", "", 60, args -> sendAdmin("mute", args));
        } else if ("unmute".equals(verb)) {
            promptText("unmute <player>", "", 40, args -> sendAdmin("unmute", args));
        } else if ("restore".equals(verb)) {
            promptTextAllowBlank("restore [player] (blank = yourself)",
                    "", 40, args -> sendAdmin("restore", args));
        } else if ("art-player".equals(verb)) {
            promptText("art player <charName> <description>", "", 200,
                    args -> sendAdmin("art", "player " + args));
        } else if ("art-clear".equals(verb)) {
            promptText("art clear <charName>", "", 60, args -> sendAdmin("art", "clear " + args));
        } else if ("playerpose".equals(verb)) {
            promptText("generate playerpose <player> [activity]", "", 80,
                    args -> sendAdmin("generate", "playerpose " + args));
        } else if ("stat".equals(verb)) {
            promptText("stat <player>", "", 40, args -> sendAdmin("stat", args));
        }
    }

    /** Requests the server's help topics once; the latch is cleared by
     *  {@link #resetHelpCorpusForPreLogin()}. */
    void requestHelpSyncOnce() {
        // The latch is set only when the request is actually sent, so a call made while
        // disconnected will try again on the next call.
        if (helpRequested || connection == null || !connection.isOpen()) {
            return;
        }
        helpRequested = true;
        connection.send(ClientCommand.help());
    }

    /** Merge the server's help topics; an empty or missing list keeps the
     *  current topics. */
    void applyHelpSync(HelpSync sync) {
        // An empty or missing topic list leaves the current topics alone instead of clearing them.
        if (sync == null || sync.topics == null || sync.topics.isEmpty()) {
            return;
        }
        HelpPanel.mergeServerTopics(sync.topics);
    }

    private void resetHelpCorpusForPreLogin() {
        helpRequested = false;
        HelpPanel.resetToBundled();
    }

    /** True while chat, a text prompt, a browser or the HUD edit mode
     *  owns the keyboard. */
    boolean uiOwnsKeyboard() {
        return chatActive || awaitingText
                || helpBrowser != null
                || gotoBrowser != null || mobBrowser != null
                || (hud != null && hud.isEditMode());
    }

    /**
     * This runs only while the help panel is open; helpBrowser and helpOverlay are used without
     * null checks.
     */
    private void handleHelpOverlay() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            if (helpBrowser.isSearchMode()) {
                helpBrowser.clearQuery();
                helpOverlay.clearSearchField();
            } else {
                closeHelpPanel();
            }
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.DPAD_UP)) {
            helpBrowser.moveSelection(-1);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.DPAD_DOWN)) {
            helpBrowser.moveSelection(1);
        } else if (helpBrowser.isSearchMode() && (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN)
                || Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP))) {
            // PAGE_UP and PAGE_DOWN move ten rows, but only in search mode.
            helpBrowser.moveSelection(Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN) ? 10 : -10);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.DPAD_RIGHT)
                || Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
            helpBrowser.openOrExpand();
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.DPAD_LEFT)) {
            helpBrowser.backOut();
        } else {
            boolean closeRequested = helpOverlay.consumeCloseRequested();
            boolean leftJustPressed = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
            boolean over = false;
            boolean onCloseControl = false;
            if (leftJustPressed) {
                float mx = Gdx.input.getX();
                // Pointer y is flipped to bottom-up stage coordinates.
                float my = Gdx.graphics.getHeight() - Gdx.input.getY();
                over = helpOverlay.contains(mx, my);
                onCloseControl = helpOverlay.closeControlContains(mx, my);
            }
            if (HelpOverlay.shouldClose(closeRequested, leftJustPressed,
                    over, onCloseControl)) {
                closeHelpPanel();
            }
        }
    }

    private void promptLinkAiKey() {
        promptText("Link AI key - paste your xAI API key", "xai-...", 120, key -> {
            connection.send(ClientCommand.linkAiKey(key));
            notice = "Linking AI key ...";
        });
    }

    /** Build an object: pick an aspect ratio first, then describe the
     *  object; the ratio is sent with the generation request. */
    void promptBuildObject() {
        if (currentRoomId == null) {
            return;
        }
        // Build on the tile ahead when it lies inside the room, otherwise
        // on the player's own tile.
        int buildX = tileX;
        int buildY = tileY;
        // Only a horizontal facing looks at the tile ahead. For example, with width 5, tileX 4 and
        // facing east, nx is 5, which is out of range, so the build lands on the player's own
        // tile.
        if (inflatedCurrent != null && facing.isHorizontal()) {
            int nx = tileX + facing.dx();
            int ny = tileY + facing.dy();
            if (nx >= 0 && nx < inflatedCurrent.width
                    && ny >= 0 && ny < inflatedCurrent.length) {
                buildX = nx;
                buildY = ny;
            }
        }
        // These are effectively-final copies for the lambdas; the tile is fixed when the build
        // starts, not when the description is submitted.
        final int bx = buildX;
        final int by = buildY;
        openAdminPicker("Aspect ratio", AspectRatioPicker.lines(), row -> {
            ImageAspectRatio picked = AspectRatioPicker.ratioForRow(row);
            // When no ratio row is picked, the request goes out with a null ratio.
            String ratio = picked == null ? null : picked.wire();
            promptLongText("Build object - describe it", "a mossy stone statue",
                    aiPromptMaxChars, desc -> {
                        // currentRoomId is read when the description is submitted, so a room
                        // change in between targets the new room.
                        connection.send(ClientCommand.generateAsset(
                                currentRoomId, desc, "object", bx, by, false, ratio));
                        notice = "Generating \"" + oneLine(desc) + "\" ...";
                    });
        });
    }

    private void promptBuildSkybox() {
        if (currentRoomId == null) {
            return;
        }
        // The scope menu always opens with its first row selected.
        menuSelIndex = 0;
        skyboxScopeMenu = true;
    }

    private static String[] skyboxScopeLines() {
        return new String[] {
                "[1] This room only",
                "[2] The whole area",
                "[Esc] Cancel"
        };
    }

    private void handleSkyboxScopeMenu() {
        int clicked = resolveMenuRow("Skybox scope", skyboxScopeLines());
        // Clicked rows map to skyboxScopeLines by index: 0 is this room, 1 is the area, 2 is
        // cancel.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == 2) {
            skyboxScopeMenu = false;
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1) || clicked == 0) {
            skyboxScopeMenu = false;
            promptBuildSkyboxDescription(false);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2) || clicked == 1) {
            skyboxScopeMenu = false;
            promptBuildSkyboxDescription(true);
        }
    }

    /**
     * Local skybox adjustment: arrow keys turn and pan the sky, Enter
     * sends {@code adjustSkybox} (area scope when asked), Esc leaves
     * adjust mode without sending.
     */
    private void handleSkyAdjust() {
        // Movement is scaled by frame time: rotation runs at 60 degrees per second and the shift
        // at 0.4 per second, so crossing the whole [-1, 1] shift range takes 5 seconds.
        float dt = Gdx.graphics.getDeltaTime();
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_LEFT)) {
            skyAdjustRotation = wrap360(skyAdjustRotation - 60f * dt);
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_RIGHT)) {
            skyAdjustRotation = wrap360(skyAdjustRotation + 60f * dt);
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_UP)) {
            skyAdjustYShift = clampYShift(skyAdjustYShift + 0.4f * dt);
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_DOWN)) {
            skyAdjustYShift = clampYShift(skyAdjustYShift - 0.4f * dt);
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
            commitSkyAdjust();
            return;
        }
        // Esc only leaves the mode. Nothing is sent, and the rotation and shift fields keep their
        // adjusted values.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            skyAdjust = false;
            return;
        }
        // Drag-adjust: horizontal drag turns the panorama, vertical drag
        // pans it. A press starts a drag only in the view, not on the
        // dialog sheet.
        boolean overDialog = skyAdjustOverlay.contains(
                Gdx.input.getX(), Gdx.graphics.getHeight() - Gdx.input.getY());
        handleSkyDrag(overDialog);
    }

    private void handleSkyDrag(boolean overDialog) {
        int x = Gdx.input.getX();
        int y = Gdx.input.getY();
        // Releasing the button ends the drag, so the next press anchors afresh instead of jumping
        // from an old position.
        if (!Gdx.input.isButtonPressed(Input.Buttons.LEFT)) {
            skyDragging = false;
            return;
        }
        // The first pressed frame only records the anchor and moves nothing. A press that starts
        // on the dialog sheet never starts a drag while the button stays held.
        if (!skyDragging) {
            if (overDialog) {
                return; // press on the dialog sheet, not the view
            }
            skyDragging = true;
            skyDragLastX = x;
            skyDragLastY = y;
            return;
        }
        // The 3D view's width leaves out the side panel and is floored at 1, so a window narrower
        // than PANEL_W still gives a positive width for the FOV and drag math.
        int viewW = Math.max(1, Gdx.graphics.getWidth() - PANEL_W);
        int h = Gdx.graphics.getHeight();
        float hFov = SkyboxUv.horizontalFov(
                camera.fieldOfView, viewW, h);
        skyAdjustRotation = wrap360(skyAdjustRotation
                + SkyboxDrag.rotationDelta(
                        x - skyDragLastX, viewW, hFov));
        // Screen y grows downward, so lastY minus y is positive when the pointer moves up.
        skyAdjustYShift = clampYShift(skyAdjustYShift
                + SkyboxDrag.yShiftDelta(skyDragLastY - y, h));
        skyDragLastX = x;
        skyDragLastY = y;
    }

    /**
     * After sending, adjust mode ends and any drag in progress is dropped.
     */
    private void commitSkyAdjust() {
        connection.send(ClientCommand.adjustSkybox(skyAdjustRoomId,
                skyAdjustRotation, skyAdjustYShift, skyAdjustAreaScope));
        // The sent values are copied into the cached room view so the local sky matches them.
        // Nothing is cached when the room is not in worldRooms.
        RoomView rv = worldRooms.get(skyAdjustRoomId);
        if (rv != null) {
            rv.skyRotationDeg = skyAdjustRotation;
            rv.skyYShift = skyAdjustYShift;
        }
        notice = skyAdjustAreaScope ? "Area skybox adjusted." : "Skybox adjusted.";
        skyAdjust = false;
        skyDragging = false;
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up: -30 gives 330 and 370
     * gives 10. The result is always in [0, 360).
     */
    private static float wrap360(float deg) {
        float d = deg % 360f;
        return d < 0 ? d + 360f : d;
    }

    /** Keeps the vertical sky shift within [-1, 1]. */
    private static float clampYShift(float y) {
        return Math.max(-1f, Math.min(1f, y));
    }

    void promptBuildSkyboxDescription(boolean areaScope) {
        promptLongText("Build skybox - describe the sky",
                "a starry night sky over distant peaks", aiPromptMaxChars, desc -> {
                    connection.send(ClientCommand.generateAsset(
                            currentRoomId, desc, "skybox", tileX, tileY, areaScope));
                    // This marks that a skybox generation is pending and records its scope.
                    pendingSkyAdjust = true;
                    pendingSkyAdjustAreaScope = areaScope;
                    notice = areaScope
                            ? "Generating area skybox \"" + oneLine(desc) + "\" ..."
                            : "Generating skybox \"" + oneLine(desc) + "\" ...";
                });
    }

    private void openRoomEditDialog() {
        if (currentRoomId == null) {
            return;
        }
        // Any open dialog is disposed before the new one is built, so only one exists at a time.
        closeRoomEditDialog();
        roomEditDialog = new RoomEditDialog(currentRoom, connection::send,
                () -> rebuildNeighborhood(currentRoomId));
    }

    private void closeRoomEditDialog() {
        if (roomEditDialog != null) {
            roomEditDialog.dispose();
            roomEditDialog = null;
        }
        if (roomEditPanel != null) {
            roomEditPanel.hide();
        }
    }

    private void openAreaEditDialog() {
        if (currentRoomId == null) {
            return;
        }
        // Any open area dialog is dropped before a new one is built from the current area fields.
        closeAreaEditDialog();
        areaEditDialog = new AreaEditDialog(currentAreaName, currentAreaResetMsg,
                currentAreaScale, currentRoomId, connection::send);
    }

    private void closeAreaEditDialog() {
        areaEditDialog = null;
        if (areaEditPanel != null) {
            areaEditPanel.hide();
        }
    }

    private void closeMobEditDialog() {
        closeScriptEditor();
        mobEditDialog = null;
        // The raw-sheet template is cleared along with the mob editor, as its field documents.
        rawSheetTemplate = null;
        resetSheetEditState();
        if (mobEditPanel != null) {
            mobEditPanel.hide();
        }
        if (rawSheetOverlay != null) {
            rawSheetOverlay.hide();
        }
        if (sheetEditPanel != null) {
            sheetEditPanel.hide();
        }
    }
}
