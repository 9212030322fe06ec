package com.syvofen.gm.client;

import com.syvofen.gm.common.help.AdminHelp;
import com.syvofen.gm.common.help.HelpTopic;
import com.syvofen.gm.common.help.HelpTree;
import com.syvofen.gm.common.help.HelpTreeLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the cached help {@link HelpTree}: the bundled corpus
 * ({@link HelpTreeLoader#loadDefault}) with server-sent topics merged over it
 * ({@link #mergeServerTopics}), plus a flat text view of the visible help
 * ({@link #lines}).
 */
final class HelpPanel {

    /** Bundled corpus loaded once, with server topics merged over it. Volatile
     * for the lock-free fast read in {@link #tree}; writes hold the class lock. */
    private static volatile HelpTree cachedTree;

    private HelpPanel() {
    }

    /** The body lines of every visible topic, resolved against {@code bindings};
     * console-branch articles are excluded. */
    static String[] lines(final boolean isAdmin, final boolean recallEnabled, final boolean hasVerticalExit,
            final KeyBindings bindings) {
        final HelpTree tree = tree();
        // Same condition names as HelpBrowserModel.setGates, so the flat text and the tree gate
        // alike.
        final Set<String> enabled = new LinkedHashSet<>();
        if (recallEnabled) {
            enabled.add("recallEnabled");
        }
        if (hasVerticalExit) {
            enabled.add("hasVerticalExit");
        }
        final List<String> out = new ArrayList<>();
        for (final HelpTopic topic : tree.allTopics()) {
            // Console-branch articles are excluded here, as they are from the tree view.
            if (!HelpTree.isVisible(topic, isAdmin, enabled) || AdminHelp.isConsoleBranchTopic(tree, topic)) {
                continue;
            }
            if (topic.body == null) {
                continue;
            }
            for (final String line : topic.body) {
                if (line == null) {
                    continue;
                }
                out.add(HelpKeyLabelResolver.resolve(line, bindings));
            }
        }
        return out.toArray(new String[0]);
    }

    /** The cached tree; the lazy fill runs under the class lock so it is race-free
     * with {@link #mergeServerTopics}. */
    static HelpTree tree() {
        // The volatile field is read once into a local, so a concurrent reset cannot turn a
        // non-null check into a null return.
        final HelpTree local = cachedTree;
        if (local != null) {
            return local;
        }
        synchronized (HelpPanel.class) {
            // ensureLoaded re-checks under the lock, so concurrent first callers load the corpus
            // only once.
            return ensureLoaded();
        }
    }

    /** Fill {@link #cachedTree} from the bundled corpus if empty; caller must hold
     * the class lock. */
    private static HelpTree ensureLoaded() {
        if (cachedTree == null) {
            try {
                cachedTree = HelpTreeLoader.loadDefault();
            } catch (final IOException e) {
                // On failure cachedTree stays null, so the next call tries to load again.
                throw new UncheckedIOException("Failed to load help corpus", e);
            }
        }
        return cachedTree;
    }

    /**
     * Merge server topics over the cached tree, keyed by id: a server topic replaces
     * a same-id topic, otherwise it is added. Topics without an id are skipped.
     */
    static void mergeServerTopics(final List<HelpTopic> serverTopics) {
        if (serverTopics == null || serverTopics.isEmpty()) {
            return;
        }
        synchronized (HelpPanel.class) {
            // Loading first means server topics are layered over the bundled corpus rather than
            // replacing it.
            final HelpTree base = ensureLoaded(); // loads the bundled corpus first
            final LinkedHashMap<String, HelpTopic> byId = new LinkedHashMap<>();
            for (final HelpTopic topic : base.allTopics()) {
                // LinkedHashMap keeps the bundled order. A replaced id keeps its original
                // position, and new ids are appended at the end.
                byId.put(topic.id, topic);
            }
            for (final HelpTopic topic : serverTopics) {
                if (topic == null || topic.id == null || topic.id.isBlank()) {
                    continue; // a malformed topic is dropped, never fatal
                }
                topic.ensureLists();
                byId.put(topic.id, topic); // server override-or-add
            }
            // The merged tree is published in one volatile write, so readers see either the old
            // tree or the new one.
            cachedTree = new HelpTree(new ArrayList<>(byId.values()));
        }
    }

    /** Drop the cached tree; the next read reloads the bundled corpus. */
    static void resetToBundled() {
        synchronized (HelpPanel.class) {
            // Any merged server topics are discarded as well.
            cachedTree = null;
        }
    }
}
