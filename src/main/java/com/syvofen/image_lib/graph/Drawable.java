/*
 * Lets a shape draw itself onto a Graphics2D context.
 */
package com.syvofen.image_lib.graph;

import java.awt.Graphics2D;

public interface Drawable {
	void draw(Graphics2D g2);
}
