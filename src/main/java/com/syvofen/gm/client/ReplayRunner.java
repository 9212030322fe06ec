/*
 * Drives a scripted client session one command per frame. render redraws a status line, exits the
 * app once the phase is DONE, and otherwise drains queued server messages, checks the current
 * phase deadline, and then either runs the next command or polls for whatever ends the current
 * wait. Connect, login and move switch to a waiting phase with a deadline, and return to READY
 * only when the matching event arrives. Screenshots finish within the same frame. Every failure
 * goes through fail, which records exit code 1 and sets DONE so the next frame shuts down.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.ScreenUtils;
import com.syvofen.gm.common.protocol.AccountSync;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.world.Direction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;

/**
 * libGDX {@link ApplicationAdapter} that owns the entire replay sequence.
 * Executes a queue of {@link ReplayCommand}s one at a time, advancing through
 * connect → login → navigate → screenshot → exit without any human input.
 *
 * <p>State machine phases: READY, CONNECTING, WAITING_ACCOUNT, WAITING_ROOM,
 * WAITING_TIMER, DONE. Connecting has a 15-second deadline and each server
 * wait a 30-second deadline; missing one reports "REPLAY FAILED: Timeout in
 * phase ..." and sets the exit code to 1.
 */
public final class ReplayRunner extends ApplicationAdapter {

    /** 0 on clean success, 1 on any failure. */
    private static int exitCode = 0;

    /**
     * Deadlines are absolute wall-clock times: a connect issued at 1,000 ms times out once the
     * clock passes 16,000 ms, and a login or move issued at 1,000 ms once it passes 31,000 ms.
     */
    private static final long CONNECT_TIMEOUT_MS = 15_000;
    private static final long SERVER_TIMEOUT_MS  = 30_000;

    private enum Phase {
        READY, CONNECTING, WAITING_ACCOUNT, WAITING_ROOM, WAITING_TIMER, DONE
    }

    /**
     * Consumed with poll, so the queue passed in is emptied as the replay runs.
     */
    private final Queue<ReplayCommand> commands;
    private final Path outputDir;
    private final ServerConnection connection = new ServerConnection();

    private Phase phase = Phase.READY;
    /**
     * Absolute System.currentTimeMillis value at which WAITING_TIMER returns to READY; timer waits
     * have no timeout of their own.
     */
    private long waitUntil;
    /**
     * Zero until the first waiting command, which keeps checkTimeout inactive before any deadline
     * exists; each later connect, login, character select or move overwrites it.
     */
    private long phaseDeadline;
    /** Updated on every ROOM_SYNC; used as the origin room for moves. */
    private String currentRoomId;

    private SpriteBatch batch;
    private BitmapFont font;
    /**
     * Drawn at the top of every frame, before the command for that frame runs.
     */
    private String status = "Starting...";

    public ReplayRunner(Queue<ReplayCommand> commands, Path outputDir) {
        this.commands = commands;
        this.outputDir = outputDir;
    }

    /** Exit code to pass to {@code System.exit}; 0 = success, 1 = failure. */
    public static int exitCode() {
        return exitCode;
    }

    @Override
    public void create() {
        batch = new SpriteBatch();
        font  = new BitmapFont();
        // A failure here goes through fail, so the first render sees DONE and exits before any
        // command runs.
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            fail("Cannot create output dir " + outputDir + ": " + e.getMessage());
        }
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0.05f, 0.05f, 0.10f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.begin();
        font.draw(batch, "Replay: " + status, 20, Gdx.graphics.getHeight() - 20);
        batch.end();

        if (phase == Phase.DONE) {
            Gdx.app.exit();
            return;
        }

        // Messages are drained before the timeout check, so a reply that arrives in the same frame
        // as an expired deadline moves the phase to READY, which checkTimeout skips.
        drainServer();
        checkTimeout();

        switch (phase) {
            case READY -> executeNext();
            case CONNECTING -> {
                // The next command starts one frame later, when the READY branch runs.
                if (connection.isOpen()) phase = Phase.READY;
            }
            case WAITING_TIMER -> {
                // The resolution is one frame: the wait ends on the first frame at or after
                // waitUntil, so even a 0 ms wait costs one frame.
                if (System.currentTimeMillis() >= waitUntil) phase = Phase.READY;
            }
            default -> {
                // WAITING_ACCOUNT and WAITING_ROOM advance via drainServer()
            }
        }
    }

    // --- Server messages -------------------------------------------------

    private void drainServer() {
        String json;
        while ((json = connection.poll()) != null) {
            String type = ProtocolJson.typeOf(json);
            if ("ACCOUNT_SYNC".equals(type)) {
                handleAccount(ProtocolJson.decode(json, AccountSync.class));
            } else if ("AUTH_ERROR".equals(type)) {
                fail("Authentication failed");
            } else if ("ROOM_SYNC".equals(type)) {
                RoomSync sync = ProtocolJson.decode(json, RoomSync.class);
                currentRoomId = sync.currentRoomId;
                // A ROOM_SYNC completes only a pending room wait; unsolicited syncs just refresh
                // currentRoomId.
                if (phase == Phase.WAITING_ROOM) {
                    phase = Phase.READY;
                }
            }
            // Other message types are ignored — not needed for replay
        }
    }

    private void handleAccount(AccountSync account) {
        List<CharacterSummary> chars = account.characters;
        if (chars == null || chars.isEmpty()) {
            fail("No characters on account");
            return;
        }
        // The first listed character is the one chosen, because the login command carries no
        // character choice.
        CharacterSummary first = chars.get(0);
        status = "Selecting character " + first.name + "...";
        connection.send(ClientCommand.selectCharacter(first.id));
        phase = Phase.WAITING_ROOM;
        // Replaces the login deadline with a fresh 30-second one for the selected character's
        // ROOM_SYNC.
        phaseDeadline = System.currentTimeMillis() + SERVER_TIMEOUT_MS;
    }

    // --- Command execution -----------------------------------------------

    private void executeNext() {
        // An empty queue counts as success, so a script without an exit line still ends with code
        // 0.
        ReplayCommand cmd = commands.poll();
        if (cmd == null) {
            exitCode = 0;
            phase = Phase.DONE;
            return;
        }

        if (cmd instanceof ReplayCommand.Connect connectCmd) {
            status = "Connecting to " + connectCmd.uri() + "...";
            connection.connect(connectCmd.uri());
            phase = Phase.CONNECTING;
            phaseDeadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;

        } else if (cmd instanceof ReplayCommand.Login loginCmd) {
            status = "Logging in as " + loginCmd.username() + "...";
            connection.send(ClientCommand.login(loginCmd.username(), loginCmd.password(), "replay"));
            phase = Phase.WAITING_ACCOUNT;
            phaseDeadline = System.currentTimeMillis() + SERVER_TIMEOUT_MS;

        } else if (cmd instanceof ReplayCommand.Wait waitCmd) {
            status = "Waiting " + waitCmd.ms() + " ms...";
            waitUntil = System.currentTimeMillis() + waitCmd.ms();
            phase = Phase.WAITING_TIMER;

        } else if (cmd instanceof ReplayCommand.Screenshot shotCmd) {
            takeScreenshot(shotCmd.filename());

        } else if (cmd instanceof ReplayCommand.Move moveCmd) {
            executeMove(moveCmd.direction());

        } else if (cmd instanceof ReplayCommand.Exit) {
            exitCode = 0;
            phase = Phase.DONE;
        }
    }

    private void takeScreenshot(String filename) {
        status = "Screenshot: " + filename;
        // Reads the frame buffer after this frame's clear and status draw, so the image shows the
        // status text from before this command set its own.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(
                0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Path outFile = outputDir.resolve(filename);
        try {
            // Compression -1 asks for the deflater default, and flipY true reorders the bottom-up
            // rows that GL returns so the PNG is upright.
            PixmapIO.writePNG(Gdx.files.absolute(outFile.toString()), pixmap, -1, true);
            System.out.println(">> Screenshot saved: " + outFile);
        } catch (Exception e) {
            // The pixmap is disposed on both paths; the success path disposes it after the try.
            pixmap.dispose();
            fail("Screenshot failed (" + filename + "): " + e.getMessage());
            return; // fail() set phase — do not override
        }
        pixmap.dispose();
        // Screenshots are synchronous; immediately advance to running next command
        phase = Phase.READY;
    }

    private void executeMove(String dirName) {
        if (currentRoomId == null) {
            fail("Cannot move: not yet in a room");
            return;
        }
        Direction dir;
        try {
            // The script word is uppercased before valueOf, so a lower-case spelling matches the
            // enum constant, while a name the enum lacks fails the run.
            dir = Direction.valueOf(dirName.toUpperCase());
        } catch (IllegalArgumentException e) {
            fail("Unknown direction: " + dirName);
            return;
        }
        status = "Moving " + dir + "...";
        // The exit is requested from the room recorded by the latest ROOM_SYNC, and the sync for
        // the new room ends WAITING_ROOM.
        connection.send(ClientCommand.takeExit(currentRoomId, dir));
        phase = Phase.WAITING_ROOM;
        phaseDeadline = System.currentTimeMillis() + SERVER_TIMEOUT_MS;
    }

    // --- Timeout ---------------------------------------------------------

    private void checkTimeout() {
        // Only connection and server waits can time out. The check is strict, so a frame exactly
        // at the deadline still passes.
        if (phaseDeadline > 0
                && phase != Phase.READY
                && phase != Phase.WAITING_TIMER
                && phase != Phase.DONE
                && System.currentTimeMillis() > phaseDeadline) {
            fail("Timeout in phase " + phase);
        }
    }

    // --- Failure reporting -----------------------------------------------

    private void fail(String msg) {
        System.err.println("REPLAY FAILED: " + msg);
        // exitCode is static so it stays readable through exitCode() without a reference to this
        // instance.
        exitCode = 1;
        phase = Phase.DONE;
    }

    @Override
    public void dispose() {
        // The null checks cover dispose running without create having built these.
        if (batch != null) batch.dispose();
        if (font  != null) font.dispose();
    }
}
