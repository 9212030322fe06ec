/*
 * Builds a vector outline of a text string from the layer's shared controls and saves or restores
 * those control values as a flat binary record. Shape building reads the text, font name, size,
 * bold and italic settings, turns them into an AWT Font and asks TextShape for the outline of an
 * attributed string. Saving writes eighteen values in a fixed order, and the stream constructor
 * reads them back in that order, choosing the field list by the version number it is given.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.image_lib.shape.TextShape;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

public class Text extends BasicShape {

	//tweaks: color, edges, size, position, angle, font

	public Text() {};

	@Override
	public Layer newLayer() {
		return new Text();
	}

	@Override
	protected Shape doGetShape() {
		// Stays null when the text is empty, so an empty string yields no shape instead of an
		// outline with no glyphs.
		Shape shape = null;

		if (getControls().doGetText().length() > 0) {
			int bold = 0;
			int italic = 0;
			// Bold and italic are separate style bits; OR-ing them gives Font.BOLD | Font.ITALIC
			// when both are set, and 0 (Font.PLAIN) when neither is.
			if (getControls().doGetBold()) bold = Font.BOLD;
			if (getControls().doGetItalic()) italic = Font.ITALIC;
			// Only the font's name is taken from the chosen font, so its own style and size are
			// replaced by the controls' bold, italic and size values.
			Font font = new Font(getControls().doGetFont().getFontName(), italic | bold, getControls().doGetSize());
			// The whole string carries one FONT attribute, so every character is outlined in the
			// same font.
			AttributedString attr_string = new AttributedString(getControls().doGetText());
			attr_string.addAttribute(TextAttribute.FONT, font);

			shape = TextShape.doGetOutline(attr_string);
		}

		return shape;
	}

	@Override
	public String doGetToolName() {
		return "Text";
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		// The list sets which controls the layer asks for; text and font settings come first, then
		// stroke, fill, rotation, offset, colours and composite.
		List<ControlDetails> controls = new ArrayList<ControlDetails>();

		controls.add(new ControlDetails(Controls.TEXT));
		controls.add(new ControlDetails(Controls.FONT));
		controls.add(new ControlDetails(Controls.FONT_SIZE));
		controls.add(new ControlDetails(Controls.FONT_BOLD));
		controls.add(new ControlDetails(Controls.FONT_ITALIC));
		controls.add(new ControlDetails(Controls.STROKE));
		controls.add(new ControlDetails(Controls.FILL_COLOR));
		controls.add(new ControlDetails(Controls.ROTATION));
		controls.add(new ControlDetails(Controls.POSITION_OFFSET));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS_FONT));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));

		return controls;
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {

		// Field order here must match the version 2 branch of the stream constructor exactly,
		// because values are read back by position with no tags.
		ByteUtils.outString(out, getControls().doGetText());
		ByteUtils.outString(out, getControls().doGetFont().getFontName());
		ByteUtils.outInt(out, getControls().doGetSize());
		ByteUtils.outBool(out, getControls().doGetBold());
		ByteUtils.outBool(out, getControls().doGetItalic());
		ByteUtils.outInt(out, getControls().doGetStrokeThickness());
		ByteUtils.outInt(out, getControls().doGetStrokeDash());
		ByteUtils.outBool(out, getControls().doGetFill());
		ByteUtils.outInt(out, getControls().doGetRotationInDegrees());
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
		ByteUtils.outInt(out, getControls().doGetOffsetX());
		ByteUtils.outInt(out, getControls().doGetOffsetY());
	}

	/**
	 * Restores control values from a stream written by doSaveToStream, using the version number
	 * stored alongside the data to pick the field layout.
	 */
	public Text(int version, InputStream in) throws IOException {

		switch(version) {
			// Version 1 records end after the composite value and hold no offsets, so the X and Y
			// offsets keep whatever values the controls already had.
			case 1:
				getControls().doSetText(ByteUtils.inString(in));
				getControls().doSetFont(ByteUtils.inString(in));
				getControls().doSetSize(ByteUtils.inInt(in));
				getControls().doSetBold(ByteUtils.inBool(in));
				getControls().doSetItalic(ByteUtils.inBool(in));
				getControls().doSetStrokeThickness(ByteUtils.inInt(in));
				getControls().doSetStrokeDash(ByteUtils.inInt(in));
				getControls().doSetFill(ByteUtils.inBool(in));
				getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
				getControls().doSetFgRed(ByteUtils.inInt(in));
				getControls().doSetFgGreen(ByteUtils.inInt(in));
				getControls().doSetFgBlue(ByteUtils.inInt(in));
				getControls().doSetBgRed(ByteUtils.inInt(in));
				getControls().doSetBgGreen(ByteUtils.inInt(in));
				getControls().doSetBgBlue(ByteUtils.inInt(in));
				getControls().doSetCompositeSelected(ByteUtils.inInt(in));
				break;

			// Version 2 adds the X and Y offsets at the end; it is the layout the save method
			// writes.
			case 2:
				getControls().doSetText(ByteUtils.inString(in));
				getControls().doSetFont(ByteUtils.inString(in));
				getControls().doSetSize(ByteUtils.inInt(in));
				getControls().doSetBold(ByteUtils.inBool(in));
				getControls().doSetItalic(ByteUtils.inBool(in));
				getControls().doSetStrokeThickness(ByteUtils.inInt(in));
				getControls().doSetStrokeDash(ByteUtils.inInt(in));
				getControls().doSetFill(ByteUtils.inBool(in));
				getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
				getControls().doSetFgRed(ByteUtils.inInt(in));
				getControls().doSetFgGreen(ByteUtils.inInt(in));
				getControls().doSetFgBlue(ByteUtils.inInt(in));
				getControls().doSetBgRed(ByteUtils.inInt(in));
				getControls().doSetBgGreen(ByteUtils.inInt(in));
				getControls().doSetBgBlue(ByteUtils.inInt(in));
				getControls().doSetCompositeSelected(ByteUtils.inInt(in));
				getControls().doSetOffsetX(ByteUtils.inInt(in));
				getControls().doSetOffsetY(ByteUtils.inInt(in));
				break;
				
			// Any version other than 1 or 2 stops the load with an exception instead of reading
			// fields in an unknown layout.
			default: throw new UnsupportedOperationException("Version not supported:" + version);
		}
	}

	/**
	 * Must be raised together with the save method and a new constructor branch whenever the saved
	 * field list changes.
	 */
	private static final int CURRENT_FILE_VERSION = 2;

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}

}
