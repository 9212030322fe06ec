/*
 * Shows a centred, non-movable, non-modal scene2d window whose rows are text buttons, kept in step
 * with the title, lines, dim flags and tooltips passed to each sync call. sync normalizes the flag
 * arrays and rebuilds the window only when the skin or any content differs from the last build. It
 * then checks one row, resizes and centres the window, and puts it on the stage and in front. A
 * click stores the row index and runs the callback, and consumeClickedRow reads and clears it.
 * hide detaches the window but keeps it, so a later sync with unchanged content re-adds it without
 * rebuilding.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextTooltip;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Arrays;

final class MenuOverlay {
    private final Runnable onRowActivated;
    /**
     * Reused for every text measurement in rebuild, while tmpCoords is reused by hoveredRow on
     * each sync.
     */
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmpCoords = new Vector2();

    private Skin skin;
    private Window window;
    private TextButton[] buttons = new TextButton[0];
    private String title = "";
    private String[] lines = new String[0];
    private boolean[] dim = new boolean[0];
    private String[] tooltips = new String[0];
    /**
     * Widest measured text among the title and all lines, from the last rebuild; it is the input
     * to the panel width in sync.
     */
    private float naturalContentW;
    private boolean added;
    /**
     * -1 means no click is pending.
     */
    private int clickedRow = -1;

    MenuOverlay(Runnable onRowActivated) {
        this.onRowActivated = onRowActivated;
    }

    void sync(Stage stage, Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont,
            String title, String[] lines, boolean[] dim, String[] tooltips,
            int selIndex, float stageW, float stageH) {
        // Pads or trims both arrays to lines.length so null or short inputs compare equal to the
        // stored, already normalized copies; a null dim with 3 lines becomes {false, false,
        // false}.
        boolean[] normDim = normalizeDim(dim, lines.length);
        String[] normTooltips = normalizeTooltips(tooltips, lines.length);
        // Skin is compared by identity and arrays by content, so passing an equal but newly
        // allocated array each frame does not trigger a rebuild.
        boolean changed = skin != this.skin
            || window == null
            || !title.equals(this.title)
            || !Arrays.equals(lines, this.lines)
            || !Arrays.equals(normDim, this.dim)
            || !Arrays.equals(normTooltips, this.tooltips);
        if (changed) {
            rebuild(skin, theme, bodyFont, titleFont, title, lines, normDim, normTooltips);
        }

        // A hovered enabled row takes precedence over the caller's selection index.
        int hovered = hoveredRow();
        int effective = hovered >= 0
            ? hovered
            : PanelMetrics.clampMenuIndex(selIndex, lines.length);
        for (int i = 0; i < buttons.length; i++) {
            // A dimmed row is never shown checked, even when the effective index lands on it.
            buttons[i].setChecked(i == effective && !this.dim[i]);
        }

        float panelW = PanelMetrics.clampPanelWidth(
            PanelMetrics.panelWidth(naturalContentW, theme.padLarge()), stageW, theme.padLarge());
        float titleBandH = PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad());
        // Must match the row height used in rebuild. At scale 1.5 a row is 36, so three rows add
        // 108 to the title band and bottom padding.
        float lineH = 24f * theme.scale;
        float panelH = titleBandH + lines.length * lineH + theme.padLarge();
        window.setSize(panelW, panelH);
        // Rounds to whole pixels; with stageW 1280 and panelW 401, (1280 - 401) / 2 = 439.5 rounds
        // to 440.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
        // Forces the window's table to lay out again for the new size.
        window.invalidateHierarchy();

        // The added flag keeps the window from being added to the stage twice; toFront runs on
        // every call so actors added later do not cover it.
        if (!added) {
            stage.addActor(window);
            added = true;
        }
        window.toFront();
    }

    void hide() {
        if (added) {
            window.remove();
            added = false;
        }
    }

    /**
     * Read-and-clear: returns the row clicked since the previous call, or -1 if there was none.
     */
    int consumeClickedRow() {
        int row = clickedRow;
        clickedRow = -1;
        return row;
    }

    private void rebuild(Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont,
            String title, String[] lines, boolean[] dim, String[] tooltips) {
        // Detaches the old window so it is not left on the stage; because added becomes false,
        // sync adds the new one.
        if (added) {
            window.remove();
            added = false;
        }
        this.skin = skin;
        this.title = title;
        // Cloned so that later changes to the caller's array cannot make Arrays.equals miss a
        // change. dim and tooltips are already fresh arrays from the normalizers.
        this.lines = lines.clone();
        this.dim = dim;
        this.tooltips = tooltips;
        // Drops any pending click, since it indexed the old rows.
        this.clickedRow = -1;

        // Natural width is the widest of the title in the title font and each line in the body
        // font.
        layout.setText(titleFont, title);
        float widest = layout.width;
        for (String line : lines) {
            layout.setText(bodyFont, line);
            widest = Math.max(widest, layout.width);
        }
        naturalContentW = widest;

        window = new Window(title, skin, "menu");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));

        float lineH = 24f * theme.scale;
        Table rows = new Table();
        buttons = new TextButton[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Captured per iteration so each listener reports its own index.
            final int row = i;
            TextButton button = new TextButton(lines[i], skin, "menu-row");
            button.getLabel().setAlignment(Align.left);
            button.getLabel().setEllipsis(true);
            // Dimmed rows are disabled and untouchable, so they show disabled and receive no
            // clicks.
            button.setDisabled(dim[i]);
            button.setTouchable(dim[i] ? Touchable.disabled : Touchable.enabled);
            // Optional per-row hover tooltip.
            if (tooltips[i] != null && !tooltips[i].isEmpty()) {
                button.addListener(new TextTooltip(tooltips[i], skin));
            }
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Stored before the callback runs so the callback can already read it through
                    // consumeClickedRow.
                    clickedRow = row;
                    onRowActivated.run();
                }
            });
            // Each row fills the width with a fixed height of lineH, inset by theme.pad on both
            // sides.
            rows.add(button).growX().height(lineH).left().padLeft(theme.pad()).padRight(theme.pad());
            rows.row();
            buttons[i] = button;
        }
        window.add(rows).grow();
    }

    /** Returns the hovered enabled row index, or {@code -1} if the mouse is elsewhere. */
    private int hoveredRow() {
        float mx = Gdx.input.getX();
        // Input y counts down from the top, so it is flipped against the screen height before
        // comparing with the button's stage-space bounds.
        float my = Gdx.graphics.getHeight() - Gdx.input.getY();
        int rowCount = buttons.length;
        // Skips dimmed rows and returns the first enabled row whose bounds contain the pointer;
        // the edges count as inside.
        for (int i = 0; i < rowCount; i++) {
            if (!dim[i]) {
                // Converts the button's local origin (its bottom-left corner) to stage
                // coordinates.
                buttons[i].localToStageCoordinates(tmpCoords.set(0, 0));
                float bw = buttons[i].getWidth();
                float bh = buttons[i].getHeight();
                if (mx >= tmpCoords.x && mx <= tmpCoords.x + bw
                        && my >= tmpCoords.y && my <= tmpCoords.y + bh) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Copies at most n entries; missing ones stay null, which rebuild treats as no tooltip, and
     * extra ones are dropped.
     */
    private static String[] normalizeTooltips(String[] tooltips, int n) {
        String[] result = new String[n];
        if (tooltips != null) {
            for (int i = 0; i < n && i < tooltips.length; i++) {
                result[i] = tooltips[i];
            }
        }
        return result;
    }

    /**
     * Same padding as the tooltips: rows with no entry become not dimmed.
     */
    private static boolean[] normalizeDim(boolean[] dim, int n) {
        boolean[] result = new boolean[n];
        if (dim != null) {
            for (int i = 0; i < n && i < dim.length; i++) {
                result[i] = dim[i];
            }
        }
        return result;
    }
}
