/*
 * Builds the admin command reference from a HelpTree by finding the topic with id admin.commands
 * and flattening its subtree into text lines. Lines are gathered depth-first. A topic's own body
 * comes before its children's, and siblings follow the tree's child order. Topic lookup searches
 * only below the branch root, trying case-insensitive exact titles across the whole subtree before
 * any keyword. A default tree is loaded once when the class initialises, so a missing or malformed
 * bundled resource fails the class load rather than a later call.
 */
package com.syvofen.gm.common.help;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure helper for the admin console command reference. Lines are sourced from the
 * admin branch of {@code help-tree.json}.
 */
public final class AdminHelp {

    /**
     * Id of the branch root; every line list and lookup here is limited to this topic and its
     * descendants.
     */
    public static final String BRANCH_ID = "admin.commands";
    public static final String MENU_TITLE = "Admin Commands";

    public static final List<String> CONSOLE_VERBS = List.of(
            "goto", "stat", "dig", "edit-room", "sector", "area", "restore",
            "mute", "unmute", "reports", "announce", "restart", "reload",
            "mob", "generate", "art", "defaultart"
    );

    /**
     * Loaded eagerly during class initialisation, before any method can run.
     */
    private static final HelpTree DEFAULT = loadDefault();

    private AdminHelp() {}

    /** Default classpath tree ({@code help/help-tree.json}). */
    public static HelpTree defaultTree() {
        return DEFAULT;
    }

    /** Composed help lines for the full admin subtree. */
    public static List<String> lines(HelpTree tree) {
        // A null tree, or one without the branch topic, gives an immutable empty list; a found
        // branch gives a new mutable list.
        HelpTopic root = tree != null ? tree.byId(BRANCH_ID) : null;
        if (root == null) return List.of();
        List<String> out = new ArrayList<>();
        appendSubtreeLines(tree, root, out);
        return out;
    }

    /** Composed lines using the default classpath tree. */
    public static List<String> lines() {
        return lines(DEFAULT);
    }

    /**
     * Lines for a single topic — title or keyword match under the
     * admin branch. Empty query → {@link #lines(HelpTree)}.
     */
    public static List<String> linesForTopic(HelpTree tree, String query) {
        // A null or blank query returns the whole admin subtree, including the branch root's own
        // body lines.
        if (query == null || query.isBlank()) {
            return lines(tree);
        }
        HelpTopic match = findTopic(tree, query.trim());
        // No match gives an empty list; otherwise the matched topic's body comes first, then those
        // of its descendants.
        if (match == null) return List.of();
        List<String> out = new ArrayList<>();
        appendSubtreeLines(tree, match, out);
        return out;
    }

    /** Convenience for {@link #defaultTree()}. */
    public static List<String> linesForTopic(String query) {
        return linesForTopic(DEFAULT, query);
    }

    /**
     * Resolve an admin subtopic by exact title or keyword (case-insensitive),
     * restricted to descendants of {@link #BRANCH_ID}.
     */
    public static HelpTopic findTopic(HelpTree tree, String query) {
        if (tree == null || query == null || query.isBlank()) return null;
        HelpTopic root = tree.byId(BRANCH_ID);
        if (root == null) return null;
        String needle = query.trim().toLowerCase(Locale.ROOT);

        // Titles are checked across the entire subtree before any keyword, so a title match
        // anywhere wins over a keyword on a shallower topic. Example: if "mute" is a keyword of a
        // child and the title of a grandchild, the grandchild is returned. The branch root itself
        // is never a candidate because both searches start at its children.
        HelpTopic byTitle = findByTitle(tree, root, needle);
        if (byTitle != null) return byTitle;
        return findByKeyword(tree, root, needle);
    }

    public static boolean hasTopicForVerb(HelpTree tree, String verb) {
        // True only when the verb resolves by title or keyword under the admin branch; a null or
        // blank verb gives false.
        return findTopic(tree, verb) != null;
    }

    /** True when the topic is in the admin branch subtree (including the branch root). */
    public static boolean isConsoleBranchTopic(HelpTree tree, HelpTopic topic) {
        if (tree == null || topic == null) return false;
        HelpTopic cur = topic;
        // Parent links are followed for at most 64 steps. A topic nested deeper, or one whose
        // chain reaches an id absent from the tree, is reported as outside the branch.
        int guard = 0;
        while (cur != null && guard++ < 64) {
            if (BRANCH_ID.equals(cur.id)) return true;
            if (cur.parentId == null || cur.parentId.isBlank()) return false;
            cur = tree.byId(cur.parentId);
        }
        return false;
    }

    public static String unknownTopicMessage(String query) {
        // The query is inserted as given, so a null query appears as the text null.
        return "No help topic for '" + query + "'. Type 'help' for the full list.";
    }

    private static HelpTree loadDefault() {
        try {
            return HelpTreeLoader.loadDefault();
        } catch (IOException e) {
            // The checked IOException is wrapped so it can leave the static initializer of
            // DEFAULT.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void appendSubtreeLines(HelpTree tree, HelpTopic topic, List<String> out) {
        // The body field is public and may have been set to null after the tree was built; this
        // keeps addAll from throwing.
        topic.ensureLists();
        out.addAll(topic.body);
        // Recursion depth equals the subtree depth, and it ends because HelpTree rejects parent
        // cycles when it is built.
        for (HelpTopic child : tree.childrenOf(topic.id)) {
            appendSubtreeLines(tree, child, out);
        }
    }

    private static HelpTopic findByTitle(HelpTree tree, HelpTopic root, String needle) {
        for (HelpTopic child : tree.childrenOf(root.id)) {
            HelpTopic hit = findByTitleRecursive(tree, child, needle);
            if (hit != null) return hit;
        }
        return null;
    }

    private static HelpTopic findByTitleRecursive(HelpTree tree, HelpTopic topic, String needle) {
        // The title is lower-cased with Locale.ROOT to match the already lower-cased needle. A
        // topic is checked before its children, so the first hit in pre-order wins.
        if (topic.title != null && topic.title.toLowerCase(Locale.ROOT).equals(needle)) {
            return topic;
        }
        for (HelpTopic child : tree.childrenOf(topic.id)) {
            HelpTopic hit = findByTitleRecursive(tree, child, needle);
            if (hit != null) return hit;
        }
        return null;
    }

    private static HelpTopic findByKeyword(HelpTree tree, HelpTopic root, String needle) {
        for (HelpTopic child : tree.childrenOf(root.id)) {
            HelpTopic hit = findByKeywordRecursive(tree, child, needle);
            if (hit != null) return hit;
        }
        return null;
    }

    private static HelpTopic findByKeywordRecursive(HelpTree tree, HelpTopic topic, String needle) {
        topic.ensureLists();
        // Null keyword entries are skipped. Any keyword on a topic is checked before the search
        // moves on to its children.
        for (String kw : topic.keywords) {
            if (kw != null && kw.toLowerCase(Locale.ROOT).equals(needle)) {
                return topic;
            }
        }
        for (HelpTopic child : tree.childrenOf(topic.id)) {
            HelpTopic hit = findByKeywordRecursive(tree, child, needle);
            if (hit != null) return hit;
        }
        return null;
    }
}
