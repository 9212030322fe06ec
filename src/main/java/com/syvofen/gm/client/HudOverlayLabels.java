/*
 * Keeps six reused labels, none of which take touch input: the room name, the level-up banner and
 * the quest toast, each paired with a translucent black shadow, all centred horizontally. Each
 * sync call recreates them when the skin changes, sets their visibility, text and bounds, adds
 * them to the stage once, and brings them to the front with each shadow ahead of its text so the
 * text draws over it. hide takes them off the stage and clears the added flag, so the next sync
 * adds them again.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/** Reused front-layer labels, with drop shadows, for the room-name and toast overlays. */
final class HudOverlayLabels
{
	/**
	 * Alpha of the black tint given to every shadow label.
	 */
	private static final float SHADOW_ALPHA = 0.8f;
	/**
	 * Extra drop below the screen centre for the quest toast, so it sits under the level-up banner
	 * that is centred on the same midline.
	 */
	private static final float QUEST_TOAST_GAP = 12f;

	private Skin skin;
	private Label roomName;
	private Label roomNameShadow;
	private Label levelUp;
	private Label levelUpShadow;
	private Label questToast;
	private Label questToastShadow;
	/**
	 * True while the six labels are on the stage; stops sync from adding them a second time.
	 */
	private boolean added;

	void sync(Stage stage, Skin skin, UiTheme theme, String roomNameText,
		boolean levelUpVisible, String levelUpText,
		boolean questVisible, String questText, int viewW, int h)
	{
		// The first call, or a new skin, recreates every label with that skin's styles.
		if (skin != this.skin || roomName == null)
		{
			rebuild(skin);
		}
		// A null room name hides both room-name labels; any other text, even empty, shows them.
		boolean showRoom = roomNameText != null;
		roomName.setVisible(showRoom);
		roomNameShadow.setVisible(showRoom);
		if (showRoom)
		{
			roomName.setText(roomNameText);
			roomNameShadow.setText(roomNameText);
			float w = roomName.getPrefWidth(), lh = roomName.getPrefHeight();
			float x = PanelMetrics.centerX(viewW, w);
			float y = PanelMetrics.bottomFromTop(h - theme.roomNameBaselineGap(), lh);
			roomName.setBounds(x, y, w, lh);
			// The shadow is offset one unit left and down from its text.
			roomNameShadow.setBounds(x - 1f, y - 1f, w, lh);
		}
		levelUp.setVisible(levelUpVisible);
		levelUpShadow.setVisible(levelUpVisible);
		if (levelUpVisible)
		{
			levelUp.setText(levelUpText);
			levelUpShadow.setText(levelUpText);
			float w = levelUp.getPrefWidth(), lh = levelUp.getPrefHeight();
			float x = PanelMetrics.centerX(viewW, w);
			float y = PanelMetrics.bottomFromTop((float) h / 2f + lh / 2f, lh);
			levelUp.setBounds(x, y, w, lh);
			levelUpShadow.setBounds(x - 1f, y - 1f, w, lh);
		}
		questToast.setVisible(questVisible);
		questToastShadow.setVisible(questVisible);
		if (questVisible)
		{
			questToast.setText(questText);
			questToastShadow.setText(questText);
			float w = questToast.getPrefWidth(), lh = questToast.getPrefHeight();
			float x = PanelMetrics.centerX(viewW, w);
			float y = PanelMetrics.bottomFromTop(
				(float) h / 2f - lh / 2f - QUEST_TOAST_GAP, lh);
			questToast.setBounds(x, y, w, lh);
			questToastShadow.setBounds(x - 1f, y - 1f, w, lh);
		}
		// Labels are added only once, but toFront runs on every call so they stay above actors
		// added later.
		if (!added)
		{
			stage.addActor(roomNameShadow);
			stage.addActor(roomName);
			stage.addActor(levelUpShadow);
			stage.addActor(levelUp);
			stage.addActor(questToastShadow);
			stage.addActor(questToast);
			added = true;
		}
		roomNameShadow.toFront();
		roomName.toFront();
		levelUpShadow.toFront();
		levelUp.toFront();
		questToastShadow.toFront();
		questToast.toFront();
	}

	void hide()
	{
		if (added)
		{
			roomNameShadow.remove();
			roomName.remove();
			levelUpShadow.remove();
			levelUp.remove();
			questToastShadow.remove();
			questToast.remove();
			added = false;
		}
	}

	private void rebuild(Skin skin)
	{
		if (added)
		{
			// Old labels leave the stage before they are replaced, or they would stay there with
			// nothing to update or remove them.
			hide();
		}
		this.skin = skin;
		Label.LabelStyle roomStyle = skin.get("title", Label.LabelStyle.class);
		Label.LabelStyle levelStyle = skin.get("hud-level-up", Label.LabelStyle.class);
		Label.LabelStyle questStyle = skin.get("hud-quest-toast", Label.LabelStyle.class);
		roomName = frontLabel(roomStyle);
		roomNameShadow = shadowLabel(roomStyle);
		levelUp = frontLabel(levelStyle);
		levelUpShadow = shadowLabel(levelStyle);
		questToast = frontLabel(questStyle);
		questToastShadow = shadowLabel(questStyle);
	}

	private static Label frontLabel(Label.LabelStyle style)
	{
		Label label = new Label("", style);
		label.setTouchable(Touchable.disabled);
		return label;
	}

	private static Label shadowLabel(Label.LabelStyle style)
	{
		Label label = frontLabel(style);
		label.setColor(0f, 0f, 0f, SHADOW_ALPHA);
		return label;
	}
}
