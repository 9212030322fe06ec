/*
 * Indexes a flat list of topics into a forest using parentId links, keeping input order both for
 * roots and for each parent's children. Construction runs in two passes. The first validates and
 * registers every id, so the second can attach a topic to a parent that appears later in the list.
 * Topics whose parent is blank or unknown become roots. A final check rejects parent cycles, whose
 * members would otherwise never be reachable from any root. Visibility queries filter by adminOnly
 * and visibleWhen without changing the stored structure.
 */
package com.syvofen.gm.common.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Indexed tree of {@link HelpTopic} nodes. Built from a flat list using
 * {@link HelpTopic#parentId} links (invalid parents become roots).
 */
public final class HelpTree {

    /**
     * Insertion-ordered, so allTopics returns topics in input order.
     */
    private final Map<String, HelpTopic> byId = new LinkedHashMap<>();
    private final List<HelpTopic> roots = new ArrayList<>();
    /**
     * Every registered id has an entry, even with no children. Both known leaves and unknown ids
     * therefore get an empty list from childrenOf.
     */
    private final Map<String, List<HelpTopic>> childrenByParent = new LinkedHashMap<>();

    public HelpTree(List<HelpTopic> topics) {
        Objects.requireNonNull(topics, "topics");
        for (HelpTopic topic : topics) {
            if (topic == null) {
                throw new IllegalArgumentException("HelpTopic list must not contain null");
            }
            if (topic.id == null || topic.id.isBlank()) {
                throw new IllegalArgumentException("HelpTopic id must be non-blank");
            }
            if (byId.containsKey(topic.id)) {
                throw new IllegalArgumentException("Duplicate help topic id: " + topic.id);
            }
            topic.ensureLists();
            byId.put(topic.id, topic);
            // Creating the list up front lets the second pass add children without a null check.
            childrenByParent.putIfAbsent(topic.id, new ArrayList<>());
        }
        for (HelpTopic topic : topics) {
            String parentId = topic.parentId;
            // A parent id that is blank or not present in the list makes the topic a root instead
            // of causing a failure.
            if (parentId == null || parentId.isBlank() || !byId.containsKey(parentId)) {
                roots.add(topic);
            } else {
                childrenByParent.get(parentId).add(topic);
            }
        }
        detectCycles();
    }

    public List<HelpTopic> roots() {
        return Collections.unmodifiableList(roots);
    }

    public List<HelpTopic> childrenOf(String id) {
        List<HelpTopic> kids = childrenByParent.get(id);
        if (kids == null) return List.of();
        // Read-only view of the internal list rather than a copy.
        return Collections.unmodifiableList(kids);
    }

    public HelpTopic byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /**
     * @param enabledConditions safe to pass an empty set — conditional topics
     *                          are hidden unless {@code visibleWhen} is in the set
     */
    public static boolean isVisible(HelpTopic topic, boolean isAdmin, Set<String> enabledConditions) {
        if (topic == null) return false;
        // Non-admins never see adminOnly topics. A non-blank visibleWhen must appear exactly in
        // the set. Example: visibleWhen "pvp" is visible with {"pvp"} and hidden with an empty or
        // null set.
        if (topic.adminOnly && !isAdmin) return false;
        String when = topic.visibleWhen;
        if (when != null && !when.isBlank()) {
            Set<String> enabled = enabledConditions != null ? enabledConditions : Set.of();
            if (!enabled.contains(when)) return false;
        }
        return true;
    }

    public List<HelpTopic> visibleRoots(boolean isAdmin, Set<String> enabledConditions) {
        return filterVisible(roots, isAdmin, enabledConditions);
    }

    public List<HelpTopic> visibleChildrenOf(String id, boolean isAdmin, Set<String> enabledConditions) {
        return filterVisible(childrenOf(id), isAdmin, enabledConditions);
    }

    /** Pre-order walk over visible topics (parent before children, file order among siblings). */
    public List<HelpTopic> walkVisible(boolean isAdmin, Set<String> enabledConditions) {
        List<HelpTopic> out = new ArrayList<>();
        for (HelpTopic root : roots) {
            walkVisibleRecursive(root, isAdmin, enabledConditions, out);
        }
        return out;
    }

    public List<HelpTopic> allTopics() {
        // Immutable snapshot in input order, flat, with structure carried only by parentId.
        return List.copyOf(byId.values());
    }

    public int size() {
        return byId.size();
    }

    private void walkVisibleRecursive(HelpTopic topic, boolean isAdmin, Set<String> enabledConditions,
                                      List<HelpTopic> out) {
        // A hidden topic prunes its whole subtree, even children that would pass the check on
        // their own.
        if (!isVisible(topic, isAdmin, enabledConditions)) return;
        out.add(topic);
        for (HelpTopic child : childrenOf(topic.id)) {
            walkVisibleRecursive(child, isAdmin, enabledConditions, out);
        }
    }

    private static List<HelpTopic> filterVisible(List<HelpTopic> topics, boolean isAdmin,
                                                   Set<String> enabledConditions) {
        List<HelpTopic> out = new ArrayList<>();
        for (HelpTopic topic : topics) {
            if (isVisible(topic, isAdmin, enabledConditions)) {
                out.add(topic);
            }
        }
        return Collections.unmodifiableList(out);
    }

    private void detectCycles() {
        // For each id, parent links are followed while recording visited ids; seeing an id twice
        // means a loop. Example: A has parent B and B has parent A. Starting at A, seen becomes
        // {A, B}, then A repeats and the exception names A. The walk stops at a blank or unknown
        // parent, the same rule that makes a topic a root.
        for (String id : byId.keySet()) {
            Set<String> seen = new LinkedHashSet<>();
            String cursor = id;
            while (cursor != null) {
                if (!seen.add(cursor)) {
                    throw new IllegalArgumentException("Help topic parent cycle involving: " + cursor);
                }
                HelpTopic node = byId.get(cursor);
                if (node == null) break;
                String parentId = node.parentId;
                if (parentId == null || parentId.isBlank() || !byId.containsKey(parentId)) {
                    break;
                }
                cursor = parentId;
            }
        }
    }
}
