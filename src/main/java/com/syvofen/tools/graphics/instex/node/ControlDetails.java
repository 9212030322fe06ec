/*
 * Describes one control that a layer asks for, with optional overrides for its range, starting
 * value, checked state, label and tooltip. Each optional field stays null unless a constructor or
 * setter supplies it, and readers treat null as "use the default". setLabel and setTooltip return
 * this, so they can be chained onto a constructor call.
 */
package com.syvofen.tools.graphics.instex.node;

public class ControlDetails {
    private Controls _control;
    private Integer _min = null;
    private Integer _max = null;
    private Integer _value = null;
    private Boolean _selected = null;
    private String _label = null;
    private String _tooltip = null;

    public ControlDetails(Controls control) {
        _control = control;
    }

    public ControlDetails(Controls control, int value) {
        _control = control;
        _value = value;
    }

    /**
     * Sets the range and the starting value together. The constructor does not check that value
     * lies between min and max.
     */
    public ControlDetails(Controls control, int min, int max, int value) {
        _control = control;
        _min = min;
        _max = max;
        _value = value;
    }

    /**
     * For on/off controls. This constructor leaves value, min and max null.
     */
    public ControlDetails(Controls control, boolean selected) {
        _control = control;
        _selected = selected;
    }

    public ControlDetails setLabel(String label) {
        _label = label;
        return(this);
    }

    public ControlDetails setTooltip(String tooltip) {
        _tooltip = tooltip;
        return(this);
    }

    public Controls getControl() {
        return _control;
    }

    public Integer getMax() {
        return _max;
    }

    public Integer getMin() {
        return _min;
    }

    public Integer getValue() {
        return _value;
    }

    public Boolean isSelected() {
        return _selected;
    }

    public String getLabel() {
        return _label;
    }

    public String getTooltip() {
        return _tooltip;
    }
}
