package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.AudioSettings;
import com.syvofen.gm.client.audio.CombatSfx;
import com.syvofen.gm.client.audio.FootstepSfx;
import com.syvofen.gm.client.audio.InsTuneMusicPlayer;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.client.audio.SfxRecipes;
import com.syvofen.gm.client.audio.SongCache;
import com.syvofen.gm.client.audio.SoundFonts;
import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.ai.AppearanceFeature;
import com.syvofen.gm.common.ai.BaseSheetLayout;
import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.DefaultArtSlot;
import com.syvofen.gm.common.ai.ImageAspectRatio;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.SheetEditOp;
import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.ai.VisualEffect;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.MovementStyle;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.character.Sustenance;
import com.syvofen.gm.common.character.WearVerb;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.AccountSync;
import com.syvofen.gm.common.protocol.AdminSync;
import com.syvofen.gm.common.protocol.AreaAtlasSync;
import com.syvofen.gm.common.protocol.AreaEditSync;
import com.syvofen.gm.common.protocol.AssetData;
import com.syvofen.gm.common.protocol.AssetOriginalData;
import com.syvofen.gm.common.protocol.AssetSync;
import com.syvofen.gm.common.protocol.AuthError;
import com.syvofen.gm.common.protocol.CaptchaChallenge;
import com.syvofen.gm.common.protocol.CharacterCreateError;
import com.syvofen.gm.common.protocol.CharacterSheetSync;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.ChatMessage;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CombatEvent;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.DoorSync;
import com.syvofen.gm.common.protocol.EffectsSync;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.GotoBrowseSync;
import com.syvofen.gm.common.protocol.HelpSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.LimboTokenSync;
import com.syvofen.gm.common.protocol.MobBrowseSync;
import com.syvofen.gm.common.protocol.MobInspectSync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.ObjectTemplateListSync;
import com.syvofen.gm.common.protocol.OccupantShape;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PartyMember;
import com.syvofen.gm.common.protocol.PartySync;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.PlayerBrowseSync;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.PresenceSync;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomEditSync;
import com.syvofen.gm.common.protocol.RoomExits;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.RoomTextFormPayload;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.ServerFlagsSync;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.SheetImageEditSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.SongData;
import com.syvofen.gm.common.protocol.SurfaceGroupsSync;
import com.syvofen.gm.common.protocol.TextureTemplateSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.protocol.UpdateRequired;
import com.syvofen.gm.common.protocol.VitalsSync;
import com.syvofen.gm.common.protocol.WhereEntry;
import com.syvofen.gm.common.protocol.WhereSync;
import com.syvofen.gm.common.protocol.WhoEntry;
import com.syvofen.gm.common.protocol.WhoSync;
import com.syvofen.gm.common.protocol.WorldTimeSync;
import com.syvofen.gm.common.world.ActivityScheduleEntry;
import com.syvofen.gm.common.world.AreaRegistry;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Exit;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.NpcActivity;
import com.syvofen.gm.common.world.PatrolRoute;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.RoomFlag;
import com.syvofen.gm.common.world.RoomInflater;
import com.syvofen.gm.common.world.RoomVisibility;
import com.syvofen.gm.common.world.Sectors;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.WorldClock;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * The libGDX application for the client: the 3D room view fills the window except for a
 * PANEL_W-wide side panel, and the scene2d stage draws the dialogs and overlays on top.
 */
public class GraphicalMudClient extends ApplicationAdapter {

    /**
     * An occupant with its room, world position and nameplate, used for hit
     * detection. {@code pos} is the occupant's world position (matches its Decal).
     */
    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        /**
         * The reference is final, but the vector is moved in place each time decals are
         * repositioned.
         */
        final Vector3 pos;      // world position, matches the Decal
        final Nameplate nameplate; // this occupant's own nameplate

        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ;
            this.roomId = roomId;
            this.pos = new Vector3(x, y, z);
            this.nameplate = nameplate;
        }
    }

    // ---- Movement / camera tuning ----
    private static final float TILE = 1f;
    /**
     * How fast door leaves swing, in degrees per second.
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
	/** Right sidebar width; recomputed from the UI theme in create(). */
	private int PANEL_W = 320;
    /** The screen-scale theme: padding, bar heights and row/gap metrics read by the HUD panels. */
    private UiTheme theme = UiTheme.forScreen(768.0F);
    /**
     * These alias the EnvironmentLighting colors rather than copying them. Color is mutable, so
     * calling set() on either one changes the shared instance for every user.
     */
    private static final Color BASE_AMBIENT = EnvironmentLighting.BASE_AMBIENT;
    private static final Color BASE_SUN = EnvironmentLighting.BASE_SUN;
    /** Body-text color used while the current room is dark -- darker than the themed {@code BODY_TEXT}. */
    private static final Color DARK_BODY_TEXT = new Color(0.30f, 0.30f, 0.34f, 1f);
    /** Sky gradient endpoints, reused every frame so the sky pass allocates nothing. */
    private final Color skyHorizonScratch = new Color();
    private final Color skyZenithScratch = new Color();
	/** Server endpoint; also resolves the environment name. */
	private final String endpoint;

    /** Which full-screen surface is showing. {@code WORLD} = the in-game view + HUD. */
    private enum Phase { LAUNCH, LOGIN, SELECT, WORLD, DISCONNECTED }

    /**
     * Starts as WORLD, so room syncs are accepted before any phase change.
     */
    private Phase phase = Phase.WORLD;
	/** GM_ANON set: skip login and launch and enter the world directly. */
	private boolean anonymous;
	/** GM_USER: skip the launch menu and go straight to login with this name
	 * pre-filled. GM_ANON wins over it. */
	private boolean autoEnter;
    /** Drives the client from a recorded session; null when connected live. */
    private ReplayDriver replayDriver;
	/** The gate-callback facade handed to the driver. */
	private ReplayDriver.Facade replayFacade;
    /**
     * While true, the HUD layout edit toggle is ignored.
     */
    private boolean hudHidden;
    /** Whether recall is enabled, from the server flags. Off until the server says otherwise. */
    private boolean recallEnabled = false;
    /**
     * The AI prompt character cap the server advertised on the last flags
     * frame; a fallback until the first one arrives.
     */
    private int aiPromptMaxChars = 1000;
    /** The bug-report message cap the server advertised on the last flags frame (same fallback until the first one). */
    int bugReportMaxChars = 500;
    /**
     * The player-art prompt cap the server advertised on the last flags
     * frame; 0 until the first one arrives.
     */
    int aiPlayerArtMaxChars = 0;
    static final int SHEET_DESCRIPTION_MAX_CHARS = 400;

    // ---- Login / session ----
    /** Gates the admin-only controls; false until the server says otherwise. */
    boolean isAdmin = false;
    /** This account is a guest (from the account sync). */
    boolean isGuest = false;
    /** The account name used for login and for remembered sessions. */
    String username;
    boolean loginSent;
    /** Seconds until the next reconnect attempt while the server is unreachable. */
    private float reconnectCountdown = 0f;
    /**
     * Delay in seconds; reconnectCountdown starts at 0.
     */
    private static final float RECONNECT_DELAY_S = 5f;
    /** Saved sessions; used to resume or remove them. */
    SessionStore sessions = new SessionStore();
	private final String env;            // keys the saved sessions and the limbo token file
    /**
     * Collections.emptyList() is immutable, so calling add() on this default throws. Assign a new
     * list instead of mutating it.
     */
    private List<SessionEntry> launchEntries = Collections.emptyList();
    /** Password to send with the next login/register. */
    String pendingPassword;
    /** True when the in-flight authentication is a registration rather than a login. */
    boolean registering;
    /** The resume token waiting to be sent once the socket is open ({@link #sendPendingResumeIfConnected}). */
    private String attemptToken;
    /** Character to enter automatically once characters are loaded. */
    private String resumeCharacter;
    /** Whether registration needs a captcha (from the server flags). */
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
    /** Password of the last auth attempt, restored for a captcha retry. */
    private String lastAuthPassword;
    /** Set when a resume was requested while the connection was not open, so the resume can be sent
     *  once it connects. */
    private boolean resumePending;
    /** Session token from the last account sync. */
    private String sessionToken;
    private long sessionExpiresAt;
    private static final String DEVICE_LABEL = "desktop";

    // ---- Text prompt ----
    /**
     * While a text prompt is waiting, the art-gen and room text forms refuse to open.
     */
    boolean awaitingText = false;
    /** Set the frame a prompt closes so the same Enter can't also open the chat bar.
     *  Consumed by {@link #handleInput}. */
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

    /** Elapsed seconds, used to drive the low-HP flash. */
    private float vitalsClock;

    // ---- Character select ----
    /** This account's characters. */
    private List<CharacterSummary> characters = Collections.emptyList();
    /** Status notice shown at the bottom of the controls panel; empty = none. */
    String notice = "";
    /** Non-null once the server has rejected this client build as too old; shown by the "update required" screen. */
    private String updateRequiredMessage;

    private int playerHp;
    private int playerMaxHp;
    /** Spell-resource pool (0 max = no MP bar). */
    private int playerMana;
    private int playerMaxMana;
    /** Movement-energy pool -- the ST bar. */
    private int playerMove;
    private int playerMaxMove;
    /**
     * Every vitals int defaults to 0. This flag is what tells a received 0 HP apart from no HP
     * value yet.
     */
    private boolean playerHpKnown;
    private long playerGold;
    /** Latest level / XP totals (see {@link VitalsSync}). */
    int playerLevel;
    /** The local player's current XP -- feeds the XP bar (see {@link #buildVitalsBars}). */
    private long playerXp;
    /** XP required to reach the next level -- the ceiling of the XP bar. */
    private long playerXpForNextLevel;

    // Player condition gauges (hunger/thirst/fullness/drunk) shown on the character sheet.
    private int playerHunger, playerMaxHunger, playerThirst, playerMaxThirst;
    private int playerFullness, playerMaxFullness, playerFullnessCap;
    private int playerDrunk,    playerMaxDrunk;
    /** Whether a torch is lit -- drives the torch HUD label and the [Z] hint. */
    private boolean litTorch;
    /**
     * Catalog slug of the light source currently producing the glow. Retargeted
     * on each inventory refresh while lit.
     */
    private String litItemSlug;
    /**
     * Boxed so it can hold null, which is also its starting value. Unboxing it while it is null
     * throws a NullPointerException.
     */
    private Integer litItemRemainingHours;
    private String litItemName;
    /** Toggle states from the latest {@link VitalsSync}. */
    boolean playerSneaking;
    boolean playerRunning;
    boolean playerResting;
    /** The local player's party -- each member's name, HP and Mana, drawn as bars in the party window.
     *  Empty when ungrouped. */
    List<PartyMember> partyMembers = new ArrayList<>();
    /** The status effects currently affecting the local player -- chips on the vitals panel. Each chip
     *  ticks its own {@code remainingSeconds} down locally and is dropped once it is no longer visible. */
    private final List<EffectChip> activeEffects = new ArrayList<>();
    /** Target HP bar, shown while {@link #targetBarTtl} is positive. */
    private String targetName;
    private int targetHp;
    private int targetMaxHp;
    private float targetBarTtl;             // seconds until the target bar fades
    /**
     * Linger time for the target bar; targetBarTtl counts down from values like this.
     */
    private static final float TARGET_BAR_LINGER = 6f;

    /** One status effect currently affecting the local player. {@code remainingSeconds} is
     *  ticked down locally (see {@link #tickActiveEffects}). */
    static final class EffectChip {
        final String effectId;
        final String name;
        final boolean beneficial;
        float remainingSeconds;

        EffectChip(String effectId, String name, boolean beneficial, float remainingSeconds) {
            this.effectId = effectId;
            this.name = name;
            this.beneficial = beneficial;
            this.remainingSeconds = remainingSeconds;
        }
    }

    /** The player's ability kit, refreshed from each {@link AbilityKitSync}. Empty until the first sync. */
    List<AbilityKitSync.AbilityView> abilityKit = new ArrayList<>();
    /**
     * An ability with no entry here counts as ready; castHotbarSlot treats a missing id as 0
     * seconds left.
     */
    final Map<String, Float> abilityCooldowns = new HashMap<>(); // abilityId -> seconds until ready

    /** The local player's quest journal, shown in the quest journal HUD window. */
    private QuestSync questJournal;
    /** Instance id of the occupant currently targeted for abilities (null = no target). */
    private String selectedTargetRef;

    /** Transient level-up banner -- counts down to 0 and is shown while positive. */
    private float levelUpBannerTtl;
    private String levelUpBannerText = "";
    /** Transient quest-update toast. Same display shape as the level-up banner. */
    private float questToastTtl;
    /** Text of the active quest toast. */
    private String questToastText = "";

    // ---- In-world combat poses + move animation ----
    /**
     * Latest combat pose per combatant ref: ATTACK for the attacker of a round,
     * and the cue's pose for its defender.
     */
    private final OccupantCombatPose combatPoses = new OccupantCombatPose();
    /** Per-occupant slide animations, looked up by instance id. */
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();
    /** View-only slots for moving occupants that left the roster, by instance id. */
    private final Map<String, OccupantSlot> moveGhostSlots = new HashMap<>();

    // In-memory chat log (newest appended at the tail).
    private static final int CHAT_LOG_MAX = 60;
    private static final int CHAT_BODY_MAX = 256; // sanity ceiling on buffer (chars)
    /**
     * ArrayDeque rejects null elements: adding a null ChatLine throws a NullPointerException.
     */
    final ArrayDeque<ChatLine> chatLog = new ArrayDeque<>();
    /** Bumped when the chat panel needs to re-paint. */
    private int chatRevision;

	/** Chat compose mode; typed text goes to chatBuffer. */
	boolean chatActive;
    /** the in-progress chat message */
    final StringBuilder chatBuffer = new StringBuilder();
    /** which channel the chat message will go out on; defaults to ROOM. */
    ChatChannel chatChannel = ChatChannel.ROOM;
    /** The character's display name, set at character select or creation. */
    String myName;
    // ---- Chat category filters ----
    /** which category tabs are currently visible.  the default set is every category; toggling a tab
     *  removes/adds it from this set.  hidden lines stay in {@link #chatLog}, so toggling back on
     *  shows them again. */
    final EnumSet<ChatCategory> chatCategoriesVisible = EnumSet.allOf(ChatCategory.class);
    /** user-driven scroll in lines, with 0 pinned to the newest line; clamped against the current
     *  filtered line count. */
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
    // Server connection
    ServerConnection connection;

    /** One chat-log entry: the display text, the {@link ChatCategory} bucket that drives the
     *  tab-filter, and the text color. */
    static final class ChatLine {
        final String text;
        final ChatCategory category;
        final Color color;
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
    /** The combined room geometry of the current neighborhood. */
    private Model roomModel;
    private ModelInstance roomInstance;       // non-door parts of the room
    private String renderedRoomId;

    /** Door leaf models of the neighborhood; disposed on rebuild. */
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();
    /** Lava surfaces to animate. */
    private final List<AnimatedTexture> lavaSurfaces = new ArrayList<>();

    // ---- Occupants as decals + name plates ----
    private DecalBatch decalBatch;
    private final Map<String, Texture> occupantTextures = new HashMap<>();   // placeholder shapes, keyed kind/typeKey/shape
    /** Client-side texture cache keyed by asset id. */
    final Map<String, Texture> assetTextures = new HashMap<>();
    /**
     * Skybox panoramas, keyed by assetId. Kept separate from {@link #assetTextures}
     * because they wrap horizontally with REPEAT.
     */
    private final Map<String, Texture> skyboxTextures = new HashMap<>();
    /** Media type the server served for each fetched asset, keyed by assetId. */
    final Map<String, String> assetMimeTypes = new HashMap<>();
    /**
     * Cached crop region per sprite-sheet cell, keyed by asset id; slot {@code i}
     * holds the region for the frame with index {@code i} (null until first use).
     * Mirrored twins are cached separately so a flipped cell is computed once.
     */
    final Map<String, TextureRegion[]> sheetRegions = new HashMap<>();
    /** Mirrored character sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> sheetRegionsMirrored = new HashMap<>();
    /** Cached crop region per activity-sheet cell, keyed by asset id;
     *  slot {@code i} holds the region for the activity frame with index {@code i}
     *  (null until first use). */
    final Map<String, TextureRegion[]> activityRegions = new HashMap<>();
    // Same lazy per-cell crop + mirror-twin caching as sheetRegions, but with a
    // 6-slot array indexed by the base frame's index.
    final Map<String, TextureRegion[]> baseSheetRegions = new HashMap<>();
    /** Mirrored base walk-sheet regions, keyed by assetId. */
    final Map<String, TextureRegion[]> baseSheetRegionsMirrored = new HashMap<>();
    /** Full-image regions for pose art, keyed by asset id. */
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
    /** Floating billboarded name labels — projected to screen and drawn in a 2D pass. */
    private final List<Nameplate> nameplates = new ArrayList<>();

    /**
     * Shared scratch vectors avoid allocation per frame. Each result must be read before the next
     * call reuses them.
     */
    private final Vector3 tmpProject = new Vector3();
    private final Vector3 tmpDir = new Vector3();
    private final Vector3 tmpRight = new Vector3();
    private final Vector3 tmpEdge = new Vector3();

    /** The occupant slots built for the current neighborhood. */
    private final List<OccupantSlot> occupantSlots = new ArrayList<>();
    /**
     * Replaced as a whole on each presence sync, never changed in place.
     */
    private List<PlayerView> otherPlayers = Collections.emptyList();
    // Name plates parallel to otherPlayers.
    private final List<Nameplate> playerNameplates = new ArrayList<>();
    // Decal slots parallel to otherPlayers.
    private final List<PlayerSlot> playerSlots = new ArrayList<>();
    // Sprite texture shared across player decals.
    private Texture playerSprite;

    // ---- UI ----
	/** Scene2D stage hosting the widget menus; it gets input before the text catcher. */
	private Stage uiStage;
    /** Skin shared by the scene2d chrome; rebuilt in {@link #ensureUiSkin()}
     *  when the fonts it was built from change. */
    private Skin uiSkin;
    private MenuOverlay menuOverlay;
    private TextEntryOverlay textEntryOverlay;
    private TextMenuOverlay textMenuOverlay;
    private HelpOverlay helpOverlay;
    /** Help topic browser model; null while the help panel is closed. */
    private HelpBrowserModel helpBrowser;
    private GotoBrowserOverlay gotoBrowserOverlay;
    /** The goto browser, when open; null otherwise. */
    GotoBrowserModel gotoBrowser;
    private MobBrowserOverlay mobBrowserOverlay;
    /** Target browser for the staged {@code mob}/{@code generate} sub-verbs. */
    MobBrowserModel mobBrowser;
    private String mobBrowserSubVerb;      // the sub-verb ("activity", "generate:sprite"…) whose confirm it feeds
    private Consumer<String> gotoBrowserOnConfirm;    // when non-null, replaces the default "goto <id>" send
    private Consumer<String> gotoBrowserOnTypeSubmit; // when non-null, replaces the default "goto <args>" send
    private String gotoBrowserTypeLabel;              // prompt label for the Type path (null = "goto <room-id|player>")
    private PlayerPickerOverlay playerPickerOverlay;
    /** Searchable player sheet for the player-targeting verbs. */
    PlayerPickerModel playerPicker;
    /** Which verb the open picker serves (mute / unmute / restore / art / playerpose / stat). */
    private String playerPickerVerb;
    /** Set once the help topics have been requested from the server. */
    private boolean helpRequested;
    private TexPickerOverlay texPickerOverlay;
    /** Adjust-mode overlay over the rendered skybox. */
    private SkyAdjustOverlay skyAdjustOverlay;
    private AppearanceOverlay appearanceOverlay;
    /** Full-screen viewer for the open raw stat sheet. */
    private RawSheetOverlay rawSheetOverlay;
    private SheetEditPanel sheetEditPanel;
    private RoomEditPanel roomEditPanel;
    /** Mob / object editor panel; shown while {@link #mobEditDialog} is open. */
    private MobEditPanel mobEditPanel;
    private AreaEditPanel areaEditPanel;
    private AreaGroupMaterialPicker areaGroupMaterialPickerOverlay;
    /** The area-group material picker, non-null while open. */
    AreaGroupMaterialPickerModel areaGroupMaterialPicker;
    String areaGroupMaterialPickerTagId;
    private PreWorldPanel preWorldPanel;
    /** Scene2D adapters, one per HUD window kind. */
    private RoomDescPanel roomDescPanel;
    private ControlsPanel controlsPanel;
    // HUD panels.
    private VitalsHudPanel vitalsPanel;
    private PartyHudPanel partyPanel;
    private ChatHudPanel chatPanel;
    private HotbarHudPanel hotbarPanel;
    /** The quest log / journal HUD panel. */
    private QuestJournalHudPanel questJournalPanel;
    /** The compass HUD panel. */
    private CompassHudPanel compassPanel;
    private FlatCompassHudPanel flatCompassPanel;
    /** The minimap HUD panel. */
    private MinimapHudPanel minimapPanel;
    private HudConfigOverlay hudConfigOverlay;
    private SidebarBackdrop sidebarBackdrop;
    private HudOverlayLabels hudOverlayLabels;
    private HoverTooltip hoverTooltip;
    private EdgeDockOverlay edgeDockOverlay;

    /** A floating label above an occupant or player. */
    private static final class Nameplate {
        final Vector3 pos; // label anchor, just above the occupant head
        final String text;
        /**
         * Recomputed on every stacking pass. Zero means the card sits at its natural spot.
         */
        float stackNudge;  // screen-space lift from the overlap stacker
        final String roomId; // room of the card, visible only when that room is drawn
        final boolean questGiver;

        Nameplate(float x, float y, float z, String text, String roomId) {
            this(x, y, z, text, roomId, false);
        }

        Nameplate(float x, float y, float z, String text, String roomId, boolean questGiver) {
            this.pos = new Vector3(x, y, z);
            this.text = text;
            this.roomId = roomId;
            this.questGiver = questGiver;
        }
    }

    /**
     * One occupant Decal plus everything needed to re-pick its sprite-sheet frame
     * when camera facing changes. baseWx/baseWz keep the unpushed tile position so
     * repositioning never drifts; facingPick holds the current frame.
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
        /**
         * The only non-final field, since the frame changes with facing while the tile and base
         * position stay fixed.
         */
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

    /** The edge-docked HUD windows currently revealed by the cursor. Recomputed by
     *  {@link #updateEdgeDockReveal}. */
    private Set<String> edgeDockRevealed = Collections.emptySet();
    /** The fonts {@link #uiSkin} was built from; compared by identity to know
     *  when to rebuild. */
    private BitmapFont skinBodyFont, skinTitleFont;

    /** Frame timing counters shown by {@link #drawFrameStatsOverlay}. */
    private final FrameStats frameStats = new FrameStats();
    private long lastFrameNanoTime;
    private long lastFrameStatsLogNanoTime;
    private boolean frameStatsOverlayVisible;

    // ---- HUD drawing ----
    private SpriteBatch hudBatch;
    private ShapeRenderer shapes;
    private BitmapFont font;       // body text
    private BitmapFont titleFont;  // room title
    /**
     * -1 equals no real pixel size, so it marks that no size has been recorded yet.
     */
    private int fontPx = -1;
    private int titleFontPx = -1;  // px the current title font was generated at; kept separate
                                   // from fontPx because the two sizes differ
    private GlyphLayout layout;
    /** Screen-space ortho projection for the HUD pass; refreshed each frame to the screen size. */
    private final Matrix4 hudProjection = new Matrix4();

    // ---- World state ----
    /** Server-driven current-room snapshot. Drives the room name, description text and exits line. */
    private RoomView currentRoom;
    /** Room definitions the server marked as client-cacheable; kept across area syncs.
     *  {@link #worldRooms} is this cache merged with the rooms streamed for the current area. */
    private final Map<String, RoomView> roomCache = new HashMap<>();
    /**
     * Rebuilt wholesale by mergeDefs, and door states are written into its exits in place.
     */
    final Map<String, RoomView> worldRooms = new HashMap<>();
    private static final int VIEW_DEPTH = 5;
    private static final int VIEW_MAX_ROOMS = 60;
    /** Whether state has been received; gates the compass exits together with {@code settled()}. */
    private boolean hasState;
    /** Id of the room the player is in; party members elsewhere are drawn dimmed. */
    String currentRoomId;
    /** The area of the current room from the last room sync, or null; gates the song request. */
    String currentAreaSlug;
    /** Name of the current room's area. */
    String currentAreaName;
    /** Reset message of the current room's area. */
    String currentAreaResetMsg;
    /** Scale of the current room's area. */
    int currentAreaScale;
    /** The default-art cache (global + area floor/wall art), consumed by the room-edit forms. */
    final DefaultArtCache defaultArtCache = new DefaultArtCache();
    /**
     * Server pushed recipes for area grouped texture editing, one shared recipe per tag.
     */
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();
    // Active sub-screen while the default-art management menu is open; null when it isn't.
    DefaultArtScreen defaultArtScreen;
    /** The default-art set the menu edits; falls back to GLOBAL when the current room has no area. */
    DefaultArtScope defaultArtScope = DefaultArtScope.GLOBAL;
    // Purpose shown on the grid, and the slot the per-slot pages act on (null on the grid).
    DefaultArtSlot.Purpose defaultArtPurpose = DefaultArtSlot.Purpose.BLANK;
    DefaultArtSlot defaultArtFocus;

    // ---- Local movement / render state ----
    /** Player tile position and facing in the current room. */
    private int tileX, tileY;
    // Current facing
    private Direction facing = Direction.NORTH;
    /** Local {@link Room} for {@link #currentRoom}; the compass reads the exits from here. */
    private Room inflatedCurrent;
    /** Camera position (world units) — where it physically is right now. */
    private float renderX, renderZ;
    /** Facing as an absolute compass angle (45° per step) — see {@link CameraOrbit}. */
    private float renderYaw;
    /** Where the camera is heading; it glides continuously toward these. */
    private float targetX, targetZ;
    private float targetYaw;
    /** Up/down head tilt (pitch), clamped by {@link CameraPitch}. */
    private float pitchDeg;
    // scene offsets applied when composing door-leaf transforms
    private float offsetX, offsetZ;
    /**
     * While set, handleInput ignores menus and movement; waitTimer gives up after 1.5 s.
     */
    private boolean awaitingExit;
    /** Seconds spent waiting for the current exit. */
    private float waitTimer;
    /** Direction of the last step blocked by a closed door; cleared by a step that goes through. */
    private Direction lastBlockedDoorDir;
    /**
     * Seconds since lastBlockedDoorDir was set; past 5 the direction is cleared.
     */
    private float lastBlockedDoorDirAge;
    private int footstepCounter;

    // ---- Editors and dialogs ----
    /** Room editor dialog - opens when editing a room from inside the world. */
    private RoomEditDialog roomEditDialog;
    /** The open mob-edit dialog (null when closed), fed inspect snapshots. */
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;   // admin "edit area" dialog
    /**
     * The in-game script editor, lazily created.
     */
    ScriptEditorDialog scriptEditorDialog;
    private ScriptEditorOverlay scriptEditorOverlay;   // view and key routing for the script editor
    int scriptEditorOpenSeq;
    /**
     * The in-game art-generation modal, lazily created.
     */
    ArtGenDialog artGenDialog;
    /**
     * The in-game art-gen overlay (Scene2D widget drawing the art-gen modal).
     */
    private ArtGenOverlay artGenOverlay;
    /**
     * Raised on every art-gen form opening.
     */
    int artGenOpenSeq;
    /**
     * What to do with the composed subject on confirm; receives {@code (desc, ratio)}.
     */
    private java.util.function.BiConsumer<String, String> artGenCallback;
    /**
     * The in-game room-text form modal (name + description drafts).
     */
    RoomTextFormDialog roomTextFormDialog;
    private RoomTextFormOverlay roomTextFormOverlay;
    /** Bumped each time a new room-text form is shown so the overlay re-syncs once per dialog. */
    int roomTextFormOpenSeq;
    // Which mob program commit a script-editor save should finish.
    private String pendingProgramTrigger;
    private String pendingProgramArgument;
    /**
     * -1 means no existing program is targeted, which is the add flow.
     */
    private int pendingProgramIndex = -1;
    // When non-null, a script-editor save hands the trimmed text to this callback
    // instead of committing a mob program.
    private Consumer<String> longTextCallback;
    private boolean longTextAllowBlank;       // true when a blank text is still accepted
    /**
     * The room the in-flight server mob-inspect targeted, set by the occupant menu's inspect row.
     */
    private String pendingMobInspectRoomId;
    List<ObjectTemplateListSync.Entry> objectTemplateCatalog;
    /**
     * The last filter is kept so reopening the give picker restores it.
     */
    private String objectTemplateFilter = "";
    private boolean pendingObjectTemplateListForGive;
    private SettingsConfig settings;
    /**
     * Settings overlay. While non-null, the world freezes and all other panels are hidden.
     */
    private SettingsDialog settingsDialog;
    private SettingsWindow settingsWindow;

    // ---- Texture editing ----
    /**
     * Texture mode: the draft is the live recipe, previewed on the room; each edit is sent to the server as an
     * edit-surface command. The target selects which surface each edit applies to.
     */
    private boolean texMode = false;
    // Texture-panel state: the target surface and the draft being edited.
    SurfaceRecipe texDraft;
    /**
     * Texture edits default to every surface.
     */
    private Surface texTarget = Surface.ALL;
    /**
     * The texture panel window (scene2d.ui), the mouse equivalent of the keyboard recipe editor.
     */
    private TexturePanelWindow texturePanelWindow;
    /**
     * The material picker, a popup over the texture panel listing every saved template to set the recipe material to.
     * Scrollable + incrementally searchable (type to narrow by substring, backspace deletes, up/down move).
     */
    boolean texPicker;
    /**
     * At most 40 chars; only used while texPicker is true.
     */
    final StringBuilder texPickerQuery = new StringBuilder();
    /**
     * List.of() is immutable. Assign a new list instead of adding to or sorting it.
     */
    private List<String> texPickerAll = List.of();
    List<String> texPickerMatches = List.of();
    /**
     * Index into texPickerMatches, kept in range by every change to the matches.
     */
    int texPickerSel;
    /**
     * Index of the first of the 10 visible rows.
     */
    int texPickerScroll;
    private static final int TEX_PICKER_ROWS = 10;
    private static final int TEX_PICKER_QUERY_MAX = 40;
    private static final int HELP_SEARCH_PAGE = 10;
    private static final int GOTO_BROWSER_PAGE = 10;
    /** Keyboard cursor (index into the current lines array) for the list modals. */
    private int menuSelIndex;
    /**
     * The occupant the pick menu is open for, {@code null} when no menu is open.
     */
    private OccupantView occupantTarget;
    /**
     * The room of the occupant the menu was opened for; not cleared when the menu closes.
     */
    private String occupantTargetRoom;

    // ---- Raw sheet / sheet edit ----
    /** Occupant whose raw sheet is open, if the sheet was opened for an occupant. Cleared with the overlay. */
    private OccupantView rawSheetOccupant;
    /** Mob template whose raw sheet is open, if the sheet was opened for a template. Cleared with the overlay. */
    MobTemplateView rawSheetTemplate;
    /** Keyboard cursor into the raw-sheet rows that ↑/↓ move. */
    private int rawSheetSel;
    /** True while the sheet-edit sub-mode is active. */
    private boolean sheetEditOpen;
    /** True while the sheet-edit classifier is in erase mode instead of paint mode. */
    private boolean sheetEditEraseMode;
    /**
     * Elements are int arrays, which use identity equality. contains() and remove(Object)
     * therefore only find the same array instance, not an array with equal values.
     */
    final List<int[]> sheetEditKeyColors = new ArrayList<>();
    /** The re-key color tolerance. */
    private int sheetEditTolerance = SheetEditPreview.DEFAULT_TOLERANCE;
    /** The re-key fringe tolerance. */
    private int sheetEditFringeTolerance = SheetEditPreview.DEFAULT_FRINGE_TOLERANCE;
    /** The re-key fringe dilation passes. */
    private int sheetEditFringeDilationPasses = SheetEditPreview.DEFAULT_FRINGE_DILATION_PASSES;
    /**
     * Same identity-equality rule for int[] elements as sheetEditKeyColors.
     */
    final List<int[]> sheetEditErasePoints = new ArrayList<>();
    /** The erase seed flood tolerance. */
    private int sheetEditEraseTolerance = 32;
    /** Preview texture for the sheet editor; disposed in {@link #dispose()}. */
    private Texture sheetEditPreviewTexture;
    /** The asset and mode the cached preview texture was built for. */
    private String sheetEditPreviewAssetId;
    /**
     * Paired with sheetEditPreviewAssetId to tell whether the cached preview still matches.
     */
    private boolean sheetEditPreviewEraseMode;
    /** True when the picks or tolerances changed and the preview must be rebuilt. */
    private boolean sheetEditPreviewDirty = true;
    /**
     * byte[] values are stored by reference; changing an array in place changes the cached entry.
     */
    final Map<String, byte[]> assetOriginalBytes = new HashMap<>();
    /**
     * Asset ids whose original bytes were already requested, so each is fetched once.
     */
    private final Set<String> assetOriginalRequested = new HashSet<>();
    final Set<String> assetOriginalUnavailable = new HashSet<>();

    // ---- Interaction panels ----
    /** Mob whose combat menu is open; {@link #handleCombatMenu} shows it until the player picks a row or hits Esc. */
    private EditableOccupant combatMenuTarget;
    /** The fixture pinned open for the interact menu, or null. */
    private EditableOccupant interactMenuTarget;
    /** Open shop panel, drawn by {@link #handleShopPanel}; cleared on Esc / Close. */
    private ShopListSync shopPanel;
    /** Open training panel, drawn by {@link #handleTrainPanel}; cleared on Esc / Close. */
    private TrainListSync trainPanel;
    /** Open loot picker, drawn by {@link #handleLootPanel}; cleared on Esc / Close. */
    private CorpseSync lootPanel;
    /** Open quest panel, drawn by {@link #handleQuestPanel}; cleared on Esc / Close. */
    private QuestOfferSync questPanel;
    /** Open inventory overlay; {@link #toggleInventoryPanel} flips it. */
    private InventorySync inventoryPanel;
    /** Slug of the item a give-recipient menu is open for, or null. */
    private String giveItemSlug;
    private String giveItemName;                    // display name shown in the recipient-picker title
    /** The most recent inventory payload received from the server, or null before the first one. */
    private InventorySync lastInventory;
    /** Set when the inventory was toggled on with nothing cached, so the overlay opens once the data arrives. */
    private boolean awaitingInventoryOpen;
    /** Character sheet dialog model; non-null while the sheet is open. */
    CharacterSheetDialog characterSheetDialog;
    /** Window panel for {@link #characterSheetDialog}. */
    private CharacterSheetPanel characterSheetPanel;
    // Account panel: the live sessions of the signed-in account, with a
    // Logout action per row.
    SessionListSync accountPanel;
    private boolean awaitingAccountOpen; // we asked the server, no reply yet
    // Transient error from the last logout attempt — surfaced in the panel
    // so a dead/invalid handle doesn't fail silently.
    String accountPanelError;
    /** True after {@code CHANGE_PASSWORD} is sent and before the server's answer. */
    boolean awaitingPasswordChange;

    // ---- Appearance ----
    /** The appearance-editor phase, or null while closed. */
    AppearancePanel.Phase appearancePhase;
    String appearanceDescription;
    String appearanceNote;
    String appearanceAssetId;   // asset id of the appearance art preview
    /** Kind of the asset behind the current {@link #appearancePhase}. */
    String appearanceKind;
    /** True while an appearance generation result is awaited. */
    boolean appearanceAwaiting;
    /** True while the SKYBOX scope sub-menu is showing. */
    boolean skyboxScopeMenu;
    /** Title of the open command-result menu, or null when closed. */
    private String textMenuTitle;
    /**
     * Immutable default; replace the list rather than mutating it.
     */
    private List<String> textMenuLines = List.of();
    /** The open admin picker: title (null when closed), rows, optional tooltips and the row action. */
    String adminPickerTitle;
    String[] adminPickerLines;
    private String[] adminPickerTooltips;
    private IntConsumer adminPickerOnSelect;

    // ---- Sky adjust ----
    /** Skybox adjust mode: arrow keys or dragging turn and pan the sky,
     *  Enter saves (adjustSkybox), Esc leaves the mode. */
    private boolean skyAdjust;
    private String skyAdjustRoomId;
    /** Whether the adjust session saves per-area (true) or per-room (false). */
    private boolean skyAdjustAreaScope;
    /** Skybox yaw rotation in degrees used while adjusting. */
    private float skyAdjustRotation;
    /** Skybox vertical shift used while adjusting. */
    private float skyAdjustYShift;
    /** Defers the adjust session until the requested skybox arrives; opened in {@link #applySkybox}. */
    private boolean pendingSkyAdjust;
    /** Scope to apply when the deferred open lands in {@link #applySkybox}. */
    private boolean pendingSkyAdjustAreaScope;
    /** Drag-adjust: a press that fell in the view (not the dialog sheet)
     *  turns the sky; release keeps it. */
    private boolean skyDragging;
    /**
     * The last pointer position of a drag, in screen coordinates with y growing downward.
     */
    private int skyDragLastX;
    private int skyDragLastY;
    /** Aggressive mode: changes a mob's primary verb and the cursor. */
    private boolean aggressiveMode;
    /** The occupant currently under the cursor. */
    private EditableOccupant hoveredOccupant;

    /** True when {@link #hoveredOccupant} is a mob (drives the aggressive crosshair cursor). */
    private boolean hoveredIsMob;
    /** Verb hint for the hovered actionable occupant (null otherwise). */
    private String hoverVerbHint;
    /**
     * Every occupant shown in the current room. Right-click picking and the corpse search both
     * walk this list.
     */
    private final List<EditableOccupant> editableOccupants = new ArrayList<>();

    /** Sector colors shared by the room builder and the automap, from {@link SectorPalette}. */
    final Map<String, Color> sectorColors = SectorPalette.colors();

	/** Room and label texture source: templates first, procedural fallback. */
	private final TextureFactory textures = new TextureFactory();
	/** Builds room nodes and nameplate anchors from placement data. */
	private final RoomNeighborhoodBuilder neighborhoodBuilder =
			new RoomNeighborhoodBuilder(sectorColors, textures);
    /**
     * Launches InsTex seeded from the live recipe and the template registry.
     */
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
    /** Keys of texture fetches in flight; cleared on disconnect. */
    private final Set<String> pendingTemplateFetches = new HashSet<>();

    // Explored-room map, persisted to mapFile on exit.
    final AutoMap autoMap = new AutoMap();
    /**
     * The automap is read from and written to a fixed file under the user's home directory.
     */
    private final Path mapFile = Path.of(System.getProperty("user.home"), ".graphicalmud", "automap.json");

    /** Local audio bus; disposed in {@link #dispose()}. */
    private AudioBus audioBus;
    /** Room music; disposed alongside the audio bus. */
    private MusicDirector musicDirector;
	/** The music soundfont last applied, to notice a change in the settings. */
	private String appliedMusicSoundfont;

    /** Off-screen buffer for map picking (lazily sized); null until first pick. */
    private FrameBuffer mapPickBuffer;
    /** Whether the minimap is in pick view (only honoured for admins). */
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
    /** Grid position of the current room on the auto-map. */
    private int curGX;
    private int curGY;
    /**
     * Stays empty until a placement is recorded, so worldPosForTile only yields positions for
     * placed rooms.
     */
    private List<PlacedRoom> lastPlacements = Collections.emptyList();
    /** Rooms the player can see from current position, recomputed on rebuild. */
    private Set<String> visibleRoomIds = Collections.emptySet();

    /** Draggable/resizable/hideable UI windows (chat, world map, hotbar, …) — see {@link HudLayout}. */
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

    /** The bars of the vitals window plus the Y of the effect-chip row. */
    private record VitalsLayout(List<BarRow> bars, float effectsRowY) {}

    /** One label/value bar: a rect plus a fill fraction, an RGB fill color, the two label strings and
     *  an {@code alpha} (default {@code 1f}). */
    static final class BarRow {
        final float x;
        final float y;
        final float w;
        final float h;
        final float frac;
        final float r;
        final float g;
        final float b;
        final String label;
        final String value;
        final float alpha;

        BarRow(float x, float y, float w, float h, float frac, float r, float g, float b, String label, String value) {
            this(x, y, w, h, frac, r, g, b, label, value, 1f);
        }

        BarRow(float x, float y, float w, float h, float frac, float r, float g, float b, String label, String value, float alpha) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.frac = frac;
            this.r = r;
            this.g = g;
            this.b = b;
            this.label = label;
            this.value = value;
            this.alpha = alpha;
        }
    }

    /** A mob's primary action. */
    enum MobAction { FIGHT, SHOP, TRAIN, QUEST, CONSIDER }


    // ------------------------------------------------------------------
    // Interactable objects (fixtures). {@link #primaryActionFor} is used by
    // both the click handler and the hover label so they always agree.
    // ------------------------------------------------------------------

    /** The single action available for an object, most valuable first.
     *  Mirrors the buckets of {@link #interactMenuLines} but returns
     *  one, so a click can act without opening a menu. */
    enum FixtureAction { INTERACT, DRINK, GET, LOOT, LOOK }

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
		texPickerOverlay = new TexPickerOverlay(this::onTexPickerChar, this::selectTexPickerRow, TEX_PICKER_QUERY_MAX);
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
				this::cycleChatChannel, this::onChatScrollChanged, CHAT_BODY_MAX);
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
		if (chatActive) { pasteInto(chatBuffer, CHAT_BODY_MAX); return true; }
		if (awaitingText) { pasteInto(textBuffer, textMaxLen); return true; }
		return false;
	}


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
                // The old session's "Entering world as ..." must not show on the launch screen.
                notice = "";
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
            // With the room editor open the frame ends here, but a pending text prompt or the
            // long-text editor is still shown over the editor.
            if (roomEditDialog != null) {
                renderRoomEditDialog(w, h);
                if (awaitingText) {
                    syncTextEntryOverlay(w, h);
                } else {
                    textEntryOverlay.hide();
                }
                if (scriptEditorDialog != null && scriptEditorDialog.isOpen()) syncScriptEditorOverlay(w, h);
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

    static TemplateWatcher startTemplateWatcherOrNull(Path dir, Consumer<String> onTemplateChanged) {
        try {
            TemplateWatcher watcher = new TemplateWatcher(dir, onTemplateChanged);
            watcher.start();
            return watcher;
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE WATCHER: failed to start (" + e
                    + ") — live reload disabled");
            return null;
        }
    }

    /**
     * Runs on the caller's thread and only posts work, because texture eviction and disposal have
     * to happen on the render thread that owns the GL context. "*" reloads every template and
     * never uploads anything.
     */
    void onTemplateFileChanged(String templateId) {
        try {
            if ("*".equals(templateId)) {
                Gdx.app.postRunnable(this::reloadAllTemplatesOnRenderThread);
                return;
            }
            // A template that still exists but fails to load is skipped, so a half-written file
            // keeps the textures already in use instead of evicting them.
            if (!shouldInvalidateOnTemplateEvent(textures.templates(), templateId)) {
                return;
            }
            Gdx.app.postRunnable(() -> {
                reloadTemplateOnRenderThread(templateId);
                maybeUploadChangedTemplate(templateId);
            });
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE RELOAD FAILED: " + templateId + " (" + e + ")");
        }
    }

    /**
     * True when the template is gone from the store (its textures must go too) or when it loads.
     * False only when it exists but does not load.
     */
    static boolean shouldInvalidateOnTemplateEvent(RecipeTemplateStore store, String templateId) {
        if (!store.has(templateId)) {
            return true;
        }
        return store.load(templateId) != null;
    }

    private void reloadTemplateOnRenderThread(String templateId) {
        List<Texture[]> disposed = new ArrayList<>();
        int removed;
        try {
            removed = textures.invalidateTemplate(templateId, disposed);
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE RELOAD FAILED: " + templateId + " (" + e + ")");
            return;
        }
        finishTemplateReload(templateId, disposed, removed);
    }

    private void reloadAllTemplatesOnRenderThread() {
        List<Texture[]> disposed = new ArrayList<>();
        int removed;
        try {
            removed = textures.invalidateAllTemplates(disposed);
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE RELOAD FAILED: * (" + e + ")");
            return;
        }
        finishTemplateReload("*", disposed, removed);
    }

    /**
     * Evicted textures pile up in pendingTemplateDispose and are disposed only once a rebuild
     * succeeds, or when there is no room to rebuild. After a failed rebuild the pending flag stays
     * set, so the next reload rebuilds even if it evicts nothing.
     */
    private void finishTemplateReload(String templateId, List<Texture[]> disposed, int removed) {
        pendingTemplateDispose.addAll(disposed);
        if (!shouldRebuildAfterTemplateEviction(removed, templateRebuildPending)) {
            return;
        }
        // Read currentRoomId once here, so the dispose decision matches whether a rebuild was
        // actually tried.
        boolean hadRoom = currentRoomId != null;
        boolean rebuildSucceeded = true;
        if (hadRoom) {
            try {
                rebuildNeighborhood(currentRoomId);
            } catch (RuntimeException e) {
                System.err.println("TEMPLATE RELOAD FAILED: " + templateId + " (" + e + ")");
                rebuildSucceeded = false;
            }
        }
        boolean swapped = shouldDisposeAfterTemplateReload(hadRoom, rebuildSucceeded);
        templateRebuildPending = !swapped;
        if (swapped) {
            disposeEvictedTextures(pendingTemplateDispose);
            pendingTemplateDispose.clear();
        }
    }

    /**
     * suppressUploadContent is consumed on every event, even "*". The upload is skipped only when
     * the file equals what the last server sync wrote, so a sync is not echoed back to the server
     * as an upload.
     */
    void maybeUploadChangedTemplate(String templateId) {
        String json = "*".equals(templateId) ? null : textures.templates().loadJson(templateId);
        String suppressedContent = suppressUploadContent.remove(templateId);
        if (json != null && json.equals(suppressedContent)) {
            return;
        }
        // Only an admin with an open connection uploads. A template that exists no more (json
        // null) is never sent.
        if (!"*".equals(templateId) && isAdmin && connection != null && connection.isOpen()) {
            if (json == null) {
                return;
            }
            connection.send(ClientCommand.uploadTextureTemplate(templateId, json));
            return;
        }
    }

    /**
     * pendingTemplateFetches holds one request per id until a sync for that id arrives. With no
     * open connection nothing is recorded, so a later miss asks again.
     */
    void onTemplateMiss(String templateId) {
        if (templateId != null && !templateId.isEmpty() && connection != null && connection.isOpen()) {
            if (!pendingTemplateFetches.add(templateId)) {
                return;
            }
            connection.send(ClientCommand.fetchTextureTemplate(templateId));
            return;
        }
    }

    void applyTextureTemplateSync(TextureTemplateSync sync) {
        if (sync == null || sync.id == null) {
            return;
        }
        // The id is sanitized before use, and the same form keys the pending, version and
        // suppression maps. An id that sanitizes to empty is dropped.
        String id = RecipeTemplateStore.sanitize(sync.id);
        if (id.isEmpty()) {
            return;
        }
        // Cleared before the status check, so a rejected or failed fetch can be asked for again.
        pendingTemplateFetches.remove(id);
        if (!"OK".equals(sync.status)) {
            if ("REJECTED".equals(sync.status)) {
                System.err.println("TEXTURE TEMPLATE UPLOAD REJECTED: " + id + " (" + sync.note + ")");
            }
            return;
        }
        // A version no newer than the applied one is ignored only while the local copy still
        // loads. A missing or broken local file is rewritten even at the same version.
        Long appliedVersion = appliedTemplateVersions.get(id);
        if (appliedVersion != null && sync.version <= appliedVersion
                && textures.templates().load(id) != null) {
            return;
        }
        // Recorded before saveJson because writing the file fires the watcher, and its upload
        // check must find this content. It is removed again if the write fails.
        suppressUploadContent.put(id, sync.recipeJson);
        try {
            textures.templates().saveJson(id, sync.recipeJson);
        } catch (RuntimeException e) {
            System.err.println("TEXTURE TEMPLATE STORE WRITE FAILED: " + id + " (" + e + ")");
            suppressUploadContent.remove(id);
            return;
        }
        appliedTemplateVersions.put(id, sync.version);
        // Reloads now rather than waiting for the watcher event the write also causes.
        reloadTemplateOnRenderThread(id);
    }

    void applySurfaceGroupsSync(SurfaceGroupsSync sync) {
        if (sync == null) {
            return;
        }
        surfaceGroupCache.apply(sync.areaSlug, sync.surfaceGroups);
    }

    void applyAreaEditSync(AreaEditSync sync) {
        if (sync == null) {
            return;
        }
        // A refusal only shows a notice and leaves the current area fields alone.
        if (!"OK".equals(sync.status)) {
            notice = sync.note != null ? sync.note : "Area edit refused.";
            return;
        }
        // Edits for another area are ignored. With no current area slug, any sync is accepted.
        if (currentAreaSlug != null && !currentAreaSlug.equals(sync.slug)) {
            return;
        }
        currentAreaName = sync.name;
        currentAreaResetMsg = sync.resetMsg;
        currentAreaScale = sync.scale;
    }

    /**
     * Example: removed 0 with a rebuild still pending from a failed attempt gives true.
     */
    static boolean shouldRebuildAfterTemplateEviction(int removed, boolean rebuildPending) {
        return removed > 0 || rebuildPending;
    }

    /**
     * With no room there is nothing drawn from the old textures, so they can be disposed at once.
     */
    static boolean shouldDisposeAfterTemplateReload(boolean hadRoom, boolean rebuildSucceeded) {
        return !hadRoom || rebuildSucceeded;
    }

    private void disposeEvictedTextures(List<Texture[]> disposed) {
        for (Texture[] frames : disposed) {
            if (frames == null) {
                continue;
            }
            for (Texture t : frames) {
                disposeTexture(t);
            }
        }
    }

    /**
     * A surface whose frame texture comes back null keeps its previous frame.
     */
    private void updateLavaAnimation() {
        if (lavaSurfaces.isEmpty()) {
            return;
        }
        int frame = lavaFrameIndex();
        for (AnimatedTexture anim : lavaSurfaces) {
            Texture tex = textures.surface(anim.key, anim.r, anim.g, anim.b, anim.tweak, frame);
            if (tex != null) {
                anim.attribute.textureDescription.texture = tex;
            }
        }
    }

    /**
     * Replays always use frame 0, so playback does not depend on the wall clock.
     */
    private int lavaFrameIndex() {
        if (replayDriver != null) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() / LAVA_FRAME_MILLIS) % TextureFactory.LAVA_FRAMES);
    }

    private void syncTextEntryOverlay(int w, int h) {
        textEntryOverlay.sync(uiStage, uiSkin, theme, textTitle, textHint, textMaxLen, textSecret,
                textBuffer.toString(), textPromptSeq, w, h);
    }

    private void syncMenuOverlay(int w, int h, String title, String[] lines) {
        syncMenuOverlay(w, h, title, lines, null);
    }

    private void syncMenuOverlay(int w, int h, String title, String[] lines, boolean[] dim) {
        syncMenuOverlay(w, h, title, lines, dim, null);
    }

    private void syncMenuOverlay(int w, int h, String title, String[] lines, boolean[] dim,
                                 String[] tooltips) {
        menuOverlay.sync(uiStage, uiSkin, theme, font, titleFont, title, lines, dim, tooltips,
                menuSelIndex, w, h);
    }

    /** Plain read-only list overlay. */
    private void syncTextMenuOverlay(int w, int h) {
        textMenuOverlay.sync(uiStage, uiSkin, theme, font, titleFont, textMenuTitle, textMenuLines,
                w, h);
    }

    private void syncHelpOverlay(int w, int h) {
        helpBrowser.setGates(isAdmin, recallEnabled, hasVerticalExit());
        helpOverlay.sync(uiStage, uiSkin, theme, font, titleFont, helpBrowser,
                settings.keyBindings, w, h);
    }

    private void syncTexPickerOverlay(int w, int h) {
        texPickerOverlay.sync(uiStage, uiSkin, theme, font, titleFont, texPickerMatches,
                texPickerAll.isEmpty(), texPickerSel, TEX_PICKER_ROWS, w, h);
    }

    /** Raw-sheet viewer: entry list, plus the sheet-edit panel while editing a template. */
    private void syncRawSheetOverlay(int w, int h) {
        List<RawSheetEntries.Entry> entries =
                rawSheetOccupant != null ? RawSheetEntries.build(rawSheetOccupant)
                        : RawSheetEntries.build(rawSheetTemplate);
        String title = "Raw sheets: "
                + (rawSheetOccupant != null
                        ? occupantMenuLabel(rawSheetOccupant, isAdmin)
                        : mobTemplateLabel(rawSheetTemplate));
        // Template-level viewing carries the sheet-edit panel; live-occupant viewing stays
        // read-only.
        RawSheetEntries.Entry current =
                rawSheetTemplate != null ? currentRawSheetEntry() : null;
        // The preview is built only while editing a template, and is cleared whenever the panel is
        // not shown.
        if (sheetEditOpen && current != null) {
            requestAssetOriginalIfNeeded(current.assetId);
            updateSheetEditPreview(current);
            rawSheetOverlay.setPreviewTexture(sheetEditPreviewTexture);
        } else {
            clearSheetEditPreviewTexture();
            rawSheetOverlay.setPreviewTexture(null);
            sheetEditPanel.hide();
        }
        rawSheetOverlay.sync(uiStage, uiSkin, theme, font, titleFont, title, entries, rawSheetSel,
                assetTextures::get, assetMimeTypes::get, assetImageCache::load,
                cellBoundsOverrides::get, this::sendAdmin, this::refetchAsset,
                rawSheetTemplate != null, w, h);
        // Synced after the overlay, whose toFront would otherwise cover the panel's buttons.
        if (sheetEditOpen && current != null) {
            sheetEditPanel.sync(uiStage, uiSkin, theme, sheetEditEraseMode, sheetEditKeyColorHex(),
                    sheetEditTolerance, sheetEditFringeTolerance, sheetEditFringeDilationPasses,
                    sheetEditRekeyDisabledReason(current.assetId),
                    sheetEditErasePoints.size(), sheetEditEraseTolerance, w, h);
        }
    }

    private List<String> sheetEditKeyColorHex() {
        List<String> hex = new ArrayList<>();
        // Each key colour is read as at least three ints: red, green, blue.
        for (int[] rgb : sheetEditKeyColors) {
            hex.add(SheetEditPreview.toHex(rgb[0], rgb[1], rgb[2]));
        }
        return hex;
    }

    private void refetchAsset(String assetId) {
        connection.send(ClientCommand.fetchAsset(assetId));
    }

    /** Mob inspect & edit dialog. */
    private void syncMobEditPanel(int w, int h) {
        mobEditPanel.sync(uiStage, uiSkin, theme,
                "Inspect: " + mobTemplateLabel(mobEditDialog.template),
                mobEditDialog, w, h);
    }

    /** Area edit dialog. */
    private void syncAreaEditPanel(int w, int h) {
        areaEditPanel.sync(uiStage, uiSkin, theme, "Edit Area", currentAreaEditRows(),
                areaEditDialog.focusedRow, w, h);
    }

    /** Area group material picker modal. */
    private void syncAreaGroupMaterialPickerOverlay(int w, int h) {
        if (areaGroupMaterialPicker == null || areaGroupMaterialPickerOverlay == null) return;
        areaGroupMaterialPickerOverlay.sync(uiStage, uiSkin, theme, areaGroupMaterialPicker, w, h);
    }

    /** Opens the material picker for a painted group, seeded from the group's current template. */
    private void openAreaGroupMaterialPicker(String tagId) {
        SurfaceRecipe current = surfaceGroupCache.groups().get(tagId);
        // Only a template-backed recipe seeds the picker. Any other material opens it with null.
        String currentTemplate = current != null && current.isTemplate()
                ? current.templateName() : null;
        areaGroupMaterialPickerTagId = tagId;
        areaGroupMaterialPicker = AreaGroupMaterialPickerModel.open(
                textures.templates().names(), currentTemplate);
    }

    private void closeAreaGroupMaterialPicker() {
        areaGroupMaterialPicker = null;
        areaGroupMaterialPickerTagId = null;
        if (areaGroupMaterialPickerOverlay != null) areaGroupMaterialPickerOverlay.hide();
    }

    void onAreaGroupMaterialPickerSelected(String name) {
        if (areaGroupMaterialPicker == null) return;
        areaGroupMaterialPicker.select(name);
    }

    void confirmAreaGroupMaterialPicker() {
        if (areaGroupMaterialPicker == null || areaGroupMaterialPickerTagId == null) return;
        String name = areaGroupMaterialPicker.confirmName();
        if (name == null) return;
        // Taken before closing, because closeAreaGroupMaterialPicker clears the field.
        String tagId = areaGroupMaterialPickerTagId;
        closeAreaGroupMaterialPicker();
        // Sets the group's material to the chosen template.
        nudgeAreaGroupRecipe(tagId, r -> r.setMaterial("tpl:" + name));
    }

    /** Per-frame modal handling for the material picker: buttons, Enter, Esc, backdrop click. */
    private void handleAreaGroupMaterialPicker() {
        if (areaGroupMaterialPickerOverlay == null || areaGroupMaterialPicker == null) return;
        // Checked in priority order with a return after each, so a frame acts once: the select
        // button, then Esc, then Enter, then closing.
        if (areaGroupMaterialPickerOverlay.consumeSelectRequested()) {
            confirmAreaGroupMaterialPicker();
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Esc backs out one layer: search back to the list, the list closes the picker.
            if (areaGroupMaterialPicker.isSearchMode()) {
                areaGroupMaterialPicker.clearQuery();
                areaGroupMaterialPickerOverlay.clearSearchField();
            } else {
                closeAreaGroupMaterialPicker();
            }
            return;
        }
        // Enter acts only once a name can be confirmed. Otherwise it falls through to the close
        // checks.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                && areaGroupMaterialPicker.confirmName() != null) {
            confirmAreaGroupMaterialPicker();
            return;
        }
        boolean closeRequested = areaGroupMaterialPickerOverlay.consumeCloseRequested();
        boolean leftJustPressed = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
        boolean over = false;
        boolean onCloseControl = false;
        if (leftJustPressed) {
            float mx = Gdx.input.getX();
            // Gdx.input Y grows downward, while the overlay's hit tests use a Y that grows upward
            // from the bottom edge.
            float my = Gdx.graphics.getHeight() - Gdx.input.getY();
            over = areaGroupMaterialPickerOverlay.contains(mx, my);
            onCloseControl = areaGroupMaterialPickerOverlay.closeControlContains(mx, my);
        }
        if (AreaGroupMaterialPicker.shouldClose(closeRequested, leftJustPressed, over,
                onCloseControl)) {
            closeAreaGroupMaterialPicker();
        }
    }

    /** The in-client script editor overlay. */
    private void syncScriptEditorOverlay(int w, int h) {
        scriptEditorOverlay.sync(uiStage, uiSkin, theme, scriptEditorDialog, scriptEditorOpenSeq, w, h);
    }

    private static String mobTemplateLabel(MobTemplateView view) {
        // A null or blank short description falls back to the slug.
        return view.shortDescr != null && !view.shortDescr.isBlank() ? view.shortDescr : view.slug;
    }

    /** Skybox adjust-mode instruction band. */
    private void renderSkyAdjustDialog(int w) {
        // Kept at least 1 when the window is narrower than the panel. Example: w 1024 with PANEL_W
        // 320 gives 704.
        int viewW = Math.max(1, w - PANEL_W);
        float pad = theme.padLarge();
        float bandH = font.getLineHeight() * 3f + pad * 2f;
        float x = pad;
        float bandW = viewW - pad * 2f;
        String scope = skyAdjustAreaScope ? "whole area" : "this room";
        String line1 = "Adjust skybox (" + scope + ") - drag it into place, then OK";
        // Example: a shift of 0.15 shows as "+15%", and -0.05 as "-5%".
        int yShiftPct = Math.round(skyAdjustYShift * 100f);
        String line2 = String.format("Left/Right rotate: %d deg      Up/Down raise/lower: %+d%%",
                Math.round(skyAdjustRotation), yShiftPct);
        String line3 = "Drag the sky or use the arrows. Enter or click OK to keep it. Esc cancels.";
        skyAdjustOverlay.sync(uiStage, uiSkin, theme, line1, line2, line3, x, pad, bandW, bandH);
    }

    /** Plays the UI button click on the audio bus. */
    private void playUiClick() {
        if (audioBus != null) audioBus.playSfx(SfxRecipes.UI_CLICK.name(), 1f);
    }

    /** A door sync landed: play its open/close sound, attenuated by distance to the door's room. */
    private void playDoorSfx(DoorSync sync) {
        if (audioBus == null) return;
        String key = sync.closed ? SfxRecipes.DOOR_CLOSE.name() : SfxRecipes.DOOR_OPEN.name();
        audioBus.playSfx(key, attenuationForRoom(sync.roomId));
    }

    /**
     * Distance falloff for a far-event sound, from the automapper's grid: {@code 1.0} for the
     * listener's own room or a null room, {@code 0.0} when either room is not on the map yet,
     * otherwise by the grid distance between the two rooms.
     */
    private float attenuationForRoom(String roomId) {
        // A null room counts as local, so the sound plays at full volume.
        if (roomId == null || roomId.equals(currentRoomId)) return 1f;
        AutoMap.Node from = autoMap.get(currentRoomId);
        AutoMap.Node to = autoMap.get(roomId);
        if (from == null || to == null) return 0f;
        // Manhattan distance on the map grid. Example: (0,0) to (2,-1) is 3.
        int gridDistance = Math.abs(to.gx - from.gx) + Math.abs(to.gy - from.gy);
        return AudioBus.attenuationFor(gridDistance);
    }

    /** Plays the footstep for the entered sector. */
    private void playFootstepSfx(String sector) {
        if (audioBus == null) return;
        // The counter advances on every step, so the recipe key can vary from one step to the
        // next.
        audioBus.playSfx(FootstepSfx.recipeKeyFor(sector, footstepCounter++), 1f);
    }

    private int resolveMenuRow(String title, String[] lines) {
        // Clamped first, because the row count can change between frames.
        menuSelIndex = PanelMetrics.clampMenuIndex(menuSelIndex, lines.length);
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) {
            menuSelIndex = PanelMetrics.moveMenuIndex(menuSelIndex, -1, lines.length);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) {
            menuSelIndex = PanelMetrics.moveMenuIndex(menuSelIndex, 1, lines.length);
        }
        int clicked = menuOverlay.consumeClickedRow();
        // A clicked row replaces the keyboard selection in the same frame.
        if (clicked >= 0) menuSelIndex = clicked;
        boolean enter = Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_ENTER);
        return PanelMetrics.resolveCommittedRow(clicked, enter, menuSelIndex);
    }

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
        reconnectCountdown = RECONNECT_DELAY_S;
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
        if (compassPanel != null) compassPanel.hide();
        if (flatCompassPanel != null) flatCompassPanel.hide();
        if (minimapPanel != null) minimapPanel.hide();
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
                        ? ClientCommand.register(username, pendingPassword, DEVICE_LABEL, pendingCaptchaToken, pendingCaptchaAnswer)
                        : ClientCommand.login(username, pendingPassword, DEVICE_LABEL));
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

    /**
     * Adopt a saved session: stash its token + character + username, switch to the login
     * phase, and send {@code RESUME} (or connect first and mark the resume as pending).
     */
    void playSession(SessionEntry entry) {
        if (entry == null) return;
        attemptToken = entry.token;
        resumeCharacter = entry.character;
        username = entry.username;
        phase = Phase.LOGIN;
        notice = "Resuming " + entry.character + " ...";
        // On an open connection the resume goes out at once. Otherwise only the pending flag is
        // set, and a new connect starts only when the connection is fully disconnected. In any
        // other state no second connect is started, and the pending flag carries the resume.
        if (connection.isOpen()) {
            loginSent = true;
            resumePending = false;
            connection.send(ClientCommand.resume(entry.token));
        } else {
            // loginSent stays false until the connection opens and the pending resume is actually
            // sent.
            loginSent = false;
            resumePending = true;
            if (connection.isDisconnected()) connection.connect(endpoint);
        }
    }

    /** Delete a saved session (forget it) and tell the server to invalidate its token. */
    void removeSession(SessionEntry entry) {
        if (entry == null) return;
        // Logout is sent with the entry's token before the token is dropped from the local store.
        connection.send(ClientCommand.logout(entry.token));
        sessions.removeToken(entry.token);
        refreshLaunch();
        notice = "Removed " + entry.character + " (" + entry.username + ").";
    }

    /** Advance the HUD timers and sync every HUD window's scene2d panel, hiding those that aren't drawn. */
    private void renderHud(int viewW, int w, int h) {
        // The HUD projection is rebuilt from the full screen size on every frame, so a resize
        // takes effect on the next draw.
        hudProjection.setToOrtho2D(0, 0, w, h);
        // advance the pulse clock + the target-bar timer.
        vitalsClock += Gdx.graphics.getDeltaTime();
        // Once the timer is positive, it can step below zero on the final frame. Every reader
        // tests for > 0, so a negative value means hidden.
        if (targetBarTtl > 0) targetBarTtl -= Gdx.graphics.getDeltaTime();
        levelUpBannerTtl = LevelUpBanner.tick(levelUpBannerTtl, Gdx.graphics.getDeltaTime());
        questToastTtl = QuestToast.tick(questToastTtl, Gdx.graphics.getDeltaTime());
        tickActiveEffects(Gdx.graphics.getDeltaTime());
        // Decrement and prune ability cooldowns.
        for (Map.Entry<String, Float> e : abilityCooldowns.entrySet()) {
            e.setValue(LevelUpBanner.tick(e.getValue(), Gdx.graphics.getDeltaTime()));
        }
        // Removal waits until every value has been ticked, because removing from a HashMap while
        // iterating its entry set throws ConcurrentModificationException. Replacing a value with
        // setValue during the loop is not a structural change, so that part is allowed.
        abilityCooldowns.values().removeIf(v -> v <= 0f);

        hud.reflowRoomDescription(h);
        HudWindow vitalsWin = hud.get("vitals");
        HudWindow descWin = hud.get("roomDesc");
        HudWindow ctrlWin = hud.get("controls");
        HudWindow partyWin = hud.get("party");
        HudWindow hotbarWin = hud.get("hotbar");
        HudWindow questWin = hud.get("questJournal");
        // Hidden windows get empty bar lists, so bars are built only for windows that are actually
        // drawn.
        VitalsLayout vitalsLayout = isVisible(vitalsWin) ? buildVitalsBars(vitalsWin) : new VitalsLayout(Collections.emptyList(), 0f);
        List<BarRow> partyBars = isVisible(partyWin) ? buildPartyBars(partyWin) : Collections.emptyList();

        // The sidebar backdrops.
        sidebarBackdrop.sync(uiStage, uiSkin, viewW, PANEL_W, h, hud.hasPermanentRightContent(),
                hud.hasVisibleLeftContent(), hud.leftPanelWidth());

        // The edge-dock tabs, hidden when there are none.
        List<EdgeDock.Tag> edgeTags = EdgeDock.layoutTags(hud, w, h, theme.scale);
        // Without an overlay, nothing is synced or hidden. With one, an empty tag list hides it.
        if (edgeDockOverlay != null && !edgeTags.isEmpty()) edgeDockOverlay.sync(uiStage, uiSkin, edgeTags, edgeDockRevealed);
        else if (edgeDockOverlay != null) edgeDockOverlay.hide();

        // The compasses.
        HudWindow compassWin = hud.get("compass");
        // Exits on the compass are drawn only once state has arrived and settled() holds. The
        // predicate reports no exit while inflatedCurrent is null.
        if (isVisible(compassWin)) compassPanel.sync(uiStage, uiSkin, theme, compassWin, renderYaw,
                (d -> inflatedCurrent != null && inflatedCurrent.hasExit(d)), hasState && settled());
        else compassPanel.hide();
        HudWindow flatCompassWin = hud.get("flatCompass");
        if (isVisible(flatCompassWin)) flatCompassPanel.sync(uiStage, uiSkin, theme, flatCompassWin, renderYaw);
        else flatCompassPanel.hide();

        // The room description with its exits line.
        if (isVisible(descWin)) {
            String description = currentRoom != null ? currentRoom.description : null;
            String exitsLine = currentRoom != null ? RoomExits.line(currentRoom.exits) : null;
            // Body text darkens from the themed color when the current room is dark.
            Color bodyColor = isCurrentRoomDark() ? DARK_BODY_TEXT : UiTheme.BODY_TEXT;
            roomDescPanel.sync(uiStage, uiSkin, theme, descWin, description, bodyColor, exitsLine);
        } else {
            roomDescPanel.hide();
        }

        // The controls hints.
        if (isVisible(ctrlWin)) {
            syncControlsPanel(ctrlWin);
        } else {
            controlsPanel.hide();
        }

        // The vitals panel: bars, stance/torch labels and effect chips.
        if (isVisible(vitalsWin)) {
            vitalsPanel.sync(uiStage, uiSkin, theme, vitalsWin, vitalsLayout.bars(),
                    playerHpKnown, playerLevel, playerSneaking, playerRunning, playerResting,
                    litTorch, litItemRemainingHours, playerGold, activeEffects,
                    vitalsLayout.effectsRowY());
        } else {
            vitalsPanel.hide();
        }

        // The party bars; hidden when there are none.
        if (isVisible(partyWin) && !partyBars.isEmpty()) {
            partyPanel.sync(uiStage, uiSkin, theme, partyWin, partyBars);
        } else {
            partyPanel.hide();
        }

        // The hotbar.
        if (isVisible(hotbarWin)) {
            hotbarPanel.sync(uiStage, uiSkin, theme, hotbarWin, HotbarPanel.slots(hotbarWin, abilityKit, abilityCooldowns,
                    playerMana, playerMove));
        } else {
            hotbarPanel.hide();
        }

        // The quest journal.
        if (isVisible(questWin)) {
            questJournalPanel.sync(uiStage, uiSkin, theme, questWin, QuestJournalPanel.lines(questJournal));
        } else {
            questJournalPanel.hide();
        }

        // Overlay labels: the room name plus the level-up banner and quest toast.
        String roomNameText = currentRoom != null ? currentRoom.name : null;
        hudOverlayLabels.sync(uiStage, uiSkin, theme, roomNameText,
                levelUpBannerTtl > 0f, levelUpBannerText,
                questToastTtl > 0f, questToastText, viewW, h);

    }

    /** Build the controls hint rows (with their colors) and sync the controls panel. */
    private void syncControlsPanel(HudWindow ctrlWin) {
        // hintLines and hintColors are parallel lists: entry i of one pairs with entry i of the
        // other. Every add to one list must be matched by an add to the other, or the colors shift
        // onto the wrong rows.
        List<String> hintLines = new ArrayList<>();
        List<Color> hintColors = new ArrayList<>();
        hintLines.add(keyTag(InputAction.HELP) + " help   " + keyTag(InputAction.CHAT)
                + " chat   left-click: act on fixture/mob   right-click: more options");
        hintColors.add(UiTheme.HINT_TEXT);
        hintLines.add("[Q] aggressive mode  " + keyTag(InputAction.CONSIDER) + " consider  [F] flee");
        hintColors.add(UiTheme.HINT_TEXT);
        hintLines.add(litTorch ? "[Z] extinguish torch" : "[Z] light torch");
        hintColors.add(UiTheme.HINT_TEXT);
        if (aggressiveMode) {
            hintLines.add("AGGRESSIVE MODE ON - left-click attacks  [Esc] to stop");
            hintColors.add(ControlsPanel.AGGRESSIVE_TEXT);
        }
        if (recallEnabled) {
            hintLines.add("[R] recall to start room");
            hintColors.add(ControlsPanel.RECALL_TEXT);
        }
        if (hasVerticalExit()) {
            hintLines.add("[PgUp] up   [PgDn] down");
            hintColors.add(ControlsPanel.VERTICAL_EXIT_TEXT);
        }
        controlsPanel.sync(uiStage, uiSkin, theme, ctrlWin, hintLines.toArray(new String[0]),
                hintColors.toArray(new Color[0]), notice.isEmpty() ? null : notice);
    }

    /** Whether a HUD window is drawn this frame, taking edge-dock reveal into account. */
    private boolean isVisible(HudWindow win) {
        return EdgeDock.isDrawn(win, edgeDockRevealed);
    }

    /** Recompute which edge-docked windows the cursor reveals. */
    private void updateEdgeDockReveal(int screenW, int screenH) {
        if (hud == null) {
            edgeDockRevealed = Collections.emptySet();
            return;
        }
        float mx = Gdx.input.getX();
        // libGDX reports the cursor Y from the top edge, while the HUD rects are laid out from the
        // bottom. For example, screenH = 768 and getY() = 100 gives my = 668.
        float my = screenH - Gdx.input.getY();
        List<EdgeDock.Tag> tags = EdgeDock.layoutTags(hud, screenW, screenH, theme.scale);
        edgeDockRevealed = EdgeDock.resolveRevealed(hud, tags, edgeDockRevealed, mx, my, hud.isEditMode());
    }

    /** Set the right-hand sidebar reserve to the layout's permanent right width (0 without a layout)
     *  and resize the camera viewport; no-op when the reserve is unchanged. */
    private void refreshRightPanelReserve(int screenW, int screenH) {
        // Without a layout the reserve is 0, which gives the camera the full screen width.
        int reserved = hud != null ? Math.round(hud.permanentRightWidth(screenW)) : 0;
        // An unchanged reserve returns before touching the camera, so the viewport is only rebuilt
        // when the reserve actually moves.
        if (reserved == PANEL_W) return;
        PANEL_W = reserved;
        if (camera != null) {
            // Math.max keeps the viewport at least 1 pixel wide even when the reserve covers the
            // whole screen. For example, screenW 1024 and reserve 320 give a 704-wide viewport.
            camera.viewportWidth = Math.max(1, screenW - PANEL_W);
            camera.viewportHeight = screenH;
            camera.update();
        }
    }

    /**
     * Build the player's vitals as a stacked column of {@link BarRow}s -- HP, Mana (when the pool
     * exists), Stamina (when the pool exists), Hunger, Thirst, Fullness, XP and, while its timer runs,
     * the target bar -- packed from the top of the vitals window downward. Returns no bars before the
     * first vitals update.
     */
    private VitalsLayout buildVitalsBars(HudWindow win) {
        List<BarRow> bars = new ArrayList<>();
        // Until the first vitals update there are no bars, and the effect row sits at Y 0.
        if (!playerHpKnown) return new VitalsLayout(bars, 0f);
        float x = win.x + theme.pad();
        float w = win.w - theme.padLarge();
        // The first bar starts one bar row plus a bar height plus a small gap below the window
        // top, which leaves the label row above it free.
        float y = win.top() - theme.barRow() - theme.barH() - theme.smallGap(); // leave room for a label row above
        boolean hpLow = ResourceBar.isLow(playerHp, playerMaxHp);
        boolean flash = ResourceBar.flashOn(vitalsClock, 0.4f);
        Color hpColor = hpLow ? (flash ? UiTheme.HP_LOW_FLASH_ON : UiTheme.HP_LOW_FLASH_OFF) : UiTheme.HP_NORMAL;
        bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(playerHp, playerMaxHp), hpColor.r, hpColor.g, hpColor.b,
                "HP", playerHp + " / " + playerMaxHp));
        y -= theme.barRow();
        // A zero max mana means no pool. The MP bar is skipped and takes no vertical space, and
        // the same rule applies to ST below.
        if (playerMaxMana > 0) {
            boolean low = ResourceBar.isLow(playerMana, playerMaxMana);
            Color c = low ? UiTheme.MANA_LOW : UiTheme.MANA_NORMAL;
            bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(playerMana, playerMaxMana), c.r, c.g, c.b,
                    "MP", playerMana + " / " + playerMaxMana));
            y -= theme.barRow();
        }
        if (playerMaxMove > 0) {
            boolean low = ResourceBar.isLow(playerMove, playerMaxMove);
            Color c = low ? UiTheme.STAMINA_LOW : UiTheme.STAMINA_NORMAL;
            bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(playerMove, playerMaxMove), c.r, c.g, c.b,
                    "ST", playerMove + " / " + playerMaxMove));
            y -= theme.barRow();
        }
        // Survival: Hunger + Thirst, then Fullness with a note once it reaches the cap.
        boolean hungerLow = ResourceBar.isLow(playerHunger, playerMaxHunger);
        Color hungerColor = hungerLow ? UiTheme.HUNGER_LOW : UiTheme.HUNGER_NORMAL;
        bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(playerHunger, playerMaxHunger), hungerColor.r, hungerColor.g,
                hungerColor.b, "Hunger", playerHunger + " / " + playerMaxHunger));
        y -= theme.barRow();
        boolean thirstLow = ResourceBar.isLow(playerThirst, playerMaxThirst);
        Color thirstColor = thirstLow ? UiTheme.THIRST_LOW : UiTheme.THIRST_NORMAL;
        bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(playerThirst, playerMaxThirst), thirstColor.r, thirstColor.g,
                thirstColor.b, "Thirst", playerThirst + " / " + playerMaxThirst));
        y -= theme.barRow();
        // The "too full" state compares fullness against playerFullnessCap, while the bar fill and
        // readout use playerMaxFullness, so the note can appear before the bar is visually full.
        boolean tooFull = Sustenance.tooFull(playerFullness, playerFullnessCap);
        Color fullColor = tooFull ? UiTheme.FULLNESS_FULL : UiTheme.FULLNESS_NORMAL;
        bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(playerFullness, playerMaxFullness), fullColor.r, fullColor.g,
                fullColor.b, "Full", playerFullness + " / " + playerMaxFullness + (tooFull ? " (Full)" : "")));
        y -= theme.barRow();
        // XP: progress from the current level's floor to the next level, after a small gap.
        y -= theme.pad();
        // The XP bar measures progress from the current level's XP floor up to
        // playerXpForNextLevel, not from zero.
        long xpFloor = StatEngine.xpForLevel(playerLevel);
        bars.add(new BarRow(x, y, w, theme.xpBarH(),
                XpBar.fraction(playerXp, xpFloor, playerXpForNextLevel),
                UiTheme.XP_NORMAL.r, UiTheme.XP_NORMAL.g, UiTheme.XP_NORMAL.b,
                "XP", XpBar.readout(playerXp, xpFloor, playerXpForNextLevel)));
        // The cursor moves past the taller XP bar plus one pad, so the chip row sits below the XP
        // bar with a gap.
        y -= theme.xpBarH() + theme.pad();
        // The chip row's Y is captured before the row is reserved, so the chips draw at the slot
        // that the following subtraction skips over.
        float effectsRowY = y;
        // Reserve a row for the effect-chip strip whenever an effect is active.
        if (!activeEffects.isEmpty()) y -= theme.barRow();
        // The target bar: shown only while its timer runs.
        if (targetBarTtl > 0f && targetName != null && targetMaxHp > 0) {
            y -= theme.pad();
            boolean low = ResourceBar.isLow(targetHp, targetMaxHp);
            Color c = low ? UiTheme.TARGET_LOW : UiTheme.TARGET_NORMAL;
            bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(targetHp, targetMaxHp), c.r, c.g, c.b,
                    targetName, targetHp + " / " + targetMaxHp));
        }
        return new VitalsLayout(bars, effectsRowY);
    }

    /** Tick every {@link EffectChip#remainingSeconds} down and drop chips that are no longer visible. */
    private void tickActiveEffects(float delta) {
        // The loop walks backwards so that remove(i) shifts only chips that were already ticked. A
        // forward loop would skip the chip right after each removed one.
        for (int i = activeEffects.size() - 1; i >= 0; i--) {
            EffectChip chip = activeEffects.get(i);
            chip.remainingSeconds = EffectChipRow.tick(chip.remainingSeconds, delta);
            if (!EffectChipRow.visible(chip.remainingSeconds)) activeEffects.remove(i);
        }
    }

    /**
     * Build the local player's party as a vertical column of bars, stacked from the top of the party
     * window downward -- a named HP bar (and a Mana bar when the member has a pool) per member.
     * Members in other rooms are drawn dimmed; members that no longer fit are left out.
     */
    private List<BarRow> buildPartyBars(HudWindow win) {
        List<BarRow> bars = new ArrayList<>();
        // These insets and the gaps below are fixed pixel counts, unlike the vitals panel, which
        // takes its metrics from theme.
        float x = win.x + 8;
        float w = win.w - 16;
        float y = win.top() - theme.barH() - 6;
        for (PartyMember m : partyMembers) {
            // A member whose HP bar would start below the window bottom stops the loop, so that
            // member and all later ones are left out.
            if (y + theme.barH() < win.y) break; // out of panel room
            // A member with a null room id counts as being elsewhere and is drawn at 0.4 alpha.
            boolean elsewhere = m.roomId == null || !m.roomId.equals(currentRoomId);
            float alpha = elsewhere ? 0.4f : 1f;
            boolean hpLow = ResourceBar.isLow(m.hp, m.maxHp);
            Color hpColor = hpLow ? UiTheme.HP_LOW_FLASH_OFF : UiTheme.HP_NORMAL;
            bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(m.hp, m.maxHp), hpColor.r, hpColor.g, hpColor.b,
                    m.name, m.hp + " / " + m.maxHp, alpha));
            y -= theme.barRow();
            if (m.maxMana > 0) {
                bars.add(new BarRow(x, y, w, theme.barH(), ResourceBar.fraction(m.mana, m.maxMana),
                        UiTheme.MANA_NORMAL.r, UiTheme.MANA_NORMAL.g, UiTheme.MANA_NORMAL.b, "",
                        m.mana + " / " + m.maxMana, alpha));
                y -= theme.barRow();
            }
            // This fixed 6-pixel gap follows each member's last bar, whether or not the member had
            // a mana bar.
            y -= 6; // gap between party members
        }
        return bars;
    }

    /**
     * Sync the chat panel with the category-filtered chat lines; hidden when the window isn't drawn
     * or there is nothing to show and the prompt is closed. */
    private void renderChat() {
        HudWindow win = hud.get("chat");
        // The panel is hidden when its window isn't drawn, or when the log is empty and the prompt
        // is closed. An open prompt shows the panel even with no history.
        if (!isVisible(win) || (chatLog.isEmpty() && !chatActive)) {
            chatPanel.hide();
            return;
        }
        // filter the chat log by the visible categories, then clamp the scroll against the result.
        List<ChatLine> visible = new ArrayList<>();
        // Hidden lines stay in chatLog, and only this per-draw copy drops them.
        for (ChatLine ln : chatLog) if (chatCategoriesVisible.contains(ln.category)) visible.add(ln);
        // The clamp runs against the filtered count on every draw. Hiding a category can shrink
        // the list below the stored offset, and onChatScrollChanged stores offsets without
        // clamping them.
        chatScrollOffset = clampChatScroll(chatScrollOffset, visible.size());
        // the tag + hint are non-null only while the chat prompt is open.
        String channelTag = null;
        Color channelTagColor = null;
        String hintText = null;
        if (chatActive) {
            channelTag = "[" + channelLabel(chatChannel) + "]";
            channelTagColor = channelColor(chatChannel);
            hintText = channelHint(chatChannel);
        }
        chatPanel.sync(uiStage, uiSkin, theme, win, chatRevision, visible,
                chatCategoriesVisible, chatScrollOffset,
                chatActive, channelTag, channelTagColor, chatBuffer.toString(), hintText);
    }

    /** toggle one category tab in {@link #chatCategoriesVisible}; the hidden lines stay in
     *  {@link #chatLog}. */
    private void toggleChatCategory(ChatCategory category) {
        // EnumSet.remove returns false when the category was absent, so a single call either hides
        // a visible tab or shows a hidden one.
        if (!chatCategoriesVisible.remove(category)) chatCategoriesVisible.add(category);
        // bump on every toggle so the chat panel re-paints.
        chatRevision++;
    }

    /** true while the mouse cursor sits inside the drawn chat window. */
    private boolean hoveringChatWindow() {
        HudWindow win = hud.get("chat");
        // A hidden or undrawn chat window never counts as hovered, so wheel events fall through to
        // other handlers.
        if (!isVisible(win)) return false;
        float mx = Gdx.input.getX();
        // This flips the cursor Y to bottom-up, the same way as updateEdgeDockReveal, but it takes
        // the height from Gdx.graphics.
        float my = Gdx.graphics.getHeight() - Gdx.input.getY();
        return win.contains(mx, my);
    }

    /** Clamp a user-scroll offset against the current visible-line count.  caps at
     *  {@code lineCount - 1}; counts of 1 or less return 0. */
    static int clampChatScroll(int offset, int lineCount) {
        // Counts of 0 or 1 leave nothing to scroll. Otherwise the offset is pinned into [0,
        // lineCount - 1]. For example, offset 10 with 5 lines gives 4, and offset -2 gives 0.
        if (lineCount <= 1) return 0;
        return Math.max(0, Math.min(offset, lineCount - 1));
    }

    /** bump {@link #chatScrollOffset} by {@code deltaLines} (positive = view older,
     *  negative = newer); clamps against the current visible-line count. */
    private void scrollChat(int deltaLines) {
        int visibleCount = 0;
        // This applies the same category filter as renderChat, so scrolling clamps against the
        // same count the panel draws.
        for (ChatLine ln : chatLog) if (chatCategoriesVisible.contains(ln.category)) visibleCount++;
        chatScrollOffset = clampChatScroll(chatScrollOffset + deltaLines, visibleCount);
    }

    /** apply a new chat scroll offset. */
    private void onChatScrollChanged(int offset) {
        // The offset is stored as given. renderChat clamps it on its next call.
        chatScrollOffset = offset;
    }

    /** mouse-wheel handler for the chat window: scrolls three lines per wheel step while the cursor
     *  is over it (negative amount = view older). Returns {@code true} when the event was used. */
    private boolean onChatWheel(float amountY) {
        if (!hoveringChatWindow()) return false;
        // A positive wheel amount scrolls toward newer lines and a negative one toward older
        // lines, three lines per step. For example, amountY = -1 gives +3 (older) and amountY = 1
        // gives -3. A fractional amount such as 0.4 rounds to 0, so nothing scrolls, but the event
        // still counts as used.
        scrollChat(Math.round(-amountY) * CHAT_SCROLL_WHEEL_LINES);
        return true;
    }

    /** Mouse wheel: zoom the camera in the room editor's live preview region. */
    private boolean onRoomEditWheel(float amountY) {
        // Returning false lets the wheel event go to other handlers when no room editor is open or
        // the backend is not ready.
        if (roomEditDialog == null || com.badlogic.gdx.Gdx.input == null
                || com.badlogic.gdx.Gdx.graphics == null) return false;
        int w = com.badlogic.gdx.Gdx.graphics.getWidth();
        int h = com.badlogic.gdx.Gdx.graphics.getHeight();
        // Clamped to at least 1, so a window narrower than PANEL_W still gives a positive preview
        // width.
        int viewW = Math.max(1, w - PANEL_W);
        float mx = com.badlogic.gdx.Gdx.input.getX();
        // Unlike handleHudConfig, y is not flipped here, because the preview region test uses
        // top-left coordinates.
        float my = com.badlogic.gdx.Gdx.input.getY(); // top-left origin = panel space
        if (!roomEditDialog.inPreviewRegion(mx, my, viewW, h)) return false;
        // Wheel delta is halved and negated. For example, amountY = 1 gives zoomBy(-0.5f) and
        // amountY = -2 gives zoomBy(1.0f).
        roomEditDialog.zoomBy(-amountY * 0.5f);
        return true;
    }

    private static String channelLabel(ChatChannel c) {
        switch (c) {
            case WORLD: return "world";
            case PM: return "tell";
            case WHISPER: return "whisper";
            case PARTY: return "party";
            case AREA: return "yell";
            case EMOTE: return "emote";
            // Any channel not listed above, including values added later, is labelled as say.
            default: return "say";
        }
    }

    private static String channelHint(ChatChannel c) {
        // Private and whisper messages must start with the recipient name, so only those channels
        // show the extra hint.
        return (c == ChatChannel.PM || c == ChatChannel.WHISPER)
                ? "Tab: channel   Enter: send   Esc: cancel   (type: <name> <message>)"
                : "Tab: channel   Enter: send   Esc: cancel";
    }

    // ---- graphical HUD layout (drag-move + corner-resize w/h) ----

    private void loadHudLayoutIfNeeded(int w, int h) {
        // The layout is reloaded only when the character name differs from the one last loaded. A
        // null name keeps whatever hud is already held, which may be null.
        if (myName != null && !myName.equals(hudLoadedFor)) {
            hud = HudLayout.loadFor(myName, w, h);
            hudLoadedFor = myName;
        }
    }

    private void saveHudLayout() {
        // The file is chosen by the current myName at save time.
        if (hud != null) hud.save(HudLayout.layoutFile(myName));
    }

    /** Toggles HUD visibility; hiding it first leaves (and saves) edit mode. */
    void toggleHudVisibility() {
        setHudVisible(!isHudVisible());
    }

    void setHudVisible(boolean visible) {
        // Edit mode is left before hiding so the layout is saved and the overlay closed. Showing
        // the HUD never enters edit mode.
        if (!visible) leaveHudEditModeIfActive();
        hudHidden = !visible;
    }

    boolean isHudVisible() { return !hudHidden; }

    private void leaveHudEditModeIfActive() {
        if (hud == null || !hud.isEditMode()) return;
        hud.setEditMode(false);
        if (hudConfigOverlay != null) {
            hudConfigOverlay.endGesture();
            hudConfigOverlay.hide();
        }
        saveHudLayout();
        notice = "HUD layout saved.";
    }

    private void toggleHudConfig() {
        // A true result means edit mode is now on. The false branch closes the overlay and saves,
        // as leaveHudEditModeIfActive does. It dereferences hud and hudConfigOverlay without null
        // checks.
        if (hud.toggleEditMode()) {
            notice = "Configure HUD: drag to move, drag the corner to resize  |  "
                    + "[L]ock  [V]isible  [R]eset  " + keyTag(InputAction.CONFIGURE_HUD) + "/[Esc] done";
        } else {
            hudConfigOverlay.endGesture();
            hudConfigOverlay.hide();
            saveHudLayout();
            notice = "HUD layout saved.";
        }
    }

    private void handleHudConfig() {
        // Escape leaves edit mode and ends the frame, so R, L and V pressed in the same frame are
        // ignored.
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            toggleHudConfig();
            return;
        }
        int w = com.badlogic.gdx.Gdx.graphics.getWidth();
        int h = com.badlogic.gdx.Gdx.graphics.getHeight();
        float mx = com.badlogic.gdx.Gdx.input.getX();
        // The y value is flipped so HUD hit tests use a bottom-left origin. For example, with h =
        // 768, a cursor at getY() = 100 becomes 668.
        float my = h - com.badlogic.gdx.Gdx.input.getY(); // bottom-left origin
        // Reset returns before the hover checks, so L and V do nothing in the frame R is pressed.
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            hud.resetToDefaults(w, h);
            notice = "HUD reset to defaults.";
            return;
        }
        HudWindow hovered = windowAt(mx, my);
        if (hovered != null && com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.L)) {
            hovered.locked = !hovered.locked;
            notice = hovered.id + (hovered.locked ? " locked" : " unlocked");
        }
        // L and V can both fire in one frame, and then the notice shows only the visibility
        // change.
        if (hovered != null && com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.V)) {
            hovered.visible = !hovered.visible;
            notice = hovered.id + (hovered.visible ? " shown" : " hidden");
        }
    }

    /** The last-listed HUD window containing the point, or null. */
    private HudWindow windowAt(float mx, float my) {
        // Later entries in hud.all() win over earlier ones, so where windows overlap the last one
        // listed is picked.
        HudWindow hit = null;
        for (HudWindow win : hud.all()) {
            if (win.contains(mx, my)) hit = win;
        }
        return hit;
    }

    private String hudConfigHint() {
        return "CONFIGURE HUD  \u2014  drag move / corner resize  |  [L]ock  [V]isible  [R]eset  "
                + keyTag(InputAction.CONFIGURE_HUD) + "/[Esc] done";
    }

    private SettingsDialog newSettingsDialog() {
        SettingsDialog d = new SettingsDialog(settings, audioBus.settings());
        d.soundfontOptions = SoundFonts.options();
        return d;
    }

    private void announceBindingMigrations() {
        if (settings.loadNotices.isEmpty()) return;
        java.util.List<String> notices = settings.loadNotices;
        // The list is swapped out before printing, so the next call finds it empty and returns at
        // once.
        settings.loadNotices = new java.util.ArrayList<>();
        com.badlogic.gdx.graphics.Color notice = new com.badlogic.gdx.graphics.Color(0.95f, 0.85f, 0.5f, 1f);
        pushChatLine("* Your saved controls were updated for this version:", notice);
        for (String line : notices) pushChatLine("  " + line, notice);
        // Saving here writes the migrated bindings, so the same notices are not produced again on
        // the next load.
        settings.save(SettingsConfig.settingsFile()); // persist the migration too
    }

    private void saveSettings() {
        // A replay starts from default settings and leaves the saved files alone.
        if (replayDriver == null) {
            settings.save(SettingsConfig.settingsFile());
            audioBus.settings().save(com.syvofen.gm.client.audio.AudioSettings.defaultFile());
        }
        applyMusicSoundfontIfChanged();
    }

    /** A different soundfont choice retargets the music director for the current song. */
    private void applyMusicSoundfontIfChanged() {
        if (musicDirector == null) return;
        String want = audioBus.settings().musicSoundfont;
        // Objects.equals also treats two nulls as equal. The applied value is recorded even when
        // no song is loaded, so a later song is not restarted for the same choice.
        if (java.util.Objects.equals(want, appliedMusicSoundfont)) return;
        appliedMusicSoundfont = want;
        if (currentSongBytes != null) {
            // Clearing the target first and then retargeting to the same hash and bytes makes the
            // director take the current song up again under the new soundfont, rather than being
            // handed a hash it already holds.
            musicDirector.retarget(null, null);
            musicDirector.retarget(currentSongHash, currentSongBytes);
        }
    }

    private void applyLiveGraphicsSettings() {
        // The scale override must be set before forScreen so the new theme reflects it.
        UiTheme.setScaleOverride(settings.graphics.uiScaleOverride);
        theme = UiTheme.forScreen(com.badlogic.gdx.Gdx.graphics.getHeight());
        // PANEL_W follows the theme, and the room editor preview width is derived from it.
        PANEL_W = Math.round(theme.panelW());
        ensureFonts();
        ensureUiSkin();
        com.badlogic.gdx.Gdx.graphics.setVSync(settings.graphics.vsync);
        if (settings.graphics.fullscreen) {
            com.badlogic.gdx.Gdx.graphics.setFullscreenMode(
                    com.badlogic.gdx.Gdx.graphics.getDisplayMode());
        } else {
            com.badlogic.gdx.Gdx.graphics.setWindowedMode(
                    settings.graphics.windowWidth, settings.graphics.windowHeight);
        }
    }

    private void applyAndSaveGraphicsSettings() {
        applyLiveGraphicsSettings();
        saveSettings();
    }

    private void openSettingsDialog() {
        // Not during replay, and never reopen while already open.
        if (replayDriver != null || settingsDialog != null) return;
        settingsDialog = newSettingsDialog();
    }

    private void closeSettingsDialog() {
        if (settingsDialog == null) return;
        // The pending rebind is cancelled before the dialog is dropped, and settingsWindow must
        // exist here. Closing always saves, so adjustments survive even without an explicit save.
        settingsDialog.cancelRebind();
        settingsDialog = null;
        settingsWindow.hide();
        saveSettings();
    }

    private void handleSettingsDialog() {
        SettingsDialog d = settingsDialog;
        // While rebinding, the next keypress is captured as the new binding.
        if (d.rebindingAction != null) {
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
                d.cancelRebind();
                return;
            }
            // Sweep the keycode range for the pressed key.
            for (int code = 0; code <= 255; code++) {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(code)) {
                    d.captureKey(code);
                    // Settings are saved only once the capture ends the rebind. If rebindingAction
                    // is still set after captureKey, nothing is written.
                    if (d.rebindingAction == null) saveSettings();
                    return;
                }
            }
            // While a rebind waits for a key, every other dialog shortcut is skipped for the
            // frame.
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeSettingsDialog();
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.TAB)) {
            boolean shift = com.badlogic.gdx.Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                    || com.badlogic.gdx.Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
            if (shift) d.prevTab(); else d.nextTab();
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.UP)) {
            d.moveFocus(-1);
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) {
            d.moveFocus(1);
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            // Graphics settings are re-applied and saved after any tab reset, not only on the
            // graphics tab.
            d.resetTabToDefaults();
            applyAndSaveGraphicsSettings();
            return;
        }
        switch (d.tab) {
            case CONTROLS -> {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) d.beginRebind();
            }
            case AUDIO -> {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
                    d.adjustAudio(-1); saveSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
                    d.adjustAudio(1); saveSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                        && d.focusedRow == SettingsDialog.AUDIO_SOUNDFONT) {
                    // Enter on the soundfont row advances it.
                    d.adjustAudio(1); saveSettings();
                }
            }
            case GRAPHICS -> {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
                    d.adjustGraphics(-1); applyAndSaveGraphicsSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
                    d.adjustGraphics(1); applyAndSaveGraphicsSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
                    d.adjustGraphics(1); applyAndSaveGraphicsSettings(); // cycle: advance
                }
            }
            default -> {
            }
        }
    }

    private void syncSettingsWindow(int w, int h) {
        // The screen is cleared to a dark backdrop before the settings window syncs, so nothing
        // from the previous frame shows behind it.
        com.badlogic.gdx.Gdx.gl.glClearColor(0.05f, 0.05f, 0.08f, 1f);
        com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT
                | com.badlogic.gdx.graphics.GL20.GL_DEPTH_BUFFER_BIT);
        settingsWindow.sync(uiStage, uiSkin, theme, titleFont, settingsDialog, w, h);
    }

    private void syncTexturePanelWindow(int w, int h) {
        texturePanelWindow.sync(uiStage, uiSkin, theme, titleFont, texTarget, texDraft,
                "Textures: " + texMaterialLabel(), textures.templates().names(), w, h);
    }

    private int keyFor(InputAction a) { return settings.keyBindings.keyFor(a); }

    private String keyTag(InputAction a) {
        return "[" + KeyBindings.keyLabel(keyFor(a)) + "]";
    }

    private void drainServer() {
        String json;
        // Every queued message is handled in one call. Types not listed below are skipped without
        // notice.
        while ((json = connection.poll()) != null) {
            String type = ProtocolJson.typeOf(json);
            if ("UPDATE_REQUIRED".equals(type)) {
                applyUpdateRequired(ProtocolJson.decode(json, UpdateRequired.class));
            } else if ("ACCOUNT_SYNC".equals(type)) {
                applyAccount(ProtocolJson.decode(json, AccountSync.class));
            } else if ("AUTH_ERROR".equals(type)) {
                applyAuthError(ProtocolJson.decode(json, AuthError.class));
            } else if ("CHARACTER_CREATE_ERROR".equals(type)) {
                applyCharacterCreateError(ProtocolJson.decode(json, CharacterCreateError.class));
            } else if ("ROOM_SYNC".equals(type)) {
                // Room syncs that arrive while in LOGIN or LAUNCH are dropped without changing
                // phase.
                if (phase == Phase.LOGIN || phase == Phase.LAUNCH) continue; // ignore stray room sync while logged out
                // Computed before phase is forced to WORLD, so it is true only for the first room
                // sync after SELECT or DISCONNECTED. Because phase starts as WORLD, a room sync
                // with no earlier phase change never counts as entering.
                boolean entering = phase != Phase.WORLD; // first sync after entering the world
                applySync(ProtocolJson.decode(json, RoomSync.class));
                phase = Phase.WORLD;
                // Runs on every room sync, but the notices print only once because the method
                // empties the list as it reads it.
                announceBindingMigrations();
                if (entering && replayDriver == null) {
                    // Session memory and the help request run only on entering the world in live
                    // mode, never during replay.
                    rememberSession();
                    requestHelpSyncOnce();
                }
            } else if ("ASSET_SYNC".equals(type)) {
                applyAsset(ProtocolJson.decode(json, AssetSync.class));
            } else if ("ASSET_DATA".equals(type)) {
                applyAssetData(ProtocolJson.decode(json, AssetData.class));
            } else if ("SONG_DATA".equals(type)) {
                applySongData(ProtocolJson.decode(json, SongData.class));
            } else if ("ROOM_EDIT".equals(type)) {
                applyRoomEdit(ProtocolJson.decode(json, RoomEditSync.class));
            } else if ("OCCUPANT_SYNC".equals(type)) {
                applyOccupantSync(ProtocolJson.decode(json, OccupantSync.class));
            } else if ("PRESENCE_SYNC".equals(type)) {
                applyPresence(ProtocolJson.decode(json, PresenceSync.class));
            } else if ("CHAT_EVENT".equals(type)) {
                applyChat(ProtocolJson.decode(json, ChatEvent.class));
            } else if ("COMBAT_EVENT".equals(type)) {
                applyCombat(ProtocolJson.decode(json, CombatEvent.class));
            } else if ("VITALS_SYNC".equals(type)) {
                applyVitals(ProtocolJson.decode(json, VitalsSync.class));
            } else if ("EFFECTS_SYNC".equals(type)) {
                applyEffects(ProtocolJson.decode(json, EffectsSync.class));
            } else if ("PARTY_SYNC".equals(type)) {
                applyPartySync(ProtocolJson.decode(json, PartySync.class));
            } else if ("ADMIN_RESULT".equals(type)) {
                applyAdminResult(ProtocolJson.decode(json, AdminSync.class));
            } else if ("WORLD_TIME_SYNC".equals(type)) {
                WorldTimeSync t = ProtocolJson.decode(json, WorldTimeSync.class);
                // A time sync replaces the clock wholesale and is applied in any phase.
                worldClock = new WorldClock(t.epochMillis, t.dayMillis);
            } else if ("DOOR_SYNC".equals(type)) {
                applyDoorSync(ProtocolJson.decode(json, DoorSync.class));
            } else if ("LIMBO_TOKEN".equals(type)) {
                LimboTokenSync limbo = ProtocolJson.decode(json, LimboTokenSync.class);
                saveLimboToken(limbo.token);
            } else if ("SERVER_FLAGS".equals(type)) {
                applyServerFlags(ProtocolJson.decode(json, ServerFlagsSync.class));
            } else if ("CAPTCHA_CHALLENGE".equals(type)) {
                applyCaptchaChallenge(ProtocolJson.decode(json, CaptchaChallenge.class));
            } else if ("WHO_SYNC".equals(type)) {
                applyWho(ProtocolJson.decode(json, WhoSync.class));
            } else if ("WHERE_SYNC".equals(type)) {
                applyWhere(ProtocolJson.decode(json, WhereSync.class));
            } else if ("SHOP_LIST_SYNC".equals(type)) {
                applyShopList(ProtocolJson.decode(json, ShopListSync.class));
            } else if ("TRAIN_LIST_SYNC".equals(type)) {
                applyTrainList(ProtocolJson.decode(json, TrainListSync.class));
            } else if ("CORPSE_SYNC".equals(type)) {
                applyCorpseSync(ProtocolJson.decode(json, CorpseSync.class));
            } else if ("QUEST_OFFER_SYNC".equals(type)) {
                applyQuestOffer(ProtocolJson.decode(json, QuestOfferSync.class));
            } else if ("INVENTORY_SYNC".equals(type)) {
                applyInventory(ProtocolJson.decode(json, InventorySync.class));
            } else if ("SESSION_LIST_SYNC".equals(type)) {
                applyAccountSessions(ProtocolJson.decode(json, SessionListSync.class));
            } else if ("AREA_ATLAS_SYNC".equals(type)) {
                applyAreaAtlas(ProtocolJson.decode(json, AreaAtlasSync.class));
            } else if ("GOTO_BROWSE_SYNC".equals(type)) {
                applyGotoBrowse(ProtocolJson.decode(json, GotoBrowseSync.class));
            } else if ("MOB_BROWSE_SYNC".equals(type)) {
                applyMobBrowse(ProtocolJson.decode(json, MobBrowseSync.class));
            } else if ("PLAYER_BROWSE_SYNC".equals(type)) {
                applyPlayerBrowse(ProtocolJson.decode(json, PlayerBrowseSync.class));
            } else if ("ABILITY_KIT_SYNC".equals(type)) {
                applyAbilityKit(ProtocolJson.decode(json, AbilityKitSync.class));
            } else if ("QUEST_SYNC".equals(type)) {
                applyQuestSync(ProtocolJson.decode(json, QuestSync.class));
            } else if ("MOB_INSPECT".equals(type)) {
                applyMobInspect(ProtocolJson.decode(json, MobInspectSync.class));
            } else if ("CHARACTER_SHEET_SYNC".equals(type)) {
                applyCharacterSheet(ProtocolJson.decode(json, CharacterSheetSync.class));
            } else if ("HELP_SYNC".equals(type)) {
                applyHelpSync(ProtocolJson.decode(json, HelpSync.class));
            } else if ("OBJECT_TEMPLATE_LIST_SYNC".equals(type)) {
                applyObjectTemplateList(ProtocolJson.decode(json, ObjectTemplateListSync.class));
            } else if ("ASSET_ORIGINAL_DATA".equals(type)) {
                applyAssetOriginalData(ProtocolJson.decode(json, AssetOriginalData.class));
            } else if ("SHEET_IMAGE_EDIT_SYNC".equals(type)) {
                applySheetImageEditSync(ProtocolJson.decode(json, SheetImageEditSync.class));
            } else if ("TEXTURE_TEMPLATE_SYNC".equals(type)) {
                applyTextureTemplateSync(ProtocolJson.decode(json,
                        TextureTemplateSync.class));
            } else if ("SURFACE_GROUPS_SYNC".equals(type)) {
                applySurfaceGroupsSync(ProtocolJson.decode(json,
                        SurfaceGroupsSync.class));
            } else if ("AREA_EDIT".equals(type)) {
                applyAreaEditSync(ProtocolJson.decode(json, AreaEditSync.class));
            }
        }
    }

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
            questToastTtl = QuestToast.DURATION;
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
        sheetEditTolerance = clampSheetEditTolerance(sheetEditTolerance + steps * SHEET_EDIT_TOLERANCE_STEP);
        invalidateSheetEditPreview();
    }

    /** Steps the re-key fringe tolerance by 5 per step. */
    private void adjustSheetEditFringeTolerance(int steps) {
        sheetEditFringeTolerance = clampSheetEditTolerance(sheetEditFringeTolerance + steps * SHEET_EDIT_TOLERANCE_STEP);
        invalidateSheetEditPreview();
    }

    /** Steps the re-key fringe dilation passes, clamped to 0..8. */
    private void adjustSheetEditFringeDilation(int steps) {
        sheetEditFringeDilationPasses = Math.max(0,
                Math.min(8, sheetEditFringeDilationPasses + steps));
        invalidateSheetEditPreview();
    }

    private void adjustSheetEditEraseTolerance(int steps) {
        sheetEditEraseTolerance = clampSheetEditTolerance(sheetEditEraseTolerance + steps * SHEET_EDIT_TOLERANCE_STEP);
        invalidateSheetEditPreview();
    }

    /** Clamps a tolerance to 0..442, the largest distance between two RGB colors. */
    private static int clampSheetEditTolerance(int v) {
        // The largest RGB distance is 255 times sqrt(3), about 441.7, rounded up to 442.
        return Math.max(0, Math.min(SheetEditPreview.MAX_TOLERANCE, v));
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
        sheetEditTolerance = SheetEditPreview.DEFAULT_TOLERANCE;
        sheetEditFringeTolerance = SheetEditPreview.DEFAULT_FRINGE_TOLERANCE;
        sheetEditFringeDilationPasses = SheetEditPreview.DEFAULT_FRINGE_DILATION_PASSES;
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
        float wx = (off[0] + tileX + 0.5f) * TILE + offsetX;
        float wz = -((off[1] + tileY + 0.5f) * TILE) + offsetZ;
        return new float[] {wx, wz};
    }

    /** World position of the center of a room's side, or null when the room is unknown or not placed. */
    private float[] worldPosForRoomEdge(String roomId, Direction side) {
        RoomView rv = roomId != null ? worldRooms.get(roomId) : null;
        if (rv != null && isPlaced(roomId)) {
            int w = RoomNeighborhoodBuilder.sizeW(rv);
            int l = RoomNeighborhoodBuilder.sizeL(rv);
            int[] tile = OccupantMoveAnim.sideCenterTile(w, l, side);
            return worldPosForTile(roomId, tile[0], tile[1]);
        }
        return null;
    }

    private void addMoveGhost(OccupantView occ, String roomId, float wx, float wz) {
        // Ghosts are keyed by instance id, so an occupant without one gets no ghost, and a second
        // ghost for the same id replaces the first.
        if (occ != null && occ.instanceId != null) {
            // The sheet frame is picked from the player's facing yaw.
            float yaw = facing.ordinal() * 45f;
            float sh = OccupantSize.height(occ);
            OccupantFacingFrame.Pick pick = pickSheetFrame(occ, yaw);
            Decal decal = Decal.newDecal(OccupantSize.width(occ), sh, occupantRegion(occ, pick), true);
            // Centered at half height, the decal's base sits on y 0; the nameplate floats 0.2
            // above its top.
            decal.setPosition(wx, sh / 2f, wz);
            if (occ.fighting) {
                decal.setColor(UiTheme.FIGHTING_TINT);
            }
            String label = occupantLabel(occ) + (occ.fighting ? " (fighting)" : "");
            Nameplate nameplate = new Nameplate(wx, sh + 0.2f, wz, label, roomId, occ.questGiver);
            EditableOccupant editable = new EditableOccupant(occ, roomId, wx, sh / 2f, wz, nameplate);
            moveGhostSlots.put(occ.instanceId,
                    new OccupantSlot(decal, nameplate, editable, roomId, occ.tileX, occ.tileY, wx, wz, pick));
        }
    }

    /** Drops ghost slots whose move animation has ended or is no longer a ghost. */
    private void pruneMoveGhosts() {
        if (moveGhostSlots.isEmpty()) {
            return;
        }
        // A ghost stays only while its id still has a move marked as ghost.
        moveGhostSlots.entrySet().removeIf(e -> {
            OccupantMoveAnim.Move m = moveAnims.get(e.getKey());
            return m == null || !m.ghost;
        });
    }

    private void clearMoveAnims() {
        moveAnims.clear();
        moveGhostSlots.clear();
    }

    private void cacheRoom(RoomView rv) {
        // A room without an id is ignored. Every other room goes into both maps, and if it is the
        // current room its inflated copy is rebuilt so tile data matches the new definition.
        if (rv != null && rv.roomId != null) {
            roomCache.put(rv.roomId, rv);
            worldRooms.put(rv.roomId, rv);
            if (rv.roomId.equals(currentRoomId)) {
                currentRoom = rv;
                inflatedCurrent = RoomInflater.inflate(rv);
            }
        }
    }

    void applyAccount(AccountSync account) {
        if (awaitingPasswordChange) {
            // Reply to a password change: keep the new session and refresh the session list.
            awaitingPasswordChange = false;
            username = account.username;
            sessionToken = account.token;
            sessionExpiresAt = account.expiresAt;
            rememberSession();
            accountPanelError = null;
            notice = "Password changed.";
            if (accountPanel != null) {
                connection.send(ClientCommand.listSessions());
            }
            return;
        }
        // A null character list is treated as empty.
        characters = account.characters != null ? account.characters : Collections.emptyList();
        username = account.username;
        sessionToken = account.token;
        sessionExpiresAt = account.expiresAt;
        isAdmin = account.isAdmin;
        isGuest = account.guest;
        attemptToken = null;
        phase = Phase.SELECT;
        // The resume character is consumed once and matched by exact name; if it is gone, entry
        // falls through to auto-enter or the prompt.
        if (resumeCharacter != null) {
            String want = resumeCharacter;
            resumeCharacter = null;
            for (CharacterSummary c : characters) {
                if (c.name != null && c.name.equals(want)) {
                    myName = c.name;
                    connection.send(ClientCommand.selectCharacter(c.id));
                    notice = "Entering world as " + c.name + " ...";
                    return;
                }
            }
        }
        // Auto-enter fires at most once and always takes the first character in the list.
        if (autoEnter && !characters.isEmpty()) {
            autoEnter = false;
            CharacterSummary c = characters.get(0);
            myName = c.name;
            connection.send(ClientCommand.selectCharacter(c.id));
            notice = "Entering world as " + c.name + " ...";
            return;
        }
        // Only keys 1-9 are offered: 12 characters give "1-9", 3 give "1-3".
        notice = characters.isEmpty() ? "No characters yet - press [N] to create one."
                : "Press 1-" + Math.min(9, characters.size()) + " to play, or [N] to create.";
    }

    private void rememberSession() {
        // Nothing is stored until token, account name and character name are all known, since each
        // entry holds all three.
        if (sessionToken != null && username != null && myName != null) {
            sessions.upsert(new SessionEntry(env, username, myName, sessionToken, sessionExpiresAt));
        }
    }

    private void applyUpdateRequired(UpdateRequired req) {
        // A null or blank server message falls back to the generic text.
        updateRequiredMessage = req.message != null && !req.message.isBlank() ? req.message
                : "This client is out of date. Please download the latest version.";
    }

    /** Applies the feature flags the server advertised. */
    void applyServerFlags(ServerFlagsSync flags) {
        recallEnabled = flags.recallEnabled;
        // A zero or negative cap keeps the previous value, so the fallbacks hold until the server
        // sends a positive cap.
        if (flags.aiPromptMaxChars > 0) {
            aiPromptMaxChars = flags.aiPromptMaxChars;
        }
        if (flags.bugReportMaxLen > 0) {
            bugReportMaxChars = flags.bugReportMaxLen;
        }
        // These flags are taken as sent on every frame, zero and false included.
        captchaRequired = flags.registrationCaptcha;
        aiPlayerArtMaxChars = flags.aiPlayerArtMaxChars;
    }


    void applyAuthError(AuthError error) {
        // A pending password change takes every auth error, so the login state below is left
        // untouched.
        if (awaitingPasswordChange) {
            // The password change was refused: show it in the account panel.
            awaitingPasswordChange = false;
            accountPanelError = (error.message != null) ? error.message : "Could not change password.";
            return;
        }
        // A failed captcha: restore the password and ask for a new challenge.
        if ("INVALID_INPUT".equals(error.code)
                && "Captcha verification failed. Request a new challenge and try again.".equals(error.message)) {
            notice = error.message;
            // The last password is restored so the retry after the new challenge can resubmit it;
            // the old captcha token and answer are dropped.
            pendingPassword = lastAuthPassword;
            pendingCaptchaToken = null;
            pendingCaptchaAnswer = null;
            loginSent = false;
            captchaRequested = true;
            connection.send(ClientCommand.requestCaptcha());
            return;
        }
        // Errors that call for a registered account switch to registration.
        if (GuestLoginUx.steersToRegister(error.code)) {
            attemptToken = null;
            resumeCharacter = null;
            resumePending = false;
            String guestMessage = (error.message != null) ? error.message : "This server requires a registered account.";
            // notice is set after beginAuth so this message is the one left showing.
            beginAuth(true);
            notice = guestMessage;
            return;
        }
        notice = (error.message != null) ? error.message : "Authentication failed.";
        // A stored session is removed only when this attempt was a resume and the server rejected
        // its token; a password login leaves stored sessions alone.
        if ("INVALID_TOKEN".equals(error.code) && attemptToken != null) {
            sessions.removeToken(attemptToken);
        }
        attemptToken = null;
        resumeCharacter = null;
        resumePending = false;
        pendingPassword = null;
        captchaRequested = false;
        pendingCaptchaToken = null;
        pendingCaptchaAnswer = null;
        loginSent = false;
        // Every other failure clears all pending auth state and returns to the launch screen.
        phase = Phase.LAUNCH;
        refreshLaunch();
    }

    void applyCharacterCreateError(CharacterCreateError error) {
        notice = (error.message != null) ? error.message : "Could not create that character.";
    }

    private void applySync(RoomSync sync) {
        mergeDefs(sync.rooms);
        applyDoorStates(sync.doorStates);
        // Track the current area (null unless a slug is given).
        currentAreaSlug = (sync.areaSlug != null && !sync.areaSlug.isBlank()) ? sync.areaSlug : null;
        currentAreaName = sync.areaName;
        currentAreaResetMsg = sync.areaResetMsg;
        currentAreaScale = sync.areaScale;
        defaultArtCache.applyRoomSync(sync.globalDefaultArt, currentAreaSlug, sync.areaDefaultArt);
        // The AREA scope needs a current area; without one the menu falls back to GLOBAL before it
        // is refreshed.
        if (currentAreaSlug == null && defaultArtScope == DefaultArtScope.AREA) {
            defaultArtScope = DefaultArtScope.GLOBAL;
        }
        refreshDefaultArtMenuIfOpen();
        requestAreaSong(sync.areaSlug, sync.areaSongHash);
        updateMusic();
        String room = sync.currentRoomId;
        RoomView def = worldRooms.get(room);
        // mergeDefs has already run, so a missing definition means the current room has not
        // arrived yet. Nothing is moved, awaitingExit stays set, and a later sync tries again.
        if (def == null) {
            return; // not yet merged; wait for more
        }
        boolean roomChanged = !room.equals(currentRoomId);
        // The selected target and any move animations and ghosts belong to the old room, so a room
        // change drops them.
        if (roomChanged) {
            selectedTargetRef = null;
            clearMoveAnims();
        }

        currentRoomId = room;
        currentRoom = def;
        inflatedCurrent = RoomInflater.inflate(def);
        if (isSpawnSync(hasState, roomChanged, sync.entrySide)) {
            hasState = true;
            if (sync.spawn != null) {
                // Spawn at the server's position, clamped into the room.
                tileX = Math.max(0, Math.min(inflatedCurrent.width - 1, sync.spawn.tileX));
                tileY = Math.max(0, Math.min(inflatedCurrent.length - 1, sync.spawn.tileY));
                facing = sync.spawn.facing != null ? sync.spawn.facing : Direction.NORTH;
            } else {
                // Fallback: center of the room facing north.
                tileX = inflatedCurrent.width / 2;
                tileY = inflatedCurrent.length / 2;
                facing = Direction.NORTH;
            }
            offsetX = 0f;
            offsetZ = 0f;
            // Spawning sets rendered and target values together so the camera jumps instead of
            // easing in from the old spot. Tile centers sit at +0.5 and Z is the negated tile y,
            // so tile (2, 3) gives x 2.5, z -3.5.
            targetX = renderX = tileX + 0.5f;
            targetZ = renderZ = -(tileY + 0.5f);
            // Yaw is the facing ordinal times 45 degrees, so ordinal 2 gives 90.
            targetYaw = renderYaw = facing.ordinal() * 45f;
            // Anchor the auto-map at the room's known grid position, if any.
            AutoMap.Node known = autoMap.get(room);
            // A room not yet on the auto-map anchors it at grid 0,0.
            curGX = known != null ? known.gx : 0;
            curGY = known != null ? known.gy : 0;
        } else if (roomChanged) {
            boolean uncached = !def.clientCache;
            // The anchor moves only when the new room is client-cached; otherwise the grid
            // position stays as it was.
            if (!uncached) {
                // Advance the map anchor by the room's placement offset; use
                // the known grid position once the room has been visited.
                int[] off = placementOffset(lastPlacements, room);
                // Example: an offset of (1, -2) from grid (3, 3) gives (4, 1).
                curGX += off[0];
                curGY += off[1];
                AutoMap.Node known = autoMap.get(room);
                // A visited node's stored position wins over the computed one, so offsets cannot
                // move a room already placed on the map.
                if (known != null && known.visited) {
                    curGX = known.gx;
                    curGY = known.gy;
                }
            }
            // Entered by crossing: keep the camera where it was relative to the
            // entry side and let it glide to the room center.
            int[] entry = sideCenter(inflatedCurrent, sync.entrySide);
            tileX = inflatedCurrent.width / 2;
            tileY = inflatedCurrent.length / 2;
            // Entered by crossing: the render position is kept and turned into an offset from the
            // entry side's center tile, so the camera starts where it was and eases to the room
            // center. Example: renderX 0.9 with entry tile x 0 gives offsetX 0.4, and targetX
            // becomes tileX + 0.9.
            offsetX = renderX - (entry[0] + 0.5f);
            // Z runs opposite to tile y, so the entry center is negated before subtracting;
            // renderZ -0.8 against entry tile y 0 gives offsetZ -0.3.
            offsetZ = renderZ - -(entry[1] + 0.5f);
            targetX = tileX + 0.5f + offsetX;
            targetZ = -(tileY + 0.5f) + offsetZ;
            targetYaw = facing.ordinal() * 45f;
            playFootstepSfx(def.sector);
        }

        // These run after currentRoomId, the tile position and curGX/curGY are set, since
        // recordExplored places rooms relative to curGX/curGY.
        rebuildNeighborhood(room);
        renderedRoomId = room;
        recordExplored();
        requestAreaAtlasIfMapOpen();
        // This ends the wait begun by an exit request; it is skipped whenever the early return
        // above fires.
        awaitingExit = false;
        lastBlockedDoorDir = null;
    }

    /** A sync places the player afresh on the first state, or on a room change with no entry side. */
    static boolean isSpawnSync(boolean hasState, boolean roomChanged, Direction entrySide) {
        // True on the first sync, or on a room change without an entry side; once state exists, a
        // same-room sync never respawns.
        return !hasState || (roomChanged && entrySide == null);
    }

    /** Sets the login credentials for a replay and enters the first character automatically. */
    void setReplayCredentials(String user, String pass) {
        // The next auth attempt is a login, not a registration, and enters the first character
        // once the account arrives.
        username = user;
        pendingPassword = pass;
        autoEnter = true;
        loginSent = false;
        registering = false;
        phase = Phase.LOGIN;
    }

    /** True once the eased camera has reached its target position and facing. */
    boolean isCameraSettled() {
        float eps = 0.01f;
        // X, Z and yaw must each be within 0.01 of their targets.
        return Math.abs(renderX - targetX) < eps
                && Math.abs(renderZ - targetZ) < eps
                && Math.abs(renderYaw - targetYaw) < eps;
    }

    /** Turns to face {@code dir}, then takes the exit that way. */
    void sendMoveReplay(Direction dir) {
        // With no current room there is no exit to take, so nothing is sent.
        if (currentRoomId == null) {
            return;
        }
        turn(dir);
        connection.send(ClientCommand.takeExit(currentRoomId, dir));
        // Cleared by the next room sync that finds its room.
        awaitingExit = true;
    }

    /** Opens the named panel for a replay. */
    void openReplayUi(String target, SettingsDialog.Tab tab) {
        switch (target) {
            case "settings" -> {
                if (settingsDialog == null) {
                    settingsDialog = newSettingsDialog();
                }
                if (tab != null) {
                    settingsDialog.setTab(tab);
                }
            }
            case "help" -> openHelpPanel(true);
            case "inventory" -> { if (inventoryPanel == null) toggleInventoryPanel(); }
            case "hudconfig" -> { if (!hud.isEditMode()) toggleHudConfig(); }
            case "loot" -> { if (lootPanel == null) { lootPanel = ReplayUiFixtures.lootCorpse(); menuSelIndex = 0; } }
            case "questjournal" -> {
                questJournal = ReplayUiFixtures.demoQuestJournal();
                HudWindow questWin = hud.get("questJournal");
                if (questWin != null) questWin.visible = true;
            }
            case "charsheet" -> {
                if (characterSheetDialog == null) {
                    characterSheetDialog = new CharacterSheetDialog();
                }
                characterSheetDialog.setSheet(ReplayUiFixtures.characterSheet());
                characterSheetDialog.setConditions(80, 100, 90, 100, 15, 80, 0, 100);
                characterSheetDialog.setLocation(CharacterSheetDialog.locationLine(
                        "Newdark", "The Market Square"));
            }
            default -> {
            }
        }
    }

    /** Closes the topmost open panel. */
    void closeReplayUi() {
        // One panel closes per call, checked in this fixed order; repeated calls close the rest.
        if (settingsDialog != null) {
            closeSettingsDialog();
        } else if (gotoBrowser != null) {
            closeGotoBrowser();
        } else if (helpBrowser != null) {
            closeHelpPanel();
        } else if (textMenuTitle != null) {
            textMenuTitle = null;
        } else if (inventoryPanel != null) {
            toggleInventoryPanel();
        } else if (characterSheetDialog != null) {
            characterSheetDialog = null;
            if (characterSheetPanel != null) characterSheetPanel.hide();
        } else if (lootPanel != null) {
            lootPanel = null;
        } else if (questJournal != null) {
            hud.get("questJournal").visible = false;
            questJournal = null;
        } else if (hud.isEditMode()) {
            toggleHudConfig();
        }
    }
    /** Saves the framebuffer as a PNG in {@code outputDir}. */
    void captureScreenshotReplay(String filename, Path outputDir) {
        // If the directory cannot be created, nothing is read from the framebuffer.
        try { Files.createDirectories(outputDir); } catch (IOException e) {
            System.err.println("REPLAY: cannot create output dir: " + e.getMessage()); return; }
        // Reads the whole back buffer at the current window size.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Path out = outputDir.resolve(filename);
        // -1 selects the default compression; flipY is true because framebuffer rows come
        // bottom-up.
        try { PixmapIO.writePNG(Gdx.files.absolute(out.toString()), pixmap, -1, true);
            System.out.println(">> Screenshot saved: " + out); }
        catch (Exception e) { System.err.println("REPLAY: screenshot failed (" + filename + "): " + e.getMessage()); }
        finally { pixmap.dispose(); }
    }
    /** Writes the known rooms and surface groups as JSON; false on failure. */
    boolean dumpWorldReplay(String filename, Path outputDir) {
        try { Files.createDirectories(outputDir); } catch (IOException e) {
            System.err.println("REPLAY: cannot create output dir: " + e.getMessage()); return false; }
        WorldDump dump = new WorldDump();
        dump.currentRoomId = currentRoomId; dump.facing = facing;
        // The maps are copied into insertion-ordered snapshots before writing.
        dump.rooms = new LinkedHashMap<>(worldRooms); dump.surfaceGroups = new LinkedHashMap<>(surfaceGroupCache.groups());
        Path out = outputDir.resolve(filename);
        try { ProtocolJson.mapper().writerWithDefaultPrettyPrinter().writeValue(out.toFile(), dump);
            System.out.println(">> World dump saved: " + out); return true; }
        catch (Exception e) { System.err.println("REPLAY: dumpworld failed (" + filename + "): " + e.getMessage()); return false; }
    }

    /** Records the client-cached rooms around the player in the auto-map,
     *  each at its placement offset from the current grid position. */
    private void recordExplored() {
        // Rooms are recorded only when the current room is client-cached or none is loaded yet.
        if (currentRoom != null && !currentRoom.clientCache) {
            return; // current room is not client-cached
        }
        for (PlacedRoom p : lastPlacements) {
            RoomView rv = worldRooms.get(p.roomId);
            // Unknown neighbors and neighbors that are not client-cached stay off the map.
            if (rv == null || !rv.clientCache) {
                continue;
            }
            List<String> exits = new ArrayList<>();
            for (ExitView ev : rv.exits) {
                if (ev.toRoomId != null) {
                    exits.add(ev.toRoomId);
                }
            }
            // Each room goes at the current grid position plus its placement offset; exits with no
            // target room are left out.
            autoMap.record(p.roomId, curGX + p.offsetX, curGY + p.offsetY,
                    RoomNeighborhoodBuilder.sizeW(rv), RoomNeighborhoodBuilder.sizeL(rv), rv.sector, rv.name, rv.pickColor, exits);
        }
    }

    /**
     * The local maze map nodes around the current room, or null unless the
     * current room is not client-cached. {@code AutoMap.localMazeNodes} does
     * the work.
     */
    private Map<String, AutoMap.Node> mazeLocalMapNodes() {
        // Null also when no room is loaded.
        if (currentRoom == null || currentRoom.clientCache) {
            return null;
        }
        return AutoMap.localMazeNodes(currentRoom, worldRooms);
    }

    /**
     * Records the rooms of an area atlas in the auto-map, anchored at the
     * anchor room's grid position if known, else at the current one.
     */
    void applyAreaAtlas(AreaAtlasSync sync) {
        // A rejected atlas or one without rooms records nothing.
        if (sync == null || sync.rejected || sync.rooms == null) {
            return;
        }
        AutoMap.Node anchor = autoMap.get(sync.anchorRoomId);
        // Example: an anchor node at (5, 2) and a room offset of (-1, 3) record the room at (4,
        // 5).
        int ogx = (anchor != null) ? anchor.gx : curGX;
        int ogy = (anchor != null) ? anchor.gy : curGY;
        for (PlacedRoom p : sync.rooms) {
            RoomView rv = p.room;
            if (rv == null) {
                continue;
            }
            List<String> exits = new ArrayList<>();
            for (ExitView ev : rv.exits) {
                if (ev.toRoomId != null) {
                    exits.add(ev.toRoomId);
                }
            }
            autoMap.recordAtlas(p.roomId, ogx + p.offsetX, ogy + p.offsetY,
                    RoomNeighborhoodBuilder.sizeW(rv), RoomNeighborhoodBuilder.sizeL(rv), rv.sector, rv.name, rv.pickColor, exits);
        }
    }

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
        float step = MOVE_SPEED * dt;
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
        float turn = TURN_SPEED * dt;
        // Within one frame's turn it snaps, so the yaw never overshoots. Otherwise it steps 281.25
        // degrees per second, so a 180-degree turn takes 0.64 s. The wrap adds 360 before the % so
        // a step below zero lands back in [0, 360).
        if (Math.abs(diff) <= turn) renderYaw = targetYaw;
        else renderYaw = ((renderYaw + Math.signum(diff) * turn) + 360f) % 360f;
        // The blocked-door direction is forgotten 5s after it was set.
        if (lastBlockedDoorDir != null) {
            lastBlockedDoorDirAge += dt;
            if (lastBlockedDoorDirAge > BLOCKED_DOOR_TTL) lastBlockedDoorDir = null;
        }
        // Door leaves swing toward their target angle.
        float doorStep = DOOR_ANIM_SPEED * dt;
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

        // A prompt that closed this same frame keeps the chat key or Enter (checked further down)
        // from opening the chat bar.
        boolean suppressOpen = promptJustClosed; promptJustClosed = false;
        // promptJustClosed is only consumed once input gets past every overlay above. A frame that
        // returns earlier leaves it set for a later frame.
        if (Gdx.input.isKeyJustPressed(keyFor(InputAction.ADMIN_CONSOLE))) { handleSlashKey(); return; }
        // This wait sits below the admin-console and overlay checks, so those still work
        // while an exit reply is pending. Menus, combat keys and movement are held off.
        if (awaitingExit) {
            waitTimer += dt;
            if (waitTimer > SYNC_TIMEOUT) awaitingExit = false; // safety so a missing reply can't lock input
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
        // Checked below the dialogs and menus, which take Enter themselves (edit a field, pick a
        // row, commit the sky).
        if (!suppressOpen && (Gdx.input.isKeyJustPressed(keyFor(InputAction.CHAT)) || Gdx.input.isKeyJustPressed(Input.Keys.ENTER))) {
            openChat();
            return;
        }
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
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP) && hoveringChatWindow()) { scrollChat(CHAT_SCROLL_PAGE_LINES); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN) && hoveringChatWindow()) { scrollChat(-CHAT_SCROLL_PAGE_LINES); return; }

        // Shift + up/down tilts the camera; otherwise the held key moves or turns.
        int kNorth = keyFor(InputAction.MOVE_NORTH), kSouth = keyFor(InputAction.MOVE_SOUTH),
            kWest = keyFor(InputAction.MOVE_WEST), kEast = keyFor(InputAction.MOVE_EAST);
        boolean shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        // Shift turns up/down into a 90-degree-per-second tilt. The else-if order allows one
        // action per frame: tilt, then forward, back, left, right, up, down.
        if (shiftHeld && (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(kNorth))) pitchDeg = CameraPitch.clamp(pitchDeg + PITCH_SPEED * dt);
        else if (shiftHeld && (Gdx.input.isKeyPressed(Input.Keys.DOWN) || Gdx.input.isKeyPressed(kSouth))) pitchDeg = CameraPitch.clamp(pitchDeg - PITCH_SPEED * dt);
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

    // Runs the picked row's action after closing the picker.
    void activateAdminPickerRow(int row) {
        // The callback is read into a local before closing, so closing cannot discard it, and any
        // picker the callback opens stays open because the close has already happened.
        IntConsumer onSelect = adminPickerOnSelect;
        closeAdminPicker();
        if (onSelect != null) {
            onSelect.accept(row);
        }
    }

    // '/' key handler: admins get the admin menu; everyone else gets the chat prompt seeded with '/'.
    void handleSlashKey() {
        if (isAdmin) {
            openAdminMenu();
        } else {
            openChat();
            // The '/' is appended after the chat opens, so any reset done on open cannot drop it.
            chatBuffer.append('/');
        }
    }

    // Open the head admin-command menu.
    private void openAdminMenu() {
        openAdminPicker("Admin menu", AdminMenu.verbLines(), AdminMenu.verbTooltips(), this::handleAdminVerbPicked);
    }

    // Send a fully-formed {@code /admin} command line server-side. Null/empty args send the bare verb
    // (e.g. "reports"); otherwise "verb args" (e.g. "dig north", "announce Server restarts soon").
    private void sendAdmin(String verb, String args) {
        // Null or empty args send the bare verb. For example ("dig", "north") gives "dig north"
        // and ("edit-room", "") gives "edit-room".
        String line = args != null && !args.isEmpty() ? verb + " " + args : verb;
        connection.send(ClientCommand.admin(line));
    }

    // Shared area picker for the "generate area" and "reload area" flows: open a menu of the
    // live areas, then hand the selected entry to {@code onPicked}.
    private void openAreaPicker(String title, java.util.function.Consumer<AreaRegistry.Entry> onPicked) {
        java.util.List<AreaRegistry.Entry> areas = AreaRegistry.DEFAULT.liveAreas();
        // The same list object builds the rows and resolves the pick, so a row index always refers
        // to the area that was shown.
        openAdminPicker(title, AdminMenu.areaLines(areas), row -> onPicked.accept(AdminMenu.areaFor(areas, row)));
    }

    // Route a head-menu pick. "reports" sends immediately (no args); the raw row pops a free-text
    // command; structural navigation opens the room browser; utilities open their popup.
    // Commands that need a player name (e.g. restore) pair with openPlayerPicker; unknown verbs
    // fill the prompt via promptTextEditable and are finished + sent by the player.
    void handleAdminVerbPicked(int row) {
        // The trailing raw-command row opens a free-text prompt the player sends server-side.
        if (row == AdminMenu.VERB_RAW_ROW) {
            promptAdminCommand();
            return;
        }
        String verb = AdminMenu.verbFor(row);
        // A row with no verb does nothing.
        if (verb == null) {
            return;
        }
        switch (verb) {
            // No-argument commands: send immediately.
            case "reports" -> connection.send(ClientCommand.admin(verb));
            // Structural map nav.
            case "goto" -> openGotoBrowser();
            case "stat" -> openAdminPicker("Stat", AdminMenu.statLines(), this::handleStatPicked);
            case "dig" -> openAdminPicker("Dig direction", AdminMenu.directionLines(),
                    row2 -> sendAdmin("dig", AdminMenu.directionFor(row2)));
            // Room-edit aliases all send the bare edit-room command.
            case "edit-room", "editroom", "redit" -> sendAdmin("edit-room", "");
            case "sector" -> openAdminPicker("Sector", AdminMenu.sectorLines(),
                    sectorRow -> sendAdmin("sector", AdminMenu.sectorFor(sectorRow).terrain()));
            // Player-name commands open a player picker.
            case "restore" -> openPlayerPicker("restore");
            case "mute" -> openPlayerPicker("mute");
            case "unmute" -> openPlayerPicker("unmute");
            // Free-text commands open a text prompt.
            case "announce" -> promptText("announce <text>", "", 200,
                    args -> sendAdmin("announce", args));
            case "restart" -> promptText("restart <seconds> [reason]", "60", 200,
                    args -> sendAdmin("restart", args));
            case "reload" -> openAdminPicker("Reload", AdminMenu.reloadLines(), this::handleReloadPicked);
            case "generate" -> openAdminPicker("Generate", AdminMenu.generateLines(), this::handleGeneratePicked);
            case "defaultart" -> openDefaultArtMenu();
            case "art" -> openAdminPicker("Art", AdminMenu.artLines(), this::handleArtPicked);
            // Mob admin sub-verbs.
            case "mob" -> openAdminPicker("Mob", AdminMenu.mobSubVerbLines(), this::handleMobSubVerbPicked);
            // Unknown / future commands fall through to a generic verb-prefill.
            default -> promptTextEditable("Admin command", verb, 200,
                    text -> connection.send(ClientCommand.admin(text)));
        }
    }

    // Open the default-art management menu at the grid, falling back to the global table when
    // there is no current area.
    void openDefaultArtMenu() {
        defaultArtScreen = DefaultArtScreen.GRID;
        defaultArtFocus = null;
        // The scope is forced to global only when the slug is null. Otherwise the last chosen
        // scope is kept.
        if (currentAreaSlug == null) {
            defaultArtScope = DefaultArtScope.GLOBAL;
        }
        showDefaultArtScreen();
    }

    // Render the current drill-in screen as a fresh picker; going back means re-opening the
    // previous screen. A screen missing its focus falls back to the grid; an unknown screen
    // clears the menu state.
    void showDefaultArtScreen() {
        if (defaultArtScreen == null) {
            return;
        }
        // A blank slug counts as no area, the same as null.
        boolean areaAvailable = currentAreaSlug != null && !currentAreaSlug.isBlank();
        Map<String, String> table = defaultArtCache.tableFor(defaultArtScope);
        if (defaultArtScreen == DefaultArtScreen.GRID) {
            openAdminPicker(
                    DefaultArtMenu.gridTitle(defaultArtScope, defaultArtPurpose, currentAreaSlug),
                    DefaultArtMenu.gridLines(defaultArtScope, defaultArtPurpose, areaAvailable, currentAreaSlug,
                            table),
                    this::handleDefaultArtGridPicked);
        } else if (defaultArtScreen == DefaultArtScreen.ACTIONS) {
            // A missing focus drops back to the grid. The recursion stops there because the grid
            // branch never recurses.
            if (defaultArtFocus == null) { defaultArtScreen = DefaultArtScreen.GRID; showDefaultArtScreen(); return; }
            openAdminPicker(DefaultArtMenu.slotTitle(defaultArtFocus, defaultArtScope, currentAreaSlug),
                    DefaultArtMenu.slotLines(defaultArtFocus, table), this::handleDefaultArtSlotPicked);
        } else if (defaultArtScreen == DefaultArtScreen.KINDS) {
            BodyPlan plan = defaultArtFocus != null ? defaultArtFocus.bodyPlan() : null;
            // A slot without a body plan has no kinds to list, so the screen falls back to the
            // grid the same way.
            if (plan == null) { defaultArtScreen = DefaultArtScreen.GRID; showDefaultArtScreen(); return; }
            openAdminPicker(DefaultArtMenu.kindsTitle(defaultArtPurpose, plan),
                    DefaultArtMenu.kindLines(defaultArtPurpose, plan, table), this::handleDefaultArtKindPicked);
        } else {
            clearDefaultArtMenuState();
        }
    }

    // Re-open the default-art menu in place, keeping the cursor row, if it is open.
    void refreshDefaultArtMenuIfOpen() {
        if (defaultArtScreen != null && adminPickerTitle != null) {
            // Re-rendering opens a fresh picker, so the cursor row is saved first. It is restored
            // only if it still fits the new rows, because a toggle can change how many lines the
            // screen has.
            int sel = menuSelIndex;
            showDefaultArtScreen();
            if (adminPickerLines != null && sel >= 0 && sel < adminPickerLines.length) {
                menuSelIndex = sel;
            }
        }
    }

    // Drop the default-art drill-in state.
    void clearDefaultArtMenuState() {
        defaultArtScreen = null;
        defaultArtFocus = null;
    }

    // Back: kinds → actions of the coarse slot; a kind's actions → kinds; coarse actions → grid;
    // from the grid the menu closes.
    void defaultArtBack() {
        if (defaultArtScreen == DefaultArtScreen.KINDS) {
            // Kinds are listed from the coarse slot, so a kind focus is widened back to coarse
            // before showing its actions.
            if (defaultArtFocus != null) defaultArtFocus = defaultArtFocus.coarse();
            defaultArtScreen = DefaultArtScreen.ACTIONS;
        } else if (defaultArtScreen == DefaultArtScreen.ACTIONS) {
            // A non-coarse focus is a single kind's slot, so back goes to the kinds list of its
            // coarse slot, not to the grid.
            if (defaultArtFocus != null && !defaultArtFocus.isCoarse()) {
                defaultArtFocus = defaultArtFocus.coarse();
                defaultArtScreen = DefaultArtScreen.KINDS;
            } else { defaultArtFocus = null; defaultArtScreen = DefaultArtScreen.GRID; }
        } else { clearDefaultArtMenuState(); closeAdminPicker(); return; }
        showDefaultArtScreen();
    }

    // GRID → toggle table scope, toggle purpose, or open a body plan's ACTIONS.
    // Re-renders so the labels track the new state.
    void handleDefaultArtGridPicked(int row) {
        boolean areaAvailable = currentAreaSlug != null && !currentAreaSlug.isBlank();
        DefaultArtMenu.Pick pick = DefaultArtMenu.pickGrid(row, areaAvailable);
        // A null action maps to "" so the name comparisons below need no null check. An unmatched
        // pick just re-renders.
        String action = pick.action == null ? "" : pick.action.name();
        if ("TOGGLE_SCOPE".equals(action)) {
            defaultArtScope = DefaultArtMenu.otherScope(defaultArtScope);
        } else if ("TOGGLE_PURPOSE".equals(action)) {
            defaultArtPurpose = DefaultArtMenu.otherPurpose(defaultArtPurpose);
        } else if ("OPEN_BODY".equals(action)) {
            // The slot takes the purpose shown on the grid now, so toggling purpose first changes
            // which slot opens.
            defaultArtFocus = DefaultArtSlot.of(defaultArtPurpose, pick.bodyPlan);
            defaultArtScreen = DefaultArtScreen.ACTIONS;
        }
        showDefaultArtScreen();
    }

    // ACTIONS → GENERATE or CLEAR the focused slot's default; OPEN_KINDS drills deeper.
    void handleDefaultArtSlotPicked(int row) {
        Map<String, String> table = defaultArtCache.tableFor(defaultArtScope);
        DefaultArtMenu.Pick pick = DefaultArtMenu.pickSlot(row, defaultArtFocus, table);
        String action = pick.action == null ? "" : pick.action.name();
        if ("GENERATE".equals(action)) {
            sendAdmin("defaultart",
                    "generate " + DefaultArtMenu.generateArgs(defaultArtFocus, defaultArtScope, currentAreaSlug));
            // The screen re-renders after sending, so the menu stays on the same slot's actions.
            showDefaultArtScreen();
        } else if ("CLEAR".equals(action)) {
            sendAdmin("defaultart",
                    "clear " + DefaultArtMenu.clearArgs(defaultArtFocus, defaultArtScope, currentAreaSlug));
            showDefaultArtScreen();
        } else if ("OPEN_KINDS".equals(action)) {
            defaultArtScreen = DefaultArtScreen.KINDS;
            showDefaultArtScreen();
        } else {
            showDefaultArtScreen();
        }
    }

    // KINDS → picking a kind focuses that kind's slot and opens its ACTIONS.
    void handleDefaultArtKindPicked(int row) {
        BodyPlan plan = defaultArtFocus != null ? defaultArtFocus.bodyPlan() : null;
        DefaultArtMenu.Pick pick = DefaultArtMenu.pickKind(row, plan);
        String action = pick.action == null ? "" : pick.action.name();
        // Both the body plan and the kind must be present. Otherwise the kinds list is re-shown
        // unchanged.
        if ("OPEN_KIND_SLOT".equals(action) && pick.bodyPlan != null && pick.kind != null) {
            defaultArtFocus = DefaultArtSlot.of(defaultArtPurpose, pick.bodyPlan, pick.kind);
            defaultArtScreen = DefaultArtScreen.ACTIONS;
            showDefaultArtScreen();
        } else {
            showDefaultArtScreen();
        }
    }

    // /stat's subcommands: this room (bare /stat), a picked room, a picked player, or typed args.
    void handleStatPicked(int row) {
        String option = AdminMenu.statOptionFor(row);
        // A row outside the stat options is ignored.
        if (option == null) {
            return;
        }
        switch (option) {
            case "this-room" -> sendAdmin("stat", "");
            case "pick-room" -> openGotoBrowser("Stat", roomId -> sendAdmin("stat", "room " + roomId),
                    "stat room <id>", args -> sendAdmin("stat", "room " + args));
            case "pick-player" -> openPlayerPicker("stat");
            // Free-text form.
            case "type" -> promptTextAllowBlank("stat [room [id]|player] (blank = this room)", "", 60,
                    args -> sendAdmin("stat", args));
            default -> {
            }
        }
    }

    // /reload's subcommands; "area-code" drills into an area picker.
    private void handleReloadPicked(int row) {
        String option = AdminMenu.reloadOptionFor(row);
        if (option == null) {
            return;
        }
        switch (option) {
            case "area" -> sendAdmin("reload", "area");
            case "area-list" -> sendAdmin("reload", "area list");
            case "area-code" -> openAreaPicker("Reload which area?", entry -> sendAdmin("reload", "area " + entry.code));
            case "config" -> sendAdmin("reload", "config");
            default -> { }
        }
    }

    // "generate" subcommand chosen → continue the flow. Sprite-producing verbs open a mob picker;
    // the player pose sheet opens a player picker; area opens the area picker then a shared-style prompt.
    void handleGeneratePicked(int row) {
        String option = AdminMenu.generateOptionFor(row);
        if (option == null) {
            return;
        }
        switch (option) {
            // All these sprite verbs share one mob picker, keyed by the chosen option.
            case "sprite", "sheet", "activity", "base", "pose","basecell" -> openGenerateMobPicker(option);
            case "playerpose" -> openPlayerPicker("playerpose");
            case "skybox" -> promptBuildSkybox();
            // Pick the area, then type an optional shared style.
            case "area" -> openAreaPicker("Generate art for which area?", entry ->
                    promptLongTextAllowBlank("generate area " + entry.code + " - shared style (blank = none)", "", aiPromptMaxChars, style ->
                            sendAdmin("generate", "area " + entry.code
                                    + (style.isEmpty() ? "" : " " + style))));
            // Forced regeneration: pick the area, then the scope, then an optional shared style.
            case "area-force" -> openAreaPicker("Force-regenerate art for which area?", entry ->
                    openAdminPicker("Regenerate scope?", AdminMenu.forceScopeLines(), scopeRow -> {
                        String scope = AdminMenu.forceScopeFor(scopeRow);
                        // A row with no scope ends the flow without a prompt.
                        if (scope == null) {
                            return;
                        }
                        // The prompt title repeats the full command up to the style, so the player
                        // sees exactly what will be sent.
                        promptLongTextAllowBlank("generate area " + entry.code + " force " + scope
                                        + " - shared style (blank = none)", "", aiPromptMaxChars,
                                style -> sendAdmin("generate", "area " + entry.code
                                        + " force " + scope + (style.isEmpty() ? "" : " " + style)));
                    }));
            default -> { }
        }
    }

    // "art" subcommand chosen → a player picker for the chosen art sub-verb.
    void handleArtPicked(int row) {
        String option = AdminMenu.artOptionFor(row);
        if (option == null) {
            return;
        }
        switch (option) {
            case "player" -> openPlayerPicker("art-player");
            case "clear" -> openPlayerPicker("art-clear");
            default -> { }
        }
    }

    private void handleSlashCommand(String text) {
        // Each verb matches either exactly or with a trailing space, so "/looking" does not count
        // as "/look" and lands in the unknown-command branch. The substring offset equals the
        // prefix length including the space: 6 for "/look ".
        if (text.equals("/look") || text.startsWith("/look ")) {
            String keyword = text.startsWith("/look ") ? text.substring(6).trim() : "";
            connection.send(ClientCommand.look(keyword.isEmpty() ? null : keyword));
        } else if (text.equals("/afk")) {
            connection.send(ClientCommand.afk());
        } else if (text.equals("/sneak")) {
            connection.send(ClientCommand.sneak());
        } else if (text.equals("/run")) {
            connection.send(ClientCommand.movementStyle(com.syvofen.gm.common.character.MovementStyle.RUN));
        } else if (text.equals("/walk")) {
            connection.send(ClientCommand.movementStyle(com.syvofen.gm.common.character.MovementStyle.WALK));
        } else if (text.equals("/rest") || text.equals("/stand")) {
            // Both verbs send the same rest command.
            connection.send(ClientCommand.rest());
        } else if (text.equals("/bug") || text.startsWith("/bug ")) {
            // Input like "/bug   " still matches the prefix, but trims to empty, so it gets the
            // usage line instead of sending a blank report.
            String desc = text.startsWith("/bug ") ? text.substring(5).trim() : "";
            if (desc.isEmpty()) {
                pushChatLine("* Usage: /bug <description>  (briefly describe what went wrong)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.bugReport(desc));
            }
        } else if (text.equals("/who")) {
            connection.send(ClientCommand.who());
        } else if (text.equals("/where")) {
            connection.send(ClientCommand.where());
        } else if (text.equals("/inventory") || text.equals("/i")) {
            toggleInventoryPanel();
        } else if (text.equals("/account")) {
            toggleAccountPanel();
        } else if (text.equals("/appearance")) {
            openAppearanceFlow();
        } else if (text.equals("/aedit")) {
            openAreaEditDialog();
        } else if (text.equals("/ignore") || text.startsWith("/ignore ")) {
            String name = text.startsWith("/ignore ") ? text.substring(8).trim() : "";
            if (name.isEmpty()) {
                pushChatLine("* Usage: /ignore <name>  (toggles ignoring that player, issue #528)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.ignore(name));
            }
        } else if (text.equals("/report") || text.startsWith("/report ")) {
            // The name is the first word and the reason the rest, as ClientCommand.report takes them.
            String rest = text.startsWith("/report ") ? text.substring(8).trim() : "";
            int sp = rest.indexOf(' ');
            if (sp < 0) {
                pushChatLine("* Usage: /report <name> <reason>", channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.report(rest.substring(0, sp), rest.substring(sp + 1).trim()));
            }
        } else if (text.equals("/friend") || text.startsWith("/friend ")) {
            // "list" and "requests" take no name; the other verbs need one.
            String rest = text.startsWith("/friend ") ? text.substring(8).trim() : "";
            // The split is on the first space, so "/friend add Bob Smith" gives verb "add" and
            // name "Bob Smith". A bare "/friend" yields verb "", which is not a known verb and
            // gets the usage line.
            int sp = rest.indexOf(' ');
            String verb = sp < 0 ? rest : rest.substring(0, sp);
            String name = sp < 0 ? "" : rest.substring(sp + 1).trim();
            boolean needsName = !verb.equals("list") && !verb.equals("requests");
            boolean known = verb.equals("list") || verb.equals("requests") || verb.equals("add") || verb.equals("remove")
                    || verb.equals("accept") || verb.equals("decline");
            if (!known || (needsName && name.isEmpty())) {
                pushChatLine(FRIEND_USAGE, channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.friend(verb, name.isEmpty() ? null : name));
            }
        } else if (text.equals("/assist") || text.startsWith("/assist ")) {
            // The name is optional; a bare /assist sends no target.
            String name = text.startsWith("/assist ") ? text.substring(8).trim() : "";
            connection.send(ClientCommand.assist(name.isEmpty() ? null : name));
        } else if (text.equals("/eat") || text.startsWith("/eat ")) {
            String keyword = text.startsWith("/eat ") ? text.substring(5).trim() : "";
            if (keyword.isEmpty()) {
                pushChatLine("* Usage: /eat <keyword>  (eats a held food/pill item)", channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.eat(keyword));
            }
        } else if (text.equals("/drink") || text.startsWith("/drink ")) {
            // Bare "/drink" sends drinkFixture(null); with a keyword it drinks that item.
            String keyword = text.startsWith("/drink ") ? text.substring(7).trim() : "";
            // An empty keyword selects the fixture command; any keyword selects the item drink.
            connection.send(keyword.isEmpty()
                    ? ClientCommand.drinkFixture(null) : ClientCommand.drink(keyword));
        } else if (text.equals("/loot") || text.startsWith("/loot ")) {
            String keyword = text.startsWith("/loot ") ? text.substring(6).trim() : "";
            // An empty keyword is passed through to findCorpse. Only the wording of the miss
            // message depends on whether a keyword was given.
            EditableOccupant corpse = findCorpse(keyword);
            if (corpse == null) {
                pushChatLine("* You don't see " + (keyword.isEmpty() ? "a corpse" : "that corpse") + " here.",
                        channelColor(chatChannel));
            } else {
                openLoot(corpse);
            }
        } else if (text.equals("/wear") || text.startsWith("/wear ")) {
            String keyword = text.startsWith("/wear ") ? text.substring(6).trim() : "";
            if (keyword.isEmpty()) {
                pushChatLine("* Usage: /wear <keyword>  (wears a held item into the first free slot it fits, issue #1070)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.wear(keyword));
            }
        } else if (text.equals("/wield") || text.startsWith("/wield ")) {
            String keyword = text.startsWith("/wield ") ? text.substring(7).trim() : "";
            if (keyword.isEmpty()) {
                pushChatLine("* Usage: /wield <keyword>  (wields a held weapon, issue #1070)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.wield(keyword));
            }
        } else if (text.equals("/hold") || text.startsWith("/hold ")) {
            String keyword = text.startsWith("/hold ") ? text.substring(6).trim() : "";
            if (keyword.isEmpty()) {
                pushChatLine("* Usage: /hold <keyword>  (holds a held item, e.g. a light or shield, issue #1070)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.hold(keyword));
            }
        } else if (text.equals("/remove") || text.startsWith("/remove ")) {
            String keyword = text.startsWith("/remove ") ? text.substring(8).trim() : "";
            if (keyword.isEmpty()) {
                pushChatLine("* Usage: /remove <keyword>  (takes off a worn item, issue #1070)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.remove(keyword));
            }
        } else if (text.equals("/drop") || text.startsWith("/drop ")) {
            String keyword = text.startsWith("/drop ") ? text.substring(6).trim() : "";
            if (keyword.isEmpty()) {
                pushChatLine("* Usage: /drop <keyword>  (drops a held item onto the floor, issue #1073)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.drop(keyword));
            }
        } else if (text.equals("/give") || text.startsWith("/give ")) {
            // "/give <keyword> <name>": the last token is the recipient, everything before it the
            // item keyword, so multi-word keywords work.
            String rest = text.startsWith("/give ") ? text.substring(6).trim() : "";
            // The split is on the last space, so "/give red apple bob" gives keyword "red apple"
            // and recipient "bob". A single token like "/give apple" has no space left after trim,
            // so both parts stay empty and the usage line is shown.
            int lastSpace = rest.lastIndexOf(' ');
            String itemKeyword = lastSpace < 0 ? "" : rest.substring(0, lastSpace).trim();
            String recipient = lastSpace < 0 ? "" : rest.substring(lastSpace + 1).trim();
            if (itemKeyword.isEmpty() || recipient.isEmpty()) {
                pushChatLine("* Usage: /give <keyword> <player>  (gives a held item to someone in your room, issue #1073)",
                        channelColor(chatChannel));
            } else {
                connection.send(ClientCommand.give(itemKeyword, recipient));
            }
        } else if (text.equals("/score") || text.equals("/status")) {
            connection.send(ClientCommand.score());
        } else {
            // Only the text before the first space is echoed, so "/foo bar baz" reports "/foo".
            int sp = text.indexOf(' ');
            String verb = sp < 0 ? text : text.substring(0, sp);
            pushChatLine("* Unknown command: " + verb + "  (try /bug <description>, /ignore <name>, /assist [name], /inventory (or /i), /account, /who, /where, /eat <keyword>, /drink [keyword], /drop <keyword>, /give <keyword> <player>, /loot [keyword], /score (or /status), or /friend add|remove|list|accept|decline|requests <name>)", channelColor(chatChannel));
        }
    }

    /** Opens the long-text bug-report prompt, capped at bugReportMaxChars; submit sends one bug report. */
    void promptBugReport() {
        // Only this prompt enforces bugReportMaxChars; the text is handed to bugReport as
        // submitted.
        promptLongText("Report a bug - describe what went wrong", "", bugReportMaxChars,
                desc -> connection.send(ClientCommand.bugReport(desc)));
    }

    /** Opens the interactive help browser with the manual tree from HelpPanel. */
    private void openHelpPanel(boolean deterministic) {
        // Both variants receive the same admin, recall and vertical-exit flags; only the factory
        // differs.
        if (deterministic) {
            helpBrowser = HelpBrowserModel.openDeterministic(HelpPanel.tree(), isAdmin, recallEnabled,
                    hasVerticalExit());
        } else {
            helpBrowser = HelpBrowserModel.open(HelpPanel.tree(), isAdmin, recallEnabled, hasVerticalExit());
        }
    }
    private void openHelpPanel() {
        openHelpPanel(false);
    }

    /** Closes the help browser. */
    private void closeHelpPanel() {
        // Clearing the model marks the browser closed; the overlay is hidden separately and may
        // not exist yet.
        helpBrowser = null;
        if (helpOverlay != null) helpOverlay.hide();
    }

    /** Opens the room browser with the default "goto" confirm and Type actions. */
    void openGotoBrowser() {
        openGotoBrowser("Go", null, "goto <room-id|player>", null);
    }

    /**
     * Opens the room browser over the area registry and requests the room catalog from the server.
     * {@code onConfirm} and {@code onTypeSubmit} (nullable) replace the default "goto" sends;
     * {@code confirmLabel} retitles the confirm button and {@code typePromptLabel} the Type prompt.
     */
    void openGotoBrowser(String confirmLabel, Consumer<String> onConfirm,
            String typePromptLabel, Consumer<String> onTypeSubmit) {
        // Callbacks and labels are stored before the model is built, and they stay in effect until
        // closeGotoBrowser clears them.
        closeAdminPicker(); // the admin picker closes before the browser opens
        gotoBrowserOnConfirm = onConfirm;
        gotoBrowserOnTypeSubmit = onTypeSubmit;
        gotoBrowserTypeLabel = typePromptLabel;
        if (gotoBrowserOverlay != null) gotoBrowserOverlay.setConfirmLabel(confirmLabel);
        // Opening replaces any previous model, so a second open starts from a fresh area list
        // rather than the old selection.
        gotoBrowser = GotoBrowserModel.open(com.syvofen.gm.common.world.AreaRegistry.DEFAULT.entries());
        // The note is set before the request. If the connection is absent or closed, nothing is
        // sent and the browser stays open showing this note.
        gotoBrowser.setStatusNote("Loading rooms…");
        if (connection != null && connection.isOpen()) {
            connection.send(com.syvofen.gm.common.protocol.ClientCommand.gotoBrowse());
        }
    }

    /** Closes the room browser and clears its callbacks. */
    void closeGotoBrowser() {
        // All four fields are cleared together so the next open never inherits a custom confirm,
        // Type callback or label.
        gotoBrowser = null;
        gotoBrowserOnConfirm = null;
        gotoBrowserOnTypeSubmit = null;
        gotoBrowserTypeLabel = null;
        if (gotoBrowserOverlay != null) gotoBrowserOverlay.hide();
    }

    /**
     * Applies a server gotoBrowse frame to the open browser: a non-OK frame shows its note on the
     * status line, a frame with a room detail fills the room pane, any other OK frame is the
     * catalog. Frames arriving with no open browser are dropped.
     */
    void applyGotoBrowse(com.syvofen.gm.common.protocol.GotoBrowseSync sync) {
        if (gotoBrowser == null || sync == null) return;
        // Any status other than exactly "OK", including null, counts as a rejection. A rejection
        // without a note gets a fixed fallback text.
        if (!"OK".equals(sync.status)) {
            gotoBrowser.setStatusNote(sync.note != null ? sync.note : "Request rejected.");
            return;
        }
        // A frame with a detail is treated as a single-room reply, so it never replaces the
        // catalog.
        if (sync.detail != null) gotoBrowser.applyDetail(sync);
        else gotoBrowser.applyCatalog(sync);
    }

    private void syncGotoBrowserOverlay(int w, int h) {
        if (gotoBrowser == null || gotoBrowserOverlay == null) return;
        gotoBrowserOverlay.sync(uiStage, uiSkin, theme, font, titleFont, gotoBrowser, w, h);
    }

    /**
     * Polls the open room browser's Go, Type and close signals and handles keys: Esc clears an
     * active search or closes, Enter confirms, Up/Down and Page Up/Down move the selection, and a
     * left click may close the browser as decided by GotoBrowserOverlay.shouldClose.
     */
    private void handleGotoBrowser() {
        if (gotoBrowserOverlay == null || gotoBrowser == null) return;
        // Overlay button signals are consumed before any key is read, so a button press in the
        // same frame as a key wins and returns early.
        if (gotoBrowserOverlay.consumeGotoRequested()) {
            confirmGotoBrowser();
            return;
        }
        if (gotoBrowserOverlay.consumeTypeRequested()) {
            typeGotoDestination();
            return;
        }
        // Escape is checked before Enter and the arrows, so a frame with several keys pressed only
        // ever does the Escape action.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // An active search takes Escape: clear it and stay open.
            if (gotoBrowser.isSearchMode()) {
                gotoBrowser.clearQuery();
                gotoBrowserOverlay.clearSearchField();
            } else {
                closeGotoBrowser();
            }
            return;
        }
        // Enter only confirms when a room id is confirmable; otherwise it falls through to the
        // navigation checks rather than being swallowed.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER) && gotoBrowser.confirmRoomId() != null) {
            confirmGotoBrowser();
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { moveGotoBrowserSelection(1); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { moveGotoBrowserSelection(-1); return; }
        // Page keys step ten rows per press through the same path as the arrows. An out-of-range
        // or empty step yields null and changes nothing.
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN)) { moveGotoBrowserSelection(GOTO_BROWSER_PAGE); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP))   { moveGotoBrowserSelection(-GOTO_BROWSER_PAGE); return; }
        // The close signal is only consumed on frames where no earlier branch returned.
        boolean closeRequested = gotoBrowserOverlay.consumeCloseRequested();
        boolean leftJustPressed = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
        boolean over = false;
        boolean onCloseControl = false;
        if (leftJustPressed) {
            float mx = Gdx.input.getX();
            // libGDX reports pointer y from the top edge, while the overlay hit tests use a
            // bottom-left origin. On a 768-pixel-high window, a click at getY() = 100 tests at my
            // = 668.
            float my = Gdx.graphics.getHeight() - Gdx.input.getY();
            over = gotoBrowserOverlay.contains(mx, my);
            onCloseControl = gotoBrowserOverlay.closeControlContains(mx, my);
        }
        if (GotoBrowserOverlay.shouldClose(closeRequested, leftJustPressed, over, onCloseControl)) {
            closeGotoBrowser();
        }
    }

    /**
     * Steps the selection within the active pane, routing through the same
     * {@code onGotoBrowserAreaSelected} / {@code onGotoBrowserRoomSelected} paths a tap uses.
     */
    void moveGotoBrowserSelection(int delta) {
        if (gotoBrowser == null) return;
        String next = gotoBrowser.nextSelectionId(delta);
        if (next == null) return;
        if (gotoBrowser.isRoomPaneActive()) onGotoBrowserRoomSelected(next);
        else onGotoBrowserAreaSelected(next);
    }

    /** Selects an area in the open browser. */
    void onGotoBrowserAreaSelected(String areaSlug) {
        if (gotoBrowser == null) return;
        gotoBrowser.selectArea(areaSlug);
    }

    /**
     * Selects a room and requests its contents from the server. A room the model refuses to
     * select applies nothing.
     */
    void onGotoBrowserRoomSelected(String roomId) {
        if (gotoBrowser == null) return;
        // When selectRoom returns false, no status note is set and no request is sent.
        if (!gotoBrowser.selectRoom(roomId)) return;
        gotoBrowser.setStatusNote("Loading contents…");
        // The request also needs a non-null id, although the model has already accepted the
        // selection by this point.
        if (connection != null && connection.isOpen() && roomId != null) {
            connection.send(ClientCommand.gotoBrowse(null, roomId));
        }
    }

    /**
     * Confirms the selected room: closes the browser, then runs the confirm callback if one was
     * given, otherwise sends "goto <id>". No-op without a non-blank room id.
     */
    void confirmGotoBrowser() {
        if (gotoBrowser == null) return;
        String roomId = gotoBrowser.confirmRoomId();
        if (roomId == null || roomId.isBlank()) return;
        // Capture the callback first, because closeGotoBrowser nulls gotoBrowserOnConfirm; reading
        // the field after the close would always fall back to the default goto send.
        Consumer<String> onConfirm = gotoBrowserOnConfirm;
        closeGotoBrowser();
        if (onConfirm != null) onConfirm.accept(roomId);
        else sendAdmin("goto", roomId);
    }

    /**
     * Closes the browser and opens a text prompt for a typed destination, labelled with the
     * browser's Type label. The submit goes to the browser's Type callback when one was given,
     * otherwise it sends "goto &lt;args&gt;".
     */
    void typeGotoDestination() {
        // Label and callback are read before closeGotoBrowser clears both fields. After the close,
        // a null label would always show the default prompt and a custom submit would be lost.
        String label = gotoBrowserTypeLabel != null ? gotoBrowserTypeLabel : "goto <room-id|player>";
        Consumer<String> onSubmit = gotoBrowserOnTypeSubmit;
        closeGotoBrowser();
        // Typed destinations are capped at 60 characters on both the custom and default paths.
        if (onSubmit != null) promptText(label, "", 60, onSubmit);
        else promptText(label, "", 60, args -> sendAdmin("goto", args));
    }

    // =================================================================================
    // Mob target browser: pick a sub-verb, then pick the target from the catalog the
    // server sends in reply to mobBrowse.
    // =================================================================================

    /** Resolves a picked mob sub-verb row and opens the target browser for it. */
    void handleMobSubVerbPicked(int row) {
        String subVerb = AdminMenu.mobSubVerbFor(row);
        // Rows without a mob sub-verb open nothing.
        if (subVerb == null) return; // no target to pick for this row
        openMobBrowser(subVerb);
    }

    /**
     * Opens the target browser for a generate sub-verb; the "generate:" key is local and only
     * selects the browser's scope and continuation.
     */
    void openGenerateMobPicker(String genSub) {
        openMobBrowser(GENERATE_PREFIX + genSub);
    }

    /** Opens the mob target browser for a sub-verb and requests the catalog from the server. */
    void openMobBrowser(String subVerb) {
        closeAdminPicker();
        mobBrowserSubVerb = subVerb;
        // Kind scope and art-version filter are both derived from the same sub-verb string,
        // including the local "generate:" keys.
        mobBrowser = MobBrowserModel.open(mobBrowserKindScope(subVerb), mobBrowserArtVersionFilter(subVerb));
        mobBrowser.setStatusNote("Loading targets…");
        // As with the goto browser, the open model shows its loading note even when no request
        // could be sent.
        if (connection != null && connection.isOpen()) {
            connection.send(ClientCommand.mobBrowse());
        }
    }

    /** Which entry kinds the browser offers, by sub-verb. */
    private static java.util.Set<com.syvofen.gm.common.protocol.MobBrowseSync.Kind> mobBrowserKindScope(String subVerb) {
        // A null or unrecognised sub-verb offers every kind, so new sub-verbs are unfiltered until
        // a case is added.
        if (subVerb == null) return java.util.EnumSet.allOf(com.syvofen.gm.common.protocol.MobBrowseSync.Kind.class);
        return switch (subVerb) {
            case "activity" -> java.util.EnumSet.of(com.syvofen.gm.common.protocol.MobBrowseSync.Kind.LIVE,
                    com.syvofen.gm.common.protocol.MobBrowseSync.Kind.NPC);
            case "schedule" -> java.util.EnumSet.of(com.syvofen.gm.common.protocol.MobBrowseSync.Kind.NPC);
            case "dark", "appearance", "generate:sprite" -> java.util.EnumSet.of(
                    com.syvofen.gm.common.protocol.MobBrowseSync.Kind.NPC,
                    com.syvofen.gm.common.protocol.MobBrowseSync.Kind.OBJECT);
            case "generate:sheet", "generate:activity" -> java.util.EnumSet.of(
                    com.syvofen.gm.common.protocol.MobBrowseSync.Kind.NPC);
            case "generate:base", "generate:pose", "generate:basecell" -> java.util.EnumSet.of(
                    com.syvofen.gm.common.protocol.MobBrowseSync.Kind.NPC);
            default -> java.util.EnumSet.allOf(com.syvofen.gm.common.protocol.MobBrowseSync.Kind.class);
        };
    }

    /**
     * The art-version filter for the browser, by sub-verb: sheet and activity exclude version 3,
     * pose and basecell take only version 3. null = no filter.
     */
    private static java.util.function.IntPredicate mobBrowserArtVersionFilter(String subVerb) {
        if (subVerb == null) return null;
        return switch (subVerb) {
            // A filter is only set for these four generate keys; every other sub-verb, including
            // "generate:base", gets null and shows all art versions.
            case "generate:sheet", "generate:activity" -> v -> v != 3;
            case "generate:pose", "generate:basecell" -> v -> v == 3;
            default -> null;
        };
    }

    /** Closes the browser and its overlay and clears the chosen sub-verb. */
    void closeMobBrowser() {
        mobBrowser = null;
        mobBrowserSubVerb = null;
        if (mobBrowserOverlay != null) mobBrowserOverlay.hide();
    }

    /** Applies a server mobBrowse frame to the open browser; dropped when no browser is open. */
    void applyMobBrowse(com.syvofen.gm.common.protocol.MobBrowseSync sync) {
        // Frames that arrive after the browser has closed are ignored.
        if (mobBrowser == null || sync == null) return;
        mobBrowser.applyCatalog(sync);
    }

    private void syncMobBrowserOverlay(int w, int h) {
        if (mobBrowser == null || mobBrowserOverlay == null) return;
        mobBrowserOverlay.sync(uiStage, uiSkin, theme, mobBrowser, w, h);
    }

    /**
     * Polls the open browser's Select, Type and close signals and handles keys: Esc clears an
     * active search or closes, Enter confirms a selected target, and a left click may close the
     * browser as decided by MobBrowserOverlay.shouldClose.
     */
    private void handleMobBrowser() {
        if (mobBrowserOverlay == null || mobBrowser == null) return;
        if (mobBrowserOverlay.consumeSelectRequested()) {
            confirmMobBrowser();
            return;
        }
        if (mobBrowserOverlay.consumeTypeRequested()) {
            typeMobTarget();
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // An active search takes Escape: clear it and stay open.
            if (mobBrowser.isSearchMode()) {
                mobBrowser.clearQuery();
                mobBrowserOverlay.clearSearchField();
            } else {
                closeMobBrowser();
            }
            return;
        }
        // Enter needs a confirmable id; without one the key falls through to the click and close
        // checks.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER) && mobBrowser.confirmId() != null) {
            confirmMobBrowser();
            return;
        }
        boolean closeRequested = mobBrowserOverlay.consumeCloseRequested();
        boolean leftJustPressed = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
        boolean over = false;
        boolean onCloseControl = false;
        if (leftJustPressed) {
            float mx = Gdx.input.getX();
            // Same y flip as the goto browser: the pointer's top-origin y becomes the
            // bottom-origin y the overlay expects.
            float my = Gdx.graphics.getHeight() - Gdx.input.getY();
            over = mobBrowserOverlay.contains(mx, my);
            onCloseControl = mobBrowserOverlay.closeControlContains(mx, my);
        }
        if (MobBrowserOverlay.shouldClose(closeRequested, leftJustPressed, over, onCloseControl)) {
            closeMobBrowser();
        }
    }

    /** Selects a target in the model only; nothing is sent and the browser stays open. */
    void onMobBrowserTargetSelected(String key) {
        if (mobBrowser == null) return;
        mobBrowser.select(key);
    }

    /**
     * Confirms the selected target: captures its kind and the sub-verb, closes the browser and
     * continues the sub-verb with the target reference. No-op without a confirmable id.
     */
    void confirmMobBrowser() {
        if (mobBrowser == null) return;
        String id = mobBrowser.confirmId();
        // Nothing closes when there is no confirmable id, so the browser stays open for another
        // pick.
        if (id == null) return;
        // Kind and sub-verb are captured before closeMobBrowser nulls mobBrowser and
        // mobBrowserSubVerb. The continuation still needs both after the browser is gone.
        com.syvofen.gm.common.protocol.MobBrowseSync.Entry selected = mobBrowser.selectedEntry();
        // The entry can be absent even when an id is confirmable; the target reference is then
        // built with a null kind.
        com.syvofen.gm.common.protocol.MobBrowseSync.Kind kind = selected != null ? selected.kind : null;
        String subVerb = mobBrowserSubVerb;
        closeMobBrowser();
        continueMobVerb(subVerb, mobTargetRef(subVerb, kind, id));
    }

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
        if (subVerb.startsWith(GENERATE_PREFIX)) {
            continueGenerateMobVerb(subVerb.substring(GENERATE_PREFIX.length()), target);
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

    /** True while chat, a text prompt, an open text editor or form, a browser
     *  or the HUD edit mode owns the keyboard. */
    boolean uiOwnsKeyboard() {
        return chatActive || awaitingText
                || (scriptEditorDialog != null && scriptEditorDialog.isOpen())
                || (artGenDialog != null && artGenDialog.isOpen())
                || (roomTextFormDialog != null && roomTextFormDialog.isOpen())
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
            helpBrowser.moveSelection(Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN) ? HELP_SEARCH_PAGE : -HELP_SEARCH_PAGE);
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
            skyAdjustRotation = wrap360(skyAdjustRotation - SKY_ROTATE_SPEED * dt);
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_RIGHT)) {
            skyAdjustRotation = wrap360(skyAdjustRotation + SKY_ROTATE_SPEED * dt);
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_UP)) {
            skyAdjustYShift = clampYShift(skyAdjustYShift + SKY_YSHIFT_SPEED * dt);
        }
        if (Gdx.input.isKeyPressed(Input.Keys.DPAD_DOWN)) {
            skyAdjustYShift = clampYShift(skyAdjustYShift - SKY_YSHIFT_SPEED * dt);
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

    /** Dismiss the script editor and clear every pending flag (program + long-text). */
    void closeScriptEditor() {
        // Cancel the dialog before dropping the reference so its own state is closed too.
        if (scriptEditorDialog != null) { scriptEditorDialog.cancel(); scriptEditorDialog = null; }
        pendingProgramTrigger = null;
        pendingProgramArgument = null;
        pendingProgramIndex = -1;
        longTextCallback = null;
        longTextAllowBlank = false;
        if (scriptEditorOverlay != null) scriptEditorOverlay.hide();
    }

    /** Handle one frame of the script editor: Escape or a cancel closes it, a save
     *  commits the overlay's text. */
    private void handleScriptEditor() {
        // Escape or a cancel is checked before the save, so a save arriving in the same frame is
        // discarded.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || (scriptEditorOverlay != null && scriptEditorOverlay.consumeCancelled())) {
            closeScriptEditor();
            return;
        }
        if (scriptEditorOverlay != null && scriptEditorOverlay.consumeSaved()) {
            commitScriptEditorSave(scriptEditorOverlay.text());
        }
    }

    /** Save the live text: routed to the pending long-text callback when there is one,
     *  otherwise committed as the pending mob program (update or add). */
    void commitScriptEditorSave(String liveText) {
        // A save counts only while the editor dialog is still open; a late save after closing does
        // nothing.
        if (scriptEditorDialog == null || !scriptEditorDialog.isOpen()) return;
        scriptEditorDialog.setText(liveText);
        String saved = scriptEditorDialog.save();
        if (saved == null) return;                      // nothing to save
        // A pending long-text callback takes priority, so a mob program is committed only when no
        // callback is set.
        if (longTextCallback != null) {
            commitLongText(saved);
            return;
        }
        if (mobEditDialog == null) return;
        // An index of 0 or more updates that program and keeps the template's stored trigger and
        // argument; only the script text comes from the editor.
        if (pendingProgramIndex >= 0) {
            MobTemplateView.ProgramView p =
                    mobEditDialog.template.programs.get(pendingProgramIndex);
            String trig = p.trigger, arg = p.argument;
            mobEditDialog.commitUpdateProgram(pendingProgramIndex, trig, arg, saved);
        } else {
            // Otherwise a new program is added with the trigger and argument saved when the editor
            // was opened.
            mobEditDialog.commitAddProgram(pendingProgramTrigger, pendingProgramArgument, saved);
        }
    }

    /** Close the editor and hand the trimmed text to the pending callback; a blank text
     *  is dropped unless blanks are allowed. */
    private void commitLongText(String text) {
        // Copy the callback and the blank flag first, because closeScriptEditor() below clears
        // both fields.
        Consumer<String> cb = longTextCallback;
        boolean allowBlank = longTextAllowBlank;
        closeScriptEditor();                              // drops all pending-text state
        String trimmed = text == null ? "" : text.trim();
        // A null text becomes "" and whitespace-only text trims to "", so "   " reaches the
        // callback only when blanks are allowed.
        if (cb != null && (!trimmed.isEmpty() || allowBlank)) cb.accept(trimmed);
    }

    /** Room-edit dialog input: Escape closes, dragging over the preview orbits (shift pans),
     *  A/F turn and W/S zoom the camera, E opens the texture panel, Tab cycles the surface,
     *  G digs in the facing direction, Up/Down move the focus and the focused row takes
     *  Left/Right/Enter. */
    private void handleRoomEditDialog() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeRoomEditDialog();
            return;
        }

        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // Clamped to at least 1 so a window narrower than the panel still gives a positive preview
        // width.
        int viewW = Math.max(1, w - PANEL_W);
        float mx = Gdx.input.getX(), my = Gdx.input.getY();
        boolean overView = roomEditDialog.inPreviewRegion(mx, my, viewW, h);
        boolean shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                         || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        boolean middleHeld = Gdx.input.isButtonPressed(Input.Buttons.MIDDLE);
        boolean leftHeld = Gdx.input.isButtonPressed(Input.Buttons.LEFT);
        // Dragging works only while the pointer is over the preview and a mouse button is held;
        // Shift turns an orbit into a pan.
        if (overView && (middleHeld || leftHeld)) {
            if (shiftHeld) roomEditDialog.onPanDrag(mx, my);
            else           roomEditDialog.onOrbitDrag(mx, my);
        } else {
            // Every other frame ends the drag, so the next press starts a new drag instead of
            // jumping from the old position.
            roomEditDialog.onDragEnd();
        }

        // Orbit-camera controls: A/F turn ±5°, W/S zoom.
        if (Gdx.input.isKeyJustPressed(Input.Keys.A)) { roomEditDialog.nudgeOrbitYaw(-RoomEditDialog.KEY_ORBIT_YAW_STEP); return; }
        // Each key action returns, so at most one of them runs per frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.F)) { roomEditDialog.nudgeOrbitYaw(RoomEditDialog.KEY_ORBIT_YAW_STEP);  return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.W)) { roomEditDialog.zoomBy(-RoomEditDialog.KEY_ZOOM_STEP); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.S)) { roomEditDialog.zoomBy(RoomEditDialog.KEY_ZOOM_STEP);  return; }

        // Clicks on the ceiling/floor pick that surface and focus the surface row.
        if (roomEditPanel.consumeClickedCeiling()) {
            roomEditDialog.surfaceFocus = Surface.CEILING;
            roomEditDialog.focusedField = RoomEditDialog.FIELD_SURFACE;
        }
        if (roomEditPanel.consumeClickedFloor()) {
            roomEditDialog.surfaceFocus = Surface.FLOOR;
            roomEditDialog.focusedField = RoomEditDialog.FIELD_SURFACE;
        }
        int clickedField = roomEditPanel.consumeClickedField();
        // -1 means no click; the name and description rows open their text editors, and any other
        // row only takes the focus.
        if (clickedField == RoomEditDialog.FIELD_NAME) {
            onRoomEditEditName();
        } else if (clickedField == RoomEditDialog.FIELD_DESC) {
            onRoomEditEditDesc();
        } else if (clickedField >= 0) {
            roomEditDialog.focusedField = clickedField;
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.E)) {
            enterTexturePanel(roomEditDialog.surfaceFocus);
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.TAB)) {
            roomEditDialog.cycleSurface(1);
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.G)) {
            // Digging uses the player's facing, not the orbit camera's yaw.
            connection.send(ClientCommand.dig(currentRoomId, facing));
            notice = "Digging " + facing + " ...";
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { roomEditDialog.moveFocus(-1); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { roomEditDialog.moveFocus(1);  return; }

        boolean left = Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
        boolean right = Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
        boolean enter = Gdx.input.isKeyJustPressed(Input.Keys.ENTER);
        // The RoomEditDialog.FIELD_* rows must match the panel's field indices and the focusedField
        // values set by the onRoomEdit* handlers.
        switch (roomEditDialog.focusedField) {
            case RoomEditDialog.FIELD_NAME:
                if (enter) onRoomEditEditName();
                break;
            case RoomEditDialog.FIELD_DESC:
                if (enter) onRoomEditEditDesc();
                break;
            case RoomEditDialog.FIELD_SECTOR:
                if (left) {
                    roomEditDialog.cycleSector(-1);
                    roomEditDialog.commitSector(currentRoom);
                } else if (right) {
                    roomEditDialog.cycleSector(1);
                    roomEditDialog.commitSector(currentRoom);
                }
                break;
            case RoomEditDialog.FIELD_WIDTH:
                if (left) {
                    roomEditDialog.nudgeWidth(-1);
                    roomEditDialog.commitWidth(currentRoom);
                } else if (right) {
                    roomEditDialog.nudgeWidth(1);
                    roomEditDialog.commitWidth(currentRoom);
                }
                break;
            case RoomEditDialog.FIELD_LENGTH:
                if (left) {
                    roomEditDialog.nudgeLength(-1);
                    roomEditDialog.commitLength(currentRoom);
                } else if (right) {
                    roomEditDialog.nudgeLength(1);
                    roomEditDialog.commitLength(currentRoom);
                }
                break;
            case RoomEditDialog.FIELD_SHAPED:
                // Enter, Left and Right all toggle the shaped flag.
                if (enter || left || right) {
                    roomEditDialog.draftShaped = !roomEditDialog.draftShaped;
                    roomEditDialog.commitShaped(currentRoom);
                }
                break;
            case RoomEditDialog.FIELD_MAP_COLOR:
                if (left) {
                    roomEditDialog.cycleMapColor(-1);
                    roomEditDialog.commitPickColor(currentRoom);
                } else if (right) {
                    roomEditDialog.cycleMapColor(1);
                    roomEditDialog.commitPickColor(currentRoom);
                }
                break;
            case RoomEditDialog.FIELD_REST_BONUS:
                if (left) {
                    roomEditDialog.nudgeRestBonus(-1);
                    roomEditDialog.commitRestBonus(currentRoom);
                } else if (right) {
                    roomEditDialog.nudgeRestBonus(1);
                    roomEditDialog.commitRestBonus(currentRoom);
                }
                break;
            case RoomEditDialog.FIELD_SURFACE:
                if (left) {
                    roomEditDialog.cycleSurface(-1);
                } else if (right) {
                    roomEditDialog.cycleSurface(1);
                }
                break;
            case RoomEditDialog.FIELD_TAG:
                if (left) {
                    // The tag choices are rebuilt from the surface-group cache keys on every
                    // press, so the cycle order follows that map's key order.
                    roomEditDialog.cycleTag(-1, new ArrayList<>(surfaceGroupCache.groups().keySet()));
                    roomEditDialog.commitTag(currentRoom);
                } else if (right) {
                    roomEditDialog.cycleTag(1, new ArrayList<>(surfaceGroupCache.groups().keySet()));
                    roomEditDialog.commitTag(currentRoom);
                } else if (enter) {
                    promptTextEditable("Surface tag", roomEditDialog.tagForFocusOrEmpty(), 60, tag -> {
                        // A typed tag is sanitized before it becomes the draft tag.
                        roomEditDialog.setDraftTag(SurfaceRecipe.sanitizeTemplateId(tag));
                        roomEditDialog.commitTag(currentRoom);
                    });
                }
                break;
            case RoomEditDialog.FIELD_MATERIAL:
                // Enter opens the texture panel and returns before the material row's own handling
                // runs.
                if (enter) {
                    enterTexturePanel(roomEditDialog.surfaceFocus);
                    return;
                }
                handleDialogMaterial();
                break;
            case RoomEditDialog.FIELD_HUE:
                // Comma and period also step the hue by 10; Minus and Equals step roughness by 5;
                // scale uses only the arrow keys.
                if (left || Gdx.input.isKeyJustPressed(Input.Keys.COMMA)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeHue(-10));
                } else if (right || Gdx.input.isKeyJustPressed(Input.Keys.PERIOD)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeHue(10));
                }
                break;
            case RoomEditDialog.FIELD_ROUGH:
                if (left || Gdx.input.isKeyJustPressed(Input.Keys.MINUS)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeRoughness(-5));
                } else if (right || Gdx.input.isKeyJustPressed(Input.Keys.EQUALS)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeRoughness(5));
                }
                break;
            case RoomEditDialog.FIELD_SCALE:
                if (left) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeScale(-5));
                } else if (right) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeScale(5));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The mouse handlers set focusedField to the same row number the keyboard switch uses, so the
     * focus follows the control that was clicked.
     */
    private void onRoomEditSectorChange(int idx) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_SECTOR;
        roomEditDialog.setSectorIndex(idx);
        roomEditDialog.commitSector(currentRoom);
    }

    private void onRoomEditMapColorChange(int idx) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_MAP_COLOR;
        roomEditDialog.setMapColorIndex(idx);
        roomEditDialog.commitPickColor(currentRoom);
    }

    private void onRoomEditShapedChange(boolean shaped) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_SHAPED;
        roomEditDialog.draftShaped = shaped;
        roomEditDialog.commitShaped(currentRoom);
    }

    private void onRoomEditWidthStep(int delta) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_WIDTH;
        roomEditDialog.nudgeWidth(delta);
        roomEditDialog.commitWidth(currentRoom);
    }

    private void onRoomEditLengthStep(int delta) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_LENGTH;
        roomEditDialog.nudgeLength(delta);
        roomEditDialog.commitLength(currentRoom);
    }

    private void onRoomEditRestBonusStep(int steps) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_REST_BONUS;
        roomEditDialog.nudgeRestBonus(steps);
        roomEditDialog.commitRestBonus(currentRoom);
    }

    private void onRoomEditSurfaceChange(Surface surface) {
        playUiClick();
        roomEditDialog.surfaceFocus = surface;
        roomEditDialog.focusedField = RoomEditDialog.FIELD_SURFACE;
    }

    private void onRoomEditMaterialChange(String material) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_MATERIAL;
        SurfaceRecipe cur = roomEditDialog.draftForFocus().copy();
        cur.setMaterial(material);
        applyDialogSurface(cur);
    }

    private void onRoomEditEditTexture() {
        playUiClick();
        enterTexturePanel(roomEditDialog.surfaceFocus);
    }

    private void onRoomEditHueChange(int hue) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_HUE;
        SurfaceRecipe cur = roomEditDialog.draftForFocus();
        // The slider gives an absolute value and this turns it into a step, e.g. hue 40 with the
        // slider at 70 gives nudgeHue(30).
        applyDialogSurface(cur.copy().nudgeHue(hue - cur.hue));
    }

    private void onRoomEditRoughnessChange(int roughness) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_ROUGH;
        SurfaceRecipe cur = roomEditDialog.draftForFocus();
        applyDialogSurface(cur.copy().nudgeRoughness(roughness - cur.roughness));
    }

    private void onRoomEditScaleChange(int scale) {
        playUiClick();
        roomEditDialog.focusedField = RoomEditDialog.FIELD_SCALE;
        SurfaceRecipe cur = roomEditDialog.draftForFocus();
        applyDialogSurface(cur.copy().nudgeScale(scale - cur.scale));
    }

    private void onRoomEditEditName() {
        roomEditDialog.focusedField = RoomEditDialog.FIELD_NAME;
        promptTextEditable("Room name", roomEditDialog.draftName, 60, name -> {
            roomEditDialog.draftName = name;
            roomEditDialog.commitName(currentRoom);
        });
    }

    private void onRoomEditEditDesc() {
        roomEditDialog.focusedField = RoomEditDialog.FIELD_DESC;
        promptLongText("Room description", roomEditDialog.draftDesc, RoomEditDialog.DESCRIPTION_MAX_LEN, desc -> {
            roomEditDialog.draftDesc = desc;
            roomEditDialog.commitDesc(currentRoom);
        });
    }

    /** Mob-edit dialog keys: ESC closes the dialog, Up/Down move the focus, Left/Right
     *  step the focused value row and ENTER fires the focused row. */
    private void handleMobEditDialog() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeMobEditDialog();
            return;
        }

        // The row layout is rebuilt every frame from the template and the live state, so row
        // numbers can move as programs or gear change.
        MobEditDialog.Rows rows = MobEditDialog.rows(mobEditDialog.template, mobEditDialog.live);

        // A click on a row focuses it and fires it as ENTER would.
        int clicked = mobEditPanel.consumeClickedField();
        // A click focuses the row and activates it, then returns so no key is handled in the same
        // frame.
        if (clicked >= 0) {
            mobEditDialog.focusedRow = clicked;
            activateMobEditRow(rows, clicked);
            return;
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { mobEditDialog.moveFocus(-1); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { mobEditDialog.moveFocus(1);  return; }

        int fr = mobEditDialog.focusedRow;
        boolean onPrev = Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
        boolean onNext = Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
        if (onPrev || onNext) {
            int dir = onPrev ? -1 : 1;
            // Only the rows from level to boss multiplier and the body plan, material and size rows
            // take Left/Right; on any other row the arrows do nothing.
            switch (fr) {
                case MobEditDialog.ROW_LEVEL: mobEditDialog.nudgeLevel(dir); return;
                case MobEditDialog.ROW_RACE: mobEditDialog.cycleRace(dir);  return;
                case MobEditDialog.ROW_CHAR_CLASS: mobEditDialog.cycleCharClass(dir); return;
                case MobEditDialog.ROW_ROLE: mobEditDialog.cycleRole(dir); return;
                case MobEditDialog.ROW_BOSS_MULTIPLIER: mobEditDialog.nudgeBossMultiplier(dir); return;
                case MobEditDialog.ROW_BODY_PLAN: mobEditDialog.cycleBodyPlan(dir); return;
                case MobEditDialog.ROW_MATERIAL: mobEditDialog.cycleMaterial(dir); return;
                case MobEditDialog.ROW_SIZE: mobEditDialog.cycleSize(dir);     return;
                default: return;
            }
        }

        if (!Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) return;
        activateMobEditRow(rows, mobEditDialog.focusedRow);
    }

    /** Fire a mob-edit row (ENTER or a left-click on it): text rows open an editor, the
     *  appearance rows open pickers or act, the remaining rows dispatch by their kind. */
    void activateMobEditRow(MobEditDialog.Rows rows, int fr) {
        // The rows from keywords to description and from features to the art-prompt preview have
        // fixed positions; every other row is found through the rows tables below.
        switch (fr) {
            case MobEditDialog.ROW_KEYWORDS:
                promptTextEditable("Mob keywords", mobEditDialog.draftKeywords, MobEditDialog.KEYWORDS_MAX_LEN, v -> {
                    mobEditDialog.draftKeywords = v;
                    mobEditDialog.commitKeywords();
                });
                return;
            case MobEditDialog.ROW_SHORT_DESCR:
                promptTextEditable("Mob short description", mobEditDialog.draftShortDescr, MobEditDialog.SHORT_DESCR_MAX_LEN, v -> {
                    mobEditDialog.draftShortDescr = v;
                    mobEditDialog.commitShortDescr();
                });
                return;
            case MobEditDialog.ROW_LONG_DESCR:
                promptLongText("Mob long description", mobEditDialog.draftLongDescr, MobEditDialog.LONG_DESCR_MAX_LEN, v -> {
                    mobEditDialog.draftLongDescr = v;
                    mobEditDialog.commitLongDescr();
                });
                return;
            case MobEditDialog.ROW_DESCRIPTION:
                promptLongText("Mob description", mobEditDialog.draftDescription, MobEditDialog.DESCRIPTION_MAX_LEN, v -> {
                    mobEditDialog.draftDescription = v;
                    mobEditDialog.commitDescription();
                });
                return;
            case MobEditDialog.ROW_FEATURES:
                openAppearanceFeaturePicker();
                return;
            case MobEditDialog.ROW_EFFECTS:
                openAppearanceEffectPicker();
                return;
            case MobEditDialog.ROW_PALETTE: {
                // Appearance can be null; the prompt then starts from an empty string.
                String cur = mobEditDialog.template.appearance != null
                        ? mobEditDialog.template.appearance.palette : null;
                promptTextEditable("Palette", cur != null ? cur : "", MobEditDialog.APPEARANCE_TEXT_MAX_LEN,
                    mobEditDialog::commitPalette);
                return;
            }
            case MobEditDialog.ROW_TEXTURE: {
                String cur = mobEditDialog.template.appearance != null
                        ? mobEditDialog.template.appearance.texture : null;
                promptTextEditable("Texture", cur != null ? cur : "", MobEditDialog.APPEARANCE_TEXT_MAX_LEN,
                    mobEditDialog::commitTexture);
                return;
            }
            case MobEditDialog.ROW_CLEAR_APPEARANCE:
                mobEditDialog.clearAppearance();
                return;
            case MobEditDialog.ROW_PREVIEW_ART_PROMPT:
                sendAdmin("mob", "appearance " + mobEditDialog.template.slug + " preview");
                return;
            default: break;
        }
        // The checks run in a fixed order: ratio, program, schedule, raw sheets, give-item and
        // gear removal. The first match wins.
        if (isRatioRow(rows, fr)) { openMobRatioPicker(); return; }
        // Bounds-checked because the row index can lie past the end of programActions.
        if (fr >= 0 && fr < rows.programActions.length
                && rows.programActions[fr] != MobEditDialog.ProgramAction.NONE) {
            activateProgramRow(rows, fr);
            return;
        }
        if (activateMobScheduleAction(rows, fr)) return;
        if (openRawSheetsIfArtRow(rows, fr)) return;
        if (fr == rows.giveItemRow) { startGiveItemFlow(); return; }
        // Gear rows remove their entry.
        if (fr >= 0 && fr < rows.gearEntryIndex.length && rows.gearEntryIndex[fr] >= 0) {
            mobEditDialog.commitRemoveGear(rows.gearEntryIndex[fr]);
        }
    }

    private void handleAreaEditDialog() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeAreaEditDialog();
            return;
        }
        // Rows and surface counts are recomputed every frame, so rooms that arrive while the
        // dialog is open show up at once.
        AreaEditContentPlan.Rows rows = currentAreaEditRows();
        // A click on a row focuses and activates it.
        int clickedField = areaEditPanel.consumeClickedField();
        if (clickedField >= 0) {
            areaEditDialog.focusedRow = clickedField;
            activateAreaEditRow(rows, clickedField);
            return;
        }
        // L on a surface-group row launches instex for that group.
        if (Gdx.input.isKeyJustPressed(Input.Keys.L)) {
            // tagIds is indexed by row and holds null for rows that are not surface groups; rows
            // outside its bounds are treated the same way.
            String tagId = areaEditDialog.focusedRow >= 0
                            && areaEditDialog.focusedRow < rows.tagIds.length
                            ? rows.tagIds[areaEditDialog.focusedRow] : null;
            if (tagId != null) { launchInstexForAreaGroup(tagId); return; }
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { areaEditDialog.moveFocus(-1, rows); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { areaEditDialog.moveFocus(1, rows);  return; }
        boolean adjL = Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
        boolean adjR = Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
        if (adjL || adjR) {
            int dir = adjL ? -1 : 1;
            nudgeAreaEditField(rows, areaEditDialog.focusedRow, dir);
            return;
        }
        // Enter activates the focused row just as a click on it would.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) activateAreaEditRow(rows, areaEditDialog.focusedRow);
    }

    /** The area-edit dialog's content rows, with surface counts taken from the rooms
     *  received for the current area. */
    private AreaEditContentPlan.Rows currentAreaEditRows() {
        // Only received rooms in the current area are counted, so rooms not yet received are
        // missing from the counts.
        Map<String, Integer> liveCounts = AreaEditContentPlan.affectedSurfaceCounts(
                worldRooms.values(), currentAreaSlug);
        return AreaEditContentPlan.rows(areaEditDialog.draftName, areaEditDialog.draftResetMsg,
                areaEditDialog.draftScale, surfaceGroupCache.groups(), liveCounts);
    }

    void nudgeAreaEditField(AreaEditContentPlan.Rows rows, int row, int delta) {
        // A null field marks a row that cannot be nudged. Out-of-range rows are ignored.
        if (areaEditDialog == null || row < 0 || row >= rows.fields.length || rows.fields[row] == null) {
            return;
        }
        switch (rows.fields[row]) {
            // Each field has its own step per unit of delta. For example, hue moves 10 per press,
            // roughness and group scale 5, rotation 15, and count 1, so delta -1 on ROTATION turns
            // the recipe by -15.
            case SCALE: areaEditDialog.nudgeScale(delta * AreaEditDialog.AREA_SCALE_STEP); break;
            case MATERIAL: nudgeAreaGroupRecipe(rows.tagIds[row],
                    r -> r.cycleMaterial(delta, textures.templates().names())); break;
            case HUE: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeHue(delta * AreaEditDialog.HUE_STEP)); break;
            case ROUGHNESS: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeRoughness(delta * AreaEditDialog.ROUGHNESS_STEP)); break;
            case GROUP_SCALE: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeScale(delta * AreaEditDialog.GROUP_SCALE_STEP)); break;
            case SHAPE: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.cycleShape(delta)); break;
            case ROTATION: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeRotation(delta * AreaEditDialog.GROUP_ROTATION_STEP)); break;
            case COUNT: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeCount(delta * AreaEditDialog.GROUP_COUNT_STEP)); break;
            default: break;
        }
    }

    private void nudgeAreaGroupRecipe(String tagId, UnaryOperator<SurfaceRecipe> mutate) {
        if (areaEditDialog == null || tagId == null) return;
        SurfaceRecipe current = surfaceGroupCache.groups()
                .getOrDefault(tagId, new SurfaceRecipe()).copy();
        SurfaceRecipe next = mutate.apply(current);
        applyAreaGroupRecipeLocallyAndSend(tagId, next);
    }

    private void applyAreaGroupRecipeLocallyAndSend(String tagId, SurfaceRecipe recipe) {
        // Builds a fresh map instead of editing the cache's own map. With a LinkedHashMap,
        // re-putting an existing tag keeps its original position.
        Map<String, SurfaceRecipe> updated = new LinkedHashMap<>(surfaceGroupCache.groups());
        updated.put(tagId, recipe);
        // The cache must hold the new recipe before the neighborhood is rebuilt, or the rebuild
        // would render the old one. The dialog commit comes last.
        surfaceGroupCache.apply(currentAreaSlug, updated);
        if (currentRoomId != null) {
            rebuildNeighborhood(currentRoomId);
        }
        areaEditDialog.commitGroupRecipe(tagId, recipe);
    }

    void activateAreaEditRow(AreaEditContentPlan.Rows rows, int row) {
        if (areaEditDialog == null || row < 0 || row >= rows.fields.length || rows.fields[row] == null) {
            return;
        }
        switch (rows.fields[row]) {
            case NAME:
                promptTextEditable("Area name", areaEditDialog.draftName, 200, name -> {
                    areaEditDialog.draftName = name;
                    areaEditDialog.commitName();
                });
                return;
            case RESET_MSG:
                promptLongTextAllowBlank("Area reset message", areaEditDialog.draftResetMsg, 500, resetMsg -> {
                    areaEditDialog.draftResetMsg = resetMsg;
                    areaEditDialog.commitResetMsg();
                });
                return;
            case MATERIAL: {
                String tagId = rows.tagIds[row];
                if (tagId == null) return;
                openAreaGroupMaterialPicker(tagId);
                return;
            }
            case RENAME: {
                String tagId = rows.tagIds[row];
                if (tagId == null) return;
                promptTextEditable("Rename group \"" + tagId + "\" to", tagId, 200, newTagId -> {
                    // A blank new name leaves the group unchanged.
                    if (newTagId == null || newTagId.isBlank()) return;
                    areaEditDialog.commitRenameGroup(tagId, newTagId);
                });
                return;
            }
            default:
                return;
        }
    }

    private static boolean isRatioRow(MobEditDialog.Rows rows, int row) {
        return row >= 0 && row < rows.lines.length && rows.lines[row].startsWith("Ratio:");
    }

    private void openAppearanceFeaturePicker() {
        AppearanceFeature[] values = AppearanceFeature.values();
        MobAppearance current = mobEditDialog.appearanceOrEmpty();
        String[] lines = new String[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            boolean on = current.features.contains(values[i]);
            lines[i] = (on ? "[x] " : "[ ] ") + values[i].name();
        }
        lines[values.length] = "[Esc] Done";
        openAdminPicker("Features", lines, row -> {
            // Toggling reopens the picker so the checkboxes reflect the new state. The trailing
            // Done row and negative rows close without reopening.
            if (row >= 0 && row < values.length) {
                mobEditDialog.toggleFeature(values[row]);
                openAppearanceFeaturePicker();
            }
        });
    }

    private void openAppearanceEffectPicker() {
        VisualEffect[] values = VisualEffect.values();
        MobAppearance current = mobEditDialog.appearanceOrEmpty();
        String[] lines = new String[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            boolean on = current.effects.contains(values[i]);
            lines[i] = (on ? "[x] " : "[ ] ") + values[i].name();
        }
        lines[values.length] = "[Esc] Done";
        openAdminPicker("Effects", lines, row -> {
            if (row >= 0 && row < values.length) {
                mobEditDialog.toggleEffect(values[row]);
                openAppearanceEffectPicker();
            }
        });
    }

    private void openMobRatioPicker() {
        // Preselects the row that matches the template's current ratio.
        menuSelIndex = AspectRatioPicker
                .rowForRatio(mobEditDialog.template.ratio);
        openAdminPicker("Aspect ratio", AspectRatioPicker.lines(),
                AspectRatioPicker.tooltips(), row -> {
            ImageAspectRatio picked =
                    AspectRatioPicker.ratioForRow(row);
            // Row 0 is checked before picked, and commits null to clear the ratio. Other rows
            // commit only when they map to a ratio.
            if (row == 0) {
                mobEditDialog.commitRatio(null);
            } else if (picked != null) {
                mobEditDialog.commitRatio(picked.wire());
            }
        });
    }

    private void activateProgramRow(MobEditDialog.Rows rows, int row) {
        // Precondition: row must be a valid index into programActions and programIndex; nothing
        // here checks the bounds.
        MobEditDialog.ProgramAction action = rows.programActions[row];
        int programIndex = rows.programIndex[row];
        switch (action) {
            case EDIT:
                openProgramEditorForUpdate(programIndex);
                break;
            case DELETE:
                confirmDeleteProgram(programIndex);
                break;
            case ADD:
                beginAddProgram();
                break;
            default:
                break;
        }
    }

    private void openProgramEditorForUpdate(int programIndex) {
        if (mobEditDialog == null || programIndex < 0 || programIndex >= mobEditDialog.template.programs.size()) {
            return;
        }
        MobTemplateView.ProgramView p = mobEditDialog.template.programs.get(programIndex);
        // The full script is preferred, then the preview, then an empty body.
        String body = p.script != null ? p.script : (p.preview != null ? p.preview : "");
        // A non-negative index with a null trigger and argument marks an update of an existing
        // program. The add flow sets the index to -1 and fills in the trigger.
        pendingProgramIndex = programIndex;
        pendingProgramTrigger = null;
        pendingProgramArgument = null;
        String title = "Edit program: " + (p.trigger != null ? p.trigger : "?")
                + (p.argument != null && !p.argument.isBlank() ? " " + p.argument : "");
        openScriptEditor(title, body);
    }

    private void confirmDeleteProgram(int programIndex) {
        if (mobEditDialog == null || programIndex < 0 || programIndex >= mobEditDialog.template.programs.size()) {
            return;
        }
        MobTemplateView.ProgramView p = mobEditDialog.template.programs.get(programIndex);
        String label = (p.trigger != null ? p.trigger : "?")
                + (p.argument != null && !p.argument.isBlank() ? " " + p.argument : "");
        openAdminPicker("Delete program " + label + "?", new String[]{"Yes, delete it", "No, keep it"}, choice -> {
            // The dialog is checked again because it may have closed before the answer arrives.
            if (choice == 0 && mobEditDialog != null) {
                mobEditDialog.commitDeleteProgram(programIndex);
            }
        });
    }

    private void beginAddProgram() {
        if (mobEditDialog == null) {
            return;
        }
        String[] triggers = MobEditDialog.PROGRAM_TRIGGERS;
        String[] lines = new String[triggers.length + 1];
        System.arraycopy(triggers, 0, lines, 0, triggers.length);
        lines[triggers.length] = "[Esc] Cancel";
        openAdminPicker("Add program — choose trigger", lines, choice -> {
            if (choice < 0 || choice >= triggers.length || mobEditDialog == null) {
                return;
            }
            String trigger = triggers[choice];
            promptTextAllowBlank("Program argument (percent, phrase, or blank)", "", 80, argument -> {
                pendingProgramTrigger = trigger;
                // A null argument is stored as empty so the title and later use never see null.
                pendingProgramArgument = argument == null ? "" : argument;
                pendingProgramIndex = -1;
                openScriptEditor("New program: " + trigger
                        + (pendingProgramArgument.isBlank() ? "" : " " + pendingProgramArgument), "");
            });
        });
    }

    private void openScriptEditor(String title, String initial) {
        String legacy = ScriptEditorDialog.legacySourceFromScript(initial);
        if (scriptEditorDialog == null) {
            scriptEditorDialog = new ScriptEditorDialog();
        }
        scriptEditorDialog.open(title, initial, MobEditDialog.PROGRAM_SCRIPT_MAX_LEN, legacy);
        // Incremented on every open, including reuse of the existing dialog, so each open gets its
        // own sequence value.
        scriptEditorOpenSeq++;
    }

    private boolean activateMobScheduleAction(MobEditDialog.Rows rows, int row) {
        if (row < 0 || row >= rows.scheduleActions.length) return false;
        MobEditDialog.ScheduleAction action = rows.scheduleActions[row];
        if (action == MobEditDialog.ScheduleAction.NONE) return false;
        switch (action) {
            case ENTRY:
                openScheduleEntryPicker(rows.scheduleEntryIndex[row]);
                return true;
            case ADD_ENTRY:
                promptScheduleEntry(null, entry -> {
                    // An overlap only produces a warning. The entry is still added after the
                    // earlier ones.
                    if (MobEditDialog.scheduleOverlapsEarlier(mobEditDialog.template.schedule, entry)) {
                        notice = "Warning: that window overlaps an earlier entry (first listed wins).";
                    }
                    mobEditDialog.addScheduleEntry(entry);
                });
                return true;
            case CLEAR_SCHEDULE:
                mobEditDialog.clearSchedule();
                return true;
            case SET_PATROL: {
                String seed = "";
                if (mobEditDialog.template.patrolRoute != null
                        && mobEditDialog.template.patrolRoute.waypoints != null
                        && !mobEditDialog.template.patrolRoute.waypoints.isEmpty()) {
                    seed = String.join(", ", mobEditDialog.template.patrolRoute.waypoints);
                }
                promptTextEditable("Patrol waypoints (comma-separated room ids)",
                        seed, 500, csv -> {
                    PatrolRoute route = MobEditDialog.parsePatrolWaypoints(csv);
                    // Only a single waypoint is rejected. A route parsed with no ids is passed to
                    // commitPatrol as is.
                    if (route.waypoints.size() == 1) {
                        notice = "A patrol needs at least two room ids.";
                        return;
                    }
                    mobEditDialog.commitPatrol(route);
                });
                return true;
            }
            case CLEAR_PATROL:
                mobEditDialog.clearPatrol();
                return true;
            default:
                return false;
        }
    }

    private void openScheduleEntryPicker(int entryIndex) {
        if (entryIndex < 0 || entryIndex >= mobEditDialog.template.schedule.size()) return;
        openAdminPicker("Schedule entry", new String[]{"Edit", "Delete"}, pick -> {
            if (pick == 1) {
                mobEditDialog.deleteScheduleEntry(entryIndex);
                return;
            }
            if (pick != 0) return;
            ActivityScheduleEntry existing = mobEditDialog.template.schedule.get(entryIndex);
            promptScheduleEntry(existing, entry -> {
                List<ActivityScheduleEntry> others = new ArrayList<>(mobEditDialog.template.schedule);
                // remove(int) drops by position, not by value. This takes the entry being edited
                // out of the comparison so it is never reported as overlapping itself.
                others.remove(entryIndex);
                if (MobEditDialog.scheduleOverlapsEarlier(others, entry)) {
                    notice = "Warning: that window overlaps another entry (first listed wins).";
                }
                mobEditDialog.replaceScheduleEntry(entryIndex, entry);
            });
        });
    }

    private void promptScheduleEntry(ActivityScheduleEntry seed,
                                     Consumer<ActivityScheduleEntry> onDone) {
        String startSeed = seed != null ? String.valueOf(seed.startHour) : "";
        // The chain runs start hour, end hour, activity, then room. Any invalid step sets a notice
        // and ends the flow, so a partial entry is never delivered. Start and end are not compared
        // with each other here.
        promptTextEditable("Start hour (0-23)", startSeed, 2, startText -> {
            Integer startHour = parseHour0To23(startText);
            if (startHour == null) { notice = "Hours must be integers 0-23."; return; }
            String endSeed = seed != null ? String.valueOf(seed.endHour) : "";
            promptTextEditable("End hour (0-23, exclusive)", endSeed, 2, endText -> {
                Integer endHour = parseHour0To23(endText);
                if (endHour == null) { notice = "Hours must be integers 0-23."; return; }
                openAdminPicker("Activity", MobEditDialog.activityPickerLines(), actRow -> {
                    if (actRow < 0 || actRow >= MobEditDialog.SCHEDULE_ACTIVITIES.length) return;
                    NpcActivity activity = MobEditDialog.SCHEDULE_ACTIVITIES[actRow];
                    String roomSeed = (seed != null && seed.roomId != null) ? seed.roomId : "";
                    promptTextEditable("Room id (optional, blank = in place)", roomSeed, 80, roomText -> {
                        String roomId = (roomText == null || roomText.isBlank()) ? null : roomText.trim();
                        onDone.accept(new ActivityScheduleEntry(startHour, endHour, activity, roomId));
                    });
                    // Set only after the room-id prompt has been opened, so the flag applies to
                    // that prompt. A blank answer there is turned into a null room id, meaning the
                    // activity happens in place.
                    textAllowBlank = true;
                });
            });
        });
    }

    private static Integer parseHour0To23(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            int h = Integer.parseInt(text.trim());
            // Examples: " 7 " gives 7, while "24", "-1" and "x" all give null.
            return (h < 0 || h > 23) ? null : h;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void startGiveItemFlow() {
        if (mobEditDialog == null || connection == null) {
            return;
        }
        String roomId = mobEditDialog.roomId();
        // The mob dialog's room is preferred. The player's current room is the fallback.
        if (roomId == null || roomId.isBlank()) {
            roomId = currentRoomId;
        }
        if (roomId == null || roomId.isBlank()) {
            notice = "Stand in a room before giving gear.";
            return;
        }
        // Once the catalog has been loaded it is reused with the last filter and no request is
        // sent.
        if (objectTemplateCatalog != null) {
            openObjectTemplatePicker(objectTemplateFilter);
            return;
        }
        // Marks the next list reply as belonging to the give flow, so only that reply opens the
        // picker.
        pendingObjectTemplateListForGive = true;
        objectTemplateFilter = "";
        connection.send(ClientCommand.listObjectTemplates(roomId));
    }

    void applyObjectTemplateList(ObjectTemplateListSync sync) {
        // The pending flag is consumed before the status check, so a failed or null reply also
        // clears it. A later unrelated list reply will then not open the give picker.
        boolean forGive = pendingObjectTemplateListForGive;
        pendingObjectTemplateListForGive = false;
        if (sync == null || !"OK".equals(sync.status)) {
            notice = sync != null && sync.note != null ? sync.note : "Could not list object templates.";
            return;
        }
        // Copied into a new list. A successful reply with no templates leaves an empty, non-null
        // catalog.
        objectTemplateCatalog = sync.templates != null
                ? new ArrayList<>(sync.templates)
                : new ArrayList<>();
        // The picker opens only if the mob dialog is still open when the reply arrives.
        if (forGive && mobEditDialog != null) {
            openObjectTemplatePicker(objectTemplateFilter);
        }
    }

    private void openObjectTemplatePicker(String query) {
        objectTemplateFilter = query != null ? query : "";
        List<ObjectTemplateListSync.Entry> filtered =
                ObjectTemplatePicker.filter(
                        objectTemplateCatalog, objectTemplateFilter);
        String title = objectTemplateFilter.isBlank()
                ? "Give item — pick object"
                : "Give item — filter: " + objectTemplateFilter;
        openAdminPicker(title, ObjectTemplatePicker.lines(filtered), pick -> {
            if (ObjectTemplatePicker.isCancelRow(filtered, pick)) {
                return;
            }
            if (ObjectTemplatePicker.isTypeSlugRow(filtered, pick)) {
                promptGiveItemSlug();
                return;
            }
            String slug = ObjectTemplatePicker.slugForRow(filtered, pick);
            if (slug == null || slug.isBlank()) {
                return;
            }
            continueGiveItemWithSlug(slug);
        });
    }

    private void promptGiveItemSlug() {
        promptText("Object slug to give (or filter text)", "area.item", 120, text -> {
            if (text == null || text.isBlank()) {
                return;
            }
            String trimmed = text.trim();
            if (objectTemplateCatalog != null) {
                for (ObjectTemplateListSync.Entry e : objectTemplateCatalog) {
                    // Resolution order: an exact slug match ignoring case comes first. A single
                    // filter hit is used directly, several hits reopen the picker filtered by the
                    // text, and otherwise the typed text is sent as the slug.
                    if (e != null && trimmed.equalsIgnoreCase(e.slug)) {
                        continueGiveItemWithSlug(e.slug);
                        return;
                    }
                }
                List<ObjectTemplateListSync.Entry> hits =
                        ObjectTemplatePicker.filter(objectTemplateCatalog, trimmed);
                if (hits.size() == 1 && hits.get(0).slug != null) {
                    continueGiveItemWithSlug(hits.get(0).slug);
                    return;
                }
                if (!hits.isEmpty()) {
                    openObjectTemplatePicker(trimmed);
                    return;
                }
            }
            continueGiveItemWithSlug(trimmed);
        });
    }

    private void continueGiveItemWithSlug(String slug) {
        if (slug == null || slug.isBlank()) {
            return;
        }
        String trimmed = slug.trim();
        openAdminPicker("Wear location", WearLocPicker.lines(), pick -> {
            Integer wearLoc = WearLocPicker.wearLocForRow(pick);
            if (wearLoc == null || mobEditDialog == null) {
                return;
            }
            mobEditDialog.commitGiveGear(trimmed, wearLoc);
        });
    }

    private boolean openRawSheetsIfArtRow(MobEditDialog.Rows rows, int row) {
        // A negative art index marks a row that is not an art entry.
        if (row < 0 || row >= rows.artEntryIndex.length || rows.artEntryIndex[row] < 0) {
            return false;
        }
        openRawSheetsForTemplate(mobEditDialog.template, rows.artEntryIndex[row]);
        return true;
    }

    private void openRawSheetsForTemplate(MobTemplateView template, int selIndex) {
        // Assets for every sheet entry are requested before the sheet view state is set up.
        for (RawSheetEntries.Entry entry : RawSheetEntries.build(template)) {
            requestAsset(entry.assetId, false);
        }
        rawSheetTemplate = template;
        rawSheetSel = selIndex;
        resetSheetEditState();
    }

    /**
     * Material keys: 0 clears the material, number keys from 1 pick a built-in material,
     * left / right cycle through the texture templates.
     */
    private void handleDialogMaterial() {
        // Zero is checked first and clears the material. Only one key is handled per frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_0)) {
            // Works on a copy so the dialog draft changes only through applyDialogSurface.
            SurfaceRecipe cur = roomEditDialog.draftForFocus().copy();
            cur.setMaterial(null);
            applyDialogSurface(cur);
            return;
        }
        String[] mats = SurfaceRecipe.MATERIALS;
        for (int i = 0; i < mats.length; i++) {
            // Relies on NUM_1 and the following number keys having consecutive key codes.
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + i)) {
                SurfaceRecipe cur = roomEditDialog.draftForFocus().copy();
                cur.setMaterial(mats[i]);
                applyDialogSurface(cur);
                return;
            }
        }
        List<String> templateNames = textures.templates().names();
        if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
            applyDialogSurface(roomEditDialog.draftForFocus().copy().cycleMaterial(-1, templateNames));
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
            applyDialogSurface(roomEditDialog.draftForFocus().copy().cycleMaterial(+1, templateNames));
        }
    }

    private void applyDialogSurface(SurfaceRecipe recipe) {
        if (roomEditDialog == null) {
            return;
        }
        roomEditDialog.applySurfaceAndSend(roomEditDialog.surfaceFocus, recipe, currentRoom);
    }

    /**
     * Closes the room edit dialog and opens the texture-adjustment panel for {@code target}.
     */
    void enterTexturePanel(Surface target) {
        // The room dialog is closed before the panel opens.
        closeRoomEditDialog();
        openTexturePanel(target);
    }

    boolean isTexMode() {
        return texMode;
    }

    Surface texturePanelTarget() {
        return texTarget;
    }

    private void openTexturePanel(Surface target) {
        // Without a current room the panel is not opened and texMode keeps its value.
        if (currentRoomId == null) {
            return;
        }
        // A null target falls back to ALL.
        texTarget = target != null ? target : Surface.ALL;
        texDraft = draftForTarget();
        texMode = true;
    }

    private SurfaceRecipe draftForTarget() {
        if (currentRoom == null) return new SurfaceRecipe();
        // ALL edits the room's base surface. A specific target is seeded from its first concrete
        // surface, resolved with the area's group recipes.
        SurfaceRecipe r = texTarget == Surface.ALL
                ? currentRoom.surface
                : currentRoom.surfaceFor(texTarget.concrete().get(0), surfaceGroupCache.groups());
        // The copy keeps panel edits from changing the room view. A missing recipe starts from the
        // default.
        return r != null ? r.copy() : new SurfaceRecipe();
    }

    // ===== Texture panel: recipe input. =====
    // Edits flow straight into the live recipe, previewed on the room.

    /**
     * Texture panel keys: Esc / X close, Tab cycles the target surface, the rest edit the draft.
     */
    private void handleTexturePanel() {
        // Close and Tab return before the edit keys, so one frame's press never both closes or
        // retargets and edits. The else-if chain applies at most one edit per frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || Gdx.input.isKeyJustPressed(Input.Keys.X)) {
            closeTexturePanel(); return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.TAB)) { cycleTextureTarget(); return; }
        // texDraft must be non-null from here on; 0 clears the material with null rather than
        // picking a named one.
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_0)) { applyTextureDraft(texDraft.setMaterial(null)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) { applyTextureDraft(texDraft.setMaterial("stone")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2)) { applyTextureDraft(texDraft.setMaterial("wood")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_3)) { applyTextureDraft(texDraft.setMaterial("grass")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_4)) { applyTextureDraft(texDraft.setMaterial("rock")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_5)) { applyTextureDraft(texDraft.setMaterial("brick")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_6)) { applyTextureDraft(texDraft.setMaterial("lava")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT_BRACKET)) { applyTextureDraft(texDraft.nudgeHue(-15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT_BRACKET)) { applyTextureDraft(texDraft.nudgeHue(15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.MINUS)) { applyTextureDraft(texDraft.nudgeRoughness(-10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.EQUALS)) { applyTextureDraft(texDraft.nudgeRoughness(10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.COMMA)) { applyTextureDraft(texDraft.nudgeScale(-10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.PERIOD)) { applyTextureDraft(texDraft.nudgeScale(10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.T)) { cycleTextureTemplate(); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.F)) { openTexturePicker(); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.S)) { applyTextureDraft(texDraft.cycleShape(1)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.U)) { applyTextureDraft(texDraft.nudgeRotation(-15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.I)) { applyTextureDraft(texDraft.nudgeRotation(15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.J)) { applyTextureDraft(texDraft.nudgeCount(-1)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.K)) { applyTextureDraft(texDraft.nudgeCount(1)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.L)) { launchInstex(); }
    }

    /**
     * Steps to the next Surface constant and wraps after the last one; with n constants, ordinal
     * n-1 goes back to 0.
     */
    private void cycleTextureTarget() {
        Surface[] all = Surface.values();
        setTextureTarget(all[(texTarget.ordinal() + 1) % all.length]);
    }

    /**
     * Point the texture panel at {@code target} and re-root the draft on that surface's current recipe.
     */
    private void setTextureTarget(Surface target) {
        // A null target is ignored, keeping both the current target and the current draft.
        if (target == null) {
            return;
        }
        texTarget = target;
        // Each edit is already sent on its own key press, so re-rooting the draft on the new
        // surface drops no unsent change.
        texDraft = draftForTarget();
    }

    private void closeTexturePanel() {
        texMode = false;
        if (texturePanelWindow != null) {
            texturePanelWindow.hide();
        }
    }

    /**
     * Cycle the draft material through the saved InsTex templates.
     */
    private void cycleTextureTemplate() {
        List<String> names = textures.templates().names();
        // Starts from the current template name, or null when the draft is not a template. A null
        // result is treated as there being no saved templates.
        String next = SurfaceRecipe.nextTemplateName(texDraft.isTemplate() ? texDraft.templateName() : null, names, 1);
        if (next == null) {
            notice = "No InsTex templates yet — press L to author one.";
            return;
        }
        // Templates are set with the same tpl: prefixed material that the picker applies.
        applyTextureDraft(texDraft.setMaterial("tpl:" + next));
    }

    /**
     * Open the material picker over the saved templates, highlighting the current template.
     */
    private void openTexturePicker() {
        openTexturePickerWith(textures.templates().names());
    }

    /** Open the picker over {@code names}. */
    void openTexturePickerWith(List<String> names) {
        // The picker can open without a draft, so a blank recipe is made so that applying a
        // selection has something to call setMaterial on.
        if (texDraft == null) {
            texDraft = new SurfaceRecipe();
        }
        // The picker keeps its own copy, and null becomes an empty list. List.copyOf throws
        // NullPointerException on a null name.
        texPickerAll = names == null ? List.of() : List.copyOf(names);
        texPickerQuery.setLength(0);
        texPickerSel = 0;
        texPickerScroll = 0;
        refreshTexPickerMatches();
        if (texDraft.isTemplate()) {
            // The query was just cleared, so the matches are the full list and the index points at
            // the current template's row.
            int idx = texPickerMatches.indexOf(texDraft.templateName());
            if (idx >= 0) {
                texPickerSel = idx;
                clampTexPickerScroll();
            }
        }
        texPicker = true;
    }

    /** Printable char into the picker query (incremental search). Enter applies; backspace deletes; Esc is swallowed. */
    boolean onTexPickerChar(char c) {
        if (c == '\r' || c == '\n') { applyTexPickerSelection(); return true; }
        // Both backspace and DEL (0x7f) delete one char; an empty query is left as is.
        if (c == '\b' || c == 0x7f) {
            if (texPickerQuery.length() > 0) { texPickerQuery.setLength(texPickerQuery.length() - 1); resetTexPickerScrollAndFilter(); }
            return true;
        }
        // The Esc char is swallowed here; closing the picker is done by the key poll in
        // handleTexturePicker.
        if (c == 0x1b) { return true; }
        // Control chars below 32 are dropped and the query stops at 40 chars. Every char returns
        // true, so none leaks past the open picker.
        if (c >= 32 && texPickerQuery.length() < TEX_PICKER_QUERY_MAX) { texPickerQuery.append(c); resetTexPickerScrollAndFilter(); }
        return true;
    }

    private void resetTexPickerScrollAndFilter() {
        // The filtered list changes, so the cursor and scroll go back to the top.
        texPickerSel = 0; texPickerScroll = 0; refreshTexPickerMatches();
    }

    private void handleTexturePicker() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) { texPicker = false; return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { moveTexPickerSel(1); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) { moveTexPickerSel(-1); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN)) { moveTexPickerSel(TEX_PICKER_ROWS); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP)) { moveTexPickerSel(-TEX_PICKER_ROWS); }
    }

    /** Rebuild the filtered match list from the current query (case-insensitive substring), keeping selection in range. */
    void refreshTexPickerMatches() {
        // Trimmed, so a query of only spaces shows every template.
        String q = texPickerQuery.toString().trim().toLowerCase();
        if (q.isEmpty()) {
            texPickerMatches = texPickerAll;
        } else {
            List<String> out = new ArrayList<>();
            for (String n : texPickerAll) {
                if (n.toLowerCase().contains(q)) { out.add(n); }
            }
            texPickerMatches = out;
        }
        // Pulls the cursor back into range. With the cursor on 7 and 3 matches it becomes 2; with
        // no matches it becomes 0, which applyTexPickerSelection guards against.
        if (texPickerSel >= texPickerMatches.size()) {
            texPickerSel = Math.max(0, texPickerMatches.size() - 1);
        }
        clampTexPickerScroll();
    }

    void moveTexPickerSel(int delta) {
        // With no matches the cursor is left as is.
        if (texPickerMatches.isEmpty()) {
            return;
        }
        // Clamps rather than wraps. With 5 matches and the cursor on 3, Page Down (+10) lands on
        // 4.
        texPickerSel = Math.max(0, Math.min(texPickerMatches.size() - 1, texPickerSel + delta));
        clampTexPickerScroll();
    }

    /** Seats the cursor on a filtered row. */
    void selectTexPickerRow(int idx) {
        // Out-of-range rows are ignored.
        if (idx < 0 || idx >= texPickerMatches.size()) return;
        texPickerSel = idx;
        clampTexPickerScroll();
    }

    /** Keeps the selection inside the window of 10 visible rows. */
    private void clampTexPickerScroll() {
        // First scrolls just enough to show the cursor, then bounds the scroll. With the cursor on
        // 12 and scroll 0 the scroll becomes 3, showing rows 3 to 12.
        if (texPickerSel < texPickerScroll) texPickerScroll = texPickerSel;
        else if (texPickerSel >= texPickerScroll + TEX_PICKER_ROWS)
            texPickerScroll = texPickerSel - TEX_PICKER_ROWS + 1;
        // With 15 matches the scroll can reach 5; with 10 or fewer it stays 0.
        int maxScroll = Math.max(0, texPickerMatches.size() - TEX_PICKER_ROWS);
        texPickerScroll = Math.max(0, Math.min(texPickerScroll, maxScroll));
    }

    void applyTexPickerSelection() {
        if (texPickerMatches.isEmpty()) {
            // The message depends on whether a query was typed. The picker stays open so the query
            // can be edited.
            notice = texPickerQuery.length() == 0 ? "No saved textures yet — press L to author one."
                    : "No saved textures match \"" + texPickerQuery + "\".";
            return;
        }
        // The cursor is in range here because every change to the matches clamps it.
        String name = texPickerMatches.get(texPickerSel);
        applyTextureDraft(texDraft.setMaterial("tpl:" + name));
        // The picker closes only after a template was applied.
        texPicker = false;
    }

    /**
     * Build a seed recipe from the live draft and the sector color, and launch InsTex on it.
     */
    private void launchInstex() {
        // The room's sector is needed for the seed, so nothing launches without a room.
        if (currentRoom == null) {
            return;
        }
        try {
            String sector = currentRoom.sector;
            // A sector with no palette entry falls back to gray.
            Color base = sectorColors.getOrDefault(sector, Color.GRAY);
            // Color components run 0 to 1 and are truncated to 0 to 255, so 0.5 becomes 127.
            Recipe seed = textures.recipe("wall:" + sector,
                    (int) (base.r * 255), (int) (base.g * 255), (int) (base.b * 255), texDraft);
            // A template draft reopens under its own name; otherwise the name is new- plus the
            // sector.
            String name = texDraft.isTemplate() ? texDraft.templateName() : "new-" + sector;
            instex.launch(name, seed);
            notice = "InsTex launched on '" + name + "' — save there, then press T to use it.";
        } catch (Throwable t) {
            // NoClassDefFoundError is an Error, not an Exception, the fallback must catch it.
            notice = (t instanceof Error) ? "InsTex not on classpath — install it to use [L]."
                    : "Couldn't launch InsTex: " + t.getMessage();
            // Only non-Error failures are reported to the server; a missing InsTex is shown
            // locally only.
            if (!(t instanceof Error)) {
                connection.send(ClientCommand.reportClientError("gm/instex-launch-fail",
                        t.getClass().getSimpleName() + ": " + t.getMessage()));
            }
        }
    }

    /**
     * Seed InsTex from the area group tag's cached recipe (a blank one when the tag has none).
     */
    private void launchInstexForAreaGroup(String tagId) {
        if (currentRoom == null) return;
        // getOrDefault does not add the blank fallback to the map.
        SurfaceRecipe recipe = surfaceGroupCache.groups().getOrDefault(tagId, new SurfaceRecipe());
        try {
            String sector = currentRoom.sector;
            Color base = sectorColors.getOrDefault(sector, Color.GRAY);
            Recipe seed = textures.recipe("wall:" + sector,
                    (int) (base.r * 255), (int) (base.g * 255), (int) (base.b * 255), recipe);
            String name = recipe.isTemplate() ? recipe.templateName() : "group-" + tagId;
            instex.launch(name, seed);
            notice = "InsTex launched on '" + name + "' — save there, then pick it via the Material row.";
        } catch (Throwable t) {
            notice = (t instanceof Error) ? "InsTex not on classpath — install it to use [L]."
                    : "Couldn't launch InsTex: " + t.getMessage();
            if (!(t instanceof Error)) {
                connection.send(ClientCommand.reportClientError("gm/instex-launch-fail",
                        t.getClass().getSimpleName() + ": " + t.getMessage()));
            }
        }
    }

    /**
     * Preview the draft on the room tile, rebuild the view, then send the edit to the server.
     */
    private void applyTextureDraft(SurfaceRecipe r) {
        // Without a room id there is neither a preview nor an edit sent.
        if (currentRoomId == null) {
            return;
        }
        // The preview is applied locally before the server hears of the edit.
        if (currentRoom != null) {
            currentRoom.applySurface(texTarget, r);
        }
        rebuildNeighborhood(currentRoomId);
        connection.send(ClientCommand.editSurface(currentRoomId, texTarget, r.copy()));
        notice = "Saving textures ...";
    }

    // ===== Occupant pick menu. =====

    private void handleOccupantMenu() {
        // Must only run while a menu is open: occ is dereferenced straight away.
        OccupantView occ = occupantTarget;
        boolean hasArt = occ.assetId != null;
        boolean canRegen = isSheetableMob(occ);
        OccupantMenu.Rows rows = OccupantMenu.rows(occ.artVersion, hasArt, canRegen, isAdmin);
        String[] lines = rows.lines;
        int sel = resolveMenuRow(occupantMenuTitle(occ, isAdmin, canRegen), lines);
        int rEdit = rows.rowFor(OccupantMenu.Row.APPEARANCE);
        int rPrev = rows.rowFor(OccupantMenu.Row.PREVIEW_ART_PROMPT);
        int rInspect = rows.rowFor(OccupantMenu.Row.INSPECT);
        int rRegen = rows.rowFor(OccupantMenu.Row.SHEET);
        int rActivity = rows.rowFor(OccupantMenu.Row.ACTIVITY);
        int rBase = rows.rowFor(OccupantMenu.Row.GENERATE_BASE);
        int rPose = rows.rowFor(OccupantMenu.Row.REGEN_POSE);
        int rRaw = rows.rowFor(OccupantMenu.Row.VIEW_RAW_SHEETS);
        int rDel = rows.rowFor(OccupantMenu.Row.DELETE);

        // The last row is the close row. The fixed rows 0 and 1 also answer to the 1 and 2 keys;
        // the optional rows are only tested when present (index >= 0).
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || sel == lines.length - 1) {
            occupantTarget = null;
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1) || sel == 0) {
            // The room is copied into a local so the label edit, sent later from the prompt, goes
            // to the room the menu was opened for even if occupantTargetRoom changes meanwhile.
            String room = occupantTargetRoom;
            promptTextEditable("Edit label", occupantLabel(occ), 60,
                    text -> connection.send(ClientCommand.editOccupant(room, occupantRef(occ), text, -1, -1, null)));
            occupantTarget = null;
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2) || sel == 1) {
            String room = occupantTargetRoom;
            occupantTarget = null;
            promptRegenerateOccupantArt(room, occ);
        } else if (rEdit >= 0 && (sel == rEdit || Gdx.input.isKeyJustPressed(menuRowKey(rEdit)))) {
            // The slug is captured now because the prompt callback runs after the menu is closed.
            String slug = occ.slug;
            occupantTarget = null;
            promptTextEditable("Set appearance - prop=value[,prop=value...]", "", 400,
                    text -> sendAdmin("mob", "appearance " + slug + " set " + text));
        } else if (rPrev >= 0 && (sel == rPrev || Gdx.input.isKeyJustPressed(menuRowKey(rPrev)))) {
            // Ask the server for the appearance prompt preview and close the menu.
            String slug = occ.slug;
            sendAdmin("mob", "appearance " + slug + " preview");
            occupantTarget = null;
        } else if (rInspect >= 0 && (sel == rInspect || Gdx.input.isKeyJustPressed(menuRowKey(rInspect)))) {
            // Recorded before the request is sent, so it is in place when the inspect reply
            // arrives.
            pendingMobInspectRoomId = occupantTargetRoom;
            // The instance id is preferred; occupants without one are named by occupantRef.
            String ref = (occ.instanceId != null) ? occ.instanceId : occupantRef(occ);
            connection.send(ClientCommand.inspectMob(occupantTargetRoom, ref));
            occupantTarget = null;
        } else if (rRegen >= 0 && (sel == rRegen || Gdx.input.isKeyJustPressed(menuRowKey(rRegen)))) {
            promptGenerateMobSheet("Regenerate sheet - describe it (edit, or clear to use its own description)",
                    "sheet", occ);
            occupantTarget = null;
        } else if (rActivity >= 0 && (sel == rActivity || Gdx.input.isKeyJustPressed(menuRowKey(rActivity)))) {
            promptGenerateMobSheet("Regenerate activity sheet - describe it (edit, or clear to use its own description)",
                    "activity", occ);
            occupantTarget = null;
        } else if (rBase >= 0 && (sel == rBase || Gdx.input.isKeyJustPressed(menuRowKey(rBase)))) {
            promptGenerateMobSheet("Generate base sheet - describe it (edit, or clear to use its own description)",
                    "base", occ);
            occupantTarget = null;
        } else if (rPose >= 0 && (sel == rPose || Gdx.input.isKeyJustPressed(menuRowKey(rPose)))) {
            // Pick one pose to regenerate.
            String slug = occ.slug;
            Map<String, String> existing = occ.activityAssets;
            occupantTarget = null;
            openAdminPicker("Regenerate one pose", ActivityPosePicker.lines(existing), row -> {
                String pose = ActivityPosePicker.activityForRow(row);
                // Rows with no pose send nothing.
                if (pose != null) sendAdmin("generate", "pose " + slug + " " + pose);
            });
        } else if (rRaw >= 0 && (sel == rRaw || Gdx.input.isKeyJustPressed(menuRowKey(rRaw)))) {
            // Open the raw sheet viewer.
            occupantTarget = null;
            // The raw sheet viewer opens on its first sheet.
            rawSheetOccupant = occ;
            rawSheetSel = 0;
        } else if (rDel >= 0 && (sel == rDel || Gdx.input.isKeyJustPressed(menuRowKey(rDel)))) {
            connection.send(ClientCommand.deleteOccupant(occupantTargetRoom, occ.assetId));
            notice = "Removing occupant ...";
            occupantTarget = null;
        }
    }

    /**
     * Open the art-gen form to regenerate one occupant's art, seeded with its description (or its label when it has
     * none). The kind follows the occupant: object, v3 base sheet, or sprite.
     */
    void promptRegenerateOccupantArt(String room, OccupantView occ) {
        String title = "Regenerate art - review full prompt";
        String seed = occ.description != null ? occ.description : occupantLabel(occ);
        boolean isObject = "object".equals(occ.kind);
        // Objects are never treated as v3, whatever their art version.
        boolean isV3 = !isObject && occ.artVersion == 3;
        // The occupant's saved ratio is the default; the ratio of a v3 base sheet cannot be changed.
        ImageAspectRatio defaultRatio = ImageAspectRatio.parse(occ.ratio);
        // Only v3 base sheets lock the ratio; objects and sprites may change it.
        boolean ratioEditable = !isV3;
        openArtGenForm(title, isObject ? ArtGenDialog.Kind.OBJECT
                        : isV3 ? ArtGenDialog.Kind.BASE : ArtGenDialog.Kind.SPRITE,
                seed, aiPromptMaxChars, true, defaultRatio, ratioEditable, appearanceForArtGen(occ),
                (text, ratio) -> connection.send(ClientCommand.editOccupant(room, occupantRef(occ), null, -1, -1, text, ratio)));
    }

    /**
     * Open the art-gen form to regenerate a mob's sheet, activity sheet or base sheet, seeded with its own
     * description.
     */
    void promptGenerateMobSheet(String title, String verb, OccupantView occ) {
        String slug = occ.slug;
        String seed = occ.description != null ? occ.description : occupantLabel(occ);
        ArtGenDialog.Kind kind = "activity".equals(verb) ? ArtGenDialog.Kind.ACTIVITY
                : "base".equals(verb) ? ArtGenDialog.Kind.BASE : ArtGenDialog.Kind.SHEET;
        // Sheet forms cap input at 400 chars rather than aiPromptMaxChars, refuse a blank subject,
        // and have a fixed ratio; the callback ignores the ratio.
        openArtGenForm(title, kind, seed, SHEET_DESCRIPTION_MAX_CHARS, false, null, false,
                appearanceForArtGen(occ),
                (text, ratio) -> sendAdmin("generate", verb + " " + slug + " " + text));
    }

    /**
     * Open the art-gen form unless a text prompt or another modal is already open. {@code onSubmit} receives the
     * committed subject and the ratio wire.
     */
    void openArtGenForm(String title, ArtGenDialog.Kind kind, String seed, int maxLen, boolean allowBlank,
                        ImageAspectRatio defaultRatio, boolean ratioEditable,
                        MobAppearance appearance,
                        java.util.function.BiConsumer<String, String> onSubmit) {
        // Returns silently, leaving the current callback in place, when a text prompt or any modal
        // is open, so forms never stack.
        if (awaitingText || (scriptEditorDialog != null && scriptEditorDialog.isOpen())
                || (artGenDialog != null && artGenDialog.isOpen())
                || (roomTextFormDialog != null && roomTextFormDialog.isOpen())) return;
        // closeArtGenForm drops the dialog, so each opening after a close gets a fresh one.
        if (artGenDialog == null) {
            artGenDialog = new ArtGenDialog();
        }
        artGenDialog.open(title, kind, seed, maxLen, allowBlank, defaultRatio, ratioEditable, appearance, null, null);
        // The counter is handed to the overlay on every sync, giving each opening a distinct
        // number.
        artGenOpenSeq++;
        artGenCallback = onSubmit;
    }

    /** The appearance from the open mob editor when it holds this occupant's template, else null. */
    private MobAppearance appearanceForArtGen(OccupantView occ) {
        // Only an editor holding the same slug lends its appearance; a null slug never matches.
        if (mobEditDialog != null && mobEditDialog.template != null && occ != null
                && occ.slug != null && occ.slug.equals(mobEditDialog.template.slug)) {
            return mobEditDialog.template.appearance;
        }
        return null;
    }

    /** Sync the art-gen overlay with the dialog, if the overlay exists. */
    private void syncArtGenOverlay(int screenW, int screenH) {
        if (artGenOverlay == null) return;
        artGenOverlay.sync(uiStage, uiSkin, theme, artGenDialog, artGenOpenSeq, screenW, screenH);
    }

    // ===== Art generation form. =====

    /**
     * Esc or the overlay's cancel closes the form; Left/Right cycle the ratio while the subject field lacks keyboard
     * focus; the overlay's Generate submits the form.
     */
    private void handleArtGenForm() {
        // Short-circuit: when Esc is pressed, consumeCancelled is not called this frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || (artGenOverlay != null && artGenOverlay.consumeCancelled())) {
            closeArtGenForm(); return;
        }
        // Arrow keys step the ratio only when the subject field is not taking them for text editing.
        if (artGenDialog != null && artGenDialog.ratioEditable
                && (artGenOverlay == null || !artGenOverlay.subjectHasKeyboardFocus())) {
            // Returning keeps a ratio step and a submit out of the same frame.
            if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) { artGenDialog.cycleRatio(-1); return; }
            if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) { artGenDialog.cycleRatio(1); return; }
        }
        if (artGenOverlay != null && artGenOverlay.consumeGenerated()) commitArtGenForm(artGenOverlay.subject());
    }

    /** Submit the open form with the given subject: a blank subject is ignored, otherwise the form closes and the
     * callback gets the subject and the ratio wire. */
    void commitArtGenForm(String liveSubject) {
        if (artGenDialog == null || !artGenDialog.isOpen()) return;
        // The overlay's live text is set on the dialog before committing, so the dialog checks
        // what was typed.
        artGenDialog.setSubject(liveSubject);
        String text = artGenDialog.commitSubject();
        // The form stays open on a blank subject.
        if (text == null) return; // blank subject just ignores the tap
        // The callback and the ratio are read before closing, because closing nulls the dialog and
        // the callback.
        java.util.function.BiConsumer<String, String> cb = artGenCallback;
        String ratio = artGenDialog.ratioWire();
        closeArtGenForm();
        // The callback runs after the close, so it can open another modal without being blocked by
        // this one.
        if (cb != null) cb.accept(text, ratio);
    }

    /** Close the form and drop its draft and callback. Cancel sends nothing. */
    void closeArtGenForm() {
        if (artGenDialog != null) {
            // Dropping the dialog makes the next open start clean.
            artGenDialog.cancel();
            artGenDialog = null;
        }
        artGenCallback = null;
        if (artGenOverlay != null) artGenOverlay.hide();
    }

    // ===== Room text form: name + description on one modal. =====

    /**
     * Open the room text form from a {@link RoomTextFormPayload}, guarded like {@link #openArtGenForm} so a stray
     * open never stacks over a live prompt.
     */
    void openRoomTextForm(RoomTextFormPayload form) {
        // A room text form already open does not block the call; open is then called again on the
        // same dialog with the new payload.
        if (form == null || awaitingText || (scriptEditorDialog != null && scriptEditorDialog.isOpen())
                || (artGenDialog != null && artGenDialog.isOpen())) return;
        if (roomTextFormDialog == null) {
            roomTextFormDialog = new RoomTextFormDialog();
        }
        roomTextFormDialog.open(form);
        // Counted per opening, like artGenOpenSeq.
        roomTextFormOpenSeq++;
    }

    /** Forwards room-text-form state + geometry to {@link RoomTextFormOverlay}; safe to call every frame while open. */
    private void syncRoomTextFormOverlay(int w, int h) {
        // Does nothing until both the overlay and a form exist, so it is safe to call before the
        // form is first opened.
        if (roomTextFormOverlay == null || roomTextFormDialog == null) return;
        roomTextFormOverlay.sync(uiStage, uiSkin, theme, roomTextFormDialog, roomTextFormOpenSeq, w, h);
    }

    /** Esc / Cancel / Save handling for the room-text form. */
    private void handleRoomTextForm() {
        // While an edit is waiting for its reply, any Cancel or Save the overlay recorded is read
        // and thrown away. Otherwise a click made during the wait would act later, once the reply
        // has cleared the flag.
        if (!roomTextFormCancelAllowed()) {
            if (roomTextFormOverlay != null) {
                roomTextFormOverlay.consumeCancelled();
                roomTextFormOverlay.consumeSaved();
            }
            return;
        }
        // Esc and the overlay's Cancel both close the form and skip the Save check for this frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || (roomTextFormOverlay != null && roomTextFormOverlay.consumeCancelled())) {
            closeRoomTextForm();
            return;
        }
        if (roomTextFormOverlay != null && roomTextFormOverlay.consumeSaved()) {
            commitRoomTextForm();
        }
    }

    /** The form cannot be cancelled while a sent edit is awaiting its reply. */
    boolean roomTextFormCancelAllowed() {
        // True when there is no form or it is closed, so closing an absent form is always allowed.
        return roomTextFormDialog == null || !roomTextFormDialog.isOpen() || !roomTextFormDialog.awaitingReply;
    }

    /** Pull overlay edits into the model, validate, then send the room edit. */
    void commitRoomTextForm() {
        if (roomTextFormDialog == null || !roomTextFormDialog.isOpen()) return;
        if (roomTextFormOverlay != null) roomTextFormOverlay.pullLiveIntoModel(roomTextFormDialog);
        // A failed validation returns before awaitingReply is set, so the form can still be
        // cancelled or saved again.
        if (!roomTextFormDialog.validate()) return;
        RoomTextFormDialog.FormSubmit s = roomTextFormDialog.toSubmit();
        // Set before the send so handleRoomTextForm blocks Esc and Cancel until the server
        // answers.
        roomTextFormDialog.awaitingReply = true;
        roomTextFormDialog.clearErrors();
        connection.send(ClientCommand.editRoomForm(s.roomId, s.name, s.description, s.sector, s.lookAt, s.ambient));
    }

    /** Tear down the room-text form. */
    void closeRoomTextForm() {
        if (roomTextFormDialog != null) {
            roomTextFormDialog.cancel();
            roomTextFormDialog = null;
        }
        if (roomTextFormOverlay != null) roomTextFormOverlay.hide();
    }

    /**
     * Esc resets sheet-edit state when it is on, else closes the sheet; H toggles the sheet-edit sub-mode on a
     * template sheet; while editing, Tab toggles erase mode and ←/→ adjust the tolerance (paint mode only);
     * G toggles the grid; ↑/↓ move the row cursor.
     */
    private void handleRawSheetOverlay() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // With sheet-edit on, the first Esc only leaves it and the second Esc closes the
            // sheet. Closing means clearing both sheet sources.
            if (sheetEditOpen) resetSheetEditState(); else { rawSheetOccupant = null; rawSheetTemplate = null; }
            return;
        }
        if (rawSheetTemplate != null && Gdx.input.isKeyJustPressed(Input.Keys.H)) {
            sheetEditOpen = !sheetEditOpen;
            // Leaving the sub-mode drops any picks, so they do not carry over into the next edit
            // session.
            if (!sheetEditOpen) resetSheetEditPicks();
            return;
        }
        if (sheetEditOpen) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.TAB)) { toggleSheetEditMode(); return; }
            if (!sheetEditEraseMode) {
                // Tolerance only applies in paint mode, so the arrows do nothing while erasing.
                if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) { adjustSheetEditTolerance(-1); return; }
                if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) { adjustSheetEditTolerance(1); return; }
            }
        }
        // Checked after the sheet-edit keys, so G still works while editing.
        if (Gdx.input.isKeyJustPressed(Input.Keys.G)) { rawSheetOverlay.toggleGrid(); return; }
        // Clamp the cursor against the open sheet's own rows.
        List<RawSheetEntries.Entry> rawEntries = rawSheetOccupant != null ? RawSheetEntries.build(rawSheetOccupant)
                : RawSheetEntries.build(rawSheetTemplate);
        int count = rawEntries.size();
        // An empty sheet ignores ↑/↓, so rawSheetSel is never pushed to -1.
        if (count == 0) return;
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) {
            // For example, with 5 rows and the cursor on row 4, ↓ leaves it at 4.
            rawSheetSel = Math.min(count - 1, rawSheetSel + 1);
            // Picks belong to a single row, so moving the cursor discards them.
            resetSheetEditPicks();
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) {
            rawSheetSel = Math.max(0, rawSheetSel - 1);
            resetSheetEditPicks();
        }
    }

    /** Move the raw-sheet cursor onto a clicked row, clearing sheet-edit picks when the row changes. */
    private void selectRawSheetRow(int row) {
        // Clicking the row that is already selected keeps its picks.
        if (row != rawSheetSel) resetSheetEditPicks();
        rawSheetSel = row;
    }

    /** Title of the occupant edit menu; mobs also show their art version. */
    static String occupantMenuTitle(OccupantView occ, boolean admin, boolean isMob) {
        String base = "Edit occupant: " + occupantMenuLabel(occ, admin);
        // For example "Edit occupant: Rat  (v3)".
        return isMob ? base + "  (v" + occ.artVersion + ")" : base;
    }

    /** Template handle of an occupant — the slug when present, else the assetId. */
    static String occupantRef(OccupantView occ) {
        // The slug takes precedence. The assetId is used only when the slug is null and may itself
        // be null.
        return occ.slug != null ? occ.slug : occ.assetId;
    }

    /** True when the occupant carries a slug or an assetId that an editor can work on. */
    private static boolean hasEditableIdentity(OccupantView occ) {
        return occ.assetId != null || occ.slug != null;
    }

    /** True for an npc-kind occupant with a template slug. */
    static boolean isSheetableMob(OccupantView occ) {
        return "npc".equals(occ.kind) && occ.slug != null;
    }

    /** The occupant's label, with its slug appended for admins. */
    static String occupantMenuLabel(OccupantView occ, boolean admin) {
        String base = occupantLabel(occ);
        String ref = occ.slug;
        // Non-admins never see the slug. Admins see it only when the occupant has one.
        return admin && ref != null ? base + "  (" + ref + ")" : base;
    }

    /**
     * Right-click (admin only): target the editable non-npc occupant under the cursor — a nameplate hit wins
     * outright, otherwise the nearest billboard hit by screen distance to its anchor.
     */
    private void pickOccupant() {
        if (!isAdmin) return;
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // Floored at 1 so a window narrower than the panel still gives project() a non-zero
        // viewport.
        int viewW = Math.max(1, w - PANEL_W);
        float mx = Gdx.input.getX(), my = Gdx.input.getY();
        EditableOccupant best = null; float bestDist = Float.MAX_VALUE;
        for (EditableOccupant eo : editableOccupants) {
            // Npc-kind occupants and ones with neither slug nor assetId are never picked for
            // editing here.
            if (!hasEditableIdentity(eo.occ) || "npc".equals(eo.occ.kind)) continue;
            tmpDir.set(eo.pos).sub(camera.position);
            // A point behind the camera would still project to a mirrored screen spot, so it is
            // excluded first.
            if (tmpDir.dot(camera.direction) <= 0) continue; // behind the camera
            tmpProject.set(eo.pos);
            // Projects into the 3D view's viewport only (x 0..viewW), not the whole window.
            camera.project(tmpProject, 0, 0, viewW, h);
            // project() gives a bottom-up y, while input coordinates are top-down, so y is flipped
            // to compare with the mouse.
            float sx = tmpProject.x, sy = h - tmpProject.y;
            float d = (float) Math.hypot(sx - mx, sy - my);
            // A nameplate hit counts as distance 0 so it beats any billboard-only hit.
            boolean onLabel = nameplateHit(eo.nameplate, mx, my, viewW, h);
            if (onLabel) d = 0f;
            else if (!billboardHit(eo, sx, sy, mx, my, viewW, h)) continue;
            // Ties keep the earlier occupant in list order.
            if (d < bestDist) { bestDist = d; best = eo; }
        }
        // The edit menu cursor restarts at the top for each new pick.
        if (best != null) { occupantTarget = best.occ; occupantTargetRoom = best.roomId; menuSelIndex = 0; }
        else notice = "Right-click a mob or object to edit it.";
    }

    /** Attack the mob picked under the cursor and make it the ability target. */
    private void attackUnderCursor() {
        EditableOccupant mob = pickMob();
        if (mob == null) return;
        // The target is set even when attackMob then refuses a mob outside the room.
        selectedTargetRef = mob.occ.instanceId;
        attackMob(mob);
    }

    /** Make the mob picked under the cursor the ability target and run its primary action. */
    private void selectUnderCursor() {
        EditableOccupant mob = pickMob();
        if (mob == null) return;
        selectedTargetRef = mob.occ.instanceId;
        actOnMob(mob);
    }

    /** The mob's service (shop / train / quest) when it has one, else consider it. */
    private void actOnMob(EditableOccupant mob) {
        // Passes aggressive as false, so a click never resolves to FIGHT and falls back to
        // considering the mob.
        switch (primaryMobActionFor(mob.occ, false)) {
            case SHOP -> openShop(mob);
            case TRAIN -> openTrain(mob);
            case QUEST -> openQuest(mob);
            default -> considerMob(mob);
        }
    }

    /** Consider the mob picked under the cursor. */
    private void considerUnderCursor() {
        EditableOccupant mob = pickMob();
        if (mob == null) { notice = "Point at a creature to consider it."; return; }
        considerMob(mob);
    }

    /** Send the attack, refusing a mob that is not in the player's room. */
    private void attackMob(EditableOccupant mob) {
        // A null mob room or a null current room both count as unreachable.
        if (!mobReachable(mob.roomId, currentRoomId)) {
            notice = occupantLabel(mob.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.attack(mob.occ.instanceId));
        notice = "You attack " + occupantLabel(mob.occ) + "!";
    }

    private void considerMob(EditableOccupant mob) {
        connection.send(ClientCommand.consider(mob.occ.instanceId));
    }

    /**
     * Cast the hotbar slot at zero-based {@code index} at the selected target, if it is off cooldown and affordable.
     * Ignored while chat, a text input, a modal or HUD edit mode is active.
     */
    void castHotbarSlot(int index) {
        if (hotbarInputSuspended(chatActive, awaitingText,
                modalOpen(), hud != null && hud.isEditMode())) return;
        // Out-of-range slots, including any slot when the kit is empty, are ignored.
        if (index < 0 || index >= abilityKit.size()) return;
        AbilityKitSync.AbilityView ab = abilityKit.get(index);
        // The cooldown starts locally as soon as the request is sent, without waiting for the
        // server. An ability with a 0-second cooldown can be cast again on the next key press.
        if ((abilityCooldowns.getOrDefault(ab.id, 0f) <= 0f)
                && HotbarPanel.affordable(ab, playerMana, playerMove)) {
            connection.send(ClientCommand.useAbility(ab.id, selectedTargetRef));
            abilityCooldowns.put(ab.id, (float) ab.cooldownSeconds);
        }
    }

    /** Print the occupant's description (or its label when it has none) to chat and the notice. */
    private void lookAtOccupant(OccupantView occ) {
        String label = occupantMenuLabel(occ, isAdmin);
        // A null or whitespace-only description falls back to the label.
        String desc = occ.description != null && !occ.description.isBlank() ? occ.description : label;
        Color col = channelColor(ChatChannel.ROOM);
        pushChatLine("You look at " + label + ":", col);
        pushChatLine("  " + desc, col);
        notice = desc;
    }

    /** True when the mob is in the given room. */
    static boolean mobReachable(String mobRoomId, String fromRoomId) {
        // equals() on a null fromRoomId is false, so a null room on either side is never
        // reachable.
        return mobRoomId != null && mobRoomId.equals(fromRoomId);
    }

    /** True when hotbar keys must not cast because they belong to chat, a text input, a modal or HUD edit mode. */
    static boolean hotbarInputSuspended(boolean chatActive, boolean awaitingText,
            boolean modalOpen, boolean hudEditMode) {
        return chatActive || awaitingText || modalOpen || hudEditMode;
    }

    /**
     * Combat-menu modal for {@link #combatMenuTarget}: Fight / Consider, then Shop / Train / Quest / Edit when they
     * apply, then Look and Close. Rows are picked by click or digit key; Esc closes. Row indices follow
     * {@link #combatMenuLines}.
     */
    private void handleCombatMenu() {
        EditableOccupant mob = combatMenuTarget;
        boolean reachable = mobReachable(mob.roomId, currentRoomId);
        boolean shopkeeper = mob.occ.shopkeeper;
        boolean trainer = mob.occ.trainer;
        boolean questGiver = mob.occ.questGiver;
        boolean editable = isAdmin && hasEditableIdentity(mob.occ);
        String[] lines = combatMenuLines(reachable, shopkeeper, trainer, questGiver, editable);
        int clicked = resolveMenuRow(occupantLabel(mob.occ), lines);
        // Index by the rows actually present, matching combatMenuLines row order.
        final int shopRow = shopkeeper ? 2 : -1;
        final int trainRow = trainer ? 2 + (shopkeeper ? 1 : 0) : -1;
        final int questRow = questGiver ? 2 + (shopkeeper ? 1 : 0) + (trainer ? 1 : 0) : -1;
        final int editRow = editable ? 2 + (shopkeeper ? 1 : 0) + (trainer ? 1 : 0) + (questGiver ? 1 : 0) : -1;
        // Look is always second to last and Close is always last, whatever optional rows are
        // present.
        final int lookRow = lines.length - 2;
        // Esc and a click on the last row close the menu. Close has no digit key.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == lines.length - 1) {
            combatMenuTarget = null;
        } else if (clicked == lookRow || Gdx.input.isKeyJustPressed(menuRowKey(lookRow))) {
            OccupantView looked = mob.occ;
            combatMenuTarget = null;
            lookAtOccupant(looked);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1) || clicked == 0) {
            combatMenuTarget = null;
            attackMob(mob);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2) || clicked == 1) {
            combatMenuTarget = null;
            considerMob(mob);
        } else if (shopkeeper && (Gdx.input.isKeyJustPressed(menuRowKey(shopRow)) || clicked == shopRow)) {
            combatMenuTarget = null;
            openShop(mob);
        } else if (trainer && (Gdx.input.isKeyJustPressed(menuRowKey(trainRow)) || clicked == trainRow)) {
            combatMenuTarget = null;
            openTrain(mob);
        } else if (questGiver && (Gdx.input.isKeyJustPressed(menuRowKey(questRow)) || clicked == questRow)) {
            combatMenuTarget = null;
            openQuest(mob);
        } else if (editable && (clicked == editRow || Gdx.input.isKeyJustPressed(menuRowKey(editRow)))) {
            occupantTarget = mob.occ;           // hand off to the occupant editor
            occupantTargetRoom = mob.roomId;
            combatMenuTarget = null;
        }
    }

    /** Digit key for a menu row: row 0 is key 1. */
    private static int menuRowKey(int row) {
        // For example, row 4 maps to key 5.
        return Input.Keys.NUM_1 + row;
    }

    /** The combat-menu line list that {@link #handleCombatMenu} draws; the last line is always Close. */
    static String[] combatMenuLines(boolean reachable, boolean shopkeeper, boolean trainer, boolean questGiver, boolean editable) {
        List<String> lines = new ArrayList<>();
        lines.add(reachable ? "[1] Fight" : "[1] Fight (out of reach)");
        lines.add("[2] Consider");
        // Numbering continues from 3 after the fixed Fight and Consider rows. With trainer and
        // quest giver set, this gives [3] Train, [4] Quest, [5] Look.
        int n = 3;
        if (shopkeeper) lines.add("[" + (n++) + "] Shop");
        if (trainer) lines.add("[" + (n++) + "] Train");
        if (questGiver) lines.add("[" + (n++) + "] Quest");
        if (editable) lines.add("[" + (n++) + "] Edit");
        lines.add("[" + n + "] Look");
        lines.add("[Esc] Close");
        return lines.toArray(new String[0]);
    }

    /** First match wins: aggressive → fight, then shopkeeper → shop, trainer → train, quest giver → quest, else consider. */
    static MobAction primaryMobActionFor(OccupantView occ, boolean aggressive) {
        // The checks run in a fixed order, so a mob that is both shopkeeper and trainer always
        // resolves to SHOP.
        if (aggressive) return MobAction.FIGHT;
        if (occ.shopkeeper) return MobAction.SHOP;
        if (occ.trainer) return MobAction.TRAIN;
        if (occ.questGiver) return MobAction.QUEST;
        return MobAction.CONSIDER;
    }

    /** Display verb for the mob's primary action. */
    static String primaryMobVerb(OccupantView occ, boolean aggressive) {
        return switch (primaryMobActionFor(occ, aggressive)) {
            case FIGHT -> "Fight";
            case SHOP -> "Shop";
            case TRAIN -> "Train";
            case QUEST -> "Quest";
            default -> "Consider";
        };
    }

    /** Request a shopkeeper's stock list, refusing a keeper that is not in the player's room. */
    private void openShop(EditableOccupant keeper) {
        if (!mobReachable(keeper.roomId, currentRoomId)) {
            notice = occupantLabel(keeper.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.shopList(keeper.occ.instanceId));
    }

    /** Shop modal: a row click sends a buy or sell; Esc / Close closes it. */
    private void handleShopPanel() {
        String[] lines = ShopPanel.lines(shopPanel, playerGold);
        int clicked = resolveMenuRow(shopPanel.keeperName, lines);
        // The last line of the panel is its Close row.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == lines.length - 1) {
            shopPanel = null;
            return;
        }
        if (clicked < 0) return;                                    // no row clicked — keep the modal open
        ShopPanel.RowAction action = ShopPanel.actionFor(shopPanel, clicked);
        if (action == null) return;                                 // row without an action
        // Any action other than BUY is sent as a sell.
        if (action.action == ShopPanel.Action.BUY) {
            connection.send(ClientCommand.shopBuy(shopPanel.keeperRef, action.slug));
        } else {
            connection.send(ClientCommand.shopSell(shopPanel.keeperRef, action.slug));
        }
    }

    /** Request a trainer's offer list, refusing a trainer that is not in the player's room. */
    private void openTrain(EditableOccupant trainer) {
        if (!mobReachable(trainer.roomId, currentRoomId)) {
            notice = occupantLabel(trainer.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.trainList(trainer.occ.instanceId));
    }

    /** Training modal: a row click sends a train request; Esc / Close closes it. */
    private void handleTrainPanel() {
        String[] lines = TrainPanel.lines(trainPanel, playerGold);
        int clicked = resolveMenuRow(trainPanel.trainerName, lines);
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == lines.length - 1) {
            trainPanel = null;
            return;
        }
        if (clicked < 0) return;                                      // no row clicked — keep the panel open
        TrainPanel.RowAction action = TrainPanel.actionFor(trainPanel, clicked);
        if (action == null) return;                                   // row without an action
        connection.send(ClientCommand.trainStat(trainPanel.trainerRef, action.attribute));
    }

    /** Request a corpse's contents, refusing a corpse that is not in the player's room. */
    private void openLoot(EditableOccupant corpse) {
        if (!mobReachable(corpse.roomId, currentRoomId)) {
            notice = occupantLabel(corpse.occ) + " is not in this room.";
            return;
        }
        // Sends no item slug, unlike the per-item take in handleLootPanel.
        connection.send(ClientCommand.loot(corpse.occ.instanceId, null));
    }

    /** The first corpse in the player's room whose label contains {@code keyword} (case-insensitive; empty = any). */
    private EditableOccupant findCorpse(String keyword) {
        // keyword must be non-null. An empty keyword returns the first corpse in the room, in list
        // order.
        String q = keyword.toLowerCase();
        for (EditableOccupant eo : editableOccupants) {
            if (eo.occ.itemKind != ItemKind.REMAINS) continue;
            if (!mobReachable(eo.roomId, currentRoomId)) continue;
            if (q.isEmpty() || occupantLabel(eo.occ).toLowerCase().contains(q)) return eo;
        }
        return null;
    }

    /** Loot picker: a row click takes that item; Esc / Close closes it. */
    private void handleLootPanel() {
        String[] lines = LootPanel.lines(lootPanel);
        int clicked = resolveMenuRow("Loot", lines);
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == lines.length - 1) {
            lootPanel = null;
            return;
        }
        if (clicked < 0) return;                      // no row clicked — keep the picker open
        LootPanel.RowAction action = LootPanel.actionFor(lootPanel, clicked);
        if (action == null) return;                   // row without an action
        connection.send(ClientCommand.loot(lootPanel.corpseRef, action.slug));
    }

    /** Request a quest giver's quest lists, refusing a giver that is not in the player's room. */
    private void openQuest(EditableOccupant giver) {
        if (!mobReachable(giver.roomId, currentRoomId)) {
            notice = occupantLabel(giver.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.questList(giver.occ.instanceId));
    }

    /** Quest modal: a row click sends an accept or turn-in; Esc / Close closes it. */
    private void handleQuestPanel() {
        String[] lines = QuestPanel.lines(questPanel);
        int clicked = resolveMenuRow(questPanel.giverName, lines);
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == lines.length - 1) {
            questPanel = null;
            return;
        }
        if (clicked < 0) return;                                      // no row clicked — keep the panel open
        QuestPanel.RowAction action = QuestPanel.actionFor(questPanel, clicked);
        if (action == null) return;                                   // row without an action
        // Any action other than ACCEPT is sent as a turn-in.
        if (action.action == QuestPanel.Action.ACCEPT) {
            connection.send(ClientCommand.questAccept(questPanel.giverRef, action.slug));
        } else {
            connection.send(ClientCommand.questTurnIn(questPanel.giverRef, action.slug));
        }
    }

    /** Toggle the inventory overlay; opening always requests a fresh inventory. */
    private void toggleInventoryPanel() {
        // Closing does not clear lastInventory, so the next open shows the cached copy straight
        // away.
        if (inventoryPanel != null) {
            inventoryPanel = null;
            return;
        }
        // When a cached copy exists, the overlay opens on it at once, the cursor goes back to the
        // top, and the request below refreshes it.
        if (lastInventory != null) {     // cached — open now, refresh below
            menuSelIndex = 0;
            inventoryPanel = lastInventory;
        } else {
            // With no cache, only this flag is set and inventoryPanel stays null until the data
            // arrives.
            awaitingInventoryOpen = true; // open once the inventory arrives
        }
        // Sent on every open, whether or not a cached copy exists.
        connection.send(ClientCommand.inventory());
    }

    /** Toggle the character sheet; opening requests the sheet from the server. */
    private void toggleCharacterSheetPanel() {
        if (characterSheetDialog != null) {
            characterSheetDialog = null;
            if (characterSheetPanel != null) characterSheetPanel.hide();
            return;
        }
        // The dialog is created before the reply arrives, so the sheet counts as open while the
        // request is pending.
        characterSheetDialog = new CharacterSheetDialog();
        connection.send(ClientCommand.characterSheet());
    }

    /** Esc closes the character sheet. */
    private void handleCharacterSheetPanel() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Clears the dialog as toggleCharacterSheetPanel does, so the next toggle opens the
            // sheet again and sends a fresh request.
            characterSheetDialog = null;
            if (characterSheetPanel != null) characterSheetPanel.hide();
        }
    }

    /**
     * Pushes the player's conditions and location into the character sheet dialog and syncs the panel. The fullness
     * ceiling is the cap when one is set, else the max fullness.
     */
    private void syncCharacterSheetPanel(int w, int h) {
        // For example, cap 0 and max 100 gives a ceiling of 100, while cap 80 gives 80.
        int fullnessCeiling = playerFullnessCap > 0 ? playerFullnessCap : playerMaxFullness;
        characterSheetDialog.setConditions(playerHunger, playerMaxHunger, playerThirst, playerMaxThirst,
                playerFullness, fullnessCeiling, playerDrunk, playerMaxDrunk);
        String roomName = currentRoom != null ? currentRoom.name : null;
        characterSheetDialog.setLocation(CharacterSheetDialog.locationLine(
                CharacterSheetDialog.prettyAreaName(currentAreaSlug), roomName));
        characterSheetPanel.sync(uiStage, uiSkin, theme, characterSheetDialog, w, h);
    }

    // ------------------------------------------------------------------
    // Character sheet
    // ------------------------------------------------------------------

    /** Hand a server character sheet sync to the dialog, if one is open. */
    void applyCharacterSheet(CharacterSheetSync sync) {
        // With no dialog open, the sync is dropped rather than cached.
        if (characterSheetDialog == null) return;
        characterSheetDialog.setSheet(sync);
    }

    /** Test-only accessor for the cached sheet dialog. */
    CharacterSheetDialog characterSheetDialogForTest() { return characterSheetDialog; }

    // ------------------------------------------------------------------
    // Inventory click menu and /give target picker
    // ------------------------------------------------------------------

    /** Delegates to {@link InventoryPanel} so the on-screen lines and the
     *  synthetic mouse-click rows stay in lockstep. */
    private void handleInventoryPanel() {
        // The same lines array goes to resolveMenuRow and determines lines.length, so clicked
        // indices line up with what is drawn.
        String[] lines = InventoryPanel.lines(inventoryPanel, litTorch, litItemRemainingHours);
        int clicked = resolveMenuRow("Inventory", lines);
        // Escape or a click on the last line (the close chip) closes the panel. This is checked
        // before the clicked < 0 early return.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || clicked == lines.length - 1) { inventoryPanel = null; return; }
        // A negative value means no row was picked this frame.
        if (clicked < 0) return;
        inventoryRowPicked(clicked);
    }

    /** Dispatch the inventory row the player picked — either via the
     *  digit hotkey or a synthetic click. Look-up is centralised in
     *  {@link InventoryPanel#actionFor} so both paths agree on what
     *  each row does. */
    void inventoryRowPicked(int row) {
        InventoryPanel.RowAction action = InventoryPanel.actionFor(inventoryPanel, row, litTorch);
        // A row with no action does nothing.
        if (action == null) return;
        switch (action.action) {
            case EAT -> connection.send(ClientCommand.eat(action.slug));
            case DRINK -> connection.send(ClientCommand.drink(action.slug));
            case WEAR -> connection.send(ClientCommand.wear(action.slug, action.slot));
            case REMOVE -> connection.send(ClientCommand.remove(action.slot));
            case LIGHT -> sendLightTorch(action.slug);
            // GIVE does not send anything. Setting giveItemSlug opens the recipient picker, and
            // menuSelIndex is reset so its cursor starts at the first row.
            case GIVE -> {
                giveItemSlug = action.slug;
                giveItemName = action.itemName;
                menuSelIndex = 0;
            }
            default -> { }
        }
    }

    private void handleGiveRecipientMenu() {
        String[] lines = GiveRecipientMenu.lines(otherPlayers, currentRoomId);
        int clicked = resolveMenuRow("Give " + giveItemName, lines);
        // Both fields are cleared together because the recipient picker is shown while
        // giveItemSlug is set.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || clicked == lines.length - 1) { giveItemSlug = null; giveItemName = null; return; }
        if (clicked < 0) return;
        giveRecipientPicked(clicked);
    }

    /** Resolve the recipient row and send the GIVE. Package-visible so synthetic
     *  row picks round-trip through the same code path as the digit hotkey. */
    void giveRecipientPicked(int row) {
        String recipient = GiveRecipientMenu.recipientFor(otherPlayers, currentRoomId, row);
        // An unresolved row leaves the picker open with the item still selected.
        if (recipient == null) return;
        connection.send(ClientCommand.give(giveItemSlug, recipient));
        // The pending item is cleared only after the GIVE has been sent.
        giveItemSlug = null;
        giveItemName = null;
    }

    /** Send {@code light_torch}; when no torch is lit yet, remember which
     *  item is being lit. */
    private void sendLightTorch(String slug) {
        // The slug is recorded only for the first lighting. Lighting again while a torch burns
        // keeps the earlier litItemSlug.
        if (!litTorch) litItemSlug = slug;
        connection.send(ClientCommand.lightTorch(slug));
    }

    // ------------------------------------------------------------------
    // Account panel (session list + per-row logout)
    // ------------------------------------------------------------------

    private void toggleAccountPanel() {
        // A second toggle closes the panel and drops any stale error.
        if (accountPanel != null) {
            accountPanel = null;
            accountPanelError = null;
            return;
        }
        // Clear any previous attempt's error before asking for fresh data.
        accountPanelError = null;
        // The panel is not opened here. awaitingAccountOpen marks the outstanding listSessions
        // request.
        awaitingAccountOpen = true;
        connection.send(ClientCommand.listSessions());
    }

    private void handleAccountPanel() {
        String[] lines = AccountPanel.lines(accountPanel, accountPanelError);
        int clicked = resolveMenuRow("Account", lines);
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || clicked == lines.length - 1) {
            accountPanel = null; accountPanelError = null; return;
        }
        if (clicked < 0) return;
        // The same accountPanelError is passed here as to lines(), so row indices match the
        // displayed list including any error row.
        AccountPanel.RowAction action = AccountPanel.actionFor(accountPanel, accountPanelError, clicked);
        if (action == null) return;
        if (action.action == AccountPanel.Action.CHANGE_PASSWORD) {
            beginChangePassword();
        } else if (action.action == AccountPanel.Action.APPEARANCE) {
            // The account panel is closed first so it and the appearance flow are not both open.
            accountPanel = null; accountPanelError = null;
            openAppearanceFlow();
        } else {
            // The session list is requested again right after a logout so the panel reflects the
            // removed session.
            connection.send(ClientCommand.logoutHandle(action.handle));
            connection.send(ClientCommand.listSessions());
        }
    }

    // ------------------------------------------------------------------
    // Appearance generation flow (panel view + ephemeral preview overlay)
    // ------------------------------------------------------------------

    /** Open the describe-your-player modal, prefilled with the last
     *  description sent, else a race + class sentence for the active
     *  character. While a generation is still running only a notice is shown. */
    void openAppearanceFlow() {
        // While a generation runs, the prompt is not reopened. The phase is set to PENDING only if
        // none is set, so an existing result state is kept.
        if (appearanceAwaiting) {
            if (appearancePhase == null) appearancePhase = AppearancePanel.Phase.PENDING;
            notice = "Still generating your appearance…";
            return;
        }
        CharacterSummary me = currentCharacterSummary();
        Race race = me != null ? me.race : null;
        CharClass charClass = me != null ? me.charClass : null;
        String seed = AppearancePanel.prefill(race, charClass);
        // A previous non-blank description wins over the race and class prefill. Blank counts as
        // absent.
        if (appearanceDescription != null && !appearanceDescription.isBlank()) {
            seed = appearanceDescription;
        }
        // The previous result is cleared and the overlay hidden before prompting, so a stale
        // preview never shows under the new prompt.
        appearancePhase = null;
        appearanceNote = null;
        appearanceAssetId = null;
        appearanceKind = null;
        hideAppearanceOverlay();
        promptAppearanceDescription(seed);
    }

    /** Open the describe-your-player modal with a pre-trimmed seed. The
     *  seed passes through {@link AppearancePanel#cap} so re-rolls that
     *  pre-filled the previous description can never inject over-cap
     *  text into the input row. */
    void promptAppearanceDescription(String seed) {
        // The same cap limits both the prefilled seed and the submitted text.
        int maxChars = AppearancePanel.promptCap(aiPlayerArtMaxChars);
        String initial = AppearancePanel.cap(seed, maxChars);
        promptLongText("Appearance - describe yourself", initial, maxChars, desc -> {
            // Cap the submitted text again before sending.
            String capped = AppearancePanel.cap(desc, maxChars);
            // Text that is blank after capping sends nothing and only sets a notice.
            if (capped.isBlank()) { notice = "Describe what to generate."; return; }
            sendAppearanceGenerate(capped);
        });
    }

    /** Send the GENERATE_APPEARANCE command and reset the panel into
     *  the "working…" state while we wait. */
    void sendAppearanceGenerate(String description) {
        // All state is set before the send, and appearanceAwaiting then blocks openAppearanceFlow
        // until it is cleared.
        appearanceDescription = description;
        appearanceNote = null;
        appearanceAssetId = null;
        appearanceKind = null;
        appearancePhase = AppearancePanel.Phase.PENDING;
        appearanceAwaiting = true;
        connection.send(ClientCommand.generateAppearance(description));
    }

    /** Hit-test the panel buttons and dispatch the chosen action. */
    private void handleAppearancePanel() {
        // The art counts as ready only once its texture is loaded, not merely when the asset id is
        // known.
        boolean artReady = appearanceAssetId != null && assetTextures.containsKey(appearanceAssetId);
        String[] lines = AppearancePanel.lines(appearancePhase, appearanceNote, appearanceDescription, artReady);
        int clicked = resolveMenuRow("Appearance", lines);
        // This panel has no close-chip check. Escape is the only direct close; KEEP and CLOSE
        // arrive as row actions.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) { closeAppearancePanel(); return; }
        if (clicked < 0) return;
        AppearancePanel.RowAction action = AppearancePanel.actionFor(
                appearancePhase, appearanceNote, appearanceDescription, artReady, clicked);
        if (action == null) return;
        switch (action.action) {
            case RE_ROLL -> {
                // A re-roll reuses the last description. Without one it falls back to the full
                // prompt flow.
                if (appearanceDescription != null && !appearanceDescription.isBlank()) {
                    sendAppearanceGenerate(appearanceDescription);
                } else {
                    openAppearanceFlow();
                }
            }
            case KEEP, CLOSE -> closeAppearancePanel();
            case LINK_AI_KEY -> { closeAppearancePanel(); promptLinkAiKey(); }
            case DESCRIBE_AGAIN -> openAppearanceFlow();
            default -> { }
        }
    }

    /** Reset the appearance flow state and hide the preview overlay. */
    void closeAppearancePanel() {
        appearancePhase = null;
        appearanceNote = null;
        appearanceAssetId = null;
        appearanceKind = null;
        hideAppearanceOverlay();
    }

    /** The active character's summary, or null outside play / not yet
     *  loaded. Used for the race + class prefill seed. */
    CharacterSummary currentCharacterSummary() {
        // Names match case-insensitively and null entries are skipped; the first match wins.
        if (myName == null || characters == null) return null;
        for (CharacterSummary c : characters) {
            if (c != null && c.name != null && c.name.equalsIgnoreCase(myName)) return c;
        }
        return null;
    }

    /** Publish the appearance state to {@link #appearanceOverlay}, which
     *  renders the preview together with a status line. */
    private void syncAppearanceOverlay(int w, int h, boolean artReady) {
        if (appearanceOverlay == null) return;
        // The texture is handed over only when ready, but the bounds override is looked up
        // whenever an asset id exists.
        Texture tex = artReady ? assetTextures.get(appearanceAssetId) : null;
        CellBoundsOverride override = appearanceAssetId != null
                ? cellBoundsOverrides.get(appearanceAssetId) : null;
        boolean cropFront = AppearanceOverlay.cropToFrontCell(appearanceKind, appearancePhase);
        String status;
        // Status priority: PENDING, then REFUSED (its note, else "Refused"), then loading while
        // the art isn't ready, else empty.
        if (appearancePhase == AppearancePanel.Phase.PENDING) status = "Generating...";
        else if (appearancePhase == AppearancePanel.Phase.REFUSED) status = appearanceNote != null ? appearanceNote : "Refused";
        else if (!artReady) status = "Loading preview...";
        else status = "";
        appearanceOverlay.sync(uiStage, uiSkin, theme, font, titleFont,
                tex, override, cropFront, status, w, h);
    }

    /** Whether the AppearanceOverlay should stay visible this frame:
     *  only while the appearance menu is active. */
    static boolean keepAppearanceOverlay(boolean appearanceMenuActive) {
        return appearanceMenuActive;
    }

    private void hideAppearanceOverlay() {
        if (appearanceOverlay != null) appearanceOverlay.hide();
    }

    private void handleInteractMenu() {
        // The caller must have set interactMenuTarget; it is dereferenced without a null check.
        EditableOccupant fixture = interactMenuTarget;
        boolean reachable = mobReachable(fixture.roomId, currentRoomId);
        boolean editable = isAdmin && hasEditableIdentity(fixture.occ);
        String[] lines = interactMenuLines(fixture.occ, reachable, editable);
        int clicked = resolveMenuRow(occupantLabel(fixture.occ), lines);
        boolean hasVerb = fixture.occ.interactVerb != null;
        boolean drinkable = fixture.occ.drinkable;
        boolean takeable = fixture.occ.takeable;
        boolean getAndWear = takeable && fixture.occ.wearVerb != null;
        boolean lootable = fixture.occ.lootable;
        // Row indices shift with which actions are present (matches the
        // interactMenuLines ordering); each falls away to -1 (never
        // selectable) when absent. Edit only appears for admins.
        int drinkRow = drinkable ? (hasVerb ? 1 : 0) : -1;
        // Row indices follow the order used by interactMenuLines. With a verb, drinkable, takeable
        // with a wear verb, lootable and editable, the rows are 0 Interact, 1 Drink, 2 Get, 3 Get
        // & wear, 4 Loot, 5 Edit, 6 Look and 7 Close. Here getRow is 1 + 1 = 2.
        int getRow = takeable ? (hasVerb ? 1 : 0) + (drinkable ? 1 : 0) : -1;
        int getAndWearRow = getAndWear ? getRow + 1 : -1;
        int lootRow = lootable ? (hasVerb ? 1 : 0) + (drinkable ? 1 : 0)
                + (takeable ? 1 : 0) + (getAndWear ? 1 : 0) : -1;
        // Edit is always third from last, just above Look and the Close chip. With the 8 lines
        // above, editRow = 5 and lookRow = 6. Adding a row after Edit would break this.
        int editRow = editable ? (lines.length - 3) : -1;
        int lookRow = lines.length - 2;
        // The Close chip is always the last line and has no digit, so checking lines.length - 1
        // covers it.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || clicked == lines.length - 1) {
            interactMenuTarget = null;
            return;
        }
        // Look is present on every object, so it is tested first. It has digit lookRow + 1;
        // lookRow 6 maps to the key that reads [7].
        if (clicked == lookRow || Gdx.input.isKeyJustPressed(menuRowKey(lookRow))) {
            OccupantView looked = fixture.occ;
            interactMenuTarget = null;
            lookAtOccupant(looked);
        } else if (editable && (clicked == editRow || Gdx.input.isKeyJustPressed(menuRowKey(editRow)))) {
            occupantTarget = fixture.occ;
            occupantTargetRoom = fixture.roomId;
            interactMenuTarget = null;
        } else if (hasVerb && (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1) || clicked == 0)) {
            // Each branch clears the menu target before acting, so the menu is closed whatever the
            // action does next.
            interactMenuTarget = null;
            interactWithFixture(fixture);
        } else if (drinkable && (Gdx.input.isKeyJustPressed(menuRowKey(drinkRow)) || clicked == drinkRow)) {
            interactMenuTarget = null;
            drinkFixture(fixture);
        } else if (takeable && (Gdx.input.isKeyJustPressed(menuRowKey(getRow)) || clicked == getRow)) {
            interactMenuTarget = null;
            getFixture(fixture);
        } else if (getAndWear && (Gdx.input.isKeyJustPressed(menuRowKey(getAndWearRow)) || clicked == getAndWearRow)) {
            interactMenuTarget = null;
            getAndWearFixture(fixture);
        } else if (lootable && (Gdx.input.isKeyJustPressed(menuRowKey(lootRow)) || clicked == lootRow)) {
            interactMenuTarget = null;
            openLoot(fixture);
        }
    }

    /**
     * Apply the object's single primary action — Interact, then Drink, then
     * Get (Get &amp; wear when {@code shiftWear} and the object has a wear
     * verb), then Loot, then Look.
     */
    private void actOnFixture(EditableOccupant fixture, boolean shiftWear) {
        switch (primaryActionFor(fixture.occ)) {
            case INTERACT -> interactWithFixture(fixture);
            case DRINK -> drinkFixture(fixture);
            case LOOT -> openLoot(fixture);
            case GET -> {
                if (shiftWear && fixture.occ.wearVerb != null) getAndWearFixture(fixture);
                else getFixture(fixture);
            }
            default -> lookAtOccupant(fixture.occ);
        }
    }

    private void interactWithFixture(EditableOccupant fixture) {
        connection.send(ClientCommand.interact(occupantRef(fixture.occ),
                fixture.occ.interactVerb));
    }

    private void getFixture(EditableOccupant fixture) {
        if (!mobReachable(fixture.roomId, currentRoomId)) {
            notice = occupantLabel(fixture.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.get(occupantRef(fixture.occ)));
    }

    /** "Get & Wear" (fixture carries a wear verb): grab the object and
     *  equip it in one step. */
    private void getAndWearFixture(EditableOccupant fixture) {
        if (!mobReachable(fixture.roomId, currentRoomId)) {
            notice = occupantLabel(fixture.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.getAndWear(occupantRef(fixture.occ)));
    }

    private void drinkFixture(EditableOccupant fixture) {
        if (!mobReachable(fixture.roomId, currentRoomId)) {
            notice = occupantLabel(fixture.occ) + " is not in this room.";
            return;
        }
        connection.send(ClientCommand.drinkFixture(occupantRef(fixture.occ)));
    }

    // ------------------------------------------------------------------
    // Object interactions
    //
    // An object can offer Interact (its interactVerb), Drink, Get and Loot;
    // {@link #primaryActionFor} picks the single best one, and
    // {@link #interactMenuLines} lists the full set plus Look.
    // ------------------------------------------------------------------

    /** Capitalise the first letter of an interactVerb so "Examine", "Pull",
     *  etc. read as menu labels. Empty / null inputs return as-is. */
    static String capitalize(String verb) {
        // Only the first character changes. Null and empty inputs are returned unchanged.
        if (verb == null || verb.isEmpty()) return verb;
        return Character.toUpperCase(verb.charAt(0)) + verb.substring(1);
    }

    /** Hover-tooltip suffix advertising an object's action in brackets
     *  (" [Pull]", " [Drink]"); empty when it has neither an interact verb
     *  nor is drinkable. */
    static String interactHint(OccupantView occ) {
        // An interact verb takes precedence over Drink, matching primaryActionFor.
        if (occ.interactVerb != null) return " [" + capitalize(occ.interactVerb) + "]";
        return occ.drinkable ? " [Drink]" : "";
    }

    /** Billboard tint for an editable occupant: the hover tint while hovered,
     *  the ghost tint for a ghost, white otherwise. */
    static Color hoverTintFor(boolean ghost, boolean hovered) {
        // Hover takes precedence over the ghost tint.
        if (hovered) return UiTheme.HOVER_TINT;
        return ghost ? UiTheme.GHOST_TINT : Color.WHITE;
    }

    /**
     * The check order is the priority: Interact, Drink, Get, Loot, then Look. hoverVerbFor,
     * hoverHintFor and actOnFixture all derive from this, so the hover label names the action a
     * click fires.
     */
    static FixtureAction primaryActionFor(OccupantView occ) {
        if (occ.interactVerb != null) return FixtureAction.INTERACT;
        if (occ.drinkable) return FixtureAction.DRINK;
        if (occ.takeable) return FixtureAction.GET;
        if (occ.lootable) return FixtureAction.LOOT;
        return FixtureAction.LOOK;
    }

    /** The verb an object's hover label advertises.
     *  Lockstep with {@link #primaryActionFor}: Interact wins over Drink,
     *  Drink over Get — so the label names the verb a click actually fires. */
    static String hoverVerbFor(OccupantView occ) {
        return switch (primaryActionFor(occ)) {
            case INTERACT -> capitalize(occ.interactVerb);
            case DRINK -> "Drink";
            case GET -> "Get";
            case LOOT -> "Loot";
            case LOOK -> "Look";
        };
    }

    /** Hover label for an object: its verb, plus a {@code (Shift: …)} hint
     *  when a Get can also equip the item (it has a wear verb). */
    static String hoverHintFor(OccupantView occ) {
        String verb = hoverVerbFor(occ);
        // The Shift hint appears only when Get is the primary action. A takeable item that also
        // has a verb or is drinkable gets no Shift hint.
        if (primaryActionFor(occ) == FixtureAction.GET && occ.wearVerb != null) {
            return verb + "  (Shift: " + shiftWearWord(occ.wearVerb) + ")";
        }
        return verb;
    }

    /** Menu rows for an object's interact menu — Interact (if any), Drink
     *  (if drinkable), Get (if takeable, followed by a Get &amp;
     *  {wield|hold|wear} row when it has a wear verb), Loot (if lootable),
     *  Edit (if editable), Look, then the [Esc] Close chip. Get and Loot
     *  rows read "(out of reach)" when the object is not reachable. */
    static String[] interactMenuLines(OccupantView occ, boolean reachable, boolean editable) {
        List<String> lines = new ArrayList<>();
        if (occ.interactVerb != null) {
            // Each label number is lines.size() + 1 at the moment it is added. Digits stay
            // contiguous and 1-based, so row index = digit - 1.
            lines.add("[" + (lines.size() + 1) + "] " + capitalize(occ.interactVerb));
        }
        if (occ.drinkable) {
            lines.add("[" + (lines.size() + 1) + "] Drink");
        }
        if (occ.takeable) {
            lines.add("[" + (lines.size() + 1) + "] " + (reachable ? "Get" : "Get (out of reach)"));
            // An item with a wear verb also offers grabbing and equipping in one step.
            if (occ.wearVerb != null) {
                // The Get & wear row always directly follows Get, which is why getAndWearRow =
                // getRow + 1.
                String label = getAndWearLabel(occ.wearVerb);
                lines.add("[" + (lines.size() + 1) + "] "
                        + (reachable ? label : label + " (out of reach)"));
            }
        }
        if (occ.lootable) {
            // Below Interact / Drink / Get, above Edit and Look.
            lines.add("[" + (lines.size() + 1) + "] " + (reachable ? "Loot" : "Loot (out of reach)"));
        }
        if (editable) {
            lines.add("[" + (lines.size() + 1) + "] Edit");
        }
        lines.add("[" + (lines.size() + 1) + "] Look");
        // The Close chip carries no digit and must stay last.
        lines.add("[Esc] Close");
        return lines.toArray(new String[0]);
    }

    /** Menu row label for the Get-and-equip action. */
    static String getAndWearLabel(WearVerb wearVerb) {
        return "Get & " + shiftWearWord(wearVerb);
    }

    /** The equip verb used in the shift hint and the Get-and-equip label. */
    static String shiftWearWord(WearVerb wearVerb) {
        return switch (wearVerb) {
            case WIELD -> "wield";
            case HOLD -> "hold";
            // Every wear verb other than WIELD and HOLD reads as "wear".
            default -> "wear";
        };
    }

    private EditableOccupant pickFixture() {
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // Clamped to at least 1 so a window narrower than the panel never gives the projection a
        // zero or negative viewport width.
        int viewW = Math.max(1, w - PANEL_W);
        float mx = Gdx.input.getX();
        float my = Gdx.input.getY();
        EditableOccupant best = null;
        float bestDist = Float.MAX_VALUE;
        for (EditableOccupant eo : editableOccupants) {
            if (!"object".equals(eo.occ.kind)) continue;
            // Only objects reachable from the current room can be picked.
            if (!mobReachable(eo.roomId, currentRoomId)) continue;
            tmpDir.set(eo.pos).sub(camera.position);
            // Points behind the camera would still project to screen coordinates, mirrored, so
            // they are dropped before projecting.
            if (tmpDir.dot(camera.direction) <= 0) continue;
            tmpProject.set(eo.pos);
            camera.project(tmpProject, 0, 0, viewW, h);
            float sx = tmpProject.x;
            // project() returns a bottom-left origin while input coordinates are top-left, so y is
            // flipped. With h = 768, a projected y of 100 gives sy = 668.
            float sy = h - tmpProject.y;
            float d = (float) Math.hypot(sx - mx, sy - my);
            // The nameplate or the billboard rectangle both count as a hit;
            // a nameplate hit wins outright.
            boolean hit = nameplateHit(eo.nameplate, mx, my, viewW, h);
            // A nameplate hit gets distance 0, so it beats any billboard hit. Among billboard
            // hits, the one whose anchor is closest to the cursor wins.
            if (hit) d = 0;
            else hit = billboardHit(eo, sx, sy, mx, my, viewW, h);
            // The comparison is strict, so on equal distances the earlier entry in
            // editableOccupants is kept.
            if (hit && d < bestDist) {
                bestDist = d;
                best = eo;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Aggressive mode: a crosshair cursor and left-click-to-attack.
    // ------------------------------------------------------------------

    /** Turn aggressive mode on/off, set the matching cursor and notify. */
    private void setAggressiveMode(boolean on) {
        // The system cursor is set on every call, both on and off, so it always matches the mode.
        aggressiveMode = on;
        Gdx.graphics.setSystemCursor(
                on ? Cursor.SystemCursor.Crosshair : Cursor.SystemCursor.Arrow);
        notice = on ? "Aggressive mode on: left-click attacks." : "Aggressive mode off.";
    }

    /** The nearest NPC instance under the cursor, or null. */
    private EditableOccupant pickMob() {
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        int viewW = Math.max(1, w - PANEL_W);
        float mx = Gdx.input.getX();
        float my = Gdx.input.getY();
        EditableOccupant best = null;
        float bestDist = Float.MAX_VALUE;
        for (EditableOccupant eo : editableOccupants) {
            // Only NPCs with an instanceId are candidates. Unlike pickFixture, there is no room
            // reachability filter here.
            if (eo.occ.instanceId == null || !"npc".equals(eo.occ.kind)) continue;
            tmpDir.set(eo.pos).sub(camera.position);
            boolean behind = tmpDir.dot(camera.direction) <= 0;
            tmpProject.set(eo.pos);
            camera.project(tmpProject, 0, 0, viewW, h);
            float sx = tmpProject.x;
            float sy = h - tmpProject.y;
            float d = (float) Math.hypot(sx - mx, sy - my);
            // The behind test is taken before projecting but applied after it; skipping still
            // happens before any hit test.
            if (behind) continue;
            // Same bias as the object path: the nameplate label or the
            // billboard rectangle both count as hitting the mob.
            boolean hit = nameplateHit(eo.nameplate, mx, my, viewW, h);
            if (hit) d = 0;
            else hit = billboardHit(eo, sx, sy, mx, my, viewW, h);
            if (hit && d < bestDist) {
                bestDist = d;
                best = eo;
            }
        }
        return best;
    }

    /** True while any modal panel or menu is open. */
    private boolean modalOpen() {
        // The appearance flow is not counted here.
        return combatMenuTarget != null
                || interactMenuTarget != null
                || occupantTarget != null || shopPanel != null || trainPanel != null
                || lootPanel != null
                || questPanel != null
                || inventoryPanel != null
                || accountPanel != null
                || adminPickerTitle != null
                || texMode;
    }

    /**
     * A left-click may be USED for something only when the hover layer knows there's a verb and
     * something to act on.
     */
    static boolean honorHoverOnLeftClick(String hoverVerbHint, Object hoveredOccupant) {
        // Both a verb and a target are required; either one alone leaves the click unhandled by
        // hover.
        return hoverVerbHint != null && hoveredOccupant != null;
    }

    /**
     * Whether any world hover tracking/rendering runs this frame. A blocking menu, the cursor
     * outside the 3D view, or a click-stealing HUD window under it means no hover cues.
     */
    static boolean worldHoverAllowed(boolean menuOpen, boolean cursorIn3dView,
                                     boolean overClickStealingHud) {
        return !menuOpen && cursorIn3dView && !overClickStealingHud;
    }

    /** True when the pointer is over a world-click-stealing HUD window (visible + contains). */
    private boolean overWorldClickStealingHud(float mx, float my) {
        // Before the HUD exists, nothing steals clicks.
        if (hud == null) return false;
        return hudWindowStealsWorldClick(hud.get("chat"), mx, my)
            || hudWindowStealsWorldClick(hud.get("hotbar"), mx, my)
            || hudWindowStealsWorldClick(hud.get("questJournal"), mx, my);
    }

    /** Whether a HUD window steals world clicks at this point. */
    static boolean hudWindowStealsWorldClick(HudWindow win, float mx, float my) {
        return win != null && win.visible && win.contains(mx, my);
    }

    /** Picks the mob or fixture under the cursor and updates the cursor and hover tints. */
    private void updateOccupantHover(int viewW) {
        // hud must already be set here.
        boolean menuOpen = modalOpen() || awaitingText || chatActive || hud.isEditMode();
        float mxHud = Gdx.input.getX();
        // Input Y counts from the top and HUD Y from the bottom, hence the flip.
        float myHud = Gdx.graphics.getHeight() - Gdx.input.getY();
        // Only x is tested against viewW, since the sidebar sits to the right of the 3D view.
        boolean allowHover = worldHoverAllowed(menuOpen, Gdx.input.getX() < viewW,
            overWorldClickStealingHud(mxHud, myHud));
        EditableOccupant hovered = null;
        String verb = null;
        boolean hoveredMob = false;
        // A hovered mob's readout matches what the click actually DOES (primary verb).
        if (allowHover) {
            // Mobs take priority; fixtures are picked only when no mob is under the cursor.
            hovered = pickMob();
            if (hovered != null) {
                hoveredMob = true;
                verb = primaryMobVerb(hovered.occ, aggressiveMode);
            } else {
                EditableOccupant fixture = pickFixture();
                if (fixture != null) {
                    hovered = fixture;
                    verb = hoverHintFor(fixture.occ);
                }
            }
        }
        hoveredOccupant = hovered;
        hoveredIsMob = hoveredMob;
        hoverVerbHint = verb;
        // The hand cursor marks an actionable target, except a mob in aggressive mode, which keeps
        // the crosshair.
        if (verb != null && (!hoveredMob || !aggressiveMode)) {
            Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Hand);
        } else {
            Gdx.graphics.setSystemCursor(
                aggressiveMode ? Cursor.SystemCursor.Crosshair : Cursor.SystemCursor.Arrow);
        }
        // Every slot is re-tinted each frame, so a slot that is no longer hovered returns to its
        // normal tint.
        for (OccupantSlot slot : occupantSlots) {
            // Ghost slots get their own tint.
            boolean ghost = "player:ghost".equals(slot.editable.occ.typeKey);
            slot.decal.setColor(hoverTintFor(ghost, slot.editable == hoveredOccupant));
        }
    }

    /** Face {@code newFacing} and advance the drawn camera smoothly to match. */
    private void turn(Direction newFacing) {
        facing = newFacing;
        // The yaw is derived from the enum order at 45° per step. For example, ordinal 2 gives
        // 90°.
        targetYaw = facing.ordinal() * 45f;
    }

    /** Turn to {@code d} and take the exit that way. */
    private void turnAndStep(Direction d) {
        // Input is ignored before the first room state and while the camera is still gliding, so
        // steps never stack up mid-move.
        if (!hasState || !settled()) return;
        turn(d);
        step(d);
        playUiClick();
    }


    private void adminGotoMapRoom() {
        HudWindow win = hud.get("minimap");
        // This works only for admins and only while the minimap is visible.
        if (!isVisible(win) || !isAdmin) return;
        float mx = Gdx.input.getX();
        float my = Gdx.graphics.getHeight() - Gdx.input.getY();
        String roomId = pickMapRoom(win, mx, my);
        if (roomId != null) connection.send(ClientCommand.admin("goto " + roomId));
    }

    /** Update minimap hover from the current cursor position. */
    private void updateMapHover(HudWindow win, int screenH) {
        float mx = Gdx.input.getX();
        float my = screenH - Gdx.input.getY();
        // NaN never equals anything, so after clearMapHover the next call always picks again.
        // Otherwise, an unchanged cursor skips the off-screen pick.
        if (mx == mapHoverMx && my == mapHoverMy) {
            return;
        }
        mapHoverMx = mx;
        mapHoverMy = my;
        mapHoverRoomId = pickMapRoom(win, mx, my);
    }

    /** Refresh map hover from the current cursor when the minimap is visible. */
    private void updateMapHoverFromPanel() {
        HudWindow win = hud.get("minimap");
        if (!isVisible(win)) return;
        updateMapHover(win, Gdx.graphics.getHeight());
    }

    /** Clear the map hover cue. */
    private void clearMapHover() {
        mapHoverRoomId = null;
        mapHoverMx = Float.NaN;
        mapHoverMy = Float.NaN;
    }

    /** Off-screen pick over the map window; returns the room under screen point (mx, my), else null. */
    private String pickMapRoom(HudWindow win, float mx, float my) {
        // Points outside the map window return null without touching the GPU.
        if (!win.contains(mx, my)) return null;
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        ensureMapPickBuffer(w, h);
        mapPickBuffer.begin();
        // The background clears to black, so a miss reads key 0. That gives null unless the index
        // itself maps 0 to a room.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Blending is off so each room's key color is written exactly. A blended edge could
        // produce an RGB value that is not a key in the index.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // hudProjection is shared with other HUD drawing, so it is reset to full-screen ortho
        // before every use.
        hudProjection.setToOrtho2D(0, 0, w, h);
        shapes.setProjectionMatrix(hudProjection);
        // The returned index maps each 24-bit color key to the room id drawn in that color.
        Map<Integer, String> index = autoMap.renderPickBuffer(shapes, win.x, win.y, win.w, win.h,
            currentRoomId, sectorColors, mazeLocalMapNodes());
        // The pixel must be read while the pick buffer is still bound, so this comes before end().
        // The 1×1 pixmap is disposed right after.
        Pixmap pm = ScreenUtils.getFrameBufferPixmap((int) mx, (int) my, 1, 1);
        // The pick pixel is RGBA8888; shifting out the low alpha byte leaves a 24-bit RGB key for
        // the index. For example, 0x0A0B0CFF becomes 0x0A0B0C.
        int colorKey = (pm.getPixel(0, 0) >>> 8) & 0xFFFFFF;
        pm.dispose();
        mapPickBuffer.end();
        return index.get(colorKey);
    }

    private void ensureMapPickBuffer(int w, int h) {
        // The buffer is reused while the window size is unchanged and recreated after a resize.
        if (mapPickBuffer != null && mapPickBuffer.getWidth() == w && mapPickBuffer.getHeight() == h) return;
        if (mapPickBuffer != null) mapPickBuffer.dispose();
        // Sizes are clamped to at least 1×1 so a window reporting zero width or height still gets
        // a buffer.
        mapPickBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, Math.max(1, w), Math.max(1, h), false);
    }

    /** Step one square in the facing direction. */
    private void stepForward() { step(facing); }

    /** Step one square opposite the facing direction. */
    private void stepBackward() { step(facing.opposite()); }

    /** Ask the server to take the exit in {@code dir}, unless its door is closed. */
    private void step(Direction dir) {
        if (inflatedCurrent == null || currentRoomId == null) return;
        Exit e = inflatedCurrent.exit(dir);
        // An exit with no destination is silently ignored; no request is sent.
        if (e == null || e.toRoomId == null) return;
        ExitView ev = exitOn(currentRoom, dir);
        // A closed door sends nothing and leaves awaitingExit untouched. The side is remembered so
        // the door key toggles that door first.
        if (ev != null && ev.closed) {
            notice = "The door is closed. Press " + keyTag(InputAction.DOOR_TOGGLE) + " to open it.";
            lastBlockedDoorDir = dir;
            lastBlockedDoorDirAge = 0;
            if (audioBus != null) audioBus.playSfx(SfxRecipes.DOOR_LOCKED.name(), 1f);
            return;
        }
        // A step that goes through clears the blocked side, so later door toggles fall back to
        // facing.
        lastBlockedDoorDir = null;
        int[] edge = sideCenter(inflatedCurrent, dir);
        // The camera aims at the centre of the edge tile (+0.5), with tile Y mapped to negative
        // world Z. For example, edge (3,4) with zero offsets gives (3.5, -4.5).
        targetX = edge[0] + 0.5f + offsetX;
        targetZ = -(edge[1] + 0.5f) + offsetZ;
        // e.offset is sent so the server can tell which exit on that side was taken.
        connection.send(ClientCommand.takeExit(currentRoomId, dir, e.offset));
        // waitTimer restarts from zero for every exit request.
        awaitingExit = true;
        waitTimer = 0;
    }

    /** Toggle the nearest openable door (see {@link #pickDoorDirection}). */
    private void toggleFacingDoor() {
        if (currentRoomId == null || currentRoom == null) return;
        Direction dir = pickDoorDirection(lastBlockedDoorDir, facing, currentRoom);
        if (dir == null) {
            notice = "There is no door that way.";
            return;
        }
        toggleDoor(dir);
    }

    /** Pick which side to toggle: recently blocked door first, then facing, then up, then down. */
    static Direction pickDoorDirection(Direction blockedDir, Direction facing, RoomView room) {
        if (room == null) return null;
        // The blocked side is preferred only while the room still shows an exit that way.
        if (blockedDir != null && exitOn(room, blockedDir) != null) return blockedDir;
        if (exitOn(room, facing) != null) return facing;
        if (exitOn(room, Direction.UP) != null) return Direction.UP;
        if (exitOn(room, Direction.DOWN) != null) return Direction.DOWN;
        return null;
    }

    private void toggleDoor(Direction dir) {
        if (currentRoomId == null || currentRoom == null) return;
        ExitView ev = exitOn(currentRoom, dir);
        if (ev == null) { notice = "There is no door that way."; return; }
        connection.send(ClientCommand.toggleDoor(currentRoomId, dir, ev.offset));
    }

    /** True when the current room has a usable UP or DOWN exit. */
    private boolean hasVerticalExit() {
        if (inflatedCurrent == null) return false;
        Exit up = inflatedCurrent.exit(Direction.UP);
        Exit down = inflatedCurrent.exit(Direction.DOWN);
        return (up != null && up.toRoomId != null) || (down != null && down.toRoomId != null);
    }

    /** True once the camera has glided to its target with the facing settled. */
    private boolean settled() {
        // This is an exact float comparison, so it is true only once the glide has landed exactly
        // on its targets.
        return renderX == targetX && renderZ == targetZ && renderYaw == targetYaw;
    }

    /** Position the 3D camera from the walker's eye position and yaw (see {@link CameraOrbit}). */
    private void updateCamera() {
        // The 3D view excludes the sidebar and never drops below 1 pixel wide. For example, a
        // 1280-wide window gives 960.
        camera.viewportWidth = Math.max(1, Gdx.graphics.getWidth() - PANEL_W);
        camera.viewportHeight = Gdx.graphics.getHeight();

        // With no inflated room, the eye is computed for a 0×0 room.
        int roomWidth = inflatedCurrent != null ? inflatedCurrent.width : 0;
        int roomLength = inflatedCurrent != null ? inflatedCurrent.length : 0;
        Vector2 eye = CameraOrbit.eyePosition(renderX, renderZ, renderYaw, roomWidth, roomLength);
        // The eye height is fixed at 1.6 world units whatever the room.
        camera.position.set(eye.x, EYE_H, eye.y);
        camera.direction.set(CameraPitch.direction(renderYaw, pitchDeg));
        camera.up.set(0, 1, 0);
        camera.update();
    }

    /** Move the room geometry to the current offset. */
    private void applyTransform() {
        if (roomInstance != null) {
            roomInstance.transform.setToTranslation(offsetX, 0f, offsetZ);
        }
    }

    /**
     * Rebuild the room geometry, door leaves, lava surfaces, visibility and occupant/player
     * visuals around {@code currentRoomId}.
     */
    private void rebuildNeighborhood(String currentRoomId) {
        // The room and door-leaf models belong to this class and are disposed before each rebuild.
        // Skipping this would leak GPU memory.
        if (roomModel != null) {
            roomModel.dispose();
            roomModel = null;
            roomInstance = null;
        }
        for (DoorLeaf dl : doorLeaves) {
            dl.model.dispose();
        }
        doorLeaves.clear();
        // Lava surfaces are only dropped from the list here, not disposed.
        lavaSurfaces.clear();

        neighborhoodBuilder.setSurfaceGroups(surfaceGroupCache.groups());
        RoomNeighborhoodBuilder.Result built =
            neighborhoodBuilder.build(worldRooms, currentRoomId, VIEW_DEPTH, VIEW_MAX_ROOMS, offsetX, offsetZ);
        lastPlacements = built.placements();
        // Visibility and the visual lists are reset before the empty check, so an empty
        // neighborhood leaves nothing stale to draw.
        visibleRoomIds = RoomVisibility.visibleRooms(lastPlacements, worldRooms::get, currentRoomId);
        nameplates.clear();
        editableOccupants.clear();
        occupantSlots.clear();
        // With no placements, roomModel and roomInstance stay null and no occupants or players are
        // built.
        if (built.placements().isEmpty()) return;

        roomModel = built.model();
        roomInstance = new ModelInstance(roomModel);
        doorLeaves.addAll(built.doorLeaves());
        lavaSurfaces.addAll(built.lavaSurfaces());
        // This must follow roomInstance creation; applyTransform does nothing while the instance
        // is null.
        applyTransform();
        buildOccupantDecals(built.placements());
        buildPlayerVisuals();
        requestVisibleAssets();
    }

    private void renderOccupants() {
        // The early return skips the batch flush when there is nothing to draw.
        if (occupantSlots.isEmpty() && playerSlots.isEmpty() && moveGhostSlots.isEmpty()) return;
        for (OccupantSlot slot : occupantSlots) {
            // Occupants and players outside the visible rooms are skipped; move ghosts below are
            // not.
            if (!visibleRoomIds.contains(slot.roomId)) continue;
            slot.decal.lookAt(camera.position, camera.up);
            decalBatch.add(slot.decal);
        }
        // Move ghosts are drawn regardless of room visibility.
        for (OccupantSlot slot : moveGhostSlots.values()) {
            slot.decal.lookAt(camera.position, camera.up);
            decalBatch.add(slot.decal);
        }
        for (PlayerSlot slot : playerSlots) {
            if (!visibleRoomIds.contains(slot.roomId)) continue;
            slot.decal.lookAt(camera.position, camera.up);
            decalBatch.add(slot.decal);
        }
        // A single flush draws every decal added above in one batch.
        decalBatch.flush();
    }

    private static String occupantLabel(OccupantView occ) {
        // The label falls back to a non-empty label, then typeKey, then kind, which may itself be
        // null.
        if (occ.label != null && !occ.label.isEmpty()) return occ.label;
        return occ.typeKey != null ? occ.typeKey : occ.kind;
    }

    /** Draw every nameplate flat over the 3D scene. */
    private void renderNameplates(int viewW, int h) {
        if (nameplates.isEmpty() && playerNameplates.isEmpty() && moveGhostSlots.isEmpty()) return;
        // The ortho projection spans the full window, while plates are projected against viewW
        // only.
        hudProjection.setToOrtho2D(0, 0, Gdx.graphics.getWidth(), h);
        hudBatch.setProjectionMatrix(hudProjection);
        hudBatch.begin();
        drawNameplates(nameplates, viewW, h, UiTheme.NAMEPLATE_WARM);
        if (!moveGhostSlots.isEmpty()) {
            // A temporary list is built every frame that move ghosts exist.
            List<Nameplate> ghostPlates = new ArrayList<>(moveGhostSlots.size());
            for (OccupantSlot slot : moveGhostSlots.values()) ghostPlates.add(slot.nameplate);
            drawNameplates(ghostPlates, viewW, h, UiTheme.NAMEPLATE_WARM);
        }
        drawNameplates(playerNameplates, viewW, h, UiTheme.NAMEPLATE_COOL);
        hudBatch.end();
    }

    private void drawShadowedText(BitmapFont f, String text, float x, float y, float r, float g, float b) {
        // The shadow is drawn first, one pixel down-left at 0.8 alpha, so the coloured text lands
        // on top.
        f.setColor(0, 0, 0, TEXT_SHADOW_ALPHA);
        f.draw(hudBatch, text, x - 1, y - 1);
        f.setColor(r, g, b, 1f);
        f.draw(hudBatch, text, x, y);
    }

    private void drawFrameStatsOverlay() {
        if (font == null || hudBatch == null) return;
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        hudProjection.setToOrtho2D(0, 0, w, h);
        hudBatch.setProjectionMatrix(hudProjection);
        hudBatch.begin();
        String[] lines = frameStats.formatOverlayLines();
        // Lines run downward from 10 pixels below the top, each one line height plus 2 pixels
        // apart.
        float y = h - 10f;
        for (String line : lines) {
            drawShadowedText(font, line, 10f, y, 0.75f, 1f, 0.45f);
            y -= font.getLineHeight() + 2f;
        }
        hudBatch.end();
    }

    /**
     * Project the plate's position into {@link #tmpProject} and lay out its text. Skips
     * behind-camera and horizontally off-screen plates.
     */
    private boolean projectNameplate(Nameplate np, int viewW, int h) {
        tmpDir.set(np.pos).sub(camera.position);
        // Plates level with or behind the camera are rejected, since projecting them would give
        // mirrored screen positions.
        if (tmpDir.dot(camera.direction) <= 0f) return false;
        tmpProject.set(np.pos);
        camera.project(tmpProject, 0, 0, viewW, h);
        // Only horizontal bounds are checked; plates above or below the view still pass.
        if (tmpProject.x < 0 || tmpProject.x > viewW) return false;
        // On success, tmpProject and layout hold this plate's results. Callers read them right
        // away, before the next projection overwrites them.
        layout.setText(font, np.text);
        return true;
    }

    /** Hit-test without stack nudge. */
    static boolean nameplateHit(float sx, float layoutTopY, float tw, float th,
                                float lineHeight, int h, float mx, float my) {
        return nameplateHit(sx, layoutTopY, tw, th, lineHeight, 0f, h, mx, my);
    }

    /**
     * Pure hit-test: does a point {@code (mx, my)} land on a label of size {@code tw × th}
     * centered horizontally on the projected anchor {@code (sx, layoutTopY)}?
     * {@code nudge} mirrors {@link Nameplate#stackNudge}.
     */
    static boolean nameplateHit(float sx, float layoutTopY, float tw, float th,
                                float lineHeight, float nudge, int h, float mx, float my) {
        float x = sx - tw / 2f;
        // This converts to a y-from-bottom box top. For example, h=720, layoutTopY=400,
        // lineHeight=20 and nudge=0 give y=304, and the box spans 304 to 304+th.
        float y = h - (layoutTopY + lineHeight * 0.8f + nudge);
        // Edges are inclusive.
        return mx >= x && mx <= x + tw && my >= y && my <= y + th;
    }

    private boolean nameplateHit(Nameplate np, float mx, float my, int viewW, int h) {
        if (!projectNameplate(np, viewW, h)) return false;
        return nameplateHit(tmpProject.x, tmpProject.y, layout.width, layout.height,
            font.getLineHeight(), np.stackNudge, h, mx, my);
    }

    /**
     * Billboard hit-test: is the cursor {@code (mx, my)} inside the on-screen sprite centered
     * at {@code (sx, sy)} with half-extents {@code halfWidthPx × halfHeightPx}?
     */
    static boolean billboardHit(float sx, float sy, float halfWidthPx, float halfHeightPx, float mx, float my) {
        // Edges are inclusive. For example, centre (100,50) with half-extents 8×16 accepts mx
        // 92..108 and my 34..66.
        return Math.abs(mx - sx) <= halfWidthPx && Math.abs(my - sy) <= halfHeightPx;
    }

    /** Click/hover hit detection on the occupant's billboarded quad: edge points
     * (screen-right/up of the center) project through the live camera, so the box
     * matches the billboard under rotation and zoom alike. */
    private boolean billboardHit(EditableOccupant eo, float sx, float sy, float mx, float my, int viewW, int h) {
        float halfH = OccupantSize.height(eo.occ) / 2f;
        float halfW = OccupantSize.width(eo.occ) / 2f;
        tmpEdge.set(eo.pos).add(0f, halfH, 0f);
        camera.project(tmpEdge, 0, 0, viewW, h);
        // project yields a bottom-left origin. Subtracting from h flips it to top-down so it
        // compares with sy.
        float halfHeightPx = Math.abs((h - tmpEdge.y) - sy);
        // direction × up is the camera's right vector. It is normalized so halfW moves a world
        // distance along screen-right.
        tmpRight.set(camera.direction).crs(camera.up).nor();
        // The two half-extents are measured separately because perspective scales them with the
        // occupant's depth.
        tmpEdge.set(eo.pos).mulAdd(tmpRight, halfW);
        camera.project(tmpEdge, 0, 0, viewW, h);
        float halfWidthPx = Math.abs(tmpEdge.x - sx);
        return billboardHit(sx, sy, halfWidthPx, halfHeightPx, mx, my);
    }

    /** Projects and draws every nameplate in {@code plates} as a 2D screen-aligned label. */

    private void drawNameplates(List<Nameplate> plates, int viewW, int h, Color color) {
        float mx = Gdx.input.getX(); float my = Gdx.input.getY();
        for (Nameplate np : plates) {
            if (!visibleRoomIds.contains(np.roomId)) continue;
            if (!projectNameplate(np, viewW, h)) continue;
            float y = tmpProject.y + font.getLineHeight() * 0.8f + np.stackNudge;
            // layout and tmpProject still hold this plate's values from projectNameplate. No other
            // call that writes them may come between.
            boolean hovered = nameplateHit(tmpProject.x, tmpProject.y, layout.width, layout.height, font.getLineHeight(), np.stackNudge, h, mx, my);
            Color c = hovered ? UiTheme.NAMEPLATE_HOVER : color;
            // Take the half width now. The quest marker's layout.setText below overwrites
            // layout.width.
            float labelHalfWidth = layout.width / 2f;
            drawShadowedText(font, np.text, tmpProject.x - labelHalfWidth, y, c.r, c.g, c.b);
            if (np.questGiver) {
                layout.setText(font, "!");
                // The "!" sits left of the label with a 4px gap, measured by its own width.
                drawShadowedText(font, "!", tmpProject.x - labelHalfWidth - layout.width - 4f, y, UiTheme.QUEST_AVAILABLE.r, UiTheme.QUEST_AVAILABLE.g, UiTheme.QUEST_AVAILABLE.b);
            }
        }
    }

    /** Re-stacks overlapping occupant and player nameplates: projects every card
     * visible on screen, then lets {@link #stackNameplateNudges} lift overlapping
     * cards by their label height plus a 2px gap. */
    private void updateNameplateStacking() {
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // Stays at least 1 when the panel is as wide as the window or wider.
        int viewW = Math.max(1, w - PANEL_W);
        List<Nameplate> all = new ArrayList<>(nameplates.size() + playerNameplates.size());
        all.addAll(nameplates);
        all.addAll(playerNameplates);
        // Project every visible card first; the arrays carry screen-space boxes.
        List<Integer> visibleIdx = new ArrayList<>(all.size());
        float[] centerX = new float[all.size()];
        float[] topY = new float[all.size()]; // draw anchor (label above sprite)
        float[] width = new float[all.size()];
        float[] height = new float[all.size()];
        float[] distance = new float[all.size()];
        for (int i = 0; i < all.size(); i++) {
            Nameplate np = all.get(i);
            // Every card is reset, hidden ones too, so a card that stops being visible keeps no
            // lift from an earlier pass.
            np.stackNudge = 0f;
            if (!visibleRoomIds.contains(np.roomId)) continue;
            if (!projectNameplate(np, viewW, h)) continue;
            visibleIdx.add(i);
            centerX[i] = tmpProject.x;
            topY[i] = tmpProject.y + font.getLineHeight() * 0.8f;
            width[i] = layout.width;
            height[i] = layout.height;
            // Read straight after projectNameplate, before the next plate reuses the shared
            // scratch vectors.
            distance[i] = tmpDir.len();
        }
        // With fewer than two visible cards nothing can overlap, and all nudges are already zero.
        if (visibleIdx.size() < 2) return;
        int n = visibleIdx.size();
        // Only visible cards are passed on, so hidden cards never block or lift anything.
        float[] vCenterX = new float[n];
        float[] vTopY = new float[n];
        float[] vWidth = new float[n];
        float[] vHeight = new float[n];
        float[] vDistance = new float[n];
        for (int i = 0; i < n; i++) {
            int src = visibleIdx.get(i);
            vCenterX[i] = centerX[src];
            vTopY[i] = topY[src];
            vWidth[i] = width[src];
            vHeight[i] = height[src];
            vDistance[i] = distance[src];
        }
        float[] nudges = stackNameplateNudges(vCenterX, vTopY, vWidth, vHeight, vDistance, NAMEPLATE_STACK_GAP);
        for (int i = 0; i < n; i++) {
            all.get(visibleIdx.get(i)).stackNudge = nudges[i];
        }
    }

    /**
     * Shifts overlapping nameplate cards upward so each sits above everything it
     * would cover. Pure first-fit in screen space: cards are placed nearest-depth first at
     * their natural position; a card overlapping any already-placed card steps above it, to
     * fixpoint. A drawn card is therefore always clear of a closer occupant — a far card can
     * never slide on top of a near one. No table is kept across frames.
     */
    static float[] stackNameplateNudges(float[] centerX, float[] topY, float[] width,
                                        float[] height, float[] distance, float gap) {
        int n = centerX.length;
        float[] nudge = new float[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Nearest first — near tags keep their natural spot, distant tags climb over them.
        Arrays.sort(order, (a, b) -> Float.compare(distance[a], distance[b]));
        List<Integer> placed = new ArrayList<>(n);
        for (int idx : order) {
            float left = centerX[idx] - width[idx] / 2f;
            float right = centerX[idx] + width[idx] / 2f;
            float top = topY[idx]; // screen y of the card top; a nudge raises it
            // Loop to a fixpoint: stepping above one placed card can land this card on another
            // placed card that was already checked, so the scan repeats. Each step sets top above
            // the hit card's bottom edge, so top only rises and clears that card for good. The
            // loop therefore ends after at most placed.size() steps.
            boolean moved = true;
            while (moved) {
                moved = false;
                for (int p : placed) {
                    float pLeft = centerX[p] - width[p] / 2f;
                    float pRight = centerX[p] + width[p] / 2f;
                    // The comparisons are strict, so cards whose edges only touch do not count as
                    // overlapping.
                    if (left >= pRight || right <= pLeft) continue; // no horizontal overlap
                    float bottom = top - height[idx];
                    // Placed cards are compared at their nudged position, not at their natural
                    // one.
                    float pTop = topY[p] + nudge[p];
                    float pBottom = pTop - height[p];
                    if (bottom >= pTop || top <= pBottom) continue; // no vertical overlap
                    // Stack the card directly above the one it hit, plus the gap.
                    top = pTop + height[idx] + gap;
                    moved = true;
                }
            }
            // Never negative, because top only rises from its natural value.
            nudge[idx] = top - topY[idx];
            placed.add(idx);
        }
        return nudge;
    }

    /**
     * Whether {@code roomId} is the current room or one exit away from it; either
     * id being unknown counts as current. The check is symmetric: an exit authored
     * only one way still links the two rooms.
     */
    static boolean isCurrentOrAdjacentRoom(String currentRoomId, String roomId,
                                           List<ExitView> currentRoomExits, List<ExitView> roomExits) {
        // An unknown id shows the plate rather than hiding it. This check also keeps both ids
        // non-null for hasExitTo.
        if (currentRoomId == null || roomId == null || roomId.equals(currentRoomId)) return true;
        return hasExitTo(currentRoomExits, roomId) || hasExitTo(roomExits, currentRoomId);
    }

    static boolean hasExitTo(List<ExitView> exits, String targetRoomId) {
        if (exits == null) return false;
        // Calls equals on the target, so an exit with a null toRoomId never matches. targetRoomId
        // must not be null.
        for (ExitView ev : exits) if (targetRoomId.equals(ev.toRoomId)) return true;
        return false;
    }

    /**
     * Every backend occupant in every placed room, as its own Decal with a
     * nameplate and a hit-test record. An empty room renders empty.
     */
    private void buildOccupantDecals(List<PlacedRoom> placements) {
        // For example, a facing with ordinal 2 gives a yaw of 90°.
        float yaw = facing.ordinal() * 45f; // camera yaw = facing index × 45°
        RoomView currentRv = worldRooms.get(currentRoomId);
        List<ExitView> currentRoomExits = currentRv != null ? currentRv.exits : null;
        for (PlacedRoom pp : placements) {
            RoomView rv = worldRooms.get(pp.roomId);
            if (rv == null || rv.occupants == null) continue;
            for (OccupantView live : rv.occupants) {
                float sh = OccupantSize.height(live);
                OccupantFacingFrame.Pick pick = pickSheetFrame(live, yaw);
                Decal d = Decal.newDecal(
                        OccupantSize.width(live),
                        sh,
                        occupantRegion(live, pick), true);
                // The +0.5 centers the decal on its tile, and tile y runs along -z. Example:
                // pp.offsetX 3 and tileX 1 give 4.5 + offsetX.
                float wx = (pp.offsetX + live.tileX + 0.5f) * TILE + offsetX;
                float wz = -((pp.offsetY + live.tileY + 0.5f) * TILE) + offsetZ;
                // Centered at half height, so the sprite's base rests on y = 0.
                d.setPosition(wx, sh / 2f, wz);
                // The ghost tint wins over the fighting tint.
                if ("player:ghost".equals(live.typeKey)) {
                    d.setColor(UiTheme.GHOST_TINT);
                } else if (live.fighting) {
                    d.setColor(UiTheme.FIGHTING_TINT);
                }
                String label = occupantLabel(live) + (live.fighting ? " (fighting)" : "") + interactHint(live);
                Nameplate np = new Nameplate(wx, sh + 0.2f, wz, label, pp.roomId, live.questGiver);
                // NPC nameplates show only for the current room and rooms one exit away.
                if (!"npc".equals(live.kind)
                        || isCurrentOrAdjacentRoom(currentRoomId, pp.roomId, currentRoomExits, rv.exits)) {
                    nameplates.add(np);
                }
                EditableOccupant eo = new EditableOccupant(live, pp.roomId, wx, sh / 2f, wz, np);
                editableOccupants.add(eo);
                occupantSlots.add(new OccupantSlot(
                        d, np, eo, pp.roomId, live.tileX, live.tileY, wx, wz, pick));
            }
        }
        // Run at once so new decals start at their pushed or sliding position, not at their base.
        updateSameTilePush();
    }

    /**
     * Re-picks facing frames and repositions every occupant, ghost and player
     * decal: sliding occupants follow their animation, and bodies sharing the
     * player's tile (or room, for players) are pushed apart along the camera yaw.
     */
    private void updateSameTilePush() {
        float yaw = facing.ordinal() * 45f;
        // Counted first, because the sideways spread needs the total before any slot is placed.
        int sameTileCount = 0;
        for (OccupantSlot s : occupantSlots) {
            if (s.roomId.equals(currentRoomId) && s.tileX == tileX && s.tileY == tileY) sameTileCount++;
        }
        int sameTileSlot = 0;
        for (OccupantSlot s : occupantSlots) {
            applyFacingFrame(s, yaw);
            float wx = s.baseWx;
            float wz = s.baseWz;
            float sh = OccupantSize.height(s.editable.occ);
            OccupantMoveAnim.Move move = moveAnims.get(s.editable.occ.instanceId);
            // A sliding occupant follows its animation and takes no same-tile slot.
            if (move != null) {
                wx = move.wx();
                wz = move.wz();
            } else if (s.roomId.equals(currentRoomId) && s.tileX == tileX && s.tileY == tileY) {
                float[] off = samePlacementPushOffset(yaw, sameTileSlot, sameTileCount, sh);
                wx += off[0]; wz += off[1];
                sameTileSlot++;
            }
            // Decal, nameplate and hit position are moved together, so clicks match what is drawn.
            s.decal.setPosition(wx, sh / 2f, wz);
            s.nameplate.pos.set(wx, sh + 0.2f, wz);
            s.editable.pos.set(wx, sh / 2f, wz);
        }
        // Leaving occupants: follow their slide, or stay at their base position.
        for (OccupantSlot s : moveGhostSlots.values()) {
            applyFacingFrame(s, yaw);
            OccupantMoveAnim.Move move = moveAnims.get(s.editable.occ.instanceId);
            float wx = move != null ? move.wx() : s.baseWx;
            float wz = move != null ? move.wz() : s.baseWz;
            float sh = OccupantSize.height(s.editable.occ);
            s.decal.setPosition(wx, sh / 2f, wz);
            s.nameplate.pos.set(wx, sh + 0.2f, wz);
            s.editable.pos.set(wx, sh / 2f, wz);
        }
        int sameRoomCount = 0;
        for (PlayerSlot s : playerSlots) if (s.roomId.equals(currentRoomId)) sameRoomCount++;
        int sameRoomSlot = 0;
        for (PlayerSlot s : playerSlots) {
            applyPlayerFacingFrame(s, yaw);
            float wx = s.baseWx;
            float wz = s.baseWz;
            if (s.roomId.equals(currentRoomId)) {
                // Players use a fixed height of 2.2, which gives a forward push of 1.1. Every
                // player in the current room is spread, not only those on the player's tile.
                float[] off = samePlacementPushOffset(yaw, sameRoomSlot, sameRoomCount, 2.2f);
                wx += off[0]; wz += off[1];
                sameRoomSlot++;
            }
            s.decal.setPosition(wx, 1.1f, wz);
            // The 2.4 is the 2.2 height plus the same 0.2 lift used for occupant plates.
            s.nameplate.pos.set(wx, 2.4f, wz);
        }
    }

    /**
     * Offset for the {@code slot}-th of {@code count} bodies sharing a placement:
     * pushed forward along the camera yaw by half the height (at least 0.65) and
     * spread sideways 0.35 apart around the center. The caller adds
     * offsets[0] to x and offsets[1] to z.
     */
    static float[] samePlacementPushOffset(float yaw, int slot, int count, float height) {
        // At yaw 0, forward is (0, -1) and right is (1, 0). At yaw 90, forward is (1, 0) and right
        // is (0, 1).
        float forwardX = MathUtils.sinDeg(yaw), forwardZ = -MathUtils.cosDeg(yaw);
        float rightX = MathUtils.cosDeg(yaw), rightZ = MathUtils.sinDeg(yaw);
        float forward = Math.max(SAME_TILE_FORWARD_MIN, height * SAME_TILE_FORWARD_HEIGHT_FACTOR);
        // Example: with count 3 the lateral offsets are -0.35, 0 and 0.35. With height 1 the
        // forward push is 0.65, so slot 0 at yaw 0 gets (-0.35, -0.65).
        float lateral = count > 1 ? (slot - (count - 1) / 2f) * SAME_TILE_SPREAD : 0f;
        return new float[] { forwardX * forward + rightX * lateral,
                forwardZ * forward + rightZ * lateral };
    }

    /**
     * Applies a player-presence sync: every other player is kept for drawing and
     * has its sheet assets requested; this client's own entry only sets the
     * music's fighting state.
     */
    private void applyPresence(PresenceSync presence) {
        List<PlayerView> players = presence.players != null ? presence.players : Collections.emptyList();
        List<PlayerView> others = new ArrayList<>();
        boolean fighting = false;
        for (PlayerView p : players) {
            // Names match ignoring case. With no myName, every entry counts as another player.
            if (myName != null && p.name != null && myName.equalsIgnoreCase(p.name)) {
                fighting = p.fighting; // the player's own entry drives the fight music
                continue;
            }
            others.add(p);
        }
        this.otherPlayers = others;
        for (PlayerView p : others) {
            if (p.baseSheetAssetId != null) requestAsset(p.baseSheetAssetId, false);
            if (p.activityAssets != null) for (String id : p.activityAssets.values()) requestAsset(id, false);
        }
        // If this client's entry is missing, fighting stays false and the fight music is turned
        // off.
        if (musicDirector != null) musicDirector.setFighting(fighting);
        buildPlayerVisuals();
    }

    /**
     * One chat line from the backend. A private message or whisper from someone
     * else plays the chat ping.
     */
    void applyChat(ChatEvent event) {
        // A chat event without a channel is dropped and adds no chat line.
        if (event == null || event.channel == null) return;
        boolean privateMessage = event.channel == ChatChannel.PM || event.channel == ChatChannel.WHISPER;
        // If myName is null, equalsIgnoreCase returns false, so any private message pings.
        if (audioBus != null && privateMessage && event.sender != null && !event.sender.equalsIgnoreCase(myName)) {
            audioBus.playSfx(SfxRecipes.CHAT_PING.name(), 1.0f);
        }
        pushChatLine(formatChat(event), chatCategory(event), channelColor(event.channel));
    }

    /** Ambient lines and sender-less notices are SYSTEM (or MOVEMENT for room
     * transitions); anything with a sender is SPEECH. */
    private static ChatCategory chatCategory(ChatEvent e) {
        // Ambient lines are SYSTEM even when they carry a sender.
        if (e.channel == ChatChannel.AMBIENT) return ChatCategory.SYSTEM;
        boolean systemNotice = e.sender == null || e.sender.isEmpty();
        if (!systemNotice) return ChatCategory.SPEECH;
        return isMovementCue(e.body) ? ChatCategory.MOVEMENT : ChatCategory.SYSTEM;
    }

    private static boolean isMovementCue(String body) {
        // matches() needs the whole body to fit. "Bob leaves to the north." matches, but the same
        // text followed by more words does not.
        return body != null && MOVEMENT_CUE_PATTERN.matcher(body).matches();
    }

    /**
     * Folds a combat event into the HUD: player and target health bars, combat
     * poses, arc notices, sound effects and the combat chat line.
     */
    void applyCombat(CombatEvent event) {
        if (event == null) return;
        boolean meDefending = myName != null && myName.equalsIgnoreCase(event.defender);
        // A non-positive max health means the event carries no health data, so the bar is left as
        // it is.
        if (meDefending && event.defenderMaxHp > 0) {
            playerHp = Math.max(0, event.defenderHp);
            playerMaxHp = event.defenderMaxHp;
            playerHpKnown = true;
        }
        boolean meAttacking = myName != null && myName.equalsIgnoreCase(event.attacker);
        // The target bar follows whoever this client hits or considers. It is never set for a blow
        // this client takes.
        if (!meDefending && event.defender != null && event.defenderMaxHp > 0
                && (meAttacking || "CONSIDER".equals(event.kind))) {
            targetName = event.defender;
            targetHp = Math.max(0, event.defenderHp);
            targetMaxHp = event.defenderMaxHp;
            targetBarTtl = TARGET_BAR_LINGER;
        }
        if ("DEATH".equals(event.kind) && event.defender != null && event.defender.equalsIgnoreCase(targetName)) {
            targetHp = 0;
        }
        // The selection is cleared by ref, while the bar above is matched by defender name.
        if ("DEATH".equals(event.kind) && event.deadRef != null && event.deadRef.equals(selectedTargetRef)) {
            selectedTargetRef = null;
        }
        if ("DEATH".equals(event.kind) && meDefending) {
            playerHp = 0;
            playerHpKnown = true;
            // Set before the arc notice, so a non-null arc notice below replaces it.
            notice = "YOU DIED!!!";
        }
        if ("ROUND".equals(event.kind)) {
            combatPoses.set(event.attackerRef, SpriteSheetLayout.SpriteFrame.ATTACK);
            SpriteSheetLayout.SpriteFrame defenderPose = CombatArcCue.poseFor(event);
            if (defenderPose != null) combatPoses.set(event.defenderRef, defenderPose);
        }
        String arcNotice = CombatArcCue.noticeFor(event, myName);
        if (arcNotice != null) notice = arcNotice;
        if (audioBus != null) {
            String sfxKey = CombatSfx.keyFor(event, myName);
            if (sfxKey != null) {
                // Round hits scale with the share of max health dealt, between 0.3 and 1.
                float gain = "ROUND".equals(event.kind) && event.defenderMaxHp > 0
                        ? Math.max(0.3f, Math.min(1f, (float) event.damage / event.defenderMaxHp)) : 1f;
                audioBus.playSfx(sfxKey, gain);
            }
        }
        if (event.text != null) pushChatLine(event.text, ChatCategory.COMBAT, combatColor(event));
    }

    void applyVitals(VitalsSync v) {
        if (v == null) return;
        // Current values are clamped at zero, but the max values are stored unclamped.
        playerHp = Math.max(0, v.hp);
        playerMaxHp = v.maxHp;
        playerMana = Math.max(0, v.mana);
        playerMaxMana = v.maxMana;
        playerMove = Math.max(0, v.move);
        playerMaxMove = v.maxMove;
        // Coin pickup: only play once we've already seen a vitals update (so the first update
        // doesn't chime for whatever gold the player happens to start with).
        if (playerHpKnown && v.gold > playerGold && audioBus != null) {
            audioBus.playSfx(SfxRecipes.COIN.name(), 1.0f);
        }
        playerHpKnown = true;
        litTorch = v.litTorch;
        // The lit slug comes only from the hold slot; it is cleared when nothing is lit.
        if (!v.litTorch) {
            litItemSlug = null;
        } else {
            String holdLight = LightSourceSelection.holdSlotLightSlug(lastInventory);
            // A null slug from the hold slot keeps the previous slug instead of clearing it, even
            // while lit. This includes the case where no inventory has arrived yet.
            if (holdLight != null) litItemSlug = holdLight;
        }
        litItemRemainingHours = v.litItemRemainingHours;
        litItemName = v.litItemName;
        playerSneaking = v.sneaking;
        // Running is read from the movement style.
        playerRunning = MovementStyle.RUN.name().equals(v.movementStyle);
        playerResting = v.resting;
        // Stored only after the coin chime above has compared the old and new totals.
        playerGold = v.gold;
        // Compares the old level with the incoming one, so it must run before playerLevel is
        // overwritten below.
        if (LevelUpBanner.triggered(playerLevel, v.level)) {
            levelUpBannerTtl = LevelUpBanner.DURATION;
            levelUpBannerText = LevelUpBanner.text(v.level);
            pushChatLine("*** " + levelUpBannerText + " ***", UiTheme.LEVEL_UP_GOLD);
            if (audioBus != null) {
                audioBus.playSfx(SfxRecipes.LEVEL_UP.name(), 1.0f);
            }
        }
        playerLevel = v.level;
        playerXp = v.xp;
        playerXpForNextLevel = v.xpForNextLevel;
        playerHunger = v.hunger;
        playerMaxHunger = v.maxHunger;
        playerThirst = v.thirst;
        playerMaxThirst = v.maxThirst;
        playerFullness = v.fullness;
        playerMaxFullness = v.maxFullness;
        playerFullnessCap = v.fullnessCap;
        playerDrunk = v.drunk;
        // A zero or negative max falls back to 100, so the stored drunk max is always positive.
        // The other max values get no such guard.
        playerMaxDrunk = v.maxDrunk > 0 ? v.maxDrunk : 100;
    }

    void applyEffects(EffectsSync sync) {
        if (sync == null) return;
        // Each sync replaces the whole list rather than merging. An empty effects list clears
        // every chip.
        activeEffects.clear();
        for (EffectsSync.EffectView v : sync.effects) {
            activeEffects.add(new EffectChip(v.effectId, v.name, v.beneficial, v.remainingSeconds));
        }
    }

    void applyPartySync(PartySync sync) {
        // A null sync or null member list becomes an empty list. Otherwise the received list is
        // kept as it is.
        partyMembers = sync != null && sync.members != null ? sync.members : new ArrayList<>();
    }

    private static Color combatColor(CombatEvent event) {
        CombatArcCue.ColorRole arcRole = CombatArcCue.colorRoleFor(event);
        // Arc roles are checked first, so a rear or flank hit keeps its arc colour whatever its
        // kind.
        if (arcRole == CombatArcCue.ColorRole.REAR_HIT) return UiTheme.COMBAT_ARC_REAR;
        if (arcRole == CombatArcCue.ColorRole.FLANK_HIT) return UiTheme.COMBAT_ARC_FLANK;
        if ("DEATH".equals(event.kind)) return new Color(1f, 0.45f, 0.35f, 1f);
        if ("ROUND".equals(event.kind) && !event.hit) return new Color(0.6f, 0.62f, 0.66f, 1f);
        if ("CONSIDER".equals(event.kind)) return new Color(0.7f, 0.85f, 1f, 1f);
        if ("ABILITY".equals(event.kind)) return UiTheme.ABILITY_CAST;
        return new Color(0.95f, 0.7f, 0.4f, 1f);
    }

    private String formatChat(ChatEvent e) {
        String body = e.body != null ? e.body : "";
        // A line with no sender is shown as a system-style "* body" line.
        if (e.sender == null || e.sender.isEmpty()) return "* " + body;
        // If myName is null, equalsIgnoreCase returns false, so no line is treated as our own.
        boolean mine = e.sender.equalsIgnoreCase(myName);
        String who = mine ? "You" : e.sender;
        switch (e.channel) {
            case AREA:
                return who + (mine ? " yell, \"" : " yells, \"") + body + "\"";
            case WORLD:
                // World lines always show the raw sender name, never "You".
                return "[World] " + e.sender + ": " + body;
            case PM:
                return mine
                    ? "You tell " + e.target + ", \"" + body + "\""
                    : e.sender + " tells you, \"" + body + "\"";
            case WHISPER:
                return mine
                    ? "You whisper to " + e.target + ", \"" + body + "\""
                    : e.sender + " whispers to you, \"" + body + "\"";
            case PARTY:
                return "[Party] " + who + ": " + body;
            case ROOM:
                return who + (mine ? " say, \"" : " says, \"") + body + "\"";
            default:
                // Channels without a case of their own, such as EMOTE and AMBIENT, read as "sender
                // body".
                return e.sender + " " + body;
        }
    }

    private void pushChatLine(String text, Color color) {
        pushChatLine(text, ChatCategory.SYSTEM, color);
    }

    private void pushChatLine(String text, ChatCategory category, Color color) {
        chatLog.addLast(new ChatLine(text, category, color));
        while (chatLog.size() > CHAT_LOG_MAX) chatLog.removeFirst();
        chatRevision++;
    }

    private static Color channelColor(ChatChannel channel) {
        switch (channel) {
            case AREA:
                return new Color(0.95f, 0.8f, 0.45f, 1f);
            case WORLD:
                return new Color(0.6f, 0.85f, 1f, 1f);
            case PM:
            case WHISPER:
                return new Color(0.85f, 0.65f, 1f, 1f);
            case EMOTE:
                return new Color(0.7f, 0.9f, 0.7f, 1f);
            case PARTY:
                return new Color(0.55f, 0.95f, 0.85f, 1f);
            case AMBIENT:
                return new Color(0.55f, 0.55f, 0.5f, 1f);
            case ROOM:
            default:
                return new Color(0.9f, 0.9f, 0.92f, 1f);
        }
    }

    void openChat() {
        if (awaitingText) return;
        chatActive = true;
        // Every open starts from an empty buffer, discarding any earlier unsent text.
        chatBuffer.setLength(0);
    }

    void cycleChatChannel() {
        // Steps to the next channel, wrapping at the end, and skips AMBIENT so it is never
        // selectable for sending.
        do {
            chatChannel = ChatChannel.values()[(chatChannel.ordinal() + 1) % ChatChannel.values().length];
        } while (chatChannel == ChatChannel.AMBIENT);
    }

    void cancelChat() {
        chatActive = false;
    }

    void sendChat(String raw) {
        // Chat closes before any early return, so empty or rejected input still leaves chat mode.
        chatActive = false;
        String text = raw.trim();
        if (text.isEmpty()) return;
        // Slash input is never sent as chat, whatever the channel.
        if (text.startsWith("/")) {
            handleSlashCommand(text);
            return;
        }
        if (chatChannel == ChatChannel.PM || chatChannel == ChatChannel.WHISPER) {
            // The first space splits the target from the body. For example, "Aldric hello there"
            // gives target "Aldric" and body "hello there".
            int sp = text.indexOf(' ');
            if (sp < 0) {
                pushChatLine("* Type a name then a message, e.g. \"Aldric hello\".", channelColor(chatChannel));
                return;
            }
            String target = text.substring(0, sp);
            String body = text.substring(sp + 1).trim();
            // A target with only blank text after it is dropped silently, with no hint line.
            if (body.isEmpty()) return;
            connection.send(ChatMessage.to(chatChannel, target, body));
        } else {
            connection.send(ChatMessage.on(chatChannel, text));
        }
    }

    private void buildPlayerVisuals() {
        playerNameplates.clear();
        playerSlots.clear();
        // Yaw is the Direction ordinal times 45 degrees; for example, ordinal 2 gives 90.
        float yaw = facing.ordinal() * 45f;
        for (PlayerView p : otherPlayers) {
            RoomView rv = p.roomId != null ? worldRooms.get(p.roomId) : null;
            // Players in an unknown room, or in one not in the current placements, get no decal or
            // nameplate.
            if (rv == null || !isPlaced(p.roomId)) continue;
            int[] off = placementOffset(lastPlacements, p.roomId);
            // The player stands on the room's centre tile. With integer sizes, offset 4 and width
            // 5 give 4 + 2 + 0.5 = 6.5, the middle of that tile. Z is negated below.
            float wx = (off[0] + RoomNeighborhoodBuilder.sizeW(rv) / 2 + 0.5f) * 1f + offsetX;
            float wz = -((off[1] + RoomNeighborhoodBuilder.sizeL(rv) / 2 + 0.5f) * 1f) + offsetZ;
            // The decal is 2.2 tall and half as wide, centred at sh / 2 so its bottom sits at y =
            // 0. The nameplate floats 0.2 above its top.
            float sh = 2.2f;
            OccupantFacingFrame.Pick pick = pickPlayerSheetFrameLive(p, yaw);
            TextureRegion region = playerRegion(p, pick, yaw);
            Decal decal = Decal.newDecal(sh * 0.5f, sh, region, true);
            decal.setPosition(wx, sh / 2f, wz);
            if (p.fighting) decal.setColor(UiTheme.FIGHTING_TINT);
            String label = p.name != null ? p.name : "player";
            if (p.level > 0) label += "  [Lv " + p.level + "]";
            if (p.afk) label += " (AFK)";
            if (p.fighting) label += " (fighting)";
            if (p.guest) label += " [guest]";
            Nameplate nameplate = new Nameplate(wx, sh + 0.2f, wz, label, p.roomId);
            playerNameplates.add(nameplate);
            // A pick is recorded only when its texture is already cached. Otherwise facingPick
            // stays null, and applyPlayerFacingFrame swaps in the real frame once the asset
            // arrives.
            boolean sheetApplied = pick != null
                    && ((pick.isPose() && assetTextures.containsKey(pick.poseAssetId))
                            || (pick.isBase() && p.baseSheetAssetId != null
                                    && assetTextures.containsKey(p.baseSheetAssetId)));
            playerSlots.add(new PlayerSlot(decal, nameplate, p, p.roomId, wx, wz, sheetApplied ? pick : null));
        }
        // Runs after every slot exists, since the push-apart works from the base positions of all
        // players sharing a tile.
        updateSameTilePush();
    }

    private boolean isPlaced(String roomId) {
        for (PlacedRoom p : lastPlacements) if (p.roomId.equals(roomId)) return true;
        return false;
    }

    private Texture playerSprite() {
        // Created lazily once and then shared by every player decal that lacks sheet art.
        if (playerSprite == null) {
            playerSprite = PlaceholderSpriteFactory.sprite(OccupantShape.HUMANOID, new Color(0.3f, 0.85f, 1f, 1f));
        }
        return playerSprite;
    }

    /** Sheet pick for a rendered player, using its live combat pose; {@code null} without a base sheet. */
    private OccupantFacingFrame.Pick pickPlayerSheetFrameLive(PlayerView player, float cameraYawDeg) {
        SpriteSheetLayout.SpriteFrame combatPose = player != null && player.characterId != null
                ? combatPoses.frameFor(player.characterId)
                : null;
        return pickPlayerSheetFrame(player, cameraYawDeg, combatPose);
    }

    /** Sheet pick for a player with no combat pose. */
    static OccupantFacingFrame.Pick pickPlayerSheetFrame(PlayerView player, float cameraYawDeg) {
        return pickPlayerSheetFrame(player, cameraYawDeg, null);
    }

    /** Sheet pick for a player — a combat pose asset wins over the idle facing frame. */
    static OccupantFacingFrame.Pick pickPlayerSheetFrame(
            PlayerView player,
            float cameraYawDeg,
            SpriteSheetLayout.SpriteFrame combatPose) {
        // Without a base sheet a player gets no pick, even when a combat pose is active.
        if (player == null || player.baseSheetAssetId == null) return null;
        String combatPoseAsset = combatPose != null
                ? PlayerActivityAsset.assetFor(player, OccupantActivityKey.forCombatPose(combatPose))
                : null;
        return resolvePlayerSheetPick(true, combatPoseAsset, player.facing, cameraYawDeg);
    }

    /**
     * Player variant of the asset-based chooser: combat pose asset first, then the base sheet's
     * facing frame; {@code null} when there is neither.
     */
    static OccupantFacingFrame.Pick resolvePlayerSheetPick(
            boolean hasBaseSheet,
            String combatPoseAsset,
            Direction facing,
            float cameraYawDeg) {
        // Players never resolve a die or activity asset, only a combat pose or the base facing
        // frame.
        return resolveSheetPick(hasBaseSheet, null, combatPoseAsset, null, facing, cameraYawDeg);
    }

    /**
     * Region for a player decal: the pose when it is loaded, otherwise the idle base-sheet frame,
     * otherwise the static placeholder sprite.
     */
    private TextureRegion playerRegion(PlayerView player, OccupantFacingFrame.Pick pick, float cameraYawDeg) {
        // A pose whose texture is missing falls back to the idle base-sheet frame for the current
        // facing, and then to the placeholder.
        if (pick != null && pick.isPose()) {
            TextureRegion pose = poseRegion(pick.poseAssetId);
            if (pose != null) return pose;
            if (player != null && player.baseSheetAssetId != null) {
                OccupantFacingFrame.Pick idle = OccupantFacingFrame.pickBase(player.facing, cameraYawDeg);
                TextureRegion sheet = baseSheetRegion(player.baseSheetAssetId, idle.baseFrame, idle.mirrored);
                if (sheet != null) return sheet;
            }
            return new TextureRegion(playerSprite());
        }
        if (pick != null && pick.isBase() && player != null && player.baseSheetAssetId != null) {
            TextureRegion sheet = baseSheetRegion(player.baseSheetAssetId, pick.baseFrame, pick.mirrored);
            if (sheet != null) return sheet;
        }
        return new TextureRegion(playerSprite());
    }

    private void applyPlayerFacingFrame(PlayerSlot slot, float cameraYawDeg) {
        OccupantFacingFrame.Pick pick = pickPlayerSheetFrameLive(slot.player, cameraYawDeg);
        // An unchanged pick skips the texture upload.
        if (pick == null || pick.equals(slot.facingPick)) return;
        TextureRegion region = null;
        if (pick.isPose()) {
            region = poseRegion(pick.poseAssetId);
        } else if (pick.isBase()) {
            region = baseSheetRegion(slot.player.baseSheetAssetId, pick.baseFrame, pick.mirrored);
        }
        // facingPick is left unchanged so the same pick is retried on the next call.
        if (region == null) return; // assets not yet downloaded — keep current texture
        slot.decal.setTextureRegion(region);
        slot.facingPick = pick;
    }

    // ── Occupant frame pick ─────────────────────────────────────────────
    /**
     * Sheet pick for an occupant. Art version 3 resolves die / combat pose / activity assets; older
     * art uses the sprite-sheet frames, where a walk pick applies only when the occupant is neither
     * dead nor in a combat pose.
     */
    private OccupantFacingFrame.Pick pickSheetFrame(OccupantView occ, float cameraYawDeg) {
        // Art version 3 uses per-activity assets; every other version goes through the
        // sprite-sheet frames below.
        if (occ.artVersion == 3) {
            // The die asset is looked up only for corpses, so it outranks every other asset only
            // after death.
            String dieAsset = OccupantSpriteFrame.isCorpse(occ) ? OccupantActivityAsset.assetFor(occ, "die") : null;
            SpriteSheetLayout.SpriteFrame combatPose = combatPoses.frameFor(occ.instanceId);
            String combatPoseAsset = combatPose != null ? OccupantActivityAsset.assetFor(occ, OccupantActivityKey.forCombatPose(combatPose)) : null;
            String activityKey = occ.activity != null ? OccupantActivityKey.forNpcActivity(occ.activity) : null;
            String activityAsset = OccupantActivityAsset.assetFor(occ, activityKey);
            return resolveSheetPick(OccupantSpriteFrame.hasBaseSheet(occ), dieAsset, combatPoseAsset, activityAsset, occ.facing, cameraYawDeg);
        }
        SpriteSheetLayout.SpriteFrame base = OccupantSpriteFrame.frameFor(occ);
        if (base == null) return null;
        SpriteSheetLayout.SpriteFrame combatPose = combatPoses.frameFor(occ.instanceId);
        // Combat pose / corpse pause the walk animation.
        if (combatPose == null && base != SpriteSheetLayout.SpriteFrame.DEAD) {
            OccupantFacingFrame.Pick walk = moveAnims.walkPick(occ.instanceId, cameraYawDeg);
            if (walk != null) return walk;
            // Moving without a walk frame: fall back to the facing frame.
            if (moveAnims.get(occ.instanceId) != null && OccupantMoveAnim.hasWalkPose(occ)) {
                return OccupantFacingFrame.pick(occ.facing, cameraYawDeg);
            }
        }
        return resolveSheetPick(base, combatPose, OccupantActivityFrame.frameFor(occ), occ.facing, cameraYawDeg);
    }

    /**
     * Frame chooser for sprite-sheet art: any non-idle base frame wins, then the combat pose, then
     * the activity frame, then the idle facing frame.
     */
    static OccupantFacingFrame.Pick resolveSheetPick(
            SpriteSheetLayout.SpriteFrame base,
            SpriteSheetLayout.SpriteFrame combatPose,
            ActivitySheetLayout.ActivityFrame activity,
            Direction facing,
            float cameraYawDeg) {
        // Any base frame other than IDLE_FRONT, DEAD for example, overrides the combat pose and
        // activity. It is never mirrored.
        if (base != SpriteSheetLayout.SpriteFrame.IDLE_FRONT) return new OccupantFacingFrame.Pick(base, false);
        if (combatPose != null) return new OccupantFacingFrame.Pick(combatPose, false);
        if (activity != null) return new OccupantFacingFrame.Pick(activity);
        return OccupantFacingFrame.pick(facing, cameraYawDeg);
    }

    /**
     * Asset-based chooser: die asset first, then combat pose asset, then activity asset, then the
     * base sheet's facing frame; {@code null} when there is no base sheet.
     *
     * @param dieAsset        die asset id, or {@code null}
     * @param combatPoseAsset combat pose asset id, or {@code null}
     * @param activityAsset   activity asset id, or {@code null}
     */
    static OccupantFacingFrame.Pick resolveSheetPick(
            boolean hasBaseSheet,
            String dieAsset,
            String combatPoseAsset,
            String activityAsset,
            Direction facing,
            float cameraYawDeg) {
        if (dieAsset != null) return new OccupantFacingFrame.Pick(dieAsset);
        if (combatPoseAsset != null) return new OccupantFacingFrame.Pick(combatPoseAsset);
        if (activityAsset != null) return new OccupantFacingFrame.Pick(activityAsset);
        // Die, combat pose and activity assets are used even without a base sheet. Only the idle
        // facing frame needs one.
        if (!hasBaseSheet) return null;
        return OccupantFacingFrame.pickBase(facing, cameraYawDeg);
    }

    private void applyFacingFrame(OccupantSlot slot, float cameraYawDeg) {
        OccupantView occ = slot.editable.occ;
        OccupantFacingFrame.Pick pick = pickSheetFrame(occ, cameraYawDeg);
        if (pick == null || pick.equals(slot.facingPick)) return;
        TextureRegion region = pickedSheetRegion(occ, pick);
        // facingPick is left unchanged so the pick is retried once the texture loads.
        if (region == null) return; // assets not yet downloaded — keep current texture
        slot.decal.setTextureRegion(region);
        slot.facingPick = pick;
    }

    /**
     * Resolves the in-scene sprite for an occupant: the picked sheet frame when
     * {@code pick} is set and its sheet is loaded, else the first loaded still-art
     * asset from {@link #stillArtAssetIds}, else a colored placeholder shape cached
     * per kind/typeKey/shape.
     */
    private TextureRegion occupantRegion(OccupantView occ, OccupantFacingFrame.Pick pick) {
        // With no pick, sheet art is skipped entirely and resolution starts at still art.
        if (pick != null) {
            TextureRegion sheet = pickedSheetRegion(occ, pick);
            if (sheet != null) {
                return sheet;
            }
        }

        for (String id : stillArtAssetIds(occ)) {
            Texture art = assetTextures.get(id);
            if (art != null) {
                // This wraps the whole texture in a fresh region on every call. Unlike pose art,
                // still art is not cached as a region.
                return new TextureRegion(art);
            }
        }

        OccupantShape shape = PlaceholderSpriteFactory.shapeFor(occ);
        // A null typeKey maps to an empty segment, so null and "" share a cache entry. Shape is
        // part of the key because one kind and typeKey can resolve to different shapes.
        String key = occ.kind + "/" + (occ.typeKey != null ? occ.typeKey : "") + "/" + shape;

        Texture tex = occupantTextures.get(key);
        // These placeholder textures are created once per key and owned by occupantTextures, which
        // disposes them in dispose().
        if (tex == null) {
            tex = PlaceholderSpriteFactory.sprite(shape, occupantColor(occ));
            occupantTextures.put(key, tex);
        }

        return new TextureRegion(tex);
    }

    /**
     * The still-sprite asset ids for an occupant, in priority order: {@code assetId},
     * then {@code fallbackAssetId}. Blank entries are skipped; a null occupant
     * gives an empty list.
     */
    static List<String> stillArtAssetIds(OccupantView occ) {
        if (occ == null) return List.of();
        List<String> ids = new ArrayList<>(2);
        if (occ.assetId != null && !occ.assetId.isBlank()) ids.add(occ.assetId);
        if (occ.fallbackAssetId != null && !occ.fallbackAssetId.isBlank()) ids.add(occ.fallbackAssetId);
        return ids;
    }

    /**
     * Crops the sheet frame chosen by {@code pick}, or null when the chosen sheet's
     * texture isn't loaded; the caller then falls through to the still art.
     */
    private TextureRegion pickedSheetRegion(OccupantView occ, OccupantFacingFrame.Pick pick) {
        // Checked in this order: pose, activity, base. Anything else is treated as a facing-sheet
        // frame.
        if (pick.isPose()) {
            return poseRegion(pick.poseAssetId);
        }
        if (pick.isActivity()) {
            return activityRegion(occ.activitySheetAssetId, pick.activityFrame);
        }
        if (pick.isBase()) {
            return baseSheetRegion(occ.baseSheetAssetId, pick.baseFrame, pick.mirrored);
        }
        return sheetRegion(occ.sheetAssetId, pick.frame, pick.mirrored);
    }

    /** Full-image region for a pose asset, or null when it isn't loaded. */
    private TextureRegion poseRegion(String assetId) {
        Texture tex = assetTextures.get(assetId);
        if (tex == null) return null;
        // A region is cached only once the texture is loaded. Until then each call returns null
        // and nothing is stored.
        return poseRegions.computeIfAbsent(assetId, k -> new TextureRegion(tex));
    }

    private TextureRegion activityRegion(String assetId, ActivitySheetLayout.ActivityFrame frame) {
        Texture sheet = assetTextures.get(assetId);
        if (sheet == null) return null;

        TextureRegion[] regions = activityRegions.computeIfAbsent(
                assetId, k -> new TextureRegion[4]);
        TextureRegion region = regions[frame.index];
        if (region == null) {
            ActivitySheetLayout.CellBounds b = ActivitySheetLayout.cellBounds(
                    frame, sheet.getWidth(), sheet.getHeight(), cellBoundsOverrides.get(assetId));
            region = new TextureRegion(sheet, b.x, b.y, b.width, b.height);
            regions[frame.index] = region;
        }
        return region;
    }

    /**
     * The cached crop for one sheet cell, flipped horizontally when {@code mirror}.
     * Flipped regions use a separate cache ({@link #sheetRegionsMirrored}) so a flip
     * is computed once; a null crop is passed through untouched.
     */
    private TextureRegion sheetRegion(String assetId, SpriteSheetLayout.SpriteFrame frame, boolean mirror) {
        TextureRegion region = sheetRegion(assetId, frame);
        if (region == null || !mirror) return region;

        TextureRegion[] flipped = sheetRegionsMirrored.computeIfAbsent(
                assetId, k -> new TextureRegion[8]);
        TextureRegion mirroredRegion = flipped[frame.index];
        if (mirroredRegion == null) {
            // The copy shares the sheet texture. Flipping the copy leaves the cached unmirrored
            // region in sheetRegions untouched, and flip() mutates in place.
            mirroredRegion = new TextureRegion(region);
            mirroredRegion.flip(true, false);   // flip on x only
            flipped[frame.index] = mirroredRegion;
        }
        return mirroredRegion;
    }

    /**
     * The cached crop for one sheet cell, or null when the sheet isn't loaded.
     * The crop uses {@link SpriteSheetLayout#cellBounds} with the asset's bounds
     * override, if any.
     */
    private TextureRegion sheetRegion(String assetId, SpriteSheetLayout.SpriteFrame frame) {
        Texture sheet = assetTextures.get(assetId);
        if (sheet == null) return null;

        TextureRegion[] regions = sheetRegions.computeIfAbsent(
                assetId, k -> new TextureRegion[8]);
        TextureRegion region = regions[frame.index];
        if (region == null) {
            SpriteSheetLayout.CellBounds b = SpriteSheetLayout.cellBounds(
                    frame, sheet.getWidth(), sheet.getHeight(), cellBoundsOverrides.get(assetId));
            region = new TextureRegion(sheet, b.x, b.y, b.width, b.height);
            regions[frame.index] = region;
        }
        return region;
    }

    /**
     * The cached unmirrored crop for one base-sheet cell, or null when the sheet
     * isn't loaded.
     */
    private TextureRegion baseSheetRegion(String assetId, BaseSheetLayout.BaseFrame frame) {
        Texture sheet = assetTextures.get(assetId);
        if (sheet == null) return null;

        TextureRegion[] regions = baseSheetRegions.computeIfAbsent(
                assetId, k -> new TextureRegion[6]);
        TextureRegion region = regions[frame.index];
        if (region == null) {
            BaseSheetLayout.CellBounds b = BaseSheetLayout.cellBounds(
                    frame, sheet.getWidth(), sheet.getHeight(), cellBoundsOverrides.get(assetId));
            region = new TextureRegion(sheet, b.x, b.y, b.width, b.height);
            regions[frame.index] = region;
        }
        return region;
    }

    /**
     * The cached crop for one base-sheet cell, flipped horizontally when
     * {@code mirror}, as {@link #sheetRegion(String, SpriteSheetLayout.SpriteFrame, boolean)}
     * does for the facing sheet. Separate cache so a flip is computed once.
     */
    private TextureRegion baseSheetRegion(String assetId, BaseSheetLayout.BaseFrame frame, boolean mirror) {
        TextureRegion region = baseSheetRegion(assetId, frame);
        if (region == null || !mirror) return region;

        TextureRegion[] flipped = baseSheetRegionsMirrored.computeIfAbsent(
                assetId, k -> new TextureRegion[6]);
        TextureRegion mirroredRegion = flipped[frame.index];
        if (mirroredRegion == null) {
            // Copied for the same reason as the facing sheet: flip() would otherwise mutate the
            // cached unmirrored crop.
            mirroredRegion = new TextureRegion(region);
            mirroredRegion.flip(true, false);
            flipped[frame.index] = mirroredRegion;
        }
        return mirroredRegion;
    }

    /** Placeholder color from the occupant's kind and {@code typeKey} so the sprites read apart at a glance. */
    static Color occupantColor(OccupantView occ) {
        // Obscured occupants draw near-black
        if (occ.typeKey != null && occ.typeKey.startsWith("obscured:")) {
            return new Color(0.05f, 0.05f, 0.06f, 1f);
        }
        int hash = occ.typeKey != null ? occ.typeKey.hashCode() : 0;
        // Only the low 8 bits of the hash are used, so jitter spans -0.2 to +0.2 even for a
        // negative hash. For example 255 gives +0.2, 0 gives -0.2 (as does a null typeKey), and
        // 128 gives about +0.0008.
        float jitter = ((hash & 0xff) / 255f) * 0.4f - 0.2f;
        // The green channel is 0.4 plus jitter, so it lies between 0.2 and 0.6. The clamp only
        // guards the 0..1 range.
        if ("npc".equals(occ.kind))    return new Color(0.85f, clamp01(0.4f + jitter), 0.3f, 1f);
        // Players get one fixed color with no jitter, so every player placeholder looks the same
        // whatever its typeKey.
        if ("player".equals(occ.kind)) return new Color(0.75f, 0.82f, 1f, 1f);
        // Any kind other than npc or player lands here. Its green channel is 0.6 plus jitter, so
        // it lies between 0.4 and 0.8.
        return new Color(0.3f, clamp01(0.6f + jitter), 0.85f, 1f);
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ---------- door model ----------
    private static ExitView exitOn(RoomView rv, Direction side) {
        // This returns the first exit on that side, or null when the room has none there.
        for (ExitView ev : rv.exits) if (ev.side == side) return ev;
        return null;
    }

    // ---------- transform composition ----------
    private void setLeafTransform(DoorLeaf leaf) {
        // The current scene offsets are folded into the leaf's instance transform. Call this again
        // whenever the angle or offsets change.
        RoomNeighborhoodBuilder.composeLeafTransform(
            leaf.instance.transform,
            leaf.hingeX, leaf.hingeY, leaf.hingeZ,
            leaf.hingeAxis, leaf.currentAngle,
            offsetX, offsetZ);
    }

    // ---------- resize ----------
    @Override
    public void resize(int width, int height) {
        theme = UiTheme.forScreen(height);
        // Sidebar width, theme-scaled, clamped so the 3D viewport keeps its minimum
        // width on narrow windows.
        float sidebarW = theme.panelW();
        // This keeps the 3D viewport at least viewportMinW wide. For example, with width 1000,
        // panelW 320 and a minimum of 800, the sidebar shrinks to 200. With width 700 it drops to
        // 0 rather than going negative.
        if (width - sidebarW < theme.viewportMinW()) sidebarW = Math.max(0, width - theme.viewportMinW());
        int themePanelW = Math.round(sidebarW);
        // Fonts must be settled before the skin. ensureUiSkin compares font identity, so calling
        // it first would build the skin from the fonts that are about to be disposed.
        ensureFonts();
        // The skin is built from the fonts, so it must follow them.
        ensureUiSkin();
        // Passing true recenters the stage camera on the new size.
        uiStage.getViewport().update(width, height, true);
        if (hud != null) {
            hud.relayout(width, height, theme.scale);
            hud.clampSidebarWidth(width, themePanelW, theme.scale);
            // When a HUD layout exists, its permanent right width replaces the theme-derived
            // width. That width was clamped just above using the theme width.
            PANEL_W = Math.round(hud.permanentRightWidth(width));
        } else {
            PANEL_W = themePanelW;
        }
        // At least 1 so the perspective camera never gets a zero or negative width when the
        // sidebar fills the window.
        camera.viewportWidth = Math.max(1, width - PANEL_W);
        camera.viewportHeight = height;
        camera.update();
    }

    /**
     * Generates the body and title fonts from DejaVu Sans at the current theme
     * sizes. No-op when both fonts already exist at those sizes; otherwise the
     * old fonts are disposed and replaced.
     */
    private void ensureFonts() {
        int wantFontPx  = theme.fontPx();
        int wantTitlePx = theme.titleFontPx();
        // On the first call both fonts are null, so this falls through and builds them.
        if (font != null && titleFont != null
                && wantFontPx == fontPx && wantTitlePx == titleFontPx) return;

        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(
                Gdx.files.classpath("fonts/DejaVuSans.ttf"));
        // Both new fonts are generated before the old ones are disposed. The generator is released
        // right after, once both sizes are done.
        BitmapFont newFont      = UiFontFactory.generate(generator, wantFontPx);
        BitmapFont newTitleFont = UiFontFactory.generate(generator, wantTitlePx);
        generator.dispose();
        // The old fonts are freed only after their replacements exist. Callers must rebuild
        // anything holding the old fonts, as resize does with the skin.
        if (font != null) font.dispose();
        if (titleFont != null) titleFont.dispose();
        font = newFont;
        titleFont = newTitleFont;
        fontPx = wantFontPx;
        titleFontPx = wantTitlePx;
    }

    /**
     * Builds (or rebuilds) {@link #uiSkin} whenever the fonts it was built from
     * change, disposing the old skin first.
     */
    private void ensureUiSkin() {
        // This compares by identity, not by size. A rebuild happens only when ensureFonts has
        // swapped in new font objects.
        if (uiSkin != null && skinBodyFont == font && skinTitleFont == titleFont) return;
        if (uiSkin != null) uiSkin.dispose();
        uiSkin = UiSkinFactory.build(theme, font, titleFont);
        skinBodyFont = font;
        skinTitleFont = titleFont;
    }

    // ---------- dispose ----------
    @Override
    public void dispose() {
        // Close the last perf window and print the final summary.
        frameStats.sampleGcWindow();
        // The summary goes to standard output before any resource is torn down.
        System.out.println(frameStats.formatFinalSummary());
        // Stop watching templates before the client's state is torn down.
        if (templateWatcher != null) { templateWatcher.close(); templateWatcher = null; }
        // The stage is disposed before the skin its widgets were built from.
        if (uiStage != null) uiStage.dispose();
        if (uiSkin != null) uiSkin.dispose();
        if (mapPickBuffer != null) mapPickBuffer.dispose();

        if (roomModel != null) roomModel.dispose();
        // Each leaf owns its own model, separate from roomModel.
        for (DoorLeaf leaf : doorLeaves) leaf.model.dispose();
        doorLeaves.clear();

        if (modelBatch != null) modelBatch.dispose();
        if (decalBatch != null) decalBatch.dispose();

        // A null check is applied per entry, so null values in the map are tolerated.
        for (Texture t : occupantTextures.values()) {
            if (t != null) t.dispose();
        }
        occupantTextures.clear();
        for (Texture t : assetTextures.values()) { disposeTexture(t); }
        assetTextures.clear();
        sheetRegions.clear();   // crops only — their backing Textures die with assetTextures above
        sheetRegionsMirrored.clear();   // same: flipped views over the same backing Textures
        activityRegions.clear();   // same: crops over assetTextures' backing Textures
        baseSheetRegions.clear();   // same: crops over assetTextures' backing Textures
        baseSheetRegionsMirrored.clear();   // same: flipped views over the same backing Textures
        poseRegions.clear();   // same: full-image views over assetTextures' backing Textures
        // Overrides are cleared with the crop caches because they only shape those crops.
        cellBoundsOverrides.clear();   // not GL resources
        for (Texture t : skyboxTextures.values()) { disposeTexture(t); }
        skyboxTextures.clear();

        disposeTexture(sheetEditPreviewTexture);
        sheetEditPreviewTexture = null;

        if (hudBatch != null) hudBatch.dispose();
        if (shapes != null) shapes.dispose();
        if (font != null) font.dispose();
        if (titleFont != null) titleFont.dispose();
        // textures is final and initialized at construction, so this check never fails.
        if (textures != null) textures.dispose();
        // Don't persist the map in replay mode.
        if (replayDriver == null) autoMap.save(mapFile);
        // The HUD layout is saved in both live and replay modes, unlike the map.
        saveHudLayout();
        if (audioBus != null) audioBus.disposeAll();
        if (musicDirector != null) musicDirector.dispose();
        // The connection is closed last, after local state has been saved.
        if (connection != null) connection.close();
    }
}
