package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.InSTex;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Dialog that drives batch variation export.
 *
 * <p>Each variation is produced on the FX thread, then saved to disk from the
 * background {@link Task} thread. Random layers are re-seeded either
 * sequentially or with fresh random values, and their original seeds are
 * restored once the export ends.
 *
 * <p>Progress is bound to a {@link ProgressBar} and {@link Task#updateProgress}
 * is called so the bar updates automatically. The "Export All" button is
 * disabled while the task runs.</p>
 */
public class BatchExportDialog extends Stage
{
	private static final Logger LOG = Logger.getLogger(BatchExportDialog.class.getName());

	private final ApplicationWindow app;

	private final TextField fieldCount;
	private final TextField fieldDirectory;
	private final TextField fieldPattern;
	private final RadioButton radioSequential;
	private final RadioButton radioRandom;
	private final ProgressBar progressBar;
	private final Label labelStatus;
	private final Button btnExport;
	private final Button btnCancel;

	/**
	 * Null until the first export starts. Each export replaces it.
	 */
	private Task<Void> activeTask = null;

	public BatchExportDialog(ApplicationWindow app)
	{
		this.app = app;

		initOwner(InSTex.getStage());
		initModality(Modality.APPLICATION_MODAL);
		setTitle("Batch Export");
		setResizable(false);

		GridPane grid = new GridPane();
		grid.setHgap(8.0);
		grid.setVgap(6.0);
		grid.setPadding(new Insets(12));

		grid.add(new Label("Variation count:"), 0, 0);
		fieldCount = new TextField("10");
		fieldCount.setPrefWidth(80.0);
		grid.add(fieldCount, 1, 0);

		grid.add(new Label("Output directory:"), 0, 1);
		HBox dirBox = new HBox(4.0);
		fieldDirectory = new TextField(System.getProperty("user.home"));
		fieldDirectory.setPrefWidth(220.0);
		Button btnBrowse = new Button("Browse...");
		btnBrowse.setOnAction(e -> doBrowseDirectory());
		dirBox.getChildren().addAll(fieldDirectory, btnBrowse);
		grid.add(dirBox, 1, 1);

		grid.add(new Label("Filename pattern:"), 0, 2);
		fieldPattern = new TextField("texture_{n}.png");
		grid.add(fieldPattern, 1, 2);

		grid.add(new Label("Seed mode:"), 0, 3);
		ToggleGroup seedGroup = new ToggleGroup();
		radioSequential = new RadioButton("Sequential from current");
		radioSequential.setToggleGroup(seedGroup);
		radioSequential.setSelected(true);
		radioRandom = new RadioButton("Fully random");
		radioRandom.setToggleGroup(seedGroup);
		VBox seedBox = new VBox(4.0, radioSequential, radioRandom);
		grid.add(seedBox, 1, 3);

		progressBar = new ProgressBar(0.0);
		progressBar.setPrefWidth(340.0);
		progressBar.setVisible(false);
		grid.add(progressBar, 0, 4, 2, 1);

		labelStatus = new Label("");
		grid.add(labelStatus, 0, 5, 2, 1);

		btnExport = new Button("Export All");
		btnExport.setDefaultButton(true);
		btnExport.setOnAction(e -> doStartExport());

		btnCancel = new Button("Cancel");
		btnCancel.setOnAction(e -> doCancel());

		HBox btnBox = new HBox(8.0, btnExport, btnCancel);
		grid.add(btnBox, 0, 6, 2, 1);

		setScene(new Scene(grid));
	}

	private void doBrowseDirectory()
	{
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Select Output Directory");
		File current = new File(fieldDirectory.getText());
		if (current.isDirectory())
		{
			chooser.setInitialDirectory(current);
		}
		File chosen = chooser.showDialog(this);
		if (chosen != null)
		{
			fieldDirectory.setText(chosen.getAbsolutePath());
		}
	}

	private void doCancel()
	{
		// Cancelling interrupts the export's wait or stops its loop at the next isCancelled check;
		// the seeds are restored either way. The dialog closes right away.
		if (activeTask != null && activeTask.isRunning())
		{
			activeTask.cancel();
		}
		close();
	}

	/**
	 * Validates the inputs, records each layer's seed, then renders each variation on the FX
	 * thread and writes it from a background thread.
	 */
	private void doStartExport()
	{
		// Parse and validate inputs.
		int count;
		try
		{
			count = Integer.parseInt(fieldCount.getText().trim());
			// Zero or negative counts get the same message as non-numeric input.
			if (count < 1) throw new NumberFormatException("count must be positive");
		}
		catch (NumberFormatException ex)
		{
			labelStatus.setText("Invalid variation count.");
			return;
		}

		File outputDir = new File(fieldDirectory.getText().trim());
		if (!outputDir.isDirectory())
		{
			labelStatus.setText("Output directory does not exist.");
			return;
		}

		String pattern = fieldPattern.getText().trim();
		if (pattern.isEmpty())
		{
			labelStatus.setText("Filename pattern must not be empty.");
			return;
		}

		boolean sequential = radioSequential.isSelected();

		// Capture the original seeds of each layer so we can restore them afterwards.
		final List<Integer> originalSeeds = new ArrayList<>();
		{
			// Starts at -1 because of the pre-increment. getLayer returns null past the last
			// child, which ends the walk.
			int i = -1;
			while (true)
			{
				Layer layer = app.doGetAppliedLayers().getLayer(++i);
				if (layer == null) break;
				LayerControlsInterface controls = layer.getControls();
				// -1 marks a layer with no randomizer. Any negative stored seed is therefore
				// skipped in the same way when seeds are set and restored.
				originalSeeds.add(controls.doHasRandomizer() ? controls.doGetRandomizer() : -1);
			}
		}
		final int layerCount = originalSeeds.size();

		// Lock UI.
		btnExport.setDisable(true);
		progressBar.setVisible(true);
		progressBar.setProgress(0.0);
		labelStatus.setText("Exporting...");

		final int totalVariations = count;
		final Random rng = new Random();
		final AtomicInteger savedCount = new AtomicInteger();

		activeTask = new Task<Void>()
		{
			@Override
			protected Void call() throws Exception
			{
				try
				{
					// Checked before each variation; a cancel during the wait below interrupts it
					// instead, and the finally still restores the seeds.
					for (int i = 0; i < totalVariations && !isCancelled(); i++)
					{
						final int variation = i;

						// Compose on FX thread.
						final BufferedImage[] images = { null };
						final CountDownLatch latch = new CountDownLatch(1);

						Platform.runLater(() ->
						{
							try
							{
								// Set seeds for this variation.
								for (int idx = 0; idx < layerCount; idx++)
								{
									Layer layer = app.doGetAppliedLayers().getLayer(idx);
									if (layer == null) break;
									int originalSeed = originalSeeds.get(idx);
									if (originalSeed >= 0)
									{
										int seed;
										if (sequential)
										{
											// Variation 0 reuses the current seed. For an original of
											// 40, the seeds run 40, 41, 42 and so on.
											seed = originalSeed + variation;
										}
										else
										{
											// Gives a seed in 1..9999.
											seed = rng.nextInt(9999) + 1;
										}
										layer.getControls().doSetRandomizerSilent(seed);
									}
								}
								images[0] = app.doComposeToImage();
							}
							finally
							{
								// Counting down in finally releases the waiting thread even if
								// composing throws. In that case the image stays null.
								latch.countDown();
							}
						});

						latch.await();

						// A null image writes no file, but it still counts toward progress.
						if (images[0] != null)
						{
							// {n} is 1-based, so variation 0 becomes texture_1.png. A pattern without
							// {n} writes every variation to the same file.
							String filename = pattern.replace("{n}", String.valueOf(variation + 1));
							File outFile = new File(outputDir, filename);
							try
							{
								ImageIO.write(images[0], "PNG", outFile);
								savedCount.incrementAndGet();
							}
							catch (IOException ex)
							{
								// A failed write is logged and the loop goes on. The completion
								// message reports only the files actually written.
								LOG.log(Level.SEVERE, "Failed to write " + outFile, ex);
							}
						}

						updateProgress(i + 1, totalVariations);
					}
				}
				finally
				{
					// Restore the original seeds on the FX thread.
					Platform.runLater(() ->
					{
						for (int idx = 0; idx < layerCount; idx++)
						{
							Layer layer = app.doGetAppliedLayers().getLayer(idx);
							if (layer == null) break;
							int originalSeed = originalSeeds.get(idx);
							if (originalSeed >= 0)
							{
								layer.getControls().doSetRandomizerSilent(originalSeed);
							}
						}
						ApplicationWindow.doEvent((Layer)null);
					});
				}
				return null;
			}
		};

		// Each end handler unbinds this. Otherwise the next export's setProgress(0.0) would hit a
		// bound property and fail.
		progressBar.progressProperty().bind(activeTask.progressProperty());

		activeTask.setOnSucceeded(e ->
		{
			progressBar.progressProperty().unbind();
			labelStatus.setText("Export complete: " + savedCount.get() + " variation(s) saved to " +
				outputDir.getAbsolutePath());
			btnExport.setDisable(false);
		});
		activeTask.setOnCancelled(e ->
		{
			progressBar.progressProperty().unbind();
			labelStatus.setText("Export cancelled.");
			btnExport.setDisable(false);
		});
		activeTask.setOnFailed(e ->
		{
			progressBar.progressProperty().unbind();
			Throwable ex = activeTask.getException();
			labelStatus.setText("Export failed: " + ex.getMessage());
			btnExport.setDisable(false);
			LOG.log(Level.SEVERE, "Batch export failed", ex);
		});

		Thread thread = new Thread(activeTask);
		// Daemon, so an unfinished export does not keep the JVM running after the app exits.
		thread.setDaemon(true);
		thread.start();
	}
}
