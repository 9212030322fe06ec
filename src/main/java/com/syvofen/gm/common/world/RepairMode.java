package com.syvofen.gm.common.world;

/** What servicing a piece means for a repair keeper: fix it, or recharge it. */
public enum RepairMode {
    /**
     * fromCode compares against RECHARGE's code only. Renumbering either constant changes how
     * stored codes decode.
     */
    FIX(1),
    RECHARGE(2);

    private final int code;

    RepairMode(int code) {
        this.code = code;
    }

    /** The encoded code. */
    public int code() {
        return code;
    }

    /** Decode a mode code; any code other than {@link #RECHARGE}'s is {@link #FIX}. */
    public static RepairMode fromCode(int code) {
        // Any unknown code, including 0 or a negative one, decodes to FIX.
        return code == RECHARGE.code ? RECHARGE : FIX;
    }
}
