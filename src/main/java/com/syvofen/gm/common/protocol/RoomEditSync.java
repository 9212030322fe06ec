package com.syvofen.gm.common.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Server &rarr; client response to a {@code ROOM_EDIT} request: the rooms the edit
 * touched, as they stand after the edit. On a dig, both the source room and the
 * newly created room are sent.
 */
public class RoomEditSync {
    /**
     * The reply reuses the same type string as the request it answers.
     */
    public static final String TYPE = "ROOM_EDIT";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    /** {@code OK} for a successful edit, {@code REJECTED} otherwise. */
    public String status = OK;
    /** The server's reasoning &mdash; set on rejection. */
    public String note;

    /** Rooms to replace in the client cache: the edited room, or the source + the dug room. */
    public List<RoomView> rooms = new ArrayList<>();

    /** Id of a room created by this edit, when it was a dig &mdash; else null. */
    public String newRoomId;

    /** Global default art overrides; omitted on the wire when null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, String> globalDefaultArt;
    /** Area default art overrides; omitted on the wire when null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, String> areaDefaultArt;
    /** The area {@link #areaDefaultArt} belongs to. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String areaDefaultArtSlug;

    /**
     * A rejection leaves rooms empty and newRoomId null, so the note is its only payload.
     */
    public static RoomEditSync rejected(String note) {
        RoomEditSync s = new RoomEditSync();
        s.status = REJECTED;
        s.note = note;
        return s;
    }

    /** A successful edit that touched one room. */
    public static RoomEditSync edited(RoomView room) {
        // status keeps its OK default, so a success sets no status explicitly.
        RoomEditSync s = new RoomEditSync();
        s.rooms.add(room);
        return s;
    }

    /** A successful dig &mdash; carries the source AND the new room. */
    public static RoomEditSync dug(RoomView source, RoomView created) {
        // rooms holds the source first and the created room second. created must be non-null
        // because its roomId becomes newRoomId.
        RoomEditSync s = new RoomEditSync();
        s.rooms.add(source);
        s.rooms.add(created);
        s.newRoomId = created.roomId;
        return s;
    }
}
