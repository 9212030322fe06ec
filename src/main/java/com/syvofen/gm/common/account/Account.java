package com.syvofen.gm.common.account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A player account. {@code raw} retains any extension fields the server sent.
 */
public class Account {
    public String id;
    public String username;

    /**
     * A freshly constructed account starts at level 1 on the free tier.
     */
    public int level = 1;
    public String buildAreaId;         // the account-owned build area, or null
    public String tier = "free";       // free | paid | exempt
    public String aiKeyRef;            // credential reference (never the key)
    public String aiProvider;          // e.g. "anthropic"
    public long mutedUntilMs;          // 0 = not muted
    /**
     * The list is never null on a new instance, so callers can add ids without a null check.
     */
    public List<String> characterIds = new ArrayList<>();
    public boolean guest;              // client-only guest session

    /** Remaining, unrecognised fields. */
    public Map<String, Object> raw = new LinkedHashMap<>();

    public Account() {}

    /**
     * Every field except id and username keeps its declared default.
     */
    public Account(String id, String username) {
        this.id = id;
        this.username = username;
    }
}
