/*
 * Applies a GaussianFilter, sized by the radius control, to the merge buffer in place, and saves
 * that radius as its only setting. The filter is created lazily on first render and kept between
 * renders.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.GaussianFilter;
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

public class GaussianBlur extends Filter {
    public GaussianBlur() {
    }

    @Override
    public Layer newLayer() {
        return new GaussianBlur();
    }

    public String doGetToolName() {
        return "Gaussian Blur";
    }

    /**
     * Null until the first doRender.
     */
    GaussianFilter blur = null;

    public void doRender(BufferedImage merge_buffer) {

        // The OPPOSITE edge rule is set only when the filter is created and stays on the reused
        // instance; the radius is refreshed on every later render.
        if (blur == null) {
            blur = new GaussianFilter(getControls().doGetRadius());
            blur.doSetEdgeRule(BaseFilter.EdgeRule.OPPOSITE);
        } else {
            blur.doSetRadius(getControls().doGetRadius());
        }
        Graphics2D g = merge_buffer.createGraphics();
        // Filters the buffer and draws the result back over itself at the origin.
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }


    /**
     * Builds a new list on each call holding only the radius control.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.RADIUS));
        return controls;
    }

    //Version 1 is just an Int
    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * For version 1, reads one int into the radius control; any other version throws
     * UnsupportedOperationException.
     */
    public GaussianBlur(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetRadius(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * Writes the single int that the version-1 constructor reads back.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetRadius());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

}
