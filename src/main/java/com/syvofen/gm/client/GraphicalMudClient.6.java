package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.character.Sustenance;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.PartyMember;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomExits;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Room;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the client application. It holds the session, login, vitals, party, chat and quest state
 * received for the local player, and each frame it syncs one scene2d panel per HUD window from
 * that state.
 */
public class GraphicalMudClient extends ApplicationAdapter {
    /** Width reserved on the right edge for the HUD side panel; re-derived in {@link #refreshRightPanelReserve}. */
    private int PANEL_W = 320;

    /** The screen-scale theme: padding, bar heights and row/gap metrics read by the HUD panels. */
    private UiTheme theme = UiTheme.forScreen(768.0F);

    /** Body-text color used while the current room is dark -- darker than the themed {@code BODY_TEXT}. */
    private static final Color DARK_BODY_TEXT = new Color(0.30f, 0.30f, 0.34f, 1f);

    private final String endpoint;

    /** Which full-screen surface is showing. {@code WORLD} = the in-game view + HUD. */
    private enum Phase { LAUNCH, LOGIN, SELECT, WORLD, DISCONNECTED }

    /** Starts in the live world. */
    private Phase phase = Phase.WORLD;
    private boolean recallEnabled = false;
    String username;
    boolean loginSent;
    /** Saved sessions; used to resume or remove them. */
    SessionStore sessions = new SessionStore();
    /** The session token for the in-flight login attempt. */
    private String attemptToken;
    /** Character name being resumed. */
    private String resumeCharacter;
    /** Set when a resume was requested while the connection was not open, so the resume can be sent
     *  once it connects. */
    private boolean resumePending;

    /** Elapsed seconds, used to drive the low-HP flash. */
    private float vitalsClock;

    /** Status notice shown at the bottom of the controls panel; empty = none. */
    String notice = "";

    private int playerHp;
    private int playerMaxHp;
    /** Spell-resource pool (0 max = no MP bar). */
    private int playerMana;
    private int playerMaxMana;
    /** Movement-energy pool -- the ST bar. */
    private int playerMove;
    private int playerMaxMove;
    /** True once we have received the first vitals update for this session. */
    private boolean playerHpKnown;
    private long playerGold;
    /** The local player's level. */
    int playerLevel;
    /** The local player's current XP -- feeds the XP bar (see {@link #buildVitalsBars}). */
    private long playerXp;
    /** XP required to reach the next level -- the ceiling of the XP bar. */
    private long playerXpForNextLevel;
    /** Survival meters plus the fullness cap. */
    private int playerHunger;
    private int playerMaxHunger;
    private int playerThirst;
    private int playerMaxThirst;
    private int playerFullness;
    private int playerMaxFullness;
    private int playerFullnessCap;
    /** Whether a torch is lit -- drives the torch HUD label and the [Z] hint. */
    private boolean litTorch;
    /** Remaining burn time of the lit item in in-game hours, or {@code null}. */
    private Integer litItemRemainingHours;
    /** Stance flags shown on the vitals panel. */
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
    private float targetBarTtl;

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
    /** The abilities shown on the hotbar. */
    List<AbilityKitSync.AbilityView> abilityKit = new ArrayList<>();
    /** ability id -> seconds of cooldown remaining, decremented locally each frame and pruned at 0. */
    final Map<String, Float> abilityCooldowns = new HashMap<>();
    /** The local player's quest journal, shown in the quest journal HUD window. */
    private QuestSync questJournal;
    /** Transient level-up banner -- counts down to 0 and is shown while positive. */
    private float levelUpBannerTtl;
    private String levelUpBannerText = "";
    /** Transient quest-update toast. Same display shape as the level-up banner. */
    private float questToastTtl;
    private String questToastText = "";

    /** Chat history; lines are filtered by {@link #chatCategoriesVisible} when drawn. */
    final ArrayDeque<ChatLine> chatLog = new ArrayDeque<>();
    /** Bumped when the chat panel needs to re-paint. */
    private int chatRevision;
    /** true while the chat prompt is open */
    boolean chatActive;
    /** the in-progress chat message */
    final StringBuilder chatBuffer = new StringBuilder();
    /** which channel the chat message will go out on; defaults to ROOM. */
    ChatChannel chatChannel = ChatChannel.ROOM;
    /** which category tabs are currently visible.  the default set is every category; toggling a tab
     *  removes/adds it from this set.  hidden lines stay in {@link #chatLog}, so toggling back on
     *  shows them again. */
    final EnumSet<ChatCategory> chatCategoriesVisible = EnumSet.allOf(ChatCategory.class);
    /** user-driven scroll in lines, with 0 pinned to the newest line; clamped against the current
     *  filtered line count. */
    private int chatScrollOffset;

    private PerspectiveCamera camera;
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

    private Stage uiStage;
    /** Scene2D {@link Skin} shared by the HUD panels. */
    private com.badlogic.gdx.scenes.scene2d.ui.Skin uiSkin;
    /** Scene2D adapters, one per HUD window kind. */
    private RoomDescPanel roomDescPanel;
    private ControlsPanel controlsPanel;
    private VitalsHudPanel vitalsPanel;
    private PartyHudPanel partyPanel;
    private ChatHudPanel chatPanel;
    private HotbarHudPanel hotbarPanel;
    private QuestJournalHudPanel questJournalPanel;
    private CompassHudPanel compassPanel;
    private FlatCompassHudPanel flatCompassPanel;
    private SidebarBackdrop sidebarBackdrop;
    private HudOverlayLabels hudOverlayLabels;
    private EdgeDockOverlay edgeDockOverlay;

    /** The edge-docked HUD windows currently revealed by the cursor. Recomputed by
     *  {@link #updateEdgeDockReveal}. */
    private Set<String> edgeDockRevealed = Collections.emptySet();
    /** Screen-space ortho projection for the HUD pass; refreshed each frame to the screen size. */
    private final Matrix4 hudProjection = new Matrix4();
    /** Server-driven current-room snapshot. Drives the room name, description text and exits line. */
    private RoomView currentRoom;
    /** Whether state has been received; gates the compass exits together with {@code settled()}. */
    private boolean hasState;
    /** Id of the room the player is in; party members elsewhere are drawn dimmed. */
    String currentRoomId;
    /** Local {@link Room} for {@link #currentRoom}; the compass reads the exits from here. */
    private Room inflatedCurrent;
    /** Camera yaw used to orient the compasses. */
    private float renderYaw;

    private boolean aggressiveMode;

    /** The customizable HUD layout: per-window rects. */
    HudLayout hud;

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
        hintLines.add("[Q] aggressive mode  [C] consider  [F] flee");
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

    /** The bars of the vitals window plus the Y of the effect-chip row. */
    private record VitalsLayout(List<BarRow> bars, float effectsRowY) {}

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
        scrollChat(Math.round(-amountY) * 3);
        return true;
    }

}
