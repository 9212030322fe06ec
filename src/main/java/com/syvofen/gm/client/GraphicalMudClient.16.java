package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.syvofen.gm.common.ai.AppearanceFeature;
import com.syvofen.gm.common.ai.ImageAspectRatio;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.VisualEffect;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.ObjectTemplateListSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.ActivityScheduleEntry;
import com.syvofen.gm.common.world.NpcActivity;
import com.syvofen.gm.common.world.PatrolRoute;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public class GraphicalMudClient extends ApplicationAdapter {

    String notice = "";
    ServerConnection connection;
    private RoomView currentRoom;
    String currentRoomId;
    String currentAreaSlug;
    private RoomEditDialog roomEditDialog;
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;
    private boolean textAllowBlank;
    ScriptEditorDialog scriptEditorDialog;
    int scriptEditorOpenSeq;
    private String pendingProgramTrigger;
    private String pendingProgramArgument;
    /**
     * -1 means no existing program is targeted, which is the add flow.
     */
    private int pendingProgramIndex = -1;
    List<ObjectTemplateListSync.Entry> objectTemplateCatalog;
    /**
     * The last filter is kept so reopening the give picker restores it.
     */
    private String objectTemplateFilter = "";
    private boolean pendingObjectTemplateListForGive;

    /** Room-texture editor state. */
    private boolean texMode;
    /** Working recipe being edited (seeded from the current room surface). */
    SurfaceRecipe texDraft;
    /** Which surface the panel is editing. */
    private Surface texTarget = Surface.ALL;
    private int menuSelIndex;

    MobTemplateView rawSheetTemplate;
    private int rawSheetSel;

    private final TextureFactory textures = new TextureFactory();

    /** Per-area surface group recipes. */
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();

    void nudgeAreaEditField(AreaEditContentPlan.Rows rows, int row, int delta) {
        // A null field marks a row that cannot be nudged. Out-of-range rows are ignored.
        if (areaEditDialog == null || row < 0 || row >= rows.fields.length || rows.fields[row] == null) {
            return;
        }
        switch (rows.fields[row]) {
            // Each field has its own step per unit of delta. For example, hue moves 10 per press,
            // roughness and group scale 5, rotation 15, and count 1, so delta -1 on ROTATION turns
            // the recipe by -15.
            case SCALE: areaEditDialog.nudgeScale(delta * 1); break;
            case MATERIAL: nudgeAreaGroupRecipe(rows.tagIds[row],
                    r -> r.cycleMaterial(delta, textures.templates().names())); break;
            case HUE: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeHue(delta * 10)); break;
            case ROUGHNESS: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeRoughness(delta * 5)); break;
            case GROUP_SCALE: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeScale(delta * 5)); break;
            case SHAPE: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.cycleShape(delta)); break;
            case ROTATION: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeRotation(delta * 15)); break;
            case COUNT: nudgeAreaGroupRecipe(rows.tagIds[row], r -> r.nudgeCount(delta * 1)); break;
            default: break;
        }
    }

    private void nudgeAreaGroupRecipe(String tagId, UnaryOperator<SurfaceRecipe> mutate) {
        if (areaEditDialog == null || tagId == null) return;
        SurfaceRecipe current = surfaceGroupCache.groups()
                .getOrDefault(tagId, new SurfaceRecipe()).copy();
        SurfaceRecipe next = mutate.apply(current);
        applyAreaGroupRecipeLocallyAndSend(tagId, next);
    }

    private void applyAreaGroupRecipeLocallyAndSend(String tagId, SurfaceRecipe recipe) {
        // Builds a fresh map instead of editing the cache's own map. With a LinkedHashMap,
        // re-putting an existing tag keeps its original position.
        Map<String, SurfaceRecipe> updated = new LinkedHashMap<>(surfaceGroupCache.groups());
        updated.put(tagId, recipe);
        // The cache must hold the new recipe before the neighborhood is rebuilt, or the rebuild
        // would render the old one. The dialog commit comes last.
        surfaceGroupCache.apply(currentAreaSlug, updated);
        if (currentRoomId != null) {
            rebuildNeighborhood(currentRoomId);
        }
        areaEditDialog.commitGroupRecipe(tagId, recipe);
    }

    void activateAreaEditRow(AreaEditContentPlan.Rows rows, int row) {
        if (areaEditDialog == null || row < 0 || row >= rows.fields.length || rows.fields[row] == null) {
            return;
        }
        switch (rows.fields[row]) {
            case NAME:
                promptTextEditable("Area name", areaEditDialog.draftName, 200, name -> {
                    areaEditDialog.draftName = name;
                    areaEditDialog.commitName();
                });
                return;
            case RESET_MSG:
                promptLongTextAllowBlank("Area reset message", areaEditDialog.draftResetMsg, 500, resetMsg -> {
                    areaEditDialog.draftResetMsg = resetMsg;
                    areaEditDialog.commitResetMsg();
                });
                return;
            case MATERIAL: {
                String tagId = rows.tagIds[row];
                if (tagId == null) return;
                openAreaGroupMaterialPicker(tagId);
                return;
            }
            case RENAME: {
                String tagId = rows.tagIds[row];
                if (tagId == null) return;
                promptTextEditable("Rename group \"" + tagId + "\" to", tagId, 200, newTagId -> {
                    // A blank new name leaves the group unchanged.
                    if (newTagId == null || newTagId.isBlank()) return;
                    areaEditDialog.commitRenameGroup(tagId, newTagId);
                });
                return;
            }
            default:
                return;
        }
    }

    private static boolean isRatioRow(MobEditDialog.Rows rows, int row) {
        return row >= 0 && row < rows.lines.length && rows.lines[row].startsWith("Ratio:");
    }

    private void openAppearanceFeaturePicker() {
        AppearanceFeature[] values = AppearanceFeature.values();
        MobAppearance current = mobEditDialog.appearanceOrEmpty();
        String[] lines = new String[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            boolean on = current.features.contains(values[i]);
            lines[i] = (on ? "[x] " : "[ ] ") + values[i].name();
        }
        lines[values.length] = "[Esc] Done";
        openAdminPicker("Features", lines, row -> {
            // Toggling reopens the picker so the checkboxes reflect the new state. The trailing
            // Done row and negative rows close without reopening.
            if (row >= 0 && row < values.length) {
                mobEditDialog.toggleFeature(values[row]);
                openAppearanceFeaturePicker();
            }
        });
    }

    private void openAppearanceEffectPicker() {
        VisualEffect[] values = VisualEffect.values();
        MobAppearance current = mobEditDialog.appearanceOrEmpty();
        String[] lines = new String[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            boolean on = current.effects.contains(values[i]);
            lines[i] = (on ? "[x] " : "[ ] ") + values[i].name();
        }
        lines[values.length] = "[Esc] Done";
        openAdminPicker("Effects", lines, row -> {
            if (row >= 0 && row < values.length) {
                mobEditDialog.toggleEffect(values[row]);
                openAppearanceEffectPicker();
            }
        });
    }

    private void openMobRatioPicker() {
        // Preselects the row that matches the template's current ratio.
        menuSelIndex = AspectRatioPicker
                .rowForRatio(mobEditDialog.template.ratio);
        openAdminPicker("Aspect ratio", AspectRatioPicker.lines(),
                AspectRatioPicker.tooltips(), row -> {
            ImageAspectRatio picked =
                    AspectRatioPicker.ratioForRow(row);
            // Row 0 is checked before picked, and commits null to clear the ratio. Other rows
            // commit only when they map to a ratio.
            if (row == 0) {
                mobEditDialog.commitRatio(null);
            } else if (picked != null) {
                mobEditDialog.commitRatio(picked.wire());
            }
        });
    }

    private void activateProgramRow(MobEditDialog.Rows rows, int row) {
        // Precondition: row must be a valid index into programActions and programIndex; nothing
        // here checks the bounds.
        MobEditDialog.ProgramAction action = rows.programActions[row];
        int programIndex = rows.programIndex[row];
        switch (action) {
            case EDIT:
                openProgramEditorForUpdate(programIndex);
                break;
            case DELETE:
                confirmDeleteProgram(programIndex);
                break;
            case ADD:
                beginAddProgram();
                break;
            default:
                break;
        }
    }

    private void openProgramEditorForUpdate(int programIndex) {
        if (mobEditDialog == null || programIndex < 0 || programIndex >= mobEditDialog.template.programs.size()) {
            return;
        }
        MobTemplateView.ProgramView p = mobEditDialog.template.programs.get(programIndex);
        // The full script is preferred, then the preview, then an empty body.
        String body = p.script != null ? p.script : (p.preview != null ? p.preview : "");
        // A non-negative index with a null trigger and argument marks an update of an existing
        // program. The add flow sets the index to -1 and fills in the trigger.
        pendingProgramIndex = programIndex;
        pendingProgramTrigger = null;
        pendingProgramArgument = null;
        String title = "Edit program: " + (p.trigger != null ? p.trigger : "?")
                + (p.argument != null && !p.argument.isBlank() ? " " + p.argument : "");
        openScriptEditor(title, body);
    }

    private void confirmDeleteProgram(int programIndex) {
        if (mobEditDialog == null || programIndex < 0 || programIndex >= mobEditDialog.template.programs.size()) {
            return;
        }
        MobTemplateView.ProgramView p = mobEditDialog.template.programs.get(programIndex);
        String label = (p.trigger != null ? p.trigger : "?")
                + (p.argument != null && !p.argument.isBlank() ? " " + p.argument : "");
        openAdminPicker("Delete program " + label + "?", new String[]{"Yes, delete it", "No, keep it"}, choice -> {
            // The dialog is checked again because it may have closed before the answer arrives.
            if (choice == 0 && mobEditDialog != null) {
                mobEditDialog.commitDeleteProgram(programIndex);
            }
        });
    }

    private void beginAddProgram() {
        if (mobEditDialog == null) {
            return;
        }
        String[] triggers = MobEditDialog.PROGRAM_TRIGGERS;
        String[] lines = new String[triggers.length + 1];
        System.arraycopy(triggers, 0, lines, 0, triggers.length);
        lines[triggers.length] = "[Esc] Cancel";
        openAdminPicker("Add program — choose trigger", lines, choice -> {
            if (choice < 0 || choice >= triggers.length || mobEditDialog == null) {
                return;
            }
            String trigger = triggers[choice];
            promptTextAllowBlank("Program argument (percent, phrase, or blank)", "", 80, argument -> {
                pendingProgramTrigger = trigger;
                // A null argument is stored as empty so the title and later use never see null.
                pendingProgramArgument = argument == null ? "" : argument;
                pendingProgramIndex = -1;
                openScriptEditor("New program: " + trigger
                        + (pendingProgramArgument.isBlank() ? "" : " " + pendingProgramArgument), "");
            });
        });
    }

    private void openScriptEditor(String title, String initial) {
        String legacy = ScriptEditorDialog.legacySourceFromScript(initial);
        if (scriptEditorDialog == null) {
            scriptEditorDialog = new ScriptEditorDialog();
        }
        scriptEditorDialog.open(title, initial, 8000, legacy);
        // Incremented on every open, including reuse of the existing dialog, so each open gets its
        // own sequence value.
        scriptEditorOpenSeq++;
    }

    private boolean activateMobScheduleAction(MobEditDialog.Rows rows, int row) {
        if (row < 0 || row >= rows.scheduleActions.length) return false;
        MobEditDialog.ScheduleAction action = rows.scheduleActions[row];
        if (action == MobEditDialog.ScheduleAction.NONE) return false;
        switch (action) {
            case ENTRY:
                openScheduleEntryPicker(rows.scheduleEntryIndex[row]);
                return true;
            case ADD_ENTRY:
                promptScheduleEntry(null, entry -> {
                    // An overlap only produces a warning. The entry is still added after the
                    // earlier ones.
                    if (MobEditDialog.scheduleOverlapsEarlier(mobEditDialog.template.schedule, entry)) {
                        notice = "Warning: that window overlaps an earlier entry (first listed wins).";
                    }
                    mobEditDialog.addScheduleEntry(entry);
                });
                return true;
            case CLEAR_SCHEDULE:
                mobEditDialog.clearSchedule();
                return true;
            case SET_PATROL: {
                String seed = "";
                if (mobEditDialog.template.patrolRoute != null
                        && mobEditDialog.template.patrolRoute.waypoints != null
                        && !mobEditDialog.template.patrolRoute.waypoints.isEmpty()) {
                    seed = String.join(", ", mobEditDialog.template.patrolRoute.waypoints);
                }
                promptTextEditable("Patrol waypoints (comma-separated room ids)",
                        seed, 500, csv -> {
                    PatrolRoute route = MobEditDialog.parsePatrolWaypoints(csv);
                    // Only a single waypoint is rejected. A route parsed with no ids is passed to
                    // commitPatrol as is.
                    if (route.waypoints.size() == 1) {
                        notice = "A patrol needs at least two room ids.";
                        return;
                    }
                    mobEditDialog.commitPatrol(route);
                });
                return true;
            }
            case CLEAR_PATROL:
                mobEditDialog.clearPatrol();
                return true;
            default:
                return false;
        }
    }

    private void openScheduleEntryPicker(int entryIndex) {
        if (entryIndex < 0 || entryIndex >= mobEditDialog.template.schedule.size()) return;
        openAdminPicker("Schedule entry", new String[]{"Edit", "Delete"}, pick -> {
            if (pick == 1) {
                mobEditDialog.deleteScheduleEntry(entryIndex);
                return;
            }
            if (pick != 0) return;
            ActivityScheduleEntry existing = mobEditDialog.template.schedule.get(entryIndex);
            promptScheduleEntry(existing, entry -> {
                List<ActivityScheduleEntry> others = new ArrayList<>(mobEditDialog.template.schedule);
                // remove(int) drops by position, not by value. This takes the entry being edited
                // out of the comparison so it is never reported as overlapping itself.
                others.remove(entryIndex);
                if (MobEditDialog.scheduleOverlapsEarlier(others, entry)) {
                    notice = "Warning: that window overlaps another entry (first listed wins).";
                }
                mobEditDialog.replaceScheduleEntry(entryIndex, entry);
            });
        });
    }

    private void promptScheduleEntry(ActivityScheduleEntry seed,
                                     Consumer<ActivityScheduleEntry> onDone) {
        String startSeed = seed != null ? String.valueOf(seed.startHour) : "";
        // The chain runs start hour, end hour, activity, then room. Any invalid step sets a notice
        // and ends the flow, so a partial entry is never delivered. Start and end are not compared
        // with each other here.
        promptTextEditable("Start hour (0-23)", startSeed, 2, startText -> {
            Integer startHour = parseHour0To23(startText);
            if (startHour == null) { notice = "Hours must be integers 0-23."; return; }
            String endSeed = seed != null ? String.valueOf(seed.endHour) : "";
            promptTextEditable("End hour (0-23, exclusive)", endSeed, 2, endText -> {
                Integer endHour = parseHour0To23(endText);
                if (endHour == null) { notice = "Hours must be integers 0-23."; return; }
                openAdminPicker("Activity", MobEditDialog.activityPickerLines(), actRow -> {
                    if (actRow < 0 || actRow >= MobEditDialog.SCHEDULE_ACTIVITIES.length) return;
                    NpcActivity activity = MobEditDialog.SCHEDULE_ACTIVITIES[actRow];
                    String roomSeed = (seed != null && seed.roomId != null) ? seed.roomId : "";
                    promptTextEditable("Room id (optional, blank = in place)", roomSeed, 80, roomText -> {
                        String roomId = (roomText == null || roomText.isBlank()) ? null : roomText.trim();
                        onDone.accept(new ActivityScheduleEntry(startHour, endHour, activity, roomId));
                    });
                    // Set only after the room-id prompt has been opened, so the flag applies to
                    // that prompt. A blank answer there is turned into a null room id, meaning the
                    // activity happens in place.
                    textAllowBlank = true;
                });
            });
        });
    }

    private static Integer parseHour0To23(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            int h = Integer.parseInt(text.trim());
            // Examples: " 7 " gives 7, while "24", "-1" and "x" all give null.
            return (h < 0 || h > 23) ? null : h;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void startGiveItemFlow() {
        if (mobEditDialog == null || connection == null) {
            return;
        }
        String roomId = mobEditDialog.roomId();
        // The mob dialog's room is preferred. The player's current room is the fallback.
        if (roomId == null || roomId.isBlank()) {
            roomId = currentRoomId;
        }
        if (roomId == null || roomId.isBlank()) {
            notice = "Stand in a room before giving gear.";
            return;
        }
        // Once the catalog has been loaded it is reused with the last filter and no request is
        // sent.
        if (objectTemplateCatalog != null) {
            openObjectTemplatePicker(objectTemplateFilter);
            return;
        }
        // Marks the next list reply as belonging to the give flow, so only that reply opens the
        // picker.
        pendingObjectTemplateListForGive = true;
        objectTemplateFilter = "";
        connection.send(ClientCommand.listObjectTemplates(roomId));
    }

    void applyObjectTemplateList(ObjectTemplateListSync sync) {
        // The pending flag is consumed before the status check, so a failed or null reply also
        // clears it. A later unrelated list reply will then not open the give picker.
        boolean forGive = pendingObjectTemplateListForGive;
        pendingObjectTemplateListForGive = false;
        if (sync == null || !"OK".equals(sync.status)) {
            notice = sync != null && sync.note != null ? sync.note : "Could not list object templates.";
            return;
        }
        // Copied into a new list. A successful reply with no templates leaves an empty, non-null
        // catalog.
        objectTemplateCatalog = sync.templates != null
                ? new ArrayList<>(sync.templates)
                : new ArrayList<>();
        // The picker opens only if the mob dialog is still open when the reply arrives.
        if (forGive && mobEditDialog != null) {
            openObjectTemplatePicker(objectTemplateFilter);
        }
    }

    private void openObjectTemplatePicker(String query) {
        objectTemplateFilter = query != null ? query : "";
        List<ObjectTemplateListSync.Entry> filtered =
                ObjectTemplatePicker.filter(
                        objectTemplateCatalog, objectTemplateFilter);
        String title = objectTemplateFilter.isBlank()
                ? "Give item — pick object"
                : "Give item — filter: " + objectTemplateFilter;
        openAdminPicker(title, ObjectTemplatePicker.lines(filtered), pick -> {
            if (ObjectTemplatePicker.isCancelRow(filtered, pick)) {
                return;
            }
            if (ObjectTemplatePicker.isTypeSlugRow(filtered, pick)) {
                promptGiveItemSlug();
                return;
            }
            String slug = ObjectTemplatePicker.slugForRow(filtered, pick);
            if (slug == null || slug.isBlank()) {
                return;
            }
            continueGiveItemWithSlug(slug);
        });
    }

    private void promptGiveItemSlug() {
        promptText("Object slug to give (or filter text)", "area.item", 120, text -> {
            if (text == null || text.isBlank()) {
                return;
            }
            String trimmed = text.trim();
            if (objectTemplateCatalog != null) {
                for (ObjectTemplateListSync.Entry e : objectTemplateCatalog) {
                    // Resolution order: an exact slug match ignoring case comes first. A single
                    // filter hit is used directly, several hits reopen the picker filtered by the
                    // text, and otherwise the typed text is sent as the slug.
                    if (e != null && trimmed.equalsIgnoreCase(e.slug)) {
                        continueGiveItemWithSlug(e.slug);
                        return;
                    }
                }
                List<ObjectTemplateListSync.Entry> hits =
                        ObjectTemplatePicker.filter(objectTemplateCatalog, trimmed);
                if (hits.size() == 1 && hits.get(0).slug != null) {
                    continueGiveItemWithSlug(hits.get(0).slug);
                    return;
                }
                if (!hits.isEmpty()) {
                    openObjectTemplatePicker(trimmed);
                    return;
                }
            }
            continueGiveItemWithSlug(trimmed);
        });
    }

    private void continueGiveItemWithSlug(String slug) {
        if (slug == null || slug.isBlank()) {
            return;
        }
        String trimmed = slug.trim();
        openAdminPicker("Wear location", WearLocPicker.lines(), pick -> {
            Integer wearLoc = WearLocPicker.wearLocForRow(pick);
            if (wearLoc == null || mobEditDialog == null) {
                return;
            }
            mobEditDialog.commitGiveGear(trimmed, wearLoc);
        });
    }

    private boolean openRawSheetsIfArtRow(MobEditDialog.Rows rows, int row) {
        // A negative art index marks a row that is not an art entry.
        if (row < 0 || row >= rows.artEntryIndex.length || rows.artEntryIndex[row] < 0) {
            return false;
        }
        openRawSheetsForTemplate(mobEditDialog.template, rows.artEntryIndex[row]);
        return true;
    }

    private void openRawSheetsForTemplate(MobTemplateView template, int selIndex) {
        // Assets for every sheet entry are requested before the sheet view state is set up.
        for (RawSheetEntries.Entry entry : RawSheetEntries.build(template)) {
            requestAsset(entry.assetId, false);
        }
        rawSheetTemplate = template;
        rawSheetSel = selIndex;
        resetSheetEditState();
    }

    /**
     * Material keys: 0 clears the material, number keys from 1 pick a built-in material,
     * left / right cycle through the texture templates.
     */
    private void handleDialogMaterial() {
        // Zero is checked first and clears the material. Only one key is handled per frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_0)) {
            // Works on a copy so the dialog draft changes only through applyDialogSurface.
            SurfaceRecipe cur = roomEditDialog.draftForFocus().copy();
            cur.setMaterial(null);
            applyDialogSurface(cur);
            return;
        }
        String[] mats = SurfaceRecipe.MATERIALS;
        for (int i = 0; i < mats.length; i++) {
            // Relies on NUM_1 and the following number keys having consecutive key codes.
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + i)) {
                SurfaceRecipe cur = roomEditDialog.draftForFocus().copy();
                cur.setMaterial(mats[i]);
                applyDialogSurface(cur);
                return;
            }
        }
        List<String> templateNames = textures.templates().names();
        if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
            applyDialogSurface(roomEditDialog.draftForFocus().copy().cycleMaterial(-1, templateNames));
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
            applyDialogSurface(roomEditDialog.draftForFocus().copy().cycleMaterial(+1, templateNames));
        }
    }

    private void applyDialogSurface(SurfaceRecipe recipe) {
        if (roomEditDialog == null) {
            return;
        }
        roomEditDialog.applySurfaceAndSend(roomEditDialog.surfaceFocus, recipe, currentRoom);
    }

    /**
     * Closes the room edit dialog and opens the texture-adjustment panel for {@code target}.
     */
    void enterTexturePanel(Surface target) {
        // The room dialog is closed before the panel opens.
        closeRoomEditDialog();
        openTexturePanel(target);
    }

    boolean isTexMode() {
        return texMode;
    }

    Surface texturePanelTarget() {
        return texTarget;
    }

    private void openTexturePanel(Surface target) {
        // Without a current room the panel is not opened and texMode keeps its value.
        if (currentRoomId == null) {
            return;
        }
        // A null target falls back to ALL.
        texTarget = target != null ? target : Surface.ALL;
        texDraft = draftForTarget();
        texMode = true;
    }

    private SurfaceRecipe draftForTarget() {
        if (currentRoom == null) return new SurfaceRecipe();
        // ALL edits the room's base surface. A specific target is seeded from its first concrete
        // surface, resolved with the area's group recipes.
        SurfaceRecipe r = texTarget == Surface.ALL
                ? currentRoom.surface
                : currentRoom.surfaceFor(texTarget.concrete().get(0), surfaceGroupCache.groups());
        // The copy keeps panel edits from changing the room view. A missing recipe starts from the
        // default.
        return r != null ? r.copy() : new SurfaceRecipe();
    }

}
