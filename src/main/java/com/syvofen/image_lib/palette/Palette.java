package com.syvofen.image_lib.palette;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Random;

/**
 * So far, this is effectively a wrapper for a simple array, though it has
 * added helper functions for pulling colors by index or by percentage. If
 * this class fails to provide features one may wish to utilize, one may
 * always derive from it to extend the class's functionality.
 */
public class Palette extends ArrayList<Color> {
	public Color getColor(int index) {
		return get(index);
	}

	/**
	 * Percent 0-100 maps to index 0 through size-1, truncated. For example, 50 with 5 colors gives
	 * index 2. On an empty palette, get throws.
	 */
	public Color getColorByScale(int percent) {
		double scale = percent / 100.0;
		scale *= (size() - 1);
		return getColor((int) scale);
	}
	
	public void shuffle(Random rand) {
		for (int loop = size()-1; loop > 0; loop--) {
			// The index ranges from 0 to loop, so each position swaps with an earlier one or
			// with itself.
			int index = rand.nextInt(loop + 1);
			Color temp = get(loop);
			set(loop, get(index));
			set(index, temp);
		}
	}
}
