package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.image_lib.palette.GradientMap;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>Draw a field of 2D perlin noise of specified height and width.
 */
public class PerlinNoise2d extends Draw {
    /** Return a new Perlin Noise layer. */
	@Override
	public Layer newLayer() {
		return new PerlinNoise2d();
	}

	private GradientMap gradient = null;
    /** create a new Perlin Noise drawing tool. */
	public PerlinNoise2d() {
		this.gradient = new GradientMap();
	}
	
	// Method to find the dot product normalized onto the vector.
    private static double grad(int hash, double x, double y) {
        // The low two bits of hash pick one of four diagonal gradients (±1, ±1), and the result is
        // the dot product with the offset (x, y). Since hash & 3 is always 0..3, the default
        // branch never runs.
        switch (hash & 3) { // Has last two bits
            case 0: return x + y;
            case 1: return -x + y;
            case 2: return x - y;
            case 3: return -x - y;
            default: return 0.0;
        }
    }
    // Smoothing function
    private static double fade(double t) {
        // This is the curve 6t^5 - 15t^4 + 10t^3. fade(0) = 0, fade(0.5) = 0.5 and fade(1) = 1,
        // with zero slope at both ends so neighbouring cells join smoothly.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }
    // Interpolation function
    private static double lerp(double amount, double left, double right) {
        return ((1 - amount) * left + amount * right);
    }

    /**
     * Holds the shuffled 0..255 table twice, so p[p[X] + Y + 1] can reach index 255 + 255 + 1 =
     * 511 without wrapping.
     */
    final int[] p = new int[512];
    private static final int PERMUTATION_COUNT = 256;
    final int[] permutation = new int[PERMUTATION_COUNT];

    // Shuffle the permutation table in place
    private void shufflePermutationTable( Random random ) {
        for( int loop = permutation.length - 1; loop > 0; loop-- ) {
            // index is drawn from 0..loop-1, so each slot is swapped with a strictly earlier one.
            int index = random.nextInt(loop);
            int temp = permutation[loop];
            permutation[loop] = permutation[index];
            permutation[index] = temp;
        }
    }

    // Create a shuffled permutation table and repeat it twice in p
    private void makePermutationTable() {
        // Seeded from the randomizer control, so the same randomizer always rebuilds the same
        // table and the same image.
        Random random = new Random( getControls().doGetRandomizer() );
        // Initialise proper shuffled list
        for (int i = 0; i < PERMUTATION_COUNT; i++) {
            permutation[i] = i;
        }
        // The shuffle has to run before the copy below, because p is filled from permutation.
        this.shufflePermutationTable(random);
        for (int i = 0; i < PERMUTATION_COUNT; i++) {
            p[PERMUTATION_COUNT+i] = p[i] = permutation[i];
        }
    }

    // Generate Perlin noise
    private double generateNoise(double x, double y) {
        // Wrap to the permutation table size
        int X = (int)Math.floor(x) & 255;
        int Y = (int)Math.floor(y) & 255;

        // Find interpolation points in a lookup gradient map
        int g1 = p[p[X] + Y];
        // X + 1 and Y + 1 reach at most 256, which the doubled table in p covers.
        int g2 = p[p[X + 1] + Y];
        int g3 = p[p[X] + Y + 1];
        int g4 = p[p[X + 1] + Y + 1];

        // This has to follow the hashing above, which needs the integer cell coordinates.
        x -= Math.floor(x);  // Fractional component
        y -= Math.floor(y);

        // Find the offsets/distance of the coordinates from the four corners
        double d1 = grad(g1, x, y);
        // Each corner gradient is dotted with the offset from that corner, so at an integer point
        // (x = y = 0) the noise is 0.
        double d2 = grad(g2, x - 1, y);
        double d3 = grad(g3, x, y - 1);
        double d4 = grad(g4, x - 1, y - 1);

        // Compute fade/smoothed values for the coordinates
        double u = fade(x);
        double v = fade(y);

        // lerp d1 and d2, then d3 and d4 and then lerp both between those results
        // and return the final interpolated value
        double x1Inter = lerp(u, d1, d2);
        double x2Inter = lerp(u, d3, d4);
        double yInter = lerp(v, x1Inter, x2Inter);
        return yInter;
    }

	/**
	 * Palette length, taken from the max control whenever it changes.
	 */
	private int max = 256;
    private double time = 0.01;
	
	/**
	 * The MIN_VALUE sentinels and null colors force the table and the palette to be built on the
	 * first draw.
	 */
	private int	cachedRandomizer = Integer.MIN_VALUE;
	private int cachedMax = Integer.MIN_VALUE;
	private Color cachedFgColor = null;
	private Color cachedBgColor = null;

	/** draw method for Perlin Noise 2d */
	@Override
	protected void doUpdateLayer(Graphics2D g2d) {
	    // check cache
		int currentRandomizer = getControls().doGetRandomizer();
		int	currentMax = getControls().doGetMax();
		Color currentFgColor = getControls().doGetForgroundColor();
		Color currentBgColor = getControls().doGetBackgroundColor();

		boolean maxChanged = currentMax != this.cachedMax;
		boolean randomizerChanged = currentRandomizer != this.cachedRandomizer;
		boolean colorsChanged = cachedFgColor == null
				|| cachedBgColor == null
				|| ( !currentFgColor.equals(cachedFgColor) )
				|| ( !currentBgColor.equals(cachedBgColor) );

		// if changes, rebuild the permutation table
		if (maxChanged || randomizerChanged) {
			this.cachedRandomizer = currentRandomizer;
			this.max = currentMax;
			makePermutationTable();
		}

		// if changes, redraw the palette
		if (maxChanged || colorsChanged) {
			// cachedMax is updated only here. Both blocks run whenever max changed, so this.max
			// and cachedMax stay equal.
			this.cachedMax = currentMax;
			this.cachedFgColor = currentFgColor;
			this.cachedBgColor = currentBgColor;

			this.gradient.clearGradient();
			this.gradient.addGradientColor(currentFgColor);
			this.gradient.addGradientColor(currentBgColor, this.max);
			this.gradient.build();
		}

		// Use min to offset chosen colors from the gradient.
		final int currentMin = getControls().doGetMin();
		// Keep at least one palette step even if min and max are close together.
		final int paletteRange = Math.max(1, this.max - 1 - currentMin);

		// draw to screen using Gradient
        for (int xLoop = 0; xLoop < doGetWidth(); xLoop += getControls().doGetWidth()) {
            // Steps one cell at a time, using the cell size from the width/height control. Each
            // cell is filled with the color sampled at its top-left pixel.
            for (int yLoop = 0; yLoop < doGetHeight(); yLoop += getControls().doGetHeight()) {
                double dx = (double) xLoop / doGetWidth();
                double dy = (double) yLoop / doGetHeight();
                // dx and dy run from 0 to 1 across the layer, so a frequency of 6 spans six noise
                // cells over the image.
                int frequency = 6;
                // The time offset keeps the first cell off an integer lattice point, where the
                // noise is always 0.
                double noise = generateNoise(dx * frequency + time, dy * frequency + time);
                noise = (noise + 1) / 2;  // Scale to [0, 1]
                // Example: min 0 and max 256 give paletteRange 255, and noise 0.5 gives index 0 +
                // round(127.5) = 128. With min 300 and max 256 the range is 1, and index 300 is
                // clamped to 255 below.
                int color = currentMin + (int) Math.round(paletteRange * noise);
                // Clamp to valid palette index range [0, max-1].
                color = Math.max(0, Math.min(this.max - 1, color));
                g2d.setColor(this.gradient.getColor(color));
                g2d.fillRect(xLoop, yLoop, getControls().doGetWidth(), getControls().doGetHeight());
            }
        }

    }

	/** Return this tool's name. */
	@Override
	public String doGetToolName() {
		return "Perlin Noise 2D";
	}
	
	/** Which properties this Layer can adjust. */
	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<ControlDetails>();
		controls.add( new ControlDetails(Controls.RANDOMIZER ) );
		controls.add( new ControlDetails(Controls.DIMENTIONS, 1, 32, 1) );
		controls.add( new ControlDetails(Controls.MIN_MAX, 0, 512, 256)
				.setTooltip("Min must be less than Max; values too close together reduce contrast") );
		controls.add( new ControlDetails(Controls.FOREGROUND_COLORS) );
		controls.add( new ControlDetails(Controls.BACKGROUND_COLORS) );
		controls.add( new ControlDetails(Controls.COMPOSITES) );
		
		return controls;
	}

	/** setup some reasonable defaults to force this Layer to work w/ current controller set */
	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		controls.doSetCompositeSelected(CompositeList.ADD);
		controls.doSetWidth(1);
		controls.doSetHeight(1);
	}


	/** The current version number that our file format uses. */
	private final static int CURRENT_FILE_VERSION = 1;
 
	/** Create a new tool from data in a stream. */
	public PerlinNoise2d(int version, InputStream in) throws IOException {
		// The permutation table and palette are not built here; the sentinel cache fields make the
		// first draw build them.
		this.gradient = new GradientMap();

		// Only version 1 is read. Any other number throws before any control is set.
		switch ( version ) {
		case 1:
			// load new features in here
			getControls().doSetRandomizer( ByteUtils.inInt( in ) );
			// The read order must match doSaveToStream field for field. Changing either one
			// without a new version breaks saved files.
			getControls().doSetWidth( ByteUtils.inInt( in ) );
			getControls().doSetHeight( ByteUtils.inInt( in ) );
			getControls().doSetMin( ByteUtils.inInt( in ) );
			getControls().doSetMax( ByteUtils.inInt( in ) );
			getControls().doSetFill( ByteUtils.inBool( in ) );
			getControls().doSetFgRed( ByteUtils.inInt( in ) );
			getControls().doSetFgGreen( ByteUtils.inInt( in ) );
			getControls().doSetFgBlue( ByteUtils.inInt( in ) );
			getControls().doSetFgFixed( ByteUtils.inBool( in ) );
			getControls().doSetBgRed( ByteUtils.inInt( in ) );
			getControls().doSetBgGreen( ByteUtils.inInt( in ) );
			getControls().doSetBgBlue( ByteUtils.inInt( in ) );
			getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
		break;
		// don't forget: if you add something here, change the current file version 
		
		default:
			throw new UnsupportedOperationException("Version not supported:" +  version );
		}
	}

	/** save this layer to a stream */
	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		// This is the version 1 layout, and it must stay in step with the reads in the stream
		// constructor.
		ByteUtils.outInt(out, getControls().doGetRandomizer());
		ByteUtils.outInt(out, getControls().doGetWidth() );
		ByteUtils.outInt(out, getControls().doGetHeight() );
		ByteUtils.outInt(out, getControls().doGetMin() );
		ByteUtils.outInt(out, getControls().doGetMax() );
		ByteUtils.outBool(out, getControls().doGetFill() );
		ByteUtils.outInt(out, getControls().doGetFgRed() );
		ByteUtils.outInt(out, getControls().doGetFgGreen() );
		ByteUtils.outInt(out, getControls().doGetFgBlue() );
		ByteUtils.outBool(out, getControls().doIsFgFixed() );
		ByteUtils.outInt(out, getControls().doGetBgRed() );
		ByteUtils.outInt(out, getControls().doGetBgGreen() );
		ByteUtils.outInt(out, getControls().doGetBgBlue() );
		ByteUtils.outInt(out, getControls().doGetCompositeSelected() );
	}

	/** current file version of this tool */
	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}
	
}
