package com.syvofen.gm.common.help;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

/**
 * A single node in the help tree. Topics with no {@link #parentId} are roots.
 * Child order is the order entries appear in the source {@code topics} array.
 */
public class HelpTopic {
    public String id;
    public String parentId;
    public String title;

    /**
     * A JSON null becomes an empty list; a missing property keeps this initializer.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<String> keywords = new ArrayList<>();

    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<String> body = new ArrayList<>();

    /** When {@code true}, only visible to admins. */
    public boolean adminOnly;

    /** When non-null/non-blank, topic is visible only if this condition is enabled. */
    public String visibleWhen;

    public HelpTopic() {}

    public HelpTopic(String id, String parentId, String title, List<String> keywords, List<String> body,
                     boolean adminOnly, String visibleWhen) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        // The lists are copied, so later changes to the caller's lists do not reach the topic.
        this.keywords = keywords != null ? new ArrayList<>(keywords) : new ArrayList<>();
        this.body = body != null ? new ArrayList<>(body) : new ArrayList<>();
        this.adminOnly = adminOnly;
        this.visibleWhen = visibleWhen;
    }

    /** Ensure list fields are non-null for safe iteration after Jackson deserialize. */
    public void ensureLists() {
        // The fields are public and can be set to null after construction. HelpTree and AdminHelp
        // call this before iterating.
        if (keywords == null) keywords = new ArrayList<>();
        if (body == null) body = new ArrayList<>();
    }
}
