package com.syvofen.gm.common.protocol;

/**
 * Server → client: the limbo token the client keeps and sends back on a later
 * login.
 */
public class LimboTokenSync {
    public static final String TYPE = "LIMBO_TOKEN";

    public String type = TYPE;
    public String token;

    public LimboTokenSync() {}
    /**
     * The token is stored as given, and null is not rejected.
     */
    public LimboTokenSync(String token) { this.token = token; }
}
