/*
 * Renders a tiling lava-crust texture: each cell of a grid gets one jittered Voronoi point, and
 * each pixel is shaded by how close it lies to the boundary between its two nearest points.
 * doUpdateLayer reads the controls, turns each pixel's F2-F1 distance gap into a crack value, and
 * looks that value up in a 256-entry colour table. The table is built from a gradient that runs
 * from the background colour through a fixed glow palette to the foreground colour. The stream
 * constructor and doSaveToStream handle the same thirteen ints in the same order, and
 * doTweakControls sets starting values that match the defaults declared in
 * doGetControlRequirements.
 */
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

public class Lava extends Draw {

	// ------------------------------------------------------------------------
	// private fields
	// ------------------------------------------------------------------------

	private GradientMap gradient = new GradientMap();

	// fixed "glow" palette
	private static final Color EMBER  = new Color(48, 4, 0);
	private static final Color RED    = new Color(150, 20, 0);
	private static final Color ORANGE = new Color(235, 90, 10);
	private static final Color YELLOW = new Color(255, 200, 60);

	private static final int CURRENT_FILE_VERSION = 1;

	// ------------------------------------------------------------------------
	// constructors for a new layer
	// ------------------------------------------------------------------------

	public Lava() {
		super();
	}

	/**
	 * Reads fields in exactly the order doSaveToStream writes them, and any version other than 1
	 * throws before a field is read. Width and height here are cell counts, not pixel sizes.
	 */
	public Lava( int version, InputStream in ) throws IOException {
		super();

		switch( version ) { 
			case 1 :
				getControls().doSetRandomizer( ByteUtils.inInt( in ) ); 
				getControls().doSetWidth( ByteUtils.inInt( in ) ); 
				getControls().doSetHeight( ByteUtils.inInt( in ) ); 
				getControls().doSetAmount( ByteUtils.inInt( in ) ); 
				getControls().doSetBrightness( ByteUtils.inInt( in ) ); 
				getControls().doSetShift( ByteUtils.inInt( in ) ); 
				getControls().doSetFgRed( ByteUtils.inInt( in ) );
				getControls().doSetFgGreen( ByteUtils.inInt( in ) );
				getControls().doSetFgBlue( ByteUtils.inInt( in ) );
				getControls().doSetBgRed( ByteUtils.inInt( in ) );
				getControls().doSetBgGreen( ByteUtils.inInt( in ) );
				getControls().doSetBgBlue( ByteUtils.inInt( in ) );
				getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
				break;
			default:
				throw new UnsupportedOperationException( "Version not supported: " + version );
		}

	}

	@Override
	public int doGetCurrentFileVersion() { return CURRENT_FILE_VERSION; }

	@Override
	public void doSaveToStream( OutputStream out ) throws IOException {
		ByteUtils.outInt( out, getControls().doGetRandomizer() );
		ByteUtils.outInt( out, getControls().doGetWidth() );
		ByteUtils.outInt( out, getControls().doGetHeight() );
		ByteUtils.outInt( out, getControls().doGetAmount() );
		ByteUtils.outInt( out, getControls().doGetBrightness() );
		ByteUtils.outInt( out, getControls().doGetShift() );
		ByteUtils.outInt( out, getControls().doGetFgRed() );
		ByteUtils.outInt( out, getControls().doGetFgGreen() );
		ByteUtils.outInt( out, getControls().doGetFgBlue() );
		ByteUtils.outInt( out, getControls().doGetBgRed() );
		ByteUtils.outInt( out, getControls().doGetBgGreen() );
		ByteUtils.outInt( out, getControls().doGetBgBlue() );
		ByteUtils.outInt( out, getControls().doGetCompositeSelected() );
	}

	@Override
	public String doGetToolName() {
		return "Lava";
	}

	@Override
	public Layer newLayer() {
		return new Lava();
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<ControlDetails>();

		controls.add( new ControlDetails( Controls.RANDOMIZER ) );
		// Width and height both count cells across the image, so a larger value gives smaller
		// crust plates.
		controls.add( new ControlDetails( Controls.DIMENTIONS, 1, 64, 6 ).setLabel( "Crust Scale" ) );
		controls.add( new ControlDetails( Controls.AMOUNT, 1, 100, 30 ).setLabel( "Crack Width" ) );
		controls.add( new ControlDetails( Controls.BRIGHTNESS, 0, 100, 70 ).setLabel( "Glow Intensity" ) );
		controls.add( new ControlDetails( Controls.SHIFT, 0, 100, 0 ).setLabel( "Phase" ) );
		controls.add( new ControlDetails( Controls.FOREGROUND_COLORS ) );
		controls.add( new ControlDetails( Controls.BACKGROUND_COLORS ) );
		controls.add( new ControlDetails( Controls.COMPOSITES ) );
		return controls;
	}

	@Override
	protected void doTweakControls( LayerControlsInterface controls ) {
		controls.doSetCompositeSelected( CompositeList.NORMAL );
		// A 6 by 6 grid matches the Crust Scale default of 6 in doGetControlRequirements.
		controls.doSetWidth( 6 );
		controls.doSetHeight( 6 );
		// Amount = percentage of cell that shows cracks
		controls.doSetAmount( 30 );      // default crack width
		// Brightness controls glow strength (gamma)
		controls.doSetBrightness( 70 );  // higher = more luminous cracks
		// Shift = phase of the drift (0..100 -> 0..2π)
		controls.doSetShift( 0 );
		controls.doSetFgRed( 255 );
		controls.doSetFgGreen( 245 );
		controls.doSetFgBlue( 200 );
		controls.doSetBgRed( 15 );
		controls.doSetBgGreen( 8 );
		controls.doSetBgBlue( 8 );
	}

	@Override
	protected void doUpdateLayer( Graphics2D g2d ) {
		// ----- map controls -----
		int cellsX = Math.max( 1, getControls().doGetWidth() );   // more -> smaller crust scale
		int cellsY = Math.max( 1, getControls().doGetHeight() );  // more -> smaller crust scale
		int imgW = doGetWidth();
		int imgH = doGetHeight();

		final int seed = getControls().doGetRandomizer();
		// The 0.02 floor keeps the division below from hitting zero when Amount is 0. Amount 30
		// gives 0.3, so a pixel shows crack while its gap is under 30% of the smaller cell side.
		final double crackBand = Math.max( 0.02, getControls().doGetAmount() / 100.0 ); // fraction of cell
		final double glow = getControls().doGetBrightness() / 100.0;                    // 0..1
		// Brightness 70 gives glow 0.7 and gamma 2.0 - 1.19 = 0.81, while brightness 0 leaves
		// gamma at 2.0, which darkens mid values.
		final double gamma = 2.0 - 1.7 * glow;                                          // 2.0..0.3
		final double phase = 2 * Math.PI * ( getControls().doGetShift() / 100.0 );      // 0..2π
		// Cells are fractional in pixels: a 256-pixel image with 6 cells gives cellW of about
		// 42.67.
		final double cellW = (double) imgW / cellsX;
		final double cellH = (double) imgH / cellsY;
		final double cellMin = Math.min( cellW, cellH );

		// ----- Voronoi feature points, one per cell, in cell units -----
		double[][] featX = new double[cellsX][cellsY];
		double[][] featY = new double[cellsX][cellsY];

		for( int cx = 0; cx < cellsX; cx++ ) {
			for( int cy = 0; cy < cellsY; cy++ ) {
				// stable per-cell seed
				long h = seed ^ ( cx * 2654435761L ) ^ ( cy * 805459861L );
				// A fresh Random per cell, seeded only from the layer seed and the cell indices,
				// gives each site the same base and drift angle on every render. Changing Shift
				// therefore slides points along their circles without reshuffling them. The
				// products are computed in long, so they do not wrap at int range.
				Random rng = new Random( h );
				// base site in [0,1)
				double baseX = rng.nextDouble();
				double baseY = rng.nextDouble();
				// per-point circular drift direction so crust "stirs"
				double driftAngle = rng.nextDouble() * 2.0 * Math.PI;
				// apply drift
				featX[cx][cy] = baseX + 0.25 * Math.cos( phase + driftAngle );
				// With base in [0,1) and drift radius 0.25, a site can land anywhere in [-0.25,
				// 1.25) cell units, outside its own cell, which is why the pixel loop searches two
				// cells each way.
				featY[cx][cy] = baseY + 0.25 * Math.sin( phase + driftAngle );
			}
		}

		// ----- palette -----
		gradient.clearGradient();
		// Stops are ordered from the background at 0 to the foreground at 256, so pixels far from
		// a crack take the background and crack centres approach the foreground.
		gradient.addGradientColor( getControls().doGetBackgroundColor() ); // 0
		gradient.addGradientColor( EMBER , 48 );   // cooled crust
		gradient.addGradientColor( RED   , 112 );  // hot crack
		gradient.addGradientColor( ORANGE, 176 );
		gradient.addGradientColor( YELLOW, 224 );
		gradient.addGradientColor( getControls().doGetForgroundColor(), 256 );
		gradient.build();
		int[] LUT = buildLut( gradient );

		// ----- paint via scanline -----
		int[] pixels = new int[imgW * imgH];
		for( int x = 0; x < imgW; x++ ) {

			// For example, with cellW 42.67, x = 100 falls in home cell 2.
			int cxHome = (int) ( x / cellW );

			for( int y = 0; y < imgH; y++ ) {

				int cyHome = (int) ( y / cellH );

				// find nearest & 2nd nearest feature in the local 5x5 Voronoi neighborhood (wrapping)
				double d1 = Double.MAX_VALUE;
				double d2 = Double.MAX_VALUE;

				for( int ox = -2; ox <= 2; ox++ ) {

					// The double modulo maps -1 and -2 to the last cells and cellsX or cellsX+1 to
					// the first, so neighbour lookups wrap around the image.
					int nx = ( ( cxHome + ox ) % cellsX + cellsX ) % cellsX;

					for( int oy = -2; oy <= 2; oy++ ) {

						int ny = ( ( cyHome + oy ) % cellsY + cellsY ) % cellsY;
						// absolute feature position in pixels
						double fX = ( cxHome + ox ) * cellW + featX[nx][ny] * cellW;
						// The position uses the unwrapped index cxHome + ox with the site of the
						// wrapped cell nx. A pixel near the left edge therefore measures to a copy
						// of a right-edge site placed just left of the image, so opposite edges
						// match and the texture tiles.
						double fY = ( cyHome + oy ) * cellH + featY[nx][ny] * cellH;
						double dx = x - fX;
						double dy = y - fY;
						double d = Math.sqrt( dx * dx + dy * dy );

						// On a tie with d1 the else branch sets d2 to the same value, so the gap
						// becomes zero and the pixel reads as crack centre.
						if( d < d1 ) {
							d2 = d1; d1 = d;
						} else if( d < d2 ) {
							d2 = d;
						}
					}
				}

				// turn F2-F1 into a "crack" scalar
				//  c in [0..1]: 1 near crack, 0 away from crack
				double a = ( d2 - d1 ) / cellMin;
				// Example: a gap of 6.4 px with cellMin 42.67 gives a = 0.15, and with crackBand
				// 0.3 that gives c = 1 - 0.5 = 0.5. Any gap at or beyond crackBand clamps to 0.
				double c = 1.0 - a / crackBand;
				if( c < 0 ) {
					c = 0;
				} else if( c > 1 ) {
					c = 1;
				}
				// brightness gamma
				double t = Math.pow( c, gamma );        // gamma < 1 brightens
				// Continuing the example, 0.5 raised to 0.81 is about 0.570, giving index 145.
				// Because c is clamped to [0,1], the index stays within 0..255.
				int idx = Math.min( (int) ( t * 255.0 ), 255 );
				pixels[y * imgW + x] = LUT[idx];
			}
		}

		// The array is row-major with stride imgW, matching the y * imgW + x indexing above, so
		// one call writes the whole layer image.
		doGetImage().setRGB( 0, 0, imgW, imgH, pixels, 0, imgW );
	}
}
