package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Direction;

/**
 * The live state of an instance: position, disposition, vitals and the respawn
 * time.
 */
public class LiveInstanceView {
    public String instanceId;
    public String roomId;
    public int tileX;
    public int tileY;
    public Direction facing;
    public String label;

    public boolean aggressive;
    public boolean sneaking;
    /**
     * The alive, hp and respawnAt fields are independent plain values; nothing here keeps them
     * consistent with one another.
     */
    public boolean alive;

    /** Respawn time; -1 when the instance isn't waiting on a respawn. */
    public long respawnAt = -1;

    // --- live vitals --------------------------------------------------------
    public int hp;
    public int maxHp;
}
