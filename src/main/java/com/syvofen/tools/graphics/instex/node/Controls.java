/*
 * Lists every kind of control a layer can request. Each constant has a display label and an
 * optional min, max and starting value. Constants built with only a label get 0 for all three.
 */
package com.syvofen.tools.graphics.instex.node;

public enum Controls {
    RANDOMIZER("Randomizer"),
    COUNT("Count"),
    SIZE("Size"),
    TEXT("Text"),
    FONT("Font"),
    FONT_SIZE("Font Size"),
    FONT_BOLD("Bold"),
    FONT_ITALIC("Italic"),
    FILL_COLOR("Fill"),
    STROKE("Stroke"),
    ROTATION("Rotation"),
    ROTATION_ORIENTATION("Rotation Orientation"),
    DIMENTIONS("Dimentions"),
    VERTICAL("Vertical"),
    HORIZONTAL("Horizontal"),
    ITERATIONS("Iterations"),
    RADIUS("Radius"),
    RADIUS_VARIANT("Radius Variant", 0, 100, 0),
    AMOUNT("Amount"),
    ANGLE("Angle"),
    DISTANCE("Distance"),
    ZOOM("Zoom"),
    THRESHOLD("Threshold"),
    REFRACTION("Refraction"),
    SPOKES("Spoke Count"),
    SAW("Saw"),
    FOREGROUND_COLORS("Color"),
    /**
     * Shares the label "Color" with FOREGROUND_COLORS, so toString and getName cannot tell these
     * two apart; use the constant itself to identify a control.
     */
    FOREGROUND_COLORS_FONT("Color"),
    BACKGROUND_COLORS("Background"),
    COMPOSITES("Composites"),
    /**
     * Used by HeadlessLayerControls as the fallback range (0 to 10) and starting max (6) when a
     * MIN_MAX request gives no values of its own.
     */
    MIN_MAX("Min Max", 0, 10, 6),
    BRIGHTNESS("Brightness", 0, 100, 80),
    SHIFT("Shift", 0, 100, 80),
    FLAIR("Flair", 0, 100, 80),
    ORIENTATION("Orientation"),
    SIZE_VARIANT("Vary Size"),
    POSITION_OFFSET("Position Offset"),
    ;

    private final String _name;
    private final int _min;
    private final int _max;
    private final int _current;

    private Controls(String name) {
        _name = name;
        _min = 0;
        _max = 0;
        _current = 0;
    }

    private Controls(String name, int min, int max, int current) {
        _name = name;
        _min = min;
        _max = max;
        _current = current;
    }

    @Override
    public String toString() {
        return _name;
    }

    public int getMin() {
        return _min;
    }

    public int getMax() {
        return _max;
    }

    public int getCurrent() {
        return _current;
    }

    /**
     * Returns the display label, not the enum constant's name(), which differs for most constants
     * (for example SPOKES gives "Spoke Count").
     */
    public String getName() {
        return(_name);
    }
}
