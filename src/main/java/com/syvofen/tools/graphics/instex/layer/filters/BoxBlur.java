/*
 * A filter layer that blurs the merge buffer in place with a BoxBlurFilter. The filter's
 * horizontal radius, vertical radius and iteration count come from the layer's controls. The
 * filter object is built on the first render and only reconfigured on later ones, so control
 * changes take effect at the next render. The settings persist as three ints in the order
 * vertical, horizontal, iterations, and the stream constructor and doSaveToStream must keep that
 * order in step under file version 1.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BoxBlurFilter;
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

public class BoxBlur extends Filter {
    public BoxBlur() {
    }

    public String doGetToolName() {
        return "Box Blur";
    }

    /**
     * Null until the first doRender, which builds it; later renders reuse it.
     */
    BoxBlurFilter blur = null;

    public void doRender(BufferedImage merge_buffer) {
        // On the first call the constructor receives the current control values. Each later call
        // pushes them through the setters instead, so the filter always matches the controls at
        // render time.
        if (blur == null) {
            blur = new BoxBlurFilter(getControls().doGetHorizontal(),
                                     getControls().doGetVertical(),
                                     getControls().doGetIteration());
        } else {
            blur.doSetHorizontalRadius(getControls().doGetHorizontal());
            blur.doSetVerticalRadius(getControls().doGetVertical());
            blur.doSetIterations(getControls().doGetIteration());
        }
        Graphics2D g = merge_buffer.createGraphics();
        // The buffer is both source and destination: the filtered result is drawn back over it at
        // the origin.
        g.drawImage(merge_buffer, blur, 0, 0);
        g.dispose();
    }

    /**
     * Builds a new list on each call, naming the three controls this layer needs.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.VERTICAL));
        controls.add(new ControlDetails(Controls.HORIZONTAL));
        controls.add(new ControlDetails(Controls.ITERATIONS));
        return controls;
    }

    /**
     * Left empty, so the controls keep whatever values they already hold.
     */
    protected void doTweakControls(LayerControlsInterface controls) {
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Rebuilds a layer from a stream, reading the ints in the same order doSaveToStream writes
     * them; any version other than 1 throws UnsupportedOperationException.
     */
    public BoxBlur(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetVertical(ByteUtils.inInt(in));
                getControls().doSetHorizontal(ByteUtils.inInt(in));
                getControls().setIteration(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * Writes only the three settings as ints, with no version marker; the version comes from
     * doGetCurrentFileVersion.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetVertical());
        ByteUtils.outInt(out, getControls().doGetHorizontal());
        ByteUtils.outInt(out, getControls().doGetIteration());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

    public Layer newLayer() {
        return new BoxBlur();
    }

}
