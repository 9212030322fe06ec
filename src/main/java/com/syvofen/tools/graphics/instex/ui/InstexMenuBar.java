/*
 * Builds the File, Edit and View menus. Each item forwards to the ApplicationWindow given to the
 * constructor. The only menu state kept here is the enabled state of Undo and Redo, which the
 * window pushes in through doUpdateUndoState.
 */
package com.syvofen.tools.graphics.instex.ui;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public class InstexMenuBar extends MenuBar {
    ApplicationWindow app;
    private final MenuItem _undoItem;
    private final MenuItem _redoItem;

    public InstexMenuBar(ApplicationWindow app) {
        this.app = app;

        MenuItem batchExport = new MenuItem("Batch Export...");
        batchExport.setOnAction(e -> new BatchExportDialog(app).show());

        MenuItem exportPng = new MenuItem("Export PNG...");
        exportPng.setOnAction(e -> app.doExportPng());

        MenuItem exportRecipe = new MenuItem("Export Recipe...");
        exportRecipe.setOnAction(e -> app.doExportRecipe());

        MenuItem importRecipe = new MenuItem("Import Recipe...");
        importRecipe.setOnAction(e -> app.doImportRecipe());

        MenuItem fileNew = new MenuItem("New");
        fileNew.setOnAction(e -> app.doFileNew());

        MenuItem fileOpen = new MenuItem("Open");
        // Given as a method reference, so openFile receives the ActionEvent directly.
        fileOpen.setOnAction(app::openFile);

        MenuItem fileSave = new MenuItem("Save");
        fileSave.setOnAction(e -> app.doSave());

        MenuItem fileSaveAs = new MenuItem("Save As");
        fileSaveAs.setOnAction(e -> app.doSaveAs());

        MenuItem fileQuit = new MenuItem("Quit");
        fileQuit.setOnAction(e -> app.doQuit());

        Menu file = new Menu("File");
        file.getItems().addAll(fileNew, fileOpen,
                new SeparatorMenuItem(),
                fileSave, fileSaveAs,
                new SeparatorMenuItem(),
                exportPng, exportRecipe, importRecipe,
                new SeparatorMenuItem(),
                batchExport,
                new SeparatorMenuItem(),
                fileQuit);

        // Edit menu with Undo/Redo
        _undoItem = new MenuItem("Undo");
        // SHORTCUT maps to Ctrl or Cmd depending on the platform; Redo below adds Shift to the
        // same key.
        _undoItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        _undoItem.setOnAction(e -> app.doUndo());
        // Both items start disabled and stay so until doUpdateUndoState is called.
        _undoItem.setDisable(true);

        _redoItem = new MenuItem("Redo");
        _redoItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        _redoItem.setOnAction(e -> app.doRedo());
        _redoItem.setDisable(true);

        Menu edit = new Menu("Edit");
        edit.getItems().addAll(_undoItem, _redoItem);

        this.getMenus().addAll(file, edit);

        // View menu
        CheckMenuItem showGrid = new CheckMenuItem("Show Grid");
        // The binding is bidirectional, so the check mark follows changes made elsewhere, and
        // ticking it updates the application's property.
        showGrid.selectedProperty().bindBidirectional(app.doGetGridVisibleProperty());
        Menu view = new Menu("View");
        view.getItems().add(showGrid);
        this.getMenus().add(view);

        this.setVisible(true);
    }

    /** Updates Undo/Redo enabled state for the Edit menu items. */
    public void doUpdateUndoState(boolean canUndo, boolean canRedo) {
        _undoItem.setDisable(!canUndo);
        _redoItem.setDisable(!canRedo);
    }
}
