/*
 * Holds every setting a layer can use as plain fields, with no user interface, behind the
 * LayerControlsInterface getters and setters. The constructor adjusts a few defaults according to
 * the controls the owning layer requests. doRenderStart seeds a colour random generator from the
 * randomizer value, so the same randomizer gives the same colour sequence on every render. The
 * random-colour methods depend on that generator, so doRenderStart must run before them.
 * doSaveToStore_V1 copies every setting into a v1 store layer, and doLoadFromStore_V1 copies back
 * only the fields the store actually holds, clamping colour channels and falling back on unknown
 * enum names.
 */
package com.syvofen.tools.graphics.instex.node;

import com.syvofen.image_lib.Functions;
import com.syvofen.image_lib.SeamlessOrientation;
import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.tools.graphics.instex.layer.Layer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Random;

public class HeadlessLayerControls implements LayerControlsInterface {
    /**
     * Supplies the tool name and display name written by doSaveToStore_V1, and receives the
     * display name on load.
     */
    private final Layer _layer_owner;

    private int randomizer = 1;
    private int count = 1;
    private int width = 24;
    private int height = 24;
    private int size = 0;
    private int thickness = 1;
    private int dash = 0;
    private boolean rotationOrientationCenter = true;
    private int rotate = 0;
    private int verticalRadius = 1;
    private int horizontalRadius = 1;
    private int iterations = 1;
    private int radius = 1;
    private int radiusVariant = 0;
    private int amount = 10;
    private int brightness = 80;
    private int shift = 80;
    private int flair = 80;
    private int angle = 90;
    private int distance = 20;
    private int zoom = 0;
    private int threshold = 10;
    private int refraction = 1;
    private int spokes = 20;

    private int min = 0;
    /**
     * Default upper bound for the min/max pair, replaced by the MIN_MAX request's value when the
     * layer asks for that control.
     */
    private int max = 256;

    private int offsetX = 0;
    private int offsetY = 0;

    private boolean fgFixed = true;
    private int fgRed = 255;
    private int fgGreen = 255;
    private int fgBlue = 255;
    private int bgRed = 0;
    private int bgGreen = 0;
    private int bgBlue = 0;

    private boolean fill = false;
    private boolean saw = false;
    private boolean sizeVariant = false;

    private String text = "InSTex!";
    private String fontName = "SansSerif";
    private boolean bold = false;
    private boolean italic = false;

    private SeamlessOrientation orientation = SeamlessOrientation.HORIZONTAL;
    /**
     * Defaults to ADD, although the null fallbacks in the composite getters and the loader use
     * NORMAL instead.
     */
    private CompositeList composite = CompositeList.ADD;

    /**
     * Fields start at their declared defaults, which are what LayerControls reports for a control
     * the layer does not request (one shape, a fixed colour). A requested control starts where
     * LayerControls starts it: the count at 50, a random colour, the radius at the smaller layer
     * side, min and max as that class clamps them, the font size at 24 and the font at the
     * environment's first.
     */
    public HeadlessLayerControls(Layer owner, List<ControlDetails> requirements) {
        _layer_owner = owner;
        for (ControlDetails detail : requirements) {
            switch (detail.getControl()) {
                // A RADIUS request with no value starts at Layer.doGetMinLength() instead of the
                // field default of 1. Unsharpen's request is such a case.
                case RADIUS -> radius = detail.getValue() != null ? detail.getValue() : Layer.doGetMinLength();
                case MIN_MAX -> {
                    int low = detail.getMin() != null ? detail.getMin() : Controls.MIN_MAX.getMin();
                    int high = detail.getMax() != null ? detail.getMax() : Controls.MIN_MAX.getMax();
                    min = Functions.doClamp(1, low, high - 1);
                    max = detail.getValue() != null ? detail.getValue() : Controls.MIN_MAX.getCurrent();
                }
                case COUNT -> count = detail.getValue() != null ? detail.getValue() : 50;
                case FOREGROUND_COLORS -> fgFixed = false;
                case FONT_SIZE -> size = 24;
                // Takes whichever font the local graphics environment lists first, so the starting
                // font can differ between machines.
                case FONT -> fontName = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()[0].getFontName();
                // Requested controls not listed here keep their field defaults.
                default -> { }
            }
        }
    }


    @Override
    public int doGetDrawCount() {
        return count;
    }

    @Override
    public void doSetCount(int value) {
        count = value;
    }

    @Override
    public boolean doGetFill() {
        return fill;
    }

    @Override
    public void doSetFill(boolean value) {
        fill = value;
    }

    @Override
    public boolean doGetSizeVariant() {
        return sizeVariant;
    }

    @Override
    public void doSetSizeVariant(boolean value) {
        sizeVariant = value;
    }

    @Override
    public int doGetStrokeDash() {
        return dash;
    }

    @Override
    public void doSetStrokeDash(int value) {
        dash = value;
    }

    @Override
    public int doGetStrokeThickness() {
        return thickness;
    }

    @Override
    public void doSetStrokeThickness(int value) {
        thickness = value;
    }

    @Override
    public boolean doRotation() {
        // Rotation counts as active for any non-zero angle, including negative angles and
        // multiples of 360.
        return rotate != 0;
    }

    @Override
    public void doSetRotationInDegrees(int value) {
        rotate = value;
    }

    @Override
    public void doSetRotationOrientation(boolean center) {
        rotationOrientationCenter = center;
    }

    @Override
    public boolean doGetRotationOrientation() {
        return rotationOrientationCenter;
    }

    @Override
    public int doGetSize() {
        return size;
    }

    @Override
    public void doSetSize(int value) {
        size = value;
    }

    @Override
    public int doGetRotationInDegrees() {
        return rotate;
    }

    @Override
    public float doGetRotationInRadians() {
        return Functions.doDegreesToRadians(rotate);
    }

    @Override
    public boolean doHasRandomizer() {
        return true;
    }

    @Override
    public void doSetRandomizer(int value) {
        randomizer = value;
    }

    /**
     * Behaves the same as doSetRandomizer here, since this class has no listeners to skip.
     */
    @Override
    public void doSetRandomizerSilent(int value) {
        randomizer = value;
    }

    @Override
    public int doGetRandomizer() {
        return randomizer;
    }

    @Override
    public int doGetWidth() {
        return width;
    }

    @Override
    public int doGetHeight() {
        return height;
    }

    @Override
    public void doSetWidth(int value) {
        width = value;
    }

    @Override
    public void doSetHeight(int value) {
        height = value;
    }

    @Override
    public int doGetHorizontal() {
        return horizontalRadius;
    }

    @Override
    public void doSetHorizontal(int value) {
        horizontalRadius = value;
    }

    @Override
    public int doGetVertical() {
        return verticalRadius;
    }

    @Override
    public void doSetVertical(int value) {
        verticalRadius = value;
    }

    @Override
    public int doGetIteration() {
        return iterations;
    }

    @Override
    public void setIteration(int value) {
        iterations = value;
    }

    @Override
    public int doGetRadius() {
        return radius;
    }

    @Override
    public void doSetRadius(int value) {
        radius = value;
    }

    @Override
    public int doGetRadiusVariant() {
        return radiusVariant;
    }

    @Override
    public void doSetRadiusVariant(int value) {
        radiusVariant = value;
    }

    @Override
    public int doGetAmount() {
        return amount;
    }

    @Override
    public void doSetAmount(int value) {
        amount = value;
    }

    @Override
    public int doGetBrightness() {
        return brightness;
    }

    @Override
    public void doSetBrightness(int value) {
        brightness = value;
    }

    @Override
    public int doGetShift() {
        return shift;
    }

    @Override
    public void doSetShift(int value) {
        shift = value;
    }

    @Override
    public int doGetAngle() {
        return angle;
    }

    @Override
    public float doGetAngleInRadians() {
        return Functions.doDegreesToRadians(angle);
    }

    @Override
    public void doSetAngle(int value) {
        angle = value;
    }

    @Override
    public void doSetDistance(int value) {
        distance = value;
    }

    @Override
    public int doGetDistance() {
        return distance;
    }

    @Override
    public void doSetZoom(int value) {
        zoom = value;
    }

    @Override
    public int doGetZoom() {
        return zoom;
    }

    @Override
    public float doGetZoomInRadians() {
        return Functions.doDegreesToRadians(zoom);
    }

    @Override
    public int doGetThreshold() {
        return threshold;
    }

    @Override
    public void doSetThreshold(int value) {
        threshold = value;
    }

    @Override
    public int doGetRefraction() {
        return refraction;
    }

    @Override
    public void doSetRefraction(int value) {
        refraction = value;
    }

    @Override
    public int doGetSpokes() {
        return spokes;
    }

    @Override
    public void doSetSpokes(int value) {
        spokes = value;
    }

    @Override
    public int doGetFlair() {
        return flair;
    }

    @Override
    public void doSetFlair(int value) {
        flair = value;
    }

    @Override
    public int doGetMin() {
        return min;
    }

    @Override
    public void doSetMin(int value) {
        min = value;
    }

    @Override
    public int doGetMax() {
        return max;
    }

    @Override
    public void doSetMax(int value) {
        max = value;
    }

    @Override
    public boolean doIsSaw() {
        return saw;
    }

    @Override
    public void doSetSaw(boolean value) {
        saw = value;
    }

    @Override
    public String doGetText() {
        return text;
    }

    @Override
    public void doSetText(String value) {
        text = value;
    }

    @Override
    public boolean doGetBold() {
        return bold;
    }

    @Override
    public void doSetBold(boolean value) {
        bold = value;
    }

    @Override
    public boolean doGetItalic() {
        return italic;
    }

    @Override
    public void doSetItalic(boolean value) {
        italic = value;
    }

    @Override
    public Font doGetFont() {
        // Builds a PLAIN font at size 1 from the name alone. The bold, italic and size fields are
        // not applied here.
        return new Font(fontName, Font.PLAIN, 1);
    }

    @Override
    public void doSetFont(String font_name) {
        fontName = font_name;
    }




    /**
     * Stays null until doRenderStart runs, and is replaced on each later call to it.
     */
    private Random color_randomizer = null;

    /**
     * nextInt(255) yields 0 to 254. The value is then lowered by the shortfall of limit from 255
     * and floored at 0. For example, with limit 200 a draw of 100 gives 45 and a draw of 30 gives
     * 0. With limit 255 the draw is returned unchanged, so 255 itself never comes out.
     */
    private int doGetRandomColorField(int limit) {
        int color_value = color_randomizer.nextInt(255);
        color_value = color_value - (255 - limit);
        if (color_value < 0) {
            color_value = 0;
        }
        return(color_value);
    }

    @Override
    public Random doGetColorRandomizer() {
        // Callers that draw from this shared generator advance the same sequence the colour
        // methods use, which changes which colours those methods produce next.
        return(color_randomizer);
    }

    @Override
    public double doGetRandomColorDouble() {
        return(color_randomizer.nextDouble());
    }

    @Override
    public void doRenderStart() {
        // A fresh generator seeded from the randomizer makes every render reproduce the same
        // colours. The first boolean is drawn and discarded, so all later calls start from the
        // sequence's second value.
        color_randomizer = new Random(doGetRandomizer());
        color_randomizer.nextBoolean();
    }

    @Override
    public Color doGetRandomColorClass() {
        // Three draws in the order red, green, blue, each capped by its foreground channel.
        // Changing the order or the number of draws changes every colour that follows for a given
        // seed.
        int red_value = doGetRandomColorField(fgRed);
        int green_value = doGetRandomColorField(fgGreen);
        int blue_value = doGetRandomColorField(fgBlue);

        return(new Color(red_value, green_value, blue_value));
    }

    @Override
    public Color doGetRandomMonochromeColor() {
        // A single draw becomes a grey level, and each channel is then lowered by its foreground
        // shortfall and floored at 0. For example, a draw of 200 with foreground (255, 128, 0)
        // gives (200, 73, 0).
        int color = doGetRandomColorField(255);

        int red_value = color - (255 - fgRed);;
        int green_value = color - (255 - fgGreen);;
        int blue_value = color - (255 - fgBlue);;

        if (red_value < 0) {
            red_value = 0;
        }
        if (green_value < 0) {
            green_value = 0;
        }
        if (blue_value < 0) {
            blue_value = 0;
        }
        return(new Color(red_value, green_value, blue_value));
    }

    @Override
    public Color doGetFixedColor() {
        return(new Color(fgRed, fgGreen, fgBlue));
    }

    @Override
    public boolean doIsFgFixed() {
        // Delegates to doIsFixedColor, so both methods always report the same flag.
        return(doIsFixedColor());
    }

    @Override
    public void doSetFgFixed(boolean value) {
        fgFixed = value;
    }

    @Override
    public boolean doIsFixedColor() {
        return(fgFixed);
    }

    @Override
    public Color doGetBackgroundColor() {
        return(new Color(bgRed, bgGreen, bgBlue));
    }

    @Override
    public Color doGetForgroundColor() {
        return(new Color(fgRed, fgGreen, fgBlue));
    }

    @Override
    public int doGetFgRed() {
        return fgRed;
    }

    @Override
    public int doGetFgGreen() {
        return fgGreen;
    }

    @Override
    public int doGetFgBlue() {
        return fgBlue;
    }

    @Override
    public void doSetFgRed(int value) {
        fgRed = value;
    }

    @Override
    public void doSetFgGreen(int value) {
        fgGreen = value;
    }

    @Override
    public void doSetFgBlue(int value) {
        fgBlue = value;
    }

    @Override
    public int doGetBgRed() {
        return bgRed;
    }

    @Override
    public int doGetBgGreen() {
        return bgGreen;
    }

    @Override
    public int doGetBgBlue() {
        return bgBlue;
    }

    @Override
    public void doSetBgRed(int value) {
        bgRed = value;
    }

    @Override
    public void doSetBgGreen(int value) {
        bgGreen = value;
    }

    @Override
    public void doSetBgBlue(int value) {
        bgBlue = value;
    }

    @Override
    public SeamlessOrientation doGetOrientationBlend() {
        // A null orientation, which doSetOrientationBlend accepts, is reported as HORIZONTAL.
        return(orientation == null ? SeamlessOrientation.HORIZONTAL : orientation);
    }

    @Override
    public void doSetOrientationBlend(SeamlessOrientation value) {
        orientation = value;
    }

    @Override
    public Composite doGetCompositeBlend() {
        // Falls back to AlphaComposite.Src when no composite is selected or the selected one
        // yields no Composite.
        Composite blend = composite == null ? null : composite.doGetComposite();
        if (blend == null) {
            blend = AlphaComposite.Src;
        }
        return(blend);
    }

    @Override
    public void doSetCompositeSelected(int value) {
        composite = CompositeList.getByIndex(value);
    }

    @Override
    public void doSetCompositeSelected(CompositeList value) {
        composite = value;
    }

    @Override
    public int doGetCompositeSelected() {
        // A null selection reports NORMAL's index, not the ADD default.
        return(composite == null ? CompositeList.NORMAL.getIndex() : composite.getIndex());
    }

    @Override
    public int doGetOffsetX() {
        return offsetX;
    }

    @Override
    public void doSetOffsetX(int value) {
        offsetX = value;
    }

    @Override
    public int doGetOffsetY() {
        return offsetY;
    }

    @Override
    public void doSetOffsetY(int value) {
        offsetY = value;
    }

    @Override
    public com.syvofen.tools.graphics.instex.store.v1.Layer doSaveToStore_V1() {
        // Copies every setting field; only the runtime colour generator is left out.
        com.syvofen.tools.graphics.instex.store.v1.Layer layer = new com.syvofen.tools.graphics.instex.store.v1.Layer();

        layer.type = _layer_owner.doGetToolName();
        layer.randomizer = randomizer;
        layer.count = count;
        layer.width = width;
        layer.height = height;
        layer.size = size;
        layer.min = min;
        layer.max = max;
        layer.thickness = thickness;
        layer.dash = dash;
        layer.rotate = rotate;
        layer.vradius = verticalRadius;
        layer.hradius = horizontalRadius;
        layer.iterations = iterations;
        layer.radius = radius;
        layer.amount = amount;
        layer.brightness = brightness;
        layer.shift = shift;
        layer.angle = angle;
        layer.distance = distance;
        layer.zoom = zoom;
        layer.threshold = threshold;
        layer.refraction = refraction;
        layer.spokes = spokes;
        layer.fgfixed = fgFixed;
        layer.fgred = fgRed;
        layer.fggreen = fgGreen;
        layer.fgblue = fgBlue;
        layer.bgred = bgRed;
        layer.bggreen = bgGreen;
        layer.bgblue = bgBlue;
        layer.fill = fill;
        layer.saw = saw;
        layer.bold = bold;
        layer.italic = italic;
        layer.font = fontName;
        layer.text = text;

        // The composite and orientation are stored by enum constant name, with null written as
        // NORMAL and HORIZONTAL.
        layer.filter = composite == null ? CompositeList.NORMAL.name() : composite.name();
        layer.flair = flair;
        layer.sizevariant = sizeVariant;
        layer.orientation = orientation == null ? SeamlessOrientation.HORIZONTAL.name() : orientation.name();;
        layer.rotcenter = rotationOrientationCenter;
        layer.radiusvariant = radiusVariant;;

        layer.offsetx = offsetX;
        layer.offsety = offsetY;

        layer.displayName = _layer_owner.doGetCustomDisplayName();

        return(layer);
    }

    /**
     * Each null field in the store leaves the current value in place, so a partial store keeps the
     * constructor defaults for whatever it lacks. The stored type is not read back.
     */
    @Override
    public void doLoadFromStore_V1(com.syvofen.tools.graphics.instex.store.v1.Layer layer) {
        if (layer.randomizer != null) {
            randomizer = layer.randomizer;
        }
        if (layer.count != null) {
            count = layer.count;
        }
        if (layer.width != null) {
            width = layer.width;
        }
        if (layer.height != null) {
            height = layer.height;
        }
        if (layer.size != null) {
            size = layer.size;
        }
        if (layer.min != null) {
            min = layer.min;
        }
        if (layer.max != null) {
            max = layer.max;
        }
        if (layer.thickness != null) {
            thickness = layer.thickness;
        }
        if (layer.dash != null) {
            dash = layer.dash;
        }
        if (layer.rotate != null) {
            rotate = layer.rotate;
        }
        if (layer.vradius != null) {
            verticalRadius = layer.vradius;
        }
        if (layer.hradius != null) {
            horizontalRadius = layer.hradius;
        }
        if (layer.iterations != null) {
            iterations = layer.iterations;
        }
        if (layer.radius != null) {
            radius = layer.radius;
        }
        if (layer.amount != null) {
            amount = layer.amount;
        }
        if (layer.brightness != null) {
            brightness = layer.brightness;
        }
        if (layer.shift != null) {
            shift = layer.shift;
        }
        if (layer.angle != null) {
            angle = layer.angle;
        }
        if (layer.distance != null) {
            distance = layer.distance;
        }
        if (layer.zoom != null) {
            zoom = layer.zoom;
        }
        if (layer.threshold != null) {
            threshold = layer.threshold;
        }
        if (layer.refraction != null) {
            refraction = layer.refraction;
        }
        if (layer.spokes != null) {
            spokes = layer.spokes;
        }
        if (layer.fgfixed != null) {
            fgFixed = layer.fgfixed;
        }
        if (layer.fgred != null) {
            // Colour channels go through Functions.doBound before use, unlike the other numeric
            // fields, which are taken as stored.
            fgRed = Functions.doBound(layer.fgred.intValue());
        }
        if (layer.fggreen != null) {
            fgGreen = Functions.doBound(layer.fggreen.intValue());
        }
        if (layer.fgblue != null) {
            fgBlue = Functions.doBound(layer.fgblue.intValue());
        }
        if (layer.bgred != null) {
            bgRed = Functions.doBound(layer.bgred.intValue());
        }
        if (layer.bggreen != null) {
            bgGreen = Functions.doBound(layer.bggreen.intValue());
        }
        if (layer.bgblue != null) {
            bgBlue = Functions.doBound(layer.bgblue.intValue());
        }
        if (layer.fill != null) {
            fill = layer.fill;
        }
        if (layer.saw != null) {
            saw = layer.saw;
        }
        if (layer.bold != null) {
            bold = layer.bold;
        }
        if (layer.italic != null) {
            italic = layer.italic;
        }
        if (layer.font != null) {
            fontName = layer.font;
        }
        if (layer.text != null) {
            text = layer.text;
        }

        if (layer.filter != null) {
            try {
                // An unrecognised composite name falls back to NORMAL instead of failing the load.
                composite = CompositeList.valueOf(layer.filter);
            }
            catch (IllegalArgumentException ex) {
                composite = CompositeList.NORMAL;
            }
        }
        if (layer.flair != null) {
            flair = layer.flair;
        }
        if (layer.sizevariant != null) {
            sizeVariant = layer.sizevariant;
        }
        if (layer.orientation != null) {
            try {
                // An unrecognised orientation name falls back to HORIZONTAL.
                orientation = SeamlessOrientation.valueOf(layer.orientation);
            }
            catch (IllegalArgumentException ex) {
                orientation = SeamlessOrientation.HORIZONTAL;
            }
        }
        if (layer.rotcenter != null) {
            rotationOrientationCenter = layer.rotcenter;
        }
        if (layer.radiusvariant != null) {
            radiusVariant = layer.radiusvariant;
        }

        if (layer.offsetx != null) {
            offsetX = layer.offsetx;
        }
        if (layer.offsety != null) {
            offsetY = layer.offsety;
        }

        if (layer.displayName != null) {
            // The display name belongs to the owning layer, so it is pushed there instead of being
            // stored in this class.
            _layer_owner.setDisplayName(layer.displayName);
        }
    }
}
