package com.syvofen.gm.client;

import com.syvofen.gm.client.audio.AudioSettings;
import com.syvofen.gm.client.audio.SoundFonts;

import java.util.List;

/**
 * The modal settings overlay state: a tab bar (Controls / Audio / Graphics) and the focused row
 * within the active tab.
 *
 * <p>Focus moves between option rows with wrapping. Audio/Graphics rows are adjusted by a step
 * (left = previous, right = next); Controls rows enter key-rebind capture.</p>
 *
 * <p>This class is pure logic so the key-rebind capture / defaults rules are unit-testable
 * headlessly.</p>
 */
class SettingsDialog {

    /** The three settings tabs. */
    enum Tab { CONTROLS, AUDIO, GRAPHICS }

    // Audio rows, in display order.
    static final int AUDIO_MASTER = 0;
    /**
     * The row constants double as focusedRow values. They must stay contiguous from 0 to
     * AUDIO_ROW_COUNT - 1, in display order, to match adjustAudio.
     */
    static final int AUDIO_SFX = 1;
    static final int AUDIO_MUSIC = 2;
    static final int AUDIO_SOUNDFONT = 3;
    static final int AUDIO_MUTE = 4;
    static final int AUDIO_ROW_COUNT = 5;

    // Graphics rows, in display order.
    static final int GFX_MSAA = 0;
    /**
     * The same rule applies here: contiguous from 0 to GFX_ROW_COUNT - 1, matching adjustGraphics.
     */
    static final int GFX_UI_SCALE = 1;
    static final int GFX_FULLSCREEN = 2;
    static final int GFX_WIDTH = 3;
    static final int GFX_HEIGHT = 4;
    static final int GFX_VSYNC = 5;
    static final int GFX_ROW_COUNT = 6;

    final SettingsConfig config;
    final AudioSettings audio;

    // The MIDI soundfont choices the Audio tab's soundfont row cycles through.
    List<String> soundfontOptions = List.of("-default-", "-builtin-");

    Tab tab = Tab.CONTROLS;
    /**
     * Row indices mean different things per tab, so every tab change resets this to 0.
     */
    int focusedRow = 0;
    /** Non-null while capturing a key to bind to this action; the next key press binds to it. */
    InputAction rebindingAction = null;
    /**
     * Set when the last capture key is already bound to some other action. We don't auto-swap: the
     * dialog holds the action it collided with and waits for a confirming press. null means no
     * conflict is pending.
     */
    InputAction pendingConflict = null;
    /** The key a pending conflict collided on; -2 when none. */
    int pendingConflictKey = -2;
    /**
     * Transient status line: rebind prompts and conflict warnings.
     * Empty when there is nothing to say. Capture/tabbing clear it.
     */
    String message = "";

    /**
     * Volumes run from 0 to 1, so each step is 5% and 20 steps cover the full range.
     */
    private static final float VOLUME_STEP = 0.05f;
    private static final float SCALE_STEP = 0.05f;
    private static final int WINDOW_STEP = 10;

    SettingsDialog(SettingsConfig config, AudioSettings audio) {
        this.config = config;
        this.audio = audio;
    }

    /** Number of focusable option rows in {@code tab}. */
    int rowCount() {
        switch (tab) {
            // There is one row per InputAction, in enum order, which focusedAction() relies on.
            case CONTROLS: return InputAction.values().length;
            case AUDIO:    return AUDIO_ROW_COUNT;
            case GRAPHICS: return GFX_ROW_COUNT;
            default:       return 0;
        }
    }

    void setTab(Tab t) {
        tab = t;
        focusedRow = 0;
        // Switching tabs abandons any capture or pending conflict and clears the message.
        cancelRebind();
    }

    void nextTab() {
        Tab[] vs = Tab.values();
        // This wraps, so GRAPHICS goes to CONTROLS.
        setTab(vs[(tab.ordinal() + 1) % vs.length]);
    }

    void prevTab() {
        Tab[] vs = Tab.values();
        // Adding the length keeps the operand non-negative: from CONTROLS, (0 - 1 + 3) % 3 = 2,
        // which is GRAPHICS.
        setTab(vs[(tab.ordinal() - 1 + vs.length) % vs.length]);
    }

    /** Move the focused row by {@code delta} (wrapping) in the active tab. No-op while capturing. */
    void moveFocus(int delta) {
        // Focus is frozen during capture so the captured key binds to the row being shown.
        if (rebindingAction != null) return;
        int n = rowCount();
        if (n == 0) return;
        // Java's % keeps the dividend's sign, so the second + n and % n fold negatives into range:
        // row 0, delta -1, n 5 gives 4.
        focusedRow = ((focusedRow + delta) % n + n) % n;
    }

    // ---- mouse hit testing ----------------------------------------------------------

    /**
     * Switch to the {@code index}-th tab (0 = Controls, 1 = Audio, 2 = Graphics). Returns true when
     * the tab changed (the caller should invalidate/repaint). Refused mid-capture.
     */
    boolean clickTab(int index) {
        Tab[] vs = Tab.values();
        if (rebindingAction != null) {
            message = "Finish or cancel the key rebind first (Esc).";
            return false;
        }
        // Clicking the tab that is already active changes nothing, and the focused row is kept.
        if (index < 0 || index >= vs.length || vs[index] == tab) return false;
        setTab(vs[index]);
        return true;
    }

    /**
     * A click on the option row at absolute index {@code row}. A row that is not yet focused becomes
     * focused (so the keyboard marker follows the mouse); a click on the already-focused row acts on
     * it — enter rebind capture on Controls, or step the value on Audio/Graphics (a click on the
     * left half is "previous", the right half "next"). Returns true when the click acted on the row.
     */
    boolean clickRow(int row, boolean leftHalf) {
        if (rebindingAction != null || row < 0 || row >= rowCount()) return false;
        // A first click on a row only moves focus and reports false; a second click acts on it.
        if (row != focusedRow) {
            focusedRow = row;
            return false;
        }
        switch (tab) {
            case CONTROLS: beginRebind(); return true;
            case AUDIO:    adjustAudio(leftHalf ? -1 : 1); return true;
            case GRAPHICS: adjustGraphics(leftHalf ? -1 : 1); return true;
            default:       return false;
        }
    }

    /** The action bound by the focused Controls row. */
    InputAction focusedAction() {
        // This is meaningful only on the Controls tab, where focusedRow indexes
        // InputAction.values().
        return InputAction.values()[focusedRow];
    }

    /** Enter rebind-capture on the focused row. The next key the user presses becomes its binding. */
    void beginRebind() {
        rebindingAction = focusedAction();
        clearConflict();
        message = "Press a key to bind to \"" + rebindingAction.label + "\" (Esc to cancel)";
    }

    /** Leave rebind-capture without changing the binding. */
    void cancelRebind() {
        rebindingAction = null;
        clearConflict();
        message = "";
    }

    /**
     * In capture mode, bind {@code keycode} to the action being rebound. Ignores modifier-only keys
     * and does nothing when not capturing. If the key is already bound to a DIFFERENT action, does
     * NOT swap automatically: the first such press is held as a pending conflict and a warning is
     * shown naming the colliding action; pressing that same key again confirms the rebind.
     */
    void captureKey(int keycode) {
        if (rebindingAction == null) return;
        if (!KeyBindings.isBindable(keycode)) {
            // A modifier on its own is not a usable binding; keep waiting and say so.
            clearConflict();
            message = "Shift/Ctrl/Alt can't be bound on their own — press another key, or Esc to cancel.";
            return;
        }
        InputAction conflict = config.keyBindings.actionBoundTo(keycode);
        // This falls through to rebind when the key is free, is already this action's key, or is
        // the second press for the held conflict. A different colliding key replaces the held one.
        if (conflict != null && conflict != rebindingAction && conflict != pendingConflict) {
            pendingConflict = conflict;
            pendingConflictKey = keycode;
            message = "\"" + conflict.label + "\" already uses " + KeyBindings.keyLabel(keycode)
                    + " — press it again to swap, or Esc to cancel.";
            return;
        }
        config.keyBindings.rebind(rebindingAction, keycode);
        rebindingAction = null;
        clearConflict();
        message = "";
    }

    /** Drop any pending key conflict. */
    private void clearConflict() {
        pendingConflict = null;
        pendingConflictKey = -2;
    }

    /**
     * Display label of the key shown for a Controls row: the action's current binding, or a
     * capture prompt when that row is being rebound (with a hint when a swap is pending).
     */
    String controlsKeyLabel(InputAction action) {
        if (rebindingAction != action) return KeyBindings.keyLabel(config.keyBindings.keyFor(action));
        if (pendingConflict != null) {
            // This shows the key that is waiting for confirmation rather than the action's current
            // binding.
            return KeyBindings.keyLabel(pendingConflictKey) + " - again to swap";
        }
        return "Press a key...";
    }

    /** Restore the active tab's values to their defaults. */
    void resetTabToDefaults() {
        switch (tab) {
            case CONTROLS:
                config.keyBindings.resetToDefaults();
                break;
            case AUDIO:
                audio.master = 1.0f;
                audio.sfx = 1.0f;
                audio.music = 1.0f;
                audio.muted = false;
                audio.musicSoundfont = "-default-";
                break;
            case GRAPHICS:
                config.graphics.resetToDefaults();
                break;
            default:
                break;
        }
        message = "Reset to defaults.";
    }

    /**
     * Nudge the focused audio row by {@code delta} (+1 right / -1 left) and clamp. Master/SFX/Music
     * volume step 5%; soundfont cycles through the options; mute toggles.
     */
    void adjustAudio(int delta) {
        switch (focusedRow) {
            case AUDIO_MASTER: audio.master = clamp01(audio.master + VOLUME_STEP * delta); break;
            case AUDIO_SFX:    audio.sfx = clamp01(audio.sfx + VOLUME_STEP * delta); break;
            case AUDIO_MUSIC:  audio.music = clamp01(audio.music + VOLUME_STEP * delta); break;
            case AUDIO_SOUNDFONT: audio.musicSoundfont = cycleSoundfont(audio.musicSoundfont, delta); break;
            // Mute toggles whatever the direction of delta.
            case AUDIO_MUTE:   audio.muted = !audio.muted; break;
            default: break;
        }
    }

    /**
     * Advance the MIDI soundfont selection by {@code delta} through {@link #soundfontOptions}
     * (wrapping). An unknown current value counts as the first option; with no options the value
     * is left unchanged.
     */
    String cycleSoundfont(String current, int delta) {
        if (soundfontOptions.isEmpty()) return current;
        int idx = soundfontOptions.indexOf(current);
        // An unknown value counts as index 0. With the two default options, delta +1 or -1 both
        // give "-builtin-".
        if (idx < 0) idx = 0;
        int n = soundfontOptions.size();
        // The same double modulo as moveFocus keeps negative deltas in range.
        return soundfontOptions.get(((idx + delta) % n + n) % n);
    }

    /** Display label for the current soundfont selection. */
    String soundfontLabel() {
        return SoundFonts.label(audio.musicSoundfont);
    }

    private static float clamp01(float v) {
        // This keeps volumes within 0..1; for example, 0.98 + 0.05 clamps to 1.0.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Nudge the focused graphics row by {@code delta} (+1 right / -1 left) and clamp. */
    void adjustGraphics(int delta) {
        switch (focusedRow) {
            case GFX_MSAA:
                config.graphics.msaaEnabled = !config.graphics.msaaEnabled;
                break;
            case GFX_UI_SCALE:
                config.graphics.uiScaleOverride = nextScale(config.graphics.uiScaleOverride, delta);
                break;
            case GFX_FULLSCREEN:
                config.graphics.fullscreen = !config.graphics.fullscreen;
                break;
            case GFX_WIDTH:
                // Width is floored at 640 and height at 480, with no upper limit.
                config.graphics.windowWidth = Math.max(640, config.graphics.windowWidth + WINDOW_STEP * delta);
                break;
            case GFX_HEIGHT:
                config.graphics.windowHeight = Math.max(480, config.graphics.windowHeight + WINDOW_STEP * delta);
                break;
            case GFX_VSYNC:
                config.graphics.vsync = !config.graphics.vsync;
                break;
            default: break;
        }
    }

    /** Step the UI-scale override: 0 = auto is the floor; otherwise 0.75..3.0 in steps of 0.05. */
    private static float nextScale(float current, int delta) {
        if (delta > 0) {
            // Stepping up from auto (0) jumps straight to 0.75, and the result is capped at 3.0.
            return current <= 0f ? 0.75f : Math.min(3.0f, current + SCALE_STEP);
        }
        if (current <= 0f) return 0f;
        float next = current - SCALE_STEP;
        // Dropping below 0.75 returns to auto instead of a smaller scale: 0.75 - 0.05 gives 0.
        return next < 0.75f ? 0f : next;
    }

    /** Display label for the current UI-scale setting. */
    String uiScaleLabel() {
        // Any value of 0 or below shows as "Auto"; otherwise it is shown to two decimals, e.g.
        // "1.25x".
        return config.graphics.uiScaleOverride <= 0f ? "Auto" : String.format("%.2fx", config.graphics.uiScaleOverride);
    }
}
