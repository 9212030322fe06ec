package com.syvofen.image_lib.graph;

import java.awt.Graphics2D;

/**
 * One pixel position, drawn as a single pixel in the current paint.
 */
public class Point implements Drawable {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point point) {
		this(point.x, point.y);
	}

	public void draw(Graphics2D g2) {
		g2.fillRect(x, y, 1, 1);
	}
}
