/*
 * Applies a GlowFilter to the merge buffer in place. The cached filter is reconfigured from the
 * radius and amount controls on each render. Both settings persist as two ints, radius then
 * amount.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.GlowFilter;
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

/**
 * Filter layer built on GlowFilter, driven by the radius and amount controls.
 */
public class Glow extends Filter {
    public Glow() {
    }

    @Override
    public Layer newLayer() {
        return new Glow();
    }

    public String doGetToolName() {
        return "Glow";
    }

    /**
     * Created on the first render and reused after that.
     */
    GlowFilter blur = null;

    public void doRender(BufferedImage merge_buffer) {

        if (blur == null) {
            blur = new GlowFilter();
        }
        // Edge rule, radius and amount are set on every render, not only at creation. The amount
        // is divided by 20f, a float, so whole amounts keep their fraction: 30 gives 1.5, where
        // integer division would give 1.
        blur.doSetEdgeRule(BaseFilter.EdgeRule.OPPOSITE);
        blur.doSetRadius(getControls().doGetRadius());
        // Scaled down by 20 as Unsharpen scales its amount, so the default 10 gives 0.5.
        blur.doSetAmount(getControls().doGetAmount() / 20f);
        Graphics2D g = merge_buffer.createGraphics();
        // Filters the buffer and draws the result back over itself at the origin.
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }


    /**
     * Builds a new list on each call with the radius and amount controls.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.RADIUS));
        controls.add(new ControlDetails(Controls.AMOUNT));
        return controls;
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Reads radius, then amount, mirroring doSaveToStream; any version other than 1 throws
     * UnsupportedOperationException.
     */
    public Glow(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetRadius(ByteUtils.inInt(in));
                getControls().doSetAmount(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * Writes the two raw control ints; the division by 20 happens only at render time.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetRadius());
        ByteUtils.outInt(out, getControls().doGetAmount());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

}
