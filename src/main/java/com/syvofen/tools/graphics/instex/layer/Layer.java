/*
 * Base class for image layers. Every instance shares one static canvas size and one replaceable
 * factory that builds the layer's controls from the control list the subclass requests. A layer is
 * constructed first; then init() allocates its ARGB image at the current shared size. doRender and
 * stream saving are left to subclasses, and doFree drops both the image and the controls.
 */
package com.syvofen.tools.graphics.instex.layer;

import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.HeadlessLayerControls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public abstract class Layer {
	/**
	 * These sizes are shared by every layer and read only when init() runs, so a size change
	 * affects only images allocated afterwards.
	 */
	private static int _width = 256;
	private static int _height = 256;

	public static void doSetWidth(int width) {
		_width = width;
	}

	public static void doSetHeight(int height) {
		_height = height;
	}

	// rendering info
	private BufferedImage image = null;
	
	public static final int COLOR_MODEL = BufferedImage.TYPE_INT_ARGB;

	private boolean has_changed = false;
	private boolean _visible = true;
	private String _displayName = null;

	// randomness
	private Random true_random = new Random();

	// controls/settings
	private LayerControlsInterface controls = controls_provider.create(this, doGetControlRequirements());

    public LayerControlsInterface getControls() {
        return controls;
    }

	public interface ControlsProvider {
		LayerControlsInterface create(Layer parent, List<ControlDetails> controls);
	}

	private static ControlsProvider controls_provider = (final Layer parent, final List<ControlDetails> controlRequests) -> new HeadlessLayerControls(parent, controlRequests);

	public static void doSetControlsProvider(ControlsProvider controlsProvider) {
		controls_provider = controlsProvider;
	}

	public static ControlsProvider getControlsProvider() {
		return controls_provider;
	}

	public boolean isVisible() { return _visible; }
	public void setVisible(boolean v) { _visible = v; }
	public String getDisplayName() { return _displayName != null ? _displayName : doGetToolName(); }
	public void setDisplayName(String n) { _displayName = n; }
	public String doGetCustomDisplayName() { return _displayName; }

	protected BufferedImage doGetImage() { return image; }

	public Random getTrueRandom() { return true_random; }
	/**
	 * The bound is inclusive, so getRandomInt(3) returns 0 to 3. max must be at least 0 and below
	 * Integer.MAX_VALUE, because nextInt rejects a bound of zero or less, and max+1 overflows to
	 * such a bound.
	 */
	public int getRandomInt(int max) { return true_random.nextInt(max+1); }

	/**
	 * doTweakControls receives the controls already built by the field initializer and runs before
	 * any subclass constructor body.
	 */
	public Layer() {
		// set up controls
		doTweakControls(controls);
	}

	public static int doGetColorModel() {
		return COLOR_MODEL;
	}
	
	public static int doGetMinImageDimention() {
		return Math.min(_width,_height);
	}

	public static int doGetWidth() {
		return _width;
	}

	public static int doGetHeight() {
		return _height;
	}

	public static int doGetMinLength() {
		return _height<_width ? _height : _width;
	}

	public static int doGetMaxLength() {
		return _height>_width ? _height : _width;
	}

	/**
	 * Must run before doClearImage, and before getImage returns anything. Each call replaces the
	 * previous image with a new, fully transparent one at the current shared size.
	 */
	public Layer init() {
		image = new BufferedImage(_width, _height, COLOR_MODEL);
		has_changed = true;
		return this;
	}

	public abstract Layer newLayer();
	public abstract String doGetToolName();

	public void doClearImage() {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
		// With Src, the fill overwrites pixels, alpha included, instead of blending, so a
		// translucent background colour is stored exactly as given.
		g.setComposite(AlphaComposite.Src);
		g.setColor(getControls().doGetBackgroundColor());
		g.fillRect(0, 0, _width, _height);
		g.dispose();
	}

	public abstract void doRender(BufferedImage bufferedImage);

	public BufferedImage getImage() {
		return image;
	}

	public static int doGetSelectionLabelWidth() { return 100; }
	protected abstract List<ControlDetails> doGetControlRequirements();
	protected void doTweakControls(LayerControlsInterface controls) {}
    /**
     * Afterwards getControls and getImage return null. init() reallocates the image but not the
     * controls.
     */
    public void doFree() {
		controls = null;
		image = null;
	}
	public abstract void doSaveToStream(OutputStream s) throws IOException;
	public abstract int doGetCurrentFileVersion();

	public boolean breaksTiling() {
		return true;
	}

}
