/*
 * Starts DesktopLauncher in a separate JVM for each command-line mode, then checks the exit code
 * and the PNG files the child leaves behind. launch builds the java command from the running JVM's
 * home and class path, points user.home into the per-test temp dir, and blocks until the child
 * ends. assertShot then opens each image and checks its size and that it is not blank. The replay
 * test first starts a StubServer on a probed loopback port and drives the launcher through a
 * script against it. It then stops the server and feeds the replay output directory into the
 * worldshots mode.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.help.HelpTreeLoader;
import com.syvofen.gm.stub.StubServer;
import com.syvofen.gm.stub.StubWorld;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DesktopLauncher's start modes, each run as its own process the way the launcher is started
 * (needs a display: CI runs the tests under xvfb-run).
 */
class DesktopLauncherModesTest {

    /**
     * JUnit makes a fresh directory for each test; the child's home, its log and every output path
     * of these tests sit under it.
     */
    @TempDir
    Path dir;

    /** Runs {@code DesktopLauncher args} in a child JVM with its home in the temp dir; returns the exit code. */
    private int launch(String... args) throws IOException, InterruptedException {
        // Uses the same java binary and class path as the test run, so the child loads the same
        // launcher classes; the --add-exports flag opens the JDK-internal com.sun.media.sound
        // package to class-path code.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports=java.desktop/com.sun.media.sound=ALL-UNNAMED",
                "-Duser.home=" + dir.resolve("home"),
                "-cp", System.getProperty("java.class.path"), DesktopLauncher.class.getName()));
        cmd.addAll(List.of(args));
        // Output and error of each child are appended to one launch.log, so a test that launches
        // twice keeps the logs of both runs.
        File log = dir.resolve("launch.log").toFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // On a timeout the child is killed and fail throws, so exitValue below is only read from a
        // process that has ended.
        if (!p.waitFor(240, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("DesktopLauncher " + String.join(" ", args) + " did not end");
        }
        return p.exitValue();
    }

    /** The PNG exists, has the given size and holds more than one flat colour. */
    private static void assertShot(Path png, int w, int h) throws IOException {
        assertTrue(Files.isRegularFile(png), png + " missing");
        BufferedImage img = ImageIO.read(png.toFile());
        assertEquals(w, img.getWidth(), png + " width");
        assertEquals(h, img.getHeight(), png + " height");
        // Samples every third pixel in each direction with alpha masked off; the 914 by 1112
        // swatch image gives 305 by 371 = 113155 samples, and more than 16 distinct colours must
        // appear among them.
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < h; y += 3) {
            for (int x = 0; x < w; x += 3) colours.add(img.getRGB(x, y) & 0xFFFFFF);
        }
        assertTrue(colours.size() > 16, png + " is (nearly) one flat colour");
    }

    @Test
    void swatchesWritesTheMaterialGrid() throws Exception {
        Path out = dir.resolve("swatches.png");
        // Exit code 0 is required before the image is inspected.
        assertEquals(0, launch("--swatches", out.toString()));
        // 76 px row labels + 6 columns of (128 + 10) + 10; 24 px header + 7 rows of (128 + 16 + 10) + 10.
        assertShot(out, 914, 1112);
    }

    @Test
    void uiShotsWritesTheTwelveScreens() throws Exception {
        Path out = dir.resolve("ui");
        assertEquals(0, launch("--ui-shots", out.toString()));
        String[] names = {"help", "help_admin", "goto", "inventory", "loot", "questjournal", "charsheet",
                "hudconfig", "rawsheets", "settings_controls", "settings_audio", "settings_graphics"};
        // Each screen is written as ui_<name>.png and must match the harness stage size.
        for (String name : names) {
            assertShot(out.resolve("ui_" + name + ".png"), UiScreenHarness.STAGE_W, UiScreenHarness.STAGE_H);
        }
    }

    @Test
    void replayAgainstTheStandInWritesAShotAndADumpThatWorldshotsRenders() throws Exception {
        // Binding port 0 lets the OS pick a free port; the probe is closed before StubServer binds
        // it, so the number is kept here and passed to both the server and the script.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        StubServer server = new StubServer(port, StubWorld.loadDefault(), HelpTreeLoader.loadDefault(), Set.of(), false);
        server.seedAccount("replay", "pw", "Aldric");
        // The server is listening once startAndWait returns, so the script's connect line can
        // reach it.
        server.startAndWait();
        Path out = dir.resolve("replay");
        // The finally stops the server even when launch fails or times out.
        try {
            Path script = Files.writeString(dir.resolve("walk.txt"), String.join("\n",
                    "connect ws://127.0.0.1:" + port + "/",
                    "login replay pw",
                    "move north",
                    "ui settings audio",
                    "ui close",
                    "hud off",
                    "screenshot road.png",
                    "hud on",
                    "dumpworld road.json",
                    "exit"));
            assertEquals(0, launch("--replay", script.toString(), "--output-dir", out.toString()));
        } finally {
            server.stop(1000);
        }
        assertShot(out.resolve("road.png"), 1366, 768);

        // The dump is a worldshots fixture; a broken fixture beside it fails alone, and the exit code says so.
        Files.writeString(out.resolve("broken.json"), "{\"currentRoomId\":\"nowhere\",\"rooms\":{}}");
        // Worldshots reads the replay output directory, which now holds road.json from the
        // dumpworld line and broken.json, whose room id is absent from its empty room map.
        Path shots = dir.resolve("worldshots");
        assertEquals(1, launch("--worldshots", out.toString(), "--output-dir", shots.toString()));
        assertShot(shots.resolve("road.png"), WorldShotHarness.FBO_W, WorldShotHarness.FBO_H);
        assertFalse(Files.exists(shots.resolve("broken.png")));
    }

    @Test
    void replayWithAnUnknownCommandExitsOne() throws Exception {
        // The script parser rejects jump as unknown (ReplayScriptTest shows the message), and the
        // launcher turns that into exit code 1; no StubServer is started for this test.
        Path script = Files.writeString(dir.resolve("bad.txt"), "connect ws://127.0.0.1:9/\njump north\n");
        assertEquals(1, launch("--replay", script.toString(), "--output-dir", dir.resolve("out").toString()));
    }
}
