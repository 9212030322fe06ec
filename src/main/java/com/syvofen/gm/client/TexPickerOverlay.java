package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The saved-texture searchable list picker: a centered panel (query field + a
 * scrollable name list + a hint line) over the still-running world.
 *
 * <p>Key input rides the stage keyboard focus (the query {@link TextField});
 * its text-field listener pushes every typed char to {@code onChar} so the
 * owning screen keeps the query buffer and the selection.
 *
 * <p>Programmatic selection changes on the {@link List} fire no change events,
 * so the change listener reacts only to a real user row click
 * ({@code onRowClicked} carries that row's index).
 */
final class TexPickerOverlay {

	private final Consumer<Character> onChar;
	private final IntConsumer onRowClicked;
	private final int queryMaxLen;

	private Skin skin;
	private Window window;
	private TextField queryField;
	private List<String> list;
	private ScrollPane scrollPane;
	private Label statusLabel;

	private Stage lastStage;
	private boolean added;

	TexPickerOverlay(Consumer<Character> onChar, IntConsumer onRowClicked, int queryMaxLen) {
		this.onChar = onChar;
		this.onRowClicked = onRowClicked;
		this.queryMaxLen = queryMaxLen;
	}

	/**
	 * Show the picker over a running dimmed world, or refresh it in place.
	 *
	 * @param matches visible rows
	 * @param selIndex the highlighted row (clamped into the list)
	 * @param stageW full stage width
	 * @param stageH full stage height
	 */
	void sync(Stage stage, Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont,
		java.util.List<String> matches, boolean noneSavedAtAll, int selIndex, int visibleRows,
		float stageW, float stageH) {
		boolean wasAdded = added;
		if (skin != this.skin || window == null) {
			rebuild(skin, theme, bodyFont, titleFont);
		}

		// Row labels: the matches, or one of two empty messages.
		boolean hasMatches = !matches.isEmpty();
		list.setItems(matches.toArray(new String[0]));
		list.pack();
		statusLabel.setText(hasMatches ? ""
			: noneSavedAtAll ? "No saved textures yet — author one with [L]." : "No matches.");
		scrollPane.setVisible(hasMatches);
		if (hasMatches) {
			int clamped = Math.max(0, Math.min(selIndex, matches.size() - 1));
			list.setSelectedIndex(clamped); // programmatic: no change event
			// Keep the highlight in view: force the layout pass first so the
			// scroll target isn't clamped away by a later layout, then scroll to
			// the row's exact position.
			float rowH = list.getItemHeight();
			scrollPane.layout();
			scrollPane.scrollTo(0, list.getHeight() - ((clamped + 1) * rowH), 1, rowH, false, true);
		}

		// Fixed geometry off visibleRows so the panel doesn't jump as the query
		// narrows: pad + title band + field + status + list + hint + pad.
		float pad = theme.padLarge();
		float titleBandH = PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad());
		float fieldH = queryField.getPrefHeight();
		float statusH = bodyFont.getLineHeight();
		float hintH = bodyFont.getLineHeight();
		float listH = visibleRows * Math.max(1f, list.getItemHeight());
		float panelW = PanelMetrics.clampPanelWidth(360f * theme.scale, stageW, pad);
		float panelH = Math.min(Math.max(0f, stageH - pad * 2f),
			titleBandH + fieldH + statusH + listH + hintH + pad * 4f);
		window.setSize(panelW, panelH);
		window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
		window.invalidateHierarchy();

		lastStage = stage;
		if (!wasAdded) {
			queryField.setText(""); // a fresh open searches from empty
			stage.addActor(window);
			added = true;
		}
		window.toFront();
		stage.setKeyboardFocus(queryField);
	}

	void hide() {
		if (!added) {
			return;
		}
		window.remove();
		added = false;
		if (lastStage != null && lastStage.getKeyboardFocus() == queryField) {
			lastStage.setKeyboardFocus(null);
		}
	}

	private void rebuild(Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont) {
		if (added) {
			window.remove();
			added = false;
		}
		this.skin = skin;

		window = new Window("Saved textures", skin, "menu");
		window.setMovable(false);
		window.setModal(false);
		window.getTitleLabel().setEllipsis(true);
		window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));

		queryField = new TextField("", skin);
		queryField.setMessageText("Type to search...");
		queryField.setMaxLength(queryMaxLen);
		queryField.setTextFieldListener((f, c) -> onChar.accept(c));

		list = new List<>(skin);
		list.getSelection().setProgrammaticChangeEvents(false);
		list.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				onRowClicked.accept(list.getSelectedIndex());
			}
		});
		scrollPane = new ScrollPane(list, skin);
		scrollPane.setFadeScrollBars(false);
		scrollPane.setScrollingDisabled(true, false);

		statusLabel = new Label("", skin, "hint");
		Label hint = new Label("[Up/Down] move   [Enter] use   [Esc] back", skin, "hint");

		float pad = theme.padLarge();
		window.pad(pad);
		window.add(queryField).growX().padBottom(theme.pad()).row();
		window.add(statusLabel).left().padBottom(theme.pad()).row();
		window.add(scrollPane).grow().row();
		window.add(hint).left().padTop(theme.pad());
	}
}
