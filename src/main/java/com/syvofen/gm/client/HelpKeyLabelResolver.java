package com.syvofen.gm.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves display-time key-label tokens against a {@link KeyBindings} so
 * help text shows the player's current key binding.
 *
 * <p>Two token forms, both keyed by an {@link InputAction} name:</p>
 * <ul>
 *   <li>{@code {key:ACTION_NAME}} → the key label wrapped in square brackets,
 *       e.g. {@code "[V]"}.</li>
 *   <li>{@code {label:ACTION_NAME}} → the bare label with no brackets,
 *       e.g. {@code "V"}.</li>
 * </ul>
 *
 * <p>Any token whose {@code ACTION_NAME} is not an {@link InputAction} is left
 * literal.</p>
 */
public final class HelpKeyLabelResolver {

    /** Token grammar: {@code {key:ACTION_NAME}} or {@code {label:ACTION_NAME}}
     * where {@code ACTION_NAME} is an upper-snake {@link InputAction} name. */
    private static final Pattern TOKEN =
            Pattern.compile("\\{(key|label):([A-Z][A-Z0-9_]*)\\}");

    private HelpKeyLabelResolver() {
    }

    /**
     * Resolve every key-label token in {@code text} against {@code bindings},
     * returning the display string. {@code null} text or bindings → {@code text}
     * unchanged. A token naming an unknown {@link InputAction} is emitted verbatim.
     */
    public static String resolve(final String text, final KeyBindings bindings) {
        if (text == null || bindings == null) {
            return text;
        }
        // Action names must be upper case to match. "{key:move_up}" is not a token and passes
        // through unchanged.
        final Matcher m = TOKEN.matcher(text);
        final StringBuffer sb = new StringBuffer();
        while (m.find()) {
            final String form = m.group(1);
            final String actionName = m.group(2);
            final String replacement = expand(form, actionName, bindings);
            if (replacement == null) {
                // Unknown action → leave the token literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String expand(final String form, final String actionName,
                                 final KeyBindings bindings) {
        final InputAction action;
        try {
            // The pattern guarantees a non-null name. valueOf throws IllegalArgumentException for
            // names that are not constants.
            action = InputAction.valueOf(actionName);
        } catch (final IllegalArgumentException ex) {
            return null; // unknown action → caller leaves the token literal
        }
        final String bare = KeyBindings.keyLabel(bindings.keyFor(action));
        if ("key".equals(form)) {
            return "[" + bare + "]";
        }
        return bare;
    }
}
