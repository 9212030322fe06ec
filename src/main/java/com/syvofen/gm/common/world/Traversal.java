/*
 * Five plain constants carrying no data; only their names and ordinals distinguish them.
 */
package com.syvofen.gm.common.world;

/**
 * Traversal modes.
 */
public enum Traversal {
    SWIM,
    FLY,
    CLIMB,
    DIG,
    PASSAGE;
}
