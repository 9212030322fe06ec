package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent to a client with its character's current ability kit.
 * Tells the client exactly which ability textbuttons to show and what they display.
 */
public class AbilityKitSync {
    /**
     * Wire type tag. Each instance sends it in the public type field so the receiver can tell
     * message kinds apart.
     */
    public static final String TYPE = "ABILITY_KIT_SYNC";

    public String type = TYPE;

    /**
     * Starts empty, so the no-arg constructor never leaves abilities null.
     */
    public List<AbilityView> abilities = new ArrayList<>();

    public AbilityKitSync() {}

    public AbilityKitSync(List<AbilityView> abilities) {
        // The list is stored as given, not copied; later changes by the caller show here, and null
        // stays null.
        this.abilities = abilities;
    }

    /** Display data for one ability the client should render as a button. */
    public static class AbilityView {
        public String id;
        public String name;
        public String resource;
        public int cost;
        public int cooldownSeconds;
        public String targetRule;
        /** Level at which this ability unlocks. */
        public int unlockLevel;

        /**
         * Empty constructor for deserialization; the fields are then set one by one.
         */
        public AbilityView() {}

        public AbilityView(String id, String name, String resource, int cost,
                           int cooldownSeconds, String targetRule, int unlockLevel) {
            this.id              = id;
            this.name            = name;
            this.resource        = resource;
            this.cost            = cost;
            this.cooldownSeconds = cooldownSeconds;
            this.targetRule      = targetRule;
            this.unlockLevel     = unlockLevel;
        }
    }
}
