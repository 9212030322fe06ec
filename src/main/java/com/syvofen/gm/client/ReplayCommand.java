/*
 * Closed set of scripted replay steps, which ReplayDriver polls from its queue one per ready tick
 * and turns into a client call or a wait.
 */
package com.syvofen.gm.client;

public sealed interface ReplayCommand permits
        ReplayCommand.Connect,
        ReplayCommand.Login,
        ReplayCommand.Wait,
        ReplayCommand.Screenshot,
        ReplayCommand.DumpWorld,
        ReplayCommand.Move,
        ReplayCommand.ToggleDoor,
        ReplayCommand.Ui,
        ReplayCommand.UiClose,
        ReplayCommand.Hud,
        ReplayCommand.Exit {

    record Connect(String uri) implements ReplayCommand {
    }

    record Login(String username, String password) implements ReplayCommand {
    }

    /**
     * Added to the current wall-clock time; the driver waits until then, with no phase timeout.
     */
    record Wait(int ms) implements ReplayCommand {
    }

    /**
     * Captured only after two consecutive settled in-world ticks.
     */
    record Screenshot(String filename) implements ReplayCommand {
    }

    record DumpWorld(String filename) implements ReplayCommand {
    }

    /**
     * Matched case-insensitively to a Direction name; an unknown name fails with exit code 1.
     */
    record Move(String direction) implements ReplayCommand {
    }

    record ToggleDoor() implements ReplayCommand {
    }

    /** Open the GUI window named by target, optionally on a settings tab. */
    record Ui(String target, String tab) implements ReplayCommand {
    }

    /** Close whatever replay dialog is open. */
    record UiClose() implements ReplayCommand {
    }

    /** Set HUD visibility. */
    record Hud(boolean on) implements ReplayCommand {
    }

    /**
     * Re-shows the HUD and ends with exit code 0.
     */
    record Exit() implements ReplayCommand {
    }
}
