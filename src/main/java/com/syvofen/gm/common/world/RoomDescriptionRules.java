/*
 * Lints room prose and returns advisory warnings without rejecting anything. checkDescription runs
 * the text-only checks (second person, line count and width, action or presence words) in that
 * order, treating a null description as empty text. check runs those on room.description and then
 * adds the sector and exit checks, so description warnings always come first. Each private check
 * appends to the caller's list: the width check adds one warning per over-long line, the sector
 * check up to two, and the others at most one. No state is kept between calls.
 */
package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Advisory write-up rules for room descriptions: descriptions never address the player and
 * never narrate an action. Violations are returned as {@link Warning}s; nothing is rejected.
 *
 * <p>The pure string check ({@link #checkDescription}) is separate from the {@link Room} check
 * ({@link #check}) so callers without a room object can lint bare text.</p>
 */
public final class RoomDescriptionRules {
    /**
     * Counted after trailing blank lines are dropped, so a description of exactly 4 or 6 lines
     * passes.
     */
    public static final int MIN_LINES = 4;
    public static final int MAX_LINES = 6;
    /**
     * The check is width > MAX_WIDTH, so a 75-character line passes and a 76-character one warns.
     */
    public static final int MAX_WIDTH = 75;

    public enum Rule {
        SECOND_PERSON, LINE_COUNT, LINE_WIDTH, OBJECT_OR_ACTION, SECTOR_CONSISTENCY, EXIT_DESCRIPTION
    }

    public static final class Warning {
        public final Rule rule;
        public final String message;

        public Warning(Rule rule, String message) {
            this.rule = rule;
            this.message = message;
        }

        @Override
        public String toString() {
            return rule + ": " + message;
        }
    }

    /**
     * Matches you, your, yours, yourself and yourselves as whole words in any case; "young" fails
     * because the word boundary must follow the suffix, while "you're" matches as "you".
     */
    private static final Pattern SECOND_PERSON =
            Pattern.compile("\\byou(r(s|self|selves)?)?\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Compared against lowercased whole tokens, so only these exact forms hit: "standing" warns,
     * "stands" does not.
     */
    private static final Set<String> ACTION_WORDS = new LinkedHashSet<>(Arrays.asList(
            "standing", "sitting", "walking", "running", "opening", "closing", "fighting",
            "talking", "speaking", "moving", "swinging", "dancing", "working", "guarding",
            "sleeping", "waiting", "watching", "leaning", "kneeling", "crawling", "flying",
            "swimming", "climbing", "wandering", "lurking", "patrolling", "marching", "pacing"));
    private static final Set<String> PRESENCE_WORDS = new LinkedHashSet<>(Arrays.asList(
            "someone", "somebody", "anyone", "everyone", "nobody", "people"));

    /**
     * Sectors in which aquatic wording is allowed, matched against the lowercased, trimmed sector
     * string.
     */
    private static final Set<String> AQUATIC_SECTORS =
            new LinkedHashSet<>(Arrays.asList("water_swim", "water_noswim", "underwater", "oceanfloor"));
    private static final Set<String> AQUATIC_WORDS = new LinkedHashSet<>(Arrays.asList(
            "underwater", "seabed", "seafloor", "ocean", "waves", "tide", "tides",
            "current", "currents", "coral", "reef", "seaweed", "kelp"));
    /**
     * Only these sectors trigger the indoor-word check; "inside" or any unlisted sector skips it.
     */
    private static final Set<String> OUTDOOR_SECTORS =
            new LinkedHashSet<>(Arrays.asList("city", "field", "forest", "hills", "mountain", "desert", "air"));
    private static final Set<String> INDOOR_WORDS =
            new LinkedHashSet<>(Arrays.asList("ceiling", "rafters", "roof", "indoors"));

    private RoomDescriptionRules() { }

    /**
     * Lint a bare description: 2nd-person, line count, width, object-or-action. The entry point
     * for callers with no full room object.
     */
    public static List<Warning> checkDescription(String description) {
        List<Warning> warnings = new ArrayList<>();
        // With null or empty text the line count becomes 0 after trimming, so a LINE_COUNT warning
        // reading "0 lines" is always produced.
        String text = description == null ? "" : description;
        checkSecondPerson(text, warnings);
        checkLength(text, warnings);
        checkEmptyRoom(text, warnings);
        return warnings;
    }

    /** Lint a full room: description rules plus sector consistency and exit descriptions. */
    public static List<Warning> check(Room room) {
        List<Warning> warnings = new ArrayList<>();
        if (room == null) {
            return warnings;
        }
        warnings.addAll(checkDescription(room.description));
        checkSector(room, warnings);
        checkExits(room, warnings);
        return warnings;
    }

    private static void checkSecondPerson(String text, List<Warning> warnings) {
        Set<String> hits = new LinkedHashSet<>();
        Matcher m = SECOND_PERSON.matcher(text);
        while (m.find()) {
            // Lowercasing into an ordered set reports each form once in first-seen order: "You saw
            // your... you" lists "you, your".
            hits.add(m.group().toLowerCase(Locale.ROOT));
        }
        if (!hits.isEmpty()) {
            warnings.add(new Warning(Rule.SECOND_PERSON, "Do not address the player; remove second-person "
                    + "wording (" + String.join(", ", hits) + "). A description states what is there, "
                    + "not what the player feels or sees."));
        }
    }

    private static void checkLength(String text, List<Warning> warnings) {
        // The -1 limit keeps trailing empty strings so trimTrailingBlank alone decides: "a\nb\n\n"
        // splits to four entries and counts as 2 lines. Blank lines in the middle still count.
        String[] lines = trimTrailingBlank(text.split("\n", -1));
        int count = lines.length;
        if (count < MIN_LINES || count > MAX_LINES) {
            warnings.add(new Warning(Rule.LINE_COUNT, "Description is " + count
                    + " line" + (count == 1 ? "" : "s") + "; aim for " + MIN_LINES + "-" + MAX_LINES + " lines."));
        }
        for (int i = 0; i < lines.length; i++) {
            // Measured on the untrimmed line in UTF-16 units, so indentation and any trailing "\r"
            // from CRLF text add to the width.
            int width = lines[i].length();
            if (width > MAX_WIDTH) {
                warnings.add(new Warning(Rule.LINE_WIDTH, "Line " + (i + 1) + " is " + width
                        + " chars wide; keep lines under " + MAX_WIDTH + " for a consistent right margin."));
            }
        }
    }

    private static void checkEmptyRoom(String text, List<Warning> warnings) {
        Set<String> hits = new LinkedHashSet<>();
        for (String token : tokens(text)) {
            if (ACTION_WORDS.contains(token) || PRESENCE_WORDS.contains(token)) {
                hits.add(token);
            }
        }
        if (!hits.isEmpty()) {
            warnings.add(new Warning(Rule.OBJECT_OR_ACTION, "Describe the room as if empty; drop "
                    + "mobiles/objects/actions (" + String.join(", ", hits)
                    + "). Those are layered in separately."));
        }
    }

    private static void checkSector(Room room, List<Warning> warnings) {
        // A null or blank sector, or a null description, skips both sector checks.
        String sector = room.sector == null ? "" : room.sector.toLowerCase(Locale.ROOT).trim();
        if (sector.isEmpty() || room.description == null) {
            return;
        }
        Set<String> tokens = new LinkedHashSet<>(tokens(room.description));
        // Aquatic words warn in every non-aquatic sector, including "inside" and unrecognized
        // sector strings.
        if (!AQUATIC_SECTORS.contains(sector)) {
            Set<String> aquatic = intersection(tokens, AQUATIC_WORDS);
            if (!aquatic.isEmpty()) {
                warnings.add(new Warning(Rule.SECTOR_CONSISTENCY, "Aquatic wording ("
                        + String.join(", ", aquatic) + ") in a '" + sector
                        + "' room; match the prose to the sector."));
            }
        }
        // Independent of the aquatic check, so one room can receive two SECTOR_CONSISTENCY
        // warnings.
        if (OUTDOOR_SECTORS.contains(sector)) {
            Set<String> indoor = intersection(tokens, INDOOR_WORDS);
            if (!indoor.isEmpty()) {
                warnings.add(new Warning(Rule.SECTOR_CONSISTENCY, "Indoor wording ("
                        + String.join(", ", indoor) + ") in an outdoor '" + sector
                        + "' room; an enclosed room should sit in the 'inside' sector."));
            }
        }
    }

    private static void checkExits(Room room, List<Warning> warnings) {
        List<String> bare = new ArrayList<>();
        for (Exit e : room.exits) {
            // Sides for which isHorizontal() is false are never checked; whitespace-only
            // descriptions count as missing.
            if (e.side != null && e.side.isHorizontal()
                    && (e.description == null || e.description.trim().isEmpty())) {
                bare.add(e.side.name().toLowerCase(Locale.ROOT));
            }
        }
        if (!bare.isEmpty()) {
            // One bare exit yields "Exit north has"; two or more switch to "Exits" and "have" with
            // the names comma-joined.
            warnings.add(new Warning(Rule.EXIT_DESCRIPTION, "Exit"
                    + (bare.size() == 1 ? " " : "s ") + String.join(", ", bare) + " "
                    + (bare.size() == 1 ? "has" : "have") + " no description; an exit reads "
                    + "better as a phrase (\"a hallway leading deeper into the Academy\") than a bare room name."));
        }
    }

    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        // Anything other than a-z or an apostrophe separates tokens, so "don't" stays whole but
        // "sea-floor" becomes "sea" and "floor" and misses "seafloor"; the empty leading piece is
        // filtered below.
        for (String raw : text.toLowerCase(Locale.ROOT).split("[^a-z']+")) {
            if (!raw.isEmpty()) {
                out.add(raw);
            }
        }
        return out;
    }

    private static Set<String> intersection(Set<String> tokens, Set<String> vocabulary) {
        Set<String> hits = new LinkedHashSet<>();
        // Walks the vocabulary, so hits come out in the vocabulary's declared order rather than
        // the order they appear in the text.
        for (String word : vocabulary) {
            if (tokens.contains(word)) {
                hits.add(word);
            }
        }
        return hits;
    }

    private static String[] trimTrailingBlank(String[] lines) {
        int end = lines.length;
        // Lines holding only whitespace also count as blank; if every line is blank the result is
        // an empty array.
        while (end > 0 && lines[end - 1].trim().isEmpty()) {
            end--;
        }
        return Arrays.copyOf(lines, end);
    }
}
