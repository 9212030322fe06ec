package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.syvofen.gm.common.world.Direction;

/**
 * A single door leaf: its model, its instance and the hinge it rotates about. The render loop
 * reads {@link #currentAngle} each frame and moves it toward {@link #targetAngle}.
 */
public final class DoorLeaf {
    /** Model backing this leaf. */
    public final Model model;
    /** Instance whose transform is rotated about the hinge. */
    public final ModelInstance instance;
    /** Closed-position rotation angle (degrees). */
    public final float closedAngle;
    /** Open-position rotation angle (degrees) about the hinge axis. */
    public final float openAngle;
    /** Hinge pivot point. */
    public final float hingeX, hingeY, hingeZ;
    /** Rotation axis about the hinge. */
    public final Vector3 hingeAxis;

    /** Current animated rotation (degrees). */
    public float currentAngle;
    /** Target rotation (degrees) that {@link #currentAngle} moves toward. */
    public float targetAngle;
    /** Room ID this leaf belongs to. */
    public final String roomId;
    /** The wall side this leaf sits on. */
    public final Direction side;
    /** The offset along that side. */
    public final int offset;

    public DoorLeaf(Model model, ModelInstance instance, float closedAngle, float openAngle, boolean startClosed,
            float hingeX, float hingeY, float hingeZ,
            Vector3 hingeAxis, String roomId, Direction side, int offset) {
        this.model = model;
        this.instance = instance;
        this.closedAngle = closedAngle;
        this.openAngle = openAngle;
        this.hingeX = hingeX;
        this.hingeY = hingeY;
        this.hingeZ = hingeZ;
        // The axis vector is stored as given, not copied, so whoever passed it must not reuse it
        // as scratch.
        this.hingeAxis = hingeAxis;
        // A leaf starts at rest at one of its two end angles, never in between.
        this.currentAngle = startClosed ? closedAngle : openAngle;
        // Target equals current, so a new leaf does not animate until something changes
        // targetAngle.
        this.targetAngle = this.currentAngle;
        this.roomId = roomId;
        this.side = side;
        this.offset = offset;
    }
}
