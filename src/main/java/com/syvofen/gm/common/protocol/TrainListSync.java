package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client: the current trainer's offering — every attribute it teaches, the character's
 * current value in it, the cost, and whether the character is already at the cap for it.
 */
public class TrainListSync {
    public static final String TYPE = "TRAIN_LIST_SYNC";

    public String type = TYPE;
    /** Reference to the trainer. */
    public String trainerRef;
    public String trainerName;
    public List<Line> attributes = new ArrayList<>();

    public TrainListSync() {
    }

    /**
     * Stores the given list itself, replacing the empty default; passing null leaves attributes
     * null.
     */
    public TrainListSync(String trainerRef, String trainerName, List<Line> attributes) {
        this.trainerRef = trainerRef;
        this.trainerName = trainerName;
        this.attributes = attributes;
    }

    /**
     * One attribute row with the character's current value, the training cost, and whether it is
     * already capped.
     */
    public static class Line {
        public String attribute;
        public String label;
        public String axis;
        public int value;
        public int cost;
        public boolean atCap;

        public Line() {
        }

        public Line(String attribute, String label, String axis, int value, int cost, boolean atCap) {
            this.attribute = attribute;
            this.label = label;
            this.axis = axis;
            this.value = value;
            this.cost = cost;
            this.atCap = atCap;
        }
    }
}
