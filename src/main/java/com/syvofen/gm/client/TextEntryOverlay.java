package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

/**
 * The overlay screen's single-line text-entry window, presented as an edit
 * layer OVER a still-running world. The field holds the stage keyboard focus
 * while shown.
 *
 * <p>For secret entries the field uses password mode with {@code '*'} as the
 * mask character.
 */
final class TextEntryOverlay {

	private Skin skin;
	private Window window;
	private TextField field;
	private Cell<TextField> fieldCell;

	private boolean added;
	private boolean submitted;
	private Stage lastStage;

	// Layout cache: re-centering is cheap, but only a rebuild or a NEW field
	// width re-packs the window and refreshes the natural size.
	private float naturalW, naturalH;
	private int maxLen;
	private float fieldW;

	private int promptSeq = Integer.MIN_VALUE;

	/** Show/update over a running dimmed world and give the field focus. The
	 * window is rebuilt when the skin or the prompt sequence changes.
	 *
	 * @param promptSeq the screen's prompt counter: each opened prompt gets a
	 *   fresh one, which forces a rebuild with the new title, hint and text.
	 */
	void sync(Stage stage, Skin skin, UiTheme theme, String title, String hint,
		int maxLen, boolean secret, String initialText, int promptSeq,
		float stageW, float stageH) {
		boolean changed = skin != this.skin || window == null || promptSeq != this.promptSeq;
		if (changed) {
			rebuild(skin, theme, title, hint, maxLen, secret, initialText, promptSeq);
		}

		float pad = theme.padLarge();
		// Field width follows maxLen and the stage width; only a changed width
		// triggers a repack and a fresh natural size.
		float w = PanelMetrics.textEntryFieldWidth(this.maxLen, theme.scale, stageW, pad);
		if (PanelMetrics.textEntryFieldWidthChanged(w, fieldW)) {
			fieldW = w;
			fieldCell.width(w);
			window.invalidate();
			window.pack();
			naturalW = window.getWidth();
			naturalH = window.getHeight();
		}
		float panelW = PanelMetrics.clampPanelWidth(naturalW, stageW, pad);
		window.setSize(panelW, naturalH);
		window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - naturalH) / 2f));
		window.invalidateHierarchy();

		lastStage = stage;
		if (!added) {
			stage.addActor(window);
			added = true;
		}
		window.toFront();
		stage.setKeyboardFocus(field);
	}

	void hide() {
		if (!added) {
			return;
		}
		window.remove();
		added = false;
		if (lastStage != null && lastStage.getKeyboardFocus() == field) {
			lastStage.setKeyboardFocus(null);
		}
	}

	/** True once if Enter was pressed in the field since last poll. */
	boolean consumeSubmitted() {
		boolean s = submitted;
		submitted = false;
		return s;
	}

	/** Current field text. */
	String text() {
		return field.getText();
	}

	private void rebuild(Skin skin, UiTheme theme, String title, String hint,
		int maxLen, boolean secret, String initialText, int promptSeq) {
		if (added) {
			window.remove();
			added = false;
		}
		this.skin = skin;
		this.promptSeq = promptSeq;
		this.maxLen = maxLen;
		this.fieldW = -1f; // force the width sync to build for this field
		submitted = false;

		window = new Window(title, skin, "menu");
		window.setMovable(false);
		window.setModal(false);
		window.getTitleLabel().setEllipsis(true);
		window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));

		field = new TextField(initialText == null ? "" : initialText, skin);
		field.setMessageText(hint);
		field.setMaxLength(maxLen);
		field.setPasswordMode(secret);
		if (secret) {
			field.setPasswordCharacter('*');
		}
		// Arms the one-shot submit when Enter is typed in the field.
		field.setTextFieldListener((textField, c) -> {
			if (c == '\n' || c == '\r') {
				submitted = true;
			}
		});
		Label hintLabel = new Label("Enter to confirm, Esc to cancel.", skin, "hint");

		float pad = theme.padLarge();
		window.pad(pad);
		// The field cell gets its explicit width later in sync().
		fieldCell = window.add(field).padBottom(theme.pad());
		fieldCell.row();
		window.add(hintLabel).left();
		window.pack();
		naturalW = window.getWidth();
		naturalH = window.getHeight();
	}
}
