package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SpriteSheetLayout.SpriteFrame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Transient, client-side 2D combat pose (attack / block / hit) plus its countdown, keyed per
 * {@code instanceId}. It overrides the {@link SpriteFrame} an occupant renders; a pose expires once
 * {@link #DURATION} seconds have been ticked away.
 */
final class OccupantCombatPose {
    static final float DURATION = 0.5f;

    private static final class Pose {
        final SpriteFrame frame;
        float ttl;

        Pose(SpriteFrame frame, float ttl) {
            this.frame = frame;
            this.ttl = ttl;
        }
    }

    private final Map<String, Pose> poses = new HashMap<>();

    void set(String instanceId, SpriteFrame frame) {
        if (instanceId == null) return;
        // Setting a pose again replaces the old one and restarts its full countdown.
        poses.put(instanceId, new Pose(frame, DURATION));
    }

    /**
     * A pose is dropped on the tick that brings its ttl to zero or below. Example: ticks of 0.2s
     * leave 0.3, then 0.1, then -0.1, so it is removed on the third tick.
     */
    void tick(float delta) {
        Iterator<Pose> it = poses.values().iterator();
        while (it.hasNext()) {
            Pose p = it.next();
            p.ttl -= delta;
            // Removal goes through the iterator to avoid ConcurrentModificationException while
            // iterating the map.
            if (p.ttl <= 0f) it.remove();
        }
    }

    SpriteFrame frameFor(String instanceId) {
        if (instanceId == null) return null;
        Pose p = poses.get(instanceId);
        return p != null ? p.frame : null;
    }

    boolean isEmpty() {
        return poses.isEmpty();
    }
}
