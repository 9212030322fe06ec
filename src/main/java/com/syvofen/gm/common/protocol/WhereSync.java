package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/** Server → client: the online characters and where each is, for {@code where}. */
public class WhereSync {
    public static final String TYPE = "WHERE_SYNC";

    public String type = TYPE;
    public List<WhereEntry> entries = new ArrayList<>();

    public WhereSync() {
    }

    /**
     * Uses the given list directly; a null argument replaces the empty default.
     */
    public WhereSync(List<WhereEntry> entries) {
        this.entries = entries;
    }
}
