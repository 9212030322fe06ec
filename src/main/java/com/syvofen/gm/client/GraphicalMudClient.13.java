package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.OccupantView;
import java.util.function.Consumer;

public class GraphicalMudClient extends ApplicationAdapter {

    private UiTheme theme = UiTheme.forScreen(768.0F);

    private boolean recallEnabled = false;
    int bugReportMaxChars = 500;                   // cap for the bug-report prompt

    boolean isAdmin = false;

    /** Active chat channel; its color tints local feedback lines. */
    ChatChannel chatChannel = ChatChannel.ROOM;

    ServerConnection connection;

    private Stage uiStage;
    private Skin uiSkin;
    private HelpOverlay helpOverlay;
    private HelpBrowserModel helpBrowser;  // non-null while the help browser is open; null = closed
    private GotoBrowserOverlay gotoBrowserOverlay;
    GotoBrowserModel gotoBrowser;          // non-null while the goto browser is open
    private MobBrowserOverlay mobBrowserOverlay;
    MobBrowserModel mobBrowser;            // non-null while the mob target browser is open
    private String mobBrowserSubVerb;      // the sub-verb ("activity", "generate:sprite"…) whose confirm it feeds
    private Consumer<String> gotoBrowserOnConfirm;    // when non-null, replaces the default "goto <id>" send
    private Consumer<String> gotoBrowserOnTypeSubmit; // when non-null, replaces the default "goto <args>" send
    private String gotoBrowserTypeLabel;              // prompt label for the Type path (null = "goto <room-id|player>")
    private BitmapFont font;
    private BitmapFont titleFont;

    private static final class EditableOccupant {
        final OccupantView occ;
        final String roomId;
        final Vector3 pos;
        final Nameplate nameplate;

        EditableOccupant(OccupantView occ, String roomId, float x, float y, float z, Nameplate nameplate) {
            this.occ = occ;
            this.roomId = roomId;
            // The position is held in its own Vector3 built from the three coordinates.
            pos = new Vector3(x, y, z);
            this.nameplate = nameplate;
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
                pushChatLine("* Usage: /friend add|remove|list|accept|decline|requests <name>", channelColor(chatChannel));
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
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN)) { moveGotoBrowserSelection(10); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP))   { moveGotoBrowserSelection(-10); return; }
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
        openMobBrowser("generate:" + genSub);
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

}
