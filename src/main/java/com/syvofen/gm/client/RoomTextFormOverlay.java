/*
 * Shows a Scene2D window that edits a RoomTextFormDialog. sync runs while the form may be shown:
 * it hides the window when the model is closed, rebuilds the widgets when the skin, the open
 * sequence number or the title changes, then copies widget text back into the model, refreshes the
 * error labels and recentres the panel. Widgets are seeded from the model only at rebuild; after
 * that they own the text and overwrite the model on every sync. Save and Cancel clicks only set
 * flags, which the caller reads once each through consumeSaved and consumeCancelled.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * Overlay editor for a room's descriptive text within room edit mode. Owns name, description,
 * sector, look-at, and ambient fields.
 */
final class RoomTextFormOverlay {
  private static final float PANEL_W = 720f;
  /**
   * Shown at the bottom of the form and wrapped to the panel width.
   */
  static final String GESTURE_HINT =
      "Tab moves between fields. Enter inserts a newline in multi-line fields. "
          + "Look-at uses one keyword | text row per entry (\\n line break, \\| literal pipe). "
          + "Save to apply, Esc to cancel (disabled while saving).";

  private Skin skin;
  private Window window;

  private TextField nameField;
  private TextArea descriptionArea;
  private TextField sectorField;
  private TextArea lookAtArea;
  private TextArea ambientArea;

  private Label nameErrorLabel;
  private Label descriptionErrorLabel;
  private Label sectorErrorLabel;
  private Label lookAtErrorLabel;
  private Label ambientErrorLabel;
  private Label formErrorLabel;
  private Label roomIdLabel;

  private ScrollPane bodyScroll;
  private TextButton saveButton;
  private TextButton cancelButton;

  /**
   * Whether the window is on a stage; it stops the window being added twice and makes hide do
   * nothing when nothing is shown.
   */
  private boolean added;
  /**
   * Set by the button listeners and cleared by the consume methods and by rebuild.
   */
  private boolean saved;
  private boolean cancelled;
  /**
   * Stage used by hide when the body scroll pane is not on a stage.
   */
  private Stage lastStage;

  private String builtTitle = "";
  /**
   * Together with builtTitle this records what the current window was built from; a new openSeq
   * forces a fresh window even when the title is unchanged.
   */
  private int builtSeq = Integer.MIN_VALUE;

  void sync(
      Stage stage,
      Skin skin,
      UiTheme theme,
      RoomTextFormDialog model,
      int openSeq,
      float stageW,
      float stageH) {
    if (!model.isOpen()) {
      hide();
      return;
    }
    // A null window also forces a build on the first sync, whatever the sequence number.
    boolean rebuild =
        skin != this.skin
            || window == null
            || openSeq != builtSeq
            || !model.title.equals(builtTitle);
    if (rebuild) {
      rebuild(skin, theme, model, openSeq);
    }
    // Runs after any rebuild, which seeds widgets from the model, so on a fresh build the same
    // text is written straight back.
    pullLiveIntoModel(model);
    setLabelTextIfChanged(roomIdLabel, "Room: " + model.roomId);
    setLabelTextIfChanged(nameErrorLabel, model.nameError);
    setLabelTextIfChanged(descriptionErrorLabel, model.descriptionError);
    setLabelTextIfChanged(sectorErrorLabel, model.sectorError);
    setLabelTextIfChanged(lookAtErrorLabel, model.lookAtError);
    setLabelTextIfChanged(ambientErrorLabel, model.ambientError);
    setLabelTextIfChanged(formErrorLabel, model.formError);

    float pad = theme.padLarge();
    float panelW = PanelMetrics.clampPanelWidth(PANEL_W * theme.scale, stageW, pad);
    // The panel is at least 400 scaled units or 88% of the stage height, but never taller than the
    // stage minus padding on both sides; with stageH 600, scale 1 and pad 10 that is min(max(400,
    // 528), 580) = 528.
    float panelH =
        Math.min(
            Math.max(400f * theme.scale, stageH * 0.88f),
            stageH - pad * 2f);
    window.setSize(panelW, panelH);
    // Rounding keeps the panel on whole-pixel positions.
    window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
    window.invalidateHierarchy();

    lastStage = stage;
    boolean firstShow = !added;
    if (firstShow) {
      stage.addActor(window);
      added = true;
    }
    window.toFront();
    // Focus moves to the name field only on first show or after a rebuild, so a focus the user
    // picked is not taken back on each sync.
    if (firstShow || rebuild) {
      stage.setKeyboardFocus(nameField);
    }
  }

  void hide() {
    if (!added) return;
    // The stage is read before remove, because once detached the scroll pane no longer reports a
    // stage.
    Stage stage = bodyScroll != null ? bodyScroll.getStage() : lastStage;
    window.remove();
    added = false;
    if (stage != null) {
      Actor focus = stage.getKeyboardFocus();
      // Keyboard focus is cleared only when it sits on one of this form's five fields, so focus
      // held elsewhere is kept.
      if (focus == nameField
          || focus == descriptionArea
          || focus == sectorField
          || focus == lookAtArea
          || focus == ambientArea) {
        stage.setKeyboardFocus(null);
      }
      if (stage.getScrollFocus() == bodyScroll) {
        stage.setScrollFocus(null);
      }
    }
  }

  /**
   * Reading resets the flag, so each click is reported once.
   */
  boolean consumeSaved() {
    boolean s = saved;
    saved = false;
    return s;
  }

  boolean consumeCancelled() {
    boolean c = cancelled;
    cancelled = false;
    return c;
  }

  /**
   * Each widget is null-checked, so this is a no-op before the first build.
   */
  void pullLiveIntoModel(RoomTextFormDialog model) {
    if (model == null) {
      return;
    }
    if (nameField != null) {
      model.name = nameField.getText();
    }
    if (descriptionArea != null) {
      model.description = descriptionArea.getText();
    }
    if (sectorField != null) {
      model.sector = sectorField.getText();
    }
    if (lookAtArea != null) {
      model.lookAtText = lookAtArea.getText();
    }
    if (ambientArea != null) {
      model.ambientText = ambientArea.getText();
    }
  }

  private void rebuild(Skin skin, UiTheme theme, RoomTextFormDialog model, int openSeq) {
    // The old window comes off the stage before new widgets replace it, and the flags are reset so
    // a click on the old window is not carried over.
    if (added) {
      window.remove();
      added = false;
    }
    this.skin = skin;
    builtTitle = model.title;
    builtSeq = openSeq;
    saved = false;
    cancelled = false;

    window = new Window(model.title, skin, "menu");
    window.setMovable(false);
    window.setModal(false);
    window.getTitleLabel().setEllipsis(true);
    window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
    window.pad(theme.padLarge());

    Table body = new Table();
    body.defaults().left().growX();
    roomIdLabel = new Label("Room: " + model.roomId, skin, "room-edit-subtitle");
    roomIdLabel.setWrap(true);
    body.add(roomIdLabel).padBottom(theme.pad()).row();

    body.add(fieldHeader("Name", skin)).padBottom(theme.pad() * 0.25f).row();
    nameField = new TextField(model.name == null ? "" : model.name, skin);
    // Matches the 200-character limit that validate enforces.
    nameField.setMaxLength(200);
    body.add(nameField)
        .height(28f * theme.scale)
        .minSize(0f)
        .padBottom(theme.pad() * 0.15f)
        .row();
    nameErrorLabel = errorLabel(model.nameError, skin);
    body.add(nameErrorLabel).padBottom(theme.pad()).row();

    body.add(fieldHeader("Description", skin)).padBottom(theme.pad() * 0.25f).row();
    descriptionArea = new TextArea(model.description == null ? "" : model.description, skin);
    // Matches the 4000-character limit that validate enforces.
    descriptionArea.setMaxLength(4000);
    descriptionArea.setPrefRows(6f);
    body.add(wrapArea(descriptionArea, skin))
        .height(120f * theme.scale)
        .minSize(0f)
        .padBottom(theme.pad() * 0.15f)
        .row();
    descriptionErrorLabel = errorLabel(model.descriptionError, skin);
    body.add(descriptionErrorLabel).padBottom(theme.pad()).row();

    body.add(fieldHeader("Sector", skin)).padBottom(theme.pad() * 0.25f).row();
    sectorField = new TextField(model.sector == null ? "" : model.sector, skin);
    // Sector is capped here only, at 40; validate checks only that it is not blank.
    sectorField.setMaxLength(40);
    body.add(sectorField)
        .height(28f * theme.scale)
        .minSize(0f)
        .padBottom(theme.pad() * 0.15f)
        .row();
    sectorErrorLabel = errorLabel(model.sectorError, skin);
    body.add(sectorErrorLabel).padBottom(theme.pad()).row();

    body.add(fieldHeader("Look-at entries (keyword | text per row; \\n / \\| escaped)", skin))
        .padBottom(theme.pad() * 0.25f)
        .row();
    // Look-at and ambient text have no length cap in the widget.
    lookAtArea = new TextArea(model.lookAtText == null ? "" : model.lookAtText, skin);
    lookAtArea.setPrefRows(5f);
    body.add(wrapArea(lookAtArea, skin))
        .height(100f * theme.scale)
        .minSize(0f)
        .padBottom(theme.pad() * 0.15f)
        .row();
    lookAtErrorLabel = errorLabel(model.lookAtError, skin);
    body.add(lookAtErrorLabel).padBottom(theme.pad()).row();

    body.add(fieldHeader("Ambient lines (one per line)", skin))
        .padBottom(theme.pad() * 0.25f)
        .row();
    ambientArea = new TextArea(model.ambientText == null ? "" : model.ambientText, skin);
    ambientArea.setPrefRows(4f);
    body.add(wrapArea(ambientArea, skin))
        .height(80f * theme.scale)
        .minSize(0f)
        .padBottom(theme.pad() * 0.15f)
        .row();
    ambientErrorLabel = errorLabel(model.ambientError, skin);
    body.add(ambientErrorLabel).padBottom(theme.pad()).row();

    formErrorLabel = errorLabel(model.formError, skin);
    body.add(formErrorLabel).padBottom(theme.pad()).row();

    Label hint = new Label(GESTURE_HINT, skin, "hint");
    hint.setWrap(true);
    body.add(hint).row();

    bodyScroll = new ScrollPane(body, skin);
    bodyScroll.setFadeScrollBars(false);
    // Horizontal scrolling is off, so the body keeps the panel width; the long hint wraps.
    bodyScroll.setScrollingDisabled(true, false);
    bodyScroll.setOverscroll(false, false);
    // Hovering the body gives it scroll focus, so the mouse wheel scrolls the form.
    claimScrollFocusOnHover(bodyScroll);

    saveButton = new TextButton("Save", skin);
    saveButton.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            saved = true;
          }
        });
    cancelButton = new TextButton("Cancel", skin);
    cancelButton.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            cancelled = true;
          }
        });
    Table buttons = new Table();
    buttons.add(saveButton).padRight(theme.pad());
    buttons.add(cancelButton);

    // The body grows to fill the height that is left, which keeps the buttons at the bottom right.
    window.add(bodyScroll).grow().minSize(0f).row();
    window.add(buttons).right().padTop(theme.pad());

    wireTabOrder();
  }

  private void wireTabOrder() {
    // Tab order is the order of this array, and it wraps at both ends.
    Actor[] order =
        new Actor[] {nameField, descriptionArea, sectorField, lookAtArea, ambientArea};
    for (int i = 0; i < order.length; i++) {
      final int index = i;
      // A capture listener sees the typed tab before the field itself does.
      order[i].addCaptureListener(
          new InputListener() {
            @Override
            public boolean keyTyped(InputEvent event, char character) {
              if (character != '\t') {
                return false;
              }
              Stage stage = order[index].getStage();
              if (stage == null) {
                return false;
              }
              boolean shift =
                  Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                      || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
              // Shift+Tab from the name field (index 0) goes to (0 - 1 + 5) % 5 = 4, the ambient
              // area; Tab from index 4 goes back to 0.
              int next = shift ? (index - 1 + order.length) % order.length : (index + 1) % order.length;
              stage.setKeyboardFocus(order[next]);
              // The typed tab is stopped while captured, before the field's own Tab handling runs.
              event.stop();
              return true;
            }
          });
    }
  }

  private static Label fieldHeader(String text, Skin skin) {
    return new Label(text, skin, "room-edit-subtitle");
  }

  private static Label errorLabel(String text, Skin skin) {
    Label label = new Label(text == null ? "" : text, skin, "hint");
    // A reddish tint marks the hint-style label as an error.
    label.setColor(1f, 0.45f, 0.4f, 1f);
    label.setWrap(true);
    label.setAlignment(Align.topLeft);
    return label;
  }

  /**
   * Each text area gets its own scroll pane that scrolls on both axes, so long text stays inside
   * the fixed row height.
   */
  private static ScrollPane wrapArea(TextArea area, Skin skin) {
    ScrollPane pane = new ScrollPane(area, skin);
    pane.setFadeScrollBars(false);
    pane.setScrollingDisabled(false, false);
    pane.setOverscroll(false, false);
    claimScrollFocusOnHover(pane);
    return pane;
  }

  /**
   * Entering the pane with the pointer gives it the stage's scroll focus, so inner panes take the
   * wheel over the body while hovered.
   */
  private static void claimScrollFocusOnHover(ScrollPane pane) {
    pane.addListener(
        new InputListener() {
          @Override
          public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
            Stage stage = pane.getStage();
            if (stage != null) {
              stage.setScrollFocus(pane);
            }
          }
        });
  }

  /**
   * setText is skipped when the text already matches, so unchanged labels do not redo their layout
   * on every sync.
   */
  private static void setLabelTextIfChanged(Label label, String next) {
    if (label == null) {
      return;
    }
    String want = next == null ? "" : next;
    CharSequence have = label.getText();
    if (have == null || !have.toString().equals(want)) {
      label.setText(want);
    }
  }
}
