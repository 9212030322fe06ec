package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of object templates for a picker, scoped to an area and an anchored
 * room.
 */
public class ObjectTemplateListSync {
    public static final String TYPE = "OBJECT_TEMPLATE_LIST_SYNC";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    /**
     * Status defaults to OK, so only rejected() sets it.
     */
    public String status = OK;
    public String note;
    /** The area the catalog was listed from. */
    public String areaSlug;
    /** The anchored room. */
    public String roomId;
    public List<Entry> templates = new ArrayList<>();

    public static ObjectTemplateListSync rejected(String note) {
        ObjectTemplateListSync s = new ObjectTemplateListSync();
        s.status = REJECTED;
        // A rejected reply leaves areaSlug and roomId null and templates empty.
        s.note = note;
        return s;
    }

    public static ObjectTemplateListSync ok(String areaSlug, String roomId,
                                            List<Entry> templates) {
        ObjectTemplateListSync s = new ObjectTemplateListSync();
        s.areaSlug = areaSlug;
        s.roomId = roomId;
        // A null list becomes an empty one, so an OK reply always carries a list.
        s.templates = templates != null ? templates : new ArrayList<>();
        return s;
    }

    /** One picker row. */
    public static class Entry {
        public String slug;
        public String keywords;
        public String shortDescr;

        public Entry() {}
        public Entry(String slug, String keywords, String shortDescr) {
            // Values are stored as passed, without trimming or null checks.
            this.slug = slug; this.keywords = keywords; this.shortDescr = shortDescr;
        }
    }
}
