package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * World snapshot DTO: current room, facing, rooms by id, and surface groups.
 */
public final class WorldDump {
    public String currentRoomId;
    public Direction facing;
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which rooms and
     * groups were added.
     */
    public Map<String, RoomView> rooms = new LinkedHashMap<>();
    public Map<String, SurfaceRecipe> surfaceGroups = new LinkedHashMap<>();
}
