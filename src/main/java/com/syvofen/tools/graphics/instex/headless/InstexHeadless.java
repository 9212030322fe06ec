package com.syvofen.tools.graphics.instex.headless;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.layer.SupportedLayerIndex;
import com.syvofen.tools.graphics.instex.node.HeadlessLayerControls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Renders InSTex recipes without the UI, using headless layer controls.
 *
 * <p>Usage as a library:
 * <pre>
 *   byte[] png = InstexHeadless.render(recipeJson);           // recipe seed
 *   int[]  argb = InstexHeadless.renderArgb(recipeJson, 7);   // override seed
 * </pre>
 *
 * <p>Usage from the command line:
 * <pre>
 *   java -cp jar com.syvofen.tools.graphics.instex.headless.InstexHeadless recipe.json out.png [seed]
 * </pre>
 */
public final class InstexHeadless {

	// Layer dimensions and controls provider are static, so renders are serialized.
	private static final Object RENDER_LOCK = new Object();

	private InstexHeadless() {
	}

	/** Renders the recipe JSON at its stored seed, returning ARGB pixels of size width*height. */
	public static int[] renderArgb( String recipeJson ) {
		return renderArgb( Recipe.fromJson( recipeJson ) );
	}

	/** Renders the recipe JSON at an explicit seed, overriding the seed stored in the recipe. */
	public static int[] renderArgb( String recipeJson, int seed ) {
		Recipe recipe = Recipe.fromJson( recipeJson );
		// Only this parsed copy is changed; the JSON string is untouched.
		recipe.seed = seed;
		return renderArgb( recipe );
	}

	/** Renders an already-parsed recipe (using recipe.seed), returning ARGB pixels of size width*height. */
	public static int[] renderArgb( Recipe recipe ) {
		BufferedImage image = renderToImage( recipe );
		// Row-major with scansize = width: pixel (x, y) is at y*width + x. A 4x3 image gives 12
		// ints, and (1, 2) is at index 9.
		return image.getRGB( 0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth() );
	}

	/** Renders the recipe JSON at its stored seed, returning PNG bytes. */
	public static byte[] render( String recipeJson ) {
		return render( Recipe.fromJson( recipeJson ) );
	}

	/** Renders the recipe JSON at an explicit seed, returning PNG bytes. */
	public static byte[] render( String recipeJson, int seed ) {
		Recipe recipe = Recipe.fromJson( recipeJson );
		recipe.seed = seed;
		return render( recipe );
	}

	/** Renders an already-parsed recipe (using recipe.seed), returning PNG bytes. */
	public static byte[] render( Recipe recipe ) {
		BufferedImage image = renderToImage( recipe );
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Writing to memory gives no real I/O; any IOException is rethrown unchecked.
			ImageIO.write( image, "PNG", out );
			return out.toByteArray();
		}
		catch( IOException ex ) {
			throw new IllegalStateException( "Failed to encode PNG", ex );
		}
	}

	/** Renders the recipe into an image at the recipe seed. */
	public static BufferedImage renderToImage( Recipe recipe ) {
		// The provider is restored in the finally block even if a layer fails. The width and
		// height set below are never restored.
		synchronized( RENDER_LOCK ) {
			Layer.ControlsProvider previousProvider = Layer.getControlsProvider();
			Layer.doSetControlsProvider( HeadlessLayerControls::new );
			try {
				Layer.doSetWidth( recipe.width );
				Layer.doSetHeight( recipe.height );

				BufferedImage merge_buffer = new BufferedImage( recipe.width, recipe.height, Layer.doGetColorModel() );
				// Layers render in recipe list order into the same buffer.
				for( com.syvofen.tools.graphics.instex.store.v1.Layer record : recipe.layers ) {
					Layer layer = buildLayer( record, recipe.seed );
					if( layer == null ) {
						continue;
					}
					layer.doRender( merge_buffer );
				}
				return merge_buffer;
			}
			finally {
				Layer.doSetControlsProvider( previousProvider );
			}
		}
	}

	private static Layer buildLayer( com.syvofen.tools.graphics.instex.store.v1.Layer record, int seed ) {
		// An unknown type fails the whole render instead of skipping that layer.
		Layer layer = SupportedLayerIndex.doGetEmptyLayerByName( record.type );
		if( layer == null ) {
			throw new IllegalArgumentException( "Unknown layer type in recipe: " + record.type );
		}
		layer.init();
		LayerControlsInterface controls = layer.getControls();
		// Inside renderToImage the provider is headless, so the stored settings are always loaded.
		if( controls instanceof HeadlessLayerControls headless ) {
			headless.doLoadFromStore_V1( record );
		}
		// The recipe seed offsets each layer's stored randomizer value.
		controls.doSetRandomizer( controls.doGetRandomizer() + seed );
		// A stored value of 5 with seed 7 gives 12; seed 0 keeps stored values. The int sum wraps
		// on overflow.
		return layer;
	}

	/** Command-line entry point: InstexHeadless &lt;recipe.json&gt; &lt;out.png&gt; [seed] */
	public static void main( String[] args ) throws IOException {
		if( args.length < 2 ) {
			System.err.println( "Usage: InstexHeadless <recipe.json> <out.png> [seed]" );
			// System.exit never returns; the return only ends control flow for the compiler.
			System.exit( 2 );
			return;
		}
		// An unreadable path makes main throw IOException.
		String recipeJson = Files.readString( Path.of( args[0] ), StandardCharsets.UTF_8 );
		Recipe recipe = Recipe.fromJson( recipeJson );
		if( args.length >= 3 ) {
			// A non-numeric seed throws NumberFormatException before anything is written.
			recipe.seed = Integer.parseInt( args[2] );
		}
		byte[] png = render( recipe );
		Files.write( Path.of( args[1] ), png );
		System.out.println(
			"Wrote " + args[1] + " (" + recipe.width + "x" + recipe.height + ", " +
			recipe.layers.size() + " layers, seed " + recipe.seed + ")"
		);
	}
}
