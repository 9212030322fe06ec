package com.syvofen.gm.client;

/** Pure label assembly for the vitals panel's top header (level + bar modifiers). */
final class VitalsHeader {
    private VitalsHeader() {}

    /** Left header text: "Lv N" plus (Sneaking)/(Running)/(Resting) modifiers. */
    static String vitalsHeaderLeft(int level, boolean sneaking, boolean running, boolean resting) {
        // The first modifier is preceded by two spaces and each later one by one space, e.g. "Lv 5
        // (Sneaking) (Resting)".
        StringBuilder text = new StringBuilder("Lv " + level);
        if (sneaking) {
            text.append("  (Sneaking)");
        }
        if (running) {
            text.append(sneaking ? " (Running)" : "  (Running)");
        }
        if (resting) {
            text.append(!sneaking && !running ? "  (Resting)" : " (Resting)");
        }
        return text.toString();
    }
}
