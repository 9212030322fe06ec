package com.syvofen.gm.client;

import com.syvofen.gm.common.help.AdminHelp;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AdminMenuTest {

    /** The bundled help tree's admin.commands children are the menu's verbs: the console verbs, in order. */
    @Test
    void bundledTreeGivesTheConsoleVerbs() {
        assertEquals(AdminHelp.CONSOLE_VERBS, AdminMenu.VERBS.stream().map(v -> v.verb).toList());
    }
}
