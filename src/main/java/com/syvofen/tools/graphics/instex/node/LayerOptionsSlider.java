package com.syvofen.tools.graphics.instex.node;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.ui.ApplicationWindow;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * this class is my implementation for a slider control to be used in the Options Pane on the App.
 * there is a text field (using spinner UI so thats why the < and > buttons) and a slider bar that
 * move as one
 */
public class LayerOptionsSlider extends VBox implements ChangeListener
{
	private final BorderPane 	borderPane = new BorderPane ();
	private final Label 		slider_label = new Label ();
	private final Spinner<Integer> slider_field = new Spinner<Integer> ();
	private final Slider 		slider_bar = new Slider ();
	private SpinnerValueFactory valueFactory;

	// used for when the display value has units of measure on it like "12deg" or "420px"
	// we dont want to have to do surgery on the substrings to get the actual number back
	private String 				_units = "";
	private Layer				_layer_owner = null;

	public LayerOptionsSlider (Controls control)
	{
		doInit (control.getMin(), control.getMax(), control.getCurrent(), control.getName(), "");
	}

	public LayerOptionsSlider (int min, int max, int value, String label)
	{
		doInit (min, max, value, label, "");
	}

	public LayerOptionsSlider (int min, int max, int value, String label, String units)
	{
		doInit (min, max, value, label, units);
	}

	private final void doInit (int min, int max, int value, String label, String units)
	{
		// A null units value is treated as no units, so every later isEmpty check on _units never
		// sees null.
		_units = units == null ? "" : units;

		valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(min , max);
		valueFactory.setValue (Integer.valueOf(value));

		// The converter is only installed when there are units. Otherwise the factory's default
		// integer converter parses the text.
		if (!_units.isEmpty())
		{
			final String u = _units;

			valueFactory.setConverter (new StringConverter<Integer>()
			{
				@Override
				public String toString (Integer v)
				{
					return v == null ? "" : v + u;
				}

				@Override
				public Integer fromString (String s)
				{
					// Empty or unparsable text falls back to the slider's current value instead of
					// throwing, so the field snaps back to the last good number.
					if (s == null || s.trim().isEmpty())
						return (int) slider_bar.getValue();

					try
					{
						// All occurrences of the unit are stripped before parsing. For example,
						// with units "deg", "12deg" parses to 12.
						return Integer.parseInt( s.replace(u, "").trim() );
					}
					catch (NumberFormatException ex)
					{
						return (int) slider_bar.getValue();
					}
				}
			});
		}

		slider_field.setValueFactory (valueFactory);
		slider_field.setEditable (true);

		getStyleClass().add ("options-slider");

		BorderPane.setAlignment (slider_label, Pos.CENTER);
		slider_label.setText (label);
		borderPane.setLeft (slider_label);

		BorderPane.setAlignment (slider_field, Pos.CENTER);
		slider_field.setPrefWidth (88);
		borderPane.setRight (slider_field);

		slider_bar.setMin (min);
		slider_bar.setMax (max);
		slider_bar.valueProperty().setValue (value);
		String rangeHint = min + " \u2026 " + max + (_units.isEmpty() ? "" : " " + _units);
		Tooltip.install (this, new Tooltip (rangeHint));

		getChildren().add (borderPane);
		getChildren().add (slider_bar);

		// The listeners are attached after the initial values are set, so building the control
		// never sends an event.
		slider_field.valueProperty().addListener (this);
		slider_bar.valueProperty().addListener (this);

		// when the value is done changing and committed to the knob being released, apply the event.
		// otherwise, we see the value indicator jump around while the mouse is held down without release
		slider_bar.valueChangingProperty().addListener ((obs, wasChanging, isNowChanging) ->
		{
			// This fires once when the knob is released. changed() skips its own event while the
			// bar is still changing, so a drag sends one event per drag from this path.
			if (!isNowChanging)
			{
				ApplicationWindow.doEvent (_layer_owner);
			}
		});
	}

	public void doSetValue (int value)
	{
		// This goes through the listeners, so the field follows the bar and an event is sent
		// unless a drag is in progress.
		slider_bar.setValue (value);
	}

	public void doSetValueSilent (int value)
	{
		// Both listeners are detached so that neither the field/bar sync nor doEvent runs. Both
		// controls are then written by hand.
		slider_bar.valueProperty().removeListener (this);
		slider_field.valueProperty().removeListener (this);
		slider_bar.setValue (value);
		valueFactory.setValue (value);
		slider_bar.valueProperty().addListener (this);
		slider_field.valueProperty().addListener (this);
	}

	public int doGetValue()
	{
		// The cast truncates, so a bar value of 12.7 reads as 12.
		return (int) slider_bar.getValue();
	}

	public double doGetValueDouble()
	{
		return slider_bar.getValue();
	}

	@Override
	public void changed (ObservableValue observable, Object old_value, Object new_value)
	{
		try
		{
			if (observable instanceof ObjectProperty)
			{
				boolean text_field_bad = false;
				int value = (int) slider_bar.getValue();
				try
				{
					value = (Integer) new_value;
				}
				catch (Exception ex)
				{
					text_field_bad = true;
				}

				// Out-of-range values are clamped to the bar's limits. For example, typing 150 on
				// a 0 to 100 control gives 100, and that value is written back into the field.
				if (value > slider_bar.getMax())
				{
					value = (int) slider_bar.getMax();
					text_field_bad = true;
				}
				else if (value < slider_bar.getMin())
				{
					value = (int) slider_bar.getMin();
					text_field_bad = true;
				}

				if (text_field_bad)
				{
					valueFactory.setValue (Integer.valueOf(value));
				}

				// The bar listener is detached so the bar update doesn't re-enter the
				// DoubleProperty branch.
				slider_bar.valueProperty().removeListener (this);
				slider_bar.setValue (value);
				slider_bar.valueProperty().addListener (this);

				ApplicationWindow.doEvent (_layer_owner);
			}
			else if (observable instanceof DoubleProperty)	// this is the slider bar event, not the text field
			{
				Integer v;
				// The field listener is detached so that writing the field doesn't bounce back
				// into the branch above.
				slider_field.valueProperty().removeListener(this);

				if (new_value instanceof Double d)
				{
					v = d.intValue();
				}
				else
				{
					v = (Integer) new_value;
				}

				valueFactory.setValue (v);

				slider_field.valueProperty().addListener(this);

				if (!slider_bar.isValueChanging ())
				{
					ApplicationWindow.doEvent (_layer_owner);
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is printed and swallowed here, so it never propagates to JavaFX.
			ex.printStackTrace ();
		}
	}

	void doSetLayerOwner (Layer layer_owner)
	{
		// Until this is called, every doEvent from this slider is passed a null owner.
		_layer_owner = layer_owner;
	}
}
