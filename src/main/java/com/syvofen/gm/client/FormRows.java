package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * Shared row builders for form panels: select, slider, check, and stepper rows.
 *
 * <p>Each builder returns a {@link Row} — the row container plus a {@link Row#refresh} closure that
 * reads its accessor and updates the widget.</p>
 *
 * <ul>
 *   <li>Selects, checks and slider refreshes disable programmatic change events, so a refresh does
 *       not echo into the setter.</li>
 *   <li>Widget styles are looked up from the skin's defaults ({@code Label} / {@code TextButton} /
 *       {@code CheckBox} / {@code Slider} / {@code SelectBox}).</li>
 * </ul>
 */
final class FormRows {

    /**
     * Static builders only; never instantiated.
     */
    private FormRows() {
    }

    /**
     * One display/edit row: its container and its refresh closure. {@code refresh} reads the accessor
     * fresh and updates the widget.
     */
    static final class Row {
        final Table container;
        final Runnable refresh;

        Row(Table container, Runnable refresh) {
            this.container = container;
            this.refresh = refresh;
        }
    }

    /** {@code () -> float} — a row's current value. */
    @FunctionalInterface
    interface FloatSupplier {
        float get();
    }

    /** {@code float -> void} — a slider's setter; the JDK has no {@code float}-typed consumer. */
    @FunctionalInterface
    interface FloatConsumer {
        void accept(float value);
    }

    /** {@code boolean -> void} — a check row's toggle setter. */
    @FunctionalInterface
    interface BooleanConsumer {
        void accept(boolean value);
    }

    /** {@code float -> String} — a row's value readout. */
    @FunctionalInterface
    interface FloatFormatter {
        String format(float value);
    }

    /**
     * A label + select-box row for one enumerated choice. {@code growBox} makes the box grow to fill
     * the row instead of keeping its intrinsic width.
     */
    static Row selectRow(Table parent, Skin skin, UiTheme theme, String label, String[] items,
                         boolean growBox, IntSupplier currentIndex, IntConsumer onChange) {
        Table container = newRowContainer(parent, theme);
        Label nameLabel = new Label(label, skin);
        SelectBox<String> select = new SelectBox<>(skin);
        select.setItems(items);
        // The refresh closure sets the selection programmatically; without this flag that write
        // re-fires the change listener and echoes the value into the setter.
        select.getSelection().setProgrammaticChangeEvents(false); // guard-ok
        // Fires only for user picks. With programmatic events off, the refresh closure's
        // setSelectedIndex never reaches onChange.
        select.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                onChange.accept(select.getSelectedIndex());
            }
        });
        // The name column has a fixed width so the controls of stacked rows line up. At scale 1.5
        // it is 240.
        container.add(nameLabel).left().width(160f * theme.scale);
        if (growBox) {
            container.add(select).growX().padLeft(theme.pad()).right();
        } else {
            container.add(select).right();
        }
        return new Row(container, () -> {
            int idx = currentIndex.getAsInt();
            // Writes only when the selection differs, so an unchanged value leaves the widget
            // alone.
            if (select.getSelectedIndex() != idx) {
                select.setSelectedIndex(idx);       // programmatic — the flag above keeps it from re-firing
            }
        });
    }

    /**
     * A label + slider + value-readout row for one bounded value. Writes on every change.
     */
    static Row sliderRow(Table parent, Skin skin, UiTheme theme, String label,
                         float min, float max, float step,
                         FloatSupplier currentValue, FloatConsumer onChange, FloatFormatter valueLabel) {
        // The default writes on every change, with commitOnRelease false.
        return sliderRow(parent, skin, theme, label, min, max, step, currentValue, onChange, valueLabel, false);
    }

    /**
     * The slider row above; with {@code commitOnRelease} the setter is called on touch-up instead of on
     * every change, so a drag only updates the readout and the setter receives the released value.
     */
    static Row sliderRow(Table parent, Skin skin, UiTheme theme, String label,
                         float min, float max, float step,
                         FloatSupplier currentValue, FloatConsumer onChange, FloatFormatter valueLabel,
                         boolean commitOnRelease) {
        Table container = newRowContainer(parent, theme);
        Label nameLabel = new Label(label, skin);
        Slider slider = new Slider(min, max, step, false, skin);
        Label valueText = new Label("", skin);
        // Always updates the readout. The setter is called here only when commitOnRelease is
        // false; otherwise the touch-up listener below calls it.
        slider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Keep the readout live during a drag.
                valueText.setText(valueLabel.format(slider.getValue()));
                if (!commitOnRelease) {
                    onChange.accept(slider.getValue());
                }
            }
        });
        if (commitOnRelease) {
            // Claims the touch so touchUp is delivered; only touch-up reaches the setter.
            slider.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    return true;
                }

                // The touch was claimed in touchDown, so this runs once per press even if the
                // pointer is released outside the slider. It passes the value at release.
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    onChange.accept(slider.getValue());
                }
            });
        }
        container.add(nameLabel).left().width(160f * theme.scale);
        container.add(slider).growX().padLeft(theme.pad()).padRight(theme.pad());
        // The fixed readout width keeps the slider from resizing as the value text changes length.
        container.add(valueText).width(48f * theme.scale).right();
        return new Row(container, () -> {
            float value = currentValue.get();
            // Refresh sets the slider and the readout together from the accessor, so both show the
            // stored value.
            slider.setProgrammaticChangeEvents(false); // guard-ok — refresh must not echo; drags still fire
            slider.setValue(value);
            slider.setProgrammaticChangeEvents(true);
            valueText.setText(valueLabel.format(value));
        });
    }

    /** A lone toggle row: a {@link CheckBox} carrying the label. */
    static Row checkRow(Table parent, Skin skin, UiTheme theme, String label,
                        BooleanSupplier currentValue, BooleanConsumer onChange) {
        Table container = newRowContainer(parent, theme);
        CheckBox checkBox = new CheckBox(label, skin);
        checkBox.setProgrammaticChangeEvents(false); // guard-ok — refresh must not echo
        checkBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                onChange.accept(checkBox.isChecked());
            }
        });
        container.add(checkBox).left();
        // setChecked is programmatic here. With programmatic events off, it does not call
        // onChange.
        return new Row(container, () -> checkBox.setChecked(currentValue.getAsBoolean())); // guard-ok
    }

    /**
     * A label + ``- value +`` row for a stepped integer, shown as a plain whole number.
     */
    static Row stepperRow(Table parent, Skin skin, UiTheme theme, String label,
                          IntSupplier currentValue, IntConsumer onStep) {
        // Adapts the int accessor to the float overload. plainLabel rounds it back for display.
        return stepperRow(parent, skin, theme, label, () -> currentValue.getAsInt(), onStep,
                FormRows::plainLabel);
    }

    /** Plain integer readout, no decimals. */
    static String plainLabel(float value) {
        // Rounds half up. 2.5 shows as "3" and -2.5 as "-2".
        return String.valueOf(Math.round(value));
    }

    /** A whole-degree readout. */
    static String degreeLabel(float value) {
        // Example: 89.6 shows as "90°".
        return Math.round(value) + "°";
    }

    /**
     * A label + ``- value +`` row with a caller-formatted readout. The name cell is ellipsized with a
     * zero min width, so a narrow window truncates the label; the buttons and value cell have fixed
     * widths.
     */
    static Row stepperRow(Table parent, Skin skin, UiTheme theme, String label,
                          FloatSupplier currentValue, IntConsumer onStep, FloatFormatter valueLabel) {
        Table container = newRowContainer(parent, theme);
        Label nameLabel = new Label(label, skin);
        nameLabel.setEllipsis(true);
        TextButton minus = new TextButton("-", skin);
        Label valueText = new Label("", skin);
        TextButton plus = new TextButton("+", skin);
        minus.addListener(stepClickListener(onStep, -1));
        plus.addListener(stepClickListener(onStep, +1));

        // Zero min width lets the name cell shrink below its text so the ellipsis can apply, while
        // growX hands it the space left over by the fixed cells.
        container.add(nameLabel).left().growX().minWidth(0f);
        container.add(minus).width(32f * theme.scale);
        container.add(valueText).width(64f * theme.scale).center();
        container.add(plus).width(32f * theme.scale);
        // Clicks only call onStep with the delta. The readout changes only when this refresh runs.
        return new Row(container, () -> valueText.setText(valueLabel.format(currentValue.get())));
    }

    /**
     * One click means one call with the fixed delta, -1 or +1. The accessor holds the running
     * value.
     */
    private static ClickListener stepClickListener(IntConsumer onStep, int delta) {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onStep.accept(delta);
            }
        };
    }

    /** A left-anchored row container with the standard vertical gap and horizontal inset. */
    static Table newRowContainer(Table parent, UiTheme theme) {
        // left() anchors the row's cells to the left when the row is wider than its content.
        Table container = new Table();
        container.left();
        parent.add(container).growX().padTop(theme.smallGap()).padBottom(theme.smallGap())
                .padLeft(theme.pad()).padRight(theme.pad());
        // Ends the parent row so every builder call starts on its own line.
        parent.row();
        return container;
    }
}
