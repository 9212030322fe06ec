/*
 * Tests two static helpers of WorldShotHarness: one lists the fixture files in a folder and one
 * turns a fixture file name into a shot name. Both run on a temporary directory or on plain
 * strings, so no game client is started.
 */
package com.syvofen.gm.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WorldShotHarnessTest {

    @Test
    void fixturesAreTheSortedJsonFilesOfTheFolder(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("b.json"), "{}");
        Files.writeString(dir.resolve("a.json"), "{}");
        Files.writeString(dir.resolve("notes.txt"), "");
        // A directory whose name ends in .json is left out, and so is notes.txt. The list still
        // comes back sorted although b.json was written first.
        Files.createDirectory(dir.resolve("folder.json"));
        assertEquals(List.of(dir.resolve("a.json"), dir.resolve("b.json")), WorldShotHarness.listFixtureFiles(dir));
        // A regular file given in place of a folder yields an empty list, not an exception.
        assertEquals(List.of(), WorldShotHarness.listFixtureFiles(dir.resolve("a.json")));
    }

    @Test
    void aShotIsNamedAfterItsFixtureWithOneJsonSuffixDropped() {
        assertEquals("a.json", WorldShotHarness.stripExtension("a.json.json"));
        // Only one .json suffix is dropped, and the match is case-sensitive, so an upper-case
        // .JSON is kept whole.
        assertEquals("ROAD.JSON", WorldShotHarness.stripExtension("ROAD.JSON"));
    }
}
