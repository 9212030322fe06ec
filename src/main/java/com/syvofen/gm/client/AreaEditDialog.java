package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.function.Consumer;

/**
 * Pure mutable state for the area-editing panel. Holds the live draft of each
 * scalar field plus the focused-row index, and wraps {@link ClientCommand}
 * construction for every area mutation. The scale helper clamps before sending.
 */
class AreaEditDialog {

    /** Index of the first editable row (after the "Area Settings" header at 0). */
    static final int FIRST_FIELD_ROW = 1;
    /** Area scale dial step. */
    static final int AREA_SCALE_STEP = 1;
    /** Group hue step (degrees). */
    static final int HUE_STEP = 10;
    /** Group roughness step. */
    static final int ROUGHNESS_STEP = 5;
    /** Group texture-scale step. */
    static final int GROUP_SCALE_STEP = 5;
    /** Group rotation step (degrees). */
    static final int GROUP_ROTATION_STEP = 15;
    /** Group count (detail density) step. */
    static final int GROUP_COUNT_STEP = 1;

    /** Slug of the open area, sent with the surface-group ops. */
    final String roomId;
    String draftName;
    String draftResetMsg;
    int draftScale;
    /**
     * Row 1 is the Name field, because rows() always puts a header at index 0.
     */
    int focusedRow = FIRST_FIELD_ROW;

    private final Consumer<ClientCommand> send;

    AreaEditDialog(String name, String resetMsg, int scale, String roomId,
                   Consumer<ClientCommand> send) {
        this.send = send;
        this.roomId = roomId;
        // Null name or message becomes "", so commits never send a null draft.
        this.draftName = name != null ? name : "";
        this.draftResetMsg = resetMsg != null ? resetMsg : "";
        this.draftScale = scale;
    }

    void moveFocus(int delta, AreaEditContentPlan.Rows rows) {
        // Can set focusedRow to -1 when the row list is empty.
        focusedRow = rows.nextFocusable(focusedRow, delta);
    }

    void commitName() { send.accept(ClientCommand.editArea(draftName, null, null)); }

    void commitResetMsg() { send.accept(ClientCommand.editArea(null, draftResetMsg, null)); }

    void nudgeScale(int delta) {
        // The value is clamped to 1..20 before sending. For example, 20 + 1 stays 20 and is still
        // sent.
        draftScale = clampScale(draftScale + delta);
        send.accept(ClientCommand.editArea(null, null, draftScale));
    }

    /**
     * The upper bound is 20 and the lower bound is 1, so the scale never reaches zero or goes
     * negative.
     */
    private static int clampScale(int v) { return Math.max(1, Math.min(20, v)); }

    /** Commit a surface-group recipe edit for the open area. */
    void commitGroupRecipe(String tagId, SurfaceRecipe recipe) {
        send.accept(ClientCommand.editAreaSurfaceGroup(roomId, tagId, recipe));
    }

    /** Rename a surface-group tag. */
    void commitRenameGroup(String fromTagId, String toTagId) {
        send.accept(ClientCommand.renameSurfaceGroup(roomId, fromTagId, toTagId));
    }
}
