/*
 * Supplies the shape for a line layer: each doGetShape call returns a segment from the origin
 * whose length is the Size control and whose direction is a random whole-degree angle from the
 * angle randomizer. The other controls listed in doGetControlRequirements, such as count, stroke,
 * rotation and offset, are only declared, stored and restored here. The file constructor accepts
 * two field layouts, but doSaveToStream always writes the newer one, so a version 1 layer saved
 * again becomes version 2.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Lines extends BasicShape {

	// ------------------------------------------------------------------------
	// static fields
	// ------------------------------------------------------------------------

	private static final int CURRENT_FILE_VERSION = 2;	

	// ------------------------------------------------------------------------
	// constructor (ONLY for a new layer)
	// ------------------------------------------------------------------------

	public Lines() {
		super();
	}

	@Override
	public Layer newLayer() {
		return new Lines();
	}

	// ------------------------------------------------------------------------
	// Build our shape
	// ------------------------------------------------------------------------

	@Override
	protected Shape doGetShape() {

		// Get our values from where we are at
		double dec_angle = doGetAngleRandomizer().nextInt( 360 );
		// nextInt(360) yields 0..359, so only whole-degree directions occur. Each call consumes
		// one value from the randomizer, so consecutive shapes usually point different ways.
		double rad_angle = dec_angle * (Math.PI/180);

		// get our size
		int length = getControls().doGetSize();

		// Build our shape
		double x2 = Math.sin( rad_angle ) * length;
		// Sine goes to x and cosine to y, so 0 degrees points along +y and 90 along +x. With
		// length 32, 90 degrees ends near (32, 0) and 180 degrees near (0, -32).
		double y2 =  Math.cos( rad_angle ) * length;
		return new Line2D.Double( 0.0D, 
									   0.0D,
									   x2, 
									   y2 ); 
	}

	@Override
	public String doGetToolName() {
		return "Line";
	}

	// ------------------------------------------------------------------------
	// verify required controls
	// ------------------------------------------------------------------------

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<ControlDetails>();

		controls.add( new ControlDetails( Controls.RANDOMIZER ) );
		controls.add( new ControlDetails( Controls.COUNT ) );
		controls.add( new ControlDetails( Controls.SIZE ) );
		controls.add( new ControlDetails( Controls.STROKE ) );
		controls.add( new ControlDetails( Controls.ROTATION ) );
		controls.add( new ControlDetails( Controls.POSITION_OFFSET ) );
		controls.add( new ControlDetails( Controls.FOREGROUND_COLORS ) );
		controls.add( new ControlDetails( Controls.BACKGROUND_COLORS ) );
		controls.add( new ControlDetails( Controls.COMPOSITES ) );
		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// Size is the only default changed here, and it becomes the line length in doGetShape, so
		// new layers draw 32-pixel lines.
		controls.doSetSize( 32 );
	}

	// ------------------------------------------------------------------------
	// constructors for a file
	// ------------------------------------------------------------------------

	public Lines( int version, InputStream in ) throws IOException {
		super();
		// Both layouts share their first fourteen fields in the same order, and version 2 appends
		// the two offsets. Loading a version 1 file leaves the offsets as the base constructor set
		// them, and any other version throws before reading.
		switch( version ) {
		case 1:
			getControls().doSetRandomizer( ByteUtils.inInt( in ) );
			getControls().doSetCount( ByteUtils.inInt( in ) );
			getControls().doSetSize( ByteUtils.inInt( in ) );
			getControls().doSetStrokeThickness( ByteUtils.inInt( in ) );
			getControls().doSetStrokeDash( ByteUtils.inInt( in ) );
			getControls().doSetRotationInDegrees( ByteUtils.inInt( in ) );
			getControls().doSetFgRed( ByteUtils.inInt( in ) );
			getControls().doSetFgGreen( ByteUtils.inInt( in ) );
			getControls().doSetFgBlue( ByteUtils.inInt( in ) );
			getControls().doSetFgFixed( ByteUtils.inBool( in ) );
			getControls().doSetBgRed( ByteUtils.inInt( in ) );
			getControls().doSetBgGreen( ByteUtils.inInt( in ) );
			getControls().doSetBgBlue( ByteUtils.inInt( in ) );
			getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
			break;
		case 2:
			getControls().doSetRandomizer( ByteUtils.inInt( in ) );
			getControls().doSetCount( ByteUtils.inInt( in ) );
			getControls().doSetSize( ByteUtils.inInt( in ) );
			getControls().doSetStrokeThickness( ByteUtils.inInt( in ) );
			getControls().doSetStrokeDash( ByteUtils.inInt( in ) );
			getControls().doSetRotationInDegrees( ByteUtils.inInt( in ) );
			getControls().doSetFgRed( ByteUtils.inInt( in ) );
			getControls().doSetFgGreen( ByteUtils.inInt( in ) );
			getControls().doSetFgBlue( ByteUtils.inInt( in ) );
			getControls().doSetFgFixed( ByteUtils.inBool( in ) );
			getControls().doSetBgRed( ByteUtils.inInt( in ) );
			getControls().doSetBgGreen( ByteUtils.inInt( in ) );
			getControls().doSetBgBlue( ByteUtils.inInt( in ) );
			getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
			getControls().doSetOffsetX( ByteUtils.inInt( in ) );
			getControls().doSetOffsetY( ByteUtils.inInt( in ) );
			break;
		default:
			throw new UnsupportedOperationException( "Version not supported:" + version );
		}
	}

	/**
	 * Writes sixteen values in the order the version 2 branch of the file constructor reads them.
	 * The foreground-fixed flag goes out as a boolean and every other field as an int.
	 */
	@Override
	public void doSaveToStream( OutputStream out ) throws IOException {
		ByteUtils.outInt( out, getControls().doGetRandomizer() );
		ByteUtils.outInt( out, getControls().doGetDrawCount() );
		ByteUtils.outInt( out, getControls().doGetSize() );
		ByteUtils.outInt( out, getControls().doGetStrokeThickness() );
		ByteUtils.outInt( out, getControls().doGetStrokeDash() );
		ByteUtils.outInt( out, getControls().doGetRotationInDegrees() );
		ByteUtils.outInt( out, getControls().doGetFgRed() );
		ByteUtils.outInt( out, getControls().doGetFgGreen() );
		ByteUtils.outInt( out, getControls().doGetFgBlue() );
		ByteUtils.outBool( out, getControls().doIsFgFixed() );
		ByteUtils.outInt( out, getControls().doGetBgRed() );
		ByteUtils.outInt( out, getControls().doGetBgGreen() );
		ByteUtils.outInt( out, getControls().doGetBgBlue() );
		ByteUtils.outInt( out, getControls().doGetCompositeSelected() );
		ByteUtils.outInt( out, getControls().doGetOffsetX() );
		ByteUtils.outInt( out, getControls().doGetOffsetY() );

	}

	@Override
	public int doGetCurrentFileVersion() { return CURRENT_FILE_VERSION; }
}
