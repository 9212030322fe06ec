/*
 * Builds one centred, fixed scene2d window for pre-world menus, with a table of rows above an
 * optional text prompt, and keeps it in step with the caller's state on every sync call. Sync
 * compares the skin, the title and the prompt with the previous call and rebuilds the whole window
 * or only the prompt when one of them has changed. It rebuilds the rows on every call and then
 * sizes the window from the widest text and the row count. Clicking an action row runs that row's
 * action and then onRowActivated. In the prompt field, Enter sends the text to onSubmit and Esc
 * runs onCancel. Hide detaches the window and drops the field, so the next sync re-adds the window
 * and rebuilds any prompt.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.List;
import java.util.function.Consumer;

/**
 * Shared stage panel for pre-world UI. One window, one line height.
 * Action rows use the {@code menu-row} button style.
 */
final class PreWorldPanel {

    /**
     * A single panel line: a row without an action is drawn as a plain coloured label, and a row
     * with an action is drawn as a clickable menu-row button.
     */
    static final class Row {
        final String text;
        final Color color;
        final Runnable action;

        Row(String text, Color color) {
            this(text, color, null);
        }

        Row(String text, Color color, Runnable action) {
            this.text = text;
            this.color = color;
            this.action = action;
        }
    }

    /**
     * Describes the text entry shown under the rows: secret switches the field to password mode
     * with '*' characters, and maxLen caps the number of characters it accepts.
     */
    static final class Prompt {
        final String title;
        final String hint;
        final boolean secret;
        final int maxLen;

        Prompt(String title, String hint, boolean secret, int maxLen) {
            this.title = title;
            this.hint = hint;
            this.secret = secret;
            this.maxLen = maxLen;
        }
    }

    private static final Color PROMPT_TITLE_COLOR = new Color(0.70f, 0.75f, 0.85f, 1f);

    private final Runnable onRowActivated;
    private final Consumer<String> onSubmit;
    private final Runnable onCancel;
    /**
     * Scratch layout that widestLine reuses to measure text widths without allocating.
     */
    private final GlyphLayout layout = new GlyphLayout();
    private Skin skin;
    private Window window;
    private Table rowsTable;
    private Table promptTable;
    private TextField field;
    /**
     * True while the window is attached to a stage; it guards against adding the window twice and
     * against removing it twice.
     */
    private boolean added;
    /**
     * Starts as "" so that the first sync can compare the new title with it; any difference forces
     * a window rebuild.
     */
    private String title = "";
    /**
     * Prompt title seen on the previous sync, or null when no prompt was shown; sync compares it
     * to decide whether to rebuild the prompt.
     */
    private String lastPromptTitle;

    PreWorldPanel(Runnable onRowActivated, Consumer<String> onSubmit, Runnable onCancel) {
        this.onRowActivated = onRowActivated;
        this.onSubmit = onSubmit;
        this.onCancel = onCancel;
    }

    /**
     * Call this every frame while the panel should show. Repeated calls with the same skin, title
     * and prompt reuse the window and the prompt field, and only the rows are rebuilt.
     */
    void sync(Stage stage, Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont, String title,
        List<Row> rows, Prompt prompt, float stageW, float stageH) {
        // This is a reference comparison, so a different Skin instance counts as a change even
        // when its contents are the same.
        boolean skinChanged = skin != this.skin;
        // Rebuilding the window sets field to null, and the promptChanged test below then sees the
        // mismatch and rebuilds the prompt into the new promptTable.
        if (skinChanged || window == null || !title.equals(this.title)) {
            rebuildWindow(skin, theme, titleFont, title);
        }
        // This must be stored before rebuildRows, because rebuildRows reads the skin field for the
        // button style.
        this.skin = skin;
        this.title = title;

        // The field is non-null exactly while a prompt is built. A prompt that appears or
        // disappears therefore counts as a change. Only the title is compared, so a new hint,
        // secret flag or maxLen under the same title keeps the old field.
        boolean promptChanged = skinChanged || (prompt != null) != (field != null)
            || (prompt != null && !prompt.title.equals(lastPromptTitle));
        // While a prompt is shown, the action rows are built disabled and untouchable.
        rebuildRows(theme, bodyFont, rows, prompt != null);
        if (promptChanged) {
            rebuildPrompt(skin, theme, bodyFont, prompt);
        }
        lastPromptTitle = prompt == null ? null : prompt.title;

        float widest = widestLine(titleFont, title, bodyFont, rows, prompt);
        float panelW = PanelMetrics.clampPanelWidth(
            PanelMetrics.panelWidth(widest, theme.padLarge()), stageW, theme.padLarge());
        float rowH = bodyFont.getLineHeight() + theme.pad();
        float titleBandH = PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad());
        // The prompt takes three rows: its title, the text field and the fixed hint line.
        int promptRows = prompt != null ? 3 : 0;
        // Example: with a title band of 30, 4 rows plus a prompt, a row height of 24 and padLarge
        // 16, the height is 30 + 7*24 + 16 = 214.
        float panelH = titleBandH + (rows.size() + promptRows) * rowH + theme.padLarge();

        window.setSize(panelW, panelH);
        // The window is centred and rounded to whole pixels; for example, a stage width of 800 and
        // a panel width of 301 give (800 - 301) / 2 = 249.5, which rounds to an x of 250.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
        window.invalidateHierarchy();

        if (!added) {
            stage.addActor(window);
            added = true;
        }
        // The window is raised on every sync so that it stays above actors added after it.
        window.toFront();
        // Keyboard focus is reclaimed on every sync, so typing always goes to the prompt field
        // while it exists.
        if (field != null) {
            stage.setKeyboardFocus(field);
        }
    }

    /**
     * Does nothing if the window is not attached. It keeps the window object but clears the
     * prompt, so a later sync with a prompt builds a fresh, empty field.
     */
    void hide() {
        if (added) {
            window.remove();
            added = false;
            field = null;
            promptTable.clearChildren();
        }
    }

    /**
     * Detaches any old window first, so that sync's addActor attaches the new one.
     */
    private void rebuildWindow(Skin skin, UiTheme theme, BitmapFont titleFont, String title) {
        if (added) {
            window.remove();
            added = false;
        }
        field = null;
        window = new Window(title, skin, "login");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        Table content = new Table();
        rowsTable = new Table();
        promptTable = new Table();
        content.add(rowsTable).grow().row();
        content.add(promptTable).grow().row();
        window.add(content).grow();
    }

    /**
     * Clears and refills the rows table. Each row is as tall as a body line plus padding, which
     * matches the rowH that sync uses to compute the window height.
     */
    private void rebuildRows(UiTheme theme, BitmapFont bodyFont, List<Row> rows, boolean disabled) {
        rowsTable.clearChildren();
        float rowH = bodyFont.getLineHeight() + theme.pad();
        for (Row row : rows) {
            if (row.action == null) {
                Label label = new Label(row.text, new Label.LabelStyle(bodyFont, row.color));
                label.setEllipsis(true);
                rowsTable.add(label).growX().height(rowH).left().padLeft(theme.pad()).padRight(theme.pad());
            } else {
                TextButton button = new TextButton(row.text, skin, "menu-row");
                button.getLabel().setAlignment(Align.left);
                button.getLabel().setEllipsis(true);
                button.setDisabled(disabled);
                button.setTouchable(disabled ? Touchable.disabled : Touchable.enabled);
                // The row's own action runs before the shared onRowActivated callback.
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        row.action.run();
                        onRowActivated.run();
                    }
                });
                rowsTable.add(button).growX().height(rowH).left().padLeft(theme.pad()).padRight(theme.pad());
            }
            rowsTable.row();
        }
    }

    /**
     * With a null prompt this only empties the table and clears the field; otherwise it adds the
     * title, field and hint rows in that order.
     */
    private void rebuildPrompt(Skin skin, UiTheme theme, BitmapFont bodyFont, Prompt prompt) {
        promptTable.clearChildren();
        if (prompt == null) {
            field = null;
            return;
        }
        float rowH = bodyFont.getLineHeight() + theme.pad();
        Label promptTitle = new Label(prompt.title, new Label.LabelStyle(bodyFont, PROMPT_TITLE_COLOR));
        promptTable.add(promptTitle).growX().height(rowH).left().padLeft(theme.pad())
            .padRight(theme.pad()).padTop(theme.pad());
        promptTable.row();

        field = new TextField("", skin);
        field.setPasswordMode(prompt.secret);
        field.setPasswordCharacter('*');
        field.setMaxLength(prompt.maxLen);
        field.setMessageText(prompt.hint);
        // Both '\n' and '\r' submit the current text, and the field is not cleared here.
        field.setTextFieldListener((textField, c) -> {
            if (c == '\n' || c == '\r') {
                onSubmit.accept(textField.getText());
            }
        });
        // Returning true for Esc marks the key event as handled; all other keys return false and
        // keep their normal handling.
        field.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE) {
                    onCancel.run();
                    return true;
                }
                return false;
            }
        });
        promptTable.add(field).growX().height(rowH).left().padLeft(theme.pad()).padRight(theme.pad());
        promptTable.row();

        Label hint = new Label("Enter to confirm, Esc to cancel.", skin, "hint");
        promptTable.add(hint).growX().height(rowH).left().padLeft(theme.pad()).padRight(theme.pad());
        promptTable.row();
    }

    /**
     * Measures the title with the title font, and every row plus the prompt title and hint with
     * the body font, then returns the largest width.
     */
    private float widestLine(BitmapFont titleFont, String title, BitmapFont bodyFont,
                               List<Row> rows, Prompt prompt) {
        layout.setText(titleFont, title);
        float widest = layout.width;
        for (Row row : rows) {
            layout.setText(bodyFont, row.text);
            widest = Math.max(widest, layout.width);
        }
        if (prompt != null) {
            layout.setText(bodyFont, prompt.title);
            widest = Math.max(widest, layout.width);
            layout.setText(bodyFont, prompt.hint);
            widest = Math.max(widest, layout.width);
        }
        return widest;
    }
}
