package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the {@code >TRIGGER}/{@code ~} segments out of a legacy {@code #MOBPROGRAMS} entry body
 * into {@link EntityScript}s.
 *
 * <p>Each segment opens with a {@code >} header line ({@code >TRIGGER <argument>}) and closes
 * with a bare {@code ~} line. The trigger is the first word of the header, lowercased; anything
 * from a {@code ~} on in the header is stripped. The body is every line between the header and
 * the closing {@code ~}, kept verbatim including blank lines.
 */
public final class LegacyScriptParser {

    private LegacyScriptParser() {
    }

    /**
     * Extracts every script a legacy {@code #MOBPROGRAMS} entry body declares.
     *
     * @param programs the raw {@code #MOBPROGRAMS} body for one entry
     * @return the declared scripts in file order; empty when the body is null, empty or declares none
     */
    public static List<EntityScript> parse(String programs) {
        List<EntityScript> progs = new ArrayList<>();
        if (programs == null || programs.isEmpty()) {
            return progs;
        }
        // A limit of -1 keeps trailing empty strings, so blank lines at the end of a body survive
        // the split.
        String[] lines = programs.split("\n", -1);
        int i = 0;
        while (i < lines.length) {
            String header = lines[i].trim();
            if (!header.startsWith(">")) {
                // Lines outside a segment are skipped.
                i++;
                continue;
            }
            String afterGt = header.substring(1).trim();
            // Drop everything from a '~' on in the header.
            int tilde = afterGt.indexOf('~');
            // Example: ">greet_prog 100~" gives trigger "greet_prog" and argument "100".
            String keywordArg = tilde >= 0 ? afterGt.substring(0, tilde) : afterGt;
            // First token is the trigger keyword; the rest of the line is its argument.
            int space = keywordArg.indexOf(' ');
            String trigger;
            String arg;
            if (space >= 0) {
                trigger = keywordArg.substring(0, space).trim().toLowerCase();
                arg = keywordArg.substring(space + 1).trim();
            } else {
                trigger = keywordArg.trim().toLowerCase();
                arg = "";
            }

            StringBuilder srcBuf = new StringBuilder();
            i++;
            // A '>' line inside a body does not start a new segment. Without a closing "~" the
            // body runs to the end of the input, and the script is still added.
            while (i < lines.length) {
                String body = lines[i];
                // The close is matched after trimming, so "  ~" or "~\r" closes the segment. Body
                // lines themselves keep any trailing '\r'.
                if (body.trim().equals("~")) {
                    i++; // consume the close, end this program
                    break;
                }
                // Lines are joined with '\n', and no newline follows the last one.
                if (srcBuf.length() > 0) {
                    srcBuf.append('\n');
                }
                srcBuf.append(body);
                i++;
            }
            progs.add(new EntityScript(trigger, arg, srcBuf.toString()));
        }
        return progs;
    }
}
