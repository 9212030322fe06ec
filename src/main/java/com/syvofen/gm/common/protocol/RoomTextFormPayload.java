package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The editable text fields of one room: name, description, sector, the 'look at'
 * list and the ambient lines. Lengths live in {@link RoomTextLimits}.
 */
public class RoomTextFormPayload {
    /** The room these fields belong to. */
    public String roomId;
    /** Room title. */
    public String name;
    /** Prose description. */
    public String description;
    /** Sector-type slug. */
    public String sector;
    /** The 'look at' list &mdash; keyword &rarr; text pairs. */
    public List<RoomLookAtView> lookAt = new ArrayList<>();
    /** The ambient lines. */
    public List<String> ambient = new ArrayList<>();
}
