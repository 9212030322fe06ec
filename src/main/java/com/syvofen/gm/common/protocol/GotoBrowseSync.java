/*
 * Builds the reply for browsing rooms as goto targets: a rejection with a note, a catalog of room
 * rows for one area, or the detail of one selected room. Each factory starts from a fresh object,
 * so status stays OK unless rejected sets it. Fields that belong to the other phase keep their
 * defaults: an empty rooms list, or a null roomId and detail.
 */
package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Protocol for admin goto browsing.
 * Two-phase: (1) catalog then (2) detail.
 */
public class GotoBrowseSync {
    public static final String TYPE = "GOTO_BROWSE_SYNC";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    public String status = OK;
    public String note;

    public String areaSlug;
    /** Catalog rows. */
    public List<RoomEntry> rooms = new ArrayList<>();

    /** Selected room detail (second phase). */
    public String roomId;
    public RoomDetail detail;

    public static GotoBrowseSync rejected(String note) {
        GotoBrowseSync s = new GotoBrowseSync();
        s.status = REJECTED;
        s.note = note;
        return s;
    }

    public static GotoBrowseSync catalog(String areaSlug, List<RoomEntry> rooms) {
        GotoBrowseSync s = new GotoBrowseSync();
        s.areaSlug = areaSlug;
        // A null row list becomes an empty one, so the client can iterate rooms without a null
        // check.
        s.rooms = rooms != null ? rooms : new ArrayList<>();
        return s;
    }

    public static GotoBrowseSync detail(RoomDetail detail) {
        GotoBrowseSync s = new GotoBrowseSync();
        // A null detail still yields an OK reply, with roomId and detail both left null.
        if (detail != null) {
            // roomId is copied up from the detail so the top level names the selected room
            // directly.
            s.roomId = detail.roomId;
            s.detail = detail;
        }
        return s;
    }

    /**
     * Each catalog row carries its own area slug, code and name alongside the reply's top-level
     * areaSlug.
     */
    public static class RoomEntry {
        public String roomId;
        public String name;
        /** Area the room belongs to. */
        public String areaSlug;
        /** Short area code — display only. */
        public String areaCode;
        /** Full area name for display. */
        public String areaName;

        public RoomEntry() {}

        public RoomEntry(String roomId, String name, String areaSlug, String areaCode, String areaName) {
            this.roomId = roomId;
            this.name = name;
            this.areaSlug = areaSlug;
            this.areaCode = areaCode;
            this.areaName = areaName;
        }
    }

    /**
     * Room contents are split into three lists, and each list starts empty rather than null.
     */
    public static class RoomDetail {
        public String roomId;
        public String name;
        public String description;
        public String sector;
        public List<ContentEntry> mobs = new ArrayList<>();
        public List<ContentEntry> players = new ArrayList<>();
        public List<ContentEntry> items = new ArrayList<>();
    }

    public static class ContentEntry {
        public String label;
        /** Token identifying the entry as a goto target. */
        public String slug;

        public ContentEntry() {}

        public ContentEntry(String label, String slug) {
            this.label = label;
            this.slug = slug;
        }
    }
}
