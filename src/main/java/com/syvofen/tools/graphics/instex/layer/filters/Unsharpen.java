/*
 * Applies an unsharp-mask filter to the merged image of a layer stack and saves its settings to a
 * binary stream. doRender reads the radius, amount and threshold from the layer's controls on
 * every call, pushes them into one UnsharpFilter, and redraws the buffer through that filter in
 * place. doGetControlRequirements asks for exactly those three controls. The stream constructor
 * reads the three ints in the same order that doSaveToStream writes them.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.UnsharpFilter;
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

public class Unsharpen extends Filter {

    public Unsharpen() {}

    @Override
    public Layer newLayer() {
        return(new Unsharpen());
    }

    @Override
    public String doGetToolName() {
        return("Unsharpen");
    }

    /**
     * Created on the first render and reused after that. Because every setting is re-applied on
     * each render, control changes take effect without rebuilding the filter.
     */
    UnsharpFilter blur = null;

    @Override
    public void doRender(BufferedImage merge_buffer) {
        if (blur == null) {
            blur = new UnsharpFilter();
        }

        blur.doSetEdgeRule(BaseFilter.EdgeRule.OPPOSITE);
        blur.doSetRadius(getControls().doGetRadius());
        // The integer amount control is scaled down by 20, so the default amount of 10 gives the
        // filter a strength of 0.5f.
        blur.doSetAmount(getControls().doGetAmount() / 20f);
        blur.doSetThreshold(getControls().doGetThreshold());

        Graphics2D g = merge_buffer.createGraphics();
        // Draws the buffer onto itself through the filter, so the unsharpened result replaces the
        // original pixels.
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }


    @Override
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<>();

        // Each request uses the one-argument constructor, so it carries no value, min or max, and
        // the control object chooses the starting values.
        controls.add(new ControlDetails(Controls.RADIUS));
        controls.add(new ControlDetails(Controls.AMOUNT));
        controls.add(new ControlDetails(Controls.THRESHOLD));

        return(controls);
    }


    /******************************************************************************************************************
     * STREAM DATA
     *****************************************************************************************************************/
    private final static int CURRENT_FILE_VERSION = 1;

    /**
     * Only version 1 is readable: radius, amount and threshold, read as ints in that order. Any
     * other version throws UnsupportedOperationException before any control is set.
     */
    public Unsharpen(int version, InputStream in) throws IOException {
        switch (version) {
            case 1:
                getControls().doSetRadius(ByteUtils.inInt(in));
                getControls().doSetAmount(ByteUtils.inInt(in));
                getControls().doSetThreshold(ByteUtils.inInt(in));
                break;
            default:
                throw(new UnsupportedOperationException("Version not supported:" + version));
        }
    }

    @Override
    public void doSaveToStream(OutputStream out) throws IOException {
        // The write order must match the read order in the stream constructor, or the values would
        // load into the wrong controls.
        ByteUtils.outInt(out, getControls().doGetRadius());
        ByteUtils.outInt(out, getControls().doGetAmount());
        ByteUtils.outInt(out, getControls().doGetThreshold());
    }

    @Override
    public int doGetCurrentFileVersion() {
        return(CURRENT_FILE_VERSION);
    }

}
