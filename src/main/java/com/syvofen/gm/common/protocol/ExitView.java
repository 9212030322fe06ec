package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Direction;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One exit out of a {@link RoomView}: the side and offset on our wall,
 * the destination room id, and door state.
 */
public class ExitView {
    public Direction side;
    public int offset;
    public String toRoomId;
    /**
     * closed and hasDoor default to false.
     */
    public boolean closed;
    public boolean hasDoor;
    /** Door shape; null when not set. */
    public String shape;
    /** Door dimensions. Omitted from JSON when 0. */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float doorWidth;
    /**
     * A dimension left out of the JSON reads back as 0.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float doorHeight;

    public ExitView() {}

    public ExitView(Direction side, int offset, String toRoomId) {
        // No door data is set: hasDoor and closed are false, shape is null and the dimensions are
        // 0.
        this.side = side;
        this.offset = offset;
        this.toRoomId = toRoomId;
    }
}
