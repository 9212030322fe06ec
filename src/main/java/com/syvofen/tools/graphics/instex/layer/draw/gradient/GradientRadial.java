/*
 * Paints a filled circle centered in the layer with a radial gradient, in a single draw pass.
 * doPreDrawInit caches the center and a diameter taken from the radius control. doGetShape and
 * doGetPaint then read those cached values, so they rely on that init having run for the current
 * size. The flair control scales how far the gradient spreads relative to the circle, while shift
 * and colors come from the Gradient base. The stream constructor and doSaveToStream share one
 * fixed field order for version 1.
 */
package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a radial gradient image generator.
 * 
 */
public class GradientRadial extends Gradient
{
    public GradientRadial()
    {

    }

    private int max = 256;

    /**
     * Center in whole pixels from integer halving; a 401-wide layer gives 200.
     */
    private int centerX, centerY;
    /**
     * Holds twice the radius control, so it is the circle's diameter; doGetShape uses it as the
     * ellipse width and height.
     */
    private float radius;

    @Override
    protected boolean doGetFill()
    {
        return true;
    }

    @Override
    protected Shape doTransform(Shape currentShape)
    {
        return currentShape;
    }

    @Override
    protected Stroke doGetBrushStroke()
    {
        return null;
    }

    @Override
    protected void doPreDrawInit()
    {
        super.doPreDrawInit();
        centerX = doGetWidth() / 2;
        centerY = doGetHeight() / 2;
        // Doubling here lets doGetShape's bounding box, offset by half of it, span exactly the
        // control radius on each side of the center; radius 100 gives a 200-wide circle.
        radius = this.getControls().doGetRadius() * 2.0F;
    }

    /**
     * The gradient radius is the diameter times the flair percent, so flair 50 reaches the circle
     * edge. Radius 100 with flair 30 gives 200 * 0.3 = 60 pixels, and past that
     * RadialGradientPaint's default no-cycle mode repeats the end color.
     */
    @Override
    protected Paint doGetPaint()
    {
        // The paint rejects a zero radius, so flair 0 keeps the smallest step above it.
        return new RadialGradientPaint(new Point2D.Double(centerX, centerY),
            Math.max(radius * (getControls().doGetFlair() / 100.0F), Math.ulp(radius)), getGradientShift(), getGradientColorMapping());
    }

    @Override
    protected Shape doGetShape()
    {
        // Float coordinates keep the half-diameter offset exact, so an odd diameter still centers
        // the circle on the cached center.
        return new Ellipse2D.Float(centerX - radius / 2.0F, centerY - radius / 2.0F, radius, radius);
    }

    @Override
    public Layer newLayer()
    {
        return new GradientRadial();
    }

    @Override
    public String doGetToolName()
    {
        return "Radial Gradient";
    }

    @Override
    protected int doGetDrawCount()
    {
        return 1;
    }

    @Override
    protected List<ControlDetails> doGetControlRequirements()
    {
        List<ControlDetails> list = new ArrayList<>();

        list.add(new ControlDetails(Controls.SHIFT).setLabel("Gradient Shift").setTooltip(
            "Inverted: 0 = maximum shift, 100 = no shift"));
        list.add(new ControlDetails(Controls.FLAIR));
        list.add(new ControlDetails(Controls.BRIGHTNESS).setTooltip(
            "Inverted: 0 = bright midpoint, 100 = dark midpoint"));
        // The radius control gets the layer height and half of it as extra arguments, tying its
        // scale to the layer size.
        list.add(new ControlDetails(Controls.RADIUS, 1, doGetHeight(), doGetHeight() / 2));
        list.add(new ControlDetails(Controls.FOREGROUND_COLORS));
        list.add(new ControlDetails(Controls.BACKGROUND_COLORS));
        list.add(new ControlDetails(Controls.COMPOSITES));

        return list;
    }

    @Override
    protected void doTweakControls(LayerControlsInterface controls)
    {
        controls.doSetWidth(doGetWidth() / 2);
        controls.doSetHeight(doGetHeight() / 2);
        controls.doSetShift(30);
        controls.doSetFlair(30);
        controls.doSetBrightness(100);
        // If the smallest image dimension is 300, radius becomes (int)(300 * .85) = 255, truncated
        // toward zero. The drawn circle is then 510 wide.
        controls.doSetRadius((int)(doGetMinImageDimention() * .85f));
    }

    /* ------------------------------------------------------ */
    /* ---------------------- Save / Load ------------------- */
    /* ------------------------------------------------------ */
    private static final int CURRENT_FILE_VERSION = 1;

    @Override
    public int doGetCurrentFileVersion()
    {
        return CURRENT_FILE_VERSION;
    }

    /**
     * Reads the controls in exactly the order doSaveToStream writes them: eleven ints, with one
     * boolean after foreground blue. A change to either method needs the same change in the other
     * and a new version case. Versions other than 1 throw UnsupportedOperationException before
     * anything is read.
     */
    public GradientRadial(int version, InputStream in) throws IOException
    {
        switch (version)
        {
            case 1:
            {
                this.getControls().doSetShift(ByteUtils.inInt(in));
                this.getControls().doSetFlair(ByteUtils.inInt(in));
                this.getControls().doSetBrightness(ByteUtils.inInt(in));
                this.getControls().doSetRadius(ByteUtils.inInt(in));
                this.getControls().doSetFgRed(ByteUtils.inInt(in));
                this.getControls().doSetFgGreen(ByteUtils.inInt(in));
                this.getControls().doSetFgBlue(ByteUtils.inInt(in));
                this.getControls().doSetFgFixed(ByteUtils.inBool(in));
                this.getControls().doSetBgRed(ByteUtils.inInt(in));
                this.getControls().doSetBgGreen(ByteUtils.inInt(in));
                this.getControls().doSetBgBlue(ByteUtils.inInt(in));
                this.getControls().doSetCompositeSelected(ByteUtils.inInt(in));
                break;
            }

            default:
                throw new UnsupportedOperationException("Version not supported:" + version);
        }
    }

    /**
     * Writes the version 1 layout only; the version number comes from doGetCurrentFileVersion and
     * is not written here.
     */
    @Override
    public void doSaveToStream(OutputStream out) throws IOException
    {
        ByteUtils.outInt(out, this.getControls().doGetShift());
        ByteUtils.outInt(out, this.getControls().doGetFlair());
        ByteUtils.outInt(out, this.getControls().doGetBrightness());
        ByteUtils.outInt(out, this.getControls().doGetRadius());
        ByteUtils.outInt(out, this.getControls().doGetFgRed());
        ByteUtils.outInt(out, this.getControls().doGetFgGreen());
        ByteUtils.outInt(out, this.getControls().doGetFgBlue());
        ByteUtils.outBool(out, this.getControls().doIsFgFixed());
        ByteUtils.outInt(out, this.getControls().doGetBgRed());
        ByteUtils.outInt(out, this.getControls().doGetBgGreen());
        ByteUtils.outInt(out, this.getControls().doGetBgBlue());
        ByteUtils.outInt(out, this.getControls().doGetCompositeSelected());
    }
}
