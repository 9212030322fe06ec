package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.CombatSfx;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.client.audio.SfxRecipes;
import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.CombatEvent;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.PresenceSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Desktop graphical client: draws occupants and other players as sprite Decals
 * with floating nameplates, and feeds chat and combat events into the HUD.
 */
public class GraphicalMudClient extends ApplicationAdapter {

    /** Side panel width in pixels: the 3D view is clipped to the screen area left of it. */
    private int PANEL_W = 320;

    // --- combat HUD state ---
    /**
     * Latest combat pose per combatant ref: ATTACK for the attacker of a round,
     * and the cue's pose for its defender.
     */
    private final OccupantCombatPose combatPoses = new OccupantCombatPose();
    /** Per-occupant slide animations, looked up by instance id. */
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();
    /** Slots of occupants still sliding away, drawn alongside the regular slots. */
    private final Map<String, OccupantSlot> moveGhostSlots = new HashMap<>();
    String myName; // this client's player name — reactivity keys off it

    /** Room-transition notices get the {@link ChatCategory#MOVEMENT} tint; every
     * other room-wide notice stays {@link ChatCategory#SYSTEM}. */
    private static final Pattern MOVEMENT_CUE_PATTERN =
            Pattern.compile(".+ (?:leaves to the|flees to the|arrives from the) \\S+\\.",
                    Pattern.CASE_INSENSITIVE);

    private PerspectiveCamera camera;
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
    private final List<OccupantSlot> occupantSlots = new ArrayList<>();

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

    /** Player decals keep their slot offsets; facing re-picks the sprite-sheet frame. */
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

    private BitmapFont font;
    private GlyphLayout layout;

    /** Known rooms by id. */
    final Map<String, RoomView> worldRooms = new HashMap<>();
    String currentRoomId;

    // ===== Positions =====
    private int tileX, tileY; // player's tile in the current room
    private Direction facing = Direction.NORTH;
    private float offsetX, offsetZ; // world offset added to placement coordinates
    private final List<EditableOccupant> editableOccupants = new ArrayList<>();

    /**
     * Replaced as a whole on each presence sync, never changed in place.
     */
    private List<PlayerView> otherPlayers = Collections.emptyList();
    private final List<Nameplate> playerNameplates = new ArrayList<>();
    private final List<PlayerSlot> playerSlots = new ArrayList<>();

    private AudioBus audioBus;
    private MusicDirector musicDirector;
    /**
     * Stays empty until set, so no nameplate is drawn or stacked before then.
     */
    private Set<String> visibleRoomIds = Collections.emptySet();

    private int playerHp;
    private int playerMaxHp;
    /**
     * Tells a known health of 0 apart from no health data yet.
     */
    private boolean playerHpKnown;
    private String targetName;
    private int targetHp;
    private int targetMaxHp;
    private float targetBarTtl;             // seconds until the target bar fades
    private String selectedTargetRef;
    String notice = "";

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
        float[] nudges = stackNameplateNudges(vCenterX, vTopY, vWidth, vHeight, vDistance, 2f);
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
                float wx = (pp.offsetX + live.tileX + 0.5f) * 1.0f + offsetX;
                float wz = -((pp.offsetY + live.tileY + 0.5f) * 1.0f) + offsetZ;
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
        float forward = Math.max(0.65f, height * 0.5f);
        // Example: with count 3 the lateral offsets are -0.35, 0 and 0.35. With height 1 the
        // forward push is 0.65, so slot 0 at yaw 0 gets (-0.35, -0.65).
        float lateral = count > 1 ? (slot - (count - 1) / 2f) * 0.35f : 0f;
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
            targetBarTtl = 6f;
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

}
