/*
 * Applies a sphere distortion to the merge buffer in place. The centre is fixed at 0.5 on both
 * axes, and only the radius and refraction come from the controls. The SphereTransformFilter is
 * made lazily and fully reconfigured on each render. Refraction and radius persist as two ints, in
 * that order.
 */
package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.distortion.SphereTransformFilter;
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

public class Sphere extends Filter {
    public static final int _rafraction_limit = 50;

    public Sphere() {
    }

    public String doGetToolName() {
        return "Sphere";
    }

    public Layer newLayer() {
        return new Sphere();
    }

    /**
     * Null until the first doRender; reused afterwards.
     */
    SphereTransformFilter sphere = null;

    public void doRender(BufferedImage merge_buffer) {
        if (sphere == null) {
            sphere = new SphereTransformFilter();
        }
        // The edge rule and centre are constants, but they are reset on every render along with
        // the control-driven radius and refraction.
        sphere.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
        sphere.doSetXCenter(0.5f);
        sphere.doSetYCenter(0.5f);
        sphere.doSetRadius(getControls().doGetRadius());
        sphere.doSetRefraction(getControls().doGetRefraction());
        Graphics2D g = merge_buffer.createGraphics();
        // Filters the buffer and draws the result back over itself at the origin.
        g.drawImage(merge_buffer, sphere, 0, 0);
        g.dispose();


    }

    /**
     * Builds a new list on each call with refraction and radius.
     */
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.REFRACTION));
        controls.add(new ControlDetails(Controls.RADIUS));
        return controls;
    }

    private static final int CURRENT_FILE_VERSION = 1;

    /**
     * Reads refraction first, then radius, matching doSaveToStream; any version other than 1
     * throws UnsupportedOperationException.
     */
    public Sphere(int version, InputStream in) throws IOException {
        switch (version) {
            case 1 :
                getControls().doSetRefraction(ByteUtils.inInt(in));
                getControls().doSetRadius(ByteUtils.inInt(in));
                break;
            default :
                throw new UnsupportedOperationException("Version not supported:" + version);
        }

    }

    /**
     * Writes refraction, then radius, as raw control ints.
     */
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetRefraction());
        ByteUtils.outInt(out, getControls().doGetRadius());
    }

    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }
}
