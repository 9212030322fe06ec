package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Area;

/**
 * Server → client reply for an area edit. On success it carries the edited area's fields.
 * On rejection, {@link #note} explains why.
 */
public class AreaEditSync {
    public static final String TYPE = "AREA_EDIT";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    /**
     * Defaults to OK; edited() leaves it that way.
     */
    public String status = OK;
    public String note;

    public String slug;
    public String name;
    public String resetMsg;
    public int scale;

    public static AreaEditSync rejected(String note) {
        // Only status and note are set; slug, name and resetMsg stay null and scale stays 0.
        AreaEditSync s = new AreaEditSync();
        s.status = REJECTED;
        s.note = note;
        return s;
    }

    public static AreaEditSync edited(Area area) {
        // Copies the area's fields at call time and leaves note null. A null area throws
        // NullPointerException.
        AreaEditSync s = new AreaEditSync();
        s.slug = area.slug;
        s.name = area.name;
        s.resetMsg = area.resetMsg;
        s.scale = area.scale;
        return s;
    }
}
