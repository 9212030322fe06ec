package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class GraphicalMudClient extends ApplicationAdapter {

    /**
     * Width reserved for the side panel; the preview gets the rest of the window, e.g. 1280 - 320
     * = 960.
     */
    private int PANEL_W = 320;
    String notice = "";

    // Server connection
    ServerConnection connection;

    private RoomEditPanel roomEditPanel;
    private MobEditPanel mobEditPanel;
    private AreaEditPanel areaEditPanel;

    // Latest room view from the server
    private RoomView currentRoom;

    // Rooms received so far, keyed by id. The area-edit dialog counts surfaces from these.
    final Map<String, RoomView> worldRooms = new HashMap<>();

    String currentRoomId;

    // Slug of the current area; limits the area-edit surface counts to this area.
    String currentAreaSlug;

    // Surface-group vocabulary; its keys are the tags offered by the room-edit tag row.
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();

    // Current facing
    private Direction facing = Direction.NORTH;
    private RoomEditDialog roomEditDialog;
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;   // admin "edit area" dialog
    ScriptEditorDialog scriptEditorDialog;   // admin script editor; owns its text + save
    private ScriptEditorOverlay scriptEditorOverlay;   // view and key routing for the script editor
    // Which mob program commit a script-editor save should finish.
    private String pendingProgramTrigger;
    private String pendingProgramArgument;
    private int pendingProgramIndex = -1;     // ≥0 = editing existing program at this index
    // When non-null, a script-editor save hands the trimmed text to this callback
    // instead of committing a mob program.
    private Consumer<String> longTextCallback;
    private boolean longTextAllowBlank;       // true when a blank text is still accepted

    /** Dismiss the script editor and clear every pending flag (program + long-text). */
    void closeScriptEditor() {
        // Cancel the dialog before dropping the reference so its own state is closed too.
        if (scriptEditorDialog != null) { scriptEditorDialog.cancel(); scriptEditorDialog = null; }
        pendingProgramTrigger = null;
        pendingProgramArgument = null;
        pendingProgramIndex = -1;
        longTextCallback = null;
        longTextAllowBlank = false;
        if (scriptEditorOverlay != null) scriptEditorOverlay.hide();
    }

    /** Handle one frame of the script editor: Escape or a cancel closes it, a save
     *  commits the overlay's text. */
    private void handleScriptEditor() {
        // Escape or a cancel is checked before the save, so a save arriving in the same frame is
        // discarded.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)
                || (scriptEditorOverlay != null && scriptEditorOverlay.consumeCancelled())) {
            closeScriptEditor();
            return;
        }
        if (scriptEditorOverlay != null && scriptEditorOverlay.consumeSaved()) {
            commitScriptEditorSave(scriptEditorOverlay.text());
        }
    }

    /** Save the live text: routed to the pending long-text callback when there is one,
     *  otherwise committed as the pending mob program (update or add). */
    void commitScriptEditorSave(String liveText) {
        // A save counts only while the editor dialog is still open; a late save after closing does
        // nothing.
        if (scriptEditorDialog == null || !scriptEditorDialog.isOpen()) return;
        scriptEditorDialog.setText(liveText);
        String saved = scriptEditorDialog.save();
        if (saved == null) return;                      // nothing to save
        // A pending long-text callback takes priority, so a mob program is committed only when no
        // callback is set.
        if (longTextCallback != null) {
            commitLongText(saved);
            return;
        }
        if (mobEditDialog == null) return;
        // An index of 0 or more updates that program and keeps the template's stored trigger and
        // argument; only the script text comes from the editor.
        if (pendingProgramIndex >= 0) {
            MobTemplateView.ProgramView p =
                    mobEditDialog.template.programs.get(pendingProgramIndex);
            String trig = p.trigger, arg = p.argument;
            mobEditDialog.commitUpdateProgram(pendingProgramIndex, trig, arg, saved);
        } else {
            // Otherwise a new program is added with the trigger and argument saved when the editor
            // was opened.
            mobEditDialog.commitAddProgram(pendingProgramTrigger, pendingProgramArgument, saved);
        }
    }

    /** Close the editor and hand the trimmed text to the pending callback; a blank text
     *  is dropped unless blanks are allowed. */
    private void commitLongText(String text) {
        // Copy the callback and the blank flag first, because closeScriptEditor() below clears
        // both fields.
        Consumer<String> cb = longTextCallback;
        boolean allowBlank = longTextAllowBlank;
        closeScriptEditor();                              // drops all pending-text state
        String trimmed = text == null ? "" : text.trim();
        // A null text becomes "" and whitespace-only text trims to "", so "   " reaches the
        // callback only when blanks are allowed.
        if (cb != null && (!trimmed.isEmpty() || allowBlank)) cb.accept(trimmed);
    }

    /** Room-edit dialog input: Escape closes, dragging over the preview orbits (shift pans),
     *  A/F turn and W/S zoom the camera, E opens the texture panel, Tab cycles the surface,
     *  G digs in the facing direction, Up/Down move the focus and the focused row takes
     *  Left/Right/Enter. */
    private void handleRoomEditDialog() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeRoomEditDialog();
            return;
        }

        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // Clamped to at least 1 so a window narrower than the panel still gives a positive preview
        // width.
        int viewW = Math.max(1, w - PANEL_W);
        float mx = Gdx.input.getX(), my = Gdx.input.getY();
        boolean overView = roomEditDialog.inPreviewRegion(mx, my, viewW, h);
        boolean shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                         || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        boolean middleHeld = Gdx.input.isButtonPressed(Input.Buttons.MIDDLE);
        boolean leftHeld = Gdx.input.isButtonPressed(Input.Buttons.LEFT);
        // Dragging works only while the pointer is over the preview and a mouse button is held;
        // Shift turns an orbit into a pan.
        if (overView && (middleHeld || leftHeld)) {
            if (shiftHeld) roomEditDialog.onPanDrag(mx, my);
            else           roomEditDialog.onOrbitDrag(mx, my);
        } else {
            // Every other frame ends the drag, so the next press starts a new drag instead of
            // jumping from the old position.
            roomEditDialog.onDragEnd();
        }

        // Orbit-camera controls: A/F turn ±5°, W/S zoom.
        if (Gdx.input.isKeyJustPressed(Input.Keys.A)) { roomEditDialog.nudgeOrbitYaw(-5f); return; }
        // Each key action returns, so at most one of them runs per frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.F)) { roomEditDialog.nudgeOrbitYaw(5f);  return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.W)) { roomEditDialog.zoomBy(-0.5f); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.S)) { roomEditDialog.zoomBy(0.5f);  return; }

        // Clicks on the ceiling/floor pick that surface and focus the surface row.
        if (roomEditPanel.consumeClickedCeiling()) {
            roomEditDialog.surfaceFocus = Surface.CEILING;
            roomEditDialog.focusedField = 8;
        }
        if (roomEditPanel.consumeClickedFloor()) {
            roomEditDialog.surfaceFocus = Surface.FLOOR;
            roomEditDialog.focusedField = 8;
        }
        int clickedField = roomEditPanel.consumeClickedField();
        // -1 means no click; rows 0 and 1 open their text editors, and any other row only takes
        // the focus.
        if (clickedField == 0) {
            onRoomEditEditName();
        } else if (clickedField == 1) {
            onRoomEditEditDesc();
        } else if (clickedField >= 0) {
            roomEditDialog.focusedField = clickedField;
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.E)) {
            enterTexturePanel(roomEditDialog.surfaceFocus);
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.TAB)) {
            roomEditDialog.cycleSurface(1);
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.G)) {
            // Digging uses the player's facing, not the orbit camera's yaw.
            connection.send(ClientCommand.dig(currentRoomId, facing));
            notice = "Digging " + facing + " ...";
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { roomEditDialog.moveFocus(-1); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { roomEditDialog.moveFocus(1);  return; }

        boolean left = Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
        boolean right = Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
        boolean enter = Gdx.input.isKeyJustPressed(Input.Keys.ENTER);
        // Row numbers 0 to 13 must match the panel's field indices and the focusedField values set
        // by the onRoomEdit* handlers.
        switch (roomEditDialog.focusedField) {
            case 0: // name
                if (enter) onRoomEditEditName();
                break;
            case 1: // description
                if (enter) onRoomEditEditDesc();
                break;
            case 2: // sector
                if (left) {
                    roomEditDialog.cycleSector(-1);
                    roomEditDialog.commitSector(currentRoom);
                } else if (right) {
                    roomEditDialog.cycleSector(1);
                    roomEditDialog.commitSector(currentRoom);
                }
                break;
            case 3: // width
                if (left) {
                    roomEditDialog.nudgeWidth(-1);
                    roomEditDialog.commitWidth(currentRoom);
                } else if (right) {
                    roomEditDialog.nudgeWidth(1);
                    roomEditDialog.commitWidth(currentRoom);
                }
                break;
            case 4: // length
                if (left) {
                    roomEditDialog.nudgeLength(-1);
                    roomEditDialog.commitLength(currentRoom);
                } else if (right) {
                    roomEditDialog.nudgeLength(1);
                    roomEditDialog.commitLength(currentRoom);
                }
                break;
            case 5: // shaped toggle
                // Enter, Left and Right all toggle the shaped flag.
                if (enter || left || right) {
                    roomEditDialog.draftShaped = !roomEditDialog.draftShaped;
                    roomEditDialog.commitShaped(currentRoom);
                }
                break;
            case 6: // map colour
                if (left) {
                    roomEditDialog.cycleMapColor(-1);
                    roomEditDialog.commitPickColor(currentRoom);
                } else if (right) {
                    roomEditDialog.cycleMapColor(1);
                    roomEditDialog.commitPickColor(currentRoom);
                }
                break;
            case 7: // rest bonus
                if (left) {
                    roomEditDialog.nudgeRestBonus(-1);
                    roomEditDialog.commitRestBonus(currentRoom);
                } else if (right) {
                    roomEditDialog.nudgeRestBonus(1);
                    roomEditDialog.commitRestBonus(currentRoom);
                }
                break;
            case 8: // surface
                if (left) {
                    roomEditDialog.cycleSurface(-1);
                } else if (right) {
                    roomEditDialog.cycleSurface(1);
                }
                break;
            case 9: // surface tag
                if (left) {
                    // The tag choices are rebuilt from the surface-group cache keys on every
                    // press, so the cycle order follows that map's key order.
                    roomEditDialog.cycleTag(-1, new ArrayList<>(surfaceGroupCache.groups().keySet()));
                    roomEditDialog.commitTag(currentRoom);
                } else if (right) {
                    roomEditDialog.cycleTag(1, new ArrayList<>(surfaceGroupCache.groups().keySet()));
                    roomEditDialog.commitTag(currentRoom);
                } else if (enter) {
                    promptTextEditable("Surface tag", roomEditDialog.tagForFocusOrEmpty(), 60, tag -> {
                        // A typed tag is sanitized before it becomes the draft tag.
                        roomEditDialog.setDraftTag(SurfaceRecipe.sanitizeTemplateId(tag));
                        roomEditDialog.commitTag(currentRoom);
                    });
                }
                break;
            case 10: // material
                // Enter opens the texture panel and returns before the material row's own handling
                // runs.
                if (enter) {
                    enterTexturePanel(roomEditDialog.surfaceFocus);
                    return;
                }
                handleDialogMaterial();
                break;
            case 11: // hue
                // Comma and period also step the hue by 10; Minus and Equals step roughness by 5;
                // scale uses only the arrow keys.
                if (left || Gdx.input.isKeyJustPressed(Input.Keys.COMMA)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeHue(-10));
                } else if (right || Gdx.input.isKeyJustPressed(Input.Keys.PERIOD)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeHue(10));
                }
                break;
            case 12: // roughness
                if (left || Gdx.input.isKeyJustPressed(Input.Keys.MINUS)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeRoughness(-5));
                } else if (right || Gdx.input.isKeyJustPressed(Input.Keys.EQUALS)) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeRoughness(5));
                }
                break;
            case 13: // scale
                if (left) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeScale(-5));
                } else if (right) {
                    applyDialogSurface(roomEditDialog.draftForFocus().copy().nudgeScale(5));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The mouse handlers set focusedField to the same row number the keyboard switch uses, so the
     * focus follows the control that was clicked.
     */
    private void onRoomEditSectorChange(int idx) {
        playUiClick();
        roomEditDialog.focusedField = 2;
        roomEditDialog.setSectorIndex(idx);
        roomEditDialog.commitSector(currentRoom);
    }

    private void onRoomEditMapColorChange(int idx) {
        playUiClick();
        roomEditDialog.focusedField = 6;
        roomEditDialog.setMapColorIndex(idx);
        roomEditDialog.commitPickColor(currentRoom);
    }

    private void onRoomEditShapedChange(boolean shaped) {
        playUiClick();
        roomEditDialog.focusedField = 5;
        roomEditDialog.draftShaped = shaped;
        roomEditDialog.commitShaped(currentRoom);
    }

    private void onRoomEditWidthStep(int delta) {
        playUiClick();
        roomEditDialog.focusedField = 3;
        roomEditDialog.nudgeWidth(delta);
        roomEditDialog.commitWidth(currentRoom);
    }

    private void onRoomEditLengthStep(int delta) {
        playUiClick();
        roomEditDialog.focusedField = 4;
        roomEditDialog.nudgeLength(delta);
        roomEditDialog.commitLength(currentRoom);
    }

    private void onRoomEditRestBonusStep(int steps) {
        playUiClick();
        roomEditDialog.focusedField = 7;
        roomEditDialog.nudgeRestBonus(steps);
        roomEditDialog.commitRestBonus(currentRoom);
    }

    private void onRoomEditSurfaceChange(Surface surface) {
        playUiClick();
        roomEditDialog.surfaceFocus = surface;
        roomEditDialog.focusedField = 8;
    }

    private void onRoomEditMaterialChange(String material) {
        playUiClick();
        roomEditDialog.focusedField = 10;
        SurfaceRecipe cur = roomEditDialog.draftForFocus().copy();
        cur.setMaterial(material);
        applyDialogSurface(cur);
    }

    private void onRoomEditEditTexture() {
        playUiClick();
        enterTexturePanel(roomEditDialog.surfaceFocus);
    }

    private void onRoomEditHueChange(int hue) {
        playUiClick();
        roomEditDialog.focusedField = 11;
        SurfaceRecipe cur = roomEditDialog.draftForFocus();
        // The slider gives an absolute value and this turns it into a step, e.g. hue 40 with the
        // slider at 70 gives nudgeHue(30).
        applyDialogSurface(cur.copy().nudgeHue(hue - cur.hue));
    }

    private void onRoomEditRoughnessChange(int roughness) {
        playUiClick();
        roomEditDialog.focusedField = 12;
        SurfaceRecipe cur = roomEditDialog.draftForFocus();
        applyDialogSurface(cur.copy().nudgeRoughness(roughness - cur.roughness));
    }

    private void onRoomEditScaleChange(int scale) {
        playUiClick();
        roomEditDialog.focusedField = 13;
        SurfaceRecipe cur = roomEditDialog.draftForFocus();
        applyDialogSurface(cur.copy().nudgeScale(scale - cur.scale));
    }

    private void onRoomEditEditName() {
        roomEditDialog.focusedField = 0;
        promptTextEditable("Room name", roomEditDialog.draftName, 60, name -> {
            roomEditDialog.draftName = name;
            roomEditDialog.commitName(currentRoom);
        });
    }

    private void onRoomEditEditDesc() {
        roomEditDialog.focusedField = 1;
        promptLongText("Room description", roomEditDialog.draftDesc, 4000, desc -> {
            roomEditDialog.draftDesc = desc;
            roomEditDialog.commitDesc(currentRoom);
        });
    }

    /** Mob-edit dialog keys: ESC closes the dialog, Up/Down move the focus, Left/Right
     *  step the focused value row and ENTER fires the focused row. */
    private void handleMobEditDialog() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeMobEditDialog();
            return;
        }

        // The row layout is rebuilt every frame from the template and the live state, so row
        // numbers can move as programs or gear change.
        MobEditDialog.Rows rows = MobEditDialog.rows(mobEditDialog.template, mobEditDialog.live);

        // A click on a row focuses it and fires it as ENTER would.
        int clicked = mobEditPanel.consumeClickedField();
        // A click focuses the row and activates it, then returns so no key is handled in the same
        // frame.
        if (clicked >= 0) {
            mobEditDialog.focusedRow = clicked;
            activateMobEditRow(rows, clicked);
            return;
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { mobEditDialog.moveFocus(-1); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { mobEditDialog.moveFocus(1);  return; }

        int fr = mobEditDialog.focusedRow;
        boolean onPrev = Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
        boolean onNext = Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
        if (onPrev || onNext) {
            int dir = onPrev ? -1 : 1;
            // Only rows 9 to 13 and 30 to 32 take Left/Right; on any other row the arrows do
            // nothing.
            switch (fr) {
                case 9:  mobEditDialog.nudgeLevel(dir); return;
                case 10: mobEditDialog.cycleRace(dir);  return;
                case 11: mobEditDialog.cycleCharClass(dir); return;
                case 12: mobEditDialog.cycleRole(dir); return;
                case 13: mobEditDialog.nudgeBossMultiplier(dir); return;
                case 30: mobEditDialog.cycleBodyPlan(dir); return;
                case 31: mobEditDialog.cycleMaterial(dir); return;
                case 32: mobEditDialog.cycleSize(dir);     return;
                default: return;
            }
        }

        if (!Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) return;
        activateMobEditRow(rows, mobEditDialog.focusedRow);
    }

    /** Fire a mob-edit row (ENTER or a left-click on it): text rows open an editor, the
     *  appearance rows open pickers or act, the remaining rows dispatch by their kind. */
    void activateMobEditRow(MobEditDialog.Rows rows, int fr) {
        // Rows 4 to 7 and 33 to 38 have fixed positions; every other row is found through the rows
        // tables below.
        switch (fr) {
            case 4: // keywords
                promptTextEditable("Mob keywords", mobEditDialog.draftKeywords, 200, v -> {
                    mobEditDialog.draftKeywords = v;
                    mobEditDialog.commitKeywords();
                });
                return;
            case 5: // short description
                promptTextEditable("Mob short description", mobEditDialog.draftShortDescr, 200, v -> {
                    mobEditDialog.draftShortDescr = v;
                    mobEditDialog.commitShortDescr();
                });
                return;
            case 6: // long description
                promptLongText("Mob long description", mobEditDialog.draftLongDescr, 2000, v -> {
                    mobEditDialog.draftLongDescr = v;
                    mobEditDialog.commitLongDescr();
                });
                return;
            case 7: // description
                promptLongText("Mob description", mobEditDialog.draftDescription, 4000, v -> {
                    mobEditDialog.draftDescription = v;
                    mobEditDialog.commitDescription();
                });
                return;
            case 33:
                openAppearanceFeaturePicker();
                return;
            case 34:
                openAppearanceEffectPicker();
                return;
            case 35: { // palette
                // Appearance can be null; the prompt then starts from an empty string.
                String cur = mobEditDialog.template.appearance != null
                        ? mobEditDialog.template.appearance.palette : null;
                promptTextEditable("Palette", cur != null ? cur : "", 200,
                    mobEditDialog::commitPalette);
                return;
            }
            case 36: { // texture
                String cur = mobEditDialog.template.appearance != null
                        ? mobEditDialog.template.appearance.texture : null;
                promptTextEditable("Texture", cur != null ? cur : "", 200,
                    mobEditDialog::commitTexture);
                return;
            }
            case 37:
                mobEditDialog.clearAppearance();
                return;
            case 38: // appearance preview
                sendAdmin("mob", "appearance " + mobEditDialog.template.slug + " preview");
                return;
            default: break;
        }
        // The checks run in a fixed order: ratio, program, schedule, raw sheets, give-item and
        // gear removal. The first match wins.
        if (isRatioRow(rows, fr)) { openMobRatioPicker(); return; }
        // Bounds-checked because the row index can lie past the end of programActions.
        if (fr >= 0 && fr < rows.programActions.length
                && rows.programActions[fr] != MobEditDialog.ProgramAction.NONE) {
            activateProgramRow(rows, fr);
            return;
        }
        if (activateMobScheduleAction(rows, fr)) return;
        if (openRawSheetsIfArtRow(rows, fr)) return;
        if (fr == rows.giveItemRow) { startGiveItemFlow(); return; }
        // Gear rows remove their entry.
        if (fr >= 0 && fr < rows.gearEntryIndex.length && rows.gearEntryIndex[fr] >= 0) {
            mobEditDialog.commitRemoveGear(rows.gearEntryIndex[fr]);
        }
    }

    private void handleAreaEditDialog() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeAreaEditDialog();
            return;
        }
        // Rows and surface counts are recomputed every frame, so rooms that arrive while the
        // dialog is open show up at once.
        AreaEditContentPlan.Rows rows = currentAreaEditRows();
        // A click on a row focuses and activates it.
        int clickedField = areaEditPanel.consumeClickedField();
        if (clickedField >= 0) {
            areaEditDialog.focusedRow = clickedField;
            activateAreaEditRow(rows, clickedField);
            return;
        }
        // L on a surface-group row launches instex for that group.
        if (Gdx.input.isKeyJustPressed(Input.Keys.L)) {
            // tagIds is indexed by row and holds null for rows that are not surface groups; rows
            // outside its bounds are treated the same way.
            String tagId = areaEditDialog.focusedRow >= 0
                            && areaEditDialog.focusedRow < rows.tagIds.length
                            ? rows.tagIds[areaEditDialog.focusedRow] : null;
            if (tagId != null) { launchInstexForAreaGroup(tagId); return; }
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP))   { areaEditDialog.moveFocus(-1, rows); return; }
        if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) { areaEditDialog.moveFocus(1, rows);  return; }
        boolean adjL = Gdx.input.isKeyJustPressed(Input.Keys.LEFT);
        boolean adjR = Gdx.input.isKeyJustPressed(Input.Keys.RIGHT);
        if (adjL || adjR) {
            int dir = adjL ? -1 : 1;
            nudgeAreaEditField(rows, areaEditDialog.focusedRow, dir);
            return;
        }
        // Enter activates the focused row just as a click on it would.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) activateAreaEditRow(rows, areaEditDialog.focusedRow);
    }

    /** The area-edit dialog's content rows, with surface counts taken from the rooms
     *  received for the current area. */
    private AreaEditContentPlan.Rows currentAreaEditRows() {
        // Only received rooms in the current area are counted, so rooms not yet received are
        // missing from the counts.
        Map<String, Integer> liveCounts = AreaEditContentPlan.affectedSurfaceCounts(
                worldRooms.values(), currentAreaSlug);
        return AreaEditContentPlan.rows(areaEditDialog.draftName, areaEditDialog.draftResetMsg,
                areaEditDialog.draftScale, surfaceGroupCache.groups(), liveCounts);
    }

}
