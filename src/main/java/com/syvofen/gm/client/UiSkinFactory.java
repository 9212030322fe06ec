package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextTooltip;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Builds the client {@link Skin} that scene2d panels take their styles from. Colors
 * come from {@link UiTheme} or the constants below; chrome-patch drawables come from
 * {@link UiChromeFactory}, and the solid accent drawables are created here, so a panel
 * names its appearance (e.g. {@code skin.getDrawable("login")}) instead of carrying
 * its own colors.
 */
public final class UiSkinFactory {

    private UiSkinFactory() {}

    // ---------------------------------------------------------------------
    // Core theme colors -- thin accessors over UiTheme.
    // ---------------------------------------------------------------------

    /** Panel background scrim. */
    public static Color panelBackground() {
        // This returns the UiTheme constant itself, as do the other color accessors here. Color is
        // mutable, so changing a returned color changes it for every later caller.
        return UiTheme.PANEL_SCRIM;
    }

    /** Background for the menu overlays. */
    public static Color overlayBackground() {
        return UiTheme.OVERLAY_SCRIM_MENU;
    }

    /** Border around panels. */
    public static Color panelBorder() {
        return UiTheme.PANEL_BORDER;
    }

    /** Title text color. */
    public static Color titleText() {
        return UiTheme.TITLE_TEXT;
    }

    /** Body copy color. */
    public static Color bodyText() {
        return UiTheme.BODY_TEXT;
    }

    /** Muted copy for secondary lines and disabled controls. */
    public static Color hintText() {
        return UiTheme.HINT_TEXT;
    }

    /** Notice text shared across menus and the HUD. */
    public static Color noticeText() {
        return UiTheme.NOTICE_TEXT;
    }

    /** Selection / hover fill (highlighted row background). */
    public static Color selectionFill() {
        return UiTheme.MENU_ROW_HOVER;
    }

    /** Resting button fill. */
    public static Color buttonFill() {
        return UiTheme.BUTTON_OK;
    }

    /** Hover/pressed button fill. */
    public static Color buttonHoverFill() {
        return UiTheme.BUTTON_OK_HOVER;
    }

    /** Track fill for sliders and bars. */
    public static Color trackFill() {
        return UiTheme.BAR_TRACK;
    }

    /** Text drawn over a bar. */
    public static Color barLabelText() {
        return UiTheme.BAR_LABEL_TEXT;
    }

    /** Body font size for the given {@link UiTheme}. */
    public static int bodyFontPx(UiTheme theme) {
        return theme.fontPx();
    }

    /** Heading font size for the given {@link UiTheme}. */
    public static int titleFontPx(UiTheme theme) {
        return theme.titleFontPx();
    }

    /**
     * Builds a skin wired to the client fonts. The caller owns and disposes both
     * bitmap fonts (the skin merely references them).
     */
    public static Skin build(UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont) {
        // The skin starts empty, with no atlas. Every drawable and style a panel looks up must be
        // registered below before build returns.
        Skin skin = new Skin();
        // Padding passed to UiChromeFactory.build. pad is used for panel-like chrome, and btnPad for
        // buttons, chat chips and hotbar slots.
        int pad = UiChromeFactory.PANEL_INSET;
        int btnPad = UiChromeFactory.BUTTON_INSET;

        // Window / panel chrome from UiChromeFactory.
        Drawable panelBg = UiChromeFactory.build(skin, "panel", UiChromeFactory.stone(), pad);
        // The menu window style and the default tooltip both use this drawable.
        Drawable overlayBg = UiChromeFactory.build(skin, "overlay",
                UiChromeFactory.Palette.from(overlayBackground(), panelBorder()), pad);
        Drawable buttonBg = UiChromeFactory.build(skin, "button",
                UiChromeFactory.Palette.from(buttonFill(), panelBorder()), btnPad);
        Drawable buttonHoverBg = UiChromeFactory.build(skin, "button-hover",
                UiChromeFactory.Palette.from(buttonHoverFill(), panelBorder()), btnPad);
        // Parchment and arcane panel chrome, registered as named WindowStyles with
        // the theme's title color.
        Drawable parchmentBg = UiChromeFactory.build(skin, "parchment", UiChromeFactory.parchment(), pad);
        Drawable arcaneBg = UiChromeFactory.build(skin, "arcane", UiChromeFactory.arcane(), pad);
        // These two window styles are registered only under their own names. A window gets this
        // chrome only when it asks for "parchment" or "arcane".
        skin.add("parchment", new Window.WindowStyle(titleFont, titleText(), parchmentBg));
        skin.add("arcane", new Window.WindowStyle(titleFont, titleText(), arcaneBg));

        // Plain (un-chromed) accent drawables.
        Drawable selectionBg = addSolidDrawable(skin, "selection", selectionFill());
        Drawable trackBg = addSolidDrawable(skin, "track", trackFill());
        Drawable cursorBg = addSolidDrawable(skin, "cursor", titleText());

        // Label styles for the common text roles.
        Label.LabelStyle defaultLabel = new Label.LabelStyle(bodyFont, bodyText());
        // Skin keys entries by type and name, so "default" can be reused for labels, buttons,
        // windows, tooltips, lists and the other widget styles without clashing.
        skin.add("default", defaultLabel);
        skin.add("title", new Label.LabelStyle(titleFont, titleText()));
        skin.add("hint", new Label.LabelStyle(bodyFont, hintText()));
        skin.add("notice", new Label.LabelStyle(bodyFont, noticeText()));

        // Default button + window styles.
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.font = bodyFont;
        buttonStyle.fontColor = bodyText();
        buttonStyle.up = buttonBg;
        buttonStyle.over = buttonHoverBg;
        // Pressed uses the hover drawable, so a press looks the same as hover.
        buttonStyle.down = buttonHoverBg;
        skin.add("default", buttonStyle);

        Window.WindowStyle windowStyle = new Window.WindowStyle(titleFont, titleText(), panelBg);
        skin.add("default", windowStyle);

        // Menu panel: overlay chrome.
        Window.WindowStyle menuWindowStyle = new Window.WindowStyle(titleFont, titleText(), overlayBg);
        skin.add("menu", menuWindowStyle);
        // Band painted behind menu-panel titles.
        addSolidDrawable(skin, "menu-title-band", UiTheme.PANEL_TITLE_BAND);

        // Default tooltip: body text on the overlay drawable.
        TextTooltip.TextTooltipStyle tooltipStyle = new TextTooltip.TextTooltipStyle();
        tooltipStyle.label = new Label.LabelStyle(bodyFont, bodyText());
        tooltipStyle.background = overlayBg;
        skin.add("default", tooltipStyle);

        // Login window chrome.
        Drawable loginBg = UiChromeFactory.build(skin, "login",
                UiChromeFactory.Palette.from(UiTheme.LOGIN_PANEL_BG, panelBorder()), pad);
        Window.WindowStyle loginWindowStyle = new Window.WindowStyle(titleFont, titleText(), loginBg);
        skin.add("login", loginWindowStyle);

        // Play-HUD panels: stone chrome.
        Drawable hudBg = UiChromeFactory.build(skin, "hud-panel", UiChromeFactory.stone(), pad);
        Window.WindowStyle hudWindowStyle = new Window.WindowStyle(titleFont, titleText(), hudBg);
        skin.add("hud", hudWindowStyle);
        // Title band painted behind the HUD panel titles.
        addSolidDrawable(skin, "hud-title-band", UiTheme.PANEL_TITLE_BAND);
        // HUD text roles.
        skin.add("hud-body", new Label.LabelStyle(bodyFont, bodyText()));
        skin.add("hud-exits", new Label.LabelStyle(bodyFont, UiTheme.EXITS_TEXT));
        skin.add("hud-hint", new Label.LabelStyle(bodyFont, hintText()));
        skin.add("hud-notice", new Label.LabelStyle(bodyFont, noticeText()));
        skin.add("hud-bar-label", new Label.LabelStyle(bodyFont, barLabelText()));
        skin.add("quest-ready", new Label.LabelStyle(bodyFont, UiTheme.QUEST_READY_TEXT));
        // Compass letters: plain and exit variants.
        skin.add("compass-letter", new Label.LabelStyle(bodyFont, COMPASS_LETTER_TEXT));
        skin.add("compass-letter-exit", new Label.LabelStyle(bodyFont, COMPASS_LETTER_EXIT_TEXT));
        // Flat compass strip: cardinal letters and tick marks.
        skin.add("flat-compass-cardinal", new Label.LabelStyle(bodyFont, FLAT_COMPASS_CARDINAL_TEXT));
        skin.add("flat-compass-mark", new Label.LabelStyle(bodyFont, FLAT_COMPASS_MARK_TEXT));
        skin.add("hud-level-up", new Label.LabelStyle(titleFont, UiTheme.LEVEL_UP_GOLD));
        skin.add("hud-quest-toast", new Label.LabelStyle(bodyFont, UiTheme.QUEST_AVAILABLE));
        // Translucent black backdrop behind HUD tooltip text.
        Drawable tipBg = addSolidDrawable(skin, "tooltip-bg", new Color(0, 0, 0, 0.8f));
        Label.LabelStyle tipLabelStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        tipLabelStyle.background = tipBg;
        skin.add("hud-tooltip", tipLabelStyle);

        // Sidebar backdrop and edge-dock tag chrome.
        UiChromeFactory.build(skin, "sidebar-backdrop",
                UiChromeFactory.Palette.from(UiTheme.SIDEBAR_BACKDROP, panelBorder()), pad);
        UiChromeFactory.build(skin, "edge-dock-tag",
                UiChromeFactory.Palette.from(UiTheme.EDGE_DOCK_TAG_FILL, UiTheme.EDGE_DOCK_TAG_BORDER), pad);
        Label.LabelStyle edgeDockTagStyle = new Label.LabelStyle(bodyFont, Color.WHITE);
        skin.add("edge-dock-tag", edgeDockTagStyle);
        // HUD config element states (normal, locked, hidden), each with a "-hover" variant.
        UiChromeFactory.build(skin, "hudconfig-normal",
                UiChromeFactory.Palette.from(UiTheme.CONFIG_FILL_NORMAL, UiTheme.CONFIG_OUTLINE_NORMAL), pad);
        UiChromeFactory.build(skin, "hudconfig-normal-hover",
                UiChromeFactory.Palette.from(UiTheme.CONFIG_FILL_NORMAL, UiTheme.CONFIG_OUTLINE_HOVER), pad);
        UiChromeFactory.build(skin, "hudconfig-locked",
                UiChromeFactory.Palette.from(UiTheme.CONFIG_FILL_LOCKED, UiTheme.CONFIG_OUTLINE_LOCKED), pad);
        UiChromeFactory.build(skin, "hudconfig-locked-hover",
                UiChromeFactory.Palette.from(UiTheme.CONFIG_FILL_LOCKED, UiTheme.CONFIG_OUTLINE_HOVER), pad);
        UiChromeFactory.build(skin, "hudconfig-hidden",
                UiChromeFactory.Palette.from(UiTheme.CONFIG_FILL_HIDDEN, UiTheme.CONFIG_OUTLINE_NORMAL), pad);
        UiChromeFactory.build(skin, "hudconfig-hidden-hover",
                UiChromeFactory.Palette.from(UiTheme.CONFIG_FILL_HIDDEN, UiTheme.CONFIG_OUTLINE_HOVER), pad);
        // HUD config header strip.
        addSolidDrawable(skin, "hudconfig-header", UiTheme.OVERLAY_SCRIM_MENU);
        skin.add("hudconfig-tag", new Label.LabelStyle(bodyFont, Color.WHITE));

        // Menu rows: distinct normal / checked / disabled text colors, with
        // `selectionBg` as the checked-row highlight.
        TextButton.TextButtonStyle menuRowStyle = new TextButton.TextButtonStyle();
        menuRowStyle.font = bodyFont;
        // No up, over or down drawable is set. An unchecked row has no background and hover does
        // not change it; only the checked state paints selectionBg.
        menuRowStyle.fontColor = MENU_ROW_TEXT;
        menuRowStyle.checkedFontColor = MENU_ROW_HIGHLIGHT_TEXT;
        menuRowStyle.disabledFontColor = MENU_ROW_DIM_TEXT;
        menuRowStyle.checked = selectionBg;
        skin.add("menu-row", menuRowStyle);

        // Settings menu: its own panel chrome and tab style.
        Drawable settingsBg = UiChromeFactory.build(skin, "settings-bg",
                UiChromeFactory.Palette.from(UiTheme.ROOM_EDIT_PANEL_BG, panelBorder()), pad);
        skin.add("settings", new Window.WindowStyle(titleFont, titleText(), settingsBg));
        TextButton.TextButtonStyle tabStyle = new TextButton.TextButtonStyle();
        tabStyle.font = bodyFont;
        tabStyle.fontColor = bodyText();
        tabStyle.checkedFontColor = titleText();
        tabStyle.up = buttonBg;
        tabStyle.over = buttonHoverBg;
        tabStyle.down = buttonHoverBg;
        // A checked tab has the same fill as a hovered or pressed one. Only its title-colored text
        // sets it apart from hover.
        tabStyle.checked = buttonHoverBg;
        skin.add("tab", tabStyle);
        // Chat filter chips: unchecked chips use the chat-chip-off fill, checked
        // ones the regular button fill.
        Drawable chatChipOffBg = UiChromeFactory.build(skin, "chat-chip-off",
                UiChromeFactory.Palette.from(UiTheme.CHAT_CHIP_OFF, panelBorder()), btnPad);
        TextButton.TextButtonStyle chatChipStyle = new TextButton.TextButtonStyle();
        chatChipStyle.font = bodyFont;
        chatChipStyle.fontColor = UiTheme.CHAT_CHIP_TEXT;
        chatChipStyle.checkedFontColor = UiTheme.CHAT_CHIP_TEXT;
        // Text color is the same checked or not, so the fill alone shows a chip's state. Unchecked
        // chips get the chat-chip-off fill and checked chips get the resting button fill.
        chatChipStyle.up = chatChipOffBg;
        chatChipStyle.over = buttonHoverBg;
        chatChipStyle.checked = buttonBg;
        skin.add("chat-chip", chatChipStyle);

        // Room-edit panel chrome, a plain white drawable, and the room-edit text
        // and row styles.
        UiChromeFactory.build(skin, "room-edit-panel",
                UiChromeFactory.Palette.from(UiTheme.ROOM_EDIT_PANEL_BG, panelBorder()), pad);
        // Like every addSolidDrawable result, this white drawable is stretched from a single
        // pixel, so it can fill any area at any size.
        addSolidDrawable(skin, "white", Color.WHITE);
        // Sky-adjust overlay panel and its text/hint styles.
        UiChromeFactory.build(skin, "sky-adjust",
                UiChromeFactory.Palette.from(UiTheme.OVERLAY_SCRIM_SKY_ADJUST, panelBorder()), pad);
        skin.add("sky-adjust-text", new Label.LabelStyle(bodyFont, SKY_ADJUST_TEXT));
        skin.add("sky-adjust-hint", new Label.LabelStyle(bodyFont, SKY_ADJUST_HINT_TEXT));
        skin.add("room-edit-title", new Label.LabelStyle(titleFont, ROOM_EDIT_TITLE_TEXT));
        skin.add("room-edit-subtitle", new Label.LabelStyle(bodyFont, ROOM_EDIT_SUBTITLE_TEXT));
        skin.add("room-edit-exits", new Label.LabelStyle(bodyFont, ROOM_EDIT_EXITS_TEXT));
        skin.add("room-edit-hint", new Label.LabelStyle(bodyFont, ROOM_EDIT_HINT_TEXT));
        skin.add("room-edit-swatch-label", new Label.LabelStyle(bodyFont, ROOM_EDIT_SWATCH_LABEL_TEXT));
        TextButton.TextButtonStyle roomEditRowStyle = new TextButton.TextButtonStyle();
        roomEditRowStyle.font = bodyFont;
        roomEditRowStyle.fontColor = ROOM_EDIT_ROW_TEXT;
        roomEditRowStyle.checkedFontColor = ROOM_EDIT_ROW_FOCUS_TEXT;
        roomEditRowStyle.checked = selectionBg;
        skin.add("room-edit-row", roomEditRowStyle);

        // Hotbar slots: disabled slots switch to the dimmed fill and hint text.
        Drawable hotbarSlotBg = UiChromeFactory.build(skin, "hotbar-slot",
                UiChromeFactory.Palette.from(UiTheme.HOTBAR_SLOT_READY, panelBorder()), btnPad);
        Drawable hotbarSlotDimmedBg = UiChromeFactory.build(skin, "hotbar-slot-dimmed",
                UiChromeFactory.Palette.from(HOTBAR_SLOT_DIMMED, panelBorder()), btnPad);
        TextButton.TextButtonStyle hotbarSlotStyle = new TextButton.TextButtonStyle();
        hotbarSlotStyle.font = bodyFont;
        hotbarSlotStyle.fontColor = bodyText();
        hotbarSlotStyle.disabledFontColor = hintText();
        // All three active states use one drawable, so a slot's fill gives no hover or press
        // feedback. Only disabling the slot swaps in the dimmed fill and hint text.
        hotbarSlotStyle.up = hotbarSlotBg;
        hotbarSlotStyle.over = hotbarSlotBg;
        hotbarSlotStyle.down = hotbarSlotBg;
        hotbarSlotStyle.disabled = hotbarSlotDimmedBg;
        skin.add("hotbar-slot", hotbarSlotStyle);

        // List (also used by SelectBox dropdowns).
        List.ListStyle listStyle = new List.ListStyle();
        listStyle.font = bodyFont;
        listStyle.fontColorSelected = titleText();
        listStyle.fontColorUnselected = bodyText();
        listStyle.selection = selectionBg;
        skin.add("default", listStyle);

        // ScrollPane: panel chrome backdrop with button-fill scrollbar knobs.
        ScrollPane.ScrollPaneStyle scrollStyle = new ScrollPane.ScrollPaneStyle();
        // Both knobs reuse the resting button fill. No scrollbar track drawable is set.
        scrollStyle.background = panelBg;
        scrollStyle.vScrollKnob = buttonBg;
        scrollStyle.hScrollKnob = buttonBg;
        skin.add("default", scrollStyle);

        // TextField: body text with cursor and selection fills.
        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = bodyFont;
        textFieldStyle.fontColor = bodyText();
        textFieldStyle.background = panelBg;
        textFieldStyle.cursor = cursorBg;
        textFieldStyle.selection = selectionBg;
        // messageFont and messageFontColor style the placeholder text, which shows while the field
        // is empty and unfocused.
        textFieldStyle.messageFont = bodyFont;
        textFieldStyle.messageFontColor = hintText();
        skin.add("default", textFieldStyle);

        // CheckBox: the button fills serve as the off/on boxes.
        CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
        checkBoxStyle.font = bodyFont;
        checkBoxStyle.fontColor = bodyText();
        // Off and on differ only in fill, using the resting and hover button drawables, so no
        // separate check mark is drawn.
        checkBoxStyle.checkboxOff = buttonBg;
        checkBoxStyle.checkboxOn = buttonHoverBg;
        skin.add("default", checkBoxStyle);

        // Slider: track + knob drawables.
        Slider.SliderStyle sliderStyle = new Slider.SliderStyle();
        sliderStyle.background = trackBg;
        sliderStyle.knob = buttonBg;
        // Only horizontal sliders get a default. scene2d looks up a skin slider style as
        // "default-horizontal" or "default-vertical" depending on orientation.
        skin.add("default-horizontal", sliderStyle);

        // SelectBox: panel chrome with the list and scroll styles above.
        SelectBox.SelectBoxStyle selectBoxStyle = new SelectBox.SelectBoxStyle();
        selectBoxStyle.font = bodyFont;
        selectBoxStyle.fontColor = bodyText();
        selectBoxStyle.background = panelBg;
        // The SelectBox holds the same List and ScrollPane style objects registered as defaults
        // above. Editing either one after build also changes the dropdown.
        selectBoxStyle.listStyle = listStyle;
        selectBoxStyle.scrollStyle = scrollStyle;
        skin.add("default", selectBoxStyle);

        return skin;
    }

    /**
     * Register a solid 1x1 colored drawable under {@code name}, backed by a dedicated
     * texture added to the skin so disposing the skin releases everything.
     */
    private static Drawable addSolidDrawable(Skin skin, String name, Color color) {
        // Each name must be new for its type. Skin.add replaces an entry with the same type and
        // name, so a repeated name would leave the earlier texture out of the skin and not
        // released with it.
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(color);
        pm.fill();
        Texture tex = new Texture(pm);
        // The texture takes the pixmap's pixels here, so the pixmap can be released at once. The
        // fill color is read now, so later changes to the passed Color never reach this drawable.
        pm.dispose();
        // Registering the texture as a skin resource lets Skin.dispose() release it. The "-tex"
        // suffix keeps its name apart from the drawable's.
        skin.add(name + "-tex", tex, Texture.class);
        // The region covers the whole 1x1 texture, so the drawable's minimum size is one pixel and
        // it is stretched to fill whatever area a widget gives it.
        Drawable drawable = new TextureRegionDrawable(new TextureRegion(tex));
        // Registering under Drawable.class lets skin.getDrawable(name) return this instance
        // directly.
        skin.add(name, drawable, Drawable.class);
        return drawable;
    }

    // ---------------------------------------------------------------------
    // Colors used only by the styles registered in build.
    // ---------------------------------------------------------------------

    /** Menu row caption text. */
    private static final Color MENU_ROW_TEXT = new Color(0.85f, 0.90f, 0.95f, 1f);

    /** Checked menu row caption text. */
    private static final Color MENU_ROW_HIGHLIGHT_TEXT = new Color(1f, 1f, 0.5f, 1f);

    /** Disabled menu row caption text. */
    private static final Color MENU_ROW_DIM_TEXT = new Color(0.5f, 0.5f, 0.5f, 1f);

    /** Hotbar slot fill at 60% of the ready-slot brightness. */
    private static final Color HOTBAR_SLOT_DIMMED = new Color(PanelMetrics.darken(UiTheme.HOTBAR_SLOT_READY.r, 0.6f),
            PanelMetrics.darken(UiTheme.HOTBAR_SLOT_READY.g, 0.6f),
            PanelMetrics.darken(UiTheme.HOTBAR_SLOT_READY.b, 0.6f), UiTheme.HOTBAR_SLOT_READY.a);

    /** Room-edit rows: normal and checked text. */
    private static final Color ROOM_EDIT_ROW_TEXT = new Color(0.80f, 0.85f, 0.90f, 1f);
    private static final Color ROOM_EDIT_ROW_FOCUS_TEXT = new Color(1f, 1f, 0.5f, 1f);

    /** Room-edit panel text roles. */
    private static final Color ROOM_EDIT_TITLE_TEXT = new Color(1f, 0.9f, 0.7f, 1f);
    private static final Color ROOM_EDIT_SUBTITLE_TEXT = new Color(0.75f, 0.75f, 0.8f, 1f);
    private static final Color ROOM_EDIT_EXITS_TEXT = new Color(0.6f, 0.75f, 0.6f, 1f);
    private static final Color ROOM_EDIT_HINT_TEXT = new Color(0.5f, 0.5f, 0.58f, 1f);
    /** Swatch caption text: slightly translucent white. */
    private static final Color ROOM_EDIT_SWATCH_LABEL_TEXT = new Color(1f, 1f, 1f, 0.9f);

    /**
     * The sky-adjust overlay's two text roles.
     */
    private static final Color SKY_ADJUST_TEXT = new Color(1f, 1f, 1f, 1f);
    private static final Color SKY_ADJUST_HINT_TEXT = new Color(0.8f, 0.85f, 0.95f, 1f);

    /**
     * Compass letter text: the plain letters and the exit variant.
     */
    private static final Color COMPASS_LETTER_TEXT = new Color(0.8f, 0.8f, 0.85f, 1f);
    private static final Color COMPASS_LETTER_EXIT_TEXT = new Color(1f, 0.95f, 0.6f, 1f);

    /** The flat compass strip's cardinals and tick marks. */
    private static final Color FLAT_COMPASS_CARDINAL_TEXT = new Color(1f, 0.92f, 0.7f, 1f);
    private static final Color FLAT_COMPASS_MARK_TEXT = new Color(0.62f, 0.62f, 0.68f, 1f);
}
