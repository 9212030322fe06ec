/*
 * Builds a vertical panel of JavaFX inputs for one layer from a list of ControlDetails. Each input
 * is kept in its own field, and the values are exposed through the LayerControlsInterface getters
 * and setters. Only the inputs named in the list are created; every other field stays null, and
 * many getters and both store routines test that null to supply a default or skip the value. Combo
 * boxes, check boxes and the text field report edits through changed(), which forwards the owning
 * layer to ApplicationWindow.doEvent, while sliders are given the owner directly. A Random seeded
 * from the randomizer slider drives per-render color picks, and doSaveToStore_V1 and
 * doLoadFromStore_V1 copy the present inputs to and from a v1 store Layer.
 */
package com.syvofen.tools.graphics.instex.node;

import com.syvofen.image_lib.Functions;
import com.syvofen.image_lib.SeamlessOrientation;
import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.ui.ApplicationWindow;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * One instance is registered as the raw ChangeListener on every combo box, check box and text
 * field it adds, so a single changed() handles edits from all of them regardless of value type.
 */
public class LayerControls extends VBox implements ChangeListener, LayerControlsInterface {
	//=========================================================
	private LayerOptionsSlider scroll_randomizer = null;
    /**
     * These fields, and the randomizer field above, start as null and are assigned only in the
     * constructor case for their Controls entry. A null field marks an input this layer does not
     * have, and the null-checking getters, doSaveToStore_V1 and doLoadFromStore_V1 all rely on
     * that.
     */
    private LayerOptionsSlider scroll_count = null;
    private LayerOptionsSlider scroll_width = null;
    private LayerOptionsSlider scroll_height = null;
    private LayerOptionsSlider scroll_size = null;
    private LayerOptionsSlider scroll_thickness = null;
    private LayerOptionsSlider scroll_dash = null;
    private CheckBox checkRotationOrientation = null;
    private LayerOptionsSlider scroll_rotate = null;
    private LayerOptionsSlider scroll_vertical_radius = null;
    private LayerOptionsSlider scroll_horizontal_radius = null;
    private LayerOptionsSlider scroll_iterations = null;
    private LayerOptionsSlider scroll_radius = null;
    private LayerOptionsSlider scrollRadiusVariant = null;
    private LayerOptionsSlider scroll_amount = null;
    private LayerOptionsSlider scroll_brightness = null;
    private LayerOptionsSlider scroll_shift = null;
    private LayerOptionsSlider scroll_angle = null;
    private LayerOptionsSlider scroll_distance = null;
    private LayerOptionsSlider scroll_zoom = null;
    private LayerOptionsSlider scroll_threshold = null;
    private LayerOptionsSlider scroll_refraction = null;
    private LayerOptionsSlider scroll_spokes = null;
    private LayerOptionsSlider scroll_min = null;
    private LayerOptionsSlider scroll_max = null;
    private LayerOptionsSlider scroll_flair = null;
    private LayerOptionsSlider scroll_offset_x = null;
    private LayerOptionsSlider scroll_offset_y = null;
    private CheckBox check_fixed_fg_color = null;
    private LayerOptionsSlider scroll_fg_red = null;
    private LayerOptionsSlider scroll_fg_green = null;
    private LayerOptionsSlider scroll_fg_blue = null;
    private LayerOptionsSlider scroll_bg_red = null;
    private LayerOptionsSlider scroll_bg_green = null;
    private LayerOptionsSlider scroll_bg_blue = null;
    private CheckBox check_fill_color = null;
    private CheckBox saw_blade = null;
    private CheckBox check_bold = null;
    private CheckBox check_italic = null;
    private CheckBox checkSizeVariant = null;
    private ComboBox<Font> combobox_fonts = null;
    private ComboBox<CompositeList> combobox_filter = null;
    private TextField text_field = null;
    private ComboBox<SeamlessOrientation> comboboxSeamlessOrientation = null;
	//=========================================================
	Layer _layer_owner = null;
	//=========================================================
	public LayerControls(Layer owner, List<ControlDetails> control_list) {
        // save the layer for callbacks
        _layer_owner = owner;
        //
        getStyleClass().add("layer-controls");
        // The style class and spacing are applied before the null check, so a layer with no
        // control list still gets a styled, empty panel.
        setSpacing(4.0);
        //
        // if we don't have any control details, bail
        //
        if ( control_list == null  ) {
            // Leaving here keeps every control field null. The guarded getters then return their
            // fallbacks: draw count 1, randomizer 1, width and height 24, fixed color true,
            // background black. The unguarded getters assume their input exists.
            return;
        }
        //
        // configure the controls, look in the control details list to see what we need for
        // this particular node
        //
        for ( ControlDetails detail : control_list ) {
            // if there is only one control, capture it
            Controls control = detail.getControl();
            // for the common case of just a slider
            LayerOptionsSlider ls = null;
            // At most one of ls, bx and cb is set per entry, and only by the single-input cases.
            // Compound cases such as DIMENTIONS, MIN_MAX, STROKE and the color sections add their
            // own inputs and leave all three null, which keeps them out of the shared add and
            // tooltip steps after the switch.
            ComboBox bx = null;
            CheckBox cb = null;
            // some controls take more than one entry (like min and max) or require some special handling
            // to initialize
            switch ( control ) {
                case RANDOMIZER:
                    // the randomizer ignores the control details and starts from a random value
                    ls = scroll_randomizer = new LayerOptionsSlider( 1, 10000, owner.getRandomInt(10000), "Randomize");
                    break;
                case COUNT:
                    // Each of min, max, value and label falls back independently to 1, 4000, 50
                    // and "Count" when the detail leaves it null.
                    ls = scroll_count = newSlider(detail, 1, 4000, 50, "Count");
                    break;
                case DIMENTIONS:
                    // Width and height share one range and start value. Defaults are 1 up to
                    // Layer.doGetMaxLength(), starting at 32, unless the detail overrides them.
                    int dMin = detail.getMin() != null ? detail.getMin() : 1;
                    int dMax = detail.getMax() != null ? detail.getMax() : Layer.doGetMaxLength() ;
                    int dVal = detail.getValue() != null ? detail.getValue() : 32;
                    scroll_width = new LayerOptionsSlider( dMin, dMax, dVal, "Width" );
                    addControl(scroll_width);
                    scroll_height = new LayerOptionsSlider( dMin, dMax, dVal, "Height" );
                    addControl(scroll_height);
                    break;
                case MIN_MAX:
                    int mmMin = detail.getMin() != null ? detail.getMin() : control.getMin();
                    int mmMax = detail.getMax() != null ? detail.getMax() : control.getMax();
                    int mmCur = detail.getValue() != null ? detail.getValue() : control.getCurrent();
                    // The Min slider's top stops one below mmMax, and the Max slider's bottom
                    // starts one above mmMin, so each slider can reach a value the other cannot.
                    // With min 0 and max 255, Min spans 0 to 254 starting at 1, and Max spans 1 to
                    // 255 starting at mmCur.
                    scroll_min = new LayerOptionsSlider( mmMin, mmMax-1, 1, "Min");
                    addControl(scroll_min);
                    scroll_max = new LayerOptionsSlider( mmMin+1, mmMax, mmCur, "Max");
                    addControl(scroll_max);
                    if (detail.getTooltip() != null) {
                        // handling this node directly, since its compound
                        Tooltip tip = new Tooltip(detail.getTooltip());
                        // A single Tooltip instance is installed on both sliders. Because ls stays
                        // null for this case, the generic tooltip step below does not install it a
                        // second time.
                        Tooltip.install(scroll_min, tip);
                        Tooltip.install(scroll_max, tip);
                    }
                    break;
                case SIZE:
                    // SIZE and FONT_SIZE both assign scroll_size, so doGetSize, doSetSize and the
                    // store's size field serve either one. Only the label and the starting value
                    // (0 here) differ.
                    ls = scroll_size = new LayerOptionsSlider( 0, Layer.doGetMaxLength(), 0, "Length" );
                    break;
                case TEXT:
                    // The starting text is fixed here; only a stored text in doLoadFromStore_V1 or
                    // doSetText replaces it. addControl attaches this as a listener to the text
                    // property, so each edit fires changed().
                    text_field =  new TextField("InSTex!");
                    addControl(text_field);
                    break;
                case FONT:
                    // note, this control has no separate label, the combobox is the label
                    bx = combobox_fonts = new ComboBox<>();
                    // get the fonts in this environment
                    Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
                    combobox_fonts.getItems().setAll(fonts);
                    // The first font in the returned array becomes the initial selection, so this
                    // index needs at least one font to be available.
                    combobox_fonts.setValue(fonts[0]);
                    //
                    // Factory for rendering fonts in-list
                    //
                    combobox_fonts.setCellFactory(new Callback<ListView<Font>, ListCell<Font>>() {
                        @Override
                        public ListCell<Font> call(ListView<Font> lv) {
                            return new ListCell<Font>() {
                                @Override
                                protected void updateItem(Font font, boolean empty) {
                                    super.updateItem(font, empty);
                                    if (!empty && font != null) {
                                        // Each list entry shows the font's name, drawn in a JavaFX
                                        // font built from that AWT font's family at size 12, so
                                        // the list previews its fonts. Empty cells have their text
                                        // cleared so reused cells show nothing stale.
                                        setText(font.getFontName());
                                        // render the entry in its own font family
                                        setFont(javafx.scene.text.Font.font(font.getFamily(), 12));
                                    } else {
                                        setText(null);
                                    }
                                }
                            };
                        }
                    });
                    //
                    // renderer within the drop-down, just show the font name
                    //
                    combobox_fonts.setButtonCell(new ListCell<Font>() {
                        @Override
                        protected void updateItem(Font font, boolean empty) {
                            super.updateItem(font, empty);
                            if (!empty && font != null) {
                                // The closed combo box shows only the plain font name. Its own
                                // font is not changed, unlike the list cells.
                                setText(font.getFontName());
                            } else {
                                setText(null);
                            }
                        }
                    });
                    break;
                case FONT_SIZE:
                    // This uses the same field and range as SIZE but starts at 24.
                    ls = scroll_size = new LayerOptionsSlider( 0, Layer.doGetMaxLength(), 24, "Font Size" );
                    break;
                case FONT_BOLD:
                    cb = check_bold = new CheckBox("Bold");
                    check_bold.setSelected(false);
                    break;
                case FONT_ITALIC:
                    cb = check_italic = new CheckBox("Italic");
                    check_italic.setSelected(false);
                    break;
                case ROTATION:
                    // The range is 0 to 360 with a degree-sign unit. A value of 0 makes
                    // doRotation() return false.
                    ls = scroll_rotate = new LayerOptionsSlider( 0, 360, 0, "Rotation", "\u00B0" );
                    break;
                case ROTATION_ORIENTATION:
                    cb = checkRotationOrientation = new CheckBox("Rotate On Center");
                    // This starts selected, unlike the other check boxes created here, which all
                    // start cleared.
                    checkRotationOrientation.setSelected(true);
                    break;
                case STROKE:
                    // Thickness spans 1 to 255 and dash spans 0 to the layer's maximum length.
                    // Both are added here directly, so no detail overrides or tooltip apply to
                    // them.
                    scroll_thickness = new LayerOptionsSlider( 1, 255, 1, "Thickness" );
                    addControl(scroll_thickness);
                    scroll_dash = new LayerOptionsSlider( 0, Layer.doGetMaxLength(), 0, "Dash" );
                    addControl(scroll_dash);
                    break;
                case FILL_COLOR:
                    cb = check_fill_color = new CheckBox("Fill");
                    check_fill_color.setSelected(false);
                    break;
                case SIZE_VARIANT:
                    cb = checkSizeVariant = new CheckBox("Vary Size");
                    checkSizeVariant.setSelected(false);
                    break;
                case VERTICAL:
                    // The range ends at doGetHeight(), which reads scroll_height. If DIMENTIONS
                    // came earlier in the list, that is the height slider's starting value (32 by
                    // default); otherwise it is the fallback 24. The order of the control list
                    // therefore changes this range, and the same holds for HORIZONTAL with width.
                    ls = scroll_vertical_radius = new LayerOptionsSlider( 0, doGetHeight(), 1, "Vertical" );
                    break;
                case HORIZONTAL:
                    ls = scroll_horizontal_radius = new LayerOptionsSlider( 0, doGetWidth(), 1, "Horizontal" );
                    break;
                case ITERATIONS:
                    ls = scroll_iterations  = new LayerOptionsSlider( 1, 10, 1, "Iterations" );
                    break;
                case RADIUS:
                    // The default range is 1 to Layer.doGetMinLength(), and the slider starts at
                    // that top value. The detail can override any of these.
                    ls = scroll_radius = newSlider(detail, 1, Layer.doGetMinLength(), Layer.doGetMinLength(), "Radius");
                    break;
                case RADIUS_VARIANT:
                    // The defaults come from the Controls constant itself (its min, max, current
                    // and name), while the detail can still override each one. BRIGHTNESS, FLAIR
                    // and SHIFT follow the same pattern.
                    ls = scrollRadiusVariant = newSlider(detail, control.getMin(),  control.getMax(), control.getCurrent(), control.getName());
                    break;
                case AMOUNT:
                    ls = scroll_amount = newSlider(detail, 0, 100, 10, "Amount", "%");
                    break;
                case BRIGHTNESS:
                    ls = scroll_brightness = newSlider(detail, control.getMin(),  control.getMax(), control.getCurrent(), control.getName());
                    break;
                case FLAIR:
                    ls = scroll_flair = newSlider(detail, control.getMin(),  control.getMax(), control.getCurrent(), control.getName());
                    break;
                case SHIFT:
                    ls = scroll_shift = newSlider(detail, control.getMin(),  control.getMax(), control.getCurrent(), control.getName());
                    break;
                case ANGLE:
                    // This is the only angle input that allows negative values: -360 to 360,
                    // starting at 90 unless the detail overrides it.
                    ls = scroll_angle = newSlider(detail, -360,  360, 90, "Angle", "\u00B0");
                    break;
                case DISTANCE:
                    ls = scroll_distance = new LayerOptionsSlider( 0, 128, 20, "Distance" );
                    break;
                case ZOOM:
                    ls = scroll_zoom = new LayerOptionsSlider( 0, 100, 0, "Zoom", "%");
                    break;
                case THRESHOLD:
                    ls = scroll_threshold = new LayerOptionsSlider(0, 255, 10, "Threshold" );
                    break;
                case REFRACTION:
                    // The range is symmetric around zero, -50 to 50, starting at 1. It ignores the
                    // detail's min, max and value.
                    ls = scroll_refraction = new LayerOptionsSlider(-50, 50, 1, "Refraction" );
                    break;
                case SPOKES:
                    ls = scroll_spokes = new LayerOptionsSlider(2, Layer.doGetMaxLength(), 20, "Spoke Count" );
                    break;
                case SAW:
                    cb = saw_blade = new CheckBox("Saw");
                    saw_blade.setSelected(false);
                    break;
                case FOREGROUND_COLORS:
                case FOREGROUND_COLORS_FONT:
                case BACKGROUND_COLORS:
                    // initialize the color randomizer (both fg and bg)
                    doInitColorRandomizers();
                    if (control == Controls.BACKGROUND_COLORS) {
                        addSectionHeader("Background Color");
                        // background colors
                        scroll_bg_red = new LayerOptionsSlider(0, 255, 0, "Red");
                        scroll_bg_green = new LayerOptionsSlider(0, 255, 0, "Green");
                        scroll_bg_blue = new LayerOptionsSlider(0, 255, 0, "Blue");
                        addControl(scroll_bg_red);
                        addControl(scroll_bg_green);
                        addControl(scroll_bg_blue);
                    } else {
                        addSectionHeader("Foreground Color");
                        // foreground colors
                        if ( control == Controls.FOREGROUND_COLORS ) {
                            // Only FOREGROUND_COLORS gets the Solid check box.
                            // FOREGROUND_COLORS_FONT leaves check_fixed_fg_color null, and
                            // doIsFixedColor then always returns true.
                            check_fixed_fg_color = new CheckBox("Solid");
                            check_fixed_fg_color.setSelected(false);
                            addControl(check_fixed_fg_color);
                        }
                        // The foreground sliders start at 255, so doGetRandomColorField subtracts
                        // nothing and random channels cover the full draw range until a slider is
                        // lowered.
                        scroll_fg_red = new LayerOptionsSlider(0, 255, 255, "Red");
                        scroll_fg_green = new LayerOptionsSlider(0, 255, 255, "Green");
                        scroll_fg_blue = new LayerOptionsSlider(0, 255, 255, "Blue");
                        addControl(scroll_fg_red);
                        addControl(scroll_fg_green);
                        addControl(scroll_fg_blue);
                    }
                    break;
                case COMPOSITES:
                    bx = combobox_filter = new ComboBox<>();
                    combobox_filter.getItems().setAll(CompositeList.values());
                    // The initial selection is ADD. When the selection reads as null,
                    // doGetCompositeSelected falls back to NORMAL and doGetCompositeBlend falls
                    // back to AlphaComposite.Src.
                    combobox_filter.setValue(CompositeList.ADD);
                    break;
                case ORIENTATION:
                    bx = comboboxSeamlessOrientation = new ComboBox<>();
                    comboboxSeamlessOrientation.getItems().setAll(SeamlessOrientation.values());
                    // This starting value is set before the flair listener further down is
                    // registered, which is why that block also sets the flair state once directly.
                    comboboxSeamlessOrientation.setValue(SeamlessOrientation.HORIZONTAL);
                    break;
                case POSITION_OFFSET:
                    int limit = Layer.doGetMaxLength();
                    // Both offsets span from minus to plus the layer's maximum length in pixels,
                    // starting at 0. They are added here directly, so no tooltip from the detail
                    // is installed on them.
                    scroll_offset_x = new LayerOptionsSlider(-limit, +limit, 0, "X Offset", "px" );
                    addControl(scroll_offset_x);
                    scroll_offset_y = new LayerOptionsSlider(-limit, +limit, 0, "Y Offset", "px" );
                    addControl(scroll_offset_y);
                    break;
            }
            // This adds the single-input cases through the overloads that wire their listener or
            // owner. Compound cases already added their inputs inside the switch.
            if (ls != null) {
                addControl(ls);
            } else if (cb != null) {
                addControl(cb);
            } else if (bx != null) {
                addControl(bx);
            }
            // The tooltip is installed only on a single-input control. For compound cases other
            // than MIN_MAX, which handled its own, the detail's tooltip is not shown.
            if (detail.getTooltip() != null) {
                // handling this directly, since its at the layer level
                Tooltip tip = new Tooltip(detail.getTooltip());
                if (ls != null) {
                    Tooltip.install(ls, tip);
                }
                if (cb != null) {
                    Tooltip.install(cb, tip);
                }
                if (bx != null) {
                    Tooltip.install(bx, tip);
                }
            }
        }
        //
        // if we have both the orientation combo and a flair slider, we can disable the flair
        // when the orientation is not simple vertical or horizontal
        //
        if (comboboxSeamlessOrientation != null && scroll_flair != null) {
            // final to capture within the context of the anonymous listener
            final LayerOptionsSlider flairSlider = scroll_flair;
            // set the event callback
            comboboxSeamlessOrientation.valueProperty().addListener(new ChangeListener<SeamlessOrientation>() {
                @Override
                public void changed(ObservableValue<? extends SeamlessOrientation> obs, SeamlessOrientation old, SeamlessOrientation newVal) {
                    // if this is a diagonal orientation, disable the flair
                    boolean diagonal = (newVal == SeamlessOrientation.INCLINE || newVal == SeamlessOrientation.DECLINE);
                    // This listener runs alongside the one addControl placed on the same combo, so
                    // one orientation change both toggles the flair slider and sends the layer
                    // event. INCLINE and DECLINE disable flair; every other value enables it.
                    flairSlider.setDisable(diagonal);
                }
            });
            // set the initial state
            SeamlessOrientation initial = comboboxSeamlessOrientation.getValue();
            // The combo already held HORIZONTAL before the listener existed, so the listener never
            // saw it. Evaluating once here makes the flair slider match the starting orientation.
            boolean diagonal = (initial == SeamlessOrientation.INCLINE || initial == SeamlessOrientation.DECLINE);
            flairSlider.setDisable(diagonal);
        }
    }
    //=========================================================
    @Override
    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        // pass the event onto the ui
        ApplicationWindow.doEvent(_layer_owner);
    }
    //=========================================================
    // convenience to handle the defaults details and creating a slider from them
    //
    private LayerOptionsSlider newSlider(ControlDetails detail, int defMin, int defMax, int defVal, String defLabel) {
        // Each detail field replaces its default on its own. For example, a detail with only max
        // 500, called with (1, 4000, 50, "Count"), gives a slider from 1 to 500 starting at 50
        // labelled "Count".
        int min =  detail.getMin() != null ? detail.getMin() : defMin;
        int max =  detail.getMax() != null ? detail.getMax() : defMax;
        int val =  detail.getValue() != null ? detail.getValue() : defVal;
        String lbl = detail.getLabel() != null ? detail.getLabel() : defLabel;
        return new LayerOptionsSlider(min, max, val, lbl);
    }
    //=========================================================
    // convenience to handle the defaults details and creating a slider from them
    //
    private LayerOptionsSlider newSlider(ControlDetails detail, int defMin, int defMax, int defVal, String defLabel, String units) {
        // This differs from the other overload only in passing a units suffix. The units have no
        // detail override and always come from the caller.
        int min =  detail.getMin() != null ? detail.getMin() : defMin;
        int max =  detail.getMax() != null ? detail.getMax() : defMax;
        int val =  detail.getValue() != null ? detail.getValue() : defVal;
        String lbl = detail.getLabel() != null ? detail.getLabel() : defLabel;
        return new LayerOptionsSlider(min, max, val, lbl, units);
    }
    //=========================================================
    // adds a separator followed by a subheader label
    //
    private void addSectionHeader(String text) {
        // separate the previous controls from this new one
        getChildren().add(new Separator());
        // build the label
        Label lbl = new Label(text);
        // The separator and label are plain children with no listener, so they never fire
        // changed() and are not saved.
        lbl.getStyleClass().add("layer-controls-subheader");
        // and put it in
        getChildren().add(lbl);
    }
    //=========================================================
    //
    // these are convenience routines to add various types of
    // controls to the ui, wrapped so we can tie in Listener
    // and callback to the layer
    //
    //=========================================================
    public final void addControl(Label node) {
        // Labels are only added; they carry no editable value, so no listener is attached.
        getChildren().add(node);
    }
    //=========================================================
    public final void addControl(ComboBox node) {
        getChildren().add(node);
        // Any change to the selected value, including calls to setValue from doLoadFromStore_V1 or
        // the doSet methods, reaches changed() and so ApplicationWindow.doEvent.
        node.valueProperty().addListener(this);
    }
    //=========================================================
    public final void addControl(TextField node) {
        getChildren().add(node);
        node.textProperty().addListener(this);
    }
    //=========================================================
    public final void addControl(CheckBox check) {
        getChildren().add(check);
        // Selecting or clearing the box, including through setSelected from code, notifies
        // changed() when the state actually changes.
        check.selectedProperty().addListener(this);
    }
    //=========================================================
    public final void addControl(LayerOptionsSlider node) {
        getChildren().add(node);
        // Sliders get no listener from this class. They receive the owning layer instead, and any
        // event they raise depends on LayerOptionsSlider.
        node.doSetLayerOwner(_layer_owner);
    }
    @Override
    public int doGetDrawCount() { return scroll_count != null ? scroll_count.doGetValue() : 1; }
    @Override
    public void doSetCount(int value) {  scroll_count.doSetValue(value); }
    @Override
    public boolean doGetFill() { return check_fill_color == null ? false : check_fill_color.isSelected(); }
    @Override
    public void doSetFill(boolean value) { if ( check_fill_color != null ) { check_fill_color.setSelected(value); }  }
    @Override
    public boolean doGetSizeVariant() { return checkSizeVariant == null ? false : checkSizeVariant.isSelected(); }
    @Override
    public void doSetSizeVariant(boolean value) { checkSizeVariant.setSelected(value); }
    @Override
    public int doGetStrokeDash() { return scroll_dash == null ? 0 : scroll_dash.doGetValue() ; }
    @Override
    public void doSetStrokeDash(int value) {  scroll_dash.doSetValue(value); }
    @Override
    public int doGetStrokeThickness() { return scroll_thickness == null ? 1 : scroll_thickness.doGetValue() ;  }
    @Override
    public void doSetStrokeThickness(int value) {  scroll_thickness.doSetValue(value); }
    @Override
    public boolean doRotation() { return scroll_rotate == null ? false : scroll_rotate.doGetValue() != 0 ; }
    //
    // set the rotation in degrees
    //
    @Override
    public void doSetRotationInDegrees(int value) { scroll_rotate.doSetValue(value); }
    @Override
    public void doSetRotationOrientation(boolean center)  { checkRotationOrientation.setSelected(center); }
    @Override
    public boolean doGetRotationOrientation()  { return checkRotationOrientation.isSelected(); }
    @Override
    public int doGetSize() { return scroll_size == null ? 0 : scroll_size.doGetValue() ; }
    //
    // set the size, useful when a 'size' and NOT width/height, since when those are used
    // you have to know which way the size changes and set both
    //
    @Override
    public void doSetSize(int size) { if (scroll_size != null) scroll_size.doSetValue(size); }
    @Override
    public int doGetRotationInDegrees() { if (scroll_rotate == null)  return 0;  return scroll_rotate.doGetValue(); }
    /**
     * Both rotation getters return 0 without a rotation slider. The radians form converts the
     * slider's integer degrees through Functions.doDegreesToRadians.
     */
    @Override
    public float doGetRotationInRadians() { if (scroll_rotate == null) return 0; return Functions.doDegreesToRadians(scroll_rotate.doGetValue()); }
    @Override
    public boolean doHasRandomizer() { return scroll_randomizer != null; }
    @Override
    public void doSetRandomizer(int value) { if (scroll_randomizer!=null) scroll_randomizer.doSetValue(value); }
    @Override
    public void doSetRandomizerSilent(int value) { if (scroll_randomizer!=null) scroll_randomizer.doSetValueSilent(value); }
    @Override
    public int doGetRandomizer() {
        // 1 is the value used without a randomizer slider. It is also the seed
        // doInitColorRandomizers then uses, so color sequences stay repeatable on such layers.
        int randomizer = 1;
        if ( scroll_randomizer != null ){
            randomizer = scroll_randomizer.doGetValue();
        }
        return randomizer;
    }
    @Override
    public int doGetWidth() { return scroll_width == null ? 24 : scroll_width.doGetValue() ; }
    @Override
    public int doGetHeight() { return scroll_height == null ? 24 : scroll_height.doGetValue() ; }
    @Override
    public void doSetWidth(int width) { if (scroll_width!=null) scroll_width.doSetValue(width); }
    @Override
    public void doSetHeight(int height) { if (scroll_height!=null) scroll_height.doSetValue(height); }
    @Override
    public int doGetHorizontal() { return scroll_horizontal_radius.doGetValue(); }
    @Override
    public void doSetHorizontal(int value) {  scroll_horizontal_radius.doSetValue(value); }
    @Override
    public int doGetVertical() { return scroll_vertical_radius.doGetValue(); }
    @Override
    public void doSetVertical(int value) { scroll_vertical_radius.doSetValue(value); }
    @Override
    public int doGetIteration() { return scroll_iterations.doGetValue(); }
    @Override
    public void setIteration(int value) { scroll_iterations.doSetValue(value); }
    @Override
    public int doGetRadius() {  return scroll_radius.doGetValue(); }
    @Override
    public void doSetRadius(int radius) { scroll_radius.doSetValue(radius);  }
    //
    // set the variant allowed if varying the size over multiple elements
    //
    @Override
    public int doGetRadiusVariant() { return scrollRadiusVariant.doGetValue(); }
    @Override
    public void doSetRadiusVariant(int radius) { scrollRadiusVariant.doSetValue(radius); }
    @Override
    public int doGetAmount() { return scroll_amount.doGetValue(); }
    @Override
    public void doSetAmount(int value) { scroll_amount.doSetValue(value); }
    @Override
    public int doGetBrightness() { return scroll_brightness.doGetValue(); }
    @Override
    public void doSetBrightness(int value) { scroll_brightness.doSetValue(value); }
    @Override
    public int doGetShift() { return scroll_shift.doGetValue(); }
    @Override
    public void doSetShift(int value) { scroll_shift.doSetValue(value); }
    @Override
    public int doGetAngle() { return scroll_angle.doGetValue(); }
    /**
     * This reads the slider's double value, narrows it to float, then converts degrees to radians.
     * doGetAngle returns the same setting as an int.
     */
    @Override
    public float doGetAngleInRadians() { return Functions.doDegreesToRadians((float)scroll_angle.doGetValueDouble()); }
    //
    // allow external control of the angle
    //
    @Override
    public void doSetAngle(int value) { scroll_angle.doSetValue(value); }
    @Override
    public void doSetDistance(int value) {  scroll_distance.doSetValue(value); }
    @Override
    public int doGetDistance() { return scroll_distance.doGetValue(); }
    @Override
    public void doSetZoom(int value) {  scroll_zoom.doSetValue(value); }
    @Override
    public int doGetZoom() { return scroll_zoom.doGetValue(); }
    /**
     * The zoom slider's value goes through the same degrees-to-radians conversion used for the
     * angle.
     */
    @Override
    public float doGetZoomInRadians() { return Functions.doDegreesToRadians((float)scroll_zoom.doGetValueDouble()); }
    @Override
    public int doGetThreshold() { return scroll_threshold.doGetValue(); }
    @Override
    public void doSetThreshold(int value) {  scroll_threshold.doSetValue(value); }
    @Override
    public int doGetRefraction() { return scroll_refraction.doGetValue(); }
    @Override
    public void doSetRefraction(int value) { scroll_refraction.doSetValue(value); }
    @Override
    public int doGetSpokes() { return scroll_spokes.doGetValue(); }
    //
    // allow external control of the spokes
    //
    @Override
    public void doSetSpokes(int value) { scroll_spokes.doSetValue(value); }
    @Override
    public int doGetFlair() { return scroll_flair.doGetValue(); }
    //
    // allow external control of flair
    //
    @Override
    public void doSetFlair(int value) { scroll_flair.doSetValue(value); }

    @Override
    public int doGetOffsetX() { return scroll_offset_x == null ? 0 : scroll_offset_x.doGetValue(); }
    @Override
    public void doSetOffsetX(int value) {  if (scroll_offset_x != null) scroll_offset_x.doSetValue(value); }
    @Override
    public int doGetOffsetY() { return scroll_offset_y == null ? 0 : scroll_offset_y.doGetValue(); }
    @Override
    public void doSetOffsetY(int value) {  if (scroll_offset_y != null) scroll_offset_y.doSetValue(value); }
    @Override
    public int doGetMin() { return scroll_min == null ? 0 : scroll_min.doGetValue(); }
    @Override
    public void doSetMin(int value) { if ( scroll_min != null ) { scroll_min.doSetValue(value); } }
    /**
     * The fallbacks are 0 for min and 256 for max when the MIN_MAX sliders are absent.
     */
    @Override
    public int doGetMax() { return scroll_max == null ? 256 : scroll_max.doGetValue(); }
    @Override
    public void doSetMax(int value) {  if ( scroll_max != null ) { scroll_max.doSetValue(value); } }
    /**
     * Reports false when there is no Saw check box. doSetSaw below has no such check.
     */
    @Override
    public boolean doIsSaw() { return saw_blade == null ? false : saw_blade.isSelected(); }
    //
    // allow external setting if needed
    //
    @Override
    public void doSetSaw(boolean value) { saw_blade.setSelected(value); }
    @Override
    public String doGetText() { return text_field.getText(); }
    //
    // allow external setting
    //
    @Override
    public void doSetText(String value) {  text_field.setText(value); }
    @Override
    public boolean doGetBold() { return  check_bold.isSelected(); }
    //
    // allow external setting
    //
    @Override
    public void doSetBold(boolean value) { check_bold.setSelected(value); }
    @Override
    public boolean doGetItalic() { return  check_italic.isSelected(); }
    //
    // allow external setting
    //
    @Override
    public void doSetItalic(boolean value) { check_italic.setSelected(value); }
    @Override
    public Font doGetFont() { return combobox_fonts.getValue(); }
    /**
     * Searches the combo's items in order and selects the first whose font name matches exactly.
     * If none matches, it logs at SEVERE with the name and leaves the current selection unchanged.
     */
    @Override
    public void doSetFont(String font_name) {
        ObservableList<Font> items = combobox_fonts.getItems();
        for ( Font font : items )  {
            if (font.getFontName().equals(font_name)) {
                combobox_fonts.setValue(font);
                return;
            }
        }
        Logger.getLogger(LayerControls.class.getName()).log(Level.SEVERE, "unable to load font {0}, not available on this system?", font_name);
    }
    //=========================================================
    // color manipulations, using a shared randomizer seeded from the randomizer control,
    // that way the color sequence follows the seed
    //
    protected Random color_randomizer = null;
    protected int doGetRandomColorField(int limit) {
        // nextInt(255) yields 0 to 254, then 255 minus limit is subtracted and negatives are
        // clamped to 0. With limit 200, 55 is subtracted: a draw of 100 gives 45, and a draw of 30
        // gives 0. The result never exceeds limit minus 1. Each call consumes one draw from the
        // shared sequence.
        int color_value = color_randomizer.nextInt(255);
        // shift it down so it stays below limit, clamped at zero
        color_value -= ( 255 - limit);
        if ( color_value < 0 ) {
            color_value = 0;
        }
        return color_value;
    }
    @Override
    public Random doGetColorRandomizer() { return color_randomizer; }
    @Override
    public double doGetRandomColorDouble() { return color_randomizer.nextDouble(); }
    @Override
    public void doRenderStart() { doInitColorRandomizers(); }
    //
    // reseeds the color randomizer from the current randomizer value, called when the color
    // controls are built and at the start of each render
    //
    private void doInitColorRandomizers() {
        // Seeding from the randomizer value makes every render with the same setting produce the
        // same color sequence. Reseeding discards any draws taken since the last seed.
        color_randomizer = new Random(doGetRandomizer());
        // One draw is taken and discarded right after seeding, so the first color of every
        // sequence comes from the second value the generator produces.
        color_randomizer.nextBoolean();
    }
    @Override
    public Color doGetRandomColorClass() {
        // Each channel takes its own draw, in red, green, blue order, and is capped by its
        // foreground slider. A call therefore advances the shared sequence by three, while the
        // monochrome form advances it by one.
        int red_value   = doGetRandomColorField(scroll_fg_red.doGetValue());
        int green_value = doGetRandomColorField(scroll_fg_green.doGetValue());
        int blue_value  = doGetRandomColorField(scroll_fg_blue.doGetValue());
        return new Color(red_value,green_value,blue_value);
    }
    @Override
    public Color doGetRandomMonochromeColor() {
        //
        // pick a color from random, the same for each of the color fields, so we get monochrome within the font color range
        //
        int color = doGetRandomColorField(255);
        // One draw is shared by all channels, and each is shifted down by its slider's distance
        // from 255. With a draw of 200 and sliders 255, 100 and 0, red is 200, green is 200 minus
        // 155 = 45, and blue is 200 minus 255, clamped to 0.
        int red_value = color - ( 255 - scroll_fg_red.doGetValue() );
        int green_value = color - ( 255 - scroll_fg_green.doGetValue() );
        int blue_value = color - ( 255 - scroll_fg_blue.doGetValue() );
        if ( red_value < 0 ) {
            red_value = 0;
        }
        if ( green_value < 0 ) {
            green_value = 0;
        }
        if ( blue_value < 0 ) {
            blue_value = 0;
        }
        return new Color(red_value,green_value,blue_value);
    }
    /**
     * This reads the three foreground sliders without null checks, so it expects a foreground
     * color section. doGetForgroundColor below gives the same color but falls back to black.
     */
    @Override
    public Color doGetFixedColor() { return new Color(scroll_fg_red.doGetValue(),scroll_fg_green.doGetValue(),scroll_fg_blue.doGetValue()); }
    @Override
    public boolean doIsFgFixed() { return doIsFixedColor(); }
    @Override
    public void doSetFgFixed(boolean value) { if ( check_fixed_fg_color != null ) { check_fixed_fg_color.setSelected(value); } }
    /**
     * Without the Solid check box, foreground color counts as fixed, so layers built with
     * FOREGROUND_COLORS_FONT or no color section report true.
     */
    @Override
    public boolean doIsFixedColor() { return check_fixed_fg_color == null ? true : check_fixed_fg_color.isSelected(); }
    @Override
    public Color doGetBackgroundColor() {
        // Black is returned unless all three background sliders exist. Each slider is 0 to 255 and
        // starts at 0, which also gives black until changed.
        Color color = Color.BLACK;
        if ( scroll_bg_red != null && scroll_bg_green != null && scroll_bg_blue != null ) {
            color = new Color(scroll_bg_red.doGetValue(),scroll_bg_green.doGetValue(),scroll_bg_blue.doGetValue());
        }
        return color;
    }
    @Override
    public Color doGetForgroundColor() {
        // Black is the fallback unless all three foreground sliders exist. When they do, the
        // sliders start at 255 and give white.
        Color color = Color.BLACK;
        if ( scroll_fg_red != null && scroll_fg_green != null && scroll_fg_blue != null ) {
            color = new Color(scroll_fg_red.doGetValue(),scroll_fg_green.doGetValue(),scroll_fg_blue.doGetValue());
        }
        return color;
    }
    @Override
    public int doGetFgRed() { return scroll_fg_red != null ? scroll_fg_red.doGetValue() : 0 ; }
    @Override
    public int doGetFgGreen() { return  scroll_fg_green != null ? scroll_fg_green.doGetValue() : 0; }
    @Override
    public int doGetFgBlue() { return scroll_fg_blue != null ? scroll_fg_blue.doGetValue() : 0 ; }
    //
    // Permits external setting of values
    //
    @Override
    public void doSetFgRed(int value) { scroll_fg_red.doSetValue(value); }
    @Override
    public void doSetFgGreen(int value) { scroll_fg_green.doSetValue(value); }
    @Override
    public void doSetFgBlue(int value) {  scroll_fg_blue.doSetValue(value); }
    @Override
    public int doGetBgRed() { return scroll_bg_red != null ? scroll_bg_red.doGetValue() : 0 ; }
    @Override
    public int doGetBgGreen() { return scroll_bg_green != null ? scroll_bg_green.doGetValue() : 0 ; }
    @Override
    public int doGetBgBlue() { return scroll_bg_blue != null ? scroll_bg_blue.doGetValue() : 0 ; }
    @Override
    public void doSetBgRed(int value) { scroll_bg_red.doSetValue(value); }
    @Override
    public void doSetBgGreen(int value) { scroll_bg_green.doSetValue(value); }
    @Override
    public void doSetBgBlue(int value) { scroll_bg_blue.doSetValue(value); }
    //=========================================================
    @Override
    public SeamlessOrientation doGetOrientationBlend() {
        // The catch swallows any failure reading the combo, including when it was never created.
        // Both a failure and a null value end up as HORIZONTAL.
        SeamlessOrientation orientation = null;
        try {
            orientation = comboboxSeamlessOrientation.getValue();
        } catch ( Exception e ) {}
        if ( orientation == null ) {
            orientation = SeamlessOrientation.HORIZONTAL;
        }
        return orientation;
    }
    @Override
    public void doSetOrientationBlend(SeamlessOrientation orientation) {
        comboboxSeamlessOrientation.setValue(orientation);
    }
    //=========================================================
    @Override
    public Composite doGetCompositeBlend() {
        Composite composite = null;
        try {
            // A missing combo, a null selection or a failure inside doGetComposite all end with
            // the catch or the null check. Either way the result is AlphaComposite.Src.
            composite = combobox_filter.getValue().doGetComposite();
        } catch ( Exception e ) {
            // ignore
        }
        if ( composite == null ) {
            composite = AlphaComposite.Src;
        }
        return composite;
    }
    @Override
    public void doSetCompositeSelected(int value) { combobox_filter.setValue(CompositeList.getByIndex(value)); }
    @Override
    public void doSetCompositeSelected(CompositeList value) { combobox_filter.setValue(value); }
    @Override
    public int doGetCompositeSelected() {
        CompositeList selection = null;
        try {
            selection = combobox_filter.getValue();
        } catch ( Exception e ) {
            // ignore
        }
        if ( selection == null ) {
            // With no combo or no selection, the index reported is NORMAL's, although the combo
            // itself starts at ADD.
            selection = CompositeList.NORMAL;
        }
        return selection.getIndex();
    }
    //=========================================================
    //
    // serialization routines
    //
    //=========================================================
    @Override
    public com.syvofen.tools.graphics.instex.store.v1.Layer doSaveToStore_V1() {
        // The owner's tool name goes into type. Every other field is written only when its input
        // exists, so store fields for absent inputs keep whatever the v1 Layer initialises them
        // to. doLoadFromStore_V1 skips those fields when they are null.
        com.syvofen.tools.graphics.instex.store.v1.Layer layer = new com.syvofen.tools.graphics.instex.store.v1.Layer();
        layer.type = _layer_owner.doGetToolName();
        if ( scroll_randomizer != null )                layer.randomizer = scroll_randomizer.doGetValue();
        if ( scroll_count != null )                     layer.count = scroll_count.doGetValue();
        if ( scroll_width != null )                     layer.width = scroll_width.doGetValue();
        if ( scroll_height != null )                    layer.height = scroll_height.doGetValue();
        if ( scroll_size != null )                      layer.size = scroll_size.doGetValue();
        if ( scroll_min != null )                       layer.min = scroll_min.doGetValue();
        if ( scroll_max != null )                       layer.max = scroll_max.doGetValue();
        if ( scroll_thickness != null )                 layer.thickness = scroll_thickness.doGetValue();
        if ( scroll_dash != null )                      layer.dash = scroll_dash.doGetValue();
        if ( scroll_rotate != null )                    layer.rotate = scroll_rotate.doGetValue();
        if ( scroll_vertical_radius != null )           layer.vradius = scroll_vertical_radius.doGetValue();
        if ( scroll_horizontal_radius != null )         layer.hradius = scroll_horizontal_radius.doGetValue();
        if ( scroll_iterations != null )                layer.iterations = scroll_iterations.doGetValue();
        if ( scroll_radius != null )                    layer.radius = scroll_radius.doGetValue();
        if ( scroll_amount!= null )                     layer.amount = scroll_amount.doGetValue();
        if ( scroll_brightness != null )                layer.brightness = scroll_brightness.doGetValue();
        if ( scroll_shift != null )                     layer.shift = scroll_shift.doGetValue();
        if ( scroll_angle != null )                     layer.angle = scroll_angle.doGetValue();
        if ( scroll_distance != null )                  layer.distance = scroll_distance.doGetValue();
        if ( scroll_zoom != null )                      layer.zoom = scroll_zoom.doGetValue();
        if ( scroll_threshold != null )                 layer.threshold = scroll_threshold.doGetValue();
        if ( scroll_refraction != null )                layer.refraction = scroll_refraction.doGetValue();
        if ( scroll_spokes != null )                    layer.spokes = scroll_spokes.doGetValue();
        if ( check_fixed_fg_color != null )             layer.fgfixed = check_fixed_fg_color.isSelected();
        if ( scroll_fg_red != null )                    layer.fgred = scroll_fg_red.doGetValue();
        if ( scroll_fg_green != null )                  layer.fggreen = scroll_fg_green.doGetValue();
        if ( scroll_fg_blue != null )                   layer.fgblue = scroll_fg_blue.doGetValue();
        if ( scroll_bg_red != null )                    layer.bgred = scroll_bg_red.doGetValue();
        if ( scroll_bg_green != null )                  layer.bggreen = scroll_bg_green.doGetValue();
        if ( scroll_bg_blue != null )                   layer.bgblue = scroll_bg_blue.doGetValue();
        if ( check_fill_color != null )                 layer.fill = check_fill_color.isSelected();
        if ( saw_blade != null )                        layer.saw = saw_blade.isSelected();
        if ( check_bold != null )                       layer.bold = check_bold.isSelected();
        if ( check_italic != null )                     layer.italic = check_italic.isSelected();
        // Fonts are stored by font name, and the filter and orientation by enum constant name. The
        // load side matches on exactly these strings.
        if ( combobox_fonts != null )                   layer.font = combobox_fonts.getValue().getFontName();
        if ( combobox_filter != null )                  layer.filter = combobox_filter.getValue().name();
        if ( text_field != null )                       layer.text = text_field.getText();
        if ( scroll_flair != null )                     layer.flair = scroll_flair.doGetValue();
        if ( checkSizeVariant != null )                 layer.sizevariant = checkSizeVariant.isSelected();
        if ( comboboxSeamlessOrientation != null )      {
            SeamlessOrientation orientation = comboboxSeamlessOrientation.getValue();
            // A null orientation is stored as HORIZONTAL, the same fallback doGetOrientationBlend
            // and the load path use.
            orientation = orientation == null ? SeamlessOrientation.HORIZONTAL : orientation;
            layer.orientation = orientation.name();
        }
        if ( checkRotationOrientation != null )         layer.rotcenter = checkRotationOrientation.isSelected();
        if ( scrollRadiusVariant != null )              layer.radiusvariant = scrollRadiusVariant.doGetValue();
        if ( scroll_offset_x != null )                  layer.offsetx = scroll_offset_x.doGetValue();
        if ( scroll_offset_y != null )                  layer.offsety = scroll_offset_y.doGetValue();
        // The display name is written unconditionally, unlike the control values, so it is stored
        // even for a layer with no inputs.
        layer.displayName = _layer_owner.doGetCustomDisplayName();
        return layer;
    }
    //=========================================================
    @Override
    public void doLoadFromStore_V1(com.syvofen.tools.graphics.instex.store.v1.Layer  layer) {
        // Each value is applied only when both the input exists and the stored field is non-null.
        // Stored values for inputs this layer lacks are ignored, and inputs with nothing stored
        // keep their current value. Setting a check box, combo or text field fires changed(), and
        // so ApplicationWindow.doEvent, once per actual change.
        if ( scroll_randomizer != null && layer.randomizer != null )         scroll_randomizer.doSetValue(layer.randomizer);
        if ( scroll_count != null && layer.count != null )                   scroll_count.doSetValue(layer.count);
        if ( scroll_width != null && layer.width != null )                   scroll_width.doSetValue(layer.width);
        if ( scroll_height != null && layer.height != null )                 scroll_height.doSetValue(layer.height);
        if ( scroll_size != null && layer.size != null )                     scroll_size.doSetValue(layer.size);
        if ( scroll_min != null && layer.min != null )                       scroll_min.doSetValue(layer.min);
        if ( scroll_max != null && layer.max != null )                       scroll_max.doSetValue(layer.max);
        if ( scroll_thickness != null && layer.thickness != null )           scroll_thickness.doSetValue(layer.thickness);
        if ( scroll_dash != null && layer.dash != null )                     scroll_dash.doSetValue(layer.dash);
        if ( scroll_rotate != null && layer.rotate != null )                 scroll_rotate.doSetValue(layer.rotate);
        if ( scroll_vertical_radius != null && layer.vradius != null )       scroll_vertical_radius.doSetValue(layer.vradius);
        if ( scroll_horizontal_radius != null && layer.hradius != null )     scroll_horizontal_radius.doSetValue(layer.hradius);
        if ( scroll_iterations != null && layer.iterations != null )         scroll_iterations.doSetValue(layer.iterations);
        if ( scroll_radius != null && layer.radius != null )                 scroll_radius.doSetValue(layer.radius);
        if ( scroll_amount!= null && layer.amount != null )                  scroll_amount.doSetValue(layer.amount);
        if ( scroll_brightness != null && layer.brightness != null )         scroll_brightness.doSetValue(layer.brightness);
        if ( scroll_shift != null && layer.shift != null )                   scroll_shift.doSetValue(layer.shift);
        if ( scroll_angle != null && layer.angle != null )                   scroll_angle.doSetValue(layer.angle);
        if ( scroll_distance != null && layer.distance != null )             scroll_distance.doSetValue(layer.distance);
        if ( scroll_zoom != null && layer.zoom != null )                     scroll_zoom.doSetValue(layer.zoom);
        if ( scroll_threshold != null && layer.threshold != null )           scroll_threshold.doSetValue(layer.threshold);
        if ( scroll_refraction != null && layer.refraction != null )         scroll_refraction.doSetValue(layer.refraction);
        if ( scroll_spokes != null && layer.spokes != null )                 scroll_spokes.doSetValue(layer.spokes);
        if ( check_fixed_fg_color != null && layer.fgfixed != null )         check_fixed_fg_color.setSelected(layer.fgfixed);
        if ( scroll_fg_red != null && layer.fgred != null )                  scroll_fg_red.doSetValue(layer.fgred);
        if ( scroll_fg_green != null && layer.fggreen != null )              scroll_fg_green.doSetValue(layer.fggreen);
        if ( scroll_fg_blue != null && layer.fgblue != null )                scroll_fg_blue.doSetValue(layer.fgblue);
        if ( scroll_bg_red != null && layer.bgred != null )                  scroll_bg_red.doSetValue(layer.bgred);
        if ( scroll_bg_green != null && layer.bggreen != null )              scroll_bg_green.doSetValue(layer.bggreen);
        if ( scroll_bg_blue != null && layer.bgblue != null )                scroll_bg_blue.doSetValue(layer.bgblue);
        if ( check_fill_color != null && layer.fill != null )                check_fill_color.setSelected(layer.fill);
        if ( saw_blade != null && layer.saw != null )                        saw_blade.setSelected(layer.saw);
        if ( check_bold != null && layer.bold != null )                      check_bold.setSelected(layer.bold);
        if ( check_italic != null && layer.italic != null )                  check_italic.setSelected(layer.italic);
        // Loading the font goes through doSetFont, so a font name not installed on this system is
        // logged and the current selection is kept.
        if ( combobox_fonts != null && layer.font != null )                  doSetFont(layer.font);
        // An unknown stored name falls back to NORMAL, as HeadlessLayerControls does.
        if ( combobox_filter != null && layer.filter != null )               combobox_filter.setValue(Arrays.stream(CompositeList.values()).filter(c -> c.name().equals(layer.filter)).findFirst().orElse(CompositeList.NORMAL));
        if ( text_field != null && layer.text != null )                      text_field.setText(layer.text);
        if ( scroll_flair != null && layer.flair != null )                   scroll_flair.doSetValue(layer.flair);
        if ( checkSizeVariant != null && layer.sizevariant != null )         checkSizeVariant.setSelected(layer.sizevariant);
        if ( comboboxSeamlessOrientation != null  && layer.orientation != null ) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which falls back to
                // HORIZONTAL. Either setValue also triggers the flair listener, so the flair
                // slider's enabled state follows the loaded orientation.
                comboboxSeamlessOrientation.setValue(SeamlessOrientation.valueOf(layer.orientation));
            } catch ( IllegalArgumentException ex ) {
                // use default
                comboboxSeamlessOrientation.setValue(SeamlessOrientation.HORIZONTAL);
            }
        }
        if ( checkRotationOrientation != null && layer.rotcenter != null )   checkRotationOrientation.setSelected(layer.rotcenter);
        if ( scrollRadiusVariant != null && layer.radiusvariant != null )    scrollRadiusVariant.doSetValue(layer.radiusvariant);
        if ( scroll_offset_x != null && layer.offsetx != null )              scroll_offset_x.doSetValue(layer.offsetx);
        if ( scroll_offset_y != null && layer.offsety != null )              scroll_offset_y.doSetValue(layer.offsety);
        // The owner's display name is replaced only when one was stored. Otherwise it is left as
        // it was.
        if ( layer.displayName != null )                                    _layer_owner.setDisplayName(layer.displayName);
    }
    //=========================================================
}
