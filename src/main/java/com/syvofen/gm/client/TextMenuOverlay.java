/*
 * Shows a centered, non-modal libGDX scene2d window with a vertically scrolling list of text lines
 * above a close button. The caller invokes sync on each update; it rebuilds the window only when
 * the skin, title or lines change, then sizes, centers and raises it, adding it to the stage once.
 * A close request is a flag set by the button's left-click listener or by requestClose, read and
 * cleared through consumeCloseRequested. The contains and closeControlContains hit tests give the
 * caller the inputs that shouldCloseOnLeftClick combines.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import java.util.List;

/**
 * Centered, non-modal text menu overlay showing a scrollable list of lines and a close button.
 */
final class TextMenuOverlay {
    private final GlyphLayout layout = new GlyphLayout();
    private final Vector2 tmpCoords = new Vector2();
    private Skin skin;
    private Window window;
    private TextButton closeButton;
    private String title = "";
    private List<String> lines = List.of();
    private boolean added;
    private float naturalContentW;
    private boolean closeRequested;

    /**
     * A click on the close control closes the menu, a click elsewhere inside the window keeps it
     * open, and any click outside the window closes it.
     */
    static boolean shouldCloseOnLeftClick(boolean clickOverWindow, boolean closeControlClicked) {
        return closeControlClicked || !clickOverWindow;
    }

    /**
     * Edges are inclusive, so a point exactly at x + w or y + h still counts as inside.
     */
    static boolean pointInBounds(float hudX, float hudY, float x, float y, float w, float h) {
        return hudX >= x && hudX <= x + w && hudY >= y && hudY <= y + h;
    }

    void sync(
            Stage stage,
            Skin skin,
            UiTheme theme,
            BitmapFont bodyFont,
            BitmapFont titleFont,
            String title,
            List<String> lines,
            float stageW,
            float stageH) {
        // The skin is compared by identity but the lines by equals, so a new list with the same
        // content does not cause a rebuild.
        boolean changed = skin != this.skin
                || window == null
                || !title.equals(this.title)
                || !lines.equals(this.lines);
        if (changed) {
            rebuild(skin, theme, bodyFont, titleFont, title, lines);
        }
        float pad = theme.padLarge();
        float lineH = bodyFont.getLineHeight();
        float titleBandH = PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad());
        float panelW =
                PanelMetrics.clampPanelWidth(
                        PanelMetrics.panelWidth(naturalContentW, pad), stageW, pad);
        // Height is the title band plus one line height per line and one extra line height, plus
        // both paddings, capped to the stage height minus a margin on each side. With band 30,
        // lineH 20, 5 lines, pad 8 and padLarge 16 it is 174; on a 100-high stage the cap gives
        // 68.
        float panelH =
                Math.min(
                        Math.max(0f, stageH - pad * 2f),
                        titleBandH + (lines.size() + 1) * lineH + theme.pad() + pad);
        window.setSize(panelW, panelH);
        // Positions are rounded to whole units so the centered window lands on integer
        // coordinates.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
        // Forces the window's table layout to recompute for the new size.
        window.invalidateHierarchy();
        // The added flag keeps the window from being added twice; rebuild and hide clear it when
        // they remove the window.
        if (!added) {
            stage.addActor(window);
            added = true;
        }
        // Raises the window on every sync so other stage actors do not cover it.
        window.toFront();
    }

    boolean contains(float hudX, float hudY) {
        if (!added || window == null) {
            return false;
        }
        return pointInBounds(hudX, hudY, window.getX(), window.getY(), window.getWidth(), window.getHeight());
    }

    boolean closeControlContains(float hudX, float hudY) {
        if (!added || closeButton == null) {
            return false;
        }
        // Turns the button's local origin into stage coordinates, reusing tmpCoords rather than
        // allocating a new vector.
        closeButton.localToStageCoordinates(tmpCoords.set(0f, 0f));
        return pointInBounds(
                hudX,
                hudY,
                tmpCoords.x,
                tmpCoords.y,
                closeButton.getWidth(),
                closeButton.getHeight());
    }

    /**
     * Reading clears the flag, so each request is reported once.
     */
    boolean consumeCloseRequested() {
        boolean result = closeRequested;
        closeRequested = false;
        return result;
    }

    void requestClose() {
        closeRequested = true;
    }

    /**
     * The window is kept after removal, so the next sync with unchanged content re-adds it without
     * rebuilding.
     */
    void hide() {
        if (added) {
            window.remove();
            added = false;
        }
        closeRequested = false;
    }

    private void rebuild(
            Skin skin,
            UiTheme theme,
            BitmapFont bodyFont,
            BitmapFont titleFont,
            String title,
            List<String> lines) {
        // The old window leaves the stage first, or it would stay visible after being replaced.
        if (added) {
            window.remove();
            added = false;
        }
        this.skin = skin;
        this.title = title;
        this.lines = lines;
        closeRequested = false;
        closeButton = null;

        // The natural width is the widest of the title and every line, each measured with its own
        // font.
        layout.setText(titleFont, title);
        float widest = layout.width;
        for (String line : lines) {
            layout.setText(bodyFont, line);
            widest = Math.max(widest, layout.width);
        }
        naturalContentW = widest;

        window = new Window(title, skin, "parchment");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));

        Table content = new Table();
        for (String line : lines) {
            content.add(new Label(line, skin)).left().row();
        }
        ScrollPane scrollPane = new ScrollPane(content, skin);
        scrollPane.setFadeScrollBars(false);
        // Scrolling is vertical only, so long lines widen the content rather than scroll sideways.
        scrollPane.setScrollingDisabled(true, false);

        closeButton = new TextButton("[Esc] Close", skin);
        closeButton.addListener(
                new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        // Returning false for other buttons leaves the event unhandled.
                        if (button != Input.Buttons.LEFT) {
                            return false;
                        }
                        requestClose();
                        return true;
                    }
                });

        window.add(scrollPane).grow().pad(theme.pad()).row();
        window.add(closeButton).left().padLeft(theme.pad()).padBottom(theme.pad());
    }
}
