/*
 * A threshold blur layer that applies a ThresholdBlurFilter to the merge buffer in place. The
 * filter takes its horizontal radius, vertical radius and threshold from the controls. The layer
 * also overrides doTweakControls to set both radii to 5 on the controls it is given. The settings
 * persist as three ints: horizontal, vertical, threshold.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.ThresholdBlurFilter;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Soften extends Filter {
    public Soften() {
    }

    @Override
    public Layer newLayer() {
        return new Soften();
    }

    public String doGetToolName() {
        return "Threshold Blur";
    }

    /**
     * Null until the first doRender; reused afterwards.
     */
    ThresholdBlurFilter blur = null;

    public void doRender(BufferedImage merge_buffer) {

        if (blur == null) {
            blur = new ThresholdBlurFilter();
        }
        // The edge rule and all three control values are pushed to the reused filter on every
        // render.
        blur.doSetEdgeRule(BaseFilter.EdgeRule.OPPOSITE);
        blur.doSetHorizontalRadius(getControls().doGetHorizontal());
        blur.doSetVerticalRadius(getControls().doGetVertical());
        blur.doSetThreshold(getControls().doGetThreshold());
        Graphics2D g = merge_buffer.createGraphics();
        // Filters the buffer and draws the result back over itself at the origin.
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }


    /**
     * Builds a new list on each call with horizontal, vertical and threshold.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.HORIZONTAL));
        controls.add(new ControlDetails(Controls.VERTICAL));
        controls.add(new ControlDetails(Controls.THRESHOLD));
        return controls;
    }

    /**
     * Sets both radii to 5 on the given controls object and leaves the threshold as it was.
     */
    protected void doTweakControls(LayerControlsInterface controls) {
        controls.doSetVertical(5);
        controls.doSetHorizontal(5);
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Reads horizontal first, unlike BoxBlur's vertical-first layout, so each reader must stay
     * paired with its own writer; any version other than 1 throws UnsupportedOperationException.
     */
    public Soften(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetHorizontal(ByteUtils.inInt(in));
                getControls().doSetVertical(ByteUtils.inInt(in));
                getControls().doSetThreshold(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * Writes horizontal, vertical, threshold, the order the version-1 constructor expects.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetHorizontal());
        ByteUtils.outInt(out, getControls().doGetVertical());
        ByteUtils.outInt(out, getControls().doGetThreshold());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

}
