package com.syvofen.gm.common.protocol;

import java.util.List;

/**
 * Sent after creating or loading an account.
 *
 * <p>{@code token} is the session credential for reconnecting. The 2-arg constructor
 * leaves it null.
 *
 * <p>{@code guest} marks an ephemeral guest session.
 *
 * <p>{@code expiresAt} is the epoch-millisecond timestamp after which the token
 * is no longer valid; 0 means "not applicable".
 */
public class AccountSync {
    public static final String TYPE = "ACCOUNT_SYNC";

    public String type = TYPE;
    public String username;
    /** Session token for reconnect; null when not issued. */
    public String token;
    /** Epoch-millisecond token expiry (0 if not applicable). */
    public long expiresAt;
    /**
     * Not defaulted, so characters is null after the no-arg constructor unless it is set.
     */
    public List<CharacterSummary> characters;
    /** True when the account has admin rights. */
    public boolean isAdmin;
    /** True for an ephemeral guest session. */
    public boolean guest;

    public AccountSync() {}

    /**
     * Constructor without token.
     */
    public AccountSync(String username, List<CharacterSummary> characters) {
        // token stays null and expiresAt stays 0. isAdmin and guest stay false unless they are set
        // afterwards.
        this.username = username;
        this.characters = characters;
    }

    /**
     * Constructor with token but no expiry.
     */
    public AccountSync(String username, String token, List<CharacterSummary> characters) {
        this.username = username;
        // expiresAt is left at 0, meaning not applicable, even though a token is present.
        this.token = token;
        this.characters = characters;
    }

    /**
     * Full constructor with token expiry.
     */
    public AccountSync(String username, String token, long expiresAt, List<CharacterSummary> characters) {
        this.username = username;
        this.token = token;
        // Epoch milliseconds. Passing 0 still reads as not applicable.
        this.expiresAt = expiresAt;
        this.characters = characters;
    }
}
