package com.syvofen.gm.client;

import com.badlogic.gdx.Input;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client's rebindable input map — what each {@link InputAction} fires for, edited in
 * Settings > Controls via rebind buttons.
 *
 * <p>One-action-one-key invariant: {@link #rebind} always leaves {@link InputAction} unique, taking over
 * the key with an <em>automatic swap</em> — the displaced action gets the rebound
 * action's old key. {@link #applySaved} re-runs the collision resolver over the whole map
 * for hand-edited files (the file wins; defaults refuse to steal a binding the player
 * explicitly kept), and {@link #isBindable} keeps modifiers and non-physical keys out of
 * reach entirely.
 */
public final class KeyBindings {

    /** a stored "deliberately unbound" entry */
    public static final int UNBOUND = -2;
    /** the schema version written to new files; {@link #applySaved} migrates anything older */
    public static final int CURRENT_VERSION = 1;

    /** action name → key code, or {@link #UNBOUND}; iteration order mirrors {@link InputAction} */
    public Map<String, Integer> keys = new LinkedHashMap<>();

    public KeyBindings() {
        resetToDefaults();
    }

    /** Rebuild a full map from the action defaults — drops any custom or unbound keys. */
    public void resetToDefaults() {
        keys.clear();
        // Filled in enum order, which the LinkedHashMap keeps for iteration.
        for (InputAction a : InputAction.values()) keys.put(a.name(), a.defaultKeycode);
    }

    /** The action's current key — the enum default when the map lacks an entry (old files). */
    public int keyFor(InputAction action) {
        Integer k = keys.get(action.name());
        // keyFor never returns null; a stored UNBOUND is returned as-is.
        return k != null ? k : action.defaultKeycode;
    }

    /** The action {@code keycode} fires, or null when unbound or unused. */
    public InputAction actionBoundTo(int keycode) {
        // Without this check, a lookup for UNBOUND would match the first unbound action.
        if (keycode == UNBOUND) return null;
        for (InputAction a : InputAction.values()) {
            // The first action in enum order wins if two share a key.
            if (keyFor(a) == keycode) return a;
        }
        return null;
    }

    /**
     * Bind {@code keycode} to {@code action}. An action already on that key is not unbound but
     * swapped to {@code action}'s old key; rebinding an action to the key it already holds is a
     * clean no-op.
     *
     * @return the displaced action, or null when the key was free (or already this one's)
     */
    public InputAction rebind(InputAction action, int keycode) {
        InputAction conflict = actionBoundTo(keycode);
        // Also covers an action rebound to its own key, which leaves the map unchanged.
        if (conflict == action) return null;
        int previous = keyFor(action);
        keys.put(action.name(), keycode);
        // Example: rebind(CHAT, W) leaves CHAT on W and MOVE_NORTH on T, and returns MOVE_NORTH.
        // If CHAT was unbound, MOVE_NORTH becomes unbound.
        if (conflict != null) keys.put(conflict.name(), previous);
        return conflict;
    }

    /**
     * Load a saved map over the defaults: a clean reset first (stored keys for unknown
     * actions are ignored, missing ones keep their defaults), then
     * {@code savedVersion}-gated migrations, then {@link #resolveCollisions} — which takes
     * its pin set from the saved file's actions, so the user's explicit choices win
     * and hand-edited collisions degrade gracefully.
     *
     * @return player-facing notices about any migrations and swaps made
     */
    public List<String> applySaved(Map<String, Integer> saved, int savedVersion) {
        // Resetting first means actions missing from the file keep their defaults and nothing from
        // an earlier load survives.
        resetToDefaults();
        Map<String, Integer> fromFile = new LinkedHashMap<>();
        if (saved != null) {
            for (Map.Entry<String, Integer> e : saved.entrySet()) {
                // Entries with null values and unknown action names are dropped, so they never
                // become pins.
                if (e.getValue() != null && isKnownAction(e.getKey())) {
                    fromFile.put(e.getKey(), e.getValue());
                }
            }
        }
        List<String> notices = new ArrayList<>();
        // Migrates before putAll and before resolving, so the migrated values are what land in
        // keys and get pinned.
        migrate(fromFile, savedVersion, notices);
        keys.putAll(fromFile);
        // Every action present in the file is pinned, including entries saved as UNBOUND.
        notices.addAll(resolveCollisions(fromFile.keySet()));
        return notices;
    }

    /**
     * Schema migrations for files older than version 1:
     * <ul>
     *   <li>{@link InputAction#CONSIDER} saved on C moves to its default, and
     *       {@link InputAction#CHARACTER_SHEET} takes its default, but only while the
     *       character sheet is also on C.</li>
     * </ul>
     */
    private static void migrate(Map<String, Integer> fromFile, int savedVersion,
                                List<String> notices) {
        Integer savedSheet = fromFile.get(InputAction.CHARACTER_SHEET.name());
        // A character sheet missing from the file counts as its default.
        int effectiveSheet = savedSheet != null ? savedSheet
                : InputAction.CHARACTER_SHEET.defaultKeycode;
        // Example: a version-0 file with CONSIDER on C and no sheet entry moves CONSIDER to N and
        // keeps the sheet on C. A sheet saved on another key leaves both as they are.
        if (savedVersion < 1
                && Integer.valueOf(Input.Keys.C).equals(fromFile.get(InputAction.CONSIDER.name()))
                && effectiveSheet == Input.Keys.C) {
            fromFile.put(InputAction.CONSIDER.name(), InputAction.CONSIDER.defaultKeycode);
            fromFile.put(InputAction.CHARACTER_SHEET.name(), InputAction.CHARACTER_SHEET.defaultKeycode);
            notices.add("\"" + InputAction.CONSIDER.label + "\" moved to "
                    + keyLabel(InputAction.CONSIDER.defaultKeycode) + " so \""
                    + InputAction.CHARACTER_SHEET.label + "\" can use "
                    + keyLabel(InputAction.CHARACTER_SHEET.defaultKeycode)
                    + " — change either in Settings > Controls.");
        }
    }

    /**
     * Enforce single-action-one-key. Actions in {@code pinned} (explicitly saved) win their
     * contested keys; only duplicate-holding actions are touched, so the player's own valid
     * bindings survive. Each loser drops to its enum default when free, else unbinds.
     * Returns one notice per displacement.
     */
    private List<String> resolveCollisions(Set<String> pinned) {
        List<String> notices = new ArrayList<>();
        Set<Integer> taken = new HashSet<>();
        // Seeded with every current key and only ever grows, so a loser's default counts as taken
        // even if its holder later loses that key.
        for (InputAction a : InputAction.values()) taken.add(keyFor(a));
        Map<Integer, InputAction> owner = new LinkedHashMap<>();
        for (InputAction a : InputAction.values()) {
            int k = keyFor(a);
            // Unbound actions never collide with each other.
            if (k == UNBOUND) continue;
            InputAction held = owner.get(k);
            if (held == null) {
                owner.put(k, a);
                continue;
            }
            // held keeps the key unless a is pinned and held is not
            boolean actionWins = pinned.contains(a.name()) && !pinned.contains(held.name());
            // When both or neither action is pinned, the earlier action in enum order keeps the
            // key.
            InputAction loser = actionWins ? held : a;
            if (actionWins) owner.put(k, a);
            // No search for another free key; if the default is taken, the loser becomes unbound.
            int replacement = taken.contains(loser.defaultKeycode) ? UNBOUND : loser.defaultKeycode;
            keys.put(loser.name(), replacement);
            if (replacement != UNBOUND) {
                taken.add(replacement);
                owner.put(replacement, loser);
            }
            // owner.get(k) is the winner here, because owner was updated above when the later
            // action won.
            notices.add("\"" + loser.label + "\" gave up " + keyLabel(k) + " to \""
                    + owner.get(k).label + "\" — it is now "
                    + (replacement == UNBOUND ? "unbound; set a key in Settings > Controls."
                    : keyLabel(replacement) + "."));
        }
        return notices;
    }

    private static boolean isKnownAction(String name) {
        for (InputAction a : InputAction.values()) {
            if (a.name().equals(name)) return true;
        }
        return false;
    }

    /**
     * @return false for keys that cannot serve as bindings: UNKNOWN, SYM, and the SHIFT/CTRL/ALT
     * modifiers (a bare modifier is no usable game command), and for codes outside 0..255.
     */
    public static boolean isBindable(int keycode) {
        switch (keycode) {
            case Input.Keys.UNKNOWN:
            case Input.Keys.ALT_LEFT:
            case Input.Keys.ALT_RIGHT:
            case Input.Keys.SHIFT_LEFT:
            case Input.Keys.SHIFT_RIGHT:
            case Input.Keys.SYM:
            case Input.Keys.CONTROL_LEFT:
            case Input.Keys.CONTROL_RIGHT:
                return false;
        }
        // UNBOUND (-2) fails this range check as well.
        return keycode >= 0 && keycode <= 255; // libGDX key codes top out at 255
    }

    /** The platform key name for {@code keycode} — "S", "F1"…; {@link #UNBOUND} → "Unbound". */
    public static String keyLabel(int keycode) {
        if (keycode == UNBOUND) return "Unbound";
        try {
            String name = Input.Keys.toString(keycode);
            // A code inside the range with no platform name falls back to its number.
            return name != null ? name : String.valueOf(keycode);
        } catch (IllegalArgumentException ex) {
            return String.valueOf(keycode); // key code the platform does not name
        }
    }
}
