package com.syvofen.gm.common.combat;

/**
 * Broad strategic threat assessment shown to players before they commit to a fight.
 * The text is intentionally comparative, not numeric: it orients risk rather than
 * leaking exact HP/power values.
 */
public enum Consideration {
    /**
     * Constants run from least to most dangerous; each text is what the player is shown.
     */
    TRIVIAL("You could kill it without breaking a sweat."),
    EASY("This looks like an easy kill."),
    FAIR("This looks like a fair fight."),
    TOUGH("This would be a tough fight."),
    DANGEROUS("You would be risking your life."),
    SUICIDAL("Death would be a certainty.");

    public final String text;

    Consideration(String text) {
        this.text = text;
    }
}
