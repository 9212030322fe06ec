package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.DefaultArtSlot;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.world.AreaRegistry;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class GraphicalMudClient extends ApplicationAdapter {

    final StringBuilder chatBuffer = new StringBuilder();
    boolean isAdmin = false;

    /**
     * This caps the length of the shared-style prompts in the generate-area flows.
     */
    private int aiPromptMaxChars = 1000;

    ServerConnection connection;

    String currentAreaSlug;
    final DefaultArtCache defaultArtCache = new DefaultArtCache();
    // Active sub-screen while the default-art management menu is open; null when it isn't.
    DefaultArtScreen defaultArtScreen;
    // The table the menu acts on / shows: the current area's or the global one.
    DefaultArtScope defaultArtScope = DefaultArtScope.GLOBAL;
    // Purpose shown on the grid, and the slot the per-slot pages act on (null on the grid).
    DefaultArtSlot.Purpose defaultArtPurpose = DefaultArtSlot.Purpose.BLANK;
    DefaultArtSlot defaultArtFocus;

    // Cursor row on the selection menu.
    private int menuSelIndex;

    // Admin picker state: title, rows and the callback run on a pick.
    String adminPickerTitle;
    String[] adminPickerLines;
    private IntConsumer adminPickerOnSelect;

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


}
