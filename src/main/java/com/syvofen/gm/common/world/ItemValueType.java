package com.syvofen.gm.common.world;

/** How a value slot's number is interpreted. INT = generic numeric value. */
public enum ItemValueType { INT, LEVEL, SPELL, LEGACY_ID, FLAGS, BOOL, LIQUID, COST, CONDITION, CHARGES, HOURS, CAPACITY }
