package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.WearVerb;
import com.syvofen.gm.common.protocol.CharacterSheetSync;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphicalMudClient extends ApplicationAdapter {

    // Width of the side panel; the 3D view gets the rest of the screen.
    private int PANEL_W = 320;
    private UiTheme theme = UiTheme.forScreen(768f);
    /** Server advertised char budget for the appearance prompt. */
    int aiPlayerArtMaxChars;

    boolean isAdmin = false;
    private List<CharacterSummary> characters = Collections.emptyList();
    String notice = "";
    private boolean litTorch;
    private String litItemSlug;
    private Integer litItemRemainingHours;
    String myName;

    private PerspectiveCamera camera;
    ServerConnection connection;
    final Map<String, Texture> assetTextures = new HashMap<>();
    final Map<String, CellBoundsOverride> cellBoundsOverrides = new HashMap<>();
    private final Vector3 tmpProject = new Vector3();
    private final Vector3 tmpDir = new Vector3();
    private List<PlayerView> otherPlayers = Collections.emptyList();
    private Stage uiStage;
    private Skin uiSkin;
    private AppearanceOverlay appearanceOverlay;
    private BitmapFont font;
    private BitmapFont titleFont;
    String currentRoomId;
    private boolean texMode;

    private int menuSelIndex = 0;            // generic 0-based cursor
    private OccupantView occupantTarget;
    private String occupantTargetRoom;
    /** Mob whose combat menu is open. */
    private EditableOccupant combatMenuTarget;
    private EditableOccupant interactMenuTarget;
    private ShopListSync shopPanel;
    private TrainListSync trainPanel;
    private CorpseSync lootPanel;
    private QuestOfferSync questPanel;
    private InventorySync inventoryPanel;
    private String giveItemSlug;
    private String giveItemName;
    CharacterSheetDialog characterSheetDialog;
    // Account panel: the live sessions of the signed-in account, with a
    // Logout action per row.
    SessionListSync accountPanel;
    private boolean awaitingAccountOpen; // we asked the server, no reply yet
    // Transient error from the last logout attempt — surfaced in the panel
    // so a dead/invalid handle doesn't fail silently.
    String accountPanelError;

    AppearancePanel.Phase appearancePhase;
    String appearanceDescription;
    String appearanceNote;
    String appearanceAssetId;
    String appearanceKind;
    boolean appearanceAwaiting;
    String adminPickerTitle;
    // Aggressive mode: while on, left-click attacks.
    private boolean aggressiveMode;

    // ------------------------------------------------------------------
    // Editable-occupant snapshots
    // ------------------------------------------------------------------

    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        final Vector3 pos;
        final Nameplate nameplate;
        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ;
            this.roomId = roomId;
            // pos is a new Vector3 built from the given coordinates, owned by this snapshot.
            this.pos = new Vector3(x, y, z);
            this.nameplate = nameplate;
        }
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


    // ------------------------------------------------------------------
    // Interactable objects (fixtures). {@link #primaryActionFor} is used by
    // both the click handler and the hover label so they always agree.
    // ------------------------------------------------------------------

    /** The single action available for an object, most valuable first.
     *  Mirrors the buckets of {@link #interactMenuLines} but returns
     *  one, so a click can act without opening a menu. */
    enum FixtureAction { INTERACT, DRINK, GET, LOOT, LOOK }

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

}
