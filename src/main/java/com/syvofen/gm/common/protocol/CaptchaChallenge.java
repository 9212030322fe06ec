package com.syvofen.gm.common.protocol;

/**
 * Captcha challenge sent by the server to a not-yet-signed-in connection. The client
 * answers {@code question}; {@code token} identifies the challenge.
 */
public class CaptchaChallenge {
    public static final String TYPE = "CAPTCHA_CHALLENGE";

    public String type = TYPE;
    /**
     * Identifies the challenge the client's answer belongs to; question holds the text shown.
     */
    public String token;
    public String question;

    /**
     * Empty constructor for deserialization.
     */
    public CaptchaChallenge() {}

    public CaptchaChallenge(String token, String question) {
        this.token = token;
        this.question = question;
    }
}
