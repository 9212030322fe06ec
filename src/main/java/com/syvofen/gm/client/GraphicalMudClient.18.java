package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.world.ItemKind;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The libGDX application for the client: the 3D room view fills the window except for a
 * PANEL_W-wide side panel, and the scene2d stage draws the dialogs and overlays on top.
 */
public class GraphicalMudClient extends ApplicationAdapter {
    /** Width of the side panel; the 3D view gets the rest of the window. */
    private int PANEL_W = 320;
    // UI sizing theme, scaled for a 768 px screen height by default.
    private UiTheme theme = UiTheme.forScreen(768);
    boolean isAdmin = false;    // enables the GM editing tools
    boolean awaitingText;       // a dialog's text input has the keyboard (blocks the hotbar keys)
    String notice = "";         // latest hint to show in the HUD
    private int playerMana;
    private int playerMove;
    private long playerGold;
    // Player condition gauges (hunger/thirst/fullness/drunk) shown on the character sheet.
    private int playerHunger, playerMaxHunger, playerThirst, playerMaxThirst;
    private int playerFullness, playerMaxFullness, playerFullnessCap, playerDrunk, playerMaxDrunk;

    // Ability hotbar: the slots the number keys cast.
    List<AbilityKitSync.AbilityView> abilityKit = new ArrayList<>();
    /**
     * An ability with no entry here counts as ready; castHotbarSlot treats a missing id as 0
     * seconds left.
     */
    final Map<String, Float> abilityCooldowns = new HashMap<>(); // abilityId -> seconds until ready

    /** Instance id of the occupant currently targeted for abilities (null = no target). */
    private String selectedTargetRef;

    boolean chatActive;         // keystrokes typed so far form a chat line

    private PerspectiveCamera camera;

    ServerConnection connection;
    private final Vector3 tmpProject = new Vector3();
    private final Vector3 tmpDir = new Vector3();
    private Stage uiStage;
    private Skin uiSkin;

    /** Full-screen viewer for the open raw stat sheet. */
    private RawSheetOverlay rawSheetOverlay;

    // Our current room as last reported by the server; the room-text form and character sheet read it.
    private RoomView currentRoom;
    String currentRoomId;
    String currentAreaSlug;
    RoomTextFormDialog roomTextFormDialog;
    private RoomTextFormOverlay roomTextFormOverlay;
    /** Bumped each time a new room-text form is shown so the overlay re-syncs once per dialog. */
    int roomTextFormOpenSeq;
    /** Keyboard cursor (index into the current lines array) for the list modals. */
    private int menuSelIndex;
    /** The occupant chosen for editing from the context menu. */
    private OccupantView occupantTarget;
    /** Owning room id of {@link #occupantTarget}. */
    private String occupantTargetRoom;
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
    /** Mob whose combat menu is open; {@link #handleCombatMenu} shows it until the player picks a row or hits Esc. */
    private EditableOccupant combatMenuTarget;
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
    /** Latest full inventory payload, so the overlay can open from cache. */
    private InventorySync lastInventory;
    /** Set when the inventory was toggled on with nothing cached, so the overlay opens once the data arrives. */
    private boolean awaitingInventoryOpen;
    /** Character sheet dialog model; non-null while the sheet is open. */
    CharacterSheetDialog characterSheetDialog;
    private CharacterSheetPanel characterSheetPanel;


    /**
     * A clickable occupant in the current room — pairs the wire view with its owning room, world position and
     * nameplate so picking can hit the sprite or the label.
     */
    private static final class EditableOccupant {
        /**
         * The constructor builds its own Vector3 from the coordinates, so the picking code can
         * reuse its temp vectors without touching stored positions.
         */
        final OccupantView occ; final String roomId; final Vector3 pos; final Nameplate nameplate;
        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ; this.roomId = roomId; this.pos = new Vector3(x, y, z); this.nameplate = nameplate;
        }
    }

    /**
     * Every occupant shown in the current room. Right-click picking and the corpse search both
     * walk this list.
     */
    private final List<EditableOccupant> editableOccupants = new ArrayList<>();

    /** HUD panel layout. */
    HudLayout hud;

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

    /** A mob's primary action. */
    enum MobAction { FIGHT, SHOP, TRAIN, QUEST, CONSIDER }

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

}
