/*
 * A motion blur layer built on MotionBlurFilter, which takes zoom and rotation as well as angle
 * and distance. Like the other filter layers, it creates the filter on the first render and
 * reconfigures it from the controls each time. It then draws the result back over the merge
 * buffer. Four ints are saved: angle, distance, zoom percent and rotation in degrees.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.MotionBlurFilter;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SlowMotionBlur extends Filter {
    public SlowMotionBlur() {
    }

    @Override
    public Layer newLayer() {
        return new SlowMotionBlur();
    }

    public String doGetToolName() {
        return "Motion Blur (slow)";
    }

    /**
     * Null until the first doRender; reused afterwards.
     */
    MotionBlurFilter blur = null;

    public void doRender(BufferedImage merge_buffer) {

        if (blur == null) {
            blur = new MotionBlurFilter();
        }
        // The WRAP edge rule is reapplied on every render along with the four control values.
        blur.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
        // Angle and rotation are read through their radian getters. Distance goes to the filter
        // unchanged, and the zoom percent as a fraction (0-100 % gives 0-1).
        blur.doSetAngle(getControls().doGetAngleInRadians());
        blur.doSetDistance(getControls().doGetDistance());
        // Dividing by 100f keeps the result a float: zoom 25 gives 0.25, where integer division
        // would give 0.
        blur.doSetZoom(getControls().doGetZoom() / 100f);
        // Rotation is read in radians here, but it is saved and loaded in degrees through the
        // degree accessors.
        blur.doSetRotation(getControls().doGetRotationInRadians());
        Graphics2D g = merge_buffer.createGraphics();
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }


    /**
     * Builds a new list on each call with the four controls this filter uses.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.ANGLE));
        controls.add(new ControlDetails(Controls.DISTANCE));
        controls.add(new ControlDetails(Controls.ZOOM));
        controls.add(new ControlDetails(Controls.ROTATION));
        return controls;
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Reads the four ints in exactly the order doSaveToStream writes them; any version other than
     * 1 throws UnsupportedOperationException.
     */
    public SlowMotionBlur(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetAngle(ByteUtils.inInt(in));
                getControls().doSetDistance(ByteUtils.inInt(in));
                getControls().doSetZoom(ByteUtils.inInt(in));
                // Restored through the degree setter because doSaveToStream writes the degree
                // value.
                getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * The angle is written via doGetAngle, the int that doSetAngle reads back, not the radian
     * value used for rendering.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetAngle());
        ByteUtils.outInt(out, getControls().doGetDistance());
        ByteUtils.outInt(out, getControls().doGetZoom());
        ByteUtils.outInt(out, getControls().doGetRotationInDegrees());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

}
