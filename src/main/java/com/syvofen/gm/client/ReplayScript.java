package com.syvofen.gm.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Loads and parses a replay script file into an ordered queue of
 * {@link ReplayCommand}s. The queue is intended to be consumed once by
 * {@link ReplayRunner}.
 *
 * <p>Lines are trimmed; blank lines and lines starting with {@code #} are
 * skipped. Every line is parsed eagerly and bad input throws
 * {@link IllegalArgumentException}.
 */
public final class ReplayScript {
    private final Queue<ReplayCommand> commands;

    /** Parses {@code file} into a ready-to-run queue. */
    public ReplayScript(Path file) throws IOException {
        // The queue keeps commands in file order.
        Queue<ReplayCommand> q = new ArrayDeque<>();
        for (String line : Files.readAllLines(file)) {
            String trimmed = line.strip();
            // A '#' only starts a comment at the start of the trimmed line.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            // The first bad line throws, and the constructor fails without keeping any queue.
            q.add(parse(trimmed));
        }
        this.commands = q;
    }

    /** Initial in-order command queue consumed by {@link ReplayRunner}. */
    public Queue<ReplayCommand> commands() {
        // Returns the live queue; the runner polls it, so it is empty after a full run.
        return commands;
    }

    private static ReplayCommand parse(String line) {
        // A limit of 3 keeps the rest of the line in the last part, for example "login bob my
        // pass" gives the password "my pass".
        String[] parts = line.split("\\s+", 3);
        // Command names are case-insensitive; the arguments keep their case.
        String cmd = parts[0].toLowerCase();
        return switch (cmd) {
            // Words after the URI are accepted and ignored.
            case "connect" -> { need(parts, 2, "connect <ws-uri>"); yield new ReplayCommand.Connect(parts[1]); }
            case "login" -> { need(parts, 3, "login <user> <pass>"); yield new ReplayCommand.Login(parts[1], parts[2]); }
            case "wait" -> {
                need(parts, 2, "wait <ms>");
                try {
                    // Any integer parses, including zero and negatives.
                    yield new ReplayCommand.Wait(Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("wait: <ms> must be an integer: " + parts[1]);
                }
            }
            case "screenshot" -> { need(parts, 2, "screenshot <filename>"); yield new ReplayCommand.Screenshot(parts[1]); }
            case "dumpworld" -> { need(parts, 2, "dumpworld <filename>"); yield new ReplayCommand.DumpWorld(parts[1]); }
            case "move" -> { need(parts, 2, "move <direction>"); yield new ReplayCommand.Move(parts[1]); }
            // Like exit, this takes no arguments, and any text after it is ignored.
            case "toggledoor" -> new ReplayCommand.ToggleDoor();
            case "ui" -> {
                need(parts, 2, "ui <target> [tab] | ui close");
                // Only the exact lowercase word "close" closes the UI; any other case is treated
                // as a target.
                if ("close".equals(parts[1])) {
                    yield new ReplayCommand.UiClose();
                }
                yield new ReplayCommand.Ui(parts[1], parts.length >= 3 ? parts[2] : null);
            }
            case "hud" -> {
                need(parts, 2, "hud on|off");
                // Lowercased first, so "ON" and "Off" are accepted.
                String hudArg = parts[1].toLowerCase();
                if ("on".equals(hudArg)) yield new ReplayCommand.Hud(true);
                if ("off".equals(hudArg)) yield new ReplayCommand.Hud(false);
                throw new IllegalArgumentException("hud: expected on or off, got: " + parts[1]);
            }
            case "exit" -> new ReplayCommand.Exit();
            default -> throw new IllegalArgumentException("Unknown replay command: " + parts[0]);
        };
    }

    private static void need(String[] parts, int min, String usage) {
        if (parts.length < min) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
    }
}
