package com.syvofen.gm.common.protocol;

/**
 * Server &rarr; client: the server flags the client must mirror or honour.
 */
public class ServerFlagsSync {
    public static final String TYPE = "SERVER_FLAGS";
    public String type = TYPE;
    public boolean recallEnabled;
    /** AI prompt length cap. */
    public int aiPromptMaxChars;
    /** Whether registration requires a captcha. */
    public boolean registrationCaptcha;
    /** Bug-report length cap. */
    public int bugReportMaxLen;
    /** Player art prompt length cap. */
    public int aiPlayerArtMaxChars;

    public ServerFlagsSync() {}

    /**
     * Arguments are positional, and three are ints. Swapping aiPromptMaxChars, bugReportMaxLen or
     * aiPlayerArtMaxChars still compiles.
     */
    public ServerFlagsSync(boolean recallEnabled, int aiPromptMaxChars, boolean registrationCaptcha, int bugReportMaxLen, int aiPlayerArtMaxChars) {
        this.recallEnabled = recallEnabled;
        this.aiPromptMaxChars = aiPromptMaxChars;
        this.registrationCaptcha = registrationCaptcha;
        this.bugReportMaxLen = bugReportMaxLen;
        this.aiPlayerArtMaxChars = aiPlayerArtMaxChars;
    }
}
