/*
 * Fills the layer with four triangles that share the layer center as their apex and each take one
 * side of the layer as base. Each triangle is painted with its own linear gradient running from
 * the center outward. doPreDrawInit caches the center and the four corners, and doGetDrawCount
 * asks for four passes. doGetShape and doGetPaint both switch on the current iteration to pick the
 * same side, so their case numbering must stay in step. Flair, labeled Size, sets through
 * doCalculateFlair how far each gradient reaches toward its side. Saved data follows one fixed
 * order in the stream constructor and doSaveToStream.
 */
package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a square gradient image generator, drawn as four triangles meeting at the center.
 * 
 */
public class GradientSquare extends Gradient
{
    public GradientSquare()
    {
    }

    @Override
    protected boolean doGetFill()
    {
        return true;
    }

    @Override
    protected Stroke doGetBrushStroke()
    {
        return null;
    }

    protected boolean doMakeSeamless()
    {
        return false;
    }

    @Override
    protected Shape doTransform(Shape currentShape)
    {
        return currentShape;
    }

    /**
     * Set only in doPreDrawInit from the layer width and height. doGetShape and doGetPaint
     * dereference these fields, so they must not run before it.
     */
    Point2D.Float center;
    Point2D.Float topLeft;
    Point2D.Float topRight;
    Point2D.Float bottomRight;
    Point2D.Float bottomLeft;

    @Override
    protected void doPreDrawInit()
    {
        super.doPreDrawInit();
        // The center keeps fractional halves, for example 200.5 for width 401, and the gradient
        // uses it as its start point.
        center = new Point2D.Float(doGetWidth() / 2.0f, doGetHeight() / 2.0f);
        topLeft = new Point2D.Float(0, 0);
        topRight = new Point2D.Float(doGetWidth(), 0);
        bottomRight = new Point2D.Float(doGetWidth(), doGetHeight());
        bottomLeft = new Point2D.Float(0, doGetHeight());
    }

    @Override
    protected int doGetDrawCount()
    {
        return 4;
    }

    /**
     * Returns the coordinate on one axis that lies flair percent of the way from center to end.
     * When end is beyond center, center is added back. Otherwise center is subtracted and abs
     * flips the sign, which gives center minus that distance. With width 400 and flair 80, left
     * end 0 gives |160 - 200| = 40, and right end 400 gives 160 + 200 = 360. Flair 100 lands
     * exactly on the edge.
     */
    private float doCalculateFlair(double center, double end)
    {
        boolean addBack = center < end;
        float dif = (float)Math.abs(center - end);
        float percent = getControls().doGetFlair() / 100.0f;
        float shiftBack = (float)(addBack ? center : (-1.0 * center));

        float result = Math.abs(dif * percent + shiftBack);
        // Flair 0 makes dif * percent zero, so the result equals the center itself.
        if (result == (float)center)
        {
            // The gradient end must differ from its start, so step one float toward the edge.
            result = Math.nextAfter((float)center, end);
        }
        return result;
    }

    @Override
    protected Paint doGetPaint()
    {
        Point2D end;

        // Left and top measure toward topLeft (coordinate 0), and right and bottom toward
        // bottomRight (width or height). These sides match the triangle doGetShape picks for the
        // same iteration. The other coordinate stays at the center, so each gradient runs straight
        // out toward its side.
        switch (doGetDrawIteration())
        {
            case 1: // left
            {
                end = new Point2D.Float(doCalculateFlair(center.getX(), topLeft.getX()), (float)center.getY());
                break;
            }
            case 2: // top
            {
                end = new Point2D.Float((float)center.getX(), doCalculateFlair(center.getY(), topLeft.getY()));
                break;
            }
            case 3: // right
            {
                end = new Point2D.Float(doCalculateFlair(center.getX(), bottomRight.getX()), (float)center.getY());
                break;
            }
            default: // bottom
            {
                end = new Point2D.Float((float)center.getX(), doCalculateFlair(center.getY(), bottomRight.getY()));
                break;
            }
        }

        System.out.println("side: " + doGetDrawIteration() + " start=" + center + " end=" + end);

        // Past the end point, LinearGradientPaint's default no-cycle mode repeats the end color
        // over the rest of the triangle.
        return new LinearGradientPaint(center, end, getGradientShift(), getGradientColorMapping());
    }

    @Override
    protected Shape doGetShape()
    {
        Point2D p1, p2;

        // Corner pairs go clockwise around the layer, so the four triangles tile the full
        // rectangle without gaps.
        switch (doGetDrawIteration())
        {
            case 1: // left
            {
                p1 = bottomLeft;
                p2 = topLeft;
                break;
            }
            case 2: // top
            {
                p1 = topLeft;
                p2 = topRight;
                break;
            }
            case 3: // right
            {
                p1 = topRight;
                p2 = bottomRight;
                break;
            }
            default: // bottom
            {
                p1 = bottomRight;
                p2 = bottomLeft;
                break;
            }
        }

        // Polygon stores ints, so a center of 200.5 becomes 200 for the apex.
        Polygon poly = new Polygon();
        poly.addPoint((int)center.getX(), (int)center.getY());
        poly.addPoint((int)p1.getX(), (int)p1.getY());
        poly.addPoint((int)p2.getX(), (int)p2.getY());

        return poly;
    }

    @Override
    public Layer newLayer()
    {
        return new GradientSquare();
    }

    @Override
    public String doGetToolName()
    {
        return "Square Gradient";
    }

    @Override
    protected List<ControlDetails> doGetControlRequirements()
    {
        List<ControlDetails> list = new ArrayList<>();

        list.add(new ControlDetails(Controls.SHIFT).setLabel("Gradient Shift").setTooltip(
            "Inverted: 0 = maximum shift, 100 = no shift"));
        // Flair is relabeled Size here because doCalculateFlair uses it as the gradient length, as
        // a percentage of the center-to-edge distance.
        list.add(new ControlDetails(Controls.FLAIR, 0, 100, 80).setLabel("Size"));
        list.add(new ControlDetails(Controls.BRIGHTNESS).setTooltip(
            "Inverted: 0 = bright midpoint, 100 = dark midpoint"));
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
        // Flair 100 makes every gradient end exactly on its side of the layer.
        controls.doSetFlair(100);
        controls.doSetBrightness(100);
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
     * Reads ten ints and one boolean in the order doSaveToStream writes them. Unlike the radial
     * layout, there is no radius field, so the two formats are not interchangeable. Versions other
     * than 1 throw UnsupportedOperationException.
     */
    public GradientSquare(int version, InputStream in) throws IOException
    {
        switch (version)
        {
            case 1:
            {
                this.getControls().doSetShift(ByteUtils.inInt(in));
                this.getControls().doSetFlair(ByteUtils.inInt(in));
                this.getControls().doSetBrightness(ByteUtils.inInt(in));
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
     * Writes the version 1 layout. Changing its order or fields requires a matching reader case
     * and a new CURRENT_FILE_VERSION.
     */
    @Override
    public void doSaveToStream(OutputStream out) throws IOException
    {
        ByteUtils.outInt(out, this.getControls().doGetShift());
        ByteUtils.outInt(out, this.getControls().doGetFlair());
        ByteUtils.outInt(out, this.getControls().doGetBrightness());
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
