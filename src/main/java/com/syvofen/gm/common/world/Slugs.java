package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Per-area slug rules. A slug is a short, lower-case identifier for an
 * {@link Area}, auto-derived from the area name.
 *
 * <p>All methods here are pure string logic.</p>
 *
 * <p>Rules:</p>
 * <ul>
 *   <li>slug is 3-4 chars, lower-case letters or digits</li>
 *   <li>generated from the area name: initials for multi-word names
 *       (e.g. "River Vale Keep" → {@code rvk}), else a truncated form</li>
 * </ul>
 */
public final class Slugs
{
    /** Minimum slug length. */
    public static final int MIN_LENGTH = 3;

    /** Maximum slug length. */
    public static final int MAX_LENGTH = 4;

    // Filler words skipped when deriving slugs.
    private static final Set<String> STOPWORDS = new LinkedHashSet<>(List.of(
        "a", "an", "the", "of", "and", "or", "to", "in", "on", "at", "by"));

    private Slugs()
    {
    }

    /** Lower-case and trim a slug for storage and comparison. */
    public static String normalize(String slug)
    {
        return slug == null ? "" : slug.toLowerCase(Locale.ROOT).trim();
    }

    /** Case-insensitive slug equality. */
    public static boolean equal(String a, String b)
    {
        return normalize(a).equals(normalize(b));
    }

    /**
     * True when {@code slug} is a syntactically valid area slug: 3-4
     * characters, each a lower-case letter or digit, and no others.
     * Uniqueness is checked separately ({@link #generate(String, Collection)}).
     */
    public static boolean isValid(String slug)
    {
        if (slug == null) return false;
        int len = slug.length();
        if (len < MIN_LENGTH || len > MAX_LENGTH) return false;
        for (int i = 0; i < len; i++)
        {
            char c = slug.charAt(i);
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
            if (!alnum) return false;
        }
        return true;
    }

    /**
     * The throwing form of {@link #isValid}: raises an
     * {@link IllegalArgumentException} naming the slug when it is invalid.
     */
    public static void validate(String slug)
    {
        if (!isValid(slug))
        {
            throw new IllegalArgumentException("invalid area slug \"" + slug
                + "\": expected 3-4 lower-case letters/digits");
        }
    }

    /**
     * Derive a short, best-effort slug for {@code displayName} without any
     * uniqueness check. Multi-word names use their word initials (stopwords
     * skipped); a single-word (or initials-too-short) name uses its leading
     * characters. The result is clamped to {@code [MIN_LENGTH, MAX_LENGTH]}.
     *
     * <p>Examples: {@code "Northern Trail"} → {@code nort};
     * {@code "River Vale Keep"} → {@code rvk}; {@code "Hollowmere Mire"} → {@code holl};
     * {@code "Zzz"} → {@code zzz}.</p>
     *
     * @param displayName the area name; may be blank
     * @return a normalized slug, length in [3,4]
     */
    public static String generate(String displayName)
    {
        List<String> words = words(displayName);

        StringBuilder candidate = new StringBuilder();
        // Initials are used only for two or more significant words. "The Keep" leaves one word and
        // goes straight to leading characters.
        if (words.size() >= 2)
        {
            // Multi-word: one initial per significant word.
            for (String word : words)
            {
                candidate.append(word.charAt(0));
                // At most four initials are taken. "Red Oak Glen Hollow Pass" gives "rogh".
                if (candidate.length() >= MAX_LENGTH) break;
            }
        }
        // "Northern Trail" yields only "nt", two initials, so it falls back here to
        // "northerntrail", which is then clamped to "nort".
        if (candidate.length() < MIN_LENGTH)
        {
            // Single word, no words, or too few initials: take leading chars.
            candidate.setLength(0);
            candidate.append(String.join("", words));
        }

        // A name made only of stopwords or symbols has no words and clamps to "xxx".
        return clamp(candidate.toString());
    }

    /**
     * Derive a slug for {@code displayName} unique among {@code taken}.
     * Starts from {@link #generate}, then appends an increasing numeric
     * suffix — shortening the stem as needed so the total still fits in
     * {@link #MAX_LENGTH} — until unused. Comparison is case-insensitive
     * ({@link #normalize}).
     */
    public static String generate(String displayName, Collection<String> taken)
    {
        Set<String> used = new LinkedHashSet<>();
        if (taken != null)
        {
            // Taken slugs are normalised so "RVK" blocks "rvk". A null collection blocks nothing.
            for (String s : taken) used.add(normalize(s));
        }

        String base = generate(displayName);

        if (!used.contains(base)) return base;

        for (int n = 2; n <= 100_000; n++)
        {
            String suffix = Integer.toString(n);
            // The stem shrinks as the suffix grows. With base "rvk", 2 gives "rvk2", 10 gives
            // "rv10" and 100 gives "r100".
            int keep = Math.min(base.length(), MAX_LENGTH - suffix.length());
            // Reached at n = 1000, when no stem character fits. The loop never gets near 100000 in
            // practice.
            if (keep < 1) break; // no room left to disambiguate
            String candidate = base.substring(0, keep) + suffix;
            if (!used.contains(candidate)) return candidate;
        }

        throw new IllegalStateException("could not derive a unique slug for \"" + displayName + "\"");
    }

    /**
     * The distinct words of the name, in order, with stopwords removed.
     * Empty when the name is all filler.
     */
    public static List<String> keywords(String displayName)
    {
        List<String> result = new ArrayList<>();
        for (String word : words(displayName))
        {
            // words() has already dropped stopwords. This only removes repeats while keeping
            // first-seen order.
            if (!STOPWORDS.contains(word) && !result.contains(word)) result.add(word);
        }
        return result;
    }

    // ── internals ────────────────────────────────────────────────────────────

    // Lower-cased alphanumeric words, stopwords removed.
    private static List<String> words(String displayName)
    {
        List<String> words = new ArrayList<>();
        if (displayName == null) return words;
        // Anything outside ASCII a-z and 0-9 splits words, so accented letters act as separators.
        for (String token : displayName.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
        {
            // A leading separator yields an empty first token, which is skipped here.
            if (!token.isEmpty() && !STOPWORDS.contains(token)) words.add(token);
        }
        return words;
    }

    // Clamp a raw candidate into [MIN_LENGTH, MAX_LENGTH]; pad short with 'x'
    // so a tiny/blank name never yields an empty or sub-minimum slug.
    private static String clamp(String raw)
    {
        StringBuilder s = new StringBuilder(raw);
        // Truncation happens before padding, so the result is always 3 or 4 characters.
        if (s.length() > MAX_LENGTH) s.setLength(MAX_LENGTH);
        while (s.length() < MIN_LENGTH) s.append('x');
        return s.toString();
    }
}
