package com.syvofen.gm.common.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One online character's location as seen by the {@code where} command.
 */
public class WhereEntry {
    public String name;
    public String roomName;
    /** Room id of the location; left out of the JSON when null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String roomId;

    public WhereEntry() {
    }

    /**
     * roomId may be null, and it is then left out of the JSON rather than sent as null.
     */
    public WhereEntry(String name, String roomName, String roomId) {
        this.name = name;
        this.roomName = roomName;
        this.roomId = roomId;
    }
}
