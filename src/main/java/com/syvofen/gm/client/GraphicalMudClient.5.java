package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.protocol.CaptchaChallenge;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Sectors;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.WorldClock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GraphicalMudClient extends ApplicationAdapter {
    /** Width of the right-hand editor panel. */
    private int PANEL_W = 320;

    /** UI palette sized for the screen. */
    private UiTheme theme = UiTheme.forScreen(768);

    /** Sky gradient endpoints, reused every frame so the sky pass allocates nothing. */
    private final Color skyHorizonScratch = new Color();
    private final Color skyZenithScratch = new Color();

    private enum Phase {LAUNCH, LOGIN, SELECT, WORLD, DISCONNECTED}

    private Phase phase = Phase.WORLD;
    /** True when the client logs in as {@link #username} without asking for a password. */
    private boolean autoEnter;
    boolean isAdmin = false;
    boolean isGuest = false;
    String username;
    boolean loginSent;

    /** Seconds until the next reconnect attempt while the server is unreachable. */
    private float reconnectCountdown = 0f;

    /** Saved accounts shown on the launch screen. */
    private java.util.List<SessionEntry> launchEntries = java.util.Collections.emptyList();

    String pendingPassword;
    /** True when the in-flight authentication is a registration rather than a login. */
    boolean registering;

    /** The resume token waiting to be sent once the socket is open ({@link #sendPendingResumeIfConnected}). */
    private String attemptToken;

    /** The character name that {@link #attemptToken} belongs to. */
    private String resumeCharacter;

    /** True when a registration has to carry a captcha answer. */
    boolean captchaRequired = false;
    /**
     * Set once {@code CAPTCHA_REQUEST} has been sent, so a re-prompt doesn't fire a second request
     * before the first answer lands ({@link #maybeSendAuth}).
     */
    boolean captchaRequested;
    /**
     * Captcha answer captured by {@link #applyCaptchaChallenge}, held until the registration is sent
     * by {@link #maybeSendAuth}, then nulled.
     */
    String pendingCaptchaToken;
    String pendingCaptchaAnswer;
    /** The password last sent with a login or registration. */
    private String lastAuthPassword;
    /** True while a resume frame is queued to be sent once the socket is open. */
    private boolean resumePending;

    /** Big-prompt state, drawn by PreWorldPanel. */
    boolean awaitingText;
    private String textTitle = "";
    private String textHint = "";
    int textMaxLen = 24;
    private boolean textSecret;
    private java.util.function.Consumer<String> textCallback;

    private java.util.List<CharacterSummary> characters = java.util.Collections.emptyList();
    String notice = "";
    /** Non-null once the server has rejected this client build as too old; shown by the "update required" screen. */
    private String updateRequiredMessage;

    boolean chatActive;
    final StringBuilder chatBuffer = new StringBuilder();
    /** The character's display name, set at character select or creation. */
    String myName;

    private PerspectiveCamera camera;

    ServerConnection connection;

    private WorldClock worldClock = WorldClock.defaults();

    /** Skybox textures keyed by asset id; a missing entry falls back to the procedural sky. */
    private final Map<String, Texture> skyboxTextures = new HashMap<>();

    private Stage uiStage;
    private Skin uiSkin;
    private TextEntryOverlay textEntryOverlay;
    private TexPickerOverlay texPickerOverlay;
    private SkyAdjustOverlay skyAdjustOverlay;
    private RawSheetOverlay rawSheetOverlay;
    private RoomEditPanel roomEditPanel;
    private PreWorldPanel preWorldPanel;
    private RoomDescPanel roomDescPanel;
    private ControlsPanel controlsPanel;
    private VitalsHudPanel vitalsPanel;
    private PartyHudPanel partyPanel;
    private ChatHudPanel chatPanel;
    private HotbarHudPanel hotbarPanel;
    private QuestJournalHudPanel questJournalPanel;
    private SidebarBackdrop sidebarBackdrop;
    private HudOverlayLabels hudOverlayLabels;
    private HoverTooltip hoverTooltip;
    private EdgeDockOverlay edgeDockOverlay;

    private SpriteBatch hudBatch;
    private ShapeRenderer shapes;
    private BitmapFont font;
    private BitmapFont titleFont;
    private final Matrix4 hudProjection = new Matrix4();
    private RoomView currentRoom;
    /** Id of the current room. */
    String currentRoomId;
    private Direction facing = Direction.NORTH;
    /** Camera yaw in degrees. */
    private float renderYaw;
    /** Vertical look pitch in degrees. */
    private float pitchDeg;

    /** Room editor dialog - opens when editing a room from inside the world. */
    private RoomEditDialog roomEditDialog;
    /** True while the texture picker is open. */
    boolean texPicker;
    private OccupantView occupantTarget;
    private OccupantView rawSheetOccupant;

    /** The last account-panel error message; cleared when a password change is started. */
    String accountPanelError;

    /** True after {@code CHANGE_PASSWORD} is sent and before the server's answer. */
    boolean awaitingPasswordChange;

    /** Sky-adjust mode: the sky uses the values below instead of the room's own. */
    private boolean skyAdjust;
    /** Skybox yaw rotation in degrees used while adjusting. */
    private float skyAdjustRotation;
    /** Skybox vertical shift used while adjusting. */
    private float skyAdjustYShift;

    /** Sector -> tint colour. */
    final Map<String, Color> sectorColors = SectorPalette.colors();

    private final TextureFactory textures = new TextureFactory();
    /** Keys of texture fetches in flight; cleared on disconnect. */
    private final Set<String> pendingTemplateFetches = new HashSet<>();

    private void renderRoomEditDialog(int w, int h) {
        if (roomEditDialog == null) return;
        // Clamped to at least 1 so a window narrower than the panel never yields a zero or
        // negative view width. For example, w = 300 with PANEL_W = 320 gives 1.
        int viewW = Math.max(1, w - PANEL_W);

        Color sectorCol = sectorColors.getOrDefault(roomEditDialog.draftSector, Color.GRAY);
        // Copies are needed because Color.mul changes the colour in place and would otherwise
        // alter the shared palette entry. For a mid-gray tint of about 0.5, the floor comes out
        // near (0.37, 0.36, 0.34).
        Color floorCol = new Color(sectorCol).mul(0.75f, 0.72f, 0.68f, 1f);
        Color ceilCol = new Color(sectorCol).mul(0.35f, 0.34f, 0.40f, 1f);

        boolean floorFocused = roomEditDialog.surfaceFocus == Surface.FLOOR;
        boolean ceilFocused = roomEditDialog.surfaceFocus == Surface.CEILING;

        // The label falls back from the room name to the room id, then to "unknown".
        String roomLabel = (currentRoom != null && currentRoom.name != null)
                ? currentRoom.name : (currentRoomId != null ? currentRoomId : "unknown");

        // Focused surface's recipe + readiness, so the panel shows what's assigned and
        // whether it has resolved on this client.
        SurfaceRecipe focusRecipe = roomEditDialog.draftForFocus();
        String[] textFieldLines = {
                "Name: " + roomEditDialog.draftName,
                "Desc: " + MobEditDialog.firstLinePreview(roomEditDialog.draftDesc),
                "Tag: \u25C4 " + roomEditDialog.tagLabel() + " \u25BA  [Enter] new",
        };
        String materialStateText =
                roomEditDialog.materialLabel() + "  " + textureStateTag(roomEditDialog, focusRecipe);
        // Stays null when the draft has no exits.
        String exitsSummary = null;
        if (!roomEditDialog.exits.isEmpty()) {
            StringBuilder ex = new StringBuilder("Exits:");
            for (ExitView ev : roomEditDialog.exits) {
                // Only the first letter of each side is shown, and exits with a null side are left
                // out.
                if (ev.side != null) ex.append(' ').append(ev.side.name().charAt(0));
            }
            exitsSummary = ex.toString();
        }
        roomEditPanel.sync(uiStage, uiSkin, theme,
                roomLabel, textFieldLines, roomEditDialog.focusedField,
                exitsSummary, String.valueOf(facing),
                ceilCol, floorCol, ceilFocused, floorFocused,
                roomEditDialog.sectorIndex(), roomEditDialog.mapColorIndex(),
                roomEditDialog.draftShaped,
                roomEditDialog.draftWidth, roomEditDialog.draftLength, roomEditDialog.draftRestBonus,
                roomEditDialog.surfaceFocus, focusRecipe, materialStateText,
                viewW, PANEL_W, h);
    }

    /** Plain-text readiness tag on the room-editor panel: {@code [READY]} when the focused
     *  surface's material has resolved on this client, {@code [MISSING]} otherwise.
     *  Keyed on {@code {class}:{sector}}. */
    private String textureStateTag(RoomEditDialog dialog, SurfaceRecipe focusRecipe) {
        String klass = surfaceKeyClass(dialog.surfaceFocus);
        // The readiness key is "{class}:{sector}" built from the draft sector, so changing the
        // sector in the editor changes which material is checked.
        boolean ready = textures.ready(klass + ":" + dialog.draftSector, focusRecipe);
        return ready ? "[READY]" : "[MISSING]";
    }

    /** The {@code {class}} segment of a room-editor surface recipe key. */
    private static String surfaceKeyClass(Surface surface) {
        return switch (surface) {
            case FLOOR -> "floor";
            // The key segment for a ceiling is "ceil", not the enum name.
            case CEILING -> "ceil";
            // Every Surface other than FLOOR and CEILING maps to "wall".
            default -> "wall";
        };
    }

    private void renderSkybox(int viewW, int h) {
        if (currentRoom != null && currentRoom.skyboxAssetId != null) {
            Texture sky = skyboxTextures.get(currentRoom.skyboxAssetId);
            if (sky != null) {
                // Sky-adjust mode overrides the room rotation + Y-shift live.
                float rotation = skyAdjust ? skyAdjustRotation : currentRoom.skyRotationDeg;
                float yShift = skyAdjust ? skyAdjustYShift : currentRoom.skyYShift;
                float u = SkyboxUv.uLeft(renderYaw, rotation);
                // The horizontal span of the texture depends on field of view and on the view's
                // aspect ratio, so a wider window shows more of the sky.
                float uw = SkyboxUv.uWidth(camera.fieldOfView, viewW, h);
                float v = SkyboxUv.vTop(pitchDeg, yShift);
                hudProjection.setToOrtho2D(0, 0, viewW, h);
                hudBatch.setProjectionMatrix(hudProjection);
                hudBatch.begin();
                // SpriteBatch gives (u, v) to the bottom edge and (u2, v2) to the top, and texture
                // v grows downward. So the bottom gets 1 + v and the top gets v, which keeps the
                // image upright while the quad spans exactly one texture height shifted by v.
                // Swapping them would draw the sky upside down.
                hudBatch.draw(sky, 0, 0, viewW, h, u, 1 + v, u + uw, v);
                hudBatch.end();
                // Returning here skips the procedural pass; only a room with no skybox id, or
                // whose texture isn't in the map, reaches it.
                return;
            }
        }
        renderProceduralSky(viewW, h);
    }

    /** Procedural sky fallback: a vertical gradient that tracks {@link WorldClock} time-of-day in
     *  outdoor sectors; other rooms use the fixed indoor colours. The gradient math lives in
     *  {@link SkyGradient}. */
    private void renderProceduralSky(int viewW, int h) {
        if (currentRoom != null && Sectors.isOutdoor(currentRoom.sector)) {
            // Outdoor colours are recomputed from wall-clock time every frame, so the gradient
            // drifts with the world clock without any server update.
            SkyGradient.outdoor(worldClock, System.currentTimeMillis(), skyHorizonScratch, skyZenithScratch);
        } else {
            // Values are copied into the scratch colours, so later edits to the scratch objects
            // never touch the shared indoor constants.
            skyHorizonScratch.set(SkyGradient.INDOOR_HORIZON);
            skyZenithScratch.set(SkyGradient.INDOOR_ZENITH);
        }
        hudProjection.setToOrtho2D(0, 0, viewW, h);
        shapes.setProjectionMatrix(hudProjection);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Bottom pair gets the horizon colour, top pair the zenith colour.
        shapes.rect(0, 0, viewW, h, skyHorizonScratch, skyHorizonScratch, skyZenithScratch, skyZenithScratch);
        shapes.end();
    }

    /**
     * Called after the connection drops: switches to the reconnect screen, resets the session flags
     * and closes every prompt, overlay and dialog that was open.
     */
    void onDisconnected() {
        phase = Phase.DISCONNECTED;
        // The first reconnect attempt waits five seconds.
        reconnectCountdown = 5f;
        isAdmin = false;
        isGuest = false;
        // A queued resume must not be delivered on the next connection.
        resumePending = false;
        // A fetch sent on the dropped connection gets no reply there. Clearing the set keeps its
        // key from staying marked as in flight.
        pendingTemplateFetches.clear();

        awaitingText = false;
        // Dropping the callback means a prompt answered after the drop can't act on the old
        // session.
        textCallback = null;
        // Each panel is null-checked because a drop may arrive before that panel has been built.
        if (textEntryOverlay != null) textEntryOverlay.hide();
        if (roomDescPanel != null) roomDescPanel.hide();
        if (controlsPanel != null) controlsPanel.hide();
        if (vitalsPanel != null) vitalsPanel.hide();
        if (partyPanel != null) partyPanel.hide();
        if (chatPanel != null) chatPanel.hide();
        if (hotbarPanel != null) hotbarPanel.hide();
        if (questJournalPanel != null) questJournalPanel.hide();
        if (sidebarBackdrop != null) sidebarBackdrop.hide();
        if (edgeDockOverlay != null) edgeDockOverlay.hide();
        if (hudOverlayLabels != null) hudOverlayLabels.hide();
        if (hoverTooltip != null) hoverTooltip.hide();
        chatActive = false;
        chatBuffer.setLength(0);
        closeRoomEditDialog();
        closeTexturePanel();
        // The texture picker, sky-adjust and raw-sheet overlays are world-only state too.
        texPicker = false;
        if (texPickerOverlay != null) texPickerOverlay.hide();
        if (skyAdjustOverlay != null) skyAdjustOverlay.hide();
        if (rawSheetOverlay != null) rawSheetOverlay.hide();
        // The browsers and pickers hold ids from the old connection.
        closeGotoBrowser();
        closeMobBrowser();
        closePlayerPicker();
        occupantTarget = null;
        rawSheetOccupant = null;
        closeMobEditDialog();
        closeAreaEditDialog();
        closeAreaGroupMaterialPicker();
    }

    /**
     * Reconnect screen shown while the server is unreachable, counting down
     * {@link #reconnectCountdown}.
     */
    private void renderDisconnected() {
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        Gdx.gl.glViewport(0, 0, w, h);
        Gdx.gl.glClearColor(0.05f, 0.05f, 0.10f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        java.util.List<PreWorldPanel.Row> rows = new java.util.ArrayList<>();
        rows.add(new PreWorldPanel.Row(
                "Reconnecting in " + Math.max(1, (int) Math.ceil(reconnectCountdown)) + " second(s)...",
                new Color(0.9f, 0.85f, 0.8f, 1)));
        syncPreWorldPanel(w, h, "Connection lost", rows, null);
    }

    /**
     * Screen shown after the server rejects this build as too old: there is no retry action,
     * just the server's upgrade message.
     */
    private void renderUpdateRequired() {
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        Gdx.gl.glViewport(0, 0, w, h);
        Gdx.gl.glClearColor(0.08f, 0.04f, 0.04f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        java.util.List<PreWorldPanel.Row> rows = new java.util.ArrayList<>();
        // Only reached once updateRequiredMessage is non-null.
        rows.add(new PreWorldPanel.Row(updateRequiredMessage, new Color(0.9f, 0.85f, 0.85f, 1f)));
        rows.add(new PreWorldPanel.Row(
                "Download the latest GraphicalMud and reconnect.", new Color(0.65f, 0.65f, 0.7f, 1f)));
        syncPreWorldPanel(w, h, "Update required", rows, null);
    }

    private void syncPreWorldPanel(int w,
                                   int h,
                                   String title,
                                   java.util.List<PreWorldPanel.Row> rows,
                                   PreWorldPanel.Prompt prompt) {
        preWorldPanel.sync(uiStage, uiSkin, theme, font, titleFont, title, rows, prompt, w, h);
    }

    // === Login -> character select -> world ===

    private void renderLogin() {
        // Auth is attempted before input is read, so a password entered on an earlier frame is
        // sent as soon as the socket is open.
        maybeSendAuth();
        if (phase == Phase.LAUNCH) {
            handleLaunchInput();
        } else {
            handleLoginInput();
        }

        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        Gdx.gl.glViewport(0, 0, w, h);
        Gdx.gl.glClearColor(0.05f, 0.05f, 0.08f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        java.util.List<PreWorldPanel.Row> rows = new java.util.ArrayList<>();
        if (phase == Phase.LAUNCH) {
            addLaunchRows(rows);
        } else if (phase == Phase.LOGIN) {
            rows.add(new PreWorldPanel.Row(
                    username == null ? "Enter a username to begin..." : "Account: " + username, UiTheme.BODY_TEXT));
            rows.add(new PreWorldPanel.Row(notice, UiTheme.NOTICE_TEXT));
        } else {
            rows.add(new PreWorldPanel.Row("Account: " + username, UiTheme.BODY_TEXT));
            if (isGuest) {
                rows.add(new PreWorldPanel.Row("(guest \u2014 register to keep your name)", UiTheme.NOTICE_TEXT));
            }
            // At most nine characters are listed because only keys 1-9 select a row.
            int max = Math.min(9, characters.size());
            for (int i = 0; i < max; i++) {
                CharacterSummary c = characters.get(i);
                // A per-iteration copy, because the click lambda needs an effectively final index.
                int row = i;
                rows.add(new PreWorldPanel.Row(
                        (i + 1) + ". " + c.name + "  (" + c.race + " " + c.charClass + ")  L" + c.level,
                        UiTheme.BODY_TEXT,
                        () -> activateSelectRow(row)));
            }
            rows.add(new PreWorldPanel.Row(notice, UiTheme.NOTICE_TEXT));
            rows.add(new PreWorldPanel.Row("New characters start as HUMAN WARRIOR.", UiTheme.NOTICE_TEXT));
            if (isGuest) {
                rows.add(new PreWorldPanel.Row("[R] Register this account to keep your name", UiTheme.HINT_TEXT));
            }
        }
        PreWorldPanel.Prompt prompt =
                awaitingText ? new PreWorldPanel.Prompt(textTitle, textHint, textSecret, textMaxLen) : null;
        syncPreWorldPanel(w, h, "GraphicalMud - Darkhaven", rows, prompt);
    }

    /** Launch screen rows: saved accounts (1-9 plays, Shift+number forgets) then the auth menu. */
    private void addLaunchRows(java.util.List<PreWorldPanel.Row> rows) {
        // Capped at nine to match the number keys. An empty list shows the "no saved accounts"
        // line and no key hint.
        int max = Math.min(9, launchEntries.size());
        rows.add(new PreWorldPanel.Row(
                max == 0 ? "No saved accounts on this machine." : "Welcome back - choose an account:",
                UiTheme.BODY_TEXT));
        for (int i = 0; i < max; i++) {
            SessionEntry e = launchEntries.get(i);
            int row = i;
            rows.add(new PreWorldPanel.Row(
                    (i + 1) + ". Play as " + e.character + " (" + e.username + ")",
                    UiTheme.BODY_TEXT,
                    () -> activateLaunchRow(row, false)));
        }
        if (max > 0) {
            // For three entries, this reads "Press 1-3 to play".
            rows.add(new PreWorldPanel.Row(
                    "Press 1-" + max + " to play; Shift+number to remove.", new Color(0.6f, 0.65f, 0.7f, 1f)));
        }
        rows.add(new PreWorldPanel.Row(
                "[L] Log in    [R] Register a new account    [G] Play as guest    [O] Options",
                new Color(0.8f, 0.85f, 0.9f, 1f)));
        rows.add(new PreWorldPanel.Row(notice, UiTheme.NOTICE_TEXT));
    }

    /** Sends a queued resume, or LOGIN/REGISTER if we have a username and haven't sent one yet. */
    void maybeSendAuth() {
        // A queued resume always wins over a login or registration in the same frame. When it is
        // sent, nothing else is attempted until the next call.
        if (sendPendingResumeIfConnected()) {
            return;
        }
        // Runs every frame. loginSent stops the frame being re-sent each frame, and the
        // open-socket check defers sending until the connection is up.
        if (phase == Phase.LOGIN && !loginSent && username != null && connection.isOpen()) {
            // Auto-enter logs in by username alone when no password was captured.
            if (autoEnter && pendingPassword == null) {
                connection.send(ClientCommand.login(username));
                loginSent = true;
                notice = "Logging in as " + username + " ...";
            } else if (pendingPassword != null) {
                // A registration that needs a captcha requests the challenge once and waits here
                // until an answer lands. A login never needs a captcha.
                if (registering && captchaRequired && pendingCaptchaAnswer == null) {
                    if (!captchaRequested) {
                        captchaRequested = true;
                        connection.send(ClientCommand.requestCaptcha());
                        notice = "Solving a quick captcha before registering ...";
                    }
                    // Returns while the challenge is unanswered, so the registration is retried on
                    // a later frame once applyCaptchaChallenge has stored an answer.
                    return;
                }
                // Captured before pendingPassword is nulled below, so the sent password is still
                // available after the frame goes out.
                lastAuthPassword = pendingPassword;
                // A registration also carries the captcha token and answer; a login has none.
                connection.send(registering
                        ? ClientCommand.register(username, pendingPassword, "desktop", pendingCaptchaToken, pendingCaptchaAnswer)
                        : ClientCommand.login(username, pendingPassword, "desktop"));
                loginSent = true;
                pendingPassword = null;
                pendingCaptchaToken = null;
                pendingCaptchaAnswer = null;
                // Reset so that a later registration on this session requests a fresh challenge
                // rather than waiting forever.
                captchaRequested = false;
                notice = (registering ? "Registering " : "Logging in as ") + username + " ...";
            }
        }
    }

    /**
     * Applies a captcha challenge: presents {@code challenge.question} in the big-prompt and stores the
     * answer in {@link #pendingCaptchaToken}/{@link #pendingCaptchaAnswer}, so {@link #maybeSendAuth}
     * can send the registration. Challenges without a token or question are ignored.
     */
    void applyCaptchaChallenge(CaptchaChallenge challenge) {
        if (challenge.token == null || challenge.question == null) return;
        // The captcha answer is limited to 8 characters. The token and answer are stored only when
        // the prompt is submitted.
        promptText("Captcha - " + challenge.question, "", 8, answer -> {
            pendingCaptchaToken = challenge.token;
            pendingCaptchaAnswer = answer;
        });
    }

    private void handleLoginInput() {
        if (awaitingText) {
            return; // The prompt owns the input while it is open.
        }
        if (phase == Phase.LOGIN && !loginSent && Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Escape backs out to the launch screen, but only before LOGIN has been sent.
            phase = Phase.LAUNCH;
            refreshLaunch();
            return;
        }
        if (phase == Phase.SELECT) {
            if (isGuest && Gdx.input.isKeyJustPressed(Input.Keys.R)) {
                beginAuth(true); // Register this guest account.
                return;
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.N)) {
                beginCreateCharacter();
                return;
            }
            int max = Math.min(9, characters.size());
            for (int i = 0; i < max; i++) {
                // NUM_1 through NUM_9 are consecutive libGDX key codes, so NUM_1 + i is the key
                // for row i + 1. The loop bound of 9 keeps it from running past NUM_9.
                if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + i)) {
                    activateSelectRow(i);
                    return;
                }
            }
        }
    }

    /** Launches the create-character prompt sequence. */
    void beginCreateCharacter() {
        // New characters always start as a human warrior.
        promptText("Create character - name", "Hero", name -> {
            myName = name;
            connection.send(ClientCommand.createCharacter(name, Race.HUMAN, CharClass.WARRIOR));
            notice = "Creating " + name + " ...";
        });
    }

    void activateSelectRow(int index) {
        // The index comes from a key or a click, so it is range-checked against the current list.
        if (index < 0 || index >= characters.size()) return;
        CharacterSummary c = characters.get(index);
        myName = c.name;
        connection.send(ClientCommand.selectCharacter(c.id));
        notice = "Entering world as " + c.name + " ...";
    }

    /** Launch screen: 1-9 plays a saved account (Shift+number forgets it); L/R/G log in/register/guest; O settings. */
    private void handleLaunchInput() {
        if (awaitingText) {
            return; // The prompt owns the input while it is open.
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.L)) {
            beginAuth(false);
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            beginAuth(true);
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.G)) {
            beginGuestLogin();
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.O)) {
            openSettingsDialog();
            return;
        }
        // Shift+number forgets the account; bare number plays it.
        boolean remove = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        int max = Math.min(9, launchEntries.size());
        for (int i = 0; i < max; i++) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + i)) {
                activateLaunchRow(i, remove);
                return;
            }
        }
    }

    /** Activates a launch entry - plays it, or forgets it when {@code remove}, guarded against a dead socket. */
    void activateLaunchRow(int index, boolean remove) {
        // Range-checked because the entry list can be shorter than the row that was activated.
        if (index < 0 || index >= launchEntries.size()) return;
        SessionEntry e = launchEntries.get(index);
        if (remove) {
            // Removing an account needs the live connection.
            if (!connection.isOpen()) {
                notice = "Reconnecting - can't remove an account yet.";
                return;
            }
            removeSession(e);
        } else {
            playSession(e);
        }
    }

    /** Starts a login or registration: prompts for username and password, which {@link #maybeSendAuth} then sends. */
    void beginAuth(boolean register) {
        registering = register;
        pendingPassword = null;
        username = null;
        // Cleared so that maybeSendAuth will send once the new username and password arrive.
        loginSent = false;
        notice = "";
        // A captcha answered on a prior, abandoned attempt must not carry over.
        captchaRequested = false;
        pendingCaptchaToken = null;
        pendingCaptchaAnswer = null;
        phase = Phase.LOGIN;
        final String verb = register ? "Register" : "Log in";
        promptText(verb + " - choose a username", "wanderer", name -> {
            username = name;
            // The password prompt opens only after a username is given. It is secret, up to 64
            // characters, and maybeSendAuth picks it up on its next run.
            promptText(verb + " - password", "", 64, true, pw -> pendingPassword = pw);
        });
    }

    /**
     * Change Password: chains the three password prompts (current, new, confirm), then
     * submits them via {@link #submitChangePassword}.
     */
    void beginChangePassword() {
        accountPanelError = null;
        promptText("Change password - current password", "", 64, true, current ->
                promptText("Change password - new password", "", 64, true, next ->
                        promptText("Change password - confirm new password", "", 64, true, confirm ->
                                submitChangePassword(current, next, confirm))));
    }

    /** Checks the new password against its confirmation and sends {@code CHANGE_PASSWORD};
     *  a mismatch is reported without a round-trip. */
    private void submitChangePassword(String current, String next, String confirm) {
        // A mismatch is reported locally, and awaitingPasswordChange stays false because nothing
        // was sent.
        if (!next.equals(confirm)) {
            accountPanelError = "New password and confirmation did not match.";
            return;
        }
        // Set before sending so the answer is recognised whenever it arrives.
        awaitingPasswordChange = true;
        connection.send(ClientCommand.changePassword(current, next));
    }

    /**
     * Starts a guest login from the launch menu; no username or password is needed. The guest
     * frame is sent right away, so the connection must already be open.
     */
    void beginGuestLogin() {
        if (!connection.isOpen()) {
            notice = "Reconnecting - can't play as guest yet.";
            return;
        }
        registering = false;
        pendingPassword = null;
        username = null;
        // Clearing the token makes sendPendingResumeIfConnected return false, so a queued resume
        // can't follow the guest frame.
        attemptToken = null;
        resumeCharacter = null;
        // Set before sending so maybeSendAuth never follows the guest frame with a LOGIN. Its
        // username check would also fail, since the username is now null.
        loginSent = true;
        notice = "Entering as a guest ...";
        phase = Phase.LOGIN;
        connection.send(ClientCommand.guestLogin());
    }

    /**
     * Sends the queued {@code RESUME} frame once the connection is open.
     *
     * @return true when the frame was sent this call.
     */
    boolean sendPendingResumeIfConnected() {
        // All three must hold: a resume is queued, a token exists, and the socket is open.
        // Otherwise this returns false and the caller goes on to the normal auth path.
        if (!resumePending || attemptToken == null || !connection.isOpen()) return false;
        connection.send(ClientCommand.resume(attemptToken));
        // Marking the login as sent stops maybeSendAuth from also sending LOGIN or REGISTER on the
        // same connection. Clearing resumePending makes the frame go out once.
        loginSent = true;
        resumePending = false;
        return true;
    }

}
