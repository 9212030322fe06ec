package com.syvofen.gm.common.world;

/** A keyword-targeted extra description: looking at the keyword shows {@link #text}. */
public class ExtraDescription {
    public String keyword;
    public String text;

    public ExtraDescription() {
    }

    public ExtraDescription(String keyword, String text) {
        this.keyword = keyword;
        this.text = text;
    }

    /** Matches if any whitespace-separated word of {@link #keyword} equals the token, case-insensitively. */
    public boolean matches(String token) {
        if (keyword == null || token == null) {
            return false;
        }
        // Trimming first stops leading spaces from producing an empty first word. For example,
        // keyword " old sign" matches "SIGN".
        for (String word : keyword.trim().split("\\s+")) {
            if (word.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }
}
