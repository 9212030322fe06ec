package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server push for the area map: the placed rooms of the world layout around one anchor room.
 */
public class AreaAtlasSync {
    public static final String TYPE = "AREA_ATLAS_SYNC";

    public String type = TYPE;
    /** Slug of the anchor's area, for the HUD label. */
    public String areaSlug;
    /** The anchor room of the map. */
    public String anchorRoomId;
    /** Rooms included in the map. */
    public List<PlacedRoom> rooms = new ArrayList<>();
    /** True when the request was rejected. {@code message} says why. */
    public boolean rejected;
    public String message;

    /**
     * A rejected reply keeps rooms empty and leaves areaSlug and anchorRoomId null.
     */
    public static AreaAtlasSync rejected(String message) {
        AreaAtlasSync s = new AreaAtlasSync();
        s.rejected = true;
        s.message = message;
        return s;
    }
}
