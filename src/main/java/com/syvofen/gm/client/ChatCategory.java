/*
 * Defines four chat message categories; label() switches on the constant to return its title-case
 * display name, with SYSTEM reached through default.
 */
package com.syvofen.gm.client;

/**
 * Categories of chat messages.
 */
enum ChatCategory {
    SPEECH, MOVEMENT, COMBAT, SYSTEM;

    /** Title-case display label. */
    String label() {
        switch (this) {
            case SPEECH:   return "Speech";
            case MOVEMENT: return "Movement";
            case COMBAT:   return "Combat";
            default:       return "System";
        }
    }
}
