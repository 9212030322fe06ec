package com.syvofen.gm.common.protocol;

/**
 * The mob browser's read response: one mob resolved into a
 * {@link MobTemplateView}, optionally joined with its {@link LiveInstanceView}.
 */
public class MobInspectSync {
    public static final String TYPE = "MOB_INSPECT";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    public String status = OK;
    public String note;
    public MobTemplateView template;
    /** Null when no live instance is attached. */
    public LiveInstanceView live;

    public static MobInspectSync rejected(String note) {
        MobInspectSync s = new MobInspectSync();
        // A rejected reply carries neither template nor live, so readers check status first.
        s.status = REJECTED;
        s.note = note;
        return s;
    }

    public static MobInspectSync ok(MobTemplateView template) {
        // This is a template-only reply; live stays null, which means no instance is attached.
        return ok(template, null);
    }

    public static MobInspectSync ok(MobTemplateView template, LiveInstanceView live) {
        MobInspectSync s = new MobInspectSync();
        s.template = template;
        s.live = live;
        return s;
    }
}
