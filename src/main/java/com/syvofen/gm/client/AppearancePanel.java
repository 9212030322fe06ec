package com.syvofen.gm.client;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Row layout for the Appearance screen: pure functions that lay out one
 * phase-dependent set of row labels and resolve a pressed row back to an
 * {@link Action}, plus the describe-prompt helpers ({@link #prefill},
 * {@link #cap}, {@link #promptCap}).
 *
 * <p>{@link Phase#PENDING} shows a "Generating appearance..." line and Close;
 * {@link Phase#PREVIEW} shows the description (when given), a preview status
 * line, then "Re-roll" and "Keep"; {@link Phase#REFUSED} shows the refusal
 * note, an optional "Link AI key..." row, "Describe again..." and Close.
 */
final class AppearancePanel {

    /** What one row resolves to when pressed. */
    enum Action { RE_ROLL, KEEP, LINK_AI_KEY, CLOSE, DESCRIBE_AGAIN }

    static final String LINK_AI_KEY_NOTE = "Link an AI key to your account to generate art.";

    /** Default character cap for the describe prompt, used when no positive
     *  cap is supplied. */
    static final int DEFAULT_PLAYER_ART_MAX_CHARS = 200;

    /** Where the describe flow sits; {@link #lines} and {@link #actionFor}
     *  lay out rows per phase. */
    enum Phase { PENDING, PREVIEW, REFUSED }

    private AppearancePanel() {}

    /**
     * Seed text for the describe prompt, prefilled with the character's
     * {@code race}/{@code class} (lowercased, underscores as spaces) so the player edits in place.
     * A null race or class falls back to "human"/"adventurer".
     */
    static String prefill(Race race, CharClass charClass) {
        String r = enumWords(race != null ? race.name() : null, "human");
        String c = enumWords(charClass != null ? charClass.name() : null, "adventurer");
        // For example, a null race and null class give "a human adventurer".
        return "a " + r + " " + c;
    }

    /** Clamp {@code text} (null as empty) to {@code maxChars}; a non-positive
     *  {@code maxChars} leaves it unclamped. */
    static String cap(String text, int maxChars) {
        String s = text == null ? "" : text;
        // For example, cap("abcdef", 3) gives "abc", cap(null, 5) gives "", and cap("abc", 0)
        // gives "abc".
        return (maxChars > 0 && s.length() > maxChars) ? s.substring(0, maxChars) : s;
    }

    /** The given per-line cap, falling back to the 200 default when it is
     *  not positive. */
    static int promptCap(int flagValue) {
        // For example, 0 and -1 both give 200, and 50 gives 50.
        return flagValue > 0 ? flagValue : DEFAULT_PLAYER_ART_MAX_CHARS;
    }

    /** True when {@code note} is the "Link an AI key" refusal that gates the
     *  {@code Link AI key...} row — shared by {@link #lines} and
     *  {@link #actionFor} so both stay in lockstep. */
    static boolean isLinkAiKeyNote(String note) {
        // This is a substring match, so any note containing the phrase qualifies, not only
        // LINK_AI_KEY_NOTE verbatim.
        return note != null && note.contains("Link an AI key");
    }

    /**
     * The row labels for the current {@code phase}, in the menu's top-to-bottom
     * order.
     * <ul>
     *   <li>{@link Phase#PENDING} — a single "Generating appearance..." line plus a trailing
     *       "[Esc] Close".</li>
     *   <li>{@link Phase#PREVIEW} — the description line (when non-blank), then
     *       "Preview of your new look" or "Loading preview..." depending on
     *       {@code artReady}, then "Re-roll" and "Keep".</li>
     *   <li>{@link Phase#REFUSED} — the refusal {@code note} as an
     *       unselectable "! ..." line, a "Link AI key..." row for the AI-key
     *       refusal, then "Describe again..." and "[Esc] Close".</li>
     * </ul>
     * A blank-or-null {@code description} omits its line.
     */
    static String[] lines(Phase phase, String note, String description, boolean artReady) {
        List<String> out = new ArrayList<>();
        if (phase == Phase.PENDING) {
            out.add("Generating appearance...");
            out.add("[Esc] Close");
        } else if (phase == Phase.PREVIEW) {
            // The description line is emitted only when non-blank.
            if (description != null && !description.isBlank()) {
                out.add(description);
            }
            out.add(artReady ? "Preview of your new look" : "Loading preview...");
            out.add("Re-roll");
            out.add("Keep");
        } else { // REFUSED
            if (note != null && !note.isBlank()) {
                out.add("! " + note);
            } else {
                // A blank or null note still produces a "!" line. That keeps row 0 the refusal
                // line, which actionFor relies on.
                out.add("! Appearance generation refused.");
            }
            // Only the "Link an AI key" refusal offers the link row.
            if (isLinkAiKeyNote(note)) {
                out.add("Link AI key...");
            }
            out.add("Describe again...");
            out.add("[Esc] Close");
        }
        return out.toArray(new String[0]);
    }

    /**
     * The action a {@link #lines} menu press maps to for {@code phase} — null for
     * any row that isn't a button (the description line, the preview status
     * line, the refusal line). Resolved by row index:
     * <ul>
     *   <li>{@link Phase#PENDING} — the trailing Close row → {@link Action#CLOSE}.</li>
     *   <li>{@link Phase#PREVIEW} — {@link Action#RE_ROLL} / {@link Action#KEEP}.</li>
     *   <li>{@link Phase#REFUSED} — {@link Action#LINK_AI_KEY} (when shown) /
     *       {@link Action#DESCRIBE_AGAIN} / {@link Action#CLOSE}.</li>
     * </ul>
     * Pure — takes the same inputs {@link #lines} did.
     */
    static RowAction actionFor(Phase phase, String note, String description,
            boolean artReady, int row) {
        if (phase == Phase.PENDING) {
            // In PENDING, row 0 is the "Generating" line and row 1 is Close.
            return row == 1 ? new RowAction(Action.CLOSE) : null;
        }
        if (phase == Phase.PREVIEW) {
            // The index must mirror lines(). With a description, the rows are 0 description, 1
            // status, 2 Re-roll, 3 Keep. Without one, they are 0 status, 1 Re-roll, 2 Keep.
            int i = 0;
            boolean hasSheet = description != null && !description.isBlank();
            if (hasSheet) {
                if (row == i) { return null; } // description line
                i++;
            }
            if (row == i) { return null; } // preview / loading line
            if (row == ++i) { return new RowAction(Action.RE_ROLL); }
            if (row == ++i) { return new RowAction(Action.KEEP); }
            // PREVIEW has no Close row, so anything after Keep resolves to null.
            return null;
        }
        // REFUSED
        int i = 0;
        // The refusal line always exists, even with a blank note, so the offset of one is
        // unconditional.
        if (row == i) { return null; } // the "!" refusal line
        i++;
        // This uses the same predicate as lines(), so the Link row shift matches. With the AI-key
        // note, the rows are 1 Link, 2 Describe again, 3 Close; otherwise 1 Describe again, 2
        // Close.
        if (isLinkAiKeyNote(note)) {
            if (row == i) { return new RowAction(Action.LINK_AI_KEY); }
            i++;
        }
        if (row == i) { return new RowAction(Action.DESCRIBE_AGAIN); }
        if (row == ++i) { return new RowAction(Action.CLOSE); }
        return null;
    }

    /** A pressed row's action. */
    static final class RowAction {
        final Action action;
        RowAction(Action action) { this.action = action; }
    }

    /** Enum {@code WARRIOR_MAGE} → "warrior mage"; null/blank → {@code fallback}. */
    private static String enumWords(String enumName, String fallback) {
        if (enumName == null || enumName.isBlank()) return fallback;
        return enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
