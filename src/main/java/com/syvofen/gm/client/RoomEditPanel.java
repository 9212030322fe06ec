package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The Edit Room chrome: a panel of three text-field rows and eleven widget
 * rows (Sector, Width, Length, Shaped, Map Colour, Rest Bonus, Surface,
 * Material, Hue, Roughness, Scale), an exits summary, key hints with a facing
 * line at the bottom, and the ceiling/floor swatches pinned to the top/bottom
 * edges of the view.
 * <p>
 * Each swatch is clickable; a click latches it and fires
 * {@code onRowActivated}.
 */
final class RoomEditPanel {

	/** Swatch strip height at scale 1x. */
	private static final float SWATCH_H = 26f;
	/** Inset of the swatches from the view's left/right edges. */
	private static final float SWATCH_X = 10f;
	/** Text-field row height at scale 1x. */
	private static final float ROW_H = 22f;
	/** Map Colour row swatch edge at scale 1x. */
	private static final float MAP_COLOR_SWATCH_SIZE = 16f;

	/** Field ids shown as clickable text-field rows, in visual order. */
	static final int[] TEXT_FIELDS = {RoomEditDialog.FIELD_NAME, RoomEditDialog.FIELD_DESC, RoomEditDialog.FIELD_TAG};
	/** Field ids shown as widget rows, in visual order. */
	static final int[] WIDGET_FIELDS = {RoomEditDialog.FIELD_SECTOR, RoomEditDialog.FIELD_WIDTH,
			RoomEditDialog.FIELD_LENGTH, RoomEditDialog.FIELD_SHAPED, RoomEditDialog.FIELD_MAP_COLOR,
			RoomEditDialog.FIELD_REST_BONUS, RoomEditDialog.FIELD_SURFACE, RoomEditDialog.FIELD_MATERIAL,
			RoomEditDialog.FIELD_HUE, RoomEditDialog.FIELD_ROUGH, RoomEditDialog.FIELD_SCALE};

	// Structural dependencies injected at construction.
	private final Runnable onRowActivated;
	private final IntConsumer onSectorChange;
	private final IntConsumer onMapColorChange;
	private final FormRows.BooleanConsumer onShapedChange;
	private final IntConsumer onWidthStep;
	private final IntConsumer onLengthStep;
	private final IntConsumer onRestBonusStep;
	private final Consumer<Surface> onSurfaceChange;
	private final Consumer<String> onMaterialChange;
	private final Runnable onEditTexture;
	private final IntConsumer onHueChange;
	private final IntConsumer onRoughnessChange;
	private final IntConsumer onScaleChange;

	// Lazily built per cached Skin (rebuild on skin change, kept across
	// hide/show: reopen re-syncs state instead of reallocating widgets).
	private Skin skin;
	private Table panel;
	private Label subtitleLabel;
	private TextButton[] textFieldButtons;
	private Label exitsLabel;
	// The static hint actors; the LAST entry carries the live facing line.
	private Label[] hintLabels;
	private Image ceilingImage;
	private Image floorImage;
	private Label ceilingLabel;
	private Label floorLabel;
	private boolean added;

	// Click latches (consumed once by the controller).
	private int clickedField = -1;
	private boolean clickedCeiling;
	private boolean clickedFloor;

	// The surface-target selector and the material state label of the
	// Surface and Material rows.
	SurfaceTargetSelector surfaceSelector;
	private Label materialStateLabel;
	private FormRows.Row[] widgetRows;   // parallel to WIDGET_FIELDS
	// Pushed state, refreshed each sync so each widget stays current.
	int sectorIndexValue;
	int mapColorIndexValue;
	boolean shapedValue;
	int widthValue;
	int lengthValue;
	double restBonusValue;

	// Pushed focused-surface state.
	Surface surfaceFocusValue = Surface.ALL;
	SurfaceRecipe focusRecipeValue;

	RoomEditPanel(Runnable onRowActivated,
				  IntConsumer onSectorChange,
				  IntConsumer onMapColorChange,
				  FormRows.BooleanConsumer onShapedChange,
				  IntConsumer onWidthStep,
				  IntConsumer onLengthStep,
				  IntConsumer onRestBonusStep,
				  Consumer<Surface> onSurfaceChange,
				  Consumer<String> onMaterialChange,
				  Runnable onEditTexture,
				  IntConsumer onHueChange,
				  IntConsumer onRoughnessChange,
				  IntConsumer onScaleChange) {
		this.onRowActivated = onRowActivated;
		this.onSectorChange = onSectorChange;
		this.onMapColorChange = onMapColorChange;
		this.onShapedChange = onShapedChange;
		this.onWidthStep = onWidthStep;
		this.onLengthStep = onLengthStep;
		this.onRestBonusStep = onRestBonusStep;
		this.onSurfaceChange = onSurfaceChange;
		this.onMaterialChange = onMaterialChange;
		this.onEditTexture = onEditTexture;
		this.onHueChange = onHueChange;
		this.onRoughnessChange = onRoughnessChange;
		this.onScaleChange = onScaleChange;
	}

	/**
	 * Raises/refreshes the panel for one sync pass: rebuilds it only when the
	 * cached skin changed, pushes the state into the text-field rows (label +
	 * highlight) and all widget rows (value + highlight), hides the exits row
	 * when no summary is supplied, lays out the panel and the swatches, and
	 * ensures everything is on the stage and in front.
	 */
	void sync(Stage stage, Skin skin, UiTheme theme, String roomLabel,
			  String[] textFieldLines, int focusedField,
			  String exitsSummary, String facing,
			  Color ceilingColor, Color floorColor,
			  boolean ceilingFocused, boolean floorFocused,
			  int sectorIndex, int mapColorIndex, boolean shaped,
			  int width, int length, double restBonus,
			  Surface surfaceFocus, SurfaceRecipe focusRecipe,
			  String materialStateText,
			  int viewW, float panelW, int h) {
		// The skin is compared by reference, so only a different Skin instance (or the first call)
		// rebuilds. Otherwise the existing widgets are reused and just re-synced.
		if (skin != this.skin || panel == null) rebuild(skin, theme);
		subtitleLabel.setText(roomLabel);
		for (int i = 0; i < textFieldButtons.length; i++) {
			// textFieldLines is indexed in parallel with TEXT_FIELDS and needs at least that many
			// entries.
			textFieldButtons[i].setText(textFieldLines[i]);
			textFieldButtons[i].setChecked(TEXT_FIELDS[i] == focusedField);
		}
		// These values are stored before the refresh loop below because each row's refresh lambda
		// reads them. Reordering would show the previous sync's values.
		sectorIndexValue = sectorIndex;
		mapColorIndexValue = mapColorIndex;
		shapedValue = shaped;
		widthValue = width;
		lengthValue = length;
		restBonusValue = restBonus;
		// A null focus is treated as ALL.
		surfaceFocusValue = surfaceFocus != null ? surfaceFocus : Surface.ALL;
		focusRecipeValue = focusRecipe;
		materialStateLabel.setText(materialStateText);
		for (int i = 0; i < widgetRows.length; i++) {
			widgetRows[i].refresh.run();
			widgetRows[i].container.setBackground(
					WIDGET_FIELDS[i] == focusedField
							? skin.getDrawable("selection") : null);
		}
		// A null summary hides the row. The label keeps its old text while hidden.
		boolean hasExits = exitsSummary != null;
		exitsLabel.setVisible(hasExits);
		if (hasExits) exitsLabel.setText(exitsSummary);
		// Only the last hint label is rewritten. The static hints above it are set once in
		// rebuild.
		hintLabels[facingHintIndex(hintLabels.length)].setText(
				"[G] Dig " + facing + "  [Esc] Close");
		// Full row width for the ellipsized labels and buttons, so long text
		// truncates with "..." instead of overflowing. Re-applied every sync so
		// the cell widths follow the current panel width.
		float innerW = PanelMetrics.innerWidth(panelW, theme.pad());
		panel.getCell(subtitleLabel).width(innerW);
		panel.getCell(exitsLabel).width(innerW);
		for (TextButton button : textFieldButtons) {
			panel.getCell(button).width(innerW);
			// The ellipsized label must span the same inner width as its
			// button, or it does not truncate.
			button.getLabelCell().width(innerW);
		}
		// Live swatch colours, brightened for the focused surface.
		ceilingImage.setColor(ceilingFocused ? brighten(ceilingColor) : ceilingColor);
		floorImage.setColor(floorFocused ? brighten(floorColor) : floorColor);

		// Position/size the panel, then lay the swatches across the view's
		// width, pinned to its top/bottom.
		panel.setBounds(viewW, 0, panelW, h);
		panel.invalidateHierarchy();
		// Pixel sizes scale with the theme. For example, scale 1.5 gives an inset of 15 and a
		// strip height of 39.
		float swX = SWATCH_X * theme.scale;
		float swH = SWATCH_H * theme.scale;
		// Clamped so a narrow view yields an empty strip rather than a negative width. For
		// example, viewW = 15 at scale 1 gives 15 - 20 = -5, which becomes 0.
		float swW = Math.max(0f, viewW - 2 * swX);
		// Stage y grows upward, so the ceiling strip's y is h - swH. For example, h = 600 at scale
		// 2 gives swH = 52 and y = 548.
		ceilingImage.setBounds(swX, h - swH, swW, swH);
		floorImage.setBounds(swX, 0, swW, swH);
		ceilingLabel.setPosition(swX + theme.tightGap(),
				h - swH + (swH - ceilingLabel.getPrefHeight()) / 2f);
		floorLabel.setPosition(swX + theme.tightGap(),
				(swH - floorLabel.getPrefHeight()) / 2f);

		// Actors are added only once per show. The toFront calls below run every sync so the
		// chrome stays above anything added since, with each label above its swatch.
		if (!added) {
			stage.addActor(panel);
			stage.addActor(ceilingImage);
			stage.addActor(ceilingLabel);
			stage.addActor(floorImage);
			stage.addActor(floorLabel);
			added = true;
		}
		panel.toFront();
		ceilingImage.toFront();
		ceilingLabel.toFront();
		floorImage.toFront();
		floorLabel.toFront();
	}

	/** Removes the whole chrome when the panel closes. */
	void hide() {
		if (added) {
			panel.remove();
			ceilingImage.remove();
			ceilingLabel.remove();
			floorImage.remove();
			floorLabel.remove();
			added = false;
		}
	}

	/** The text-field row just activated by a mouse click (a {@code
	 * TEXT_FIELDS} field id), consumed once; -1 when none. */
	int consumeClickedField() {
		// Reading resets the latch, so each click is reported to the controller once.
		int row = clickedField;
		clickedField = -1;
		return row;
	}

	/** True when the ceiling swatch was just clicked; consumed once. */
	boolean consumeClickedCeiling() {
		boolean c = clickedCeiling;
		clickedCeiling = false;
		return c;
	}

	/** True when the floor swatch was just clicked; consumed once. */
	boolean consumeClickedFloor() {
		boolean c = clickedFloor;
		clickedFloor = false;
		return c;
	}

	/** Builds the chrome for a new skin. */
	private void rebuild(Skin skin, UiTheme theme) {
		// The old actors are taken off the stage before being replaced, and added is reset so the
		// next sync adds the new ones. The latches are cleared so a click on the discarded widgets
		// is never consumed.
		if (added) hide();
		this.skin = skin;
		clickedField = -1;
		clickedCeiling = false;
		clickedFloor = false;

		panel = new Table();
		panel.setBackground(skin.getDrawable("room-edit-panel"));
		panel.top().left();
		panel.pad(theme.pad());

		Label titleLabel = new Label("Edit Room", skin, "room-edit-title");
		subtitleLabel = new Label("", skin, "room-edit-subtitle");
		subtitleLabel.setEllipsis(true);

		panel.add(titleLabel).left().padBottom(theme.tightGap()).row();
		panel.add(subtitleLabel).left().padBottom(theme.pad()).row();

		// One row per field id, in field order: widget rows for WIDGET_FIELDS,
		// text-field buttons for the rest.
		float rowH = ROW_H * theme.scale;
		textFieldButtons = new TextButton[TEXT_FIELDS.length];
		widgetRows = new FormRows.Row[WIDGET_FIELDS.length];
		int textIdx = 0;
		// Every id from 0 to 13 must appear in exactly one of TEXT_FIELDS or WIDGET_FIELDS. Rows
		// are added in id order, so text buttons and widget rows interleave (0, 1 text; 2 to 8
		// widgets; 9 text; 10 to 13 widgets). The default branch assumes the id is the next entry
		// of TEXT_FIELDS.
		for (int field = 0; field < RoomEditDialog.FIELD_COUNT; field++) {
			switch (field) {
				case RoomEditDialog.FIELD_SURFACE:
					widgetRows[widgetIndex(field)] = buildSurfaceRow(panel, skin, theme);
					break;
				case RoomEditDialog.FIELD_MATERIAL:
					widgetRows[widgetIndex(field)] = buildMaterialRow(panel, skin, theme);
					break;
				case RoomEditDialog.FIELD_HUE:
					widgetRows[widgetIndex(field)] = FormRows.sliderRow(panel, skin, theme, "Hue",
							0f, 359f, 1f, () -> focusRecipeValue != null ? focusRecipeValue.hue : 0f, v -> onHueChange.accept(Math.round(v)), FormRows::degreeLabel, true);
					break;
				case RoomEditDialog.FIELD_ROUGH:
					widgetRows[widgetIndex(field)] = FormRows.sliderRow(panel, skin, theme, "Roughness",
							0f, 100f, 1f, () -> focusRecipeValue != null ? focusRecipeValue.roughness : 50f, v -> onRoughnessChange.accept(Math.round(v)), FormRows::plainLabel, true);
					break;
				case RoomEditDialog.FIELD_SCALE:
					widgetRows[widgetIndex(field)] = FormRows.sliderRow(panel, skin, theme, "Scale",
							0f, 100f, 1f, () -> focusRecipeValue != null ? focusRecipeValue.scale : 50f, v -> onScaleChange.accept(Math.round(v)), FormRows::plainLabel, true);
					break;
				case RoomEditDialog.FIELD_SECTOR:
					widgetRows[widgetIndex(field)] = FormRows.selectRow(panel, skin, theme, "Sector",
							RoomEditDialog.SECTORS, false, () -> sectorIndexValue, onSectorChange);
					break;
				case RoomEditDialog.FIELD_MAP_COLOR:
					widgetRows[widgetIndex(field)] = buildMapColorRow(panel, skin, theme);
					break;
				case RoomEditDialog.FIELD_WIDTH:
					widgetRows[widgetIndex(field)] = FormRows.stepperRow(panel, skin, theme, "Width",
							() -> widthValue, onWidthStep);
					break;
				case RoomEditDialog.FIELD_LENGTH:
					widgetRows[widgetIndex(field)] = FormRows.stepperRow(panel, skin, theme, "Length",
							() -> lengthValue, onLengthStep);
					break;
				case RoomEditDialog.FIELD_SHAPED:
					widgetRows[widgetIndex(field)] = FormRows.checkRow(panel, skin, theme, "Shaped",
							() -> shapedValue, onShapedChange);
					break;
				case RoomEditDialog.FIELD_REST_BONUS:
					widgetRows[widgetIndex(field)] = FormRows.stepperRow(panel, skin, theme, "Rest Bonus",
							() -> (float) restBonusValue, onRestBonusStep,
							v -> String.format("%.1fx", v));
					break;
				default:
					textFieldButtons[textIdx] = buildTextFieldButton(panel, skin, field, rowH);
					textIdx++;
			}
		}
		exitsLabel = new Label("", skin, "room-edit-exits");
		exitsLabel.setEllipsis(true);
		panel.add(exitsLabel).left().padTop(theme.smallGap()).row();
		String[] staticHints = {
				"[Up/Down] Navigate",
				"[Left/Right] Change value",
				"[Enter] Edit text field",
				"[Tab] Cycle surface",
				"[E] Edit texture",
				"[MMB/LMB] Orbit  [Shift+drag] Pan  [Wheel] Zoom",
				"[A/F] Orbit yaw  [W/S] Zoom",
				""   // facing line, rewritten every sync
		};
		hintLabels = new Label[staticHints.length];
		for (int i = 0; i < staticHints.length; i++) {
			Label label = new Label(staticHints[i], skin, "room-edit-hint");
			panel.add(label).left().row();
			hintLabels[i] = label;
		}

		// Ceiling and floor swatches: each a clickable region that also displays
		// a live-tinted solid colour.
		ceilingImage = new Image(skin.getDrawable("white"));
		ceilingImage.addListener(new ClickListener() {
			@Override public void clicked(InputEvent event, float x, float y) {
				clickedCeiling = true; onRowActivated.run();
			}
		});
		floorImage = new Image(skin.getDrawable("white"));
		floorImage.addListener(new ClickListener() {
			@Override public void clicked(InputEvent event, float x, float y) {
				clickedFloor = true; onRowActivated.run();
			}
		});
		ceilingLabel = new Label("Ceiling  (click to focus)", skin, "room-edit-swatch-label");
		// The label sits above the swatch image, so it is made untouchable to let clicks fall
		// through to the image's ClickListener.
		ceilingLabel.setTouchable(Touchable.disabled);
		floorLabel = new Label("Floor    (click to focus)", skin, "room-edit-swatch-label");
		floorLabel.setTouchable(Touchable.disabled);
	}

	/** One clickable text-field row: a click latches the field and fires
	 * {@code onRowActivated}. */
	private TextButton buildTextFieldButton(Table panel, Skin skin, int field, float rowH) {
		TextButton button = new TextButton("", skin, "room-edit-row");
		button.getLabel().setAlignment(Align.left);
		button.getLabel().setEllipsis(true);
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				clickedField = field;
				onRowActivated.run();
			}
		});
		panel.add(button).left().height(rowH).row();
		return button;
	}

	// --- Widget row builders -----------------------------------------------------
	// (each returns a Row whose refresh restores the live value without firing
	// a change event).

	/** Surface row: surface-target selector. */
	FormRows.Row buildSurfaceRow(Table panel, Skin skin, UiTheme theme) {
		Table container = FormRows.newRowContainer(panel, theme);
		// Starts on the current focus. Later syncs update it through the row's refresh.
		surfaceSelector = new SurfaceTargetSelector(skin, theme, surfaceFocusValue, onSurfaceChange);
		container.add(surfaceSelector).growX();
		return new FormRows.Row(container, () -> surfaceSelector.setTarget(surfaceFocusValue));
	}

	/** Material row: material dropdown + a state line + the "Edit texture..."
	 * button. */
	FormRows.Row buildMaterialRow(Table panel, Skin skin, UiTheme theme) {
		Table container = FormRows.newRowContainer(panel, theme);
		Label nameLabel = new Label("Material", skin);
		SelectBox<String> select = new SelectBox<>(skin);
		select.setItems(TexturePanelWindow.MATERIAL_LABELS);
		// Programmatic selection changes must not fire the ChangeListener. Otherwise refresh's
		// setSelectedIndex would call onMaterialChange and feed the value back to the controller.
		select.getSelection().setProgrammaticChangeEvents(false);
		select.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// MATERIAL_VALUES is indexed in parallel with MATERIAL_LABELS.
				onMaterialChange.accept(TexturePanelWindow.MATERIAL_VALUES[select.getSelectedIndex()]);
			}
		});
		materialStateLabel = new Label("", skin, "room-edit-hint");
		materialStateLabel.setEllipsis(true);
		TextButton editButton = new TextButton("Edit texture...", skin);
		editButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				onEditTexture.run();
			}
		});

		container.add(nameLabel).left().width(160 * theme.scale);
		container.add(select).growX().padLeft(theme.tightGap());
		container.row();
		container.add(materialStateLabel).left().growX().padTop(theme.tightGap()).minWidth(0); // minWidth(0) so a long state line doesn't widen the column
		container.add(editButton).padTop(theme.tightGap());

		return new FormRows.Row(container, () -> {
			int idx = TexturePanelWindow.materialIndexOf(focusRecipeValue);
			// Only sets the selection when it differs from the current one.
			if (select.getSelectedIndex() != idx) select.setSelectedIndex(idx);
		});
	}

	/** Map Colour row: map-colour dropdown + a matching colour swatch. */
	FormRows.Row buildMapColorRow(Table panel, Skin skin, UiTheme theme) {
		Table container = FormRows.newRowContainer(panel, theme);
		Label nameLabel = new Label("Map Colour", skin);
		String[] labels = new String[RoomEditDialog.MAP_COLORS.length];
		// Each MAP_COLORS entry holds its display label at [0] and its colour spec at [1].
		for (int i = 0; i < labels.length; i++) labels[i] = RoomEditDialog.MAP_COLORS[i][0];
		SelectBox<String> select = new SelectBox<>(skin);
		select.setItems(labels);
		// As with Material, refresh's setSelectedIndex must not call onMapColorChange.
		select.getSelection().setProgrammaticChangeEvents(false);
		Image swatch = new Image(skin.getDrawable("white"));
		select.addListener(new ChangeListener() {
			@Override public void changed(ChangeEvent event, Actor actor) {
				onMapColorChange.accept(select.getSelectedIndex());
			}
		});

		container.add(nameLabel).left().width(160 * theme.scale);
		container.add(select).right();
		container.add(swatch).size(MAP_COLOR_SWATCH_SIZE * theme.scale).padLeft(theme.tightGap());

		return new FormRows.Row(container, () -> {
			// mapColorIndexValue must be a valid MAP_COLORS index. It is used both for the
			// selection and for the swatch lookup.
			if (select.getSelectedIndex() != mapColorIndexValue) select.setSelectedIndex(mapColorIndexValue);
			swatch.setColor(mapColorSwatchColor(mapColorIndexValue));
		});
	}

	/** Swatch colour for the Map Colour row: the entry's parsed colour, or dark
	 * grey when it has none. */
	static Color mapColorSwatchColor(int idx) {
		// idx must be within MAP_COLORS, or the array access throws.
		Color c = AutoMap.parsePickColorOverride(RoomEditDialog.MAP_COLORS[idx][1]);
		return c != null ? c : Color.DARK_GRAY;
	}

	// Controller-side mapping helpers.

	/** The {@link #widgetRows} index backing a {@code WIDGET_FIELDS} field id.
	 * Linear scan over the small table. */
	static int widgetIndex(int field) {
		for (int i = 0; i < WIDGET_FIELDS.length; i++) {
			if (WIDGET_FIELDS[i] == field) return i;
		}
		// Text-field ids (0, 1, 9) and unknown ids are rejected here rather than mapped.
		throw new IllegalArgumentException("not a widget field: " + field);
	}

	/** The {@link #hintLabels} index carrying the live facing line (the last). */
	static int facingHintIndex(int hintCount) {
		// With the eight hints built in rebuild this is 7. A count of 0 would give -1.
		return hintCount - 1;
	}

	/** A brighter copy of {@code c} (×1.5), used to highlight the focused
	 * swatch. */
	private static Color brighten(Color c) {
		// Works on a copy, so the caller's colour is left untouched. Color.mul clamps each
		// component to 1, so 0.4 becomes 0.6 but 0.8 becomes 1.0. Alpha is kept.
		return new Color(c).mul(1.5f, 1.5f, 1.5f, 1f);
	}
}
