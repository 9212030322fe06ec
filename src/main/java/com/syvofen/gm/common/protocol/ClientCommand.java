package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.SheetEditOp;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.MovementStyle;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.world.ActivityScheduleEntry;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.PatrolRoute;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.List;

/**
 * Something the player asked to do, sent from the client to the server.
 * {@link #type} is one of the {@code TYPE_*} constants and decides which of
 * the other fields matter; the static factories fill in the right ones.
 */
public class ClientCommand {

    public static final String TYPE_HELLO = "HELLO";
    public static final String TYPE_TAKE_EXIT = "TAKE_EXIT";
    public static final String TYPE_LOGIN = "LOGIN";
    public static final String TYPE_REGISTER = "REGISTER";
    public static final String TYPE_RESUME = "RESUME";
    public static final String TYPE_LOGOUT = "LOGOUT";
    public static final String TYPE_CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String TYPE_LIST_SESSIONS = "LIST_SESSIONS";
    public static final String TYPE_REQUEST_CAPTCHA = "REQUEST_CAPTCHA";
    public static final String TYPE_REPORT = "REPORT";
    public static final String TYPE_CREATE_CHARACTER = "CREATE_CHARACTER";
    public static final String TYPE_SELECT_CHARACTER = "SELECT_CHARACTER";
    public static final String TYPE_GENERATE_ASSET = "GENERATE_ASSET";
    /** Batch-generate appearance assets from a description. */
    public static final String TYPE_GENERATE_APPEARANCE = "GENERATE_APPEARANCE";
    /** Generate the activity-pose sheets for one activity key. */
    public static final String TYPE_GENERATE_ACTIVITY_POSES = "GENERATE_ACTIVITY_POSES";
    public static final String TYPE_FETCH_ASSET = "FETCH_ASSET";
    /** Like TYPE_FETCH_ASSET, but asks for the asset at its original size. */
    public static final String TYPE_FETCH_ASSET_ORIGINAL = "FETCH_ASSET_ORIGINAL";
    public static final String TYPE_FETCH_SONG = "FETCH_SONG";
    public static final String TYPE_EDIT_ROOM = "EDIT_ROOM";
    public static final String TYPE_DIG = "DIG";
    public static final String TYPE_EDIT_OCCUPANT = "EDIT_OCCUPANT";
    /** Remove a persistent occupant from a room. */
    public static final String TYPE_DELETE_OCCUPANT = "DELETE_OCCUPANT";
    public static final String TYPE_EDIT_AREA = "EDIT_AREA";
    /** Apply a {@link SurfaceRecipe} to a tagged surface group of the area. */
    public static final String TYPE_EDIT_AREA_SURFACE_GROUP = "EDIT_AREA_SURFACE_GROUP";
    /** Rename a surface group tag from one tag id to another. */
    public static final String TYPE_RENAME_SURFACE_GROUP = "RENAME_SURFACE_GROUP";
    /** Load a mob occupant's detail for the mob dialog. Read-only,
     * unlike TYPE_EDIT_MOB. */
    public static final String TYPE_INSPECT_MOB = "INSPECT_MOB";
    /** Change which asset an occupant art field points at, or apply
     * sprite-sheet edits to it. */
    public static final String TYPE_EDIT_ASSET_IMAGE = "EDIT_ASSET_IMAGE";

    /** {@link #artField} selectors for what part of the occupant the command
     * changes. */
    public static final String ART_FIELD_ASSET_ID = "assetId";
    public static final String ART_FIELD_SHEET_ASSET_ID = "sheetAssetId";
    /**
     * Used together with activityKey, which names the activity whose sheet is meant.
     */
    public static final String ART_FIELD_ACTIVITY_SHEET_ASSET_ID = "activitySheetAssetId";
    /** Points at the base sprite-sheet asset of a mob. */
    public static final String ART_FIELD_BASE_SHEET_ASSET_ID = "baseSheetAssetId";

    /** {@link #artField} selector for the whole set of activity assets. */
    public static final String ART_FIELD_ACTIVITY_ASSETS = "activityAssets";
    /** Write the mob fields of an occupant, the way TYPE_EDIT_ROOM writes a
     * room's fields. */
    public static final String TYPE_EDIT_MOB = "EDIT_MOB";
    /** Add/remove one object to/from a mob's equipment. */
    public static final String TYPE_EDIT_MOB_GEAR = "EDIT_MOB_GEAR";

    /** Ask the server for the catalog of placeable object templates. */
    public static final String TYPE_LIST_OBJECT_TEMPLATES = "LIST_OBJECT_TEMPLATES";
    /** Store one texture template's recipe on the server. */
    public static final String TYPE_UPLOAD_TEXTURE_TEMPLATE = "UPLOAD_TEXTURE_TEMPLATE";
    /** Fetch one stored texture template's recipe back. */
    public static final String TYPE_FETCH_TEXTURE_TEMPLATE = "FETCH_TEXTURE_TEMPLATE";

    /** {@link #MOB_GEAR_OP_ADD} / {@link #MOB_GEAR_OP_REMOVE} — the op an
     * {@link #TYPE_EDIT_MOB_GEAR} command performs. */
    public static final String MOB_GEAR_OP_ADD = "add";
    /**
     * The gear ops and the MobProgram ops share the spelling "add". They travel in different
     * fields (mobGearOp, mobProgramOp), so the shared spelling cannot be confused on the wire.
     */
    public static final String MOB_GEAR_OP_REMOVE = "remove";

    /** {@link #mobProgramOp} values — which MobProgram append/revise/delete op
     * an {@link #TYPE_EDIT_MOB} command performs. */
    public static final String MOB_PROGRAM_OP_ADD = "add";
    public static final String MOB_PROGRAM_OP_UPDATE = "update";
    public static final String MOB_PROGRAM_OP_DELETE = "delete";

    public static final String TYPE_ATTACK = "ATTACK";
    public static final String TYPE_CONSIDER = "CONSIDER";
    public static final String TYPE_FLEE = "FLEE";
    public static final String TYPE_ASSIST = "ASSIST";
    public static final String TYPE_USE_ABILITY = "USE_ABILITY";
    public static final String TYPE_INTERACT = "INTERACT";
    public static final String TYPE_GET = "GET";
    public static final String TYPE_LOOT = "LOOT";
    public static final String TYPE_DROP = "DROP";
    public static final String TYPE_GIVE = "GIVE";
    public static final String TYPE_WEAR = "WEAR";
    public static final String TYPE_REMOVE = "REMOVE";
    public static final String TYPE_EAT = "EAT";
    public static final String TYPE_DRINK = "DRINK";
    public static final String TYPE_LIGHT_TORCH = "LIGHT_TORCH";
    public static final String TYPE_ADJUST_SKYBOX = "ADJUST_SKYBOX";
    public static final String TYPE_SHOP_LIST = "SHOP_LIST";
    public static final String TYPE_SHOP_BUY = "SHOP_BUY";
    public static final String TYPE_SHOP_SELL = "SHOP_SELL";
    public static final String TYPE_QUEST_LIST = "QUEST_LIST";
    public static final String TYPE_QUEST_ACCEPT = "QUEST_ACCEPT";
    public static final String TYPE_QUEST_TURN_IN = "QUEST_TURN_IN";
    public static final String TYPE_TRAIN_LIST = "TRAIN_LIST";
    public static final String TYPE_TRAIN_STAT = "TRAIN_STAT";
    public static final String TYPE_ADMIN = "ADMIN";
    public static final String TYPE_LINK_AI_KEY = "LINK_AI_KEY";
    /** Open or close a door on a wall of the room. */
    public static final String TYPE_TOGGLE_DOOR = "TOGGLE_DOOR";
    /** Inspect a keyword in the player's own inventory. */
    public static final String TYPE_LOOK = "LOOK";
    /** Ask for the carried-item list. */
    public static final String TYPE_INVENTORY = "INVENTORY";
    /** Recall the player to a saved room. */
    public static final String TYPE_RECALL = "RECALL";
    /** Read-only character stats. */
    public static final String TYPE_SCORE = "SCORE";
    /** Read-only character sheet. */
    public static final String TYPE_CHARACTER_SHEET = "CHARACTER_SHEET";
    /** Command summary. */
    public static final String TYPE_HELP = "HELP";
    /** Who is online. */
    public static final String TYPE_WHO = "WHO";
    /** Area map report. */
    public static final String TYPE_WHERE = "WHERE";
    /** Area and room browse. */
    public static final String TYPE_AREA_ATLAS = "AREA_ATLAS";
    /** Builder area/room browse. */
    public static final String TYPE_GOTO_BROWSE = "GOTO_BROWSE";
    /** Builder mob browse. */
    public static final String TYPE_MOB_BROWSE = "MOB_BROWSE";
    /** Builder player-character browse. */
    public static final String TYPE_PLAYER_BROWSE = "PLAYER_BROWSE";
    /** Toggle this session's away-from-keyboard flag. */
    public static final String TYPE_AFK = "AFK";
    /** Toggle this session's sneak (stealth) flag. */
    public static final String TYPE_SNEAK = "SNEAK";
    /** Set this character's movement style — see {@link com.syvofen.gm.common.character.MovementStyle}. */
    public static final String TYPE_MOVE_STYLE = "MOVE_STYLE";
    /** Start (or stop) resting in place. */
    public static final String TYPE_REST = "REST";
    /** A client-side diagnostic reported to the server. */
    public static final String TYPE_REPORT_CLIENT_ERROR = "REPORT_CLIENT_ERROR";
    /** The party command, with the action chosen by the verb field. */
    public static final String TYPE_PARTY = "PARTY";
    /** File a bug report. */
    public static final String TYPE_BUG_REPORT = "BUG_REPORT";
    /** Per-character ignore list. */
    public static final String TYPE_IGNORE = "IGNORE";
    /** Per-character friends list, with the action chosen by the verb field. */
    public static final String TYPE_FRIEND = "FRIEND";

    /** One of the {@code TYPE_*} constants. */
    public String type;

    /** Wire-protocol version the client speaks; sent in HELLO. */
    public int protocolVersion;

    /** Previously-issued session token to resume. */
    public String reconnectToken;

    /** @see #TYPE_TAKE_EXIT */
    public String roomId;
    /**
     * Holds Direction.name() of the exit, dig or door direction rather than the enum, so it is
     * decoded by name.
     */
    public String dir;
    /** Which of the stacked doors on a wall an exit or door toggle means;
     * -1 when unset. */
    public int offset = -1;
    /** @see #TYPE_MOVE_STYLE */
    public String movementStyle;

    /** @see #TYPE_LOGIN / TYPE_REGISTER */
    public String username;
    /** @see #TYPE_LOGIN */
    public boolean guest;
    /**
     * Shared by login, register and changePassword. For a password change it is the current
     * password, and newPassword holds the replacement.
     */
    public String password;
    public String newPassword;
    /** @see #TYPE_RESUME / TYPE_LOGOUT */
    public String token;
    public String deviceLabel;
    /** @see #TYPE_LOGOUT */
    public boolean everywhere;
    /** @see #TYPE_LOGOUT */
    public String sessionHandle;
    /** @see #TYPE_REGISTER */
    public String captchaToken;
    /**
     * Paired with captchaToken; register sets either both or neither.
     */
    public String captchaAnswer;

    /** @see #TYPE_CREATE_CHARACTER / TYPE_SELECT_CHARACTER */
    public String charName;
    public Race race;
    public CharClass charClass;
    public String characterId;

    /** @see #TYPE_GENERATE_ASSET */
    public String description;
    public String assetKind;
    /**
     * -1 means no tile. Factories that do not take a tile leave both coordinates at -1, never 0,
     * because 0 is a real tile.
     */
    public int tileX = -1;
    public int tileY = -1;
    public boolean areaScope;

    /** @see #TYPE_ADJUST_SKYBOX */
    public float skyRotationDeg;
    public float skyYShift;

    /** @see #TYPE_FETCH_ASSET */
    public String assetId;

    /** @see #TYPE_PLAYER_BROWSE */
    public boolean includeOffline;

    /** @see #TYPE_FETCH_SONG / TYPE_GOTO_BROWSE */
    public String areaSlug;

    /** @see #TYPE_EDIT_ROOM */
    public String roomName;
    public String roomDescription;
    public String roomSector;
    /**
     * Boxed types let a room edit leave width, length and shape as null. The pick-color,
     * rest-bonus and surface edits all leave them null.
     */
    public Integer roomWidth;
    public Integer roomLength;
    public Boolean roomShaped;
    /** @see #TYPE_EDIT_ROOM — the dialog's full editable lists. A single-field
     * edit (see {@link #editPickColor}) leaves these null. */
    public List<RoomLookAtView> roomExtraDescriptions;
    public List<String> roomAmbientSents;
    /** @see #TYPE_EDIT_ROOM */
    public String roomPickColor;
    /** @see #TYPE_EDIT_ROOM */
    public Double roomRestBonus;

    /** @see #TYPE_EDIT_AREA */
    public String areaName;
    public String areaResetMsg;
    public Integer areaScale;

    /** @see #TYPE_EDIT_AREA_SURFACE_GROUP */
    public String surfaceGroupTagId;
    public SurfaceRecipe surfaceGroupRecipe;

    /** @see #TYPE_RENAME_SURFACE_GROUP */
    public String surfaceGroupRenameFrom;
    public String surfaceGroupRenameTo;

    /** @see #TYPE_EDIT_ROOM */
    public SurfaceRecipe surface;
    /** @see #TYPE_EDIT_ROOM — which surface the edit targets. */
    public Surface surfaceTarget;
    /** @see #TYPE_EDIT_ROOM — tags the targeted surface; "" when no tag is
     * given. */
    public String surfaceTag;

    /** @see #TYPE_EDIT_OCCUPANT / TYPE_EDIT_ASSET_IMAGE */
    public String occupantRef;
    public String occupantLabel;
    public String regenerate;
    /** @see #TYPE_EDIT_OCCUPANT */
    public String ratio;
    /** @see #TYPE_EDIT_ASSET_IMAGE — one of the {@code ART_FIELD_*} constants. */
    public String artField;
    /** @see #ART_FIELD_ACTIVITY_SHEET_ASSET_ID */
    public String activityKey;
    /** @see #TYPE_EDIT_ASSET_IMAGE — ordered list of sheet edits. */
    public List<SheetEditOp> sheetEditOps;

    /** @see #TYPE_EDIT_MOB */
    public String mobKeywords;
    public String mobShortDescr;
    public String mobLongDescr;
    public String mobDescription;
    /** @see #TYPE_EDIT_MOB — the mob's dark-room look. */
    public String mobDarkAssetId;

    /** @see #TYPE_EDIT_MOB_GEAR */
    public String mobGearOp;
    /** @see #TYPE_EDIT_MOB_GEAR — -1 = unspecified. */
    public int mobGearWearLoc = -1;

    /** @see #TYPE_EDIT_MOB */
    public String mobRace;
    public String mobCharClass;
    public String mobRole;
    public String mobBossMultiplier;
    /**
     * Boxed so a mob edit can leave the level as null.
     */
    public Integer mobLevel;

    /** @see #TYPE_EDIT_MOB — {@link #MOB_PROGRAM_OP_ADD}/{@link #MOB_PROGRAM_OP_UPDATE}/
     * {@link #MOB_PROGRAM_OP_DELETE}. */
    public String mobProgramOp;
    /** @see #TYPE_EDIT_MOB */
    public int mobProgramIndex;
    public String mobProgramTrigger;
    public String mobProgramArgument;
    public String mobProgramScript;
    /** @see #TYPE_EDIT_MOB — the program count the client expects. */
    public int mobProgramExpectedCount;

    /** @see #TYPE_EDIT_MOB — the mob's appearance. */
    public MobAppearance mobAppearance;
    /** @see #TYPE_EDIT_MOB — asks the server to clear the mob's appearance;
     * separate from a null {@link #mobAppearance}. */
    public boolean mobClearAppearance;

    /** @see #TYPE_EDIT_MOB */
    public List<ActivityScheduleEntry> mobSchedule;
    /** @see #TYPE_EDIT_MOB */
    public PatrolRoute mobPatrolRoute;

    /** @see #TYPE_ATTACK / TYPE_CONSIDER / TYPE_INTERACT / TYPE_GET / TYPE_LOOT / TYPE_GIVE / TYPE_REPORT — a single-target reference. */
    public String targetRef;

    /** @see #TYPE_USE_ABILITY */
    public String abilityId;

    /** @see #TYPE_INTERACT / TYPE_PARTY / TYPE_FRIEND */
    public String verb;

    /** @see #TYPE_DROP / TYPE_GIVE / TYPE_WEAR / TYPE_REMOVE / TYPE_EAT / TYPE_DRINK — an object slug. */
    public String itemSlug;

    /** @see #TYPE_WEAR / TYPE_REMOVE */
    public EquipSlot equipSlot;

    /** @see #TYPE_GET */
    public boolean wear;

    /** @see #TYPE_QUEST_ACCEPT / TYPE_QUEST_TURN_IN */
    public String questSlug;

    /** @see #TYPE_TRAIN_STAT */
    public String attribute;

    /** @see #TYPE_REPORT / TYPE_ADMIN / TYPE_REPORT_CLIENT_ERROR / TYPE_BUG_REPORT — free text. */
    public String text;

    /** @see #TYPE_LOOK — a keyword like "inventory", or a backpack index like "2". */
    public String lookKeyword;

    /** @see #TYPE_LINK_AI_KEY — the code the player entered to link an AI key
     * to this account. */
    public String aiKey;

    /** @see #TYPE_REPORT_CLIENT_ERROR */
    public String errorKey;

    /** @see #TYPE_UPLOAD_TEXTURE_TEMPLATE / {@link #TYPE_FETCH_TEXTURE_TEMPLATE} —
     * the template key; {@code recipeJson} is the recipe being uploaded. */
    public String templateId;
    /**
     * Set only by uploadTextureTemplate; a fetch sends just templateId.
     */
    public String recipeJson;

    public static ClientCommand hello() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_HELLO;
        // Every HELLO carries version 1, including the reconnect form, which builds on this
        // method. Changing the wire format means changing this number in this one place.
        c.protocolVersion = 1;
        return c;
    }

    public static ClientCommand hello(String reconnectToken) {
        // Built on hello() so the version and type are set in one place; only the reconnect token
        // is added.
        ClientCommand c = hello();
        c.reconnectToken = reconnectToken;
        return c;
    }

    public static ClientCommand takeExit(String roomId, Direction dir) {
        // -1 leaves the door offset unset, matching the field default.
        return takeExit(roomId, dir, -1);
    }

    /** @param offset which stacked door on the wall; -1 when unset — see
     * {@link #offset}. */
    public static ClientCommand takeExit(String roomId, Direction dir, int offset) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_TAKE_EXIT;
        c.roomId = roomId;
        // The direction travels as its enum constant name. A null dir throws NullPointerException
        // here, before any command is built.
        c.dir = dir.name();
        c.offset = offset;
        return c;
    }

    public static ClientCommand login(String username) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOGIN;
        c.username = username;
        return c;
    }

    public static ClientCommand login(String username, String password, String deviceLabel) {
        // Builds on login(String) so type and username are set once, then adds the credentials.
        ClientCommand c = login(username);
        c.password = password;
        c.deviceLabel = deviceLabel;
        return c;
    }

    /** Log in as a guest. */
    public static ClientCommand guestLogin() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOGIN;
        // A guest login sets no username or password; the guest flag alone marks it.
        c.guest = true;
        return c;
    }

    public static ClientCommand register(String username, String password, String deviceLabel) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REGISTER;
        c.username = username;
        c.password = password;
        c.deviceLabel = deviceLabel;
        return c;
    }

    /** {@link #register(String, String, String)} plus the CAPTCHA answer. */
    public static ClientCommand register(String username, String password, String deviceLabel,
                                         String captchaToken, String captchaAnswer) {
        // Builds on the plain register form, then adds the CAPTCHA pair. The token and answer are
        // sent together.
        ClientCommand c = register(username, password, deviceLabel);
        c.captchaToken = captchaToken;
        c.captchaAnswer = captchaAnswer;
        return c;
    }

    /** Ask the server for a fresh CAPTCHA challenge. */
    public static ClientCommand requestCaptcha() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REQUEST_CAPTCHA;
        return c;
    }

    /** File a report against a player by name. */
    public static ClientCommand report(String reportedName, String reason) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REPORT;
        // The reported name goes in targetRef and the reason in text. Both fields are shared with
        // other commands, and type tells them apart.
        c.targetRef = reportedName;
        c.text = reason;
        return c;
    }

    public static ClientCommand resume(String token) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_RESUME;
        c.token = token;
        return c;
    }

    /** End the current session, or sign out everywhere. */
    public static ClientCommand logout(boolean everywhere) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOGOUT;
        // The three logout forms share TYPE_LOGOUT and differ only in which field is set. This one
        // sets everywhere and leaves token and sessionHandle null.
        c.everywhere = everywhere;
        return c;
    }

    /** Revoke one explicit session token. */
    public static ClientCommand logout(String token) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOGOUT;
        // Only the token is set here; everywhere stays false and sessionHandle stays null.
        c.token = token;
        return c;
    }

    public static ClientCommand changePassword(String password, String newPassword) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_CHANGE_PASSWORD;
        c.password = password;
        c.newPassword = newPassword;
        return c;
    }

    /** List the account's device sessions. */
    public static ClientCommand listSessions() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LIST_SESSIONS;
        return c;
    }

    /** Logout by session handle rather than token. */
    public static ClientCommand logoutHandle(String handle) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOGOUT;
        // Only sessionHandle is set; token stays null and everywhere stays false.
        c.sessionHandle = handle;
        return c;
    }

    public static ClientCommand createCharacter(String charName, Race race, CharClass charClass) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_CREATE_CHARACTER;
        c.charName = charName;
        c.race = race;
        c.charClass = charClass;
        return c;
    }

    public static ClientCommand selectCharacter(String characterId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_SELECT_CHARACTER;
        c.characterId = characterId;
        return c;
    }

    public static ClientCommand generateAsset(String roomId, String description, String kind,
                                              int tileX, int tileY) {
        // Defaults to a single-room asset: areaScope is false.
        return generateAsset(roomId, description, kind, tileX, tileY, false);
    }

    public static ClientCommand generateAsset(String roomId, String description, String kind,
                                              int tileX, int tileY, boolean areaScope) {
        // No aspect-ratio instruction: ratio stays null.
        return generateAsset(roomId, description, kind, tileX, tileY, areaScope, null);
    }

    /** Same, plus an aspect-ratio instruction for the generated asset. */
    public static ClientCommand generateAsset(String roomId, String description, String kind,
                                              int tileX, int tileY, boolean areaScope,
                                              String ratio) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GENERATE_ASSET;
        c.roomId = roomId;
        c.description = description;
        c.assetKind = kind;
        c.tileX = tileX;
        c.tileY = tileY;
        c.areaScope = areaScope;
        c.ratio = ratio;
        return c;
    }

    /** @see #TYPE_GENERATE_APPEARANCE */
    public static ClientCommand generateAppearance(String description) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GENERATE_APPEARANCE;
        c.description = description;
        return c;
    }

    /** @see #TYPE_GENERATE_ACTIVITY_POSES */
    public static ClientCommand generateActivityPoses(String activityKey) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GENERATE_ACTIVITY_POSES;
        c.activityKey = activityKey;
        return c;
    }

    public static ClientCommand adjustSkybox(String roomId, float rotationDeg, float yShift,
                                             boolean areaScope) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_ADJUST_SKYBOX;
        c.roomId = roomId;
        c.skyRotationDeg = rotationDeg;
        c.skyYShift = yShift;
        // areaScope is the same field generateAsset sets; here it scopes the skybox change.
        c.areaScope = areaScope;
        return c;
    }

    public static ClientCommand fetchAsset(String assetId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_FETCH_ASSET;
        c.assetId = assetId;
        return c;
    }

    /** See {@link #TYPE_FETCH_ASSET_ORIGINAL}. */
    public static ClientCommand fetchAssetOriginal(String assetId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_FETCH_ASSET_ORIGINAL;
        c.assetId = assetId;
        return c;
    }

    public static ClientCommand fetchSong(String areaSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_FETCH_SONG;
        c.areaSlug = areaSlug;
        return c;
    }

    /** Width, length and shape may be null. */
    public static ClientCommand editRoom(String roomId, String name, String description,
                                         String sector, Integer width, Integer length, Boolean shaped) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_ROOM;
        c.roomId = roomId;
        c.roomName = name;
        c.roomDescription = description;
        c.roomSector = sector;
        c.roomWidth = width;
        c.roomLength = length;
        c.roomShaped = shaped;
        return c;
    }

    public static ClientCommand editArea(String name, String resetMsg, Integer scale) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_AREA;
        c.areaName = name;
        c.areaResetMsg = resetMsg;
        c.areaScale = scale;
        return c;
    }

    /** Apply a recipe to a tagged surface group. */
    public static ClientCommand editAreaSurfaceGroup(String roomId, String tagId, SurfaceRecipe recipe) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_AREA_SURFACE_GROUP;
        c.roomId = roomId;
        c.surfaceGroupTagId = tagId;
        c.surfaceGroupRecipe = recipe;
        return c;
    }

    /** Rename a surface group tag from {@code fromTagId} to {@code toTagId}. */
    public static ClientCommand renameSurfaceGroup(String roomId, String fromTagId, String toTagId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_RENAME_SURFACE_GROUP;
        c.roomId = roomId;
        c.surfaceGroupRenameFrom = fromTagId;
        c.surfaceGroupRenameTo = toTagId;
        return c;
    }

    /** Push the full state of the room dialog. {@code lookAt} and
     * {@code ambient} are sent as full lists; null becomes an empty list. */
    public static ClientCommand editRoomForm(String roomId, String name, String description, String sector,
                                             java.util.List<RoomLookAtView> lookAt,
                                             java.util.List<String> ambient) {
        // Width, length and shape are passed as null, so the form edit never carries them. Use
        // editRoom directly to send those.
        ClientCommand c = editRoom(roomId, name, description, sector, null, null, null);
        // The form always sends non-null lists, and a null argument becomes an empty list.
        // Single-field edits leave both lists null, so null and empty mean different things here.
        // Each list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach the command.
        c.roomExtraDescriptions = lookAt != null ? new java.util.ArrayList<>(lookAt) : new java.util.ArrayList<>();
        c.roomAmbientSents = ambient != null ? new java.util.ArrayList<>(ambient) : new java.util.ArrayList<>();
        return c;
    }

    /** Edit only the room's pick color; the other room fields stay null.
     * A null color is sent as "". */
    public static ClientCommand editPickColor(String roomId, String pickColor) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_ROOM;
        c.roomId = roomId;
        // A null color becomes "" so this command still sets roomPickColor. Every other
        // TYPE_EDIT_ROOM factory leaves roomPickColor null, so a non-null value is what marks the
        // pick color as part of this edit. Sending null instead would make the command look like
        // it carries no color at all.
        c.roomPickColor = pickColor == null ? "" : pickColor;
        return c;
    }

    /** Edit only the room's rest bonus — see editPickColor. */
    public static ClientCommand editRestBonus(String roomId, double restBonus) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_ROOM;
        c.roomId = roomId;
        // Auto-boxed, so this factory always sends a non-null rest bonus. Other room edits leave
        // roomRestBonus null.
        c.roomRestBonus = restBonus;
        return c;
    }

    /** Rewrite all surfaces of the room. */
    public static ClientCommand editSurface(String roomId, SurfaceRecipe surface) {
        // Surface.ALL targets every surface with the same recipe.
        return editSurface(roomId, Surface.ALL, surface);
    }

    /** Rewrite the recipe of the target surface. */
    public static ClientCommand editSurface(String roomId, Surface target, SurfaceRecipe surface) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_ROOM;
        c.roomId = roomId;
        c.surfaceTarget = target;
        c.surface = surface;
        return c;
    }

    public static ClientCommand editSurfaceTag(String roomId, Surface target, String tagId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_ROOM;
        c.roomId = roomId;
        c.surfaceTarget = target;
        // A null tag becomes "", so a tag edit always sets surfaceTag, much like the pick-color
        // edit. The surface recipe stays null here, so a tag edit and a recipe edit are separate
        // TYPE_EDIT_ROOM commands that share surfaceTarget.
        c.surfaceTag = tagId == null ? "" : tagId;
        return c;
    }

    public static ClientCommand dig(String roomId, Direction dir) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_DIG;
        c.roomId = roomId;
        // Same encoding as takeExit: the enum constant name, and a null dir throws
        // NullPointerException.
        c.dir = dir.name();
        return c;
    }

    public static ClientCommand editOccupant(String roomId, String occupantRef, String label,
                                             int tileX, int tileY, String regenerate) {
        // No aspect-ratio instruction: ratio stays null.
        return editOccupant(roomId, occupantRef, label, tileX, tileY, regenerate, null);
    }

    /** @param ratio aspect-ratio instruction for the occupant's image. */
    public static ClientCommand editOccupant(String roomId, String occupantRef, String label,
                                             int tileX, int tileY, String regenerate,
                                             String ratio) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_OCCUPANT;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.occupantLabel = label;
        c.tileX = tileX;
        c.tileY = tileY;
        c.regenerate = regenerate;
        c.ratio = ratio;
        return c;
    }

    /** @see #TYPE_INSPECT_MOB */
    public static ClientCommand inspectMob(String roomId, String occupantRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_INSPECT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        return c;
    }

    /** @see #TYPE_EDIT_ASSET_IMAGE */
    public static ClientCommand editAssetImage(String roomId, String occupantRef,
                                               String assetId, String artField,
                                               String activityKey, java.util.List<SheetEditOp> ops) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_ASSET_IMAGE;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.assetId = assetId;
        c.artField = artField;
        c.activityKey = activityKey;
        c.sheetEditOps = ops;
        return c;
    }

    /** Write the mob fields of an occupant. */
    public static ClientCommand editMob(String roomId, String occupantRef,
                                        String keywords, String shortDescr, String longDescr,
                                        String description, String ratio,
                                        String race, String charClass, String role,
                                        String bossMultiplier, Integer level) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobKeywords = keywords;
        c.mobShortDescr = shortDescr;
        c.mobLongDescr = longDescr;
        c.mobDescription = description;
        // ratio is the same field editOccupant and generateAsset use.
        c.ratio = ratio;
        c.mobRace = race;
        c.mobCharClass = charClass;
        c.mobRole = role;
        c.mobBossMultiplier = bossMultiplier;
        c.mobLevel = level;
        return c;
    }

    /** Add/remove one object to/from a mob's equipment. */
    public static ClientCommand editMobGear(String roomId, String mobSlug, String op, String objSlug, int wearLoc) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB_GEAR;
        c.roomId = roomId;
        // The mob's slug travels in occupantRef and the object's slug in itemSlug, the fields the
        // other mob and item commands use.
        c.occupantRef = mobSlug;
        c.mobGearOp = op;
        c.itemSlug = objSlug;
        // Pass -1 for an unspecified wear location, as the field default does.
        c.mobGearWearLoc = wearLoc;
        return c;
    }

    public static ClientCommand listObjectTemplates(String roomId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LIST_OBJECT_TEMPLATES;
        c.roomId = roomId;
        return c;
    }

    public static ClientCommand uploadTextureTemplate(String templateId, String recipeJson) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_UPLOAD_TEXTURE_TEMPLATE;
        c.templateId = templateId;
        c.recipeJson = recipeJson;
        return c;
    }

    public static ClientCommand fetchTextureTemplate(String templateId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_FETCH_TEXTURE_TEMPLATE;
        c.templateId = templateId;
        return c;
    }

    /** Append one MobProgram. */
    public static ClientCommand editMobAddProgram(String roomId, String occupantRef,
                                                  String trigger, String argument,
                                                  String script, int expectedCount) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobProgramOp = MOB_PROGRAM_OP_ADD;
        c.mobProgramTrigger = trigger;
        c.mobProgramArgument = argument;
        c.mobProgramScript = script;
        // The client's expected program count travels with every program op: add, update and
        // delete all set it. mobProgramIndex keeps its default of 0 for an add, and 0 is also a
        // valid index, so only mobProgramOp tells the index apart.
        c.mobProgramExpectedCount = expectedCount;
        return c;
    }

    /** Revise one MobProgram. */
    public static ClientCommand editMobUpdateProgram(String roomId, String occupantRef, int index,
                                                     String trigger, String argument,
                                                     String script, int expectedCount) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobProgramOp = MOB_PROGRAM_OP_UPDATE;
        c.mobProgramIndex = index;
        c.mobProgramTrigger = trigger;
        c.mobProgramArgument = argument;
        c.mobProgramScript = script;
        c.mobProgramExpectedCount = expectedCount;
        return c;
    }

    /** Delete one MobProgram. */
    public static ClientCommand editMobDeleteProgram(String roomId, String occupantRef,
                                                     int index, int expectedCount) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobProgramOp = MOB_PROGRAM_OP_DELETE;
        c.mobProgramIndex = index;
        c.mobProgramExpectedCount = expectedCount;
        return c;
    }

    /** Set the mob's appearance. */
    public static ClientCommand editMobAppearance(String roomId, String occupantRef,
                                                  MobAppearance appearance) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        // Passing null gives the same mobAppearance as a command that never touches the
        // appearance. To clear it, use editMobClearAppearance.
        c.mobAppearance = appearance;
        return c;
    }

    /** Set the mob's dark-room look. */
    public static ClientCommand editMobDarkAssetId(String roomId, String occupantRef, String darkAssetId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobDarkAssetId = darkAssetId;
        return c;
    }

    /** Clear the mob's appearance — see {@link #mobClearAppearance}. */
    public static ClientCommand editMobClearAppearance(String roomId, String occupantRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        // The clear request is a separate flag, and mobAppearance stays null. This keeps "clear
        // the appearance" distinct from a command that carries no appearance change.
        c.mobClearAppearance = true;
        return c;
    }

    /** Set a mob's activity schedule. */
    public static ClientCommand editMobSchedule(String roomId, String occupantRef,
                                                java.util.List<ActivityScheduleEntry> schedule) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobSchedule = schedule;
        return c;
    }

    /** Set a mob's patrol route. */
    public static ClientCommand editMobPatrol(String roomId, String occupantRef, PatrolRoute route) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EDIT_MOB;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        c.mobPatrolRoute = route;
        return c;
    }

    public static ClientCommand deleteOccupant(String roomId, String occupantRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_DELETE_OCCUPANT;
        c.roomId = roomId;
        c.occupantRef = occupantRef;
        return c;
    }

    public static ClientCommand attack(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_ATTACK;
        c.targetRef = targetRef;
        return c;
    }

    public static ClientCommand consider(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_CONSIDER;
        c.targetRef = targetRef;
        return c;
    }

    public static ClientCommand interact(String targetRef, String verb) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_INTERACT;
        c.targetRef = targetRef;
        c.verb = verb;
        return c;
    }

    public static ClientCommand get(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GET;
        c.targetRef = targetRef;
        return c;
    }

    /** Get something and wear it in one step. */
    public static ClientCommand getAndWear(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GET;
        c.targetRef = targetRef;
        // The same TYPE_GET as get(); only the wear flag differs.
        c.wear = true;
        return c;
    }

    /** @param corpseRef the corpse to loot from */
    public static ClientCommand loot(String corpseRef, String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOOT;
        // The corpse goes in targetRef and the item to take in itemSlug.
        c.targetRef = corpseRef;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand drop(String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_DROP;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand give(String itemSlug, String recipientName) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GIVE;
        c.itemSlug = itemSlug;
        // The recipient goes in targetRef and the item in itemSlug.
        c.targetRef = recipientName;
        return c;
    }

    public static ClientCommand wear(String itemSlug) {
        // A null slot leaves equipSlot unset, unlike wield and hold, which name one.
        return wear(itemSlug, null);
    }

    public static ClientCommand wear(String itemSlug, EquipSlot slot) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_WEAR;
        c.itemSlug = itemSlug;
        c.equipSlot = slot;
        return c;
    }

    /** Wield a weapon — the wear path with the wield slot. */
    public static ClientCommand wield(String itemSlug) {
        return wear(itemSlug, EquipSlot.WIELD);
    }

    /** Hold an item — the wear path with the hold slot. */
    public static ClientCommand hold(String itemSlug) {
        return wear(itemSlug, EquipSlot.HOLD);
    }

    public static ClientCommand remove(EquipSlot slot) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REMOVE;
        // Removes by slot, so itemSlug stays null. remove(String) sets the slug instead and leaves
        // the slot null.
        c.equipSlot = slot;
        return c;
    }

    /** @param itemSlug the equipped item bearing this slug. */
    public static ClientCommand remove(String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REMOVE;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand eat(String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_EAT;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand drink(String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_DRINK;
        c.itemSlug = itemSlug;
        return c;
    }

    /** Drink from a fixture by reference; the carried-item form is
     * {@link #drink(String)} on the same TYPE_DRINK. */
    public static ClientCommand drinkFixture(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_DRINK;
        // Same TYPE_DRINK as drink(String), but only targetRef is set, so itemSlug stays null.
        c.targetRef = targetRef;
        return c;
    }

    /** @param targetRef the shopkeeper */
    public static ClientCommand shopList(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_SHOP_LIST;
        c.targetRef = targetRef;
        return c;
    }

    public static ClientCommand shopBuy(String targetRef, String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_SHOP_BUY;
        c.targetRef = targetRef;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand shopSell(String targetRef, String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_SHOP_SELL;
        c.targetRef = targetRef;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand questList(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_QUEST_LIST;
        c.targetRef = targetRef;
        return c;
    }

    public static ClientCommand questAccept(String targetRef, String questSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_QUEST_ACCEPT;
        c.targetRef = targetRef;
        c.questSlug = questSlug;
        return c;
    }

    public static ClientCommand questTurnIn(String targetRef, String questSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_QUEST_TURN_IN;
        c.targetRef = targetRef;
        c.questSlug = questSlug;
        return c;
    }

    public static ClientCommand trainList(String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_TRAIN_LIST;
        c.targetRef = targetRef;
        return c;
    }

    public static ClientCommand trainStat(String targetRef, String attribute) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_TRAIN_STAT;
        c.targetRef = targetRef;
        c.attribute = attribute;
        return c;
    }

    public static ClientCommand lightTorch(String itemSlug) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LIGHT_TORCH;
        c.itemSlug = itemSlug;
        return c;
    }

    public static ClientCommand flee() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_FLEE;
        return c;
    }

    /** Assist the named ally. */
    public static ClientCommand assist(String targetName) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_ASSIST;
        c.targetRef = targetName;
        return c;
    }

    public static ClientCommand useAbility(String abilityId, String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_USE_ABILITY;
        c.abilityId = abilityId;
        c.targetRef = targetRef;
        return c;
    }

    public static ClientCommand admin(String text) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_ADMIN;
        c.text = text;
        return c;
    }

    /** Link an AI key to this account — see TYPE_LINK_AI_KEY. */
    public static ClientCommand linkAiKey(String aiKey) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LINK_AI_KEY;
        c.aiKey = aiKey;
        return c;
    }

    /** @param offset which stacked door on the wall — see {@link #offset}. */
    public static ClientCommand toggleDoor(String roomId, Direction dir, int offset) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_TOGGLE_DOOR;
        c.roomId = roomId;
        // The enum constant name, as in takeExit. A null dir throws NullPointerException.
        c.dir = dir.name();
        c.offset = offset;
        return c;
    }

    /** Inspect a keyword in the player's own inventory, such as "inventory"
     * or a backpack index ("2"). */
    public static ClientCommand look(String keyword) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_LOOK;
        c.lookKeyword = keyword;
        return c;
    }

    /** Ask for the carried-item list. */
    public static ClientCommand inventory() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_INVENTORY;
        return c;
    }

    /** See {@link #TYPE_RECALL}. */
    public static ClientCommand recall() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_RECALL;
        return c;
    }

    public static ClientCommand score() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_SCORE;
        return c;
    }

    public static ClientCommand characterSheet() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_CHARACTER_SHEET;
        return c;
    }

    public static ClientCommand help() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_HELP;
        return c;
    }

    public static ClientCommand who() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_WHO;
        return c;
    }

    public static ClientCommand where() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_WHERE;
        return c;
    }

    /** See {@link #TYPE_AREA_ATLAS}. */
    public static ClientCommand areaAtlas() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_AREA_ATLAS;
        return c;
    }

    /** Browse from the world root. */
    public static ClientCommand gotoBrowse() {
        // Both nulls mean no starting area or room.
        return gotoBrowse(null, null);
    }

    /** Browse starting at the given area and room. */
    public static ClientCommand gotoBrowse(String areaSlug, String roomId) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_GOTO_BROWSE;
        c.areaSlug = areaSlug;
        c.roomId = roomId;
        return c;
    }

    public static ClientCommand mobBrowse() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_MOB_BROWSE;
        return c;
    }

    /** Online players only. */
    public static ClientCommand playerBrowse() {
        // false limits the list to players with a live session.
        return playerBrowse(false);
    }

    /** @param includeOffline true to include players without a live session. */
    public static ClientCommand playerBrowse(boolean includeOffline) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_PLAYER_BROWSE;
        c.includeOffline = includeOffline;
        return c;
    }

    /** Toggle whether you're marked AFK. */
    public static ClientCommand afk() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_AFK;
        return c;
    }

    /** Toggle sneak. */
    public static ClientCommand sneak() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_SNEAK;
        return c;
    }

    /** Set the character's movement style ({@link #TYPE_MOVE_STYLE}). */
    public static ClientCommand movementStyle(MovementStyle movementStyle) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_MOVE_STYLE;
        // Sent as the enum constant name, not the enum itself. A null style throws
        // NullPointerException.
        c.movementStyle = movementStyle.name();
        return c;
    }

    /** Rest in place. */
    public static ClientCommand rest() {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REST;
        return c;
    }

    /**
     * Report a client-side diagnostic to the server.
     *
     * @param errorKey  key identifying the kind of error.
     * @param message   the diagnostic text.
     */
    public static ClientCommand reportClientError(String errorKey, String message) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_REPORT_CLIENT_ERROR;
        c.errorKey = errorKey;
        // The message goes in text, the same field that report, admin and bugReport use.
        c.text = message;
        return c;
    }

    /** File a bug report with the player's description. */
    public static ClientCommand bugReport(String description) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_BUG_REPORT;
        c.text = description;
        return c;
    }

    /** `ignore <name|list>`. */
    public static ClientCommand ignore(String targetName) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_IGNORE;
        // targetRef carries either a player name or the word "list", per the command syntax above.
        c.targetRef = targetName;
        return c;
    }

    /**
     * The party command.
     * @param verb      the party action
     * @param targetRef the target's name, if the action has one
     */
    public static ClientCommand party(String verb, String targetRef) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_PARTY;
        c.verb = verb;
        c.targetRef = targetRef;
        return c;
    }

    /** The friend command; `targetName` carries the name the verb acts on. */
    public static ClientCommand friend(String verb, String targetName) {
        ClientCommand c = new ClientCommand();
        c.type = TYPE_FRIEND;
        c.verb = verb;
        // The name the verb acts on travels in targetRef, as in party.
        c.targetRef = targetName;
        return c;
    }
}
