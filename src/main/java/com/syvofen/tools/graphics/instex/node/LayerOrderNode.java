/*
 * Provides one row of the layer list, bound to a single model layer, from which the user can
 * toggle visibility, rename, duplicate, delete and reorder that layer. Reordering comes either
 * from the position spinner, whose 1-based value is passed to ApplicationWindow.doMoveLayer as a
 * 0-based index, or from dragging one row onto another, which calls ApplicationWindow.doReorder. A
 * static reference shared by every row tracks which row carries the focused style, so only one row
 * is highlighted at a time. Actions report back to ApplicationWindow through doEvent, doDuplicate,
 * doRemove or the move calls.
 */
package com.syvofen.tools.graphics.instex.node;

import com.syvofen.tools.graphics.instex.LayerNodeBase;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.ui.ApplicationWindow;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * one of these nodes holds a reference to it's owner Layer Object in the Model
 */
public class LayerOrderNode extends LayerNodeBase implements ChangeListener
{
	private static final String CSS_LAYER_ORDER_NODE_FOCUSED_ID	= "layer_order_node_focused";
	private static final String CSS_DROP_TARGET					= "layer_order_node_drop_target";
	private static final String CSS_LAYER_HIDDEN				= "layer-hidden";
	/**
	 * This is shared by all rows and holds the single row that currently has the focused CSS
	 * class, so the old holder can be cleared when another row takes focus.
	 */
	private static LayerOrderNode
								focused_layer_order_node		= null;
	private Layer 				_owner_layer;
	/**
	 * When true, the spinner listener ignores value changes, so that programmatic updates from
	 * doUpdateSpinner do not trigger a layer move.
	 */
	private boolean				_ignoreSpinnerChange			= false;

	public LayerOrderNode (Layer new_layer)
	{
		super();
		_owner_layer = new_layer;
		layer_name.setText (_owner_layer.getDisplayName());
		getStyleClass().add ("layer_order_node");

		// The warning is shown only for layers that break tiling; setting managed as well as
		// visible makes it take layout space.
		if (_owner_layer.breaksTiling())
		{
			tiling_warning.setVisible (true);
			tiling_warning.setManaged (true);
		}

		// The checkbox starts checked, but this line does not call setVisible on the layer itself.
		layer_visible.setSelected (true);

		// The range starts at 1 to Integer.MAX_VALUE with value 1; doUpdateSpinner later narrows
		// the maximum to the real layer count.
		layer_order_spinner.setValueFactory(
			new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 1));
		layer_order_spinner.valueProperty().addListener((obs, oldVal, newVal) ->
		{
			if (_ignoreSpinnerChange || newVal == null) return;
			// The spinner is 1-based and the move index is 0-based; for example, a spinner value
			// of 3 requests index 2.
			ApplicationWindow.doMoveLayer(this, newVal - 1);
		});

		layer_name.focusedProperty().addListener (this);
		// Because every new row takes the highlight, the row built last ends up highlighted;
		// unlike doGainFocusTasks, this does not call doEvent.
		doGainFocusColorChange();   // set up the first focused node as the list is created

		// double-click to rename; commit on Enter or focus-loss, cancel on Escape
		layer_name.setOnMouseClicked(event ->
		{
			if (event.getClickCount() == 2)
				doShowRenameField(_owner_layer.getDisplayName());
		});
		layer_name_field.setOnAction(event -> doCommitRename());
		layer_name_field.focusedProperty().addListener((obs, oldVal, focused) ->
		{
			// Losing focus commits the name too, so clicking elsewhere keeps the edit just as
			// Enter does.
			if (!focused) doCommitRename();
		});
		layer_name_field.setOnKeyPressed(event ->
		{
			if (event.getCode() == KeyCode.ESCAPE) doHideRenameField();
		});

		setOnDragDetected(  event -> doDragDetected(event));
		setOnDragOver(      event -> doDragOver(event));
		setOnDragEntered(   event -> doDragEntered(event));
		setOnDragExited(    event -> doDragExited(event));
		setOnDragDropped(   event -> doDragDropped(event));
		setOnDragDone(      event -> doDragDone(event));
	}

	@Override
	protected void doVisibleToggle (ActionEvent actionEvent)
	{
		// The layer's visibility follows the checkbox state, and the layer-hidden CSS class
		// mirrors it.
		boolean visible = layer_visible.isSelected();
		_owner_layer.setVisible (visible);
		if (visible)
		{
			getStyleClass().remove (CSS_LAYER_HIDDEN);
		}
		else
		{
			getStyleClass().add (CSS_LAYER_HIDDEN);
		}
		ApplicationWindow.doEvent (_owner_layer);
	}

	@Override
	protected void doDuplicate (ActionEvent actionEvent)
	{
		ApplicationWindow.doDuplicate (this);
	}

	@Override
	protected void doMouseClicked (MouseEvent mouseEvent)
	{
		doGainFocusTasks();
	}

	@Override
	protected void doMouseEntered (MouseEvent mouseEvent) { }

	@Override
	protected void doMouseExited (MouseEvent mouseEvent) { }

	public void doUpdateSpinner(int position, int count)
	{
		// The guard flag stops setMax and setValue from firing doMoveLayer. The maximum is raised
		// before the value is set so the new position stays within range, for example position 4
		// when the count grows from 3 to 4.
		_ignoreSpinnerChange = true;
		SpinnerValueFactory.IntegerSpinnerValueFactory factory =
			(SpinnerValueFactory.IntegerSpinnerValueFactory) layer_order_spinner.getValueFactory();
		factory.setMax(count);
		factory.setValue(position);
		_ignoreSpinnerChange = false;
	}

	private void doDragDetected (MouseEvent event)
	{
		// A MOVE gesture carrying only a marker string; the dragged row is later found through
		// getGestureSource, not through the content.
		Dragboard db = this.startDragAndDrop (TransferMode.MOVE);
		ClipboardContent content = new ClipboardContent();
		content.putString ("layer-order-node");
		db.setContent (content);
		event.consume();
	}

	private void doDragOver (DragEvent event)
	{
		// A drop is accepted only from a different LayerOrderNode that carries a string, so a row
		// cannot be dropped onto itself.
		if (event.getGestureSource() != this &&
		    event.getGestureSource() instanceof LayerOrderNode &&
		    event.getDragboard().hasString())
		{
			event.acceptTransferModes (TransferMode.MOVE);
		}
		event.consume();
	}

	private void doDragEntered (DragEvent event)
	{
		// Unlike doDragOver, this check does not test the source type, so any string drag from
		// another source also shows the drop highlight.
		if (event.getGestureSource() != this &&
		    event.getDragboard().hasString())
		{
			this.getStyleClass().add(CSS_DROP_TARGET);
		}
		event.consume();
	}

	private void doDragExited (DragEvent event)
	{
		// The class is removed unconditionally; removing a class that is absent does nothing.
		this.getStyleClass().remove(CSS_DROP_TARGET);
		event.consume();
	}

	private void doDragDropped (DragEvent event)
	{
		Dragboard db = event.getDragboard();
		boolean success = false;
		if (db.hasString() && event.getGestureSource() instanceof LayerOrderNode)
		{
			LayerOrderNode source = (LayerOrderNode) event.getGestureSource();
			// The source and target rows are both passed to ApplicationWindow, which decides the
			// new order.
			ApplicationWindow.doReorder (source, this);
			success = true;
		}
		// The flag reports to the drag source whether the drop was handled; it stays false for
		// drags that are not from a row.
		event.setDropCompleted (success);
		event.consume();
	}

	private void doDragDone (DragEvent event)
	{
		event.consume();
	}

	public Layer getOwnerLayer()
	{
		return _owner_layer;
	}

	@Override
	public void changed (ObservableValue observable, Object oldValue, Object newValue)
	{
		// This runs for every focus change of layer_name, because the constructor registers this
		// node as that property's listener.
		doGainFocusTasks ();
	}

	/**
	 * modify the CSS to show which LayerOrderNode is selected
	 */
	private void doGainFocusColorChange ()
	{
		if (focused_layer_order_node != null)
		{
			focused_layer_order_node.getStyleClass().remove (CSS_LAYER_ORDER_NODE_FOCUSED_ID);
		}

		focused_layer_order_node = this;
		getStyleClass().add (CSS_LAYER_ORDER_NODE_FOCUSED_ID);
	}

	/**
	 * these tasks are triggered any time a new Layer Order Node is focused
	 */
	private void doGainFocusTasks()
	{
		doGainFocusColorChange();
		// This passes the node itself, whereas doVisibleToggle passes the owner layer.
		ApplicationWindow.doEvent (this);
	}

	/** commit the name typed in the rename field back to the layer */
	private void doCommitRename()
	{
		if (!layer_name_field.isManaged()) return; // Enter already hid it; focusout is a no-op
		String newName = layer_name_field.getText().trim();
		// An empty or all-blank entry leaves the stored name unchanged, but it still closes the
		// field.
		if (!newName.isEmpty())
		{
			// store as a custom display name; null means "show the tool name"
			_owner_layer.setDisplayName(newName.equals(_owner_layer.doGetToolName()) ? null : newName);
		}
		// The label is refreshed from getDisplayName, so a name cleared to null shows whatever
		// that method returns.
		layer_name.setText(_owner_layer.getDisplayName());
		doHideRenameField();
	}

	@Override
	protected void doLayerDelete (ActionEvent actionEvent)
	{
		Alert alert = new Alert(
			Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete Layer");
		alert.setHeaderText(null);
		alert.setContentText("Delete \"" + _owner_layer.getDisplayName() + "\"?");
		// showAndWait blocks until the dialog closes; Cancel or closing the window leaves the
		// layer in place.
		alert.showAndWait().ifPresent(response ->
		{
			if (response == ButtonType.OK)
			{
				ApplicationWindow.doRemove(this);
			}
		});
	}
}
