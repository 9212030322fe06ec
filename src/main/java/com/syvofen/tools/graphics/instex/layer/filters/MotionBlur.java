/*
 * Applies a straight-line motion blur to the merge buffer in place, steered by the angle and
 * distance controls. The StraightMotionBlurFilter is built once and reconfigured on every render
 * with the WRAP edge rule. Angle and distance persist as two ints in that order.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.Functions;
import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.StraightMotionBlurFilter;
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

public class MotionBlur extends Filter {
    public MotionBlur() {
    }
    @Override
    public Layer newLayer() {
        return new MotionBlur();
    }

    public String doGetToolName() {
        return "Motion Blur";
    }

    /**
     * Null until the first doRender.
     */
    StraightMotionBlurFilter blur = null;

    public void doRender(BufferedImage merge_buffer) {

        if (blur == null) {
            blur = new StraightMotionBlurFilter();
        }
        // Edge rule, angle and distance are reapplied on every render, so the reused filter always
        // reflects the current controls.
        blur.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
        // The control's angle goes through Functions.doDegreesToRadians before reaching the
        // filter, while the saved value is the control's own unconverted int.
        blur.doSetAngle(Functions.doDegreesToRadians(getControls().doGetAngle()));
        blur.doSetDistance(getControls().doGetDistance());
        Graphics2D g = merge_buffer.createGraphics();
        // Filters the buffer and draws the result back over itself at the origin.
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }


    /**
     * Builds a new list on each call with the angle and distance controls.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.ANGLE));
        controls.add(new ControlDetails(Controls.DISTANCE));
        return controls;
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Reads angle, then distance, in the order doSaveToStream writes them; any version other than
     * 1 throws UnsupportedOperationException.
     */
    public MotionBlur(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetAngle(ByteUtils.inInt(in));
                getControls().doSetDistance(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetAngle());
        ByteUtils.outInt(out, getControls().doGetDistance());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

}
