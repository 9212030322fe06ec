/*
 * Holds a line between two Point ends and draws it in one of two ways. The default is a single
 * Graphics2D drawLine call. BY_POINT instead draws each point of a Bresenham raster one at a time.
 * Choosing BY_POINT replaces the stored ends with that raster, whose first and last entries are
 * still the ends, so draw reads one array in either mode.
 */
package com.syvofen.image_lib.graph;

import java.awt.Graphics2D;
import java.lang.reflect.Array;

/**
 * This class manages a graphic line, by default drawn using Java line graphics.
 */
public class Line<T extends Point> implements Drawable {
	public enum DrawMode {
		BY_POINT,
		JAVA_LINE
	};

	/**
	 * Holds the two ends, or every rasterized point once BY_POINT has been chosen.
	 */
	T[] point_array = null;
	DrawMode draw_mode = DrawMode.JAVA_LINE;

	public Line(T start, T end) {
		point_array = (T[]) Array.newInstance(start.getClass(), 2);
		point_array[0] = (T) new Point(start);
		point_array[1] = (T) new Point(end);
	}

	public void setDrawMode(DrawMode mode) {
		this.draw_mode = mode;

		if (draw_mode == DrawMode.BY_POINT) {
			calculatePoints(point_array[0], point_array[point_array.length - 1]);
		}
	}

	private void calculatePoints(T start, T end) {
		// Bresenham algorithm
		int delta_x = Math.abs(end.x - start.x);
		int delta_y = Math.abs(end.y - start.y);
		int x = start.x;
		int y = start.y;
		int x_increment_1, x_increment_2, y_increment_1, y_increment_2;

		if (end.x >= start.x) {
			x_increment_1 = 1;
			x_increment_2 = 1;
		}
		else {
			x_increment_1 = -1;
			x_increment_2 = -1;
		}

		if (end.y >= start.y) {
			y_increment_1 = 1;
			y_increment_2 = 1;
		}
		else {
			y_increment_1 = -1;
			y_increment_2 = -1;
		}

		int den, num, add, amount;
		// The longer axis steps every pass (the _2 increments), and the shorter axis steps only
		// when num reaches den; from (0,0) to (4,2) this gives (0,0), (1,1), (2,1), (3,2), (4,2).
		if (delta_x >= delta_y) {
			x_increment_1 = 0;
			y_increment_2 = 0;
			den = delta_x;
			num = delta_x / 2;
			add = delta_y;
			amount = delta_x;
		}
		else {
			x_increment_2 = 0;
			y_increment_1 = 0;
			den = delta_y;
			num = delta_y / 2;
			add = delta_x;
			amount = delta_y;
		}

		// One entry per step plus the start, so a zero-length line gets a single point.
		point_array = (T[]) Array.newInstance(start.getClass(), amount + 1); // include our starting point

		for (int current = 0; current <= amount; current++) {
			point_array[current] = (T) new Point(x, y);
			num += add;
			if (num >= den) {
				num -= den;
				x += x_increment_1;
				y += y_increment_1;
			}
			x += x_increment_2;
			y += y_increment_2;
		}
	}

	public void draw(Graphics2D g2) {
		if (draw_mode == DrawMode.BY_POINT) {
			for (Point p : point_array) {
				p.draw(g2);
			}
		}
		else { // use the system
			// The first and last entries are the ends in either array layout.
			g2.drawLine(point_array[0].x, point_array[0].y, point_array[point_array.length-1].x, point_array[point_array.length-1].y);
		}
	}
}
