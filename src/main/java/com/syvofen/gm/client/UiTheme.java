package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;

/**
 * Resolution-adaptive UI metrics and palette for the HUD.
 * <p>A single {@link #scale}, derived from the screen height relative to
 * {@link #BASE_HEIGHT} and clamped to [{@link #MIN_SCALE}, {@link #MAX_SCALE}],
 * multiplies every base size primitive. The font size also tracks {@link #scale}
 * (see {@link #fontPx()}). {@link #setScaleOverride(float)} swaps in a fixed scale
 * factor so every scaled getter returns that factor times its base value.</p>
 */
public final class UiTheme {
    /** Reference vertical resolution the 1.0 scale corresponds to. */
    public static final float BASE_HEIGHT = 768f;
    /**
     * Bounds applied by clamp() to both the auto and the override scale. At auto-scale, any height
     * up to 576 px (768 × 0.75) yields 0.75, and any height from 2304 px (768 × 3) up yields 3.0.
     */
    public static final float MIN_SCALE = 0.75f;
    public static final float MAX_SCALE = 3.0f;

    // ---- Palette: sidebar chrome -----------------------------------------
    /** Sidebar outer backdrop. */
    public static final Color SIDEBAR_BACKDROP = new Color(0.10f, 0.10f, 0.13f, 1f);
    /** Hairline border on HUD panels. */
    public static final Color PANEL_BORDER = new Color(0.30f, 0.30f, 0.38f, 1f);
    /** Darker band under a panel title. */
    public static final Color PANEL_TITLE_BAND = new Color(0f, 0f, 0f, 0.28f);
    /** Translucent black scrim. */
    public static final Color PANEL_SCRIM = new Color(0f, 0f, 0f, 0.45f);
    /** Room-edit panel backdrop. */
    public static final Color ROOM_EDIT_PANEL_BG = new Color(0.06f, 0.06f, 0.10f, 0.94f);
    /** Login panel backdrop. */
    public static final Color LOGIN_PANEL_BG = new Color(0.08f, 0.08f, 0.12f, 0.96f);

    // ---- Palette: viewport overlays --------------------------------------
    /** Menu overlay scrim. */
    public static final Color OVERLAY_SCRIM_MENU = new Color(0f, 0f, 0f, 0.78f);
    /** Hovered menu row fill. */
    public static final Color MENU_ROW_HOVER = new Color(0.18f, 0.32f, 0.52f, 0.88f);
    /** Lighter scrim used while adjusting the sky. */
    public static final Color OVERLAY_SCRIM_SKY_ADJUST = new Color(0.03f, 0.05f, 0.09f, 0.38f);

    // ---- Palette: sidebar controls -----------------------------------------
    /** Primary action-button fill. */
    public static final Color BUTTON_OK = new Color(0.16f, 0.42f, 0.30f, 0.85f);
    /** Hover state of the primary action-button fill. */
    public static final Color BUTTON_OK_HOVER = new Color(0.24f, 0.60f, 0.42f, 0.95f);
    /** Inactive chat chip fill. */
    public static final Color CHAT_CHIP_OFF = new Color(0.16f, 0.16f, 0.20f, 0.70f);
    /** Chat chip text. */
    public static final Color CHAT_CHIP_TEXT = new Color(0.92f, 0.93f, 0.96f, 1f);

    // ---- Palette: vitals bars ---------------------------------------------
    /** Dark track behind every vitals bar fill. */
    public static final Color BAR_TRACK = new Color(0.07f, 0.07f, 0.09f, 1f);
    /** Bar label text. */
    public static final Color BAR_LABEL_TEXT = new Color(0.96f, 0.97f, 1.0f, 1f);
    // ---- Palette: HUD bar / notice row tints -------------------------------
    public static final Color HP_NORMAL = new Color(0.85f, 0.22f, 0.20f, 1f);
    /**
     * Color is mutable and these constants are shared. final fixes only the reference, so changing
     * the components of one (for example with set or mul) changes it for every user. Copy before
     * modifying.
     */
    public static final Color HP_LOW_FLASH_ON = new Color(1.0f, 0.30f, 0.28f, 1f);
    public static final Color HP_LOW_FLASH_OFF = new Color(0.45f, 0.12f, 0.12f, 1f);
    public static final Color MANA_NORMAL = new Color(0.34f, 0.55f, 0.95f, 1f);
    public static final Color MANA_LOW = new Color(0.20f, 0.32f, 0.55f, 1f);
    public static final Color STAMINA_NORMAL = new Color(0.28f, 0.74f, 0.34f, 1f);
    public static final Color STAMINA_LOW = new Color(0.18f, 0.45f, 0.22f, 1f);
    public static final Color TARGET_NORMAL = new Color(0.85f, 0.40f, 0.30f, 1f);
    public static final Color TARGET_LOW = new Color(0.95f, 0.22f, 0.18f, 1f);
    public static final Color XP_NORMAL = new Color(0.85f, 0.68f, 0.20f, 1f);
    /** Hunger bar fill normally. */
    public static final Color HUNGER_NORMAL = new Color(0.72f, 0.55f, 0.30f, 1f);
    /** Hunger bar fill in its warning state. */
    public static final Color HUNGER_LOW = new Color(0.85f, 0.35f, 0.15f, 1f);
    /** Thirst bar fill normally. */
    public static final Color THIRST_NORMAL = new Color(0.30f, 0.62f, 0.68f, 1f);
    /** Thirst bar fill in its warning state. */
    public static final Color THIRST_LOW = new Color(0.85f, 0.35f, 0.15f, 1f);
    /** Fullness bar fill normally. */
    public static final Color FULLNESS_NORMAL = new Color(0.55f, 0.50f, 0.35f, 1f);
    /** Fullness bar fill when full. */
    public static final Color FULLNESS_FULL = new Color(0.85f, 0.35f, 0.15f, 1f);
    /** Level-up accent. */
    public static final Color LEVEL_UP_GOLD = new Color(1.0f, 0.85f, 0.25f, 1f);

    // ---- Palette: effect chips --------------------------------------------
    public static final Color EFFECT_BENEFICIAL = new Color(0.22f, 0.60f, 0.34f, 0.85f);
    /**
     * Same 0.85 alpha as EFFECT_BENEFICIAL. VitalsHudPanel tints a white drawable with one of the
     * two, and both fills carry EFFECT_CHIP_TEXT.
     */
    public static final Color EFFECT_HARMFUL = new Color(0.70f, 0.20f, 0.20f, 0.85f);
    /** Chip text (same on both fills). */
    public static final Color EFFECT_CHIP_TEXT = new Color(0.96f, 0.97f, 1.0f, 1f);

    // ---- Palette: text ---------------------------------------------------
    /** Title text. */
    public static final Color TITLE_TEXT = new Color(1.0f, 0.95f, 0.80f, 1f);
    /** Body text. */
    public static final Color BODY_TEXT = new Color(0.85f, 0.85f, 0.90f, 1f);

    /** Exits line text. */
    public static final Color EXITS_TEXT = new Color(0.70f, 0.85f, 0.70f, 1f);
    /** Hint text. */
    public static final Color HINT_TEXT = new Color(0.55f, 0.60f, 0.65f, 1f);
    /** Notice text. */
    public static final Color NOTICE_TEXT = new Color(0.70f, 0.80f, 0.70f, 1f);
    /** Warning text. */
    public static final Color WARNING_TEXT = new Color(0.95f, 0.72f, 0.30f, 1f);

    // ---- Palette: quick-ability hotbar ------------------------------------
    /** Ready slot fill. */
    public static final Color HOTBAR_SLOT_READY = new Color(0.22f, 0.42f, 0.58f, 0.92f);
    /** Ability cast flash. */
    public static final Color ABILITY_CAST = new Color(0.35f, 0.85f, 0.75f, 1f);

    // ---- Palette: combat arcs ---------------------------------------------
    /** Rear-arc marker. */
    public static final Color COMBAT_ARC_REAR = new Color(0.95f, 0.10f, 0.20f, 1f);
    /** Flank-arc marker. */
    public static final Color COMBAT_ARC_FLANK = new Color(1.00f, 0.55f, 0.10f, 1f);

    // ---- Palette: quest indicators ----------------------------------------
    public static final Color QUEST_READY_TEXT = new Color(1.0f, 0.85f, 0.30f, 1f);
    /**
     * Same RGBA as QUEST_READY_TEXT, but a separate instance, so changing one leaves the other as
     * it is.
     */
    public static final Color QUEST_AVAILABLE = new Color(1.0f, 0.85f, 0.30f, 1f);

    // ---- Palette: edge dock tags / config mode ---------------------------
    public static final Color EDGE_DOCK_TAG_FILL = new Color(0.18f, 0.22f, 0.32f, 0.92f);
    public static final Color EDGE_DOCK_TAG_REVEALED = new Color(0.28f, 0.42f, 0.62f, 0.95f);
    public static final Color EDGE_DOCK_TAG_TEXT = new Color(0.92f, 0.94f, 1.0f, 1f);
    public static final Color EDGE_DOCK_TAG_BORDER = new Color(0.55f, 0.65f, 0.85f, 0.95f);
    /**
     * Config fills are low-alpha (0.12–0.18), while the outline colors below are opaque.
     */
    public static final Color CONFIG_FILL_LOCKED = new Color(0.50f, 0.18f, 0.18f, 0.18f);
    public static final Color CONFIG_FILL_HIDDEN = new Color(0.30f, 0.30f, 0.30f, 0.12f);
    public static final Color CONFIG_FILL_NORMAL = new Color(0.25f, 0.55f, 0.85f, 0.18f);
    public static final Color CONFIG_RESIZE_HANDLE = new Color(0.95f, 0.85f, 0.30f, 0.85f);
    public static final Color CONFIG_OUTLINE_HOVER = new Color(1.00f, 0.95f, 0.40f, 1f);
    public static final Color CONFIG_OUTLINE_LOCKED = new Color(0.90f, 0.35f, 0.35f, 1f);
    public static final Color CONFIG_OUTLINE_NORMAL = new Color(0.50f, 0.75f, 0.95f, 1f);
    public static final Color CONFIG_TITLE_TEXT = new Color(1.00f, 0.95f, 0.70f, 1f);

    // ---- Palette: overworld billboard runtime tints ------------------------
    /** Ghost sprite tint. */
    public static final Color GHOST_TINT = new Color(0.80f, 0.85f, 1.0f, 0.40f);
    /** Mouse-hover brighten factors. */
    public static final Color HOVER_TINT = new Color(1.50f, 1.30f, 0.60f, 1f);
    /** Red tint while fighting. */
    public static final Color FIGHTING_TINT = new Color(1.60f, 0.55f, 0.50f, 1f);

    // ---- Palette: overworld nameplate text --------------------------------
    public static final Color NAMEPLATE_WARM = new Color(1.00f, 1f, 0.85f, 1f);
    public static final Color NAMEPLATE_COOL = new Color(0.40f, 0.90f, 1.00f, 1f);
    public static final Color NAMEPLATE_HOVER = new Color(1.00f, 0.85f, 0.20f, 1f);

    // ---- Palette: map art ---------------------------------------------------
    /** Facing marker. */
    public static final Color MAP_FACING_MARKER = new Color(1.00f, 0.85f, 0.20f, 1f);
    /** Checkerboard light square. */
    public static final Color CHECKER_LIGHT = new Color(0.24f, 0.24f, 0.27f, 1f);
    /** Checkerboard dark square. */
    public static final Color CHECKER_DARK = new Color(0.17f, 0.17f, 0.19f, 1f);

    // ---- Base (scale 1.0) size primitives ----------------------------
    public static final float BASE_PAD = 8f;
    public static final float BASE_PAD_LARGE = 16f;
    public static final float BASE_BAR_H = 14f;
    /**
     * Half of BASE_BAR_H (7 vs 14), so the two keep that ratio at every scale.
     */
    public static final float BASE_XP_BAR_H = 7f;
    /** One line of text in the chat panel. */
    public static final float BASE_CHAT_LINE_H = 18f;
    /** A chat chip. */
    public static final float BASE_CHAT_CHIP_H = 18f;
    /**
     * Equal to BASE_VIEWPORT_MIN_W, so at any one scale the panel width and the minimum viewport
     * width match (320 × 1.5 = 480 each).
     */
    public static final float BASE_PANEL_W = 320f;
    public static final float BASE_COMPASS_H = 120f;
    public static final float BASE_VITALS_H = 150f;
    public static final float BASE_CONTROLS_H = 70f;
    public static final float BASE_CHAT_H = 180f;
    public static final float BASE_DESC_H = 132f;
    public static final float BASE_ROOM_NAME_BAND = 44f;
    public static final float BASE_FLAT_COMPASS_H = 34f;
    public static final float BASE_BANNER_GAP = 8f;
    public static final float BASE_HOTBAR_H = 64f;
    public static final float BASE_HOTBAR_SLOT_W = 64f;
    public static final float BASE_VIEWPORT_MIN_W = 320f;
    // ---- Base (scale 1.0) offsets / gaps / insets ---------------------------
    public static final float BASE_TIGHT_GAP = 4f;
    public static final float BASE_SMALL_GAP = 6f;
    /** Drop from the top of the room-name band to its room-name baseline. */
    public static final float BASE_ROOM_NAME_BASELINE_GAP = 14f;
    /** Spacing for the exits line. */
    public static final float BASE_EXITS_LINE_GAP = 18f;
    /** Vertical space reserved for the chat input band. */
    public static final float BASE_CHAT_INPUT_BAND_H = 54f;
    /** HUD handle size. */
    public static final float BASE_HUD_HANDLE = 18f;
    /** Compass radius cap. */
    public static final float BASE_COMPASS_RADIUS_CAP = 44f;

    /** Fixed scale factor; 0 means no override (auto-scale). */
    private static float scaleOverride = 0f;

    /**
     * Multiplier for every instance getter. It is not clamped here. forScreen() yields a value in
     * [MIN_SCALE, MAX_SCALE], but a value passed to the constructor directly is used as given.
     */
    public final float scale;

    public UiTheme(float scale) {
        this.scale = scale;
    }

    /**
     * When {@code override_scale} > 0, every scaled getter uses that (clamped) scale
     * factor instead of one derived from the screen height. Pass 0 to disable the
     * override and restore auto-scale.
     */
    public static void setScaleOverride(float override_scale) {
        // Stored unclamped and read on every scaleFor() call. Any value <= 0, not only 0, acts as
        // auto-scale. The field is static, so it affects every UiTheme built afterwards, while
        // existing instances keep the scale they were built with.
        scaleOverride = override_scale;
    }

    /** Scale for a screen of the given pixel height, clamped to a sane range. */
    public static float scaleFor(float screenHeight) {
        // The override wins even when the screen height is non-positive.
        if (scaleOverride > 0f) {
            return clamp(scaleOverride);
        }
        // A non-positive height returns 1.0 rather than the clamped MIN_SCALE.
        if (screenHeight <= 0f) return 1f;
        // For example, 1080 / 768 = 1.40625 and 1440 / 768 = 1.875, while 480 / 768 = 0.625 is
        // raised to 0.75.
        return clamp(screenHeight / BASE_HEIGHT);
    }

    private static float clamp(float s) {
        if (s < MIN_SCALE) return MIN_SCALE;
        if (s > MAX_SCALE) return MAX_SCALE;
        return s;
    }

    /** Build the metrics for the current {@code screenHeight}, honoring the override. */
    public static UiTheme forScreen(float screenHeight) {
        return new UiTheme(scaleFor(screenHeight));
    }

    /**
     * Font pixel size that tracks {@link #scaleFor(float)} for the given screen
     * height, clamped by the same MIN_SCALE / MAX_SCALE as the rest of the theme.
     */
    public static int fontPx(float basePx, float screenHeight) {
        // Rounded half up: a 16 px base at 1080 px height is 16 × 1.40625 = 22.5, which becomes
        // 23.
        return Math.round(basePx * scaleFor(screenHeight));
    }

    /**
     * Instance getters return unrounded floats (base × scale). Only the font-size getters round to
     * whole pixels.
     */
    public float pad() {
        return BASE_PAD * scale;
    }

    public float padLarge() {
        return BASE_PAD_LARGE * scale;
    }

    public float barH() {
        return BASE_BAR_H * scale;
    }

    /** Vertical advance for the next bar row (bar + gap). */
    public float barRow() {
        // At scale 1.0 this is 14 + 8 = 22 px, and at 1.5 it is 33 px.
        return barH() + pad();
    }

    public float xpBarH() {
        return BASE_XP_BAR_H * scale;
    }

    public float chatLineH() {
        return BASE_CHAT_LINE_H * scale;
    }

    public float chatChipH() {
        return BASE_CHAT_CHIP_H * scale;
    }

    public float panelW() {
        return BASE_PANEL_W * scale;
    }

    public float compassH() {
        return BASE_COMPASS_H * scale;
    }

    public float vitalsH() {
        return BASE_VITALS_H * scale;
    }

    public float controlsH() {
        return BASE_CONTROLS_H * scale;
    }

    public float chatH() {
        return BASE_CHAT_H * scale;
    }

    public float descH() {
        return BASE_DESC_H * scale;
    }

    public float roomNameBand() {
        return BASE_ROOM_NAME_BAND * scale;
    }

    public float flatCompassH() {
        return BASE_FLAT_COMPASS_H * scale;
    }

    public float bannerGap() {
        return BASE_BANNER_GAP * scale;
    }

    public float hotbarH() {
        return BASE_HOTBAR_H * scale;
    }

    /** Default hotbar slot width. */
    public float hotbarSlotW() {
        return BASE_HOTBAR_SLOT_W * scale;
    }

    /** Smallest viewport width. */
    public float viewportMinW() {
        return BASE_VIEWPORT_MIN_W * scale;
    }

    public float tightGap() {
        return BASE_TIGHT_GAP * scale;
    }

    public float smallGap() {
        return BASE_SMALL_GAP * scale;
    }

    /** Drop from the top of the room-name band to its room-name baseline. */
    public float roomNameBaselineGap() {
        return BASE_ROOM_NAME_BASELINE_GAP * scale;
    }

    /** Spacing for the exits line. */
    public float exitsLineGap() {
        return BASE_EXITS_LINE_GAP * scale;
    }

    /** The chat's reserved input band. */
    public float chatInputBandH() {
        return BASE_CHAT_INPUT_BAND_H * scale;
    }

    /** HUD handle size. */
    public float hudHandle() {
        return BASE_HUD_HANDLE * scale;
    }

    /** Compass radius cap. */
    public float compassRadiusCap() {
        return BASE_COMPASS_RADIUS_CAP * scale;
    }

    // ---- Font pixel size, tracks {@link #scale} --------------
    /** Base font pixel size at scale 1.0. */
    public static final float BASE_FONT_PX = 16f;
    /** Base title-font pixel size at scale 1.0. */
    public static final float BASE_TITLE_FONT_PX = 26f;

    /**
     * Uses the same rounding as the static fontPx(float, float), so at scale 1.40625 this gives
     * 23.
     */
    public int fontPx() {
        return Math.round(BASE_FONT_PX * scale);
    }

    /**
     * At scale 1.40625: 26 × 1.40625 = 36.5625, which becomes 37.
     */
    public int titleFontPx() {
        return Math.round(BASE_TITLE_FONT_PX * scale);
    }
}
