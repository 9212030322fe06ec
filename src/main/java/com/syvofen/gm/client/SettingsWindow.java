/*
 * Keeps a Scene2D settings window in step with a SettingsDialog model. Callers run sync
 * repeatedly: it rebuilds the widget tree only when the skin, the window or the tab has changed.
 * Each pass then refreshes every row, the message line, the tab check states and the size and
 * position. Row closures read the dialog field when they run, not a captured copy, so they follow
 * whichever dialog is bound; after hide they do nothing. Click handlers change the bound dialog
 * and then fire one of the three callbacks passed to the constructor.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.syvofen.gm.client.audio.AudioSettings;
import com.syvofen.gm.client.audio.SoundFonts;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene2D window for the settings overlay: one tab button per tab, a scrollable per-tab row list and a reset-tab footer. The window is rebuilt when
 * the skin or the tab changes and is otherwise reused across frames.
 */
final class SettingsWindow {

	/**
	 * Fired by tab switches, rebind clicks, the reset button and stepper clicks.
	 */
	private final Runnable onUiClick;
	/**
	 * Fired after controls or audio values change, including a reset of a non-graphics tab.
	 */
	private final Runnable onSettingsChanged;
	/**
	 * Fired after graphics values change, including a graphics-tab reset.
	 */
	private final Runnable onGraphicsChanged;

	private Skin skin;
	private Window window;
	/**
	 * The tab the current widget tree was built for; sync rebuilds when dialog.tab differs.
	 */
	private SettingsDialog.Tab builtTab;
	/**
	 * Whether the window is currently on the stage; it prevents a second addActor and a remove of
	 * a window that was never added.
	 */
	private boolean added;
	private SettingsDialog dialog;
	private TextButton[] tabButtons;
	private Label messageLabel;
	/**
	 * Rows in build order. Index i is compared with dialog.focusedRow, so this order must match
	 * the fixed row numbers the setters write, e.g. on the audio tab 0-2 are volumes, 3 is
	 * SoundFont and 4 is Muted.
	 */
	private final List<FormRows.Row> rows = new ArrayList<>();

	SettingsWindow(Runnable onUiClick, Runnable onSettingsChanged, Runnable onGraphicsChanged) {
		this.onUiClick = onUiClick;
		this.onSettingsChanged = onSettingsChanged;
		this.onGraphicsChanged = onGraphicsChanged;
	}

	/**
	 * Bind {@code dialog} and reconcile the window with it: rebuild on skin or tab change, refresh every row, mirror the aggregate message line and the
	 * selected tab, and reposition/resize the window for the current stage.
	 */
	void sync(Stage stage, Skin skin, UiTheme theme, BitmapFont titleFont, SettingsDialog dialog, float stageW, float stageH) {
		// The dialog must be bound before rebuild, because rebuild reads dialog.tab and
		// dialog.soundfontOptions.
		this.dialog = dialog;
		if (skin != this.skin || window == null || dialog.tab != builtTab) {
			rebuild(skin, theme, titleFont);
		}
		for (int i = 0; i < rows.size(); i++) {
			FormRows.Row row = rows.get(i);
			// Only the focused row gets the selection drawable; every other row's background is
			// cleared.
			row.container.setBackground(i == dialog.focusedRow
					? skin.getDrawable("selection")
					: null);
			row.refresh.run();
		}
		// A null or empty dialog message falls back to the tab's default hint.
		messageLabel.setText(dialog.message != null && !dialog.message.isEmpty()
				? dialog.message
				: defaultHint(dialog.tab));
		SettingsDialog.Tab[] tabs = SettingsDialog.Tab.values();
		// Buttons were created in Tab.values() order, so index i here names the same tab.
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setChecked(tabs[i] == dialog.tab);
		}
		// Sets a 40px margin on each side, with the width capped at 720. For stageW 1280 the width
		// is 720 and x is 280; for stageW 600 the width is 520 and x is 40.
		float panelW = Math.min(stageW - 80, 720);
		float panelH = stageH - 80;
		window.setSize(panelW, panelH);
		window.setPosition(Math.round((stageW - panelW) / 2), 40);
		window.invalidateHierarchy();
		if (!added) {
			stage.addActor(window);
			added = true;
		}
		// Called on every sync so the window stays above actors added after it.
		window.toFront();
	}

	/**
	 * Keeps the widget tree and rows, so the next sync reuses them unless the skin or tab changed.
	 */
	void hide() {
		if (added) {
			window.remove();
			added = false;
		}
		dialog = null;
	}

	/** The dialog bound by the last {@link #sync}; {@code null} when closed. */
	SettingsDialog boundDialog() {
		return dialog;
	}

	/** Bind a dialog without a {@link #sync} re-layout. */
	void bindDialog(SettingsDialog d) {
		// Row closures read this field, so they see the new dialog on their next call even without
		// a rebuild.
		this.dialog = d;
	}

	/* ---------------- clicks ---------------- */

	/** @return whether the tab changed (fires the UI click). */
	boolean onTabClicked(int tabIndex) {
		SettingsDialog d = requireDialog("tab click");
		if (d == null) {
			return false;
		}
		// No rebuild happens here; the next sync notices the new tab through builtTab.
		boolean switched = d.clickTab(tabIndex);
		if (switched) {
			onUiClick.run();
		}
		return switched;
	}

	void onRebindClicked(int row) {
		SettingsDialog d = requireDialog("rebind click");
		// A rebind click is refused while any action is capturing; the notice then shows through
		// the message line on the next sync.
		if (d == null || d.rebindingAction != null) {
			if (d != null && d.rebindingAction != null) {
				d.message = "Finish or cancel the key rebind first (Esc).";
			}
			return;
		}
		onUiClick.run();
		// The focus moves to the clicked row before the rebind starts, so the highlight follows
		// the click.
		d.focusedRow = row;
		d.beginRebind();
	}

	void onResetTabClicked() {
		SettingsDialog d = requireDialog("reset tab");
		if (d == null || d.rebindingAction != null) {
			if (d != null && d.rebindingAction != null) {
				d.message = "Finish or cancel the key rebind first (Esc).";
			}
			return;
		}
		onUiClick.run();
		d.resetTabToDefaults();
		// The callback is chosen by the tab that was reset.
		if (d.tab == SettingsDialog.Tab.GRAPHICS) {
			onGraphicsChanged.run();
		} else {
			onSettingsChanged.run();
		}
	}

	/**
	 * Logs to stderr and returns null so that callers can ignore the click.
	 */
	private SettingsDialog requireDialog(String action) {
		if (dialog == null) {
			System.err.println("SettingsWindow: " + action + " with no bound dialog — ignored");
			return null;
		}
		return dialog;
	}

	/* ---------------- construction ---------------- */

	private void rebuild(Skin skin, UiTheme theme, BitmapFont titleFont) {
		// The old window is taken off the stage; because added is now false, sync adds the new
		// one.
		if (added) {
			window.remove();
			added = false;
		}
		this.skin = skin;
		this.builtTab = dialog.tab;
		// Rows restart at index 0 so they line up with focusedRow for the new tab.
		rows.clear();
		window = new Window("Settings", skin, "settings");
		window.setMovable(false);
		window.setModal(false);
		// The top padding leaves room for the title band, sized from the title font's line height.
		window.padTop(PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad()));

		Table tabBand = new Table();
		SettingsDialog.Tab[] tabs = SettingsDialog.Tab.values();
		tabButtons = new TextButton[tabs.length];
		ButtonGroup<TextButton> tabGroup = new ButtonGroup<>();
		// Exactly one tab button can be checked at a time; sync then sets which one from
		// dialog.tab.
		tabGroup.setMinCheckCount(1);
		tabGroup.setMaxCheckCount(1);
		for (int i = 0; i < tabs.length; i++) {
			final int tabIndex = i;
			TextButton button = new TextButton(tabLabel(tabs[i]), skin, "tab");
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					onTabClicked(tabIndex);
				}
			});
			tabGroup.add(button);
			tabButtons[i] = button;
			tabBand.add(button).growX();
		}
		window.add(tabBand).growX().padBottom(theme.pad());
		window.row();

		Table rowsTable = new Table();
		rowsTable.top();
		// Only the active tab's rows are built.
		switch (dialog.tab) {
			case CONTROLS:
				buildControlsRows(rowsTable, skin, theme);
				break;
			case AUDIO:
				buildAudioRows(rowsTable, skin, theme);
				break;
			case GRAPHICS:
				buildGraphicsRows(rowsTable, skin, theme);
				break;
		}
		ScrollPane scroll = new ScrollPane(rowsTable, skin);
		// Scrolls vertically only; rows are never wider than the pane.
		scroll.setScrollingDisabled(true, false);
		scroll.setFadeScrollBars(false);
		window.add(scroll).grow();
		window.row();

		messageLabel = new Label("", skin, "notice");
		messageLabel.setWrap(true);
		window.add(messageLabel).growX().left().padTop(theme.pad());
		window.row();

		Table footer = new Table();
		TextButton resetButton = new TextButton("Reset tab to defaults", skin);
		resetButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				onResetTabClicked();
			}
		});
		footer.add(resetButton).left();
		Label hintLabel = new Label(
				"[Up/Down] Navigate  [Left/Right] Adjust  [Click] Select/Adjust  [Tab] Switch tab  [R] Reset tab  [Esc] Close", skin, "hint");
		hintLabel.setEllipsis(true);
		// minWidth(0) lets the hint shrink and ellipsize instead of widening the footer.
		footer.add(hintLabel).growX().left().padLeft(theme.pad()).minWidth(0);
		window.add(footer).growX().left();
	}

	/* ---------------- per-tab row builders ---------------- */

	private void buildControlsRows(Table table, Skin skin, UiTheme theme) {
		// One row per InputAction, in enum order; the loop index is the row number passed to
		// onRebindClicked.
		InputAction[] actions = InputAction.values();
		for (int i = 0; i < actions.length; i++) {
			final int row = i;
			final InputAction action = actions[i];
			final Table container = FormRows.newRowContainer(table, theme);
			Label label = new Label(action.label, skin);
			label.setEllipsis(true);
			final TextButton keyButton = new TextButton("", skin);
			keyButton.getLabel().setEllipsis(true);
			keyButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					onRebindClicked(row);
				}
			});
			container.add(label).left().growX().minWidth(0);
			container.add(keyButton).right().width(160f * theme.scale);
			rows.add(new FormRows.Row(container, () -> {
				SettingsDialog d = dialog;
				if (d == null) {
					return;
				}
				boolean capturing = d.rebindingAction == action;
				keyButton.setText(d.controlsKeyLabel(action));
				// Only a different row's capture disables this button; the capturing row stays
				// clickable.
				boolean anotherRowCapturing = d.rebindingAction != null && !capturing;
				keyButton.setDisabled(anotherRowCapturing);
				keyButton.setTouchable(anotherRowCapturing
						? Touchable.disabled
						: Touchable.enabled);
			}));
		}
	}

	private void buildAudioRows(Table table, Skin skin, UiTheme theme) {
		addVolumeRow(table, skin, theme, 0, "Master Volume");
		addVolumeRow(table, skin, theme, 1, "SFX Volume");
		addVolumeRow(table, skin, theme, 2, "Music Volume");
		addSoundfontRow(table, skin, theme);
		addMuteRow(table, skin, theme);
	}

	private void addSoundfontRow(Table table, Skin skin, UiTheme theme) {
		// The option list is captured at build time and used both for labels and for mapping
		// indices back to values.
		List<String> values = dialog.soundfontOptions;
		String[] labels = new String[values.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = SoundFonts.label(values.get(i));
		}
		rows.add(FormRows.selectRow(table, skin, theme, "SoundFont", labels, true, () -> {
			SettingsDialog d = dialog;
			int idx = d == null
					? -1
					: values.indexOf(d.audio.musicSoundfont);
			// When the stored SoundFont is not in the list (indexOf is -1) or no dialog is bound,
			// the first option is shown.
			return idx < 0
					? 0
					: idx;
		}, index -> {
			SettingsDialog d = dialog;
			if (d == null || d.rebindingAction != null) {
				return;
			}
			d.focusedRow = 3;
			// An out-of-range index leaves the value unchanged, but the change callback still
			// runs.
			if (index >= 0 && index < values.size()) {
				d.audio.musicSoundfont = values.get(index);
			}
			onSettingsChanged.run();
		}));
	}

	private void addVolumeRow(Table table, Skin skin, UiTheme theme, int row, String label) {
		// The slider runs from 0 to 1 in steps of 0.01 and is shown as a percent, so 0.456
		// displays as 46%.
		rows.add(FormRows.sliderRow(table, skin, theme, label, 0f, 1f, 0.01f, () -> {
			SettingsDialog d = dialog;
			return d == null
					? 0f
					: getVolume(d.audio, row);
		}, value -> {
			SettingsDialog d = dialog;
			if (d == null || d.rebindingAction != null) {
				return;
			}
			d.focusedRow = row;
			setVolume(d.audio, row, value);
			onSettingsChanged.run();
		}, SettingsWindow::percent));
	}

	private void addMuteRow(Table table, Skin skin, UiTheme theme) {
		rows.add(FormRows.checkRow(table, skin, theme, "Muted", () -> {
			SettingsDialog d = dialog;
			return d != null && d.audio.muted;
		}, checked -> {
			SettingsDialog d = dialog;
			if (d == null || d.rebindingAction != null) {
				return;
			}
			d.focusedRow = 4;
			d.audio.muted = checked;
			onSettingsChanged.run();
		}));
	}

	/**
	 * Rows 0, 1 and 2 map to master, sfx and music; any other row reads as 0.
	 */
	private static float getVolume(AudioSettings audio, int row) {
		switch (row) {
			case 0:
				return audio.master;
			case 1:
				return audio.sfx;
			case 2:
				return audio.music;
			default:
				return 0f;
		}
	}

	/**
	 * A row outside 0-2 changes nothing.
	 */
	private static void setVolume(AudioSettings audio, int row, float value) {
		switch (row) {
			case 0:
				audio.master = value;
				break;
			case 1:
				audio.sfx = value;
				break;
			case 2:
				audio.music = value;
				break;
		}
	}

	private void buildGraphicsRows(Table table, Skin skin, UiTheme theme) {
		// Graphics row numbers run from 0 to 5, with 1 for UI Scale and 3 and 4 for the steppers.
		// Check setters fire onGraphicsChanged themselves, because addCheckRow fires no callback.
		addCheckRow(table, skin, theme, 0, "MSAA (restart)",
				d -> d.config.graphics.msaaEnabled,
				(d, v) -> {
					d.config.graphics.msaaEnabled = v;
					onGraphicsChanged.run();
				});
		addScaleRow(table, skin, theme);
		addCheckRow(table, skin, theme, 2, "Fullscreen",
				d -> d.config.graphics.fullscreen,
				(d, v) -> {
					d.config.graphics.fullscreen = v;
					onGraphicsChanged.run();
				});
		addStepperRow(table, skin, theme, 3, "Window Width");
		addStepperRow(table, skin, theme, 4, "Window Height");
		addCheckRow(table, skin, theme, 5, "VSync",
				d -> d.config.graphics.vsync,
				(d, v) -> {
					d.config.graphics.vsync = v;
					onGraphicsChanged.run();
				});
	}

	private interface DialogBoolGetter {
		boolean get(SettingsDialog d);
	}

	private interface DialogBoolSetter {
		void set(SettingsDialog d, boolean value);
	}

	/**
	 * The setter is skipped while a key rebind is capturing; the focus moves to this row only when
	 * it is applied.
	 */
	private void addCheckRow(Table table, Skin skin, UiTheme theme, int row, String label, DialogBoolGetter getter, DialogBoolSetter setter) {
		rows.add(FormRows.checkRow(table, skin, theme, label, () -> {
			SettingsDialog d = dialog;
			return d != null && getter.get(d);
		}, checked -> {
			SettingsDialog d = dialog;
			if (d == null || d.rebindingAction != null) {
				return;
			}
			d.focusedRow = row;
			setter.set(d, checked);
		}));
	}

	private void addScaleRow(Table table, Skin skin, UiTheme theme) {
		List<String> labels = new ArrayList<>();
		List<Float> valueList = new ArrayList<>();
		// Index 0 holds 0 and is labelled Auto.
		valueList.add(0f);
		labels.add("Auto");
		// 0.75x to 3.00x in 0.05 steps
		for (int i = 0; i <= 45; i++) {
			// i = 0 gives 0.75 and i = 45 gives 3.00, so 46 scale entries follow Auto, 47 in all.
			float v = 0.75f + i * 0.05f;
			valueList.add(v);
			labels.add(String.format("%.2fx", v));
		}
		float[] values = new float[valueList.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = valueList.get(i);
		}
		rows.add(FormRows.selectRow(table, skin, theme, "UI Scale", labels.toArray(new String[0]), false, () -> {
			SettingsDialog d = dialog;
			// Maps the stored override to an index through PanelMetrics.closestIndex over the same
			// values array.
			return d == null
					? 0
					: PanelMetrics.closestIndex(values, d.config.graphics.uiScaleOverride);
		}, index -> {
			SettingsDialog d = dialog;
			if (d == null || d.rebindingAction != null) {
				return;
			}
			d.focusedRow = 1;
			d.config.graphics.uiScaleOverride = values[index];
			onGraphicsChanged.run();
		}));
	}

	private void addStepperRow(Table table, Skin skin, UiTheme theme, int row, String label) {
		rows.add(FormRows.stepperRow(table, skin, theme, label, () -> {
			SettingsDialog d = dialog;
			if (d == null) {
				return 0;
			}
			// Row 3 reads the width; any other row reads the height.
			return row == 3
					? d.config.graphics.windowWidth
					: d.config.graphics.windowHeight;
		}, delta -> {
			SettingsDialog d = dialog;
			if (d == null || d.rebindingAction != null) {
				return;
			}
			// Unlike the other rows, steppers fire the UI click; focus is set before
			// adjustGraphics, which receives only the delta.
			onUiClick.run();
			d.focusedRow = row;
			d.adjustGraphics(delta);
			onGraphicsChanged.run();
		}));
	}

	private static String tabLabel(SettingsDialog.Tab tab) {
		switch (tab) {
			case CONTROLS:
				return "Controls";
			case AUDIO:
				return "Audio";
			case GRAPHICS:
				return "Graphics";
			default:
				// A tab outside the three listed falls back to its enum name.
				return tab.name();
		}
	}

	private static String defaultHint(SettingsDialog.Tab tab) {
		switch (tab) {
			case CONTROLS:
				return "[Enter] Rebind the highlighted action";
			case AUDIO:
				return "Changes apply immediately.";
			case GRAPHICS:
				return "MSAA and window size/fullscreen changes marked (restart) take effect next launch.";
			default:
				// A tab outside the three listed gets an empty hint.
				return "";
		}
	}

	private static String percent(float v) {
		// Rounds to the nearest whole percent, e.g. 0.5 gives "50%".
		return Math.round(v * 100f) + "%";
	}
}
