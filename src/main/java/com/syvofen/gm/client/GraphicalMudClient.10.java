package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;
import com.syvofen.gm.common.protocol.AccountSync;
import com.syvofen.gm.common.protocol.AreaAtlasSync;
import com.syvofen.gm.common.protocol.AuthError;
import com.syvofen.gm.common.protocol.CharacterCreateError;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.ServerFlagsSync;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.UpdateRequired;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.RoomInflater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphicalMudClient extends ApplicationAdapter {
    private enum Phase {
        LAUNCH, LOGIN, SELECT, WORLD, DISCONNECTED
    }

    private Phase phase = Phase.WORLD;
    /** Enter the first character automatically once the character list arrives. */
    private boolean autoEnter;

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
    /** This account is an admin (from the account sync). */
    boolean isAdmin = false;
    /** This account is a guest (from the account sync). */
    boolean isGuest = false;

    /** The account name used for login and for remembered sessions. */
    String username;
    boolean loginSent;
    SessionStore sessions = new SessionStore();
    private final String env;
    /** Password to send with the next login/register. */
    String pendingPassword;
    /** True when the next auth attempt is a registration. */
    boolean registering;
    /** The session token sent in the current auth attempt, if it was a resume; dropped if rejected. */
    private String attemptToken;
    /** Character to enter automatically once characters are loaded. */
    private String resumeCharacter;
    /** Whether registration needs a captcha (from the server flags). */
    boolean captchaRequired = false;
    /** A captcha challenge has already been requested. */
    boolean captchaRequested;
    /** The captcha token and answer, carried to the register submit. */
    String pendingCaptchaToken;
    String pendingCaptchaAnswer;
    /** Password of the last auth attempt, restored for a captcha retry. */
    private String lastAuthPassword;
    private boolean resumePending;
    /** Session token from the last account sync. */
    private String sessionToken;
    private long sessionExpiresAt;
    /** This account's characters. */
    private List<CharacterSummary> characters = Collections.emptyList();
    /** Status message for the login and character-select screens. */
    String notice = "";
    /** Message shown when the server says this client is out of date. */
    private String updateRequiredMessage;
    /** The quest journal from the last quest sync, or null. */
    private QuestSync questJournal;
    /** The selected target, or null; cleared on room change. */
    private String selectedTargetRef;
    /** Occupant move animations. */
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();
    /** View-only slots for moving occupants that left the roster, by instance id. */
    private final Map<String, OccupantSlot> moveGhostSlots = new HashMap<>();
    String myName;
    ServerConnection connection;
    private String renderedRoomId;

    private static final class Nameplate {
        final Vector3 pos;
        final String text;
        float stackNudge;
        /** Room this plate's occupant belongs to. */
        final String roomId;
        /** True when the occupant is a quest giver. */
        final boolean questGiver;
        Nameplate(float x, float y, float z, String text, String roomId) {
            // questGiver defaults to false.
            this(x, y, z, text, roomId, false);
        }
        Nameplate(float x, float y, float z, String text, String roomId, boolean questGiver) {
            this.pos = new Vector3(x, y, z);
            this.text = text;
            this.roomId = roomId;
            this.questGiver = questGiver;
        }
    }

    /** An occupant with its room, position and nameplate. */
    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        final Vector3 pos;
        final Nameplate nameplate;
        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ; this.roomId = roomId; this.pos = new Vector3(x, y, z); this.nameplate = nameplate;
        }
    }

    private static final class OccupantSlot {
        final Decal decal;
        final Nameplate nameplate;
        final EditableOccupant editable;
        final String roomId;
        final int tileX, tileY;
        final float baseWx, baseWz;
        OccupantFacingFrame.Pick facingPick;
        OccupantSlot(Decal decal, Nameplate nameplate,
                     EditableOccupant editable, String roomId, int tileX, int tileY, float baseWx, float baseWz,
                     OccupantFacingFrame.Pick facingPick) {
            this.decal = decal; this.nameplate = nameplate; this.editable = editable; this.roomId = roomId;
            this.tileX = tileX; this.tileY = tileY; this.baseWx = baseWx; this.baseWz = baseWz;
            this.facingPick = facingPick;
        }
    }

    /** The current room's definition. */
    private RoomView currentRoom;
    /** Every room definition received, by id. */
    private final Map<String, RoomView> roomCache = new HashMap<>();

    /** Room definitions known to the client, by id. */
    final Map<String, RoomView> worldRooms = new HashMap<>();

    private boolean hasState;
    String currentRoomId;
    /** The area of the current room from the last room sync, or null; gates the song request. */
    String currentAreaSlug;
    /** Area presentation from the last room sync. */
    String currentAreaName, currentAreaResetMsg;
    int currentAreaScale;
    /** Global and per-area default art. */
    final DefaultArtCache defaultArtCache = new DefaultArtCache();
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();
    /** The default-art set the menu edits; falls back to GLOBAL when the current room has no area. */
    DefaultArtScope defaultArtScope = DefaultArtScope.GLOBAL;

    /** The player's tile position and facing. */
    private int tileX, tileY;
    private Direction facing = Direction.NORTH;
    /** Current room inflated. */
    private Room inflatedCurrent;
    /** Smoothed (rendered) position/facing, eased toward the targets. */
    private float renderX, renderZ, renderYaw;
    /** Position/facing the camera is heading to. */
    private float targetX, targetZ, targetYaw;
    /** Walk offset in world units on top of {@code tileX,tileY}. */
    private float offsetX, offsetZ;
    /** True after an exit was sent until the next room sync. */
    private boolean awaitingExit;
    /** Direction of the last blocked door; cleared on room sync. */
    private Direction lastBlockedDoorDir;

    private SettingsDialog settingsDialog;
    /** The goto browser, when open; null otherwise. */
    GotoBrowserModel gotoBrowser;

    /** The help browser, when open; null otherwise. */
    private HelpBrowserModel helpBrowser;

    /** Selected row in the current menu. */
    private int menuSelIndex;
    /** The loot panel, when open; null otherwise. */
    private CorpseSync lootPanel;

    /** Title of the open text menu, or null. */
    private String textMenuTitle;

    /** Inventory panel, when open; null when closed. */
    private InventorySync inventoryPanel;

    CharacterSheetDialog characterSheetDialog;
    private CharacterSheetPanel characterSheetPanel;
    SessionListSync accountPanel;
    String accountPanelError;
    boolean awaitingPasswordChange;

    final AutoMap autoMap = new AutoMap();
    /** Grid position of the current room on the auto-map. */
    private int curGX;
    private int curGY;
    private List<PlacedRoom> lastPlacements = Collections.emptyList();
    HudLayout hud;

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

        boolean previouslyFr = currentRoom != null && !currentRoom.clientCache;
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
            boolean nowFr = !def.clientCache;
            // The anchor moves only when the new room is client-cached; otherwise the grid
            // position stays as it was.
            if (!nowFr) {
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

}
