package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.syvofen.gm.common.ai.BaseSheetLayout;
import com.syvofen.gm.common.ai.CellBoundsOverride;

/**
 * The "Your appearance" window: shows the preview texture (optionally cropped
 * to the base sheet's front cell) when one is available, otherwise a wrapped
 * status label. The window is built lazily, rebuilt when the skin changes, and
 * centered on the stage around a fixed-size preview area.
 */
final class AppearanceOverlay {

    private Skin skin;
    private Window window;
    private Image image;
    private Label statusLabel;
    private boolean added;

    /** The last-applied status text, so {@link #sync} only re-sets the label
     *  when the text changes. */
    private String lastStatus = "";
    private Texture lastTex;
    private int lastCellX = -1;
    private int lastCellY = -1;
    private int lastCellW = -1;
    private int lastCellH = -1;
    private boolean lastCropFront;

    /**
     * True when the preview image draws a cropped <b>base sheet</b> front cell
     * instead of the whole source texture: only for the {@code basesheet} kind
     * in {@link AppearancePanel.Phase#PREVIEW}.
     */
    static boolean cropToFrontCell(String kind, AppearancePanel.Phase phase) {
        return phase == AppearancePanel.Phase.PREVIEW && "basesheet".equals(kind);
    }

    /**
     * The [x, y, w, h] source region {@link #sync} draws. When {@code cropFront}
     * (see {@link #cropToFrontCell}) and the texture has non-zero dimensions,
     * this is the front cell derived by {@link BaseSheetLayout#cellBounds} with
     * the given {@code override}. Otherwise the full texture (0,0,w,h).
     * Negative dimensions count as zero.
     */
    static int[] previewRegion(boolean cropFront, int texW, int texH,
                               CellBoundsOverride override) {
        // Negative sizes become zero. A zero-sized texture returns the full, empty region and
        // never reaches cellBounds.
        int w = Math.max(0, texW), h = Math.max(0, texH);
        if (!cropFront || w == 0 || h == 0) {
            return new int[] {0, 0, w, h};
        }
        BaseSheetLayout.CellBounds cb =
                BaseSheetLayout.cellBounds(BaseSheetLayout.BaseFrame.FRONT, w, h, override);
        return new int[] {cb.x, cb.y, cb.width, cb.height};
    }

    void sync(Stage stage, Skin skin, UiTheme theme, BitmapFont bodyFont,
              BitmapFont titleFont, Texture tex,
              CellBoundsOverride override, boolean cropFront,
              String status, float stageW, float stageH) {
        // The skin is compared by reference, so any new Skin instance forces a rebuild. rebuild()
        // clears lastStatus and lastTex, so the code below re-applies the text and the drawable to
        // the fresh actors.
        if (skin != this.skin || window == null) {
            rebuild(skin, theme, bodyFont, titleFont);
        }
        // Set (and re-wrap) the status text only when it changed.
        String s = status != null ? status : "";
        if (!s.equals(lastStatus)) {
            statusLabel.setText(s);
            lastStatus = s;
        }
        // The status label shows only when there is no texture; the image takes its place
        // otherwise.
        statusLabel.setVisible(tex == null);
        if (tex != null) {
            int[] r = previewRegion(cropFront, tex.getWidth(), tex.getHeight(), override);
            // A new region and drawable are allocated only when the texture or the crop rectangle
            // changes, not on every sync call.
            if (tex != lastTex || cropFront != lastCropFront || r[0] != lastCellX
                    || r[1] != lastCellY || r[2] != lastCellW || r[3] != lastCellH) {
                image.setDrawable(new TextureRegionDrawable(
                        new TextureRegion(tex, r[0], r[1], r[2], r[3])));
                lastTex = tex;
                lastCropFront = cropFront;
                lastCellX = r[0];
                lastCellY = r[1];
                lastCellW = r[2];
                lastCellH = r[3];
            }
            image.setVisible(true);
        } else {
            image.setDrawable(null);
            image.setVisible(false);
            // Clearing lastTex means that when the same texture comes back later, the drawable is
            // set again rather than skipped.
            lastTex = null;
        }
        // Size the panel around a fixed preview area and center it on the stage.
        float pad = theme.padLarge();
        float previewSize = 160f * theme.scale;
        // The window is never wider than the stage minus padding. For example, with scale 2 the
        // preview is 320; with stageW 300 and pad 10, ww = min(280, 340) = 280.
        float ww = Math.min(stageW - pad * 2f, previewSize + pad * 2f);
        float wh = Math.min(stageH - pad * 2f,
                previewSize + titleFont.getLineHeight() + pad * 3f);
        window.setSize(ww, wh);
        float rx = Math.round((stageW - ww) / 2f);
        // The window is centered at 55% of the stage height, a little above the middle. Math.max
        // keeps its bottom edge at least pad above the stage bottom.
        float ry = Math.round(stageH * 0.55f - wh / 2f);
        window.setPosition(rx, Math.max(pad, ry));
        window.invalidateHierarchy();
        // The added flag stops the window being added to the stage twice. toFront on every call
        // keeps it above actors added later.
        if (!added) { stage.addActor(window); added = true; }
        window.toFront();
    }

    void hide() {
        if (!added) return;
        window.remove(); // window is kept; re-added on the next sync
        added = false;
        // Resetting the cached texture and crop flag makes the next sync set the drawable again,
        // even for the same texture.
        lastTex = null;
        lastCropFront = false;
    }

    private void rebuild(Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont) {
        // The old window is taken off the stage before it is replaced; otherwise it would stay
        // there with nothing tracking it.
        if (added) { window.remove(); added = false; }
        this.skin = skin;
        lastStatus = "";
        lastTex = null;
        this.window = new Window("Your appearance", skin);
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        image = new Image();
        image.setScaling(Scaling.fit);
        statusLabel = new Label("", skin);
        statusLabel.setWrap(true);
        Table content = new Table();
        content.add(image).grow().pad(theme.pad()).row();
        content.add(statusLabel).growX().pad(theme.pad());
        window.add(content).grow();
    }
}
