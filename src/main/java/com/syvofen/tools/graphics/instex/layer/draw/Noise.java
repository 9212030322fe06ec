/*
 * Fills the layer with blocks of random colour: doUpdateLayer steps across the image in block-size
 * strides and paints each block with a colour drawn from the controls. Block width and height come
 * from the Dimensions control and default to 1, so a new layer colours every pixel separately. The
 * file constructor and doSaveToStream handle the same eight fields in the same order.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Noise extends Draw {

	// ------------------------------------------------------------------------
	// static fields
	// ------------------------------------------------------------------------

	private static final int CURRENT_FILE_VERSION = 1;	

	// ------------------------------------------------------------------------
	// constructor (ONLY for a new layer)
	// ------------------------------------------------------------------------

	public Noise() {
		super();
	}

	@Override
	public Layer newLayer() {
		return new Noise();
	}

	// ------------------------------------------------------------------------
	// Override Draw's update method to do our own updating.
	// ------------------------------------------------------------------------

	@Override
	protected void doUpdateLayer( Graphics2D g ) {
		// Blocks are laid from the top-left corner. With an image 256 wide and block width 3, x
		// takes 0, 3, and so on up to 255, giving 86 columns, and the last block runs past the
		// right edge.
		for( int x_loop = 0; x_loop < doGetWidth(); x_loop += getControls().doGetWidth() ) {
			for( int y_loop = 0; y_loop < doGetHeight(); y_loop += getControls().doGetHeight() ) {
				// The colour is chosen per block, so every block gets its own random draw, either
				// monochrome or from the colour class depending on the fixed-colour flag.
				if( getControls().doIsFixedColor() ) {
					g.setColor( getControls().doGetRandomMonochromeColor() );
				} else {
					g.setColor( getControls().doGetRandomColorClass() );
				}
				g.fillRect( x_loop, y_loop, getControls().doGetWidth(), getControls().doGetHeight() );
			}
		}
	}

	@Override
	public String doGetToolName() {
		return "Noise";
	}

	// ------------------------------------------------------------------------
	// verify required controls
	// ------------------------------------------------------------------------

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<ControlDetails>();

		controls.add( new ControlDetails( Controls.RANDOMIZER ) );
		controls.add( new ControlDetails( Controls.DIMENTIONS ) );
		controls.add( new ControlDetails( Controls.FOREGROUND_COLORS ) );
		controls.add( new ControlDetails( Controls.COMPOSITES ) );
		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// A 1x1 block gives each pixel its own random colour.
		controls.doSetWidth( 1 );
		controls.doSetHeight( 1 );
	}

	// ------------------------------------------------------------------------
	// constructors for a file
	// ------------------------------------------------------------------------

	public Noise( int version, InputStream in ) throws IOException {
		super();
		// Fields are read in the order doSaveToStream writes them, and any version other than 1
		// throws before a field is read.
		switch( version ) {
			case 1:
				getControls().doSetRandomizer( ByteUtils.inInt( in ) );
				getControls().doSetWidth( ByteUtils.inInt( in ) );
				getControls().doSetHeight( ByteUtils.inInt( in ) );
				getControls().doSetFgRed( ByteUtils.inInt( in ) );
				getControls().doSetFgGreen( ByteUtils.inInt( in ) );
				getControls().doSetFgBlue( ByteUtils.inInt( in ) );
				getControls().doSetFgFixed( ByteUtils.inBool( in ) );
				getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
				break;
			default:
				throw new UnsupportedOperationException( "Version not supported:" + version );
		}
	}

	@Override
	public void doSaveToStream( OutputStream out ) throws IOException {
		ByteUtils.outInt( out, getControls().doGetRandomizer() );
		ByteUtils.outInt( out, getControls().doGetWidth() );
		ByteUtils.outInt( out, getControls().doGetHeight() );
		ByteUtils.outInt( out, getControls().doGetFgRed() );
		ByteUtils.outInt( out, getControls().doGetFgGreen() );
		ByteUtils.outInt( out, getControls().doGetFgBlue() );
		ByteUtils.outBool( out, getControls().doIsFgFixed() );
		ByteUtils.outInt( out, getControls().doGetCompositeSelected() );
	}

	@Override
	public int doGetCurrentFileVersion() { return CURRENT_FILE_VERSION; }
}
