package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.List;

/**
 * An authored patrol chain: the waypoints walked in order (≥2), and how the chain closes.
 * {@link Mode#LOOP} returns from the last waypoint to the first; {@link Mode#REVERSE} walks
 * back along the reversed chain.
 */
public class PatrolRoute {
    /**
     * Room ids, walked in list order. PatrolRoutes.isAdjacentChain rejects fewer than two.
     */
    public List<String> waypoints = new ArrayList<>();
    public Mode mode = Mode.LOOP;

    public enum Mode { LOOP, REVERSE }
}
