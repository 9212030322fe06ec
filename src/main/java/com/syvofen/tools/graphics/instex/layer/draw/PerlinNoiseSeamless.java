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
 * <p>Draw a field of seamlessly tiling perlin noise of specified height and width.
 */
public class PerlinNoiseSeamless extends Draw {
    @Override
    public String doGetToolName() {
        return "Seamless Perlin Noise";
    }
    /**
     * Returns false because seamlessNoise makes the right and bottom edges repeat the left and top
     * ones.
     */
    @Override public boolean breaksTiling() {return false; }

    /** Return a new Perlin Noise layer. */
	@Override
	public Layer newLayer() {
        return new PerlinNoiseSeamless();
    }

	private GradientMap gradient = null;
    /** create a new Perlin Noise drawing tool. */
	public PerlinNoiseSeamless() {
        this.gradient = new GradientMap();
    }

    // classic Perlin implementation
    private int[] p = new int[512];
    /**
     * The table depends only on the randomizer seed, and the same seed always yields the same
     * table.
     */
    private void makePermutationTable() {
        int[] permutation = new int[256];
        Random random = new Random( getControls().doGetRandomizer() );

        for (int i = 0; i < 256; i++) permutation[i] = i;

        // Fisher-Yates shuffle
        for (int i = 0; i < 256; i++) {
            // j is drawn from i..255, so any remaining slot, including i itself, can land at
            // position i.
            int j = random.nextInt(256 - i) + i;
            int temp = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = temp;
        }

        // repeat the table twice so lookups don't need to wrap
        for (int i = 0; i < 256 ; i++) p[256 + i] = p[i] = permutation[i];

    }
    
	/**
	 * 3D noise with t as the third axis. It reads p, so the table must be built before the first
	 * call.
	 */
	public double noise(double x, double y, double t) {
	    int X = (int) Math.floor(x) & 255,                  // FIND UNIT CUBE THAT
	        Y = (int) Math.floor(y) & 255,                  // CONTAINS POINT.
	        Z = (int) Math.floor(t) & 255;
	    x -= Math.floor(x);                                // FIND RELATIVE X,Y,Z
	    y -= Math.floor(y);                                // OF POINT IN CUBE.
	    t -= Math.floor(t);
	    double u = fade(x),                                // COMPUTE FADE CURVES
	            v = fade(y),                                // FOR EACH OF X,Y,Z.
	            w = fade(t);
	    // A and B reach at most 255 + 255 = 510, and A + 1 and AA + 1 reach at most 511, all
	    // inside the doubled 512-entry table.
	    int A = p[X]+Y, AA = p[A]+Z, AB = p[A+1]+Z,      // HASH COORDINATES OF
	            B = p[X+1]+Y, BA = p[B]+Z, BB = p[B+1]+Z;      // THE 8 CUBE CORNERS,

	    return lerp(w, lerp(v, lerp(u, grad(p[AA  ], x  , y  , t  ),  // AND ADD
	                grad(p[BA  ], x-1, y  , t  )), // BLENDED
	            lerp(u, grad(p[AB  ], x  , y-1, t  ),  // RESULTS
	                grad(p[BB  ], x-1, y-1, t  ))),// FROM  8
	        lerp(v, lerp(u, grad(p[AA+1], x  , y  , t-1),  // CORNERS
	                    grad(p[BA+1], x-1, y  , t-1)), // OF CUBE
	                lerp(u, grad(p[AB+1], x  , y-1, t-1),
	                    grad(p[BB+1], x-1, y-1, t-1))));
	}

    /**
     * Tile image seamlessly.
     *  Samples noise at the point and at offsets of one tile span in x and y,
     *  then blends the four samples by the pixel's position in the image.
     */
    private double seamlessNoise(int pixelX, int pixelY, 
            int imageWidth, int imageHeight, 
            double tileSpanX, double tileSpanY)
    {
        // 80 pixels map to one noise unit. Z stays fixed, so the image is a single 2D slice of the
        // 3D field.
        double X = ((double) pixelX / 80) + this.time,
               Y = ((double) pixelY / 80) + this.time,
               Z = this.time * 2.0;
        // a and b run from 0 at the left and top edges toward 1 at the right and bottom.
        double a = (double) pixelX / imageWidth,
               b = (double) pixelY / imageHeight;
        // gather data for a tileable region
        double x00y00 = noise(X, Y, Z);
        // Example: a width of 320 gives tileSpanX 4. At pixelX 320, X = 4.01 and X - tileSpanX =
        // 0.01, which is pixel 0's X, so with a = 1 the right edge repeats the left edge.
        double x10y00 = noise(X - tileSpanX, Y, Z);
        double x00y10 = noise(X, Y - tileSpanY, Z);
        double x10y10 = noise(X - tileSpanX, Y - tileSpanY, Z);
        // bilinear interpolation of corners
        double x1y1 = x00y00 * (1 - a) + x10y00 * a;
        double x2y1 = x00y10 * (1 - a) + x10y10 * a;
        return x1y1 * (1 - b) + x2y1 * b;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    // linearly interpolate between a1 and a2
    // t = weight in range [0.0, 1.0]
    private static double lerp(double t, double a1, double a2){
        return a1 + t * (a2 - a1);
    }

    private static double grad(int hash, double x, double y, double z){
        // h values 12 to 15 repeat four of the twelve directions, so all sixteen four-bit cases
        // map to a direction.
        int h = hash & 15;                      // CONVERT LO 4 BITS OF HASH CODE
        double u = h < 8 ? x : y,              // INTO 12 GRADIENT DIRECTIONS.
                v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
        
	private double time = (double)0.01f;
	/**
	 * Used only as the gradient length passed with the background color.
	 */
	private int max = 0;  // number of cached colors, taken from the controls
	
	/**
	 * The MIN_VALUE and null sentinels force the permutation table and the palette to be built on
	 * the first draw.
	 */
	private int	cachedRandomizer = Integer.MIN_VALUE;
	private int cachedMax = Integer.MIN_VALUE;
	private Color cachedFgColor = null;
	private Color cachedBgColor = null;

	/** draw method for Seamless Perlin Noise */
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
		if (randomizerChanged) {
			// The table is seeded only by the randomizer, so changes to max or the colors leave it
			// untouched.
			this.cachedRandomizer = currentRandomizer;
			makePermutationTable();
		}

		// if changes, redraw the palette
		if (maxChanged || colorsChanged) {
            this.max = currentMax;
			this.cachedMax = currentMax;
			this.cachedFgColor = currentFgColor;
			this.cachedBgColor = currentBgColor;
			this.gradient.clearGradient();
			this.gradient.addGradientColor( currentFgColor );
			this.gradient.addGradientColor( currentBgColor, this.max );
			this.gradient.build();
		}

        // Generate seamless only if @ least one color in the gradient
        int paletteSize = this.gradient.size();
        // Nothing is drawn while the gradient holds no colors, which also keeps the index
        // arithmetic below from going negative.
        if (paletteSize <= 0) return;
        
        // Size of one tile in noise space, so the edges line up
        int imageWidth = doGetWidth();
        int imageHeight = doGetHeight();
        // The noise-space width of the whole image at 80 pixels per unit. The seamless blend
        // shifts by exactly this amount.
        double tileSpanX = imageWidth  / 80.0;
        double tileSpanY = imageHeight / 80.0;

        // Clamp min so it can't skip past palette, then derive the number of
        // usable palette colors based on how far min sits from the top.
        int minIdx   = Math.max(0, Math.min(getControls().doGetMin(), paletteSize - 1));
        // Example: a palette size of 256 and min 200 give minIdx 200 and available 56. A min above
        // 255 clamps to 255 and leaves available at 1.
        int available = Math.max(1, paletteSize - minIdx);

        // Steps one cell at a time, and each cell takes the color computed at its top-left pixel.
        for (int xLoop = 0; xLoop < imageWidth; xLoop += getControls().doGetWidth()) {
            for (int yLoop = 0; yLoop < imageHeight; yLoop += getControls().doGetHeight()) {
                double noiseValue = seamlessNoise(xLoop, yLoop, imageWidth, imageHeight, tileSpanX, tileSpanY);
                // normalised noise clamped to 0->1, then scaled to available colors above min.
                float grayValue = (float) Math.min(Math.max(((noiseValue + 1.0) / 2.0), 0.0), 1.0);
                // grayValue 1.0 would give an offset of available itself, so the inner min caps it
                // at available - 1 and keeps the index below paletteSize.
                Color gradColor = this.gradient.get(minIdx + Math.min((int)(available * grayValue), available - 1));
                // draw the pixel on image
                g2d.setColor(gradColor);
                g2d.fillRect(xLoop, yLoop, getControls().doGetWidth(), getControls().doGetHeight());
            }
        }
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
	public PerlinNoiseSeamless(int version, InputStream in) throws IOException {
		this.gradient = new GradientMap();

		switch ( version ) {
		case 1:
			// load new features in here
			getControls().doSetRandomizer( ByteUtils.inInt( in ) );
			// The read order must match doSaveToStream exactly. Changing it needs a new file
			// version.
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
		// This is the version 1 layout, and it must stay in step with the stream constructor.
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
