/*
 * Maps each supported layer type to a fixed integer index and back. doGetIndexByLayer turns a
 * layer object into its index through an instanceof chain. doGetNewLayerByIndex finds the constant
 * with a given index and calls doGetNewLayer to build that layer from a file version and stream.
 * doGetEmptyLayer makes a default instance per constant, and doGetEmptyLayerByName resolves a
 * constant through a tool-name map built once, lazily, from those default instances. UNKNOWN and
 * DRAW_SHAPE_POLYGON have no layer class behind them.
 */
package com.syvofen.tools.graphics.instex.layer;

import com.syvofen.tools.graphics.instex.layer.draw.Brick;
import com.syvofen.tools.graphics.instex.layer.draw.Burst;
import com.syvofen.tools.graphics.instex.layer.draw.Circles;
import com.syvofen.tools.graphics.instex.layer.draw.FBmNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.Lava;
import com.syvofen.tools.graphics.instex.layer.draw.Lines;
import com.syvofen.tools.graphics.instex.layer.draw.Noise;
import com.syvofen.tools.graphics.instex.layer.draw.PerlinNoise2d;
import com.syvofen.tools.graphics.instex.layer.draw.PerlinNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.PlasmaSine;
import com.syvofen.tools.graphics.instex.layer.draw.Rectangles;
import com.syvofen.tools.graphics.instex.layer.draw.SimplexNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.Strata;
import com.syvofen.tools.graphics.instex.layer.draw.Text;
import com.syvofen.tools.graphics.instex.layer.draw.ValueNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.Water;
import com.syvofen.tools.graphics.instex.layer.draw.WoodGrain;
import com.syvofen.tools.graphics.instex.layer.draw.WorleyNoiseSeamless;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.DrawMolecules;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.DrawOrbs;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.GradientLinear;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.GradientRadial;
import com.syvofen.tools.graphics.instex.layer.draw.gradient.GradientSquare;
import com.syvofen.tools.graphics.instex.layer.filters.BoxBlur;
import com.syvofen.tools.graphics.instex.layer.filters.GaussianBlur;
import com.syvofen.tools.graphics.instex.layer.filters.Glow;
import com.syvofen.tools.graphics.instex.layer.filters.MotionBlur;
import com.syvofen.tools.graphics.instex.layer.filters.SlowMotionBlur;
import com.syvofen.tools.graphics.instex.layer.filters.Soften;
import com.syvofen.tools.graphics.instex.layer.filters.Sphere;
import com.syvofen.tools.graphics.instex.layer.filters.Twirl;
import com.syvofen.tools.graphics.instex.layer.filters.Unsharpen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enumerates supported layer types and their file indices.
 *
 */
public enum SupportedLayerIndex {
	/**
	 * The high half is 0x0001 for every DRAW_ constant and 0x0002 for every FILTER_ constant.
	 * UNKNOWN is 0, the value doGetIndexByLayer returns for an unrecognised layer. Values must
	 * stay distinct and unchanged, because doGetNewLayerByIndex takes the first constant whose
	 * index matches, so an edited value makes an index produced earlier resolve to another type or
	 * to null.
	 */
	UNKNOWN(0x00000000),

	DRAW_NOISE(0x00010001),
	DRAW_NOISE_SIMPLEX(0x00010002),
	DRAW_NOISE_WORLEY(0x00010003),
	DRAW_NOISE_FBM(0x00010004),
	DRAW_NOISE_VALUE(0x00010005),
	DRAW_NOISE_LAVA(0x00010006),
	DRAW_NOISE_STRATA(0x00010007),
	DRAW_NOISE_WOOD(0x00010008),
	DRAW_NOISE_WATER(0x00010009),

	DRAW_SHAPE_LINE(0x00010101),
	DRAW_SHAPE_ELIPSE(0x00010102),
	DRAW_SHAPE_RECTANGLE(0x00010103),
	DRAW_SHAPE_POLYGON(0x00010104),
	DRAW_SHAPE_BURST(0x00010105),
	DRAW_SHAPE_TEXT(0x00010106),
	DRAW_SHAPE_BRICK(0x00010107),

	DRAW_PERLIN_2D(0x00010200),
	DRAW_PERLIN_SEAMLESS(0x00010201),
	DRAW_PLASMA_SINE(0x00010202),

	DRAW_GRADIENT_LINEAR(0x00010300),
	DRAW_GRADIENT_RADIAL(0x00010301),
	DRAW_GRADIENT_SQUARE(0x00010302),
	DRAW_GRADIENT_ORBS(0x00010303),
	DRAW_GRADIENT_MOLECULES(0x00010304),

	FILTER_BLUR_BOX(0x00020001),
	FILTER_BLUR_GAUSSIAN(0x00020002),
	FILTER_BLUR_GLOW(0x00020003),
	FILTER_BLUR_MOTION(0x00020004),
	FILTER_BLUR_SLOW_MOTION(0x00020005),
	FILTER_BLUR_SOFTEN(0x00020006),
	FILTER_BLUR_SPHERE(0x00020007),
	FILTER_BLUR_TWIRL(0x00020008),
	FILTER_BLUR_UNSHARPEN(0x00020009);

	private int _index;

	/**
	 * Initializes SupportedLayerIndex.
	 *
	 * @param n file index
	 *
	 */
	private SupportedLayerIndex(int n) {
		_index = n;
	}

	/**
	 * Null until first use; volatile so that a thread seeing the non-null reference also sees the
	 * fully built map.
	 */
	private static volatile Map<String, SupportedLayerIndex> TOOL_NAME_INDEX = null;

	/**
	 * Double-checked locking: the unsynchronized test skips the lock once the map exists, and the
	 * second test inside the lock keeps two threads that both saw null from building it twice.
	 * Building constructs one default layer per constant, each running the controls provider.
	 * Constants whose doGetEmptyLayer is null are skipped, which covers UNKNOWN and
	 * DRAW_SHAPE_POLYGON. If two types report the same tool name, put keeps the later constant in
	 * declaration order.
	 */
	private static Map<String, SupportedLayerIndex> toolNameIndex() {
		if (TOOL_NAME_INDEX == null)
			synchronized (SupportedLayerIndex.class) {
				if (TOOL_NAME_INDEX == null) {
					// The map is filled locally and published only after the alias is added and
					// the map is wrapped unmodifiable, so readers never see a partial map. "Cube
					// Blur" is added only if no layer already reports that tool name, so it never
					// displaces a real one.
					var working_map = new HashMap<String, SupportedLayerIndex>();
					for (var idx : SupportedLayerIndex.values()) {
						var layer = idx.doGetEmptyLayer();
						if (layer != null)
							working_map.put(layer.doGetToolName(), idx);
					}

					// extra name mapped to box blur
					working_map.putIfAbsent("Cube Blur", FILTER_BLUR_BOX);

					// assign
					TOOL_NAME_INDEX = Collections.unmodifiableMap(working_map);
				}
			}

		return TOOL_NAME_INDEX;
	}

	/**
	 * Gets Layer of version and stream.
	 *
	 * @param fileVersion int
	 * @param inStream InputStream
	 * @return Layer
	 *
	 */
	public Layer doGetNewLayer(int fileVersion, InputStream inStream)throws IOException{
		final Layer ret;
		
		// Each branch passes the version and stream to that class's reading constructor, which
		// consumes the layer's data. DRAW_SHAPE_POLYGON throws IOException instead, and UNKNOWN
		// falls to default and yields null without touching the stream.
		switch (this) {
			case DRAW_NOISE -> ret = new Noise(fileVersion, inStream);
			case DRAW_NOISE_SIMPLEX -> ret = new SimplexNoiseSeamless(fileVersion, inStream);
			case DRAW_NOISE_WORLEY -> ret = new WorleyNoiseSeamless(fileVersion, inStream);
			case DRAW_NOISE_FBM -> ret = new FBmNoiseSeamless(fileVersion, inStream);
			case DRAW_NOISE_VALUE -> ret = new ValueNoiseSeamless(fileVersion, inStream);
			case DRAW_NOISE_LAVA -> ret = new Lava(fileVersion, inStream);
			case DRAW_NOISE_STRATA -> ret = new Strata(fileVersion, inStream);
			case DRAW_NOISE_WOOD -> ret = new WoodGrain(fileVersion, inStream);
			case DRAW_NOISE_WATER -> ret = new Water(fileVersion, inStream);
			case DRAW_SHAPE_LINE -> ret = new Lines(fileVersion, inStream);
			case DRAW_SHAPE_ELIPSE -> ret = new Circles(fileVersion, inStream);
			case DRAW_SHAPE_RECTANGLE -> ret = new Rectangles(fileVersion, inStream);
			case DRAW_SHAPE_BURST -> ret = new Burst(fileVersion, inStream);
			case DRAW_SHAPE_TEXT -> ret = new Text(fileVersion, inStream);
			case DRAW_SHAPE_BRICK -> ret = new Brick(fileVersion, inStream);
			case DRAW_SHAPE_POLYGON -> throw new IOException("Polygon not implemented!");
			case DRAW_PERLIN_2D -> ret = new PerlinNoise2d(fileVersion, inStream);
			case DRAW_PERLIN_SEAMLESS -> ret = new PerlinNoiseSeamless(fileVersion, inStream);
			case DRAW_PLASMA_SINE -> ret = new PlasmaSine(fileVersion, inStream);
			case DRAW_GRADIENT_LINEAR -> ret = new GradientLinear(fileVersion, inStream);
			case DRAW_GRADIENT_RADIAL -> ret = new GradientRadial(fileVersion, inStream);
			case DRAW_GRADIENT_SQUARE -> ret = new GradientSquare(fileVersion, inStream);
			case DRAW_GRADIENT_ORBS -> ret = new DrawOrbs(fileVersion, inStream);
			case DRAW_GRADIENT_MOLECULES -> ret = new DrawMolecules(fileVersion, inStream);
			case FILTER_BLUR_BOX -> ret = new BoxBlur(fileVersion, inStream);
			case FILTER_BLUR_GAUSSIAN -> ret = new GaussianBlur(fileVersion, inStream);
			case FILTER_BLUR_GLOW -> ret = new Glow(fileVersion, inStream);
			case FILTER_BLUR_MOTION -> ret = new MotionBlur(fileVersion, inStream);
			case FILTER_BLUR_SLOW_MOTION -> ret = new SlowMotionBlur(fileVersion, inStream);
			case FILTER_BLUR_SOFTEN -> ret = new Soften(fileVersion, inStream);
			case FILTER_BLUR_SPHERE -> ret = new Sphere(fileVersion, inStream);
			case FILTER_BLUR_TWIRL -> ret = new Twirl(fileVersion, inStream);
			case FILTER_BLUR_UNSHARPEN -> ret = new Unsharpen(fileVersion, inStream);

			default -> ret = null;
		}
		
		return ret;

	}

	/**
	 * Gets an empty layer of this type.
	 *
	 * @return Layer
	 *
	 */
	public Layer doGetEmptyLayer() {
		// Builds a fresh instance on each call, so the probe objects created in toolNameIndex are
		// never handed out. Returns null for DRAW_SHAPE_POLYGON and UNKNOWN.
		return switch (this) {
			case DRAW_NOISE -> new Noise();
			case DRAW_NOISE_SIMPLEX -> new SimplexNoiseSeamless();
			case DRAW_NOISE_WORLEY -> new WorleyNoiseSeamless();
			case DRAW_NOISE_FBM -> new FBmNoiseSeamless();
			case DRAW_NOISE_VALUE -> new ValueNoiseSeamless();
			case DRAW_NOISE_LAVA -> new Lava();
			case DRAW_NOISE_STRATA -> new Strata();
			case DRAW_NOISE_WOOD -> new WoodGrain();
			case DRAW_NOISE_WATER -> new Water();
			
			case DRAW_SHAPE_LINE -> new Lines();
			case DRAW_SHAPE_ELIPSE -> new Circles();
			case DRAW_SHAPE_RECTANGLE -> new Rectangles();
			case DRAW_SHAPE_POLYGON -> null;
			case DRAW_SHAPE_BURST -> new Burst();
			case DRAW_SHAPE_TEXT -> new Text();
			case DRAW_SHAPE_BRICK -> new Brick();
			
			case DRAW_PERLIN_2D -> new PerlinNoise2d();
			case DRAW_PERLIN_SEAMLESS -> new PerlinNoiseSeamless();
			case DRAW_PLASMA_SINE -> new PlasmaSine();
			
			case DRAW_GRADIENT_LINEAR -> new GradientLinear();
			case DRAW_GRADIENT_RADIAL -> new GradientRadial();
			case DRAW_GRADIENT_SQUARE -> new GradientSquare();
			case DRAW_GRADIENT_ORBS -> new DrawOrbs();
			case DRAW_GRADIENT_MOLECULES -> new DrawMolecules();
			
			case FILTER_BLUR_BOX -> new BoxBlur();
			case FILTER_BLUR_GAUSSIAN -> new GaussianBlur();
			case FILTER_BLUR_GLOW -> new Glow();
			case FILTER_BLUR_MOTION -> new MotionBlur();
			case FILTER_BLUR_SLOW_MOTION -> new SlowMotionBlur();
			case FILTER_BLUR_SOFTEN -> new Soften();
			case FILTER_BLUR_SPHERE -> new Sphere();
			case FILTER_BLUR_TWIRL -> new Twirl();
			case FILTER_BLUR_UNSHARPEN -> new Unsharpen();
			
			default -> null;
		};

	}

	/**
	 * Gets an empty layer by its tool name.
	 *
	 * @param name String
	 * @return
	 * Layer, or null if the name is unknown
	 *
	 */
	public static Layer doGetEmptyLayerByName(String name) {
		// The lookup is an exact, case-sensitive string match, and a name not in the map gives
		// null. A matching name yields a new layer on every call. For example, "Cube Blur"
		// resolves to FILTER_BLUR_BOX and returns a new BoxBlur, unless a layer already claimed
		// that name.
		var idx = toolNameIndex().get(name);

		return idx != null ? idx.doGetEmptyLayer() : null;
	}

	/**
	 * Gets the file index of a layer.
	 *
	 * @param layer Layer
	 * @return int
	 *
	 */
	public static int doGetIndexByLayer(Layer layer) {
        // The first matching test wins, so if one listed class extends another, the subclass must
        // be tested first. DrawMolecules is checked before DrawOrbs, the reverse of their
        // declaration order.
        if (layer instanceof Noise) {
            return DRAW_NOISE._index;
        }
		if (layer instanceof SimplexNoiseSeamless) {
			return DRAW_NOISE_SIMPLEX._index;
		}
		if (layer instanceof WorleyNoiseSeamless) {
			return DRAW_NOISE_WORLEY._index;
		}
		if (layer instanceof FBmNoiseSeamless) {
			return DRAW_NOISE_FBM._index;
		}
		if (layer instanceof ValueNoiseSeamless) {
			return DRAW_NOISE_VALUE._index;
		}
		if (layer instanceof Lava) {
			return DRAW_NOISE_LAVA._index;
		}
		if (layer instanceof Strata) {
			return DRAW_NOISE_STRATA._index;
		}
		if (layer instanceof WoodGrain) {
			return DRAW_NOISE_WOOD._index;
		}
		if (layer instanceof Water) {
			return DRAW_NOISE_WATER._index;
		}
		
		if (layer instanceof Lines) {
			return DRAW_SHAPE_LINE._index;
		}
		if (layer instanceof Circles) {
			return DRAW_SHAPE_ELIPSE._index;
		}
		if (layer instanceof Rectangles) {
			return DRAW_SHAPE_RECTANGLE._index;
		}
		if (layer instanceof Burst) {
			return DRAW_SHAPE_BURST._index;
		}
		if (layer instanceof Text) {
			return DRAW_SHAPE_TEXT._index;
		}
		if (layer instanceof Brick) {
			return DRAW_SHAPE_BRICK._index;
		}
		
		if (layer instanceof PerlinNoise2d) {
			return DRAW_PERLIN_2D._index;
		}
		if (layer instanceof PerlinNoiseSeamless) {
			return DRAW_PERLIN_SEAMLESS._index;
		}
		if (layer instanceof PlasmaSine) {
			return DRAW_PLASMA_SINE._index;
		}
		if (layer instanceof GradientLinear) {
			return DRAW_GRADIENT_LINEAR._index;
		}
		if (layer instanceof GradientRadial) {
			return DRAW_GRADIENT_RADIAL._index;
		}
		if (layer instanceof GradientSquare) {
			return DRAW_GRADIENT_SQUARE._index;
		}
		if (layer instanceof DrawMolecules) {
			return DRAW_GRADIENT_MOLECULES._index;
		}
		if (layer instanceof DrawOrbs) {
			return DRAW_GRADIENT_ORBS._index;
		}
		
		if (layer instanceof BoxBlur) {
			return FILTER_BLUR_BOX._index;
		}
		if (layer instanceof GaussianBlur) {
			return FILTER_BLUR_GAUSSIAN._index;
		}
		if (layer instanceof Glow) {
			return FILTER_BLUR_GLOW._index;
		}
		if (layer instanceof MotionBlur) {
			return FILTER_BLUR_MOTION._index;
		}
		if (layer instanceof SlowMotionBlur) {
			return FILTER_BLUR_SLOW_MOTION._index;
		}
		if (layer instanceof Soften) {
			return FILTER_BLUR_SOFTEN._index;
		}
		if (layer instanceof Sphere) {
			return FILTER_BLUR_SPHERE._index;
		}
		if (layer instanceof Twirl) {
			return FILTER_BLUR_TWIRL._index;
		}
		if (layer instanceof Unsharpen) {
			return FILTER_BLUR_UNSHARPEN._index;
		}

		// Reached for any layer whose class is not listed above. The returned 0 maps back to
		// UNKNOWN, for which doGetNewLayerByIndex yields null. A null layer fails every instanceof
		// test and throws NullPointerException here when its tool name is read.
		Logger.getLogger(SupportedLayerIndex.class.getName()).log(Level.SEVERE,
				"Failed to get index by layer {0}", layer.doGetToolName());

		return UNKNOWN._index;

	}

	/**
	 * Gets new layer of index, version and stream
	 *
	 * @param index int
	 * @param fileVersion int
	 * @param inStream InputStream
	 * @return Layer
	 *
	 * @throws IOException
	 */
	public static Layer doGetNewLayerByIndex(int index, int fileVersion, InputStream inStream) throws IOException {
		// Linear scan over all constants. For example, 0x00020001 matches FILTER_BLUR_BOX and
		// reads a BoxBlur from the stream. An index matching no constant returns null, and 0 also
		// returns null via UNKNOWN; in both cases the stream is left unread.
		for (var cl : SupportedLayerIndex.values()) {
			if (cl._index == index)
				return cl.doGetNewLayer(fileVersion, inStream);
		}

		return null;

	}

}
