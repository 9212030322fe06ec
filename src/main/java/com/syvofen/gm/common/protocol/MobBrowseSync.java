package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The mob browser's catalog: one light row per entry. The browser lists these
 * and pulls a full {@link MobInspectSync} detail one mob at a time.
 */
public class MobBrowseSync {
    public static final String TYPE = "MOB_BROWSE_SYNC";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    /**
     * Status defaults to OK, so only rejected() sets it; on success note stays null.
     */
    public String status = OK;
    public String note;
    public List<Entry> entries = new ArrayList<>();

    public static MobBrowseSync rejected(String note) {
        MobBrowseSync s = new MobBrowseSync();
        // A rejected reply keeps the empty entries list, so entries is never null for either
        // factory.
        s.status = REJECTED;
        s.note = note;
        return s;
    }

    public static MobBrowseSync catalog(List<Entry> entries) {
        MobBrowseSync s = new MobBrowseSync();
        // A null catalog becomes an empty list, so a catalog reply always carries a list.
        s.entries = entries != null ? entries : new ArrayList<>();
        return s;
    }

    /** What produced a catalog row: an NPC template, an object template, or a
     *  live instance. */
    public enum Kind { NPC, OBJECT, LIVE }

    public static class Entry {
        /** Row origin (see {@link Kind}). */
        public Kind kind;
        public String id;
        public String slug;
        public String name;
        /** {@code -1} when not set. */
        public int level = -1;
        /** {@code -1} when not set. */
        public int artVersion = -1;
        /** The entry's current activity. */
        public String activity;
        public String roomId;
        public String homeArea;

        public Entry() {}
        /**
         * Level and artVersion are stored as passed, so callers pass -1 themselves to mean unset.
         */
        public Entry(Kind kind, String id, String slug, String name, int level,
                     int artVersion, String activity, String roomId, String homeArea) {
            this.kind = kind; this.id = id; this.slug = slug; this.name = name;
            this.level = level; this.artVersion = artVersion;
            this.activity = activity;
            this.roomId = roomId; this.homeArea = homeArea;
        }
    }
}
