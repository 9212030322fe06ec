/*
 * Runs ReplayDriver against a recording fake client whose connection has already dropped, and
 * checks that the driver quits with code 1 without logging in. Each tick hands the driver the
 * facade; the fake only appends a word per call, so the calls list gives the order of requests.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.world.Direction;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ReplayDriverTest {

    /** A client whose connection attempt ends disconnected; records what the driver asks of it. */
    static final class DroppedClient implements ReplayDriver.Facade {
        /**
         * One entry per facade call in call order; exit entries carry their code, e.g. "exit 1".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Never connected and already disconnected: the state a failed connection attempt leaves.
         */
        public boolean isConnected() { return false; }
        public boolean isDisconnected() { return true; }
        public void setReplayCredentials(String accountName, String password) { calls.add("login"); }
        public String getRenderedRoomId() { return null; }
        public boolean isAwaitingExit() { return false; }
        public boolean isCameraSettled() { return true; }
        public boolean isInWorldPhase() { return false; }
        public void sendMove(Direction dir) { calls.add("move"); }
        public void sendToggleDoor() { calls.add("door"); }
        public void openUi(String target, SettingsDialog.Tab tab) { calls.add("ui"); }
        public void closeUi() { calls.add("close"); }
        public void setHudVisible(boolean visible) { calls.add("hud"); }
        public void captureScreenshot(String filename, Path outputDir) { calls.add("shot"); }
        public boolean dumpWorld(String filename, Path outputDir) { calls.add("dump"); return true; }
        public void doExit(int exitCode) { calls.add("exit " + exitCode); }
    }

    @Test
    void aServerThatDoesNotAnswerEndsTheReplayWithExitOne() {
        ReplayDriver driver = new ReplayDriver(new ArrayDeque<>(List.of(
                new ReplayCommand.Connect("ws://127.0.0.1:9/"),
                new ReplayCommand.Login("bob", "pw"),
                new ReplayCommand.Screenshot("a.png"))), Path.of("out"));
        DroppedClient client = new DroppedClient();
        // After five ticks the exit is the first call recorded and login is never recorded, so the
        // Login and Screenshot commands queued after Connect never reach the client.
        for (int i = 0; i < 5; i++) driver.tick(client);
        assertEquals(1, driver.exitCode());
        assertEquals("exit 1", client.calls.get(0));
        assertFalse(client.calls.contains("login"));
    }
}
