package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.help.HelpTopic;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client set of in-game help topics, so the client can serve help lookups locally.
 */
public class HelpSync {
    public static final String TYPE = "HELP_SYNC";

    public String type = TYPE;
    public List<HelpTopic> topics = new ArrayList<>();

    public HelpSync() {}

    public HelpSync(List<HelpTopic> topics) {
        // Copies topics, so later changes to the caller's list do not show here. A null list
        // becomes an empty one.
        this.topics = topics != null ? new ArrayList<>(topics) : new ArrayList<>();
    }

    public static HelpSync of(List<HelpTopic> topics) {
        // Same copy and null handling as the constructor.
        return new HelpSync(topics);
    }
}
