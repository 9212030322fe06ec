package com.syvofen.tools.audio.instune;

/**
 * Plain launcher that delegates to {@link InsTune#main}.
 */
public class Launcher {
    /**
     * Only forwards the arguments to InsTune.main.
     */
    public static void main(String[] args) {
        InsTune.main(args);
    }
}
