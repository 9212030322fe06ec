package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client list of status-effect badges. Each entry carries an effectId, a display
 * name, a polarity flag, and a remaining-seconds value.
 */
public class EffectsSync {
    public static final String TYPE = "EFFECTS_SYNC";

    public String type = TYPE;
    public List<EffectView> effects = new ArrayList<>();

    public EffectsSync() {}

    /**
     * The list is stored as given, not copied; null stays null.
     */
    public EffectsSync(List<EffectView> effects) {
        this.effects = effects;
    }

    /**
     * One status-effect badge.
     */
    public static class EffectView {
        public String effectId;
        public String name;
        /**
         * false marks an effect that is not beneficial.
         */
        public boolean beneficial;
        /** Seconds until the effect expires. */
        public int remainingSeconds;

        public EffectView() {}

        public EffectView(String effectId, String name, boolean beneficial, int remainingSeconds) {
            this.effectId = effectId;
            this.name = name;
            this.beneficial = beneficial;
            this.remainingSeconds = remainingSeconds;
        }
    }
}
