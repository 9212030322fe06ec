package com.syvofen.gm.client;

/**
 * The lit-torch tag — shown even at zero fuel so a burning torch never looks like an
 * extinguished one.
 */
final class LitLightIndicator {

    private LitLightIndicator() {}

    /**
     * @return "" when unlit; "  *" when lit with unknown fuel; "  *Nh" when lit with N hours left.
     *         {@code remainingHours == null} means the fuel could not be read, not a dead
     *         torch — omit the number rather than invent {@code *0h}.
     */
    static String label(boolean lit, Integer remainingHours) {
        if (!lit) return "";
        if (remainingHours == null) return "  *";
        // Zero fuel still prints "  *0h", so the torch reads as lit. Example: 3 gives "  *3h".
        return "  *" + remainingHours + "h";
    }
}
