/*
 * Runs the main editor window: a stack of image layers is composed into one image, drawn tiled 3x3
 * on the canvas, and saved or loaded either as a binary .istx file or as a JSON recipe. Layer code
 * reports changes through the static doEvent and layer-order hooks, which forward to the single
 * registered window. There each change re-renders, marks the document dirty and, unless
 * suppressed, becomes an undoable command. The inner command classes replay through the same
 * internal move, reorder and render methods. The fields currentFile, currentFileIsRecipe and dirty
 * together decide where Save writes and whether the title carries an asterisk.
 */
package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.InSTex;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.layer.SupportedLayerIndex;
import com.syvofen.tools.graphics.instex.layer.draw.Lines;
import com.syvofen.tools.graphics.instex.node.LayerOrderNode;
import com.syvofen.tools.graphics.instex.undo.UndoManager;
import com.syvofen.tools.graphics.instex.undo.UndoableCommand;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;
import com.syvofen.tools.graphics.instex.utils.RecipeFileNaming;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

public class ApplicationWindow extends BorderPane {
    /**
     * Set by the first constructor call. The static forwarders such as doEvent, doRemove and
     * doMoveLayer dereference it directly, so they may only run after a window exists;
     * doSetStatusMessage alone checks it for null.
     */
    private static ApplicationWindow app = null;

    public static ApplicationWindow getApp() {
        return app;
    }

    /**
     * Shows the milliseconds that doLayerEvent measured for its last compose-and-draw pass.
     */
    private void setCompileTime(long timeDiff) {
        statusBar.doSetRenderTime(timeDiff);
    }
  
    private InstexCanvas canvasPane;
    private InstexAppliedLayers appliedLayers;
    private InstexLayerControls layerControls;
    private InstexMenuBar _menuBar;
    /**
     * Holds the undo and redo stacks and a per-layer snapshot of last known parameters, which
     * doRecordParameterChange uses as the "before" state of an edit.
     */
    private final UndoManager _undoManager = new UndoManager();
    /**
     * While true, doEvent returns before rendering or recording. ParameterChangeCommand sets it
     * around loading stored parameters, so control updates fired during the load do nothing until
     * the single explicit render that follows.
     */
    private boolean _suppressRender = false;
    /**
     * True during file and recipe loads, so added layers are tracked but do not become undo
     * entries. openFile resets it by hand before each of its early returns.
     */
    private boolean _suppressUndoPush = false;
    private InstexStatusBar statusBar;

    /**
     * Target of Save. Null means untitled, in which case Save falls through to Save As.
     */
    private File currentFile = null;
    // When true, currentFile is a JSON recipe not a binary .istx — save writes
    // the recipe directly to currentFile rather than opening a Save As dialog.
    private boolean currentFileIsRecipe = false;
    /**
     * Set by every render through doLayerEvent. Cleared after a successful save, open, import or
     * new.
     */
    private boolean dirty = false;

    /**
     * Builds the layout with the menu on top, the status bar at the bottom, the tool tree over the
     * applied-layer list on the left, layer controls on the right and the canvas in the centre.
     * When a window is already registered, it only prints a message and leaves every field unset.
     */
    public ApplicationWindow () {

        if (app != null) {
            System.out.println("trying to overwrite ApplicationWindow!");
        } else {

            statusBar = new InstexStatusBar();

            ApplicationWindow.app = this; // follows singleton pattern

            setPrefSize(1200, 800);

            canvasPane = new InstexCanvas();
            // Mirrors each canvas zoom change into the status bar.
            canvasPane.doGetZoomProperty().addListener((obs, oldZoom, zoom) -> statusBar.doSetZoom(zoom.doubleValue()));
            // The grid is drawn with the image, so toggling it redraws at once; that alone leaves
            // the document as clean as it was.
            canvasPane.doGetGridVisibleProperty().addListener((obs, wasOn, on) -> {
                // doLayerEvent marks dirty unconditionally, so the previous flag is saved first
                // and cleared again afterwards; a document that was already dirty stays dirty.
                boolean wasDirty = dirty;
                doLayerEvent(null);
                if (!wasDirty) doClearDirty();
            });
            appliedLayers = new InstexAppliedLayers();
            layerControls = new InstexLayerControls();
            // Fills the controls panel with a Lines instance that is never added to the layer
            // stack.
            layerControls.setControls(new Lines());
            _menuBar = new InstexMenuBar(this);

            setTop(new Group(_menuBar));

            // Keeps the menu's Undo and Redo states in step with the stacks. It is registered only
            // after _menuBar exists, because the lambda reads that field.
            _undoManager.doSetOnChanged(() -> _menuBar.doUpdateUndoState(_undoManager.canUndo(), _undoManager.canRedo()));

            setBottom(statusBar);

            ScrollPane scrollerAppliedLayers = new ScrollPane(appliedLayers);

            TreeView toolList = new TreeView(new InstexToolList());
            // Cells are reused, so empty cells clear both text and graphic. A Region item is
            // stretched to the tree width less 20 pixels, any other Node is shown as is, and
            // anything else is shown as its text.
            toolList.setCellFactory(rawTv -> {
                TreeView<?> tree = (TreeView<?>) rawTv;
                
                TreeCell<?> cell = new TreeCell<>() {
                    @Override
                    protected void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                
                        if (empty || item == null) {
                            setText(null);
                            setGraphic(null);
                        } else {

                            if (item instanceof Region) {
                                setText(null);
                                Region graphic = (Region)item;
                                graphic.prefWidthProperty().bind((ObservableValue<? extends Number>) tree.widthProperty().subtract(20));
                                setGraphic(graphic);
                            } else if (item instanceof Node) {
                                setText(null);
                                setGraphic((Node)item);
                            } else {
                                setText(item.toString());
                                setGraphic(null);
                            }
                        }
                    }
                };
                
                return cell;
            });
            
            SplitPane leftSplit = new SplitPane(toolList, scrollerAppliedLayers);
            // Caps the left column at 256 pixels wide, the same limit the controls panel gets
            // below.
            leftSplit.setMaxWidth(256);
            leftSplit.setOrientation(Orientation.VERTICAL);

            setLeft(leftSplit);

            layerControls.setMaxWidth(256);
            setRight(layerControls);

            setCenter(canvasPane);

            // Coordinates are taken modulo the image size, so the status bar shows the position
            // within one tile; with a width of 256, x = 300 reports 44. The w, h > 0 guard
            // prevents an integer modulo by zero, which would throw.
            canvasPane.getCanvas().setOnMouseMoved(e -> {
                int w = Layer.doGetWidth();
                int h = Layer.doGetHeight();
                if (w > 0 && h > 0) {
                    statusBar.doSetCursorPos((int)e.getX() % w, (int)e.getY() % h);
                }
            });
            canvasPane.getCanvas().setOnMouseExited(e -> {
                statusBar.doClearCursorPos();
            });
        }
    }

    /**
     * A close request is consumed when the user cancels the unsaved-changes dialog, which keeps
     * the window open. The stage must already be reachable through InSTex.getStage, or
     * doUpdateTitle silently does nothing.
     */
    public void doSetupStage(Stage stage) {
        stage.setOnCloseRequest(e -> {
            if (!doConfirmIfDirty()) {
                e.consume();
            }
        });
        doUpdateTitle();
    }

    /**
     * Retitles only on the clean-to-dirty transition, so repeated renders do not reset the title
     * each time.
     */
    private void doMarkDirty() {
        if (!dirty) {
            dirty = true;
            doUpdateTitle();
        }
    }

    private void doClearDirty() {
        dirty = false;
        doUpdateTitle();
    }

    /**
     * A saved file named scene.istx with pending edits gives "InSTex — scene.istx*"; with no file
     * the title reads "untitled".
     */
    private void doUpdateTitle() {
        Stage stage = InSTex.getStage();
        if (stage == null) return;
        String name = currentFile != null ? currentFile.getName() : "untitled";
        stage.setTitle("InSTex — " + name + (dirty ? "*" : ""));
    }

    // Returns false if the user cancelled; caller should abort the operation.
    // Returns true if we're clean, or the user saved / discarded.
    // On save-failure we treat it like cancel to avoid data loss.
    private boolean doConfirmIfDirty() {
        if (!dirty) return true;
        ButtonType save = new ButtonType("Save");
        ButtonType discard = new ButtonType("Discard");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "You have unsaved changes. Save before continuing?",
                save, discard, ButtonType.CANCEL);
        alert.setTitle("Unsaved Changes");
        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog without pressing a button yields an empty result, which is handled
        // the same as Cancel.
        if (result.isEmpty() || result.get() == ButtonType.CANCEL) return false;
        // Passes on the save outcome, so a failed write or a cancelled Save As dialog aborts the
        // caller.
        if (result.get() == save) return doSave();
        // Discard returns true without clearing dirty; callers such as doFileNew and openFile
        // clear it after replacing the document.
        return true;
    }

    /**
     * Creates a fresh layer from the given prototype, initialises it and appends it to the stack.
     */
    public void buttonClick (ActionEvent event, Layer layerAction) {

        addNewLayer(layerAction.newLayer().init());

    }


    /**
     * Expects an already-initialised layer. Resizes the canvas, appends the layer, selects its
     * controls, tracks it for undo, pushes an AddLayerCommand unless loading, renumbers the
     * spinners and re-renders.
     */
    private void addNewLayer (Layer new_layer) {


        // The canvas shows the image tiled 3x3.
        canvasPane.getCanvas().setWidth(Layer.doGetWidth() * 3);
        // For a 256x128 image the canvas becomes 768x384.
        canvasPane.getCanvas().setHeight(Layer.doGetHeight() * 3);
        statusBar.doSetDimensions(Layer.doGetWidth(), Layer.doGetHeight());

        appliedLayers.addLayer(new_layer);
        layerControls.setControls(new_layer);

        // Track the layer and push an undoable add command
        int new_index = appliedLayers.getChildren().size() - 1;
        // Assumes addLayer appended a LayerOrderNode as the last child; both the index and the
        // cast depend on that.
        LayerOrderNode new_node = (LayerOrderNode)appliedLayers.getChildren().get(new_index);

        // Tracking stores a baseline snapshot, so the layer's first parameter edit has a "before"
        // state; doRecordParameterChange ignores untracked layers.
        _undoManager.doTrackLayer(new_layer);
        if (!_suppressUndoPush) {
            _undoManager.doPush(new AddLayerCommand(new_node, new_index));
        }

		// Spinners show 1-based positions, so the count has to be refreshed after each insertion.
		doUpdateAllSpinners();

        doLayerEvent(new_layer);

    }

    public DoubleProperty doGetZoomProperty() { return canvasPane.doGetZoomProperty(); }

    public BooleanProperty doGetGridVisibleProperty() { return canvasPane.doGetGridVisibleProperty(); }

    public InstexAppliedLayers doGetAppliedLayers() { return appliedLayers; }

    // Composes all visible layers into a new BufferedImage.
    public BufferedImage doComposeToImage() {
        // Layers are painted in list order onto one shared buffer, starting at index 0. Hidden
        // layers are skipped, and the loop ends at the first null from getLayer. An empty stack
        // yields a blank buffer of the current dimensions.
        BufferedImage merge_buffer = new BufferedImage(Layer.doGetWidth(), Layer.doGetHeight(), Layer.doGetColorModel());
        boolean done = false;
        int index = -1;
        while (!done) {
            Layer currentLayer = appliedLayers.getLayer(++index);
            if (currentLayer != null) {
                if (currentLayer.isVisible()) currentLayer.doRender(merge_buffer);
            } else {
                done = true;
            }
        }
        return merge_buffer;
    }

    /**
     * Marks dirty, composes the layers, hands the result to the canvas, converts it to a JavaFX
     * image, clears the canvas and draws nine copies before the overlays.
     */
    public void doLayerEvent (Layer layer) {

        doMarkDirty();

        long start = System.currentTimeMillis();

        BufferedImage merge_buffer = doComposeToImage();

        canvasPane.doSetComposedImage(merge_buffer);

        WritableImage fx_image = SwingFXUtils.toFXImage(merge_buffer, null);
        // Cleared first, so an empty or see-through composition does not leave the old picture.
        canvasPane.getCanvas().getGraphicsContext2D().clearRect(0, 0, canvasPane.getCanvas().getWidth(), canvasPane.getCanvas().getHeight());

        // Tile (x, y) is drawn at (x·width, y·height); for example tile (2, 1) starts at (2w, h).
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                canvasPane.getCanvas().getGraphicsContext2D().drawImage(fx_image, x * Layer.doGetWidth(), y * Layer.doGetHeight());
            }
        }

        // Drawn after all nine tiles, using the size of a single tile.
        canvasPane.doDrawOverlays(Layer.doGetWidth(), Layer.doGetHeight());

        // The elapsed time covers composition, conversion and all drawing.
        setCompileTime(System.currentTimeMillis() - start);
    }

    /**
     * A new chooser on every call, so no directory is remembered between dialogs.
     */
    private FileChooser doGetFileChooser () {
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("InSTex image (*.istx)", "*.istx");
        chooser.getExtensionFilters().add(filter);
        return chooser;
    }

    /**
     * The starting directory and suggested name are both derived from currentFile, with a template
     * folder under the user's home as a further input. Either one may be absent, in which case the
     * chooser default is kept.
     */
    private FileChooser doGetRecipeFileChooser () {
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("InSTex recipe (*.json)", "*.json");
        chooser.getExtensionFilters().add(filter);
        File templateStore = new File(System.getProperty("user.home"), ".graphicalmud/instex-templates");
        File initialDirectory = RecipeFileNaming.doGetInitialDirectory(currentFile, templateStore);
        if (initialDirectory != null) {
            chooser.setInitialDirectory(initialDirectory);
        }
        String suggestedName = RecipeFileNaming.doSuggestFileName(currentFile);
        if (suggestedName != null) {
            chooser.setInitialFileName(suggestedName);
        }
        return chooser;
    }

    /**
     * Writes the header (comment text, width, height), then for each layer its type index, its
     * format version and its own payload. There is no layer count or terminator, so openFile reads
     * pairs until the stream runs out. On IOException it logs and returns false, so the caller
     * leaves the document dirty.
     */
    private boolean doWriteToFile (File file) {
        com.syvofen.tools.graphics.instex.store.v1.InSTex header = new com.syvofen.tools.graphics.instex.store.v1.InSTex("InSTex Image File!", Layer.doGetWidth(), Layer.doGetHeight());
        // out_file is closed automatically at try-with-resources, also on any exception path.
        try (FileOutputStream out_file = new FileOutputStream(file)) {

            header.doSaveToStream(out_file);

            boolean done = false;
            int index = -1;
            while (!done) {
                Layer currentLayer = appliedLayers.getLayer(++index);
                if (currentLayer != null) {
                    // The type index must resolve back through
                    // SupportedLayerIndex.doGetNewLayerByIndex, which is how openFile and
                    // doLayerDuplicate rebuild layers.
                    ByteUtils.outInt(out_file, SupportedLayerIndex.doGetIndexByLayer(currentLayer));
                    ByteUtils.outInt(out_file, currentLayer.doGetCurrentFileVersion());
                    currentLayer.doSaveToStream(out_file);
                } else {
                    done = true;
                }
            }
            return true;

        } catch (IOException ex) {
            Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Refuses an empty stack. Otherwise it writes to currentFile in that file's own format, or
     * asks for a file when there is none. The return value decides whether doConfirmIfDirty lets
     * its caller continue.
     */
    boolean doSave () {
        if (appliedLayers.getChildrenUnmodifiable().isEmpty()) {
            new Alert(Alert.AlertType.WARNING, "No layers to save.").showAndWait();
            return false;
        }

        if (currentFile != null) {
            boolean written = currentFileIsRecipe
                ? doWriteRecipeToFile(currentFile)
                : doWriteToFile(currentFile);
            if (written) {
                doClearDirty();
                return true;
            }
            return false;
        }

        // if there has not been an existing file established, use a Save As dialog to get one
        return doSaveAs();
    }

    /**
     * A recipe session stays a recipe session and picks a new JSON file. Otherwise a binary .istx
     * file is chosen, and the session becomes binary. A cancelled dialog returns false.
     */
    boolean doSaveAs () {

        if (appliedLayers.getChildrenUnmodifiable().isEmpty()) {
            new Alert(Alert.AlertType.WARNING, "No layers to save.").showAndWait();
            return false;
        }

        // If we're editing a recipe, Save As means Export Recipe — user picks the JSON file.
        if (currentFileIsRecipe) {
            FileChooser chooser = doGetRecipeFileChooser();
            File file = chooser.showSaveDialog(InSTex.getStage());
            // currentFile switches only after the write succeeds, so a failure keeps the old
            // target.
            if (file != null && doWriteRecipeToFile(file)) {
                currentFile = file;
                doClearDirty();
                return true;
            }
            return false;
        }

        FileChooser chooser = doGetFileChooser();
        File file = chooser.showSaveDialog(InSTex.getStage());
        if (file != null && doWriteToFile(file)) {
            currentFile = file;
            currentFileIsRecipe = false;
            doClearDirty();
            return true;
        }
        return false;
    }

    /**
     * Exports one untiled copy composed from the layers, not the canvas contents. It leaves
     * currentFile and the dirty flag untouched.
     */
    public void doExportPng () {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG image (*.png)", "*.png"));
        File file = chooser.showSaveDialog(InSTex.getStage());
        if (file != null) {
            try {
                ImageIO.write(doComposeToImage(), "PNG", file);
            } catch (IOException ex) {
                Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
                new Alert(Alert.AlertType.ERROR, "Failed to export PNG: " + ex.getMessage()).showAndWait();
            }
        }
    }

    /**
     * Writes a copy of the stack as a recipe without linking the session to that file or clearing
     * dirty. Write errors are reported by doWriteRecipeToFile.
     */
    public void doExportRecipe () {
        if (appliedLayers.getChildrenUnmodifiable().isEmpty()) {
            new Alert(Alert.AlertType.WARNING, "No layers to export.").showAndWait();
            return;
        }
        FileChooser chooser = doGetRecipeFileChooser();
        File file = chooser.showSaveDialog(InSTex.getStage());
        if (file != null) {
            doWriteRecipeToFile(file);
        }
    }

    /**
     * One entry per layer in stack order, visible or not, each taken from the layer's controls.
     */
    private com.syvofen.tools.graphics.instex.store.v1.Recipe doBuildRecipe () {
        com.syvofen.tools.graphics.instex.store.v1.Recipe recipe =
            new com.syvofen.tools.graphics.instex.store.v1.Recipe("InSTex Recipe", Layer.doGetWidth(), Layer.doGetHeight());
        boolean done = false;
        int index = -1;
        while (!done) {
            Layer currentLayer = appliedLayers.getLayer(++index);
            if (currentLayer != null) {
                recipe.layers.add(currentLayer.getControls().doSaveToStore_V1());
            } else {
                done = true;
            }
        }
        return recipe;
    }

    private boolean doWriteRecipeToFile (File file) {
        try {
            // Files.writeString creates the file or truncates an existing one, then writes UTF-8.
            java.nio.file.Files.writeString(file.toPath(), doBuildRecipe().toJson(), java.nio.charset.StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
            new Alert(Alert.AlertType.ERROR, "Failed to save recipe: " + ex.getMessage()).showAndWait();
            return false;
        }
    }

    // Opens the given recipe as an editable session.
    // Returns true if the recipe was loaded successfully.
    public boolean doOpenRecipeSession (File file) {
        // It does not ask about unsaved changes itself. The read and parse happen before anything
        // is replaced, so a missing or unparsable file leaves the current layers intact.
        try {
            com.syvofen.tools.graphics.instex.store.v1.Recipe recipe =
                com.syvofen.tools.graphics.instex.store.v1.Recipe.fromJson(
                    java.nio.file.Files.readString(file.toPath(), java.nio.charset.StandardCharsets.UTF_8));
            ArrayList<String> unknownTypes = doApplyRecipeLayers(recipe);
            currentFile = file;
            currentFileIsRecipe = true;
            // Each addNewLayer during the apply rendered and set dirty, so the flag is cleared
            // afterwards.
            doClearDirty();
            // Skipped layers are dropped from the session, so a later Save writes the recipe
            // without them.
            doWarnOfUnknownLayerTypes(unknownTypes);
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
            new Alert(Alert.AlertType.ERROR, "Failed to load recipe \"" + file.getName() + "\": " + ex.getMessage()).showAndWait();
            return false;
        }
    }

    // One-time import (no file association, no session linkage).
    public void doImportRecipe () {
        if (!doConfirmIfDirty()) return;
        FileChooser chooser = doGetRecipeFileChooser();
        File file = chooser.showOpenDialog(InSTex.getStage());
        if (file != null) {
            try {
                com.syvofen.tools.graphics.instex.store.v1.Recipe recipe =
                    com.syvofen.tools.graphics.instex.store.v1.Recipe.fromJson(
                        java.nio.file.Files.readString(file.toPath(), java.nio.charset.StandardCharsets.UTF_8));
                doWarnOfUnknownLayerTypes(doApplyRecipeLayers(recipe));
                currentFile = null;
                currentFileIsRecipe = false;
                doClearDirty();
            } catch (IOException | IllegalArgumentException ex) {
                Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
                new Alert(Alert.AlertType.ERROR, "Failed to import recipe: " + ex.getMessage()).showAndWait();
            }
        }
    }

    // Replaces current layers with those described in a recipe.
    // Suppresses individual undo commands since the recipe open is itself a boundary.
    // Returns a list of unknown layer type names (empty if all resolved successfully).
    private ArrayList<String> doApplyRecipeLayers (com.syvofen.tools.graphics.instex.store.v1.Recipe recipe) {
        // Clears the undo history and frees the old layers before the dimensions change.
        doRemoveAllLayers();
        // Dimensions are set before any layer is added, so addNewLayer sizes the canvas from the
        // recipe.
        Layer.doSetWidth(recipe.width);
        Layer.doSetHeight(recipe.height);
        _suppressUndoPush = true;
        ArrayList<String> unknownTypes = new ArrayList<>();
        for (com.syvofen.tools.graphics.instex.store.v1.Layer layerData : recipe.layers) {
            // A null result means the type name is unknown; that entry is logged, collected for
            // the warning and skipped.
            Layer layer = SupportedLayerIndex.doGetEmptyLayerByName(layerData.type);
            if (layer == null) {
                Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE,
                    "Unknown layer type in recipe: {0}", layerData.type);
                unknownTypes.add(layerData.type);
                continue;
            }
            layer.init();
            // Controls are loaded first, so the randomizer read on the next line is the stored
            // value; a stored value of 5 with a recipe seed of 100 runs as 105.
            layer.getControls().doLoadFromStore_V1(layerData);
            // As InstexHeadless renders it, the recipe seed offsets each layer's stored randomizer.
            layer.getControls().doSetRandomizerSilent(layer.getControls().doGetRandomizer() + recipe.seed);
            addNewLayer(layer);
        }
        _suppressUndoPush = false;
        return unknownTypes;
    }

    /**
     * Lists one line per skipped entry in recipe order, so a type that appears twice is listed
     * twice.
     */
    private void doWarnOfUnknownLayerTypes (ArrayList<String> unknownTypes) {
        if (!unknownTypes.isEmpty()) {
            StringBuilder sb = new StringBuilder("Skipped unknown layer type(s):");
            for (String t : unknownTypes) sb.append("\n  ").append(t);
            new Alert(Alert.AlertType.WARNING, sb.toString()).showAndWait();
        }
    }

    /**
     * Does nothing when no window has been built yet.
     */
    public static void doSetStatusMessage (String message) {
        if (app != null) app.statusBar.doSetMessage(message);
    }
  
    /**
     * Entry point for a layer's parameter change. It re-renders and then records an undo step,
     * except while the undo manager is replaying a command. _suppressRender skips both.
     */
    public static void doEvent (Layer layer) {
        if (app._suppressRender) return;
        app.doLayerEvent(layer);

        if (!app._undoManager.isIgnoringChanges()) {
            app.doRecordParameterChange(layer);
        }
    }
  
    /**
     * Selecting a node in the layer list shows its layer's controls.
     */
    public static void doEvent (LayerOrderNode layer_order_node) {
        app.doLayerOrderNodeEvent(layer_order_node);
    }
  
    /**
     * Static forwarders that let layer-list nodes reach the registered window.
     */
    public static void doRemove (LayerOrderNode layer_to_remove) { app.doLayerRemove(layer_to_remove); }
    public static void doDuplicate (LayerOrderNode node) { app.doLayerDuplicate(node); }
    public static void doMoveLayer (LayerOrderNode node, int new_index) { app.doLayerMove(node, new_index); }
    public static void doReorder (LayerOrderNode source, LayerOrderNode target) { app.doLayerReorder(source, target); }
  
    public void doUndo () { _undoManager.doUndo(); }
    public void doRedo () { _undoManager.doRedo(); }
  
    /**
     * Merges an edit into the top undo entry whenever that entry is a ParameterChangeCommand for
     * the same layer; no timing is checked. Three drag events on layer A give one entry holding
     * the state before the first and after the last. An edit on layer B in between starts a new
     * entry, and an untracked layer records nothing.
     */
    private void doRecordParameterChange(Layer layer) {
        if (_undoManager.isIgnoringChanges()) return;
        com.syvofen.tools.graphics.instex.store.v1.Layer before = _undoManager.doGetTrackedState(layer);
        if (before == null) return;
        com.syvofen.tools.graphics.instex.store.v1.Layer after = layer.getControls().doSaveToStore_V1();

        // Coalesce rapid successive events on the same layer into one undo entry
        UndoableCommand top = _undoManager.doPeekUndo();
        if (top instanceof ParameterChangeCommand pcc && pcc.isForLayer(layer)) {
            pcc.updateAfter(after);
            // The tracked snapshot advances, so the next edit compares against the latest state.
            _undoManager.doUpdateTrackedState(layer, after);
            return;
        }

        _undoManager.doPush(new ParameterChangeCommand(layer, before, after));
        _undoManager.doUpdateTrackedState(layer, after);
    }

    /**
     * Linear search for the node's owner layer. With no match the controls panel stays as it is.
     */
    private void doLayerOrderNodeEvent (LayerOrderNode layer_order_node) {

        boolean done = false;
        int index = -1;
        while (!done) {
            Layer currentLayer = appliedLayers.getLayer(++index);
            if (currentLayer != null) {
                if (currentLayer == layer_order_node.getOwnerLayer()) {
                    layerControls.setControls(currentLayer);
                    done = true;
                }
            } else {
                done = true;
            }
        }

    }

    /**
     * No-op when either node is outside the list or both are at the same index. The command is
     * pushed before the change and stores only the source's original index for undo.
     */
    private void doLayerReorder (LayerOrderNode source, LayerOrderNode target) {

        int fromIndex = appliedLayers.getChildren().indexOf(source);
        int toIndex = appliedLayers.getChildren().indexOf(target);

        if (fromIndex < 0 || toIndex < 0 || fromIndex == toIndex) {
            return;
        }

        if (!_suppressUndoPush) {
            _undoManager.doPush(new ReorderLayerCommand(source, target, fromIndex));
        }

        doLayerReorderInternal(source, target);
    }

    /**
     * Where the source lands relative to the target is decided by appliedLayers.doReorder. This
     * method pushes no command, which is why undo and redo call it directly.
     */
    private void doLayerReorderInternal (LayerOrderNode source, LayerOrderNode target) {

        appliedLayers.doReorder(source, target);
        doUpdateAllSpinners();
        doLayerEvent(source.getOwnerLayer());
    }

    /**
     * Finds the layer's index and the layer just before it; removing the first layer leaves the
     * controls empty. The layer is not freed here: RemoveLayerCommand.doDispose frees it once the
     * command is dropped while the removal still stands.
     */
    private void doLayerRemove (LayerOrderNode layer_to_remove) {

        Layer layer_last = null;
        int remove_index = -1;

        int index = -1;
        boolean done = false;
        while (!done) {
            Layer currentLayer = appliedLayers.getLayer(++index);
            if (currentLayer != null) {
                if (currentLayer == layer_to_remove.getOwnerLayer()) {
                    remove_index = index;
                    done = true;
                } else {
                    layer_last = currentLayer;
                }
            } else {
                done = true;
            }
        }

        // A node not in the list causes no change and no undo entry.
        if (remove_index < 0) return;

        // Untrack before removing from list — freeing is deferred into the undo command
        _undoManager.doUntrackLayer(layer_to_remove.getOwnerLayer());

        appliedLayers.getChildren().remove(layer_to_remove);
        layerControls.setControls(layer_last);
        _undoManager.doPush(new RemoveLayerCommand(layer_to_remove, remove_index));

        doUpdateAllSpinners();
        doLayerEvent(null);
    }

    /**
     * Copies the layer by writing it in the file format into memory and reading that back through
     * its type index and version, giving an independent layer. The copy goes directly after the
     * original. A null rebuild returns silently, and an IOException is only logged.
     */
    private void doLayerDuplicate (LayerOrderNode node_to_dupe) {
        int cur_index = appliedLayers.getChildren().indexOf(node_to_dupe);
        if (cur_index < 0) return;

        Layer src = node_to_dupe.getOwnerLayer();
        int layer_type = SupportedLayerIndex.doGetIndexByLayer(src);
        int version = src.doGetCurrentFileVersion();

        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            src.doSaveToStream(bytes);
            Layer dup = SupportedLayerIndex.doGetNewLayerByIndex(layer_type, version, new java.io.ByteArrayInputStream(bytes.toByteArray()));
            if (dup == null) return;
            dup.init();

            LayerOrderNode new_node = new LayerOrderNode(dup);
            int insert_index = cur_index + 1;
            appliedLayers.getChildren().add(insert_index, new_node);
            layerControls.setControls(dup);

            _undoManager.doTrackLayer(dup);
            if (!_suppressUndoPush) {
                _undoManager.doPush(new AddLayerCommand(new_node, insert_index));
            }

            doUpdateAllSpinners();
            doLayerEvent(dup);
        } catch (IOException ex) {
            Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The target is clamped to the list; with 4 layers, 9 becomes 3 and -2 becomes 0. A move that
     * clamps onto the current index is ignored and records nothing.
     */
    private void doLayerMove (LayerOrderNode node, int new_index) {
        int cur_index = appliedLayers.getChildren().indexOf(node);
        if (cur_index < 0) return;
        int clamped = Math.max(0, Math.min(appliedLayers.getChildren().size() - 1, new_index));
        if (cur_index == clamped) return;

        if (!_suppressUndoPush) {
            _undoManager.doPush(new MoveLayerCommand(node, cur_index, clamped));
        }

        // Receives the raw index, which doLayerMoveInternal clamps to the same value recorded in
        // the command.
        doLayerMoveInternal(node, new_index);
    }

    /**
     * Removing first shortens the list by one, but the clamp was computed beforehand as at most
     * size-1, which equals the new size, so the add index stays valid. Moving index 0 to 3 among 4
     * layers puts the node at the end.
     */
    private void doLayerMoveInternal (LayerOrderNode node, int new_index) {
        int cur_index = appliedLayers.getChildren().indexOf(node);
        if (cur_index < 0) return;
        int clamped = Math.max(0, Math.min(appliedLayers.getChildren().size() - 1, new_index));
        if (cur_index == clamped) return;
        appliedLayers.getChildren().remove(node);
        appliedLayers.getChildren().add(clamped, node);
        doUpdateAllSpinners();
        doLayerEvent(node.getOwnerLayer());
    }

    /**
     * Gives each node its 1-based position and the total, e.g. "2 of 5".
     */
    private void doUpdateAllSpinners () {
        int count = appliedLayers.getChildren().size();
        for (int i = 0; i < count; i++) {
            LayerOrderNode n = (LayerOrderNode)appliedLayers.getChildren().get(i);
            n.doUpdateSpinner(i + 1, count);
        }
    }

    /**
     * Empties the undo history, then frees every layer from an array copy of the children before
     * clearing the list itself. The closing render marks the document dirty, so callers clear the
     * flag afterwards. Dimensions are left unchanged.
     */
    void doRemoveAllLayers () {
        _undoManager.doClear();
        Node[] nodes = appliedLayers.getChildren().toArray(new Node[0]);
        for (Node node : nodes) {
            ((LayerOrderNode)node).getOwnerLayer().doFree();
        }
        appliedLayers.getChildren().clear();
        layerControls.setControls(null);
        doUpdateAllSpinners();
        doLayerEvent(null);
    }

    /**
     * Keeps the current image dimensions for the next layers added.
     */
    void doFileNew () {
        if (!doConfirmIfDirty()) return;
        doRemoveAllLayers();
        currentFile = null;
        currentFileIsRecipe = false;
        doClearDirty();
    }

    void doQuit () {
        if (doConfirmIfDirty()) {
            Platform.exit();
        }
    }

    /**
     * Reads the file version, the header, then (type, version, payload) triples until reading a
     * type or version fails. Old layers are already gone when validation starts, so an unsupported
     * version shows an error over an empty stack.
     */
    void openFile (ActionEvent event) {

        if (!doConfirmIfDirty()) return;

        FileChooser chooser = doGetFileChooser();
        File file = chooser.showOpenDialog(InSTex.getStage());
        if (file != null) {
            // in_file is closed automatically at try-with-resources, also on any exception path.
            try (FileInputStream in_file = new FileInputStream(file)) {

                // Existing layers are cleared as soon as the file opens, before any of it is
                // validated. No file is current until this one loads, so a failed open leaves
                // Save asking where to write.
                currentFile = null;
                currentFileIsRecipe = false;
                doRemoveAllLayers();

                int layer_type;
                // The first int is the file format version; the same variable is reused below for
                // each layer's version.
                int version = ByteUtils.inInt(in_file);


                if (version == 1) {

                    com.syvofen.tools.graphics.instex.store.v1.InSTex header = new com.syvofen.tools.graphics.instex.store.v1.InSTex(in_file);
                    Logger.getLogger(ApplicationWindow.class.getName()).log(Level.INFO, "Image Comment:{0}", header.getComment());

                    // fix the static dimension values
                    Layer.doSetWidth(header.getWidth());
                    Layer.doSetHeight(header.getHeight());

                    // Suppress per-layer undo pushes — the file load is itself a boundary
                    _suppressUndoPush = true;
                    // Any IOException while reading a type or version ends the loop as
                    // end-of-file, including a truncated final pair.
                    while (true) {

                        try {

                            layer_type = ByteUtils.inInt(in_file);
                            version = ByteUtils.inInt(in_file);

                        } catch (IOException ex) {

                            break;  // ran out in the file
                        }

                        Layer layer;
                        try {
                            layer = SupportedLayerIndex.doGetNewLayerByIndex(layer_type, version, in_file);
                        } catch (IOException ex) {
                            // Layers read so far stay loaded, with no file current.
                            new Alert(Alert.AlertType.ERROR, "Failed to read layer from file: " + ex.getMessage()).showAndWait();
                            _suppressUndoPush = false;
                            return;
                        }
                        if (layer == null) {
                            // Type 18 is reported as "0x12".
                            new Alert(Alert.AlertType.ERROR, "Unknown layer type 0x" + Integer.toHexString(layer_type) + " in file.").showAndWait();
                            _suppressUndoPush = false;
                            return;
                        }
                        layer.init();

                        addNewLayer(layer);
                    }
                    _suppressUndoPush = false;
                } else {
                    throw new IOException("Unsupported file version " + version + ".");
                }
                currentFile = file;
                currentFileIsRecipe = false;
                doClearDirty();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
                new Alert(Alert.AlertType.ERROR, "File not found: " + ex.getMessage()).showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(ApplicationWindow.class.getName()).log(Level.SEVERE, null, ex);
                new Alert(Alert.AlertType.ERROR, "Failed to open file: " + ex.getMessage()).showAndWait();
            }
        }
    }

    /**
     * Undo of an add. apply re-inserts the node at its recorded index, clamped to the current
     * size; revert removes it and selects a neighbour. doDispose frees the layer only when the
     * node is absent, that is when the command is dropped while the add is undone. _disposed
     * prevents a second free.
     */
    private class AddLayerCommand implements UndoableCommand {
        private final LayerOrderNode _node;
        private final int _index;
        private boolean _disposed = false;

        AddLayerCommand (LayerOrderNode node, int index) {
            _node = node;
            _index = index;
        }

        @Override
        public void apply () {
            // With _index 5 and 3 layers present, the node goes in at 3, the end.
            int insertAt = Math.min(_index, appliedLayers.getChildren().size());
            appliedLayers.getChildren().add(insertAt, _node);
            _undoManager.doTrackLayer(_node.getOwnerLayer());
            layerControls.setControls(_node.getOwnerLayer());
            doUpdateAllSpinners();
            doLayerEvent(_node.getOwnerLayer());
        }

        @Override
        public void revert () {
            _undoManager.doUntrackLayer(_node.getOwnerLayer());
            appliedLayers.getChildren().remove(_node);
            // Selects the layer before the removed slot; for _index 0 that is the new first layer,
            // or nothing once the list is empty.
            Layer neighbor = appliedLayers.getLayer(Math.max(0, _index - 1));
            layerControls.setControls(neighbor);
            doUpdateAllSpinners();
            doLayerEvent(null);
        }

        @Override
        public void doDispose () {
            if (!_disposed) {
                _disposed = true;
                _undoManager.doUntrackLayer(_node.getOwnerLayer());
                if (!appliedLayers.getChildren().contains(_node)) {
                    _node.getOwnerLayer().doFree();
                }
            }
        }
    }

    /**
     * The mirror of AddLayerCommand. The first removal is done by doLayerRemove, and apply only
     * runs on redo. doDispose frees the layer when the node is absent, meaning the removal was
     * still in effect when the command was dropped.
     */
    private class RemoveLayerCommand implements UndoableCommand {
        private final LayerOrderNode _node;
        private final int _index;
        private boolean _disposed = false;

        RemoveLayerCommand (LayerOrderNode node, int index) {
            _node = node;
            _index = index;
        }

        @Override
        public void apply () {
            _undoManager.doUntrackLayer(_node.getOwnerLayer());
            appliedLayers.getChildren().remove(_node);
            // Select the previous layer, or the first one if there is none
            Layer neighbor = null;
            // For _index 0, or an index past the end, this lookup finds nothing and the fallback
            // below takes the first layer.
            if (_index > 0) neighbor = appliedLayers.getLayer(_index - 1);
            if (neighbor == null && !appliedLayers.getChildren().isEmpty()) neighbor = appliedLayers.getLayer(0);
            layerControls.setControls(neighbor);
            doUpdateAllSpinners();
            doLayerEvent(null);
        }

        @Override
        public void revert () {
            int insertAt = Math.min(_index, appliedLayers.getChildren().size());
            appliedLayers.getChildren().add(insertAt, _node);
            _undoManager.doTrackLayer(_node.getOwnerLayer());
            layerControls.setControls(_node.getOwnerLayer());
            doUpdateAllSpinners();
            doLayerEvent(_node.getOwnerLayer());
        }

        @Override
        public void doDispose () {
            if (!_disposed) {
                _disposed = true;
                _undoManager.doUntrackLayer(_node.getOwnerLayer());
                if (!appliedLayers.getChildren().contains(_node)) {
                    _node.getOwnerLayer().doFree();
                }
            }
        }
    }

    /**
     * Holds the original index and the already-clamped target. Both directions go through
     * doLayerMoveInternal, which pushes nothing, so undo and redo add no new entries.
     */
    private class MoveLayerCommand implements UndoableCommand {
        private final LayerOrderNode _node;
        private final int _fromIndex;
        private final int _toIndex;

        MoveLayerCommand (LayerOrderNode node, int fromIndex, int toIndex) {
            _node = node;
            _fromIndex = fromIndex;
            _toIndex = toIndex;
        }

        @Override public void apply () { doLayerMoveInternal(_node, _toIndex); }
        @Override public void revert () { doLayerMoveInternal(_node, _fromIndex); }
    }

    /**
     * Redo repeats the reorder against the same target. Undo moves the source back to its original
     * index rather than inverting the reorder, since only that index is kept.
     */
    private class ReorderLayerCommand implements UndoableCommand {
        private final LayerOrderNode _source;
        private final LayerOrderNode _target;
        private final int _fromIndex;

        ReorderLayerCommand (LayerOrderNode source, LayerOrderNode target, int fromIndex) {
            _source = source;
            _target = target;
            _fromIndex = fromIndex;
        }

        @Override public void apply () { doLayerReorderInternal(_source, _target); }
        @Override public void revert () { doLayerMoveInternal(_source, _fromIndex); }
    }

    /**
     * Swaps a layer between two parameter snapshots. _after is mutable so that coalesced edits can
     * extend the entry.
     */
    private class ParameterChangeCommand implements UndoableCommand {
        private final Layer _layer;
        private final com.syvofen.tools.graphics.instex.store.v1.Layer _before;
        private com.syvofen.tools.graphics.instex.store.v1.Layer _after;

        ParameterChangeCommand (Layer layer,
                                 com.syvofen.tools.graphics.instex.store.v1.Layer before,
                                 com.syvofen.tools.graphics.instex.store.v1.Layer after) {
            _layer = layer;
            _before = before;
            _after = after;
        }

        boolean isForLayer (Layer layer) { return _layer == layer; }

        void updateAfter (com.syvofen.tools.graphics.instex.store.v1.Layer after) {
            _after = after;
        }

        @Override
        public void apply () {
            // Control updates during the load would call doEvent; the flag makes those calls
            // return at once, and one render follows. The tracked snapshot is then set to what is
            // shown, so the next edit's "before" matches it.
            _suppressRender = true;
            _layer.getControls().doLoadFromStore_V1(_after);
            _suppressRender = false;
            doLayerEvent(_layer);
            _undoManager.doUpdateTrackedState(_layer, _after);
        }

        @Override
        public void revert () {
            // Same sequence as apply, restoring _before.
            _suppressRender = true;
            _layer.getControls().doLoadFromStore_V1(_before);
            _suppressRender = false;
            doLayerEvent(_layer);
            _undoManager.doUpdateTrackedState(_layer, _before);
        }
    }
}
