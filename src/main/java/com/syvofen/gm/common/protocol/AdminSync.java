package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Response to an admin/builder command.
 *
 * <p>Besides plain lines, a reply may carry a {@link #roomForm} for the room-edit form or a
 * {@link #menuTitle} for a sub-menu.
 */
public class AdminSync {
    public static final String TYPE = "ADMIN_RESULT";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    /**
     * Defaults to OK. Only rejected() sets REJECTED.
     */
    public String status = OK;
    public List<String> lines = new ArrayList<>();
    public List<String> warnings = new ArrayList<>();

    /** When non-null, the client opens the room-edit form for this payload. */
    public RoomTextFormPayload roomForm;
    /** When non-null, the reply is a sub-menu with this title. */
    public String menuTitle;

    /** Reply carrying a room-edit form. */
    public static AdminSync roomForm(RoomTextFormPayload form) {
        // Built through ok(), so status stays OK and lines holds one confirmation line beside the
        // form.
        AdminSync s = ok("Edit room form ready.");
        s.roomForm = form;
        return s;
    }

    /** Sub-menu reply: a title plus option lines. */
    public static AdminSync menu(String title, List<String> lines) {
        // ok(List) copies the elements into a fresh list. A null list throws NullPointerException
        // from addAll.
        AdminSync s = ok(lines);
        s.menuTitle = title;
        return s;
    }

    public static AdminSync rejected(String reason) {
        AdminSync s = new AdminSync();
        s.status = REJECTED;
        // The reason is the only line. warnings stays empty.
        s.lines.add(reason);
        return s;
    }

    public static AdminSync ok(String line) {
        // Wraps a single line. A null line becomes one null entry.
        return ok(Arrays.asList(line));
    }

    public static AdminSync ok(List<String> lines) {
        AdminSync s = new AdminSync();
        s.lines.addAll(lines);
        return s;
    }
}
