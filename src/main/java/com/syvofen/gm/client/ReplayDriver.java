package com.syvofen.gm.client;

import com.syvofen.gm.common.world.Direction;

import java.nio.file.Path;
import java.util.Queue;
import java.util.Set;

/**
 * State machine that drives auto-replay. Stateless w.r.t. GLFW/GL — talks to the client
 * through {@link Facade} only, so it can be unit-tested without a real window.
 *
 * <p>Per-tick contract: the graphics loop calls {@link #tick} after frame work. The driver
 * checks for phase-timeouts, then advances at most one command per call.
 *
 * <p>Replay phase state is poll-based, so settle-waiting reads the camera each tick.
 * Settle readiness needs two consecutive settled frames.
 */
public final class ReplayDriver {

    /** What the driver needs from the client. */
    public interface Facade {
        boolean isConnected();
        boolean isDisconnected();
        void setReplayCredentials(String accountName, String password);
        /** Currently rendered room id, or null. */
        String getRenderedRoomId();
        /** True while a room transition is still pending. */
        boolean isAwaitingExit();
        /** True when the current room is loaded and the camera is not animating. */
        boolean isCameraSettled();
        /** True when gameplay inputs sent now would target the game, not login/creation pages. */
        boolean isInWorldPhase();
        void sendMove(com.syvofen.gm.common.world.Direction dir);
        /** Toggle the facing door. */
        void sendToggleDoor();
        /** Open the real GUI window; target is a {@code UI_TARGETS} name. */
        void openUi(String target, com.syvofen.gm.client.SettingsDialog.Tab tab);
        void closeUi();
        /** Show/hide the HUD panels. */
        void setHudVisible(boolean visible);
        void captureScreenshot(String filename, Path outputDir);
        /** @return true on success, false on failure. */
        boolean dumpWorld(String filename, Path outputDir);
        void doExit(int exitCode);
    }

    private enum State {
        READY,
        CONNECTING,
        WAITING_ACCOUNT,
        WAITING_ROOM,
        WAITING_SETTLE,
        WAITING_TIMER,
        DONE
    }

    private static final long CONNECT_TIMEOUT_DEFAULT_MS = 15_000L;
    private static final long SERVER_TIMEOUT_DEFAULT_MS = 30_000L;

    /** Targets accepted by {@link ReplayCommand.Ui}. */
    private static final Set<String> UI_TARGETS = Set.of(
            "settings", "help", "inventory", "hudconfig", "loot", "questjournal", "charsheet");

    private final Queue<ReplayCommand> commands;
    private final Path outputDir;
    private final long connectTimeoutMs;
    private final long serverTimeoutMs;

    private State state = State.READY;
    private long waitUntil;
    /** Wall-clock deadline for the current timed phase; 0 until a timed phase starts. */
    private long phaseDeadline;
    private int exitCode = 0;
    private String pendingScreenshotFile;
    /** First half of the two-frame settle rule. */
    private boolean settledFrameSeen;

    public ReplayDriver(Queue<ReplayCommand> commands, Path outputDir) {
        this(commands, outputDir, CONNECT_TIMEOUT_DEFAULT_MS, SERVER_TIMEOUT_DEFAULT_MS);
    }

    ReplayDriver(Queue<ReplayCommand> commands, Path outputDir, long connectTimeoutMs, long serverTimeoutMs) {
        this.commands = commands;
        this.outputDir = outputDir;
        this.connectTimeoutMs = connectTimeoutMs;
        this.serverTimeoutMs = serverTimeoutMs;
    }

    public int exitCode() {
        return exitCode;
    }

    /** Tick the driver. Reads expectations from {@code facade} and mutates its state. */
    public void tick(Facade facade) {
        // Once the driver is DONE, every later tick calls doExit again with the same code.
        if (state == State.DONE) {
            facade.doExit(exitCode);
            return;
        }
        // Timeouts are checked before the phase condition, so a phase past its deadline fails even
        // if its condition is met on that same tick.
        checkTimeout();
        if (state == State.DONE) {
            facade.doExit(exitCode);
            return;
        }

        switch (state) {
            case READY -> executeNext(facade);
            case CONNECTING -> {
                // If both connected and disconnected are reported, connected takes priority.
                if (facade.isConnected()) state = State.READY;
                else if (facade.isDisconnected()) fail("Connection failed");
            }
            case WAITING_ACCOUNT -> {
                if (facade.isInWorldPhase()) state = State.READY;
            }
            case WAITING_ROOM -> {
                if (!facade.isAwaitingExit() && facade.isInWorldPhase()) state = State.READY;
            }
            case WAITING_SETTLE -> {
                if (facade.isCameraSettled() && facade.isInWorldPhase()) {
                    // A screenshot needs two settled ticks. The first settled tick only sets the
                    // flag, and the second one captures and moves on.
                    if (settledFrameSeen) {
                        if (pendingScreenshotFile != null) {
                            facade.captureScreenshot(pendingScreenshotFile, outputDir);
                            pendingScreenshotFile = null;
                        }
                        state = State.READY;
                    } else {
                        settledFrameSeen = true;
                    }
                } else {
                    // Motion invalidates the previous frame: re-arm the two-frame rule.
                    settledFrameSeen = false;
                }
            }
            case WAITING_TIMER -> {
                if (System.currentTimeMillis() >= waitUntil) state = State.READY;
            }
            default -> {
                // DONE handled above
            }
        }
        // This catches a DONE reached during this tick through executeNext or fail, so the exit
        // happens on the same tick.
        if (state == State.DONE) {
            facade.doExit(exitCode);
        }
    }

    private void executeNext(Facade facade) {
        // Running out of commands ends the replay as a success with exit code 0.
        ReplayCommand cmd = commands.poll();
        if (cmd == null) {
            exitCode = 0;
            state = State.DONE;
            return;
        }
        // Connect only waits for the facade to report a connection, with its own timeout.
        if (cmd instanceof ReplayCommand.Connect) {
            state = State.CONNECTING;
            phaseDeadline = System.currentTimeMillis() + connectTimeoutMs;
        } else if (cmd instanceof ReplayCommand.Login login) {
            facade.setReplayCredentials(login.username(), login.password());
            state = State.WAITING_ACCOUNT;
            phaseDeadline = System.currentTimeMillis() + serverTimeoutMs;
        } else if (cmd instanceof ReplayCommand.Move m) {
            Direction dir;
            try {
                // Upper-casing the input makes direction names case-insensitive.
                dir = Direction.valueOf(m.direction().toUpperCase());
            } catch (IllegalArgumentException e) {
                fail("Unknown direction: " + m.direction());
                return;
            }
            facade.sendMove(dir);
            state = State.WAITING_ROOM;
            phaseDeadline = System.currentTimeMillis() + serverTimeoutMs;
        } else if (cmd instanceof ReplayCommand.ToggleDoor) {
            // Commands that finish at once return to READY. The next command still waits for the
            // next tick, because only one command advances per tick.
            facade.sendToggleDoor();
            state = State.READY;
        } else if (cmd instanceof ReplayCommand.Ui ui) {
            if (!UI_TARGETS.contains(ui.target())) {
                fail("Unknown ui target: " + ui.target());
                return;
            }
            SettingsDialog.Tab tab = null;
            if (ui.tab() != null) {
                try {
                    tab = SettingsDialog.Tab.valueOf(ui.tab().toUpperCase());
                } catch (IllegalArgumentException e) {
                    fail("Unknown settings tab: " + ui.tab());
                    return;
                }
            }
            facade.openUi(ui.target(), tab);
            state = State.READY;
        } else if (cmd instanceof ReplayCommand.UiClose) {
            facade.closeUi();
            state = State.READY;
        } else if (cmd instanceof ReplayCommand.Hud h) {
            facade.setHudVisible(h.on());
            state = State.READY;
        } else if (cmd instanceof ReplayCommand.Screenshot s) {
            // The capture is deferred until the camera settles in WAITING_SETTLE.
            pendingScreenshotFile = s.filename();
            // A screenshot that follows motion must see a fresh two-frame settle too.
            settledFrameSeen = false;
            state = State.WAITING_SETTLE;
            phaseDeadline = System.currentTimeMillis() + serverTimeoutMs;
        } else if (cmd instanceof ReplayCommand.DumpWorld dw) {
            if (!facade.dumpWorld(dw.filename(), outputDir)) {
                fail("dumpworld failed: " + dw.filename());
                return;
            }
            state = State.READY;
        } else if (cmd instanceof ReplayCommand.Wait w) {
            // Wait sets no phaseDeadline, and checkTimeout skips WAITING_TIMER, so a long wait
            // never times out.
            waitUntil = System.currentTimeMillis() + w.ms();
            state = State.WAITING_TIMER;
        } else if (cmd instanceof ReplayCommand.Exit) {
            // The HUD is turned back on before the replay ends.
            facade.setHudVisible(true);
            exitCode = 0;
            state = State.DONE;
        }
    }

    private void checkTimeout() {
        // phaseDeadline is never cleared. After the first timed phase it keeps its old value, and
        // each new timed phase overwrites it before waiting.
        if (phaseDeadline <= 0) {
            return;
        }
        if (state != State.READY
                && state != State.WAITING_TIMER
                && state != State.DONE) {
            // The deadline must be strictly exceeded before the replay fails.
            if (System.currentTimeMillis() > phaseDeadline) {
                System.err.println("REPLAY FAILED: timeout in state " + state);
                exitCode = 1;
                state = State.DONE;
            }
        }
    }

    /**
     * Failure sets exit code 1 and DONE. tick then calls doExit before returning.
     */
    private void fail(String msg) {
        System.err.println("REPLAY FAILED: " + msg);
        exitCode = 1;
        state = State.DONE;
    }
}
