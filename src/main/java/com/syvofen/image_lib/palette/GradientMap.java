/*
 * Fills the inherited palette list with a color ramp built from colors keyed by index. build walks
 * the keys in ascending order and adds one blended color per index step between neighboring keys.
 * Each segment starts with its own first color, and the last key's color is never added. A single
 * key yields an empty palette.
 */
package com.syvofen.image_lib.palette;

import java.awt.Color;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class builds a color scale, often called a gradient map, based on a
 * given set of colors, and an optional index.
 */
public class GradientMap extends Palette {
	public static enum Algorithm {
		AVERAGE,
	};
	
	private Algorithm method = Algorithm.AVERAGE;
	/**
	 * Keyed by index, so a second color at an existing index replaces the first.
	 */
	private TreeMap<Integer, Color> colors = new TreeMap<Integer,Color>();

  public GradientMap() {
  }

  public void clearGradient() {
	  super.clear();
	  colors.clear();
  }
  
  public void addGradientColor(Color color) {
	  // Uses index zero, replacing any color already stored there.
	  colors.put(0, color);
  }
  
  public void addGradientColor(Color color, int index) {
	  colors.put(index,  color);
  }
  
  public void build() {
	  // Clearing first stops a repeated build from appending to the old ramp.
	  clear();
	  
	  Color last_color = null;
	  int last_index = 0;
	  SortedSet<Integer> key_set = new TreeSet<Integer>(colors.keySet()); 
	  Iterator<Integer> it = key_set.iterator();
	  while (it.hasNext()) {
		  Integer index = it.next();
		  Color found_color = colors.get(index);
		  
		  if (last_color != null && index > last_index) {
			  // For black at key 0 and white at key 4, this adds four colors at 0%, 25%, 50% and
			  // 75% white.
			  int gradient_color_count = index - last_index; // how many colors we need between
			  for (int loop = 0; loop < gradient_color_count; loop++) {
				  Color gradient_color = null;
				  switch (method) {
				  	case AVERAGE:
				  	default:
				  		gradient_color = mixAverage(last_color, found_color, loop, gradient_color_count);
				  		break;
				  };
				  
				  add(gradient_color);
			  }
		  }
		  
		  last_index = index;
		  last_color = found_color;
	  }
  }
  
  private Color mixAverage(Color color1, Color color2, int step, int steps) {
	  // Pink is what comes back if the blend throws.
	  Color mix = Color.pink;
	  
	  try {
		  float mix_percentage = (float) step / (float) steps;
		  // With a channel going from 0 to 255, step 1 of 4 gives 63.75, which truncates to 63.
		  int red_avg = (int) ((color2.getRed() * mix_percentage) + (color1.getRed() * (1.0f - mix_percentage)));
		  int green_avg = (int) ((color2.getGreen() * mix_percentage) + (color1.getGreen() * (1.0f - mix_percentage)));
		  int blue_avg = (int) ((color2.getBlue() * mix_percentage) + (color1.getBlue() * (1.0f - mix_percentage)));
		  // The three-argument constructor makes an opaque color, so any alpha in the inputs is
		  // dropped.
		  mix = new Color(red_avg, green_avg, blue_avg);
	  }
	  catch (Exception ex) {
		  ex.printStackTrace();
	  }
	  
	  return mix;
  }
}
