/*
 * Draws an edit-mode overlay over HUD windows. sync builds a header band and one Entry per window
 * returned by hud.all(), sizes each block to its window, adds everything to the stage once and
 * brings it to the front on every call. Each Entry's body and corner handle carry drag listeners
 * that call HudLayout.moveTo or resizeTo while dragging and captureAnchors on release. draggingId
 * records the window mid-gesture so endGesture can capture its anchors from outside the listeners.
 * hoveredId is set by enter/exit listeners and picks the hover drawable at the next sync.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HUD edit mode made visible: a colour block is drawn over every HUD window, a header band across
 * the screen top carries the edit-mode hint, and each block takes drag (move) + resize-handle
 * (resize) input. Move/resize only act while {@link HudLayout#isEditMode()} is on and the window
 * is not locked.
 */
final class HudConfigOverlay {

    /** One block per HUD window id, in registry order. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Entries are only created inside sync after theme and hud are set, so the listeners read
     * these without null checks; endGesture checks hud because it can be called before any sync.
     */
    private Skin skin;
    private UiTheme theme;
    private HudLayout hud;

    private Table header;
    private Label headerLabel;

    /** Window the pointer is currently over, so exactly that block renders its hover chrome. */
    private String hoveredId;
    /** Drag/resize target, captured at drag start. */
    private String draggingId;
    /**
     * True while the header and blocks are on the stage; hide clears it so the next sync adds
     * everything again.
     */
    private boolean added;

    /** Shows or updates the overlay; {@code hint} is the header-band message. */
    void sync(Stage stage, Skin skin, UiTheme theme, HudLayout hud, String hint) {
        // skin starts null, so the first sync also rebuilds, which creates the header and
        // headerLabel used just below.
        if (skin != this.skin) rebuild(skin);
        this.theme = theme;
        this.hud = hud;

        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();

        // The band height comes from the hint font's line height plus theme padding, and the band
        // is pinned to the screen top: with h=720 and headerH=40 it sits at y=680.
        float headerH = PanelMetrics.titleBandHeight(headerLabel.getStyle().font.getLineHeight(), theme.pad());
        header.setBounds(0f, h - headerH, w, headerH);
        // Forces the header and its ancestors to lay out again, so the label cell follows the new
        // bounds.
        header.invalidateHierarchy();
        headerLabel.setText(hint);

        // One block per registered window, in registry order.
        for (HudWindow win : hud.all()) {
            // Entries are reused by id across syncs, so their listeners keep their grab state; the
            // map is only cleared when the skin changes.
            Entry entry = entries.computeIfAbsent(win.id, id -> new Entry(id, skin));
            entry.sync(win, win.id.equals(hoveredId));
            // When the overlay is already showing, a window first seen on a later sync gets its
            // block added here; on the first show the loop below adds every block together.
            if (added && entry.group.getStage() == null) stage.addActor(entry.group);
        }

        if (!added) {
            stage.addActor(header);
            for (Entry entry : entries.values()) stage.addActor(entry.group);
            added = true;
        }
        // Re-assert stacking every sync so the header and blocks stay above other stage actors.
        header.toFront();
        for (Entry entry : entries.values()) entry.group.toFront();
    }

    void hide() {
        // Calling hide while nothing is shown is a no-op.
        if (!added) return;
        header.remove();
        for (Entry entry : entries.values()) entry.group.remove();
        added = false;
    }

    /** Ends an in-flight drag/resize, capturing anchors for the window being dragged. */
    void endGesture() {
        // Anchors are recomputed for the current screen size and theme scale, and clearing
        // draggingId makes a repeat call do nothing.
        if (draggingId != null && hud != null) {
            hud.captureAnchors(draggingId, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), theme.scale);
            draggingId = null;
        }
    }

    private void rebuild(Skin skin) {
        // Header and blocks built with the old skin leave the stage first, and clearing entries
        // makes sync recreate every block with the new skin.
        if (added) hide();
        this.skin = skin;
        entries.clear();

        header = new Table();
        header.setBackground(skin.getDrawable("hudconfig-header"));
        header.left();
        headerLabel = new Label("", skin, "hudconfig-tag");
        headerLabel.setColor(UiTheme.CONFIG_TITLE_TEXT);
        header.add(headerLabel).left().expandX();
    }

    /** One window's colour block: chrome image + id/flags tag + top-right resize handle. */
    private final class Entry {

        final String id;
        final Group group = new Group();
        final Image fill = new Image();
        final Image handle = new Image();
        final Label tag;

        Entry(String id, Skin skin) {
            this.id = id;
            tag = new Label("", skin, "hudconfig-tag");
            tag.setTouchable(Touchable.disabled); // the block's drag listener sees through the label

            fill.setDrawable(skin.getDrawable("hudconfig-normal"));
            fill.setTouchable(Touchable.enabled);
            fill.addListener(new MoveListener());

            handle.setDrawable(skin.getDrawable("white"));
            handle.setColor(UiTheme.CONFIG_RESIZE_HANDLE);
            handle.setTouchable(Touchable.enabled);
            handle.addListener(new ResizeListener());

            // Hover is tracked on the whole group; exit only clears hoveredId if it still names
            // this block, so an enter on a neighbouring block that fires first is not undone.
            group.addListener(new InputListener() {
                @Override
                public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                    hoveredId = id;
                }

                @Override
                public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                    if (id.equals(hoveredId)) hoveredId = null;
                }
            });

            group.addActor(fill);
            group.addActor(handle);
            group.addActor(tag);
        }

        void sync(HudWindow win, boolean hovered) {
            // The group uses the window's stage coordinates, while its children are placed
            // relative to the group origin.
            group.setBounds(win.x, win.y, win.w, win.h);
            fill.setBounds(0f, 0f, win.w, win.h);
            fill.setDrawable(skin.getDrawable(chromeName(win, hovered)));
            float handleSize = theme.hudHandle();
            // The handle fills the top-right corner: with w=200, h=100 and a handle size of 12 it
            // spans x 188 to 200 and y 88 to 100.
            handle.setBounds(win.w - handleSize, win.h - handleSize, handleSize, handleSize);

            String text = win.id
                    + (win.locked ? "  [locked]" : "")
                    + (win.visible ? "" : "  [hidden]")
                    + (win.edgeDocked ? "  [docked]" : "");
            tag.setText(text);
            // Red is dimmed for hidden windows and blue for locked ones, so a visible locked
            // window is tinted (1, 0.95, 0.6).
            tag.setColor(win.visible ? 1f : 0.6f, 0.95f, win.locked ? 0.6f : 1f, 1f);
            // pack sizes the label to its text, so the height used below is the text height and
            // the tag hugs the top-left corner, inset by smallGap.
            tag.pack();
            tag.setPosition(theme.smallGap(), win.h - tag.getHeight() - theme.smallGap());
        }

        private String chromeName(HudWindow win, boolean hovered) {
            // Locked takes precedence over hidden: a locked hidden window that is hovered picks
            // hudconfig-locked-hover.
            String state = win.locked ? "locked" : !win.visible ? "hidden" : "normal";
            return hovered ? "hudconfig-" + state + "-hover" : "hudconfig-" + state;
        }

        /** Dragging the block body moves the window, keeping the grab offset. */
        private final class MoveListener extends DragListener {

            private float grabDx;
            private float grabDy;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                HudWindow win = hud.get(id);
                // Every callback checks lock and edit mode again, so locking a window or leaving
                // edit mode mid-drag stops further moves; a rejected start leaves draggingId
                // untouched.
                if (win == null || win.locked || !hud.isEditMode()) return;
                draggingId = id;
                // The pointer's offset from the window origin is kept so the window does not jump:
                // grabbing at (130, 70) on a window at (100, 50) stores (30, 20), and a later
                // pointer at (230, 170) moves the window to (200, 150).
                grabDx = event.getStageX() - win.x;
                grabDy = event.getStageY() - win.y;
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                HudWindow win = hud.get(id);
                if (win == null || win.locked || !hud.isEditMode()) return;
                hud.moveTo(id, event.getStageX() - grabDx, event.getStageY() - grabDy,
                        Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                HudWindow win = hud.get(id);
                if (win == null || win.locked || !hud.isEditMode()) return;
                // On release, anchors are recorded for the dropped position, and then HudLayout
                // applies edge docking for it.
                hud.captureAnchors(id, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), theme.scale);
                hud.applyEdgeDockAfterMove(id);
                // draggingId is only cleared when this block owns the gesture, so a drag running
                // on another block is left intact.
                if (id.equals(draggingId)) draggingId = null;
            }
        }

        /** The handle resizes via {@link HudLayout#resizeTo}. */
        private final class ResizeListener extends DragListener {

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                HudWindow win = hud.get(id);
                if (win == null || win.locked || !hud.isEditMode()) return;
                draggingId = id;
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                HudWindow win = hud.get(id);
                if (win == null || win.locked || !hud.isEditMode()) return;
                // The pointer's offset from the window origin is passed as the new size: a pointer
                // at (300, 180) on a window at (100, 50) requests 200 by 130.
                hud.resizeTo(id, event.getStageX() - win.x, event.getStageY() - win.y,
                        Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                HudWindow win = hud.get(id);
                if (win == null || win.locked || !hud.isEditMode()) return;
                // A resize release records anchors but, unlike a move, applies no edge docking.
                hud.captureAnchors(id, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), theme.scale);
                if (id.equals(draggingId)) draggingId = null;
            }
        }
    }
}
