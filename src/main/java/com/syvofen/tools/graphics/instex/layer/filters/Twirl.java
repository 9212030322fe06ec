/*
 * Twirls the merge buffer in place about a centre fixed at 0.5 on each axis, with the radius and
 * angle taken from the controls. The TwirlTransformFilter is made lazily and reconfigured with the
 * WRAP edge rule on every render. Radius, then angle, are saved as two ints.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.distortion.TwirlTransformFilter;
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

public class Twirl extends Filter {
    public String doGetToolName() {
        return "Twirl";
    }

    public Twirl() {
    }

    public Layer newLayer() {
        return new Twirl();
    }

    /**
     * Null until the first doRender; reused afterwards.
     */
    TwirlTransformFilter twirl = null;

    public void doRender(BufferedImage merge_buffer) {
        if (twirl == null) {
            twirl = new TwirlTransformFilter();
        }
        // The edge rule, centre and control values are all reapplied on each render, so nothing
        // depends on what the previous render set.
        twirl.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
        twirl.doSetXCenter(0.5f);
        twirl.doSetYCenter(0.5f);
        twirl.doSetRadius(getControls().doGetRadius());
        // The control's angle reaches the filter exactly as doGetAngle returns it.
        twirl.doSetAngle(getControls().doGetAngle());;
        Graphics2D g = merge_buffer.createGraphics();
        // Filters the buffer and draws the result back over itself at the origin.
        g.drawImage(merge_buffer, twirl, 0, 0);
        g.dispose();
    }

    /**
     * Builds a new list on each call with radius and angle.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.RADIUS));
        controls.add(new ControlDetails(Controls.ANGLE));
        return controls;
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Reads radius, then angle, in the order doSaveToStream writes them; any version other than 1
     * throws UnsupportedOperationException.
     */
    public Twirl(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetRadius(ByteUtils.inInt(in));
                getControls().doSetAngle(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * Writes radius, then angle, the two ints the version-1 constructor expects.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetRadius());
        ByteUtils.outInt(out, getControls().doGetAngle());
        
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }
}
