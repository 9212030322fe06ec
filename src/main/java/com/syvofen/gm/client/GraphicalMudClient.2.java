package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.AudioSettings;
import com.syvofen.gm.client.audio.InsTuneMusicPlayer;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.SurfaceRecipe;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class GraphicalMudClient extends ApplicationAdapter {

	/** Right sidebar width; recomputed from the UI theme in create(). */
	private int PANEL_W = 320;

	/** UI scale tied to window height. */
	private UiTheme theme = UiTheme.forScreen(768);

	private static final Color BASE_SUN = EnvironmentLighting.BASE_SUN;

	/** Server endpoint; also resolves the environment name. */
	private final String endpoint;

	/** Startup flow: pick a saved character, or log in, before the world loads. */
	private enum Phase { LAUNCH, LOGIN, SELECT, WORLD, DISCONNECTED }
	/**
	 * create() always overwrites this. WORLD holds only until then.
	 */
	private Phase phase = Phase.WORLD;
	/** GM_ANON set: skip login and launch and enter the world directly. */
	private boolean anonymous;
	/** GM_USER: skip the launch menu and go straight to login with this name
	 * pre-filled. GM_ANON wins over it. */
	private boolean autoEnter;
	/** The recorded-session playback driver, or null when live. */
	private ReplayDriver replayDriver;
	/** The gate-callback facade handed to the driver. */
	private ReplayDriver.Facade replayFacade;
	/** Username for the login in progress. */
	String username;

	SessionStore sessions = new SessionStore();
	private final String env;            // keys the saved sessions and the limbo token file
	private List<SessionEntry> launchEntries = Collections.emptyList();

	/* ---- Text entry ---- */
	boolean awaitingText;
	/** Set when a text prompt commits, so the overlay can redraw in the same frame. */
	boolean promptJustClosed;
	final StringBuilder textBuffer = new StringBuilder();
	private String textTitle = "";
	private String textHint = "";
	int textMaxLen = 24;
	private boolean textSecret;
	private boolean textAllowBlank;
	private Consumer<String> textCallback;
	int textPromptSeq;

	/** Chat compose mode; typed text goes to chatBuffer. */
	boolean chatActive;
	final StringBuilder chatBuffer = new StringBuilder();

	/* ---- Rendering ---- */
	private PerspectiveCamera camera;
	private ModelBatch modelBatch;
	private Environment environment;
	ServerConnection connection;

	private final ColorAttribute ambient =
			new ColorAttribute(ColorAttribute.AmbientLight,
					BASE_AMBIENT.r, BASE_AMBIENT.g, BASE_AMBIENT.b, 1f);
	private final DirectionalLight sun = new DirectionalLight();

	private String renderedRoomId;
	private DecalBatch decalBatch;
	/** Scene2D stage hosting the widget menus; it gets input before the text catcher. */
	private Stage uiStage;
	private MenuOverlay menuOverlay;
	private TextEntryOverlay textEntryOverlay;
	private TextMenuOverlay textMenuOverlay;
	private HelpOverlay helpOverlay;
	private GotoBrowserOverlay gotoBrowserOverlay;
	private MobBrowserOverlay mobBrowserOverlay;
	private TexPickerOverlay texPickerOverlay;
	private SkyAdjustOverlay skyAdjustOverlay;
	private AppearanceOverlay appearanceOverlay;
	private RawSheetOverlay rawSheetOverlay;
	private SheetEditPanel sheetEditPanel;
	private RoomEditPanel roomEditPanel;
	private MobEditPanel mobEditPanel;
	private AreaEditPanel areaEditPanel;
	private AreaGroupMaterialPicker areaGroupMaterialPickerOverlay;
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

	/** Name label placed above a room's occupant. */
	private static final class Nameplate {
		final Vector3 pos;
		final String text;
		/**
		 * Unlike the other fields, this one is mutable, so label stacking can adjust it after
		 * construction.
		 */
		float stackNudge; // vertical shift when stacking above this label
		final String roomId;
		final boolean questGiver;
		Nameplate(float x, float y, float z, String text, String roomId) { this(x, y, z, text, roomId, false); }
		Nameplate(float x, float y, float z, String text, String roomId, boolean questGiver) {
			this.pos = new Vector3(x, y, z); this.text = text; this.roomId = roomId;
			this.questGiver = questGiver;
		}
	}
	private SpriteBatch hudBatch;
	private ShapeRenderer shapes;
	private GlyphLayout layout;
	private boolean awaitingExit;

	ScriptEditorDialog scriptEditorDialog;
	private ScriptEditorOverlay scriptEditorOverlay;
	int scriptEditorOpenSeq;
	ArtGenDialog artGenDialog;
	private ArtGenOverlay artGenOverlay;
	RoomTextFormDialog roomTextFormDialog;
	private RoomTextFormOverlay roomTextFormOverlay;
	private Consumer<String> longTextCallback;
	private boolean longTextAllowBlank;

	private SettingsConfig settings;
	private SettingsWindow settingsWindow;
	SurfaceRecipe texDraft;
	private TexturePanelWindow texturePanelWindow;
	private CharacterSheetPanel characterSheetPanel;

	/** Whether the cursor currently hovers a mob. */
	private boolean hoveredIsMob;
	private String hoverVerbHint;

	/** An editable occupant with its room and world position. */
	private static final class EditableOccupant {
		final OccupantView occ;
		final String roomId;
		final Vector3 pos;
		final Nameplate nameplate;
		EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
			this.occ = occ; this.roomId = roomId; this.pos = new Vector3(x, y, z); this.nameplate = nameplate;
		}
	}
	private final List<EditableOccupant> editableOccupants = new ArrayList<>();

	/** Sector name → room-tile tint. */
	final Map<String, Color> sectorColors = SectorPalette.colors();

	/** Room and label texture source: templates first, procedural fallback. */
	private final TextureFactory textures = new TextureFactory();
	/** Builds room nodes and nameplate anchors from placement data. */
	private final RoomNeighborhoodBuilder neighborhoodBuilder =
			new RoomNeighborhoodBuilder(sectorColors, textures);
	/** Launches room art in instex. */
	private final InstexLauncher instex = new InstexLauncher(textures.templates());
	/** Watches the templates dir; null under replay or when it could not start. */
	private TemplateWatcher templateWatcher;
	/** A template rebuild was requested. */
	private boolean templateRebuildPending;
	/** Texture pairs replaced by a template rebuild, awaiting disposal. */
	private final List<Texture[]> pendingTemplateDispose = new ArrayList<>();
	/** Template key -> version already applied. */
	private final Map<String, Long> appliedTemplateVersions = new HashMap<>();
	private final Map<String, String> suppressUploadContent = new HashMap<>();
	/** Template keys with a fetch in flight. */
	private final Set<String> pendingTemplateFetches = new HashSet<>();

	/** First-person auto-map of the rooms walked. */
	final AutoMap autoMap = new AutoMap();
	private final Path mapFile =
			Path.of(System.getProperty("user.home"), ".graphicalmud", "automap.json");

	private AudioBus audioBus;
	private MusicDirector musicDirector;
	/** The music soundfont last applied, to notice a change in the settings. */
	private String appliedMusicSoundfont;

	/** Off-screen pick buffer for map hover. */
	private FrameBuffer mapPickBuffer;
	private boolean mapPickView;

	/** Map-hover state: the room id under the cursor (null = none), plus the cursor
	 *  position it was picked at (NaN = unset). */
	private String mapHoverRoomId;
	/**
	 * NaN marks "unset". Any comparison with NaN is false, so test it with Float.isNaN.
	 */
	private float mapHoverMx = Float.NaN;
	private float mapHoverMy = Float.NaN;

	/** ~/.graphicalmud/limbo-<env>.token; a saved token seeds the connection's reconnect token. */
	Path limboTokenFile;

	/* ---- Multi-room placement ---- */
	/** Grid position of the rendered room. */
	private int curGX, curGY;
	/** The full layout as of the latest neighborhood build. */
	private List<PlacedRoom> lastPlacements = Collections.emptyList();
	/** Ids of the rooms the latest build placed. */
	private Set<String> visibleRoomIds = Collections.emptySet();

	/** The editable HUD layout; null until `create()`. */
	HudLayout hud;
	/** Identity the HUD layout was last loaded for. */
	private String hudLoadedFor;

	/** Lava-flow animation frame duration. */
	private static final long LAVA_FRAME_MILLIS = 180;

	/** Tolerance step for sheet-edit color keying. */
	private static final int SHEET_EDIT_TOLERANCE_STEP = 5;

	/** Shared `/friend` usage hint. */
	private static final String FRIEND_USAGE =
			"* Usage: /friend add|remove|list|accept|decline|requests <name>";

	private static final String GENERATE_PREFIX = "generate:";

	/** Sky rotation speed. */
	private static final float SKY_ROTATE_SPEED = 60f;

	/** Sky vertical shift speed. */
	private static final float SKY_YSHIFT_SPEED = 0.4f;

	private static final float TEXT_SHADOW_ALPHA = 0.8f;
	private static final float NAMEPLATE_STACK_GAP = 2.0f;

	/* ---- Lifecycle ---- */

	public GraphicalMudClient(String endpoint) {
		this.endpoint = endpoint;
		this.env = ClientEndpoint.env(endpoint);
		// The file name carries the environment, so each server keeps its own token. For example,
		// env "dev" gives ~/.graphicalmud/limbo-dev.token.
		this.limboTokenFile = Path.of(System.getProperty("user.home"), ".graphicalmud", "limbo-" + env + ".token");
		// Registered in the constructor, so template misses are reported even before create()
		// runs.
		textures.setTemplateMissListener(this::onTemplateMiss);
	}

	String env() { return env; }

	void wireLaunchForTest(ServerConnection conn, SessionStore store, List<SessionEntry> entries) {
		// Test hook: it sets the fields directly and does not run create().
		this.connection = conn; this.sessions = store; this.launchEntries = entries;
	}

	/** Installs the replay driver; call before create(). */
	void wireReplayDriver(ReplayDriver driver) {
		this.replayDriver = driver;
		// This must run before create(), which checks replayDriver to skip the watcher, settings
		// file, auto-map and limbo token.
		this.replayFacade = buildReplayFacade();
	}

	private ReplayDriver.Facade buildReplayFacade() {
		final GraphicalMudClient self = this;
		return new ReplayDriver.Facade() {
			// These queries dereference connection, which is set in create() or wireLaunchForTest,
			// so they must not be called before either.
			@Override public boolean isConnected() { return self.connection.isOpen(); }
			@Override public boolean isDisconnected() { return self.connection.isDisconnected(); }
			@Override public void setReplayCredentials(String username, String password) {
				self.setReplayCredentials(username, password);
			}
			@Override public String getRenderedRoomId() { return self.renderedRoomId; }
			@Override public boolean isAwaitingExit() { return self.awaitingExit; }
			@Override public boolean isCameraSettled() { return self.isCameraSettled(); }
			@Override public boolean isInWorldPhase() { return self.phase == Phase.WORLD; }
			@Override public void sendMove(Direction direction) { self.sendMoveReplay(direction); }
			@Override public void sendToggleDoor() { self.toggleFacingDoor(); }
			@Override public void openUi(String target, SettingsDialog.Tab tab) { self.openReplayUi(target, tab); }
			@Override public void closeUi() { self.closeReplayUi(); }
			@Override public void setHudVisible(boolean visible) { self.setHudVisible(visible); }
			@Override public void captureScreenshot(String filename, Path outputDir) { self.captureScreenshotReplay(filename, outputDir); }
			@Override public boolean dumpWorld(String filename, Path outputDir) { return self.dumpWorldReplay(filename, outputDir); }
			@Override public void doExit(int code) { Gdx.app.exit(); }
		};
	}

	@Override
	public void create() {
		modelBatch = new ModelBatch();
		// The template watcher is disabled under replay.
		if (replayDriver == null) {
			// The watcher may stay null, and every later use must allow for that.
			templateWatcher = startTemplateWatcherOrNull(textures.templates().dir(), this::onTemplateFileChanged);
		}

		// 67 is the vertical field of view in degrees. The viewport starts at the window size.
		camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.near = 0.1f;
		// Geometry more than 60 units from the camera is clipped.
		camera.far = 60f;

		environment = new Environment();
		environment.set(ambient);
		// The light direction has negative y, so the sun shines downward and slightly toward -x
		// and -z.
		sun.set(BASE_SUN.r, BASE_SUN.g, BASE_SUN.b, -0.5f, -0.8f, -0.3f);
		environment.add(sun);

		decalBatch = new DecalBatch(new CameraGroupStrategy(camera));

		uiStage = new Stage(new ScreenViewport());
		// Text, paste and wheel input not consumed by the Stage.
		InputAdapter textAdapter = new InputAdapter() {
			@Override public boolean keyTyped(char c) { return onTextChar(c); }
			@Override public boolean keyDown(int keycode) { return onPasteShortcut(keycode); }
			@Override public boolean scrolled(float amountX, float amountY) {
				// The open room editor claims the wheel first, then the chat log.
				if (onRoomEditWheel(amountY)) return true;
				return onChatWheel(amountY);
			}
		};
		// The Stage sees every event first. The text adapter only receives the key, char and wheel
		// events the Stage did not consume.
		Gdx.input.setInputProcessor(new InputMultiplexer(uiStage, textAdapter));

		hudBatch = new SpriteBatch();
		shapes = new ShapeRenderer();
		layout = new GlyphLayout();

		// Replay uses default settings instead of the persisted settings file.
		settings = replayDriver == null ? SettingsConfig.loadDefault() : new SettingsConfig();
		// The UI-scale override must be live before the themed widgets below are built.
		UiTheme.setScaleOverride(settings.graphics.uiScaleOverride);
		// The theme follows the window height at startup, and PANEL_W is derived from it. For
		// example, a theme panelW of 319.6 gives 320.
		theme = UiTheme.forScreen(Gdx.graphics.getHeight());
		PANEL_W = Math.round(theme.panelW());
		// Fonts and skin must exist before any overlay or panel below is constructed.
		ensureFonts();
		ensureUiSkin();
		menuOverlay = new MenuOverlay(this::playUiClick);
		textEntryOverlay = new TextEntryOverlay();
		textMenuOverlay = new TextMenuOverlay();
		helpOverlay = new HelpOverlay();
		gotoBrowserOverlay = new GotoBrowserOverlay(this::onGotoBrowserAreaSelected, this::onGotoBrowserRoomSelected);
		mobBrowserOverlay = new MobBrowserOverlay(this::onMobBrowserTargetSelected);
		texPickerOverlay = new TexPickerOverlay(this::onTexPickerChar, this::selectTexPickerRow, 40);
		skyAdjustOverlay = new SkyAdjustOverlay(this::commitSkyAdjust);
		appearanceOverlay = new AppearanceOverlay();
		rawSheetOverlay = new RawSheetOverlay(this::selectRawSheetRow, this::handleSheetEditPixelClick);
		sheetEditPanel = new SheetEditPanel(this::toggleSheetEditMode, this::removeSheetEditColor,
				this::adjustSheetEditTolerance, this::adjustSheetEditFringeTolerance,
				this::adjustSheetEditFringeDilation, this::adjustSheetEditEraseTolerance,
				this::undoSheetEditSeed, this::applySheetEditRekey, this::applySheetEditErase);
		scriptEditorOverlay = new ScriptEditorOverlay();
		artGenOverlay = new ArtGenOverlay();
		roomTextFormOverlay = new RoomTextFormOverlay();
		settingsWindow = new SettingsWindow(this::playUiClick, this::saveSettings,
				this::applyAndSaveGraphicsSettings);
		texturePanelWindow = new TexturePanelWindow(this::playUiClick,
				this::setTextureTarget,
				material -> applyTextureDraft(texDraft.setMaterial(material)),
				hue -> applyTextureDraft(texDraft.nudgeHue(hue - texDraft.hue)),
				rough -> applyTextureDraft(texDraft.nudgeRoughness(rough - texDraft.roughness)),
				scale -> applyTextureDraft(texDraft.nudgeScale(scale - texDraft.scale)),
				shape -> applyTextureDraft(texDraft.setShape(shape)),
				rotation -> applyTextureDraft(texDraft.nudgeRotation(rotation - texDraft.rotation)),
				count -> applyTextureDraft(texDraft.nudgeCount(count)),
				this::openTexturePicker, this::launchInstex, this::closeTexturePanel);
		roomEditPanel = new RoomEditPanel(this::playUiClick, this::onRoomEditSectorChange,
				this::onRoomEditMapColorChange, this::onRoomEditShapedChange,
				this::onRoomEditWidthStep, this::onRoomEditLengthStep,
				this::onRoomEditRestBonusStep, this::onRoomEditSurfaceChange,
				this::onRoomEditMaterialChange, this::onRoomEditEditTexture,
				this::onRoomEditHueChange, this::onRoomEditRoughnessChange,
				this::onRoomEditScaleChange);
		mobEditPanel = new MobEditPanel(this::playUiClick);
		areaEditPanel = new AreaEditPanel(this::playUiClick);
		areaGroupMaterialPickerOverlay = new AreaGroupMaterialPicker(this::onAreaGroupMaterialPickerSelected);
		characterSheetPanel = new CharacterSheetPanel();
		preWorldPanel = new PreWorldPanel(this::playUiClick, this::commitTextEntry, this::cancelTextEntry);
		roomDescPanel = new RoomDescPanel();
		controlsPanel = new ControlsPanel();
		vitalsPanel = new VitalsHudPanel();
		partyPanel = new PartyHudPanel();
		chatPanel = new ChatHudPanel(this::playUiClick, this::toggleChatCategory,
				this::cycleChatChannel, this::onChatScrollChanged, 256);
		hotbarPanel = new HotbarHudPanel(this::playUiClick, this::castHotbarSlot);
		questJournalPanel = new QuestJournalHudPanel();
		compassPanel = new CompassHudPanel(shapes, this::turnAndStep);
		flatCompassPanel = new FlatCompassHudPanel(shapes);
		minimapPanel = new MinimapHudPanel(this::adminGotoMapRoom,
				this::updateMapHoverFromPanel, this::clearMapHover);
		hudConfigOverlay = new HudConfigOverlay();
		sidebarBackdrop = new SidebarBackdrop();
		edgeDockOverlay = new EdgeDockOverlay();
		hudOverlayLabels = new HudOverlayLabels();
		hoverTooltip = new HoverTooltip();

		// The auto-map is read from disk only when live. Under replay it starts empty.
		if (replayDriver == null) autoMap.load(mapFile);
		hud = HudLayout.defaults(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Music plays only when the audio bus is enabled.
		audioBus = new AudioBus(AudioSettings.loadFrom(AudioSettings.defaultFile()), replayDriver != null);
		// musicDirector is null when the bus is disabled, so every use needs a null check.
		musicDirector = audioBus.isEnabled() ? new MusicDirector(
				new InsTuneMusicPlayer(audioBus.settings())) : null;
		// Remembered so a later settings change to the soundfont can be detected.
		appliedMusicSoundfont = audioBus.settings().musicSoundfont;
		connection = new ServerConnection();

		// Seed a saved limbo token as the initial reconnect token; replay skips the token file.
		if (replayDriver == null) {
			String limbo = loadLimboToken();
			// A null result means no token is saved, and the connection keeps its own default.
			if (limbo != null) connection.setReconnectToken(limbo);
		}
		// The connection opens before the startup phase is chosen, so it is live in every phase.
		connection.connect(endpoint);

		// Any non-blank value counts, including "0" or "false".
		anonymous = !isBlank(System.getenv("GM_ANON"));
		if (anonymous) {
			phase = Phase.WORLD;
		} else {
			String envUser = System.getenv("GM_USER");
			if (!isBlank(envUser)) {
				// Straight to the login screen with the name seeded.
				phase = Phase.LOGIN;
				// The name is trimmed, so surrounding whitespace in GM_USER never reaches the
				// login.
				username = envUser.trim();
				autoEnter = true;
			} else {
				phase = Phase.LAUNCH;
				refreshLaunch();
			}
		}
	}

	/** Re-read the saved sessions for this env into the launch entries. */
	private void refreshLaunch() {
		// Replay always shows an empty launch list and never reads the saved sessions.
		launchEntries = replayDriver != null ? Collections.emptyList() : sessions.loadFor(env);
		// The help text is reset only outside the world. create() sets LAUNCH before calling this,
		// so the reset happens at startup.
		if (phase != Phase.WORLD) resetHelpCorpusForPreLogin();
	}

	private static boolean isBlank(String s) { return s == null || s.isBlank(); }

	/** Open the single-line text prompt: type into the buffer, Enter hands it to onText. */
	void promptText(String title, String hint, Consumer<String> onText) {
		promptText(title, hint, 24, onText);
	}

	void promptText(String title, String hint, int maxLen, Consumer<String> onText) {
		promptText(title, hint, maxLen, false, onText);
	}

	void promptText(String title, String hint, int maxLen, boolean secret, Consumer<String> onText) {
		// Only one prompt can be open at a time. A second request while one is open is dropped,
		// and its callback is never called.
		if (awaitingText) return;
		awaitingText = true;
		textTitle = title;
		textHint = hint;
		textMaxLen = maxLen;
		textSecret = secret;
		// Every open resets blank-acceptance to false. promptTextAllowBlank turns it back on only
		// after this call returns.
		textAllowBlank = false;
		textCallback = onText;
		textBuffer.setLength(0);
		// Bumped on every open, so a watcher can tell a new prompt from the previous one even when
		// the title and hint are the same.
		textPromptSeq++;
	}

	/** Edit an existing value: the prompt opens with the current text seeded in the buffer. */
	void promptTextEditable(String title, String initial, int maxLen, Consumer<String> onText) {
		String seed = initial == null ? "" : initial;
		// The limit is raised to at least the seed length, so a seed never starts out over the
		// limit. For example, maxLen 24 with a 30-character seed gives a limit of 30.
		promptText(title, "", Math.max(maxLen, seed.length()), false, onText);
		// The seed must be appended after promptText, because promptText empties the buffer.
		textBuffer.append(seed);
	}

	/** Like {@link #promptText} but Enter commits even an EMPTY answer. Escape still cancels. */
	void promptTextAllowBlank(String title, String hint, int maxLen, Consumer<String> onText) {
		promptText(title, hint, maxLen, false, onText);
		// This must follow the promptText call, which has just reset the flag to false.
		textAllowBlank = true;
	}

	/** Multi-line counterpart to the single-line prompt: a seeded script editor.
	 *  Yields to any open editor or text entry. */
	void promptLongText(String title, String seed, int maxLen, Consumer<String> onText) {
		openLongTextPrompt(title, seed, maxLen, false, onText);
	}

	/** Long-text prompt that accepts a blank submission. */
	void promptLongTextAllowBlank(String title, String seed, int maxLen,
			Consumer<String> onText) {
		openLongTextPrompt(title, seed, maxLen, true, onText);
	}

	/** Collapse all whitespace incl newlines to single spaces, trimmed. */
	private static String oneLine(String text) {
		// For example, " a\n\t b " becomes "a b". A null input gives "".
		return text == null ? "" : text.replaceAll("\\s+", " ").trim();
	}

	private void openLongTextPrompt(String title, String seed, int maxLen,
			boolean allowBlank, Consumer<String> onText) {
		// The long prompt yields to an open single-line prompt and to any of the three dialogs. In
		// that case the request is dropped and onText is never called.
		if (awaitingText || (scriptEditorDialog != null && scriptEditorDialog.isOpen())
				|| (artGenDialog != null && artGenDialog.isOpen())
				|| (roomTextFormDialog != null && roomTextFormDialog.isOpen())) return;
		// Created lazily on first use.
		if (scriptEditorDialog == null) scriptEditorDialog = new ScriptEditorDialog();
		scriptEditorDialog.open(title, seed, maxLen, null, null);
		// Bumped on every open, so a watcher can tell a reopen apart from the dialog simply
		// staying open.
		scriptEditorOpenSeq++;
		// The callback and blank flag are stored after open(), so they always belong to the dialog
		// that was just opened.
		longTextCallback = onText;
		longTextAllowBlank = allowBlank;
	}

	/** Feed a typed character to the open text prompt: Enter commits, Backspace/Delete
	 *  removes the last character, Escape cancels. */
	boolean onTextChar(char c) {
		if (!awaitingText) return false;
		// Both CR and LF commit, whichever one the platform delivers for Enter.
		if (c == '\r' || c == '\n') {
			commitTextEntry(textBuffer.toString());
		} else if (c == '\b' || c == 127) {
			if (textBuffer.length() > 0) textBuffer.setLength(textBuffer.length() - 1);
		} else if (c == 27) {
			cancelTextEntry();
		} else if (c >= 32 && textBuffer.length() < textMaxLen) {
			textBuffer.append(c);
		}
		// Every character is consumed while a prompt is open, even one that is ignored, so no
		// later input processor sees typed text.
		return true;
	}

	void commitTextEntry(String raw) {
		// The answer is trimmed before it is checked. A blank answer without blank-acceptance
		// leaves the prompt open and the buffer untouched.
		String text = raw.trim();
		if (text.isEmpty() && !textAllowBlank) return;
		awaitingText = false;
		promptJustClosed = true;
		// The callback is moved to a local and the field is cleared before it runs. A callback
		// that opens a new prompt therefore keeps that prompt's callback instead of having it
		// wiped.
		Consumer<String> cb = textCallback;
		textCallback = null;
		cb.accept(text);
	}

	void cancelTextEntry() {
		// The buffer is not cleared here; the next promptText empties it. Unlike commit, cancel
		// does not set promptJustClosed.
		awaitingText = false;
		textCallback = null;
	}

	/** Ctrl+V / Shift+Insert paste into the chat or text prompt buffer.
	 *  Consumes only while one of them is open. */
	boolean onPasteShortcut(int keycode) {
		boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
				|| Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
		boolean shift = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
				|| Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
		boolean ctrlV = ctrl && keycode == Input.Keys.V;
		boolean shiftInsert = shift && keycode == Input.Keys.INSERT;
		if (!ctrlV && !shiftInsert) return false;
		// Chat takes the paste before the text prompt when both are active. Chat paste is capped
		// at 256 characters.
		if (chatActive) { pasteInto(chatBuffer, 256); return true; }
		if (awaitingText) { pasteInto(textBuffer, textMaxLen); return true; }
		return false;
	}

}
