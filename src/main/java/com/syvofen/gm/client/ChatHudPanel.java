package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Chat HUD window: category chips, a scrollable log and an input row with a hint line. sync()
 * drives it from state held by the caller, and clicks and Enter come back through the one-shot
 * consume methods. build() must run before the first sync().
 */
final class ChatHudPanel extends HudPanel {

    private final Runnable onUiClick;
    private final Consumer<ChatCategory> onToggleCategory;
    private final Runnable onCycleChannel;
    private final IntConsumer onScrollChanged;

    private final int bodyMax;

    private Window window;
    private TextButton[] chipButtons;
    private ScrollPane scrollPane;
    private Table logTable;
    private Label scrolledBackLabel;
    private Cell<Label> scrolledBackCell;
    private Label.LabelStyle tagStyle;
    private Label tagLabel;
    private TextField chatField;
    private Cell<Table> inputCell;
    private Label hintLabel;
    private Cell<Label> hintCell;

    private Stage lastStage;
    private boolean submitted;
    private boolean wasChatActive;

    /**
     * Set by the window's touch listener and cleared by consumeClick().
     */
    private boolean clickedSincePoll;

    // -1 sentinel: the first frame rebuild is always scheduled
    private int builtLogRevision = -1;
    private Label[] logLabels = new Label[0];

    // -1 means no scroll position has been set yet
    private float expectedScrollY = -1f;

    ChatHudPanel(Runnable onUiClick, Consumer<ChatCategory> onToggleCategory, Runnable onCycleChannel,
                 IntConsumer onScrollChanged, int bodyMax) {
        this.onUiClick = onUiClick;
        this.onToggleCategory = onToggleCategory;
        this.onCycleChannel = onCycleChannel;
        this.onScrollChanged = onScrollChanged;
        this.bodyMax = bodyMax;
    }

    /** Updates the panel from the current chat state. */
    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              int logRevision, List<GraphicalMudClient.ChatLine> visible,
              Set<ChatCategory> categoriesVisible, int scrollOffset,
              boolean chatActive, String channelTag, Color channelTagColor, String seedText, String hintText) {
        super.sync(stage, skin, theme, win);
        lastStage = stage;
        // Read before the rebuild and the relayout below, so this holds where the user left the
        // scrollbar, not where this frame's layout puts it.
        float actualScrollY = scrollPane.getScrollY();

        // Button setters fire only change events, not click events, so this can't loop back into the listeners
        ChatCategory[] categories = ChatCategory.values();
        // Relies on build() having made one chip per ChatCategory, in values() order.
        for (int i = 0; i < chipButtons.length; i++) {
            chipButtons[i].setChecked(categoriesVisible.contains(categories[i]));
        }
        // The log is rebuilt only when the caller's revision changes. New labels get their widths
        // in the loop further down.
        if (logRevision != builtLogRevision) {
            rebuildLog(skin, visible);
            builtLogRevision = logRevision;
        }

        boolean scrolledBack = scrollOffset > 0;
        scrolledBackLabel.setVisible(scrolledBack);
        scrolledBackCell.height(scrolledBack ? theme.chatLineH() : 0f);
        tagLabel.setVisible(chatActive);
        chatField.setVisible(chatActive);
        hintLabel.setVisible(chatActive);
        // The hint row takes one line of the input band. For example, a band of 60 and a line
        // height of 20 leave 40 for the input row.
        inputCell.height(chatActive ? theme.chatInputBandH() - theme.chatLineH() : 0f);
        hintCell.height(chatActive ? theme.chatLineH() : 0f);
        if (chatActive) {
            // tagStyle belongs to tagLabel alone, so changing its color in place recolors the tag
            // without a new style.
            tagStyle.fontColor.set(channelTagColor);
            tagLabel.setText(channelTag);
            hintLabel.setText(hintText);
            // Only on the closed-to-open edge. Running this every frame would overwrite what the
            // player is typing.
            if (!wasChatActive) {
                // Fresh field each time chat opens.
                chatField.setText(seedText == null ? "" : seedText);
                chatField.setCursorPosition(chatField.getText().length());
                submitted = false;
                stage.setKeyboardFocus(chatField);
            }
        } else if (wasChatActive && stage.getKeyboardFocus() == chatField) {
            // `== chatField` guard: only ever release our own focus,
            // never one another panel has taken.
            stage.setKeyboardFocus(null);
        }
        wasChatActive = chatActive;

        // Inset the scrollable rows clear of the visible scrollbar knob
        float scrollBarW = scrollPane.getStyle().vScrollKnob != null
            ? scrollPane.getStyle().vScrollKnob.getMinWidth() : 0f;
        float innerW = PanelMetrics.innerWidth(win.w, theme.pad());
        float logInnerW = PanelMetrics.scrollableInnerWidth(win.w, theme.pad(), scrollBarW);
        for (Label label : logLabels) {
            logTable.getCell(label).width(logInnerW);
        }
        scrolledBackCell.width(logInnerW);
        inputCell.width(innerW);
        hintCell.width(innerW);
        // Lay out now so the scroll range reflects this frame's content
        window.validate();

        float maxY = scrollPane.getMaxY();
        // A scroll position other than the one last set means the user dragged the scrollbar
        if (expectedScrollY >= 0f && Math.abs(actualScrollY - expectedScrollY) > 0.5f) {
            // The offset counts lines up from the bottom. For example, maxY 400, scrollY 340 and
            // line height 20 give an offset of 3.
            int draggedOffset = maxY <= 0f ? 0 : Math.round((maxY - actualScrollY) / theme.chatLineH());
            onScrollChanged.accept(Math.max(0, draggedOffset));
            expectedScrollY = actualScrollY;
        } else {
            // Clamp so an offset past the start of the log stops at the top
            float target = Math.max(0f, maxY - scrollOffset * theme.chatLineH());
            scrollPane.setScrollY(target);
            expectedScrollY = target;
        }
    }

    /** True (once) if the panel body was clicked since the last call. */
    boolean consumeClick() {
        boolean result = clickedSincePoll;
        clickedSincePoll = false;
        return result;
    }

    /** True (once) if Enter was pressed in the field since the last call. */
    boolean consumeSubmitted() {
        boolean s = submitted;
        submitted = false;
        return s;
    }

    String text() {
        return chatField.getText();
    }

    @Override
    void hide() {
        // Capture the stage before the super call takes the window off it
        Stage stage = scrollPane != null ? scrollPane.getStage() : null;
        super.hide();
        // A prompt closed while hidden must still count as closed, so the next open clears and
        // focuses the field again.
        wasChatActive = false;
        // Uses lastStage because the window may already be off the stage after super.hide().
        if (lastStage != null && lastStage.getKeyboardFocus() == chatField) {
            lastStage.setKeyboardFocus(null);
        }
        // Mouse-over scroll focus would otherwise outlive the panel
        if (stage != null && stage.getScrollFocus() == scrollPane) {
            stage.setScrollFocus(null);
        }
    }

    @Override
    void build(Window w, Skin skin, UiTheme theme) {
        this.window = w;
        w.setTouchable(Touchable.enabled);
        w.pad(theme.pad());

        // Capture click independent of which widget received it; resets on rebuild
        clickedSincePoll = false;
        w.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (button == Input.Buttons.LEFT) {
                    clickedSincePoll = true;
                }
                return false;  // never consume; chat field / wheel scroll / chips still get the event
            }
        });

        // Chip row — one toggle per category, checked = visible. The button
        // setters fire only a change event, not a click event, which is what
        // keeps sync() from looping back into the listeners.
        Table chipRow = new Table();
        chipRow.left();
        ChatCategory[] categories = ChatCategory.values();
        chipButtons = new TextButton[categories.length];
        for (int i = 0; i < categories.length; i++) {
            ChatCategory category = categories[i];
            TextButton chip = new TextButton(category.label(), skin, "chat-chip");
            chip.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onUiClick.run();
                    onToggleCategory.accept(category);
                }
            });
            chipRow.add(chip).padRight(theme.tightGap());  // gap between adjacent chips
            chipButtons[i] = chip;
        }
        w.add(chipRow).left().padBottom(theme.smallGap()).row();

        // Hidden scrolled-back marker — zero height while caught up so sync()
        // can toggle it without re-running this layout method
        scrolledBackLabel = new Label("-- scrolled back, drag scrollbar to catch up --", skin, "hud-hint");
        scrolledBackCell = w.add(scrolledBackLabel).left().height(0f);
        w.row();

        logTable = new Table();
        logTable.top().left();

        scrollPane = new ScrollPane(logTable, skin);
        // Always render the scrollbar track + knob (no fade-when-idle).
        scrollPane.setFadeScrollBars(false);
        // Vertical scrolling only, with no overscroll on either axis.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        // This cell is the only flexible one: grow soaks up the leftover,
        // the chips/input cells take their minHeight. minHeight 0 lets the
        // scroll region shrink to nothing.
        w.add(scrollPane).grow().minSize(0f).row();

        // Hover-to-scroll: claim scroll focus on enter, release on exit, so
        // wheel events route straight to the ScrollPane
        scrollPane.addListener(new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                if (pointer == -1) {  // -1 == mouse-over, not whilst dragging
                    event.getStage().setScrollFocus(scrollPane);
                }
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                if (pointer == -1 && event.getStage().getScrollFocus() == scrollPane) {
                    event.getStage().setScrollFocus(null);
                }
            }
        });

        // Channel tag in the log's body font; tagStyle is recolored per frame for the channel color
        tagStyle = new Label.LabelStyle(
            skin.get("hud-body", Label.LabelStyle.class).font, new Color(Color.WHITE));
        tagLabel = new Label("", tagStyle);
        chatField = new TextField("", skin);
        chatField.setMaxLength(bodyMax);
        // The TextField's default TAB traversal would hand focus to a nearby
        // widget the moment the player presses Tab to cycle the channel.
        chatField.setFocusTraversal(false);
        // The listener only reports Tab and Enter. The field's text is left as is, and the caller
        // reads it through text().
        chatField.setTextFieldListener((field, c) -> {
            if (c == '\t') {
                onCycleChannel.run();
            } else if (c == '\n' || c == '\r') {
                submitted = true;
            }
        });

        Table inputRow = new Table();
        inputRow.left();
        inputRow.add(tagLabel).left().padRight(theme.tightGap());  // breathing gap between the tag and the field
        inputRow.add(chatField).growX().left();
        // Zero height until sync() opens chat.
        inputCell = w.add(inputRow).left().height(0f);
        w.row();

        // Input hint, one line below the input band. Zero height while chat is closed.
        hintLabel = new Label("", skin, "hud-hint");
        hintCell = w.add(hintLabel).left().height(0f);

        // Reset per-build state
        builtLogRevision = -1;
        logLabels = new Label[0];
        submitted = false;
        wasChatActive = false;
    }

    /**
     * One label per line, each with its own style because every line carries its own color. Widths
     * are set in sync().
     */
    private void rebuildLog(Skin skin, List<GraphicalMudClient.ChatLine> visible) {
        logTable.clearChildren();
        BitmapFont font = skin.get("hud-body", Label.LabelStyle.class).font;
        logLabels = new Label[visible.size()];
        for (int i = 0; i < visible.size(); i++) {
            GraphicalMudClient.ChatLine line = visible.get(i);
            Label label = new Label(line.text, new Label.LabelStyle(font, line.color));
            // Wrap long lines within the cell width
            label.setWrap(true);
            logTable.add(label).left().row();
            logLabels[i] = label;
        }
    }
}
