package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/** Server → client: the public roster of online characters, for the {@code who} command. */
public class WhoSync {
    public static final String TYPE = "WHO_SYNC";

    public String type = TYPE;
    public List<WhoEntry> entries = new ArrayList<>();

    public WhoSync() {
    }

    /**
     * Uses the given list directly; a null argument replaces the empty default.
     */
    public WhoSync(List<WhoEntry> entries) {
        this.entries = entries;
    }
}
