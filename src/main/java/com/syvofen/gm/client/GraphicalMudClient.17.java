package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.common.ai.ImageAspectRatio;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.RoomTextFormPayload;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class GraphicalMudClient extends ApplicationAdapter {

    /**
     * Resolution independent UI scale.
     */
    private UiTheme theme = UiTheme.forScreen(768f);
    /**
     * Input cap for the occupant art form; sheet forms use 400.
     */
    private int aiPromptMaxChars = 1000;

    boolean isAdmin = false;

    /**
     * While a text prompt is waiting, the art-gen and room text forms refuse to open.
     */
    boolean awaitingText = false;

    String notice = "";

    ServerConnection connection;
    private Stage uiStage;
    private Skin uiSkin;
    private RoomView currentRoom;

    /**
     * The room we're currently standing in, for the neighborhood view.
     */
    String currentRoomId;

    /**
     * Server pushed recipes for area grouped texture editing, one shared recipe per tag.
     */
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();

    /**
     * Window based mob editor modal, null until a mob is inspected.
     */
    MobEditDialog mobEditDialog;

    /**
     * The in-game script editor, lazily created.
     */
    ScriptEditorDialog scriptEditorDialog;

    /**
     * The in-game art-generation modal, lazily created.
     */
    ArtGenDialog artGenDialog;

    /**
     * The in-game art-gen overlay (Scene2D widget drawing the art-gen modal).
     */
    private ArtGenOverlay artGenOverlay;
    /**
     * Raised on every art-gen form opening.
     */
    int artGenOpenSeq;

    /**
     * What to do with the composed subject on confirm; receives {@code (desc, ratio)}.
     */
    private java.util.function.BiConsumer<String, String> artGenCallback;

    /**
     * The in-game room-text form modal (name + description drafts).
     */
    RoomTextFormDialog roomTextFormDialog;
    int roomTextFormOpenSeq;

    /**
     * The room the in-flight server mob-inspect targeted, set by the occupant menu's inspect row.
     */
    private String pendingMobInspectRoomId;


    /**
     * Texture mode: the draft is the live recipe, previewed on the room; each edit is sent to the server as an
     * edit-surface command. The target selects which surface each edit applies to.
     */
    private boolean texMode = false;
    /**
     * The texture panel window (scene2d.ui), the mouse equivalent of the keyboard recipe editor.
     */
    private TexturePanelWindow texturePanelWindow;
    SurfaceRecipe texDraft;
    private Surface texTarget = Surface.ALL;

    /**
     * The material picker, a popup over the texture panel listing every saved template to set the recipe material to.
     * Scrollable + incrementally searchable (type to narrow by substring, backspace deletes, up/down move).
     */
    boolean texPicker;
    /**
     * At most 40 chars; only used while texPicker is true.
     */
    final StringBuilder texPickerQuery = new StringBuilder();
    private List<String> texPickerAll = List.of();
    List<String> texPickerMatches = List.of();
    /**
     * Index into texPickerMatches, kept in range by every change to the matches.
     */
    int texPickerSel;
    /**
     * Index of the first of the 10 visible rows.
     */
    int texPickerScroll;

    /**
     * The occupant the pick menu is open for, {@code null} when no menu is open.
     */
    private OccupantView occupantTarget;
    /**
     * The room of the occupant the menu was opened for; not cleared when the menu closes.
     */
    private String occupantTargetRoom;

    /**
     * The occupant whose raw sheets the pick menu's "View raw sheets" row opened, else null.
     */
    private OccupantView rawSheetOccupant;
    private int rawSheetSel;

    /**
     * Sector name to floor color.
     */
    final Map<String, Color> sectorColors = SectorPalette.colors();

    private final TextureFactory textures = new TextureFactory();
    /**
     * Launches InsTex seeded from the live recipe and the template registry.
     */
    private final InstexLauncher instex = new InstexLauncher(textures.templates());

    // ===== Texture panel: recipe input. =====
    // Edits flow straight into the live recipe, previewed on the room.

    /**
     * Texture panel keys: Esc / X close, Tab cycles the target surface, the rest edit the draft.
     */
    private void handleTexturePanel() {
        // Close and Tab return before the edit keys, so one frame's press never both closes or
        // retargets and edits. The else-if chain applies at most one edit per frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || Gdx.input.isKeyJustPressed(Input.Keys.X)) {
            closeTexturePanel(); return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.TAB)) { cycleTextureTarget(); return; }
        // texDraft must be non-null from here on; 0 clears the material with null rather than
        // picking a named one.
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_0)) { applyTextureDraft(texDraft.setMaterial(null)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) { applyTextureDraft(texDraft.setMaterial("stone")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2)) { applyTextureDraft(texDraft.setMaterial("wood")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_3)) { applyTextureDraft(texDraft.setMaterial("grass")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_4)) { applyTextureDraft(texDraft.setMaterial("rock")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_5)) { applyTextureDraft(texDraft.setMaterial("brick")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_6)) { applyTextureDraft(texDraft.setMaterial("lava")); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT_BRACKET)) { applyTextureDraft(texDraft.nudgeHue(-15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT_BRACKET)) { applyTextureDraft(texDraft.nudgeHue(15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.MINUS)) { applyTextureDraft(texDraft.nudgeRoughness(-10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.EQUALS)) { applyTextureDraft(texDraft.nudgeRoughness(10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.COMMA)) { applyTextureDraft(texDraft.nudgeScale(-10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.PERIOD)) { applyTextureDraft(texDraft.nudgeScale(10)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.T)) { cycleTextureTemplate(); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.F)) { openTexturePicker(); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.S)) { applyTextureDraft(texDraft.cycleShape(1)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.U)) { applyTextureDraft(texDraft.nudgeRotation(-15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.I)) { applyTextureDraft(texDraft.nudgeRotation(15)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.J)) { applyTextureDraft(texDraft.nudgeCount(-1)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.K)) { applyTextureDraft(texDraft.nudgeCount(1)); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.L)) { launchInstex(); }
    }

    /**
     * Steps to the next Surface constant and wraps after the last one; with n constants, ordinal
     * n-1 goes back to 0.
     */
    private void cycleTextureTarget() {
        Surface[] all = Surface.values();
        setTextureTarget(all[(texTarget.ordinal() + 1) % all.length]);
    }

    /**
     * Point the texture panel at {@code target} and re-root the draft on that surface's current recipe.
     */
    private void setTextureTarget(Surface target) {
        // A null target is ignored, keeping both the current target and the current draft.
        if (target == null) {
            return;
        }
        texTarget = target;
        // Each edit is already sent on its own key press, so re-rooting the draft on the new
        // surface drops no unsent change.
        texDraft = draftForTarget();
    }

    private void closeTexturePanel() {
        texMode = false;
        if (texturePanelWindow != null) {
            texturePanelWindow.hide();
        }
    }

    /**
     * Cycle the draft material through the saved InsTex templates.
     */
    private void cycleTextureTemplate() {
        List<String> names = textures.templates().names();
        // Starts from the current template name, or null when the draft is not a template. A null
        // result is treated as there being no saved templates.
        String next = SurfaceRecipe.nextTemplateName(texDraft.isTemplate() ? texDraft.templateName() : null, names, 1);
        if (next == null) {
            notice = "No InsTex templates yet — press L to author one.";
            return;
        }
        // Templates are set with the same tpl: prefixed material that the picker applies.
        applyTextureDraft(texDraft.setMaterial("tpl:" + next));
    }

    /**
     * Open the material picker over the saved templates, highlighting the current template.
     */
    private void openTexturePicker() {
        openTexturePickerWith(textures.templates().names());
    }

    /** Open the picker over {@code names}. */
    void openTexturePickerWith(List<String> names) {
        // The picker can open without a draft, so a blank recipe is made so that applying a
        // selection has something to call setMaterial on.
        if (texDraft == null) {
            texDraft = new SurfaceRecipe();
        }
        // The picker keeps its own copy, and null becomes an empty list. List.copyOf throws
        // NullPointerException on a null name.
        texPickerAll = names == null ? List.of() : List.copyOf(names);
        texPickerQuery.setLength(0);
        texPickerSel = 0;
        texPickerScroll = 0;
        refreshTexPickerMatches();
        if (texDraft.isTemplate()) {
            // The query was just cleared, so the matches are the full list and the index points at
            // the current template's row.
            int idx = texPickerMatches.indexOf(texDraft.templateName());
            if (idx >= 0) {
                texPickerSel = idx;
                clampTexPickerScroll();
            }
        }
        texPicker = true;
    }

    /** Printable char into the picker query (incremental search). Enter applies; backspace deletes; Esc is swallowed. */
    boolean onTexPickerChar(char c) {
        if (c == '\r' || c == '\n') { applyTexPickerSelection(); return true; }
        // Both backspace and DEL (0x7f) delete one char; an empty query is left as is.
        if (c == '\b' || c == 0x7f) {
            if (texPickerQuery.length() > 0) { texPickerQuery.setLength(texPickerQuery.length() - 1); resetTexPickerScrollAndFilter(); }
            return true;
        }
        // The Esc char is swallowed here; closing the picker is done by the key poll in
        // handleTexturePicker.
        if (c == 0x1b) { return true; }
        // Control chars below 32 are dropped and the query stops at 40 chars. Every char returns
        // true, so none leaks past the open picker.
        if (c >= 32 && texPickerQuery.length() < 40) { texPickerQuery.append(c); resetTexPickerScrollAndFilter(); }
        return true;
    }

    private void resetTexPickerScrollAndFilter() {
        // The filtered list changes, so the cursor and scroll go back to the top.
        texPickerSel = 0; texPickerScroll = 0; refreshTexPickerMatches();
    }

    private void handleTexturePicker() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) { texPicker = false; return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { moveTexPickerSel(1); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) { moveTexPickerSel(-1); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_DOWN)) { moveTexPickerSel(10); }
        else if (Gdx.input.isKeyJustPressed(Input.Keys.PAGE_UP)) { moveTexPickerSel(-10); }
    }

    /** Rebuild the filtered match list from the current query (case-insensitive substring), keeping selection in range. */
    void refreshTexPickerMatches() {
        // Trimmed, so a query of only spaces shows every template.
        String q = texPickerQuery.toString().trim().toLowerCase();
        if (q.isEmpty()) {
            texPickerMatches = texPickerAll;
        } else {
            List<String> out = new ArrayList<>();
            for (String n : texPickerAll) {
                if (n.toLowerCase().contains(q)) { out.add(n); }
            }
            texPickerMatches = out;
        }
        // Pulls the cursor back into range. With the cursor on 7 and 3 matches it becomes 2; with
        // no matches it becomes 0, which applyTexPickerSelection guards against.
        if (texPickerSel >= texPickerMatches.size()) {
            texPickerSel = Math.max(0, texPickerMatches.size() - 1);
        }
        clampTexPickerScroll();
    }

    void moveTexPickerSel(int delta) {
        // With no matches the cursor is left as is.
        if (texPickerMatches.isEmpty()) {
            return;
        }
        // Clamps rather than wraps. With 5 matches and the cursor on 3, Page Down (+10) lands on
        // 4.
        texPickerSel = Math.max(0, Math.min(texPickerMatches.size() - 1, texPickerSel + delta));
        clampTexPickerScroll();
    }

    /** Seats the cursor on a filtered row. */
    void selectTexPickerRow(int idx) {
        // Out-of-range rows are ignored.
        if (idx < 0 || idx >= texPickerMatches.size()) return;
        texPickerSel = idx;
        clampTexPickerScroll();
    }

    /** Keeps the selection inside the window of 10 visible rows. */
    private void clampTexPickerScroll() {
        // First scrolls just enough to show the cursor, then bounds the scroll. With the cursor on
        // 12 and scroll 0 the scroll becomes 3, showing rows 3 to 12.
        if (texPickerSel < texPickerScroll) texPickerScroll = texPickerSel;
        else if (texPickerSel >= texPickerScroll + 10)
            texPickerScroll = texPickerSel - 10 + 1;
        // With 15 matches the scroll can reach 5; with 10 or fewer it stays 0.
        int maxScroll = Math.max(0, texPickerMatches.size() - 10);
        texPickerScroll = Math.max(0, Math.min(texPickerScroll, maxScroll));
    }

    void applyTexPickerSelection() {
        if (texPickerMatches.isEmpty()) {
            // The message depends on whether a query was typed. The picker stays open so the query
            // can be edited.
            notice = texPickerQuery.length() == 0 ? "No saved textures yet — press L to author one."
                    : "No saved textures match \"" + texPickerQuery + "\".";
            return;
        }
        // The cursor is in range here because every change to the matches clamps it.
        String name = texPickerMatches.get(texPickerSel);
        applyTextureDraft(texDraft.setMaterial("tpl:" + name));
        // The picker closes only after a template was applied.
        texPicker = false;
    }

    /**
     * Build a seed recipe from the live draft and the sector color, and launch InsTex on it.
     */
    private void launchInstex() {
        // The room's sector is needed for the seed, so nothing launches without a room.
        if (currentRoom == null) {
            return;
        }
        try {
            String sector = currentRoom.sector;
            // A sector with no palette entry falls back to gray.
            Color base = sectorColors.getOrDefault(sector, Color.GRAY);
            // Color components run 0 to 1 and are truncated to 0 to 255, so 0.5 becomes 127.
            Recipe seed = textures.recipe("wall:" + sector,
                    (int) (base.r * 255), (int) (base.g * 255), (int) (base.b * 255), texDraft);
            // A template draft reopens under its own name; otherwise the name is new- plus the
            // sector.
            String name = texDraft.isTemplate() ? texDraft.templateName() : "new-" + sector;
            instex.launch(name, seed);
            notice = "InsTex launched on '" + name + "' — save there, then press T to use it.";
        } catch (Throwable t) {
            // NoClassDefFoundError is an Error, not an Exception, the fallback must catch it.
            notice = (t instanceof Error) ? "InsTex not on classpath — install it to use [L]."
                    : "Couldn't launch InsTex: " + t.getMessage();
            // Only non-Error failures are reported to the server; a missing InsTex is shown
            // locally only.
            if (!(t instanceof Error)) {
                connection.send(ClientCommand.reportClientError("gm/instex-launch-fail",
                        t.getClass().getSimpleName() + ": " + t.getMessage()));
            }
        }
    }

    /**
     * Seed InsTex from the area group tag's cached recipe (a blank one when the tag has none).
     */
    private void launchInstexForAreaGroup(String tagId) {
        if (currentRoom == null) return;
        // getOrDefault does not add the blank fallback to the map.
        SurfaceRecipe recipe = surfaceGroupCache.groups().getOrDefault(tagId, new SurfaceRecipe());
        try {
            String sector = currentRoom.sector;
            Color base = sectorColors.getOrDefault(sector, Color.GRAY);
            Recipe seed = textures.recipe("wall:" + sector,
                    (int) (base.r * 255), (int) (base.g * 255), (int) (base.b * 255), recipe);
            String name = recipe.isTemplate() ? recipe.templateName() : "group-" + tagId;
            instex.launch(name, seed);
            notice = "InsTex launched on '" + name + "' — save there, then pick it via the Material row.";
        } catch (Throwable t) {
            notice = (t instanceof Error) ? "InsTex not on classpath — install it to use [L]."
                    : "Couldn't launch InsTex: " + t.getMessage();
            if (!(t instanceof Error)) {
                connection.send(ClientCommand.reportClientError("gm/instex-launch-fail",
                        t.getClass().getSimpleName() + ": " + t.getMessage()));
            }
        }
    }

    /**
     * Preview the draft on the room tile, rebuild the view, then send the edit to the server.
     */
    private void applyTextureDraft(SurfaceRecipe r) {
        // Without a room id there is neither a preview nor an edit sent.
        if (currentRoomId == null) {
            return;
        }
        // The preview is applied locally before the server hears of the edit.
        if (currentRoom != null) {
            currentRoom.applySurface(texTarget, r);
        }
        rebuildNeighborhood(currentRoomId);
        connection.send(ClientCommand.editSurface(currentRoomId, texTarget, r.copy()));
        notice = "Saving textures ...";
    }

    // ===== Occupant pick menu. =====

    private void handleOccupantMenu() {
        // Must only run while a menu is open: occ is dereferenced straight away.
        OccupantView occ = occupantTarget;
        boolean hasArt = occ.assetId != null;
        boolean canRegen = isSheetableMob(occ);
        OccupantMenu.Rows rows = OccupantMenu.rows(occ.artVersion, hasArt, canRegen, isAdmin);
        String[] lines = rows.lines;
        int sel = resolveMenuRow(occupantMenuTitle(occ, isAdmin, canRegen), lines);
        int rEdit = rows.rowFor(OccupantMenu.Row.APPEARANCE);
        int rPrev = rows.rowFor(OccupantMenu.Row.PREVIEW_ART_PROMPT);
        int rInspect = rows.rowFor(OccupantMenu.Row.INSPECT);
        int rRegen = rows.rowFor(OccupantMenu.Row.SHEET);
        int rActivity = rows.rowFor(OccupantMenu.Row.ACTIVITY);
        int rBase = rows.rowFor(OccupantMenu.Row.GENERATE_BASE);
        int rPose = rows.rowFor(OccupantMenu.Row.REGEN_POSE);
        int rRaw = rows.rowFor(OccupantMenu.Row.VIEW_RAW_SHEETS);
        int rDel = rows.rowFor(OccupantMenu.Row.DELETE);

        // The last row is the close row. The fixed rows 0 and 1 also answer to the 1 and 2 keys;
        // the optional rows are only tested when present (index >= 0).
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || sel == lines.length - 1) {
            occupantTarget = null;
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1) || sel == 0) {
            // The room is copied into a local so the label edit, sent later from the prompt, goes
            // to the room the menu was opened for even if occupantTargetRoom changes meanwhile.
            String room = occupantTargetRoom;
            promptTextEditable("Edit label", occupantLabel(occ), 60,
                    text -> connection.send(ClientCommand.editOccupant(room, occupantRef(occ), text, -1, -1, null)));
            occupantTarget = null;
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2) || sel == 1) {
            String room = occupantTargetRoom;
            occupantTarget = null;
            promptRegenerateOccupantArt(room, occ);
        } else if (rEdit >= 0 && (sel == rEdit || Gdx.input.isKeyJustPressed(menuRowKey(rEdit)))) {
            // The slug is captured now because the prompt callback runs after the menu is closed.
            String slug = occ.slug;
            occupantTarget = null;
            promptTextEditable("Set appearance - prop=value[,prop=value...]", "", 400,
                    text -> sendAdmin("mob", "appearance " + slug + " set " + text));
        } else if (rPrev >= 0 && (sel == rPrev || Gdx.input.isKeyJustPressed(menuRowKey(rPrev)))) {
            // Ask the server for the appearance prompt preview and close the menu.
            String slug = occ.slug;
            sendAdmin("mob", "appearance " + slug + " preview");
            occupantTarget = null;
        } else if (rInspect >= 0 && (sel == rInspect || Gdx.input.isKeyJustPressed(menuRowKey(rInspect)))) {
            // Recorded before the request is sent, so it is in place when the inspect reply
            // arrives.
            pendingMobInspectRoomId = occupantTargetRoom;
            // The instance id is preferred; occupants without one are named by occupantRef.
            String ref = (occ.instanceId != null) ? occ.instanceId : occupantRef(occ);
            connection.send(ClientCommand.inspectMob(occupantTargetRoom, ref));
            occupantTarget = null;
        } else if (rRegen >= 0 && (sel == rRegen || Gdx.input.isKeyJustPressed(menuRowKey(rRegen)))) {
            promptGenerateMobSheet("Regenerate sheet - describe it (edit, or clear to use its own description)",
                    "sheet", occ);
            occupantTarget = null;
        } else if (rActivity >= 0 && (sel == rActivity || Gdx.input.isKeyJustPressed(menuRowKey(rActivity)))) {
            promptGenerateMobSheet("Regenerate activity sheet - describe it (edit, or clear to use its own description)",
                    "activity", occ);
            occupantTarget = null;
        } else if (rBase >= 0 && (sel == rBase || Gdx.input.isKeyJustPressed(menuRowKey(rBase)))) {
            promptGenerateMobSheet("Generate base sheet - describe it (edit, or clear to use its own description)",
                    "base", occ);
            occupantTarget = null;
        } else if (rPose >= 0 && (sel == rPose || Gdx.input.isKeyJustPressed(menuRowKey(rPose)))) {
            // Pick one pose to regenerate.
            String slug = occ.slug;
            Map<String, String> existing = occ.activityAssets;
            occupantTarget = null;
            openAdminPicker("Regenerate one pose", ActivityPosePicker.lines(existing), row -> {
                String pose = ActivityPosePicker.activityForRow(row);
                // Rows with no pose send nothing.
                if (pose != null) sendAdmin("generate", "pose " + slug + " " + pose);
            });
        } else if (rRaw >= 0 && (sel == rRaw || Gdx.input.isKeyJustPressed(menuRowKey(rRaw)))) {
            // Open the raw sheet viewer.
            occupantTarget = null;
            // The raw sheet viewer opens on its first sheet.
            rawSheetOccupant = occ;
            rawSheetSel = 0;
        } else if (rDel >= 0 && (sel == rDel || Gdx.input.isKeyJustPressed(menuRowKey(rDel)))) {
            connection.send(ClientCommand.deleteOccupant(occupantTargetRoom, occ.assetId));
            notice = "Removing occupant ...";
            occupantTarget = null;
        }
    }

    /**
     * Open the art-gen form to regenerate one occupant's art, seeded with its description (or its label when it has
     * none). The kind follows the occupant: object, v3 base sheet, or sprite.
     */
    void promptRegenerateOccupantArt(String room, OccupantView occ) {
        String title = "Regenerate art - review full prompt";
        String seed = occ.description != null ? occ.description : occupantLabel(occ);
        boolean isObject = "object".equals(occ.kind);
        // Objects are never treated as v3, whatever their art version.
        boolean isV3 = !isObject && occ.artVersion == 3;
        // The occupant's saved ratio is the default; the ratio of a v3 base sheet cannot be changed.
        ImageAspectRatio defaultRatio = ImageAspectRatio.parse(occ.ratio);
        // Only v3 base sheets lock the ratio; objects and sprites may change it.
        boolean ratioEditable = !isV3;
        openArtGenForm(title, isObject ? ArtGenDialog.Kind.OBJECT
                        : isV3 ? ArtGenDialog.Kind.BASE : ArtGenDialog.Kind.SPRITE,
                seed, aiPromptMaxChars, true, defaultRatio, ratioEditable, appearanceForArtGen(occ),
                (text, ratio) -> connection.send(ClientCommand.editOccupant(room, occupantRef(occ), null, -1, -1, text, ratio)));
    }

    /**
     * Open the art-gen form to regenerate a mob's sheet, activity sheet or base sheet, seeded with its own
     * description.
     */
    void promptGenerateMobSheet(String title, String verb, OccupantView occ) {
        String slug = occ.slug;
        String seed = occ.description != null ? occ.description : occupantLabel(occ);
        ArtGenDialog.Kind kind = "activity".equals(verb) ? ArtGenDialog.Kind.ACTIVITY
                : "base".equals(verb) ? ArtGenDialog.Kind.BASE : ArtGenDialog.Kind.SHEET;
        // Sheet forms cap input at 400 chars rather than aiPromptMaxChars, refuse a blank subject,
        // and have a fixed ratio; the callback ignores the ratio.
        openArtGenForm(title, kind, seed, 400, false, null, false,
                appearanceForArtGen(occ),
                (text, ratio) -> sendAdmin("generate", verb + " " + slug + " " + text));
    }

    /**
     * Open the art-gen form unless a text prompt or another modal is already open. {@code onSubmit} receives the
     * committed subject and the ratio wire.
     */
    void openArtGenForm(String title, ArtGenDialog.Kind kind, String seed, int maxLen, boolean allowBlank,
                        ImageAspectRatio defaultRatio, boolean ratioEditable,
                        MobAppearance appearance,
                        java.util.function.BiConsumer<String, String> onSubmit) {
        // Returns silently, leaving the current callback in place, when a text prompt or any modal
        // is open, so forms never stack.
        if (awaitingText || (scriptEditorDialog != null && scriptEditorDialog.isOpen())
                || (artGenDialog != null && artGenDialog.isOpen())
                || (roomTextFormDialog != null && roomTextFormDialog.isOpen())) return;
        // closeArtGenForm drops the dialog, so each opening after a close gets a fresh one.
        if (artGenDialog == null) {
            artGenDialog = new ArtGenDialog();
        }
        artGenDialog.open(title, kind, seed, maxLen, allowBlank, defaultRatio, ratioEditable, appearance, null, null);
        // The counter is handed to the overlay on every sync, giving each opening a distinct
        // number.
        artGenOpenSeq++;
        artGenCallback = onSubmit;
    }

    /** The appearance from the open mob editor when it holds this occupant's template, else null. */
    private MobAppearance appearanceForArtGen(OccupantView occ) {
        // Only an editor holding the same slug lends its appearance; a null slug never matches.
        if (mobEditDialog != null && mobEditDialog.template != null && occ != null
                && occ.slug != null && occ.slug.equals(mobEditDialog.template.slug)) {
            return mobEditDialog.template.appearance;
        }
        return null;
    }

    /** Sync the art-gen overlay with the dialog, if the overlay exists. */
    private void syncArtGenOverlay(int screenW, int screenH) {
        if (artGenOverlay == null) return;
        artGenOverlay.sync(uiStage, uiSkin, theme, artGenDialog, artGenOpenSeq, screenW, screenH);
    }

    // ===== Art generation form. =====

    /**
     * Esc or the overlay's cancel closes the form; Left/Right cycle the ratio while the subject field lacks keyboard
     * focus; the overlay's Generate submits the form.
     */
    private void handleArtGenForm() {
        // Short-circuit: when Esc is pressed, consumeCancelled is not called this frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || (artGenOverlay != null && artGenOverlay.consumeCancelled())) {
            closeArtGenForm(); return;
        }
        // Arrow keys step the ratio only when the subject field is not taking them for text editing.
        if (artGenDialog != null && artGenDialog.ratioEditable
                && (artGenOverlay == null || !artGenOverlay.subjectHasKeyboardFocus())) {
            // Returning keeps a ratio step and a submit out of the same frame.
            if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) { artGenDialog.cycleRatio(-1); return; }
            if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) { artGenDialog.cycleRatio(1); return; }
        }
        if (artGenOverlay != null && artGenOverlay.consumeGenerated()) commitArtGenForm(artGenOverlay.subject());
    }

    /** Submit the open form with the given subject: a blank subject is ignored, otherwise the form closes and the
     * callback gets the subject and the ratio wire. */
    void commitArtGenForm(String liveSubject) {
        if (artGenDialog == null || !artGenDialog.isOpen()) return;
        // The overlay's live text is set on the dialog before committing, so the dialog checks
        // what was typed.
        artGenDialog.setSubject(liveSubject);
        String text = artGenDialog.commitSubject();
        // The form stays open on a blank subject.
        if (text == null) return; // blank subject just ignores the tap
        // The callback and the ratio are read before closing, because closing nulls the dialog and
        // the callback.
        java.util.function.BiConsumer<String, String> cb = artGenCallback;
        String ratio = artGenDialog.ratioWire();
        closeArtGenForm();
        // The callback runs after the close, so it can open another modal without being blocked by
        // this one.
        if (cb != null) cb.accept(text, ratio);
    }

    /** Close the form and drop its draft and callback. Cancel sends nothing. */
    void closeArtGenForm() {
        if (artGenDialog != null) {
            // Dropping the dialog makes the next open start clean.
            artGenDialog.cancel();
            artGenDialog = null;
        }
        artGenCallback = null;
        if (artGenOverlay != null) artGenOverlay.hide();
    }

    // ===== Room text form: name + description on one modal. =====

    /**
     * Open the room text form from a {@link RoomTextFormPayload}, guarded like {@link #openArtGenForm} so a stray
     * open never stacks over a live prompt.
     */
    void openRoomTextForm(RoomTextFormPayload form) {
        // A room text form already open does not block the call; open is then called again on the
        // same dialog with the new payload.
        if (form == null || awaitingText || (scriptEditorDialog != null && scriptEditorDialog.isOpen())
                || (artGenDialog != null && artGenDialog.isOpen())) return;
        if (roomTextFormDialog == null) {
            roomTextFormDialog = new RoomTextFormDialog();
        }
        roomTextFormDialog.open(form);
        // Counted per opening, like artGenOpenSeq.
        roomTextFormOpenSeq++;
    }

}
