package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.SfxRecipes;
import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.character.MovementStyle;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.ChatMessage;
import com.syvofen.gm.common.protocol.CombatEvent;
import com.syvofen.gm.common.protocol.EffectsSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.OccupantShape;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PartyMember;
import com.syvofen.gm.common.protocol.PartySync;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.VitalsSync;
import com.syvofen.gm.common.world.Direction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphicalMudClient extends ApplicationAdapter {
    /** While set, chat cannot be opened. */
    boolean awaitingText;

    // ── Stats / effects / party ─────────────────────────────────────────
    private int playerHp, playerMaxHp, playerMana, playerMaxMana, playerMove, playerMaxMove;
    private boolean playerHpKnown;
    private long playerGold;
    /** Latest level / XP totals (see {@link VitalsSync}). */
    int playerLevel;
    private long playerXp, playerXpForNextLevel;
    private int playerHunger, playerMaxHunger;
    private int playerThirst, playerMaxThirst;
    private int playerFullness, playerMaxFullness, playerFullnessCap;
    private int playerDrunk, playerMaxDrunk;
    private boolean litTorch;
    /** Slug of the lit hold-slot item, if any. */
    private String litItemSlug;
    private Integer litItemRemainingHours;
    private String litItemName;
    /** Toggle states from the latest {@link VitalsSync}. */
    boolean playerSneaking;
    boolean playerRunning;
    boolean playerResting;
    List<PartyMember> partyMembers = new ArrayList<>();
    private final List<EffectChip> activeEffects = new ArrayList<>();

    /** Client-side copy of an {@link EffectsSync.EffectView}. */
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

    /** Level-up banner time to live, in seconds. */
    private float levelUpBannerTtl;
    private String levelUpBannerText = "";
    /** Combat pose overrides, keyed by occupant instance id or character id. */
    private final OccupantCombatPose combatPoses = new OccupantCombatPose();
    /** Walk animation state for occupants. */
    private final OccupantMoveAnim moveAnims = new OccupantMoveAnim();

    /** Scrolling chat log + the chat line being typed. */
    final ArrayDeque<ChatLine> chatLog = new ArrayDeque<>();

    private int chatRevision;

    boolean chatActive;
    final StringBuilder chatBuffer = new StringBuilder();
    ChatChannel chatChannel = ChatChannel.ROOM;

    /** Our own account name — used to phrase chat lines naturally. */
    String myName;

    ServerConnection connection;

    /** Client-side texture cache keyed by asset id. */
    final Map<String, Texture> assetTextures = new HashMap<>();

    private List<PlayerView> otherPlayers = Collections.emptyList();
    private final List<Nameplate> playerNameplates = new ArrayList<>();
    private final List<PlayerSlot> playerSlots = new ArrayList<>();
    private Texture playerSprite;

    private static final class Nameplate {
        final Vector3 pos;
        final String text;

        /** Extra offset set by the same-tile push-apart logic (0 when alone). */
        float stackNudge;

        /** Room the plate belongs to. */
        final String roomId;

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

    /** One occupant decal + nameplate. */
    private static final class OccupantSlot {
        final Decal decal;
        final Nameplate nameplate;
        final EditableOccupant editable;

        final String roomId;
        final int tileX;
        final int tileY;

        /** World-space X/Z before the same-tile push-apart nudge — kept so the nudge is idempotent. */
        final float baseWx;
        final float baseWz;

        /** Sheet pick currently uploaded to the decal — re-applied only when the pick changes. */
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

    /** One other-player decal + nameplate. */
    private static final class PlayerSlot {
        final Decal decal;
        final Nameplate nameplate;
        final PlayerView player;
        final String roomId;

        /** World-space X/Z before the same-tile push-apart nudge — kept so the nudge is idempotent. */
        final float baseWx;
        final float baseWz;

        /** Sheet pick currently uploaded to the decal — see {@link OccupantSlot#facingPick}. */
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

    static final class ChatLine {
        final String text;
        final ChatCategory category;
        final Color color;

        ChatLine(String text, ChatCategory category, Color color) {
            this.text = text;
            this.category = category;
            this.color = color;
        }
    }

    final Map<String, RoomView> worldRooms = new HashMap<>();
    private Direction facing = Direction.NORTH;
    private float offsetX;
    private float offsetZ;
    private InventorySync lastInventory;
    private AudioBus audioBus;
    private List<PlacedRoom> lastPlacements = Collections.emptyList();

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
            levelUpBannerTtl = 3.0f;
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
        while (chatLog.size() > 60) chatLog.removeFirst();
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

}
