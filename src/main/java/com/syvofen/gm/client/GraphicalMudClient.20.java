package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.SfxRecipes;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Exit;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.RoomVisibility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The 3D first-person client. */
public class GraphicalMudClient extends ApplicationAdapter {

    /** Sidebar width for HUD drawing; {@link #updateCamera()} sets {@code viewportWidth = screen - PANEL_W}. */
    private int PANEL_W = 320;
    boolean isAdmin = false;

    /** Whether a text-entry prompt is active. */
    boolean awaitingText;
    /** Transient feedback line shown under the room view. */
    String notice = "";

    /** Ghost slots shown during a move, keyed by id. */
    private final Map<String, OccupantSlot> moveGhostSlots = new HashMap<>();

    /** True while the chat text box is active (chatting). */
    boolean chatActive;

    private PerspectiveCamera camera;
    ServerConnection connection;

    /** The combined room geometry of the current neighborhood. */
    private Model roomModel;
    private ModelInstance roomInstance;
    /** Door leaf models of the neighborhood; disposed on rebuild. */
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();
    /** Lava surfaces to animate. */
    private final List<AnimatedTexture> lavaSurfaces = new ArrayList<>();

    private DecalBatch decalBatch;
    /** Occupant nameplates, drawn in {@link #renderNameplates}. */
    private final List<Nameplate> nameplates = new ArrayList<>();
    private final Vector3 tmpProject = new Vector3();
    private final List<OccupantSlot> occupantSlots = new ArrayList<>();
    /** Nameplates of the player billboards. */
    private final List<Nameplate> playerNameplates = new ArrayList<>();
    /** Face-camera billboards for players. */
    private final List<PlayerSlot> playerSlots = new ArrayList<>();
    /** Frame timing counters shown by {@link #drawFrameStatsOverlay}. */
    private final FrameStats frameStats = new FrameStats();
    private SpriteBatch hudBatch;
    private ShapeRenderer shapes;
    private BitmapFont font;
    private GlyphLayout layout;
    private final Matrix4 hudProjection = new Matrix4();

    /** The room we're standing in (server is authoritative; this is its view). */
    private RoomView currentRoom;
    /** Every streamed room by id — the neighborhood builder walks these. */
    final Map<String, RoomView> worldRooms = new HashMap<>();
    /** True once room state has arrived. */
    private boolean hasState;
    /** Id of the room we're standing in. */
    String currentRoomId;
    /** Surface groups fed to the neighborhood builder. */
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();
    private Direction facing = Direction.NORTH;

    private Room inflatedCurrent;

    /** Camera position (world units) — where it physically is right now. */
    private float renderX, renderZ;
    /** Facing as an absolute compass angle (45° per step) — see {@link CameraOrbit}. */
    private float renderYaw;
    /** Where the camera is heading; it glides continuously toward these. */
    private float targetX, targetZ;
    private float targetYaw;

    /** How far the camera looks down from the horizon (degrees). */
    private float pitchDeg;

    /** World offset of the current room geometry. */
    private float offsetX, offsetZ;

    /** True while waiting for the server to answer an exit request. */
    private boolean awaitingExit;
    /** Seconds spent waiting for the current exit. */
    private float waitTimer;
    /** Direction of the last step blocked by a closed door; cleared by a step that goes through. */
    private Direction lastBlockedDoorDir;
    private float lastBlockedDoorDirAge;
    /** Aggressive mode: changes a mob's primary verb and the cursor. */
    private boolean aggressiveMode;
    /** The occupant currently under the cursor. */
    private EditableOccupant hoveredOccupant;
    /** True when {@link #hoveredOccupant} is a mob (drives the aggressive crosshair cursor). */
    private boolean hoveredIsMob;

    /** Verb hint for the hovered actionable occupant (null otherwise). */
    private String hoverVerbHint;

    /** An occupant with its room, world position and nameplate. */
    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        final Vector3 pos;
        final Nameplate nameplate;

        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ;
            this.roomId = roomId;
            // The position is stored as a new vector owned by this occupant.
            this.pos = new Vector3(x, y, z);
            this.nameplate = nameplate;
        }
    }

    private final List<EditableOccupant> editableOccupants = new ArrayList<>();

    /** Sector colors shared by the room builder and the automap, from {@link SectorPalette}. */
    final Map<String, Color> sectorColors = SectorPalette.colors();
    /** Builds the room geometry around the current room. */
    private final RoomNeighborhoodBuilder neighborhoodBuilder = new RoomNeighborhoodBuilder(sectorColors, textures);
    /** The auto-drawn top-down map. */
    final AutoMap autoMap = new AutoMap();
    private AudioBus audioBus;
    /** Off-screen buffer for map picking (lazily sized); null until first pick. */
    private FrameBuffer mapPickBuffer;
    /** Room under the cursor on the minimap (hover cue). */
    private String mapHoverRoomId;
    /**
     * NaN marks "no cursor seen yet", so the first hover check always picks.
     */
    private float mapHoverMx = Float.NaN;
    private float mapHoverMy = Float.NaN;
    /** Placements from the last {@link #rebuildNeighborhood}. */
    private List<PlacedRoom> lastPlacements = Collections.emptyList();

    /** Rooms the player can see from current position, recomputed on rebuild. */
    private Set<String> visibleRoomIds = Collections.emptySet();

    /** Draggable/resizable/hideable UI windows (chat, world map, hotbar, …) — see {@link HudLayout}. */
    HudLayout hud;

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
        camera.position.set(eye.x, 1.6f, eye.y);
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
            neighborhoodBuilder.build(worldRooms, currentRoomId, 5, 60, offsetX, offsetZ);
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
        f.setColor(0, 0, 0, 0.8f);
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

    private static final class Nameplate {
        final Vector3 pos;
        final String text;
        /** Extra vertical pixel offset for stacked plates, used when hit-testing. */
        float stackNudge;

        /** Room id used for visibility ({@link #visibleRoomIds}). */
        final String roomId;
        /** True for quest-giver mobs. */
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

    private static final class OccupantSlot {
        final Decal decal;
        final Nameplate nameplate;
        final EditableOccupant editable;
        final String roomId;
        final int tileX, tileY;
        /** Base world position of the slot. */
        final float baseWx, baseWz;
        /** Facing variant chosen for the billboard. */
        OccupantFacingFrame.Pick facingPick;

        OccupantSlot(Decal decal, Nameplate nameplate, EditableOccupant editable,
                     String roomId, int tileX, int tileY, float baseWx, float baseWz,
                     OccupantFacingFrame.Pick facingPick) {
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

    /** Another player drawn as a face-camera billboard. */
    private static final class PlayerSlot {
        final Decal decal;
        final Nameplate nameplate;
        final PlayerView player;
        final String roomId;
        final float baseWx, baseWz;
        /** Facing variant chosen for the billboard. */
        OccupantFacingFrame.Pick facingPick;

        PlayerSlot(Decal decal, Nameplate nameplate, PlayerView player, String roomId,
                   float baseWx, float baseWz, OccupantFacingFrame.Pick facingPick) {
            this.decal = decal;
            this.nameplate = nameplate;
            this.player = player;
            this.roomId = roomId;
            this.baseWx = baseWx;
            this.baseWz = baseWz;
            this.facingPick = facingPick;
        }
    }

}
