package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Renders the edge-docked window dock tags.
 *
 * <p>For every tag laid out by {@link EdgeDock#layoutTags}, a fixed-size tag is drawn against its
 * edge — left/right edges are vertical columns, top/bottom edges horizontal rows. A tag whose
 * window is currently revealed (see {@link EdgeDock#resolveRevealed}) is drawn highlighted.
 *
 * <p>The tags are a per-frame overlay: Group/Image/Label actors built against the theme
 * {@link Skin} and diffed in place via {@link #sync}/{@link #hide}.
 */
final class EdgeDockOverlay {
    /** The skin the cached actors were built against — a reload must rebuild them. */
    private Skin skin;
    /** One pooled tag actor per dock tag, grown on demand. */
    private final List<Entry> entries = new ArrayList<>();
    /** Whether the entry actors are currently parented into the Stage. */
    private boolean added;

    /** Sync the overlay to the current {@code tags}; a tag whose window is in {@code revealed} is highlighted. */
    void sync(Stage stage, Skin skin, List<EdgeDock.Tag> tags, Set<String> revealed) {
        // Compared by identity, so any new Skin instance drops all actors; their labels and
        // drawables come from the old skin.
        if (skin != this.skin) rebuild(skin);
        if (tags == null || tags.isEmpty()) {
            // hide() empties the pool, so the next non-empty sync builds fresh actors.
            hide();
            return;
        }
        // Resize the pool to the tag count. Actors are only added/removed when the count changes,
        // so a frame whose tag count is unchanged does no Stage churn.
        while (entries.size() < tags.size()) {
            Entry e = new Entry(this.skin);
            entries.add(e);
            // Add a new entry right away only if the pool is already on the Stage; otherwise the
            // block below adds every entry at once.
            if (added) stage.addActor(e.group);
        }
        while (entries.size() > tags.size()) {
            Entry removed = entries.remove(entries.size() - 1);
            removed.group.remove();
        }
        for (int i = 0; i < tags.size(); i++) {
            EdgeDock.Tag tag = tags.get(i);
            boolean open = revealed != null && revealed.contains(tag.windowId);
            // Entry i is reused for whatever tag is at index i, so Entry.sync must overwrite every
            // per-tag property.
            entries.get(i).sync(tag, open);
        }
        if (!added) {
            for (Entry e : entries) stage.addActor(e.group);
            added = true;
        }
        // Brought to front every frame so the tags stay above actors added to the Stage later.
        for (Entry e : entries) e.group.toFront();
    }

    /** Drop every tag actor from the Stage. */
    void hide() {
        for (Entry e : entries) e.group.remove();
        entries.clear();
        added = false;
    }

    private void rebuild(Skin skin) {
        // Entries are not rebuilt here; the pool regrows with the new skin on the next non-empty
        // sync.
        hide();
        this.skin = skin;
    }

    /** One tag: a {@link Group} holding the fill image + the window-id label. */
    private static final class Entry {
        final Group group = new Group();
        final Image fill = new Image();
        final Label label;

        Entry(Skin skin) {
            // The skin must define both a Label style and a drawable named "edge-dock-tag".
            label = new Label("", skin, "edge-dock-tag");
            label.setAlignment(Align.center);
            label.setTouchable(Touchable.disabled);
            fill.setDrawable(skin.getDrawable("edge-dock-tag"));
            fill.setTouchable(Touchable.disabled);
            // Tags are display-only and never take input from whatever lies beneath them.
            group.setTouchable(Touchable.disabled);
            group.addActor(fill);
            group.addActor(label);
        }

        void sync(EdgeDock.Tag tag, boolean revealed) {
            group.setBounds(tag.x, tag.y, tag.w, tag.h);
            fill.setBounds(0f, 0f, tag.w, tag.h);
            // Highlight the fill while the tag's window is revealed.
            fill.setColor(revealed ? UiTheme.EDGE_DOCK_TAG_REVEALED : UiTheme.EDGE_DOCK_TAG_FILL);
            label.setText(shortLabel(tag.windowId));
            label.setColor(UiTheme.EDGE_DOCK_TAG_TEXT);
            label.setBounds(0f, 0f, tag.w, tag.h);
        }

        /** A short, tag-sized form of the window id (the tag band is narrow). */
        private static String shortLabel(String id) {
            if (id == null || id.isEmpty()) return "?";
            // Keep the tag text short so it fits the narrow band at any scale.
            if (id.length() <= 8) return id;
            // Ids longer than 8 characters become 10: for example, "inventory_panel" shows as
            // "invento...".
            return id.substring(0, 7) + "...";
        }
    }
}
