/*
 * Pairs an AWT color with an integer index that defaults to zero.
 */
package com.syvofen.image_lib.palette;

import java.awt.Color;

public class GradientColor {
	private Color color;
	private int index;
	
	public GradientColor(Color color) {
		this.color = color;
		this.index = 0;
	}

	public GradientColor(Color color, int index) {
		this.color = color;
		this.index = index;
	}
}
