package com.syvofen.gm.common.world;

/** A script attached to an entity, keyed by trigger and argument. */
public class EntityScript {
    public String trigger;
    public String argument;
    public String script;

    /**
     * Leaves trigger, argument and script null until the fields are set.
     */
    public EntityScript() {
    }

    public EntityScript(String trigger, String argument, String script) {
        this.trigger = trigger;
        this.argument = argument;
        this.script = script;
    }
}
