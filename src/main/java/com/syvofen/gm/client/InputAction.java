/*
 * Each constant pairs a player-facing label with a default libGDX key code. KeyBindings stores
 * bindings under each constant's name(), falls back to defaultKeycode for resets, missing entries
 * and collision losers, and walks values() in declaration order, so an earlier action keeps a
 * contested key when neither side was saved.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Input;

/**
 * The rebindable actions the client binds to keys, persisted in {@link KeyBindings}
 * (Settings > Controls).
 */
enum InputAction {
    // movement
    MOVE_NORTH("Move north", Input.Keys.W),
    /**
     * The defaults are all distinct, so resetToDefaults yields a map with no key collisions; a new
     * default must avoid keys already listed.
     */
    MOVE_SOUTH("Move south", Input.Keys.S),
    MOVE_WEST("Move west", Input.Keys.A),
    MOVE_EAST("Move east", Input.Keys.D),
    MOVE_UP("Move up (stairs)", Input.Keys.PAGE_UP),
    MOVE_DOWN("Move down (stairs)", Input.Keys.PAGE_DOWN),
    CHAT("Open chat", Input.Keys.T),
    ADMIN_CONSOLE("Admin/builder console", Input.Keys.SLASH),
    CONFIGURE_HUD("Configure HUD", Input.Keys.F10),
    TOGGLE_HUD("Toggle HUD", Input.Keys.F11),
    AGGRESSIVE_MODE("Toggle aggressive mode", Input.Keys.Q),
    /**
     * Pre-version-1 files that put this on C are migrated to this default, N.
     */
    CONSIDER("Consider target", Input.Keys.N),
    FLEE("Flee combat", Input.Keys.F),
    RECALL("Recall to start room", Input.Keys.R),
    TORCH("Light/snuff torch", Input.Keys.Z),
    BUG_REPORT("Report a bug", Input.Keys.G),
    HELP("Open help", Input.Keys.H),
    INVENTORY("Open inventory", Input.Keys.I),
    CHARACTER_SHEET("Open character sheet", Input.Keys.C),
    BUILD_OBJECT("Build object", Input.Keys.B),
    BUILD_SKYBOX("Build skybox (Shift: reopen sky adjust)", Input.Keys.K),
    EDIT_ROOM("Edit room", Input.Keys.E),
    LINK_AI_KEY("Link AI key", Input.Keys.Y),
    DOOR_TOGGLE("Open/close facing door", Input.Keys.O),
    MAP_PICK_VIEW("Auto-map pick-colour view (admin)", Input.Keys.P);

    /**
     * Shown in Settings and quoted in the migration and collision notices.
     */
    final String label;
    /** libGDX {@link Input.Keys} key code this defaults to. */
    final int defaultKeycode;

    InputAction(String label, int defaultKeycode) {
        this.label = label;
        this.defaultKeycode = defaultKeycode;
    }
}
