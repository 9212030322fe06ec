package com.syvofen.gm.common.protocol;

/**
 * Sent when login or registration fails. {@code code} is one of the constants below
 * so the client can pick a specific UI response.
 */
public class AuthError {
    public static final String TYPE = "AUTH_ERROR";

    /**
     * Codes are compared as plain strings. The constructor accepts any code without checking it
     * against this list.
     */
    public static final String BAD_CREDENTIALS   = "BAD_CREDENTIALS";
    public static final String REGISTRATION_CLOSED = "REGISTRATION_CLOSED";
    public static final String USERNAME_TAKEN    = "USERNAME_TAKEN";
    /** Reconnect attempt had an invalid token. */
    public static final String INVALID_TOKEN     = "INVALID_TOKEN";
    /** Too many auth attempts. */
    public static final String RATE_LIMITED      = "RATE_LIMITED";
    /** Malformed input. */
    public static final String INVALID_INPUT     = "INVALID_INPUT";
    /** A password was required but not given. */
    public static final String PASSWORD_REQUIRED = "PASSWORD_REQUIRED";
    /** Message shown when captcha verification fails. */
    public static final String CAPTCHA_FAILED_MESSAGE = "Captcha verification failed. Request a new challenge and try again.";

    public String type = TYPE;
    public String code;
    public String message;

    /**
     * Empty constructor for deserialization.
     */
    public AuthError() {}

    public AuthError(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
