/*
 * Parses replay scripts from a temp file into ReplayCommand records, then checks the parsed list
 * and the error messages. parse writes the text to script.txt and passes the path to the
 * ReplayScript constructor, which does the parsing, so a bad line surfaces as an exception from
 * the constructor.
 */
package com.syvofen.gm.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ReplayScriptTest {

    @TempDir
    Path dir;

    private ReplayScript parse(String text) throws Exception {
        return new ReplayScript(Files.writeString(dir.resolve("script.txt"), text));
    }

    @Test
    void parsesEveryCommandInFileOrderSkippingCommentsAndBlankLines() throws Exception {
        // Command words match regardless of case and leading spaces, and connect keeps only its
        // first argument; login keeps the rest of the line as the password, spaces included.
        ReplayScript script = parse(String.join("\n",
                "# a comment",
                "",
                "  CONNECT ws://localhost:7000/ extra words",
                "login bob my secret pass",
                "wait -5",
                "move North",
                "toggledoor now",
                "ui settings audio",
                "ui help",
                "ui close",
                "ui Close",
                "hud OFF",
                "screenshot a.png",
                "dumpworld a.json",
                "exit"));
        assertEquals(List.of(
                new ReplayCommand.Connect("ws://localhost:7000/"),
                new ReplayCommand.Login("bob", "my secret pass"),
                new ReplayCommand.Wait(-5),
                new ReplayCommand.Move("North"),
                new ReplayCommand.ToggleDoor(),
                new ReplayCommand.Ui("settings", "audio"),
                new ReplayCommand.Ui("help", null),
                new ReplayCommand.UiClose(),
                new ReplayCommand.Ui("Close", null),
                new ReplayCommand.Hud(false),
                new ReplayCommand.Screenshot("a.png"),
                new ReplayCommand.DumpWorld("a.json"),
                new ReplayCommand.Exit()), List.copyOf(script.commands()));
    }

    @Test
    void badLinesFailTheWholeScriptWithTheirReason() {
        // A valid line before the bad one does not help: the whole parse fails.
        assertEquals("Unknown replay command: jump",
                assertThrows(IllegalArgumentException.class, () -> parse("exit\njump north")).getMessage());
        assertEquals("Usage: login <user> <pass>",
                assertThrows(IllegalArgumentException.class, () -> parse("login bob")).getMessage());
        assertEquals("wait: <ms> must be an integer: soon",
                assertThrows(IllegalArgumentException.class, () -> parse("wait soon")).getMessage());
        assertEquals("hud: expected on or off, got: maybe",
                assertThrows(IllegalArgumentException.class, () -> parse("hud maybe")).getMessage());
    }
}
