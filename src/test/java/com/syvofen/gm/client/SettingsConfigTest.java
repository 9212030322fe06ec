/*
 * Checks that SettingsConfig writes a key rebind and two graphics settings to a JSON file and
 * reads them back into a fresh config without load notices.
 */
package com.syvofen.gm.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SettingsConfigTest {

    @Test
    void aRebindAndAGraphicsChangeAreSavedAndReadBack(@TempDir Path home) {
        SettingsConfig cfg = new SettingsConfig();
        int chatKey = cfg.keyBindings.keyFor(InputAction.CHAT);
        int northKey = cfg.keyBindings.keyFor(InputAction.MOVE_NORTH);
        // Taking north's key swaps north onto chat's old key.
        assertEquals(InputAction.MOVE_NORTH, cfg.keyBindings.rebind(InputAction.CHAT, northKey));
        cfg.graphics.msaaEnabled = false;
        cfg.graphics.windowWidth = 1024;
        // The file sits under a subdirectory that does not yet exist in the fresh temp home, so
        // save has to create it.
        Path file = home.resolve(".graphicalmud/settings.json");
        cfg.save(file);

        SettingsConfig back = new SettingsConfig();
        back.load(file);
        assertEquals(northKey, back.keyBindings.keyFor(InputAction.CHAT));
        assertEquals(chatKey, back.keyBindings.keyFor(InputAction.MOVE_NORTH));
        assertFalse(back.graphics.msaaEnabled);
        assertEquals(1024, back.graphics.windowWidth);
        // No notices means load met nothing it had to report.
        assertTrue(back.loadNotices.isEmpty());
    }
}
