package com.syvofen.gm.common.protocol;

/**
 * Server → client: this client's protocol version is below the minimum the server accepts.
 */
public class UpdateRequired {
    public static final String TYPE = "UPDATE_REQUIRED";

    public String type = TYPE;
    /** The server's protocol version. */
    public int serverProtocol;
    /** The minimum client protocol version this server will accept. */
    public int minimumProtocol;
    /** Human-readable explanation shown to the player. */
    public String message;

    public UpdateRequired() {
    }

    public UpdateRequired(int serverProtocol, int minimumProtocol, String message) {
        this.serverProtocol = serverProtocol;
        this.minimumProtocol = minimumProtocol;
        this.message = message;
    }

    /**
     * Standard reply for an old client, with both server and minimum protocol set to 1; the
     * message is what the player is shown.
     */
    public static UpdateRequired forOutdatedClient() {
        return new UpdateRequired(
                1,
                1,
                "This client is out of date and can no longer connect. Please download the latest "
                        + "version.");
    }
}
