/*
 * Wire message with a fixed type tag and one free-text message for a failed character creation.
 */
package com.syvofen.gm.common.protocol;

public class CharacterCreateError {
    public static final String TYPE = "CHARACTER_CREATE_ERROR";

    public String type = TYPE;
    public String message;

    public CharacterCreateError() {}

    public CharacterCreateError(String message) {
        this.message = message;
    }
}
