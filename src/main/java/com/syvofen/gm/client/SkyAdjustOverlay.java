package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * HUD panel for adjusting the skybox image: three instruction lines on the left and an
 * "OK" button on the right that runs the supplied callback. The owner positions it and
 * passes the text each frame; this class owns only widget construction, layout and
 * show/hide.
 */
final class SkyAdjustOverlay {
  private final Runnable onOk;
  private Skin skin;
  private Table panel;
  private Label line1;
  private Label line2;
  private Label line3;
  private TextButton button;
  private Cell<Table> textCell;
  private Cell<TextButton> buttonCell;
  private boolean added;

  SkyAdjustOverlay(final Runnable onOk) {
    this.onOk = onOk;
  }

  /**
   * Sets the three instruction lines, positions the panel at {@code (x, y)} sized
   * {@code w x h}, and adds it to the stage on first use. Rebuilds the widgets when none
   * exist yet or the skin instance changes.
   */
  void sync(final Stage stage, final Skin skin, final UiTheme theme,
      final String text1, final String text2, final String text3,
      final float x, final float y, final float w, final float h) {
    // Rebuilds on the first call (panel is null) and whenever a different skin instance is passed,
    // because every widget takes its drawable and styles from the skin it was built with.
    if (skin != this.skin || panel == null) {
      rebuild(skin, theme);
    }
    this.line1.setText(text1);
    this.line2.setText(text2);
    this.line3.setText(text3);
    this.panel.setBounds(x, y, w, h);
    final float padLarge = theme.padLarge();
    // Clamped at 0 so a panel narrower than its padding never gives a cell a negative width.
    // Example: w=300, padLarge=10 gives contentW=280; with btnW=40, textW=280-40-10=230.
    final float contentW = Math.max(0f, w - 2f * padLarge);
    final float btnW = this.button.getPrefWidth();
    // The extra padLarge is subtracted but not assigned to either cell, so it remains as slack
    // between the text column and the button.
    final float textW = Math.max(0f, contentW - btnW - padLarge);
    this.textCell.width(textW);
    this.buttonCell.width(btnW);
    // Changing the cell widths alone does not relayout the table; invalidating makes the new
    // widths apply.
    this.panel.invalidateHierarchy();
    // The added flag makes sure the panel is added to the stage only once, even though sync runs
    // every frame.
    if (!added) {
      stage.addActor(this.panel);
      this.added = true;
    }
    // Keeps the panel above any actors that were added to the stage after it.
    this.panel.toFront();
  }

  void hide() {
    if (added) {
      this.panel.remove();
      this.added = false;
    }
  }

  /**
   * Whether the HUD-space point lies inside the panel while it is shown.
   */
  boolean contains(final float hudX, final float hudY) {
    // The edges count as inside. A hidden panel never contains any point, even though its widgets
    // still exist.
    return added && hudX >= panel.getX() && hudX <= panel.getX() + panel.getWidth()
        && hudY >= panel.getY() && hudY <= panel.getY() + panel.getHeight();
  }

  private void rebuild(final Skin skin, final UiTheme theme) {
    // Removes the old panel and clears added, so the next sync adds the new panel instead of
    // leaving the old one on the stage.
    if (added) {
      this.panel.remove();
      this.added = false;
    }
    this.skin = skin;
    this.panel = new Table();
    this.panel.setBackground(skin.getDrawable("sky-adjust"));
    this.panel.top().left();
    this.panel.pad(theme.pad(), theme.padLarge(), theme.pad(), theme.padLarge());
    this.line1 = new Label("", skin, "sky-adjust-text");
    this.line1.setEllipsis(true);
    this.line2 = new Label("", skin, "sky-adjust-text");
    this.line2.setEllipsis(true);
    this.line3 = new Label("", skin, "sky-adjust-hint");
    this.line3.setEllipsis(true);
    final Table textCol = new Table();
    textCol.top().left();
    textCol.add(this.line1).left().growX().row();
    textCol.add(this.line2).left().growX().row();
    textCol.add(this.line3).left().growX();
    this.button = new TextButton("OK", skin);
    this.button.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        onOk.run();
      }
    });
    this.textCell = this.panel.add(textCol).top().left();
    this.buttonCell = this.panel.add(this.button).right();
  }
}
