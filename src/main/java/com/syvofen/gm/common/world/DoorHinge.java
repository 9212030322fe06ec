package com.syvofen.gm.common.world;

/** Which side a door is hinged on. */
public enum DoorHinge { UNSPECIFIED, LEFT, RIGHT }
