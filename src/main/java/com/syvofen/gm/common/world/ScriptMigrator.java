package com.syvofen.gm.common.world;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates legacy-script scripts (.prog) into Lua (.lua). Two layers:
 *
 * <ol>
 *   <li>{@link #eventFor} maps a legacy trigger to a {@link ScriptEvent};</li>
 *   <li>{@link #toLua} converts the script's command body line-by-line into a
 *       small Lua API subset, bailing (returning {@code null}) on anything it
 *       cannot translate mechanically.</li>
 * </ol>
 *
 * <p>Bailed scripts become a clearly-marked unported comment, so the port never
 * invents a script that was not in the legacy-script source.</p>
 */
public final class ScriptMigrator
{
    /**
     * Static helpers only; never instantiated.
     */
    private ScriptMigrator() {}

    /** Prefix marking a script that could not be auto-ported. */
    public static final String UNPORTED_MARKER = "-- unported legacy-script";

    // Conditional / control keywords; if any appear, the script bails rather
    // than being half-ported.
    private static final Pattern CONDITIONAL =
        Pattern.compile("\\b(if|elseif|else|endif|and|or|not|while|do|then)\\b",
            Pattern.CASE_INSENSITIVE);

    // Legacy-script $-substitutions. Only the entity slots map cleanly to Lua locals.
    private static final Pattern LEGACY_VAR = Pattern.compile("\\$[nNeEoO]");

    /** Maps a legacy-script trigger keyword to a {@link ScriptEvent}, or {@code null}. */
    public static ScriptEvent eventFor(String trigger)
    {
        if (trigger == null) return null;

        // Trigger matching is case-insensitive, and two keywords both map to GREET.
        switch (trigger.toLowerCase())
        {
            case "greet_prog", "all_greet_prog": return ScriptEvent.GREET;
            case "speech_prog":                  return ScriptEvent.SPEECH;
            case "rand_prog":                    return ScriptEvent.RAND;
            case "fight_prog":                   return ScriptEvent.FIGHT;
            case "hitprcnt_prog":                return ScriptEvent.HIT_PCT;
            case "give_prog":                    return ScriptEvent.GIVE;
            case "entry_prog":                   return ScriptEvent.ENTRY;
            case "exit_prog":                    return ScriptEvent.EXIT;
            case "death_prog":                   return ScriptEvent.DEATH;
            case "use_prog":                     return ScriptEvent.OBJ_USE;
            case "inspect_prog":                 return ScriptEvent.OBJ_INSPECT;
            case "quest_offer_prog":             return ScriptEvent.QUEST_OFFER;
            case "quest_turnin_prog":            return ScriptEvent.QUEST_TURN_IN;
            // Unknown triggers yield null, leaving the decision to the caller.
            default:                             return null;
        }
    }

    /**
     * Converts a legacy-script body to Lua, or returns {@code null} if any line uses a
     * construct outside the supported subset (the caller then stores
     * {@link #unportedComment(EntityScript)} instead).
     */
    public static String toLua(EntityScript prog)
    {
        // A null or blank body yields the empty marker, not null, so it is never stored as an
        // unported comment.
        if (prog == null || prog.script == null || prog.script.isBlank())
            return "-- empty legacy-script body";

        String body = prog.script;

        // Any conditional or control keyword means the script bails.
        if (CONDITIONAL.matcher(body).find()) return null;

        StringBuilder lua = new StringBuilder();
        boolean any = false;

        for (String raw : body.split("\n", -1))
        {
            String line = raw.strip();
            if (line.isEmpty()) continue;
            // Blank lines and "*" comment lines produce no Lua. A body made only of these gets the
            // empty marker below.
            if (line.startsWith("*")) continue; // legacy-script comment

            String translated = translateLine(line);
            if (translated == null) return null; // one unknown line poisons the script
            lua.append(translated).append('\n');
            any = true;
        }

        // Strips the newline left after the last statement.
        return any ? lua.toString().stripTrailing() : "-- empty legacy-script body";
    }

    /** The unported comment that replaces a script {@link #toLua} refused. */
    public static String unportedComment(EntityScript prog)
    {
        // Every source line is prefixed with "-- ", so the result is one Lua comment block that
        // runs nothing.
        StringBuilder sb = new StringBuilder();
        sb.append(UNPORTED_MARKER)
          .append(" (trigger: ").append(prog.trigger).append(")\n");

        if (prog.script != null && !prog.script.isBlank())
        {
            // The -1 limit keeps blank lines as bare "-- " lines, so the source layout survives.
            // Trailing ones are then removed by stripTrailing.
            for (String line : prog.script.split("\n", -1))
                sb.append("-- ").append(line).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    // ── line translation ─────────────────────────────────────────────────────

    /** One body line → one Lua statement, or {@code null} if unsupported. */
    private static String translateLine(String line)
    {
        // Prefixes are matched on the lower-cased copy, but text is cut from the original line, so
        // its case is kept. Each substring offset equals its prefix length including the trailing
        // space; "mob echo " is 9.
        String lower = line.toLowerCase();

        if (lower.startsWith("say "))
            return "say(" + luaString(line.substring(4)) + ")";
        if (lower.startsWith("emote "))
            return "emote(" + luaString(line.substring(6)) + ")";
        if (lower.startsWith("mob echo "))
            return "emit(" + luaString(line.substring(9)) + ")";
        if (lower.startsWith("mob say "))
            return "say(" + luaString(line.substring(8)) + ")";
        if (lower.startsWith("mob emote "))
            return "emote(" + luaString(line.substring(10)) + ")";

        // Anything else unrecognized bails so the caller can preserve the raw source.
        return null;
    }

    /**
     * Rewrites legacy-script {@code $}-variables to Lua locals inside {@code text},
     * emitting a Lua concatenation expression of quoted literals and locals joined
     * with {@code ..}. Text without variables is returned unchanged.
     */
    static String substituteVars(String text)
    {
        if (!LEGACY_VAR.matcher(text).find())
            return text; // no variables — caller wraps it as a plain literal

        // Builds a Lua concatenation of quoted text runs and locals. For example, "Hi $n, take
        // $o." becomes "Hi " .. actor .. ", take " .. mob .. ".", and a lone "$n" becomes just
        // actor.
        StringBuilder result = new StringBuilder();
        int last = 0;
        Matcher m = LEGACY_VAR.matcher(text);
        boolean hasConcatenation = false;

        while (m.find())
        {
            String prefix = text.substring(last, m.start());
            String var = m.group();
            String luaVar = luaVarFor(var);

            // An empty text run between two variables, as in "$n$e", adds no "" literal, giving
            // actor .. target.
            if (!prefix.isEmpty())
            {
                if (hasConcatenation) result.append(" .. ");
                result.append('"').append(escape(prefix)).append('"');
                hasConcatenation = true;
            }
            if (hasConcatenation) result.append(" .. ");
            result.append(luaVar);
            hasConcatenation = true;
            last = m.end();
        }

        String suffix = text.substring(last);
        if (!suffix.isEmpty())
        {
            if (hasConcatenation) result.append(" .. ");
            result.append('"').append(escape(suffix)).append('"');
        }
        return result.toString();
    }

    private static String luaVarFor(String var)
    {
        // A LEGACY_VAR match is always two characters, so index 1 is the variable letter.
        char c = var.charAt(1);
        return switch (c)
        {
            // $n → the acting entity, $e → the target, $o → the entity running the script.
            case 'n', 'N' -> "actor";
            case 'e', 'E' -> "target";
            case 'o', 'O' -> "mob";
            default       -> "\"" + escape(var) + "\""; // unknown $x → keep literal
        };
    }

    /** Renders raw line text as a Lua string literal, or as an expression if it has variables. */
    private static String luaString(String text)
    {
        // Text with variables becomes a concatenation expression of literals and locals.
        if (LEGACY_VAR.matcher(text).find())
            return substituteVars(text);

        // Backslashes are escaped before quotes. Doing it the other way round would double the
        // backslash added for each quote.
        return "\"" + escape(text) + "\"";
    }

    private static String escape(String s)
    {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
