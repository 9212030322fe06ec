package com.syvofen.tools.graphics.instex.layer.filters;

import com.syvofen.tools.graphics.instex.layer.Layer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

/**
 * Base for filter layers. It keeps one tiled work image that is reused across calls.
 */
public abstract class Filter extends Layer {

    private BufferedImage triple_image;

    /**
     * Builds the tiled image via doGetTripleImage() and applies the operation to it, so that the image can be
     * processed without seams showing up thru the lack of proper edges.
     *
     * @param image
     * @param image_op
     */
    protected void doGetSeemlessConvolveImage(BufferedImage image, BufferedImageOp image_op) {
        // Example: a 100x80 image gives a 300x240 tiled image drawn at (-100,-80), so its centre
        // tile lands exactly over the image.
        doGetTripleImage(image);
        Graphics2D g = image.createGraphics();
        g.drawImage(triple_image, image_op, -image.getWidth(), - image.getHeight());
        g.dispose();
    }

    /**
     * Makes a 3x tiled image (3x3 image tiles).
     *
     * @param image instance of base image to copy 9 times.
     * @return instance of tiled image
     */
    protected BufferedImage doGetTripleImage(BufferedImage image) {
        // The tiled image is reallocated only when its size is not exactly three times the source
        // in both directions.
        if (triple_image == null ||
            triple_image.getWidth() != image.getWidth() * 3 ||
            triple_image.getHeight() != image.getHeight() * 3) {
            triple_image = new BufferedImage(image.getWidth() * 3, image.getHeight() * 3, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g = triple_image.createGraphics();
        // Old pixels are cleared first. Switching to Src makes each tile replace what is beneath
        // it rather than blend with it.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0f));
        g.fillRect(0, 0, doGetWidth(), doGetHeight());
        g.setComposite(AlphaComposite.Src);

        int end = (image.getWidth() * 2);
        int end_y = (image.getHeight() * 2);
        // The <= bound draws three tiles per axis. Example: for width 100, x takes 0, 100 and 200.
        for (int loop_x = 0; loop_x <= end; loop_x += image.getWidth()) {
            for (int loop_y = 0; loop_y <= end_y; loop_y += image.getHeight()) {
                g.drawImage(image, loop_x, loop_y, null);
            }
        }
        g.dispose();
        return triple_image;
    }
}
