package com.syvofen.gm.client;

/**
 * Pure copy + flow-routing for the {@code PASSWORD_REQUIRED} guest/register handoff.
 */
final class GuestLoginUx {

    /** Launch-options row listing the login, register, guest and options keys. */
    static final String LAUNCH_OPTIONS_LINE =
            "[L] Log in    [R] Register a new account    [G] Play as guest    [O] Options";

    /** Status line under a guest login. */
    static final String SELECT_GUEST_NOTICE = "(guest — register to keep your name)";

    /** Hint nudging a guest to register the account. */
    static final String SELECT_REGISTER_HINT = "[R] Register this account to keep your name";

    private GuestLoginUx() {}

    /**
     * Whether a login failure code should send the user to registration; only
     * {@code PASSWORD_REQUIRED} does.
     */
    static boolean steersToRegister(String code) {
        // Exact, case-sensitive match; a null code returns false rather than throwing.
        return "PASSWORD_REQUIRED".equals(code);
    }
}
