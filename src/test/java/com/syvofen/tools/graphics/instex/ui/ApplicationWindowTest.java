/*
 * Exercises the editor window through its own methods: undo and redo of the layer list, opening
 * and saving recipe files, and composing the image. It compares what the window composes with
 * InstexHeadless.renderArgb on the same recipe text. One window is opened for the class and shared
 * by every test, so each test first clears or reopens the state it relies on. Every call into the
 * window goes through onFx, which runs the body on the FX thread and blocks the test thread until
 * it finishes. The layer controls provider is switched to LayerControls for this class and back to
 * the headless one afterwards.
 */
package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.headless.InstexHeadless;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.layer.draw.Circles;
import com.syvofen.tools.graphics.instex.layer.draw.Lines;
import com.syvofen.tools.graphics.instex.node.HeadlessLayerControls;
import com.syvofen.tools.graphics.instex.node.LayerControls;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the editor window's own code on the JavaFX thread; needs a display (CI runs under Xvfb). */
class ApplicationWindowTest {

	/**
	 * Shared by all tests; when ApplicationWindow.getApp() already returns a window, that one is
	 * reused instead of building a second.
	 */
	private static ApplicationWindow app;

	/**
	 * Anything the body throws, failed assertions included, completes the future exceptionally, so
	 * result.get() rethrows it wrapped in an ExecutionException and the test fails on its own
	 * thread.
	 */
	private static <T> T onFx(Callable<T> body) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(body.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get();
	}

	@BeforeAll
	static void openWindow() throws Exception {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// another test class in this JVM started the toolkit
		}
		// With implicit exit on, the toolkit would shut down when its last window closes, and
		// later test classes in this JVM could not start it again.
		Platform.setImplicitExit(false);
		app = onFx(() -> {
			// Set before the window is created so the layers made for it get LayerControls rather
			// than the headless controls.
			Layer.doSetControlsProvider(LayerControls::new);
			return ApplicationWindow.getApp() != null ? ApplicationWindow.getApp() : new ApplicationWindow();
		});
	}

	@AfterAll
	static void restoreHeadlessControls() {
		// Restores the headless provider so later test classes in the same JVM create layers
		// without JavaFX controls.
		Layer.doSetControlsProvider(HeadlessLayerControls::new);
	}

	private static int[] pixels(BufferedImage image) {
		// Reads every pixel as packed ARGB ints, row by row, so two images can be compared with
		// assertArrayEquals.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void undoRestoresThePreviousLayerListAndRedoReappliesIt() throws Exception {
		onFx(() -> {
			// Starts from an empty layer list because the window is shared with the other tests.
			app.doRemoveAllLayers();
			app.buttonClick(null, new Circles());
			Layer first = app.doGetAppliedLayers().getLayer(0);
			app.buttonClick(null, new Lines());
			assertEquals(2, app.doGetAppliedLayers().getChildren().size());
			app.doUndo();
			assertEquals(1, app.doGetAppliedLayers().getChildren().size());
			// assertSame requires undo to restore the very Layer object added first, not an equal
			// copy.
			assertSame(first, app.doGetAppliedLayers().getLayer(0));
			app.doRedo();
			// Redo puts the Lines layer back at index 1, after the Circles layer.
			assertInstanceOf(Lines.class, app.doGetAppliedLayers().getLayer(1));
			return null;
		});
	}

	@Test
	void aRecipeSavedByTheEditorReadsBackEqual(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("wall.json");
		Files.writeString(file, "{\"width\": 48, \"height\": 48, \"layers\": ["
				+ "{\"type\": \"Strata\", \"randomizer\": 4, \"displayName\": \"bands\"},"
				+ "{\"type\": \"New Circle\", \"randomizer\": 8, \"count\": 5, \"filter\": \"OVERLAY\"}]}");
		List<Object> saved = onFx(() -> {
			assertTrue(app.doOpenRecipeSession(file.toFile()));
			assertTrue(app.doSave());
			String first = Files.readString(file);
			int[] shown = pixels(app.doComposeToImage());
			// Reopening the saved file and saving again must keep both the composed pixels and the
			// file text, so a save round trip neither loses nor alters anything.
			assertTrue(app.doOpenRecipeSession(file.toFile()));
			assertTrue(app.doSave());
			assertArrayEquals(shown, pixels(app.doComposeToImage()));
			return List.of(first, Files.readString(file));
		});
		assertEquals(saved.get(0), saved.get(1));
		// The displayName given in the hand-written file must still be present after saving.
		assertTrue(((String) saved.get(0)).contains("\"displayName\": \"bands\""));
	}

	@Test
	void theEditorShowsWhatInstexHeadlessRendersForAThinRecipe(@TempDir Path dir) throws Exception {
		// Fields left out take each side's defaults; an unknown blend name falls back on both.
		String recipe = "{\"width\": 64, \"height\": 64, \"layers\": ["
				+ "{\"type\": \"Seamless Perlin Noise\", \"randomizer\": 2, \"min\": 0, \"max\": 255, \"filter\": \"NORMAL\"},"
				+ "{\"type\": \"New Circle\", \"randomizer\": 3},"
				+ "{\"type\": \"Text\", \"text\": \"ab\", \"filter\": \"NO_SUCH_BLEND\"},"
				+ "{\"type\": \"Gaussian Blur\"}]}";
		Path file = dir.resolve("thin.json");
		Files.writeString(file, recipe);
		int[] shown = onFx(() -> {
			assertTrue(app.doOpenRecipeSession(file.toFile()));
			return pixels(app.doComposeToImage());
		});
		// The comparison is pixel for pixel, so the defaults the editor fills in for omitted
		// fields must match the headless renderer's.
		assertArrayEquals(InstexHeadless.renderArgb(recipe), shown);
	}

	@Test
	void theEditorShowsAndSavesWhatInstexHeadlessRendersAtTheRecipeSeed(@TempDir Path dir) throws Exception {
		String recipe = "{\"width\": 48, \"height\": 48, \"seed\": 3, \"layers\": ["
				+ "{\"type\": \"Strata\", \"randomizer\": 4}, {\"type\": \"New Circle\", \"randomizer\": 8, \"filter\": \"OVERLAY\"}]}";
		Path file = dir.resolve("seeded.json");
		Files.writeString(file, recipe);
		int[] shown = onFx(() -> {
			assertTrue(app.doOpenRecipeSession(file.toFile()));
			assertTrue(app.doSave());
			return pixels(app.doComposeToImage());
		});
		assertArrayEquals(InstexHeadless.renderArgb(recipe), shown);
		// The file as saved must also render the same headlessly, so saving keeps everything that
		// shapes the image, including seed 3.
		assertArrayEquals(shown, InstexHeadless.renderArgb(Files.readString(file)));
	}
}
