/*
 * Declares how other code reads and writes the current settings of a layer's option controls,
 * mostly as getter and setter pairs over int, boolean, String, Font, Color and blend values. Some
 * settings offer a raw integer getter plus a second derived form, such as a float or a Color.
 * Snapshots to and from the persisted store record go through doSaveToStore_V1 and
 * doLoadFromStore_V1.
 */
package com.syvofen.tools.graphics.instex.node;

import com.syvofen.image_lib.SeamlessOrientation;
import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.tools.graphics.instex.store.v1.Layer;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.util.Random;

/**
 * an interface to call to a LayerOptions ControlsBox to get the current UI settings or to set them
 */
public interface LayerControlsInterface
{
	/**
	 * The matching setter is doSetCount below, whose name differs from this getter; implementers
	 * must keep both names exactly as declared.
	 */
	public int			doGetDrawCount();
	public void 		doSetCount (int new_value);

	public boolean		doGetFill ();
	public void			doSetFill (boolean new_value);

	public boolean		doGetSizeVariant ();
	public void			doSetSizeVariant(boolean new_value);

	public int			doGetStrokeDash ();
	public void			doSetStrokeDash (int new_value);

	public int			doGetStrokeThickness ();
	public void			doSetStrokeThickness (int new_value);

	/**
	 * doRotation returns a boolean; the rotation amount is read through doGetRotationInDegrees or
	 * doGetRotationInRadians further down.
	 */
	public boolean		doRotation ();
	public void			doSetRotationInDegrees (int new_value);
	public void			doSetRotationOrientation (boolean new_value);
	public boolean		doGetRotationOrientation ();

	public int 			doGetSize ();
	public void 		doSetSize (int new_value);

	/**
	 * There are two read forms for the rotation amount, int degrees and float radians, but only
	 * the degree form has a setter.
	 */
	public int 			doGetRotationInDegrees ();
	public float		doGetRotationInRadians ();

	public boolean		doHasRandomizer ();
	public void			doSetRandomizer (int random);		// also sets UI with ui event call to update application
	public void			doSetRandomizerSilent (int random);	// just update layer, no UI
	public int 			doGetRandomizer ();

	public int 			doGetWidth ();
	public int 			doGetHeight ();

	public void			doSetWidth (int new_value);
	public void			doSetHeight (int new_value);

	public int 			doGetHorizontal ();
	public void 		doSetHorizontal (int new_value);

	public int 			doGetVertical ();
	public void			doSetVertical (int new_value);

	public int 			doGetIteration ();
	/**
	 * setIteration lacks the do prefix that the other members use, so callers and implementers
	 * must use this exact name.
	 */
	public void			setIteration (int new_value);

	public int 			doGetRadius ();
	public void 		doSetRadius (int new_value);

	public int 			doGetRadiusVariant ();
	public void 		doSetRadiusVariant (int new_value);

	public int 			doGetAmount ();
	public void 		doSetAmount (int new_value);

	public int			doGetBrightness ();
	public void 		doSetBrightness (int new_value);

	public int 			doGetShift ();
	public void 		doSetShift (int new_value);

	public int 			doGetAngle ();
	/**
	 * As with rotation, the angle is set only as an int, but it can be read either as that int or
	 * as a float in radians.
	 */
	public float		doGetAngleInRadians ();
	public void 		doSetAngle (int new_value);

	public void 		doSetDistance (int new_value);
	public int			doGetDistance ();

	public void 		doSetZoom (int new_value);
	public int			doGetZoom ();
	/**
	 * Zoom is also written only as an int, with an extra float getter named for radians.
	 */
	public float		doGetZoomInRadians ();

	public int 			doGetThreshold ();
	public void 		doSetThreshold (int new_value);

	public int 			doGetRefraction ();
	public void 		doSetRefraction (int new_value);

	public int 			doGetSpokes ();
	public void 		doSetSpokes (int new_value);

	public int 			doGetFlair ();
	public void 		doSetFlair (int new_value);

	public int 			doGetMin ();
	public void 		doSetMin (int new_value);

	public int 			doGetMax ();
	public void 		doSetMax (int new_value);

	public boolean		doIsSaw ();
	public void 		doSetSaw (boolean new_value);

	public String		doGetText ();
	public void 		doSetText (String text);

	public boolean		doGetBold ();
	public void			doSetBold (boolean new_value);

	public boolean		doGetItalic ();
	public void			doSetItalic (boolean new_value);

	public Font			doGetFont ();
	public void			doSetFont (String new_value);

	/**
	 * Colour randomness is exposed both as the Random source itself and as values drawn from it: a
	 * double, a Color and a monochrome Color.
	 */
	public Random		doGetColorRandomizer ();

	public double		doGetRandomColorDouble ();
	public void			doRenderStart ();
	public Color		doGetRandomColorClass ();
	public Color		doGetRandomMonochromeColor ();

	/**
	 * The fixed-colour state is split across doGetFixedColor, doIsFgFixed/doSetFgFixed and
	 * doIsFixedColor, and only the foreground flag has a setter.
	 */
	public Color		doGetFixedColor ();
	public boolean		doIsFgFixed ();
	public void			doSetFgFixed (boolean new_value);

	public boolean		doIsFixedColor ();

	public Color		doGetBackgroundColor ();
	/**
	 * The name is spelled Forground, and every implementation and caller must match that spelling.
	 */
	public Color		doGetForgroundColor ();

	/**
	 * The foreground and background colours are also reachable one channel at a time, as int red,
	 * green and blue values, each with its own setter.
	 */
	public int 			doGetFgRed ();
	public int 			doGetFgGreen ();
	public int			doGetFgBlue ();
	public void 		doSetFgRed (int new_value);
	public void 		doSetFgGreen (int new_value);
	public void 		doSetFgBlue (int new_value);

	public int 			doGetBgRed ();
	public int 			doGetBgGreen ();
	public int			doGetBgBlue ();
	public void 		doSetBgRed (int new_value);
	public void 		doSetBgGreen (int new_value);
	public void 		doSetBgBlue (int new_value);

	public SeamlessOrientation	doGetOrientationBlend ();
	public void					doSetOrientationBlend (SeamlessOrientation new_blend);

	public Composite				doGetCompositeBlend ();
	/**
	 * The composite selection can be set either by int index or by CompositeList value, but it is
	 * read back only as an int index; doGetCompositeBlend gives the java.awt.Composite form.
	 */
	public void 					doSetCompositeSelected (int index);
	public void 					doSetCompositeSelected (CompositeList comp);
	public int						doGetCompositeSelected ();

	public int			doGetOffsetX ();
	public void 		doSetOffsetX  (int new_value);
	public int			doGetOffsetY ();
	public void 		doSetOffsetY (int new_value);

	/**
	 * These use the store.v1 Layer record type, which is a different class from the layer.Layer
	 * held by the node classes.
	 */
	public Layer		doSaveToStore_V1 ();
	public void			doLoadFromStore_V1 (Layer slot);

}
