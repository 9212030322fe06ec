/*
 * Builds the tree of available tools under a "Tools" root. There are four expanded categories, and
 * each child item holds an InstexLayerSelection row for one Layer. The static methods return new
 * Layer instances on every call, so each tree built this way gets its own layer objects. The order
 * of each array is the order of rows in its category.
 */
package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.layer.draw.Brick;
import com.syvofen.tools.graphics.instex.layer.draw.Burst;
import com.syvofen.tools.graphics.instex.layer.draw.Circles;
import com.syvofen.tools.graphics.instex.layer.draw.FBmNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.Lava;
import com.syvofen.tools.graphics.instex.layer.draw.Lines;
import com.syvofen.tools.graphics.instex.layer.draw.Noise;
import com.syvofen.tools.graphics.instex.layer.draw.PerlinNoise2d;
import com.syvofen.tools.graphics.instex.layer.draw.PerlinNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.PlasmaSine;
import com.syvofen.tools.graphics.instex.layer.draw.Rectangles;
import com.syvofen.tools.graphics.instex.layer.draw.SimplexNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.Strata;
import com.syvofen.tools.graphics.instex.layer.draw.Text;
import com.syvofen.tools.graphics.instex.layer.draw.ValueNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.Water;
import com.syvofen.tools.graphics.instex.layer.draw.WoodGrain;
import com.syvofen.tools.graphics.instex.layer.draw.WorleyNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.DrawMolecules;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.DrawOrbs;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.GradientLinear;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.GradientRadial;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.GradientSquare;
import com.syvofen.tools.graphics.instex.layer.filters.BoxBlur;
import com.syvofen.tools.graphics.instex.layer.filters.GaussianBlur;
import com.syvofen.tools.graphics.instex.layer.filters.Glow;
import com.syvofen.tools.graphics.instex.layer.filters.MotionBlur;
import com.syvofen.tools.graphics.instex.layer.filters.SlowMotionBlur;
import com.syvofen.tools.graphics.instex.layer.filters.Soften;
import com.syvofen.tools.graphics.instex.layer.filters.Sphere;
import com.syvofen.tools.graphics.instex.layer.filters.Twirl;
import com.syvofen.tools.graphics.instex.layer.filters.Unsharpen;

import javafx.scene.control.TreeItem;

public class InstexToolList extends TreeItem {
    /**
     * Five gradient-style layers, the two drawing layers included.
     */
    static Layer[] doGetGradientLayers() {
        return new Layer[] { new GradientRadial(), new GradientSquare(), new GradientLinear(), new DrawOrbs(), new DrawMolecules() };
    }

    /**
     * Eighteen generators: shapes, text and the various noise and pattern layers.
     */
    static Layer[] doGetImageLayers() {
        return new Layer[] {
                new Lines(), new Circles(), new Rectangles(), new Brick(), new Burst(),
                new Text(), new Noise(), new PerlinNoiseSeamless(), new PerlinNoise2d(),
                new SimplexNoiseSeamless(), new WorleyNoiseSeamless(), new FBmNoiseSeamless(),
                new ValueNoiseSeamless(), new Lava(), new Strata(), new WoodGrain(), new Water(),
                new PlasmaSine()
        };
    }

    static Layer[] doGetDistortionLayers() {
        return new Layer[] { new Twirl(), new Sphere() };
    }

    static Layer[] doGetFilterLayers() {
        return new Layer[] { new GaussianBlur(), new BoxBlur(), new MotionBlur(), new SlowMotionBlur(), new Glow(), new Soften(), new Unsharpen() };
    }

    /**
     * Each Layer is wrapped in a selection row, and the row itself becomes the TreeItem's value
     * rather than a name string.
     */
    private static TreeItem makeCategory(String name, Layer[] layers) {
        TreeItem root = new TreeItem(name);
        root.setExpanded(true);
        for (Layer layer : layers) {
            root.getChildren().add(new TreeItem(new InstexLayerSelection(layer)));
        }
        return root;
    }

    /**
     * The root and every category start expanded, so all 32 tools are visible without clicking.
     */
    public InstexToolList() {
        super("Tools");
        this.setExpanded(true);
        this.getChildren().addAll(
            makeCategory("Gradients", doGetGradientLayers()),
            makeCategory("Generate Image", doGetImageLayers()),
            makeCategory("Distortion", doGetDistortionLayers()),
            makeCategory("Filters", doGetFilterLayers())
        );
    }
}
