/*
 * Draws a plasma pattern. Each pixel gets the average of a horizontal and a vertical cosine wave,
 * each mapped into 0..1, and the fixed color from the controls is scaled by that average. The wave
 * counts come from the horizontal and vertical controls, and a count of 0 leaves that axis's term
 * at 0. The stream constructor reads the same seven values, in the same order, that doSaveToStream
 * writes, so the two must change together along with the file version.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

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

public class PlasmaSine extends Draw {
	
	/**
	 * Draw a sine plasma pattern for use in images.
	 */
	
	public PlasmaSine() {
		super();
	}
	
	@Override
	public Layer newLayer() {
		return new PlasmaSine();
	}
	
	/**
	 * draw method for Plasma draw tool
	 */
	@Override
	protected void doUpdateLayer( Graphics2D g ) {

		// Equals 2π·count/width, so x passes through exactly that many cosine periods across the
		// layer; for example, width 256 with horizontal 4 gives one period every 64 pixels. With a
		// count of 0 the double division gives 0 instead of throwing.
		double x_multi = Math.PI * ( 2f / ( ( (double)Layer.doGetWidth() / (double)getControls().doGetHorizontal() ) ) );
		double y_multi = Math.PI * ( 2f / ( ( (double)Layer.doGetHeight() / (double)getControls().doGetVertical() ) ) );
		
		float red   = getControls().doGetFixedColor().getRed();
		float green = getControls().doGetFixedColor().getGreen();
		float blue  = getControls().doGetFixedColor().getBlue();
		
		Color jcol = Color.MAGENTA;
		
		for ( int x = 0; x < Layer.doGetWidth(); x++ ) {
			for ( int y = 0; y < Layer.doGetHeight(); y++ ) {
				float color_x = 0;
				float color_y = 0;
				float color = 0;

				// Maps cos from -1..1 into 0..1, giving 1 at x = 0 and 0 halfway through a period.
				if ( getControls().doGetHorizontal() > 0 )
					color_x = (float)( ( Math.cos( (double)x * x_multi ) / 2.0 ) + 0.5 );

				if ( getControls().doGetVertical() > 0 )
					color_y = (float)( ( Math.cos( (double)y * y_multi ) / 2.0 ) + 0.5 );
				
				// With one axis switched off the other term alone reaches only 0.5, so the result
				// is at most half as bright as the fixed color.
				color = ( color_x + color_y ) / 2;
				
				// Color throws for components outside 0..255, and magenta marks any pixel where
				// that happens.
				try {
					jcol = new Color( (int)( red * color ), (int)( green * color ), (int)( blue * color ) );
				} catch ( Exception e ) {
					jcol = Color.MAGENTA;
				}
				
				g.setColor( jcol );
				g.drawRect( x, y, 1, 1 );
			}
		}
	}

	/**
	 * The counts are whole numbers, so the cosine at x = width equals the one at x = 0, and
	 * opposite edges meet when the image tiles.
	 */
	@Override
	public boolean breaksTiling() {
		return false;
	}

	@Override
	public String doGetToolName() {
		return "Sine Plasma";
	}
	
	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<ControlDetails>();
		
		controls.add( new ControlDetails( Controls.HORIZONTAL ).setTooltip("Setting to 0 disables horizontal sine waves entirely") );
		controls.add( new ControlDetails( Controls.VERTICAL ).setTooltip("Setting to 0 disables vertical sine waves entirely") );
		controls.add( new ControlDetails( Controls.FOREGROUND_COLORS_FONT ) );
		controls.add( new ControlDetails( Controls.COMPOSITES ) );
		
		return controls;
	}
	
	@Override
	protected void doTweakControls( LayerControlsInterface controls ) {
		controls.doSetWidth( 1 );  // force this
		controls.doSetHeight( 1 );  // force this
	}
	
	/* File version handling */
	
	private final static int CURRENT_FILE_VERSION = 1;
	
	/** Create a new tool from data in a stream. */
	public PlasmaSine( int version, InputStream in ) throws IOException {
		// Any version other than 1 throws, so a newer save format needs its own case here.
		switch ( version ) {
		case 1:
			// load new features in here
			getControls().doSetHorizontal( ByteUtils.inInt( in ) );
			getControls().doSetVertical( ByteUtils.inInt( in ) );
			getControls().doSetFgRed( ByteUtils.inInt( in ) );
			getControls().doSetFgGreen( ByteUtils.inInt( in ) );
			getControls().doSetFgBlue( ByteUtils.inInt( in ) );
			getControls().doSetFgFixed( ByteUtils.inBool( in ) );
			getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
		break;
			
		default:
			throw new UnsupportedOperationException( "Version not supported:" +  version );
		}
	}
	
	/** save this layer to a stream */
	@Override
	public void doSaveToStream( OutputStream out ) throws IOException {
		ByteUtils.outInt( out, getControls().doGetHorizontal() );
		ByteUtils.outInt( out, getControls().doGetVertical() );
		ByteUtils.outInt( out, getControls().doGetFgRed() );
		ByteUtils.outInt( out, getControls().doGetFgGreen() );
		ByteUtils.outInt( out, getControls().doGetFgBlue() );
		ByteUtils.outBool( out, getControls().doIsFgFixed() );
		ByteUtils.outInt( out, getControls().doGetCompositeSelected() );
	}
	
	/** current file version of this tool */
	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}
	
}
