package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.client.audio.SongCache;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.DefaultArtSlot;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.ObjectTemplateListSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PartyMember;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.WorldClock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

/**
 * The graphical MUD client application.
 */
public class GraphicalMudClient extends ApplicationAdapter {

    /** An occupant with the room it stands in, its world position and its name plate. */
    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        final Vector3 pos;
        final Nameplate nameplate;

        /**
         * The position is a new Vector3 built from the floats, so changing pos never touches any
         * caller's vector. occ is stored as the reference that was passed in.
         */
        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ;
            this.roomId = roomId;
            pos = new Vector3(x, y, z);
            this.nameplate = nameplate;
        }
    }

    // ---- Movement / camera tuning ----
    private static final float TILE = 1f;
    /**
     * Unlike the neighbouring constants, this is a non-final instance field, so it can be
     * reassigned after construction.
     */
    private static final float DOOR_ANIM_SPEED = 270f;
    private static final float EYE_H = 1.6f;
    private static final float SAME_TILE_FORWARD_MIN = 0.65f;
    private static final float SAME_TILE_FORWARD_HEIGHT_FACTOR = 0.5f;
    private static final float SAME_TILE_SPREAD = 0.35f;
    private static final float MOVE_SPEED = 5.5555553f;
    private static final float TURN_SPEED = 281.25f;
    private static final float PITCH_SPEED = 90f;
    private static final float SYNC_TIMEOUT = 1.5f;
    private static final float BLOCKED_DOOR_TTL = 5f;
    private int PANEL_W = 320;
    private UiTheme theme = UiTheme.forScreen(768f);
    /**
     * These alias the EnvironmentLighting colors rather than copying them. Color is mutable, so
     * calling set() on either one changes the shared instance for every user.
     */
    private static final Color BASE_AMBIENT = EnvironmentLighting.BASE_AMBIENT;
    private static final Color BASE_SUN = EnvironmentLighting.BASE_SUN;
    /**
     * A shared, mutable static Color. Writing into it would recolor every use of it.
     */
    private static final Color DARK_BODY_TEXT = new Color(0.3f, 0.3f, 0.34f, 1f);
    /**
     * Final scratch colors: write into them in place instead of replacing them.
     */
    private final Color skyHorizonScratch = new Color();
    private final Color skyZenithScratch = new Color();
    private final String endpoint;

    private enum Phase {
        LAUNCH,
        LOGIN,
        SELECT,
        WORLD,
        DISCONNECTED
    }

    /**
     * Starts in WORLD rather than LAUNCH or LOGIN.
     */
    private Phase phase = Phase.WORLD;
    private boolean anonymous;
    private boolean autoEnter;
    private ReplayDriver replayDriver;
    private ReplayDriver.Facade replayFacade;
    private boolean hudHidden;
    private boolean recallEnabled = false;
    private int aiPromptMaxChars = 1000;
    int bugReportMaxChars = 500;
    /**
     * Unlike the limits around it, this has no initializer, so it stays 0 until something assigns
     * it.
     */
    int aiPlayerArtMaxChars;
    static final int SHEET_DESCRIPTION_MAX_CHARS = 400;

    // ---- Login / session ----
    boolean isAdmin = false;
    boolean isGuest = false;
    String username;
    boolean loginSent;
    private float reconnectCountdown = 0f;
    /**
     * Delay in seconds; reconnectCountdown starts at 0.
     */
    private static final float RECONNECT_DELAY_S = 5f;
    SessionStore sessions = new SessionStore();
    private final String env;
    /**
     * Collections.emptyList() is immutable, so calling add() on this default throws. Assign a new
     * list instead of mutating it.
     */
    private List<SessionEntry> launchEntries = Collections.emptyList();
    String pendingPassword;
    boolean registering;
    private String attemptToken;
    private String resumeCharacter;
    boolean captchaRequired = false;
    boolean captchaRequested;
    String pendingCaptchaToken;
    String pendingCaptchaAnswer;
    private String lastAuthPassword;
    private boolean resumePending;
    private String sessionToken;
    private long sessionExpiresAt;
    private static final String DEVICE_LABEL = "desktop";

    // ---- Text prompt ----
    boolean awaitingText;
    boolean promptJustClosed;
    final StringBuilder textBuffer = new StringBuilder();
    private String textTitle = "";
    private String textHint = "";
    /**
     * Default length cap for the text prompt.
     */
    int textMaxLen = 24;
    private boolean textSecret;
    private boolean textAllowBlank;
    private Consumer<String> textCallback;
    int textPromptSeq;

    private float vitalsClock;

    // ---- Character select ----
    private List<CharacterSummary> characters = Collections.emptyList();
    String notice = "";
    private String updateRequiredMessage;

    // Player vitals and party.
    private int playerHp, playerMaxHp, playerMana, playerMaxMana;
    private int playerMove, playerMaxMove;
    /**
     * Every vitals int defaults to 0. This flag is what tells a received 0 HP apart from no HP
     * value yet.
     */
    private boolean playerHpKnown;
    private long playerGold;
    int playerLevel;
    private long playerXp, playerXpForNextLevel;

    // Needs: hunger / thirst / fullness gauges, and drunk level.
    private int playerHunger,   playerMaxHunger;
    private int playerThirst,   playerMaxThirst;
    private int playerFullness, playerMaxFullness, playerFullnessCap;
    private int playerDrunk,    playerMaxDrunk;
    private boolean litTorch;
    // Slug, remaining hours and display name of the held lit item.
    private String litItemSlug;
    /**
     * Boxed so it can hold null, which is also its starting value. Unboxing it while it is null
     * throws a NullPointerException.
     */
    private Integer litItemRemainingHours;
    private String litItemName;
    boolean playerSneaking;
    boolean playerRunning;
    boolean playerResting;
    List<PartyMember> partyMembers = new ArrayList<>();
    // Active status effects shown as chips.
    private final List<EffectChip> activeEffects = new ArrayList<>();
    // Target HP bar state.
    private String targetName;
    private int targetHp;
    private int targetMaxHp;
    private float targetBarTtl;
    /**
     * Linger time for the target bar; targetBarTtl counts down from values like this.
     */
    private static final float TARGET_BAR_LINGER = 6f;

    static final class EffectChip {
        final String effectId;
        final String name;
        final boolean beneficial;
        /**
         * The only mutable field of a chip; the effect id, name and beneficial flag stay fixed.
         */
        float remainingSeconds;

        EffectChip(String effectId, String name, boolean beneficial, float remainingSeconds) {
            this.effectId = effectId;
            this.name = name;
            this.beneficial = beneficial;
            this.remainingSeconds = remainingSeconds;
        }
    }

    // Trained abilities.
    List<AbilityKitSync.AbilityView> abilityKit = new ArrayList<>();
    // Cooldown remaining in seconds, keyed by ability key.
    final Map<String, Float> abilityCooldowns = new HashMap<>();

    private QuestSync questJournal;
    private String selectedTargetRef;

    // Transient notification banners.
    private float levelUpBannerTtl;
    private String levelUpBannerText = "";
    private float questToastTtl;
    private String questToastText = "";

    // ---- In-world combat poses + move animation ----
    private final OccupantCombatPose combatPoses = new OccupantCombatPose();
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();
    /** Occupant slots kept for outgoing move animations. */
    private final Map<String, OccupantSlot> moveGhostSlots = new HashMap<>();

    // In-memory chat log (newest appended at the tail).
    private static final int CHAT_LOG_MAX = 60;
    private static final int CHAT_BODY_MAX = 256; // sanity ceiling on buffer (chars)
    /**
     * ArrayDeque rejects null elements: adding a null ChatLine throws a NullPointerException.
     */
    final ArrayDeque<ChatLine> chatLog = new ArrayDeque<>();
    private int chatRevision;

    boolean chatActive = false;
    final StringBuilder chatBuffer = new StringBuilder();
    // The active chat channel.
    ChatChannel chatChannel = ChatChannel.ROOM;
    // Name of the character this session plays.
    String myName;
    // ---- Chat category filters ----
    final EnumSet<ChatCategory> chatCategoriesVisible = EnumSet.allOf(ChatCategory.class);
    // Scroll into the chat log: 0 = tailing the newest lines, otherwise
    // scrolled back that many lines.
    private int chatScrollOffset;
    private static final int CHAT_SCROLL_WHEEL_LINES = 3;  // lines per notch
    private static final int CHAT_SCROLL_PAGE_LINES = 8;   // PgUp/PgDn jump
    /** "<who> leaves to the <dir>." / "arrives from the <dir>." / "flees
     *  to the <dir>." — the movement cue lines. */
    private static final Pattern MOVEMENT_CUE_PATTERN = Pattern.compile(
            ".+ (?:leaves to the|flees to the|arrives from the) \\S+\\.",
            Pattern.CASE_INSENSITIVE);

    // ---- Rendering / connection ----
    private PerspectiveCamera camera;
    private ModelBatch modelBatch;
    private Environment environment;
    ServerConnection connection;

    /** A chat entry: its display text, its filter category, and its color. */
    static final class ChatLine {
        final String text; final ChatCategory category; final Color color;
        ChatLine(String text, ChatCategory category, Color color) {
            this.text = text; this.category = category; this.color = color;
        }
    }

    // ---- Day/night cycle ----
    private WorldClock worldClock = WorldClock.defaults();

    // Lighting state.
    private final ColorAttribute ambient = new ColorAttribute(
            ColorAttribute.AmbientLight,
            BASE_AMBIENT.r, BASE_AMBIENT.g, BASE_AMBIENT.b, 1f);
    private final DirectionalLight sun = new DirectionalLight();
    private final Color sunColor = new Color();
    private final Vector3 sunDirScratch = new Vector3();

    // ---- Room model ----
    private Model roomModel;
    private ModelInstance roomInstance;
    private String renderedRoomId;

    // Animated door leaves and lava surfaces of the room.
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();
    private final List<AnimatedTexture> lavaSurfaces = new ArrayList<>();

    // ---- Occupants as decals + name plates ----
    private DecalBatch decalBatch;
    private final Map<String, Texture> occupantTextures = new HashMap<>();
    final Map<String, Texture> assetTextures = new HashMap<>();
    private final Map<String, Texture> skyboxTextures = new HashMap<>();
    // Per-asset MIME type.
    final Map<String, String> assetMimeTypes = new HashMap<>();
    // Spritesheet regions, normal and mirrored.
    final Map<String, TextureRegion[]> sheetRegions = new HashMap<>();
    final Map<String, TextureRegion[]> sheetRegionsMirrored = new HashMap<>();
    final Map<String, TextureRegion[]> activityRegions = new HashMap<>();
    final Map<String, TextureRegion[]> baseSheetRegions = new HashMap<>();
    final Map<String, TextureRegion[]> baseSheetRegionsMirrored = new HashMap<>();
    // Single-image pose regions.
    final Map<String, TextureRegion> poseRegions = new HashMap<>();
    // Per-template grid-cell overrides.
    final Map<String, CellBoundsOverride> cellBoundsOverrides = new HashMap<>();
    private final Set<String> skyboxAssetIds = new HashSet<>();
    // Assets that have already been requested.
    private final Set<String> requestedAssets = new HashSet<>();
    AssetImageCache assetImageCache = new AssetImageCache();
    private final SongCache songCache = new SongCache();
    private String currentSongHash;
    private byte[] currentSongBytes;
    private final List<Nameplate> nameplates = new ArrayList<>();

    // Reused scratch vectors.
    private final Vector3 tmpProject = new Vector3();
    private final Vector3 tmpDir = new Vector3();
    private final Vector3 tmpRight = new Vector3();
    private final Vector3 tmpEdge = new Vector3();

    private final List<OccupantSlot> occupantSlots = new ArrayList<>();
    // Other players in the room.
    private List<PlayerView> otherPlayers = Collections.emptyList();
    // Name plates parallel to otherPlayers.
    private final List<Nameplate> playerNameplates = new ArrayList<>();
    // Decal slots parallel to otherPlayers.
    private final List<PlayerSlot> playerSlots = new ArrayList<>();
    // Sprite texture shared across player decals.
    private Texture playerSprite;

    // ---- UI ----
    private Stage uiStage;
    private Skin uiSkin;
    private MenuOverlay menuOverlay;
    private TextEntryOverlay textEntryOverlay;
    private TextMenuOverlay textMenuOverlay;
    private HelpOverlay helpOverlay;
    private HelpBrowserModel helpBrowser;
    private GotoBrowserOverlay gotoBrowserOverlay;
    GotoBrowserModel gotoBrowser;
    private MobBrowserOverlay mobBrowserOverlay;
    MobBrowserModel mobBrowser;
    private String mobBrowserSubVerb;
    private Consumer<String> gotoBrowserOnConfirm;
    private Consumer<String> gotoBrowserOnTypeSubmit;
    private String gotoBrowserTypeLabel;
    private PlayerPickerOverlay playerPickerOverlay;
    PlayerPickerModel playerPicker;
    private String playerPickerVerb;
    private boolean helpRequested;
    private TexPickerOverlay texPickerOverlay;
    private SkyAdjustOverlay skyAdjustOverlay;
    private AppearanceOverlay appearanceOverlay;
    private RawSheetOverlay rawSheetOverlay;
    private SheetEditPanel sheetEditPanel;
    private RoomEditPanel roomEditPanel;
    private MobEditPanel mobEditPanel;
    private AreaEditPanel areaEditPanel;
    private AreaGroupMaterialPicker areaGroupMaterialPickerOverlay;
    AreaGroupMaterialPickerModel areaGroupMaterialPicker;
    String areaGroupMaterialPickerTagId;
    private PreWorldPanel preWorldPanel;
    private RoomDescPanel roomDescPanel;
    private ControlsPanel controlsPanel;
    // HUD panels.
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

    private static final class Nameplate {
        final Vector3 pos;
        final String text;
        /**
         * The only mutable field of a plate; it starts at 0.
         */
        float stackNudge;
        final String roomId;
        final boolean questGiver;

        /**
         * Convenience constructor: questGiver defaults to false.
         */
        Nameplate(float x, float y, float z, String text, String roomId) {
            this(x, y, z, text, roomId, false);
        }

        Nameplate(float x, float y, float z, String text, String roomId, boolean questGiver) {
            pos = new Vector3(x, y, z);
            this.text = text;
            this.roomId = roomId;
            this.questGiver = questGiver;
        }
    }

    /**
     * Ties a decal and its plate to one occupant. The tile coordinates and base world X/Z are
     * fixed at construction; only facingPick can change later.
     */
    private static final class OccupantSlot {
        final Decal decal;
        final Nameplate nameplate;
        final EditableOccupant editable;
        final String roomId;
        final int tileX;
        final int tileY;
        final float baseWx;
        final float baseWz;
        OccupantFacingFrame.Pick facingPick;

        OccupantSlot(Decal decal, Nameplate nameplate, EditableOccupant editable, String roomId, int tileX, int tileY,
                float baseWx, float baseWz, OccupantFacingFrame.Pick facingPick) {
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

    /**
     * The player counterpart of OccupantSlot. It keeps base world X/Z but has no tile coordinates;
     * only facingPick is mutable.
     */
    private static final class PlayerSlot {
        final Decal decal;
        final Nameplate nameplate;
        final PlayerView player;
        final String roomId;
        final float baseWx;
        final float baseWz;
        OccupantFacingFrame.Pick facingPick;

        PlayerSlot(Decal decal, Nameplate nameplate, PlayerView player, String roomId, float baseWx, float baseWz,
                OccupantFacingFrame.Pick facingPick) {
            this.decal = decal;
            this.nameplate = nameplate;
            this.player = player;
            this.roomId = roomId;
            this.baseWx = baseWx;
            this.baseWz = baseWz;
            this.facingPick = facingPick;
        }
    }

    /**
     * An immutable empty default; assign a new set rather than adding to it.
     */
    private Set<String> edgeDockRevealed = Collections.emptySet();
    private BitmapFont skinBodyFont;
    private BitmapFont skinTitleFont;

    // Frame-loop diagnostics.
    private final FrameStats frameStats = new FrameStats();
    private long lastFrameNanoTime;
    private long lastFrameStatsLogNanoTime;
    private boolean frameStatsOverlayVisible;

    // ---- HUD drawing ----
    private SpriteBatch hudBatch;
    private ShapeRenderer shapes;
    private BitmapFont font;
    private BitmapFont titleFont;
    /**
     * -1 equals no real pixel size, so it marks that no size has been recorded yet.
     */
    private int fontPx = -1;
    /**
     * Same -1 starting value as fontPx.
     */
    private int titleFontPx = -1;
    private GlyphLayout layout;
    private final Matrix4 hudProjection = new Matrix4();

    // ---- World state ----
    private RoomView currentRoom;
    /**
     * Kept separately from worldRooms; both are keyed by room id strings.
     */
    private final Map<String, RoomView> roomCache = new HashMap<>();
    final Map<String, RoomView> worldRooms = new HashMap<>();
    private static final int VIEW_DEPTH = 5;
    private static final int VIEW_MAX_ROOMS = 60;
    private boolean hasState;
    String currentRoomId;
    String currentAreaSlug;
    String currentAreaName;
    String currentAreaResetMsg;
    int currentAreaScale;
    final DefaultArtCache defaultArtCache = new DefaultArtCache();
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();
    DefaultArtScreen defaultArtScreen;
    DefaultArtScope defaultArtScope = DefaultArtScope.GLOBAL;
    DefaultArtSlot.Purpose defaultArtPurpose = DefaultArtSlot.Purpose.BLANK;
    DefaultArtSlot defaultArtFocus;

    // ---- Local movement / render state ----
    private int tileX;
    private int tileY;
    private Direction facing = Direction.NORTH;
    private Room inflatedCurrent;
    private float renderX;
    private float renderZ;
    private float renderYaw;
    private float targetX;
    private float targetZ;
    private float targetYaw;
    private float pitchDeg;
    private float offsetX;
    private float offsetZ;
    private boolean awaitingExit;
    private float waitTimer;
    private Direction lastBlockedDoorDir;
    private float lastBlockedDoorDirAge;
    private int footstepCounter;

    // ---- Editors and dialogs ----
    private RoomEditDialog roomEditDialog;
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;
    ScriptEditorDialog scriptEditorDialog;
    private ScriptEditorOverlay scriptEditorOverlay;
    int scriptEditorOpenSeq;
    ArtGenDialog artGenDialog;
    private ArtGenOverlay artGenOverlay;
    int artGenOpenSeq;
    private BiConsumer<String, String> artGenCallback;
    RoomTextFormDialog roomTextFormDialog;
    private RoomTextFormOverlay roomTextFormOverlay;
    int roomTextFormOpenSeq;
    private String pendingProgramTrigger;
    private String pendingProgramArgument;
    /**
     * -1 lies outside every valid list index.
     */
    private int pendingProgramIndex = -1;
    private Consumer<String> longTextCallback;
    private boolean longTextAllowBlank;
    private String pendingMobInspectRoomId;
    List<ObjectTemplateListSync.Entry> objectTemplateCatalog;
    private String objectTemplateFilter = "";
    private boolean pendingObjectTemplateListForGive;
    private SettingsConfig settings;
    private SettingsDialog settingsDialog;
    private SettingsWindow settingsWindow;

    // ---- Texture editing ----
    private boolean texMode;
    SurfaceRecipe texDraft;
    /**
     * Texture edits default to every surface.
     */
    private Surface texTarget = Surface.ALL;
    private TexturePanelWindow texturePanelWindow;
    boolean texPicker;
    final StringBuilder texPickerQuery = new StringBuilder();
    /**
     * List.of() is immutable. Assign a new list instead of adding to or sorting it.
     */
    private List<String> texPickerAll = List.of();
    List<String> texPickerMatches = List.of();
    int texPickerSel;
    int texPickerScroll;
    private static final int TEX_PICKER_ROWS = 10;
    private static final int TEX_PICKER_QUERY_MAX = 40;
    private static final int HELP_SEARCH_PAGE = 10;
    private static final int GOTO_BROWSER_PAGE = 10;
    private int menuSelIndex;
    private OccupantView occupantTarget;
    private String occupantTargetRoom;

    // ---- Raw sheet / sheet edit ----
    private OccupantView rawSheetOccupant;
    MobTemplateView rawSheetTemplate;
    private int rawSheetSel;
    private boolean sheetEditOpen;
    private boolean sheetEditEraseMode;
    /**
     * Elements are int arrays, which use identity equality. contains() and remove(Object)
     * therefore only find the same array instance, not an array with equal values.
     */
    final List<int[]> sheetEditKeyColors = new ArrayList<>();
    private int sheetEditTolerance = 90;
    private int sheetEditFringeTolerance = 120;
    private int sheetEditFringeDilationPasses = 2;
    /**
     * Same identity-equality rule for int[] elements as sheetEditKeyColors.
     */
    final List<int[]> sheetEditErasePoints = new ArrayList<>();
    private int sheetEditEraseTolerance = 32;
    private Texture sheetEditPreviewTexture;
    private String sheetEditPreviewAssetId;
    private boolean sheetEditPreviewEraseMode;
    /**
     * Starts true, since no preview texture has been built yet.
     */
    private boolean sheetEditPreviewDirty = true;
    /**
     * byte[] values are stored by reference; changing an array in place changes the cached entry.
     */
    final Map<String, byte[]> assetOriginalBytes = new HashMap<>();
    private final Set<String> assetOriginalRequested = new HashSet<>();
    final Set<String> assetOriginalUnavailable = new HashSet<>();

    // ---- Interaction panels ----
    private EditableOccupant combatMenuTarget;
    private EditableOccupant interactMenuTarget;
    private ShopListSync shopPanel;
    private TrainListSync trainPanel;
    private CorpseSync lootPanel;
    private QuestOfferSync questPanel;
    private InventorySync inventoryPanel;
    private String giveItemSlug;
    private String giveItemName;
    private InventorySync lastInventory;
    private boolean awaitingInventoryOpen;
    CharacterSheetDialog characterSheetDialog;
    private CharacterSheetPanel characterSheetPanel;
    SessionListSync accountPanel;
    private boolean awaitingAccountOpen;
    String accountPanelError;
    boolean awaitingPasswordChange;

    // ---- Appearance ----
    AppearancePanel.Phase appearancePhase;
    String appearanceDescription;
    String appearanceNote;
    String appearanceAssetId;
    String appearanceKind;
    boolean appearanceAwaiting;
    boolean skyboxScopeMenu;
    private String textMenuTitle;
    /**
     * Immutable default; replace the list rather than mutating it.
     */
    private List<String> textMenuLines = List.of();
    String adminPickerTitle;
    String[] adminPickerLines;
    private String[] adminPickerTooltips;
    private IntConsumer adminPickerOnSelect;

    // ---- Sky adjust ----
    private boolean skyAdjust;
    private String skyAdjustRoomId;
    private boolean skyAdjustAreaScope;
    private float skyAdjustRotation;
    private float skyAdjustYShift;
    private boolean pendingSkyAdjust;
    private boolean pendingSkyAdjustAreaScope;
    private boolean skyDragging;
    private int skyDragLastX;
    private int skyDragLastY;
    private boolean aggressiveMode;
    private EditableOccupant hoveredOccupant;
}
