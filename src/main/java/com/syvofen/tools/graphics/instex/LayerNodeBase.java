/*
 * Lays out the row that stands for one layer: a drag handle, an order spinner, a name label with a
 * hidden rename field stacked over it, a hidden tiling warning, and visibility, duplicate and
 * delete buttons, from left to right. The constructor builds every child and routes mouse and
 * button events to abstract handlers that subclasses implement. The two rename helpers swap the
 * label and the field in place.
 */
package com.syvofen.tools.graphics.instex;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

public abstract class LayerNodeBase extends HBox {

	protected final Label drag_handle = new Label();
	protected final StackPane order_pane = new StackPane();
	protected final Spinner<Integer> layer_order_spinner = new Spinner<>();
	protected final StackPane name_pane = new StackPane();
	protected final Label layer_name = new Label();
	/**
	 * Starts hidden and unmanaged; the rename helpers swap it with layer_name so only one of the
	 * two takes part in name_pane's layout at a time.
	 */
	protected final TextField layer_name_field = new TextField();
	/**
	 * Starts hidden and unmanaged, so it takes no width in the row until both flags are turned on.
	 */
	protected final Label tiling_warning = new Label();
	protected final StackPane visible_pane = new StackPane();
	protected final ToggleButton layer_visible = new ToggleButton();
	protected final StackPane duplicate_pane = new StackPane();
	protected final Button layer_duplicate = new Button();
	protected final StackPane delete_pane = new StackPane();
	protected final Button layer_delete = new Button();

	public LayerNodeBase() {
		setMinHeight( 40.0 );
		setPrefHeight( 40.0 );
		setAlignment( Pos.CENTER_LEFT );
		// The this:: references only bind the handlers here and do not call them, so a subclass's
		// own fields need not be set while this constructor runs.
		setOnMouseClicked( this::doMouseClicked );
		setOnMouseEntered( this::doMouseEntered );
		setOnMouseExited( this::doMouseExited );

		drag_handle.setText( "≡" );
		drag_handle.setFont( new Font( 14.0 ) );
		drag_handle.setPadding( new Insets( 0.0, 4.0, 0.0, 4.0 ) );
		drag_handle.getStyleClass().add( "layer-drag-handle" );
		// USE_PREF_SIZE keeps the handle from shrinking below its glyph width when the row gets
		// narrow.
		drag_handle.setMinWidth( Region.USE_PREF_SIZE );

		order_pane.setPrefHeight( 40.0 );
		order_pane.setPrefWidth( 52.0 );
		order_pane.setPadding( new Insets( 0.0, 0.0, 0.0, 4.0 ) );

		layer_order_spinner.setPrefHeight( 28.0 );
		layer_order_spinner.setPrefWidth( 44.0 );
		layer_order_spinner.getStyleClass().add( "arrows-on-left-vertical" );

		name_pane.setPrefHeight( 40.0 );
		name_pane.setPadding( new Insets( 0.0, 4.0, 0.0, 4.0 ) );
		// name_pane is the only child given Priority.ALWAYS here, so it takes all the spare width
		// and pushes the button panes to the right edge.
		HBox.setHgrow( name_pane, Priority.ALWAYS );

		layer_name.setText( "Label" );
		// An unbounded max width lets the label stretch across the pane instead of fitting its
		// text, and the CENTER_LEFT alignment keeps the text at the left.
		layer_name.setMaxWidth( Double.MAX_VALUE );
		StackPane.setAlignment( layer_name, Pos.CENTER_LEFT );

		layer_name_field.setVisible( false );
		layer_name_field.setManaged( false );
		layer_name_field.setMaxWidth( Double.MAX_VALUE );
		StackPane.setAlignment( layer_name_field, Pos.CENTER_LEFT );

		tiling_warning.setText( "⚠" );
		tiling_warning.setFont( new Font( 10.0 ) );
		tiling_warning.setStyle( "-fx-text-fill: #cc2200;" );
		tiling_warning.setVisible( false );
		tiling_warning.setManaged( false );
		tiling_warning.setTooltip( new Tooltip( "This layer may break seamless tiling" ) );

		visible_pane.setPrefHeight( 40.0 );
		visible_pane.setPrefWidth( 40.0 );
		visible_pane.setPadding( new Insets( 0.0, 0.0, 0.0, 4.0 ) );

		// Mnemonic parsing is off so the button text is shown as written.
		layer_visible.setMnemonicParsing( false );
		layer_visible.setOnAction( this::doVisibleToggle );
		layer_visible.setPrefHeight( 32.0 );
		layer_visible.setPrefWidth( 32.0 );
		layer_visible.setText( "👁" );
		layer_visible.setTooltip( new Tooltip( "Toggle visibility" ) );

		duplicate_pane.setPrefHeight( 40.0 );
		duplicate_pane.setPrefWidth( 40.0 );
		duplicate_pane.setPadding( new Insets( 0.0, 0.0, 0.0, 4.0 ) );

		layer_duplicate.setMnemonicParsing( false );
		layer_duplicate.setOnAction( this::doDuplicate );
		layer_duplicate.setPrefHeight( 32.0 );
		layer_duplicate.setPrefWidth( 32.0 );
		layer_duplicate.setText( "⧉" );
		layer_duplicate.setTooltip( new Tooltip( "Duplicate layer" ) );

		delete_pane.setPrefHeight( 40.0 );
		delete_pane.setPrefWidth( 40.0 );
		delete_pane.setPadding( new Insets( 0.0, 0.0, 0.0, 4.0 ) );

		layer_delete.setMnemonicParsing( false );
		layer_delete.setOnAction( this::doLayerDelete );
		layer_delete.setPrefHeight( 32.0 );
		layer_delete.setPrefWidth( 32.0 );
		layer_delete.setText( "🗑" );
		layer_delete.setTooltip( new Tooltip( "Delete layer" ) );

		// The order of these adds sets the left-to-right order in the HBox; the name pane is
		// third, after the handle and the order pane.
		getChildren().add( drag_handle );
		order_pane.getChildren().add( layer_order_spinner );
		getChildren().add( order_pane );
		name_pane.getChildren().addAll( layer_name, layer_name_field );
		getChildren().add( name_pane );
		getChildren().add( tiling_warning );
		visible_pane.getChildren().add( layer_visible );
		getChildren().add( visible_pane );
		duplicate_pane.getChildren().add( layer_duplicate );
		getChildren().add( duplicate_pane );
		delete_pane.getChildren().add( layer_delete );
		getChildren().add( delete_pane );
	}

	protected void doShowRenameField(String currentName) {
		// The field is filled and selected before typing starts, so the first keystroke replaces
		// the whole current name.
		layer_name_field.setText( currentName );
		layer_name.setVisible( false );
		layer_name.setManaged( false );
		layer_name_field.setVisible( true );
		layer_name_field.setManaged( true );
		layer_name_field.requestFocus();
		layer_name_field.selectAll();
	}

	/**
	 * Only restores visibility and does not read the field, so the caller must take the typed text
	 * first; the old text stays in the field until the next doShowRenameField overwrites it.
	 */
	protected void doHideRenameField() {
		layer_name_field.setVisible( false );
		layer_name_field.setManaged( false );
		layer_name.setVisible( true );
		layer_name.setManaged( true );
	}

	/**
	 * Each of these six handlers is attached in the constructor, three to mouse events on the row
	 * and three to the button actions.
	 */
	protected abstract void doMouseClicked(MouseEvent event);
	protected abstract void doMouseEntered(MouseEvent event);
	protected abstract void doMouseExited(MouseEvent event);
	protected abstract void doVisibleToggle(ActionEvent event);
	protected abstract void doDuplicate(ActionEvent event);
	protected abstract void doLayerDelete(ActionEvent event);
}
