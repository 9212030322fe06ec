/*
 * Orb drawing that reuses DrawOrbs for circle placement and its version 2 save format. It changes
 * only the preset control values and the gradient's end colours, which come straight from the
 * foreground and background controls.
 */
package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

public class DrawMolecules extends DrawOrbs {

    public DrawMolecules() {
    }

    @Override
    public Layer newLayer() {
        return new DrawMolecules();
    }

    @Override
    public String doGetToolName() {
        return "New Molecules";
    }

    @Override
    protected Color[] getGradientColorMapping() {
        // The middle colour is picked by how far brightness sits from the control's maximum, so
        // the highest brightness gives scale 0.
        return new Color[]{getControls().doGetForgroundColor(), doGetGradientMap().getColorByScale(Math.abs(getControls()
                .doGetBrightness() - Controls.BRIGHTNESS.getMax())), getControls().doGetBackgroundColor()};
    }

    @Override
    protected void doTweakControls(LayerControlsInterface controls) {
        controls.doSetCount(20);
        // Shift 70 puts the middle gradient stop at fraction 0.3. The orb preset of 96 puts it at
        // 0.04.
        controls.doSetShift(70);
        controls.doSetFlair(40);
        controls.doSetBrightness(100);
        controls.doSetRadius(30);
        controls.doSetSizeVariant(true);
    }

    public DrawMolecules(int version, InputStream in) throws IOException {
        super(version, in);
    }
}
