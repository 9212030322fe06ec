package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.AppearancePrompt;
import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.ImageAspectRatio;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.SheetLayoutPrompt;
import com.syvofen.gm.common.ai.StylePrompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The art-generation dialog: a pure-logic model of the LibGDX prompt-builder modal. It owns the
 * dialog's open/closed state, the prompt-builder inputs (subject, aspect ratio, the shared
 * {@link MobAppearance} selection), and the derived text blocks the modal preview shows — all computed
 * by composing the wire DTOs' prompt helpers.
 *
 * <p>It is pure data (no {@link UiTheme}, no rendering) so the generate gate, selection cycling, and
 * block composition are JVM-testable. The overlay {@code ArtGenOverlay} builds the scene2d modal from it.
 */
final class ArtGenDialog {

    /** The note shown in the modal: the two scopes the client can't always see. */
    static final String SERVER_SCOPES_NOTE =
            "Operator style override (GM_AI_STYLE_PREFIX) and area art direction are applied by the "
          + "server when configured; this preview uses the defaults when those are unknown on the client.";

    /** What this asset is, so the modal labels the kind and the block composers help the right path. */
    enum Kind { SPRITE, SHEET, ACTIVITY, BASE, OBJECT }

    /**
     * Every mutator and commitSubject check this flag, so while the dialog is closed they do
     * nothing or return null.
     */
    private boolean open;
    String title = "";
    Kind kind = Kind.SPRITE;
    String subject = "";
    int maxLen = 1000;
    boolean allowBlank;

    /** Selected ratio, or null = the "Default (per kind)" row (sends no override). */
    ImageAspectRatio ratio;
    /** True only for kinds that accept a ratio override; hides the ratio row otherwise. */
    boolean ratioEditable;
    MobAppearance appearance;
    String stylePrefix;
    String areaStyle;

    /**
     * Open the modal. Seeds the subject (truncated to {@code maxLen}) and the appearance/ratio selections, and
     * stores whether blank-on-commit is allowed. Blank style prefix / area style are stored as {@code null}.
     */
    void open(String title, Kind kind, String subjectSeed, int maxLen, boolean allowBlank,
              ImageAspectRatio ratio, boolean ratioEditable, MobAppearance appearance,
              String stylePrefix, String areaStyle) {
        open = true;
        this.title = title == null ? "" : title;
        this.kind = kind == null ? Kind.SPRITE : kind;
        // A zero or negative cap becomes 1, so the substring clamps below never get an end index
        // below 1.
        this.maxLen = Math.max(1, maxLen);
        String seed = subjectSeed == null ? "" : subjectSeed;
        // Keeps the first maxLen chars. For example, a 1200-char seed with maxLen 1000 keeps chars
        // 0 to 999.
        subject = seed.length() > this.maxLen ? seed.substring(0, this.maxLen) : seed;
        this.allowBlank = allowBlank;
        this.ratio = ratio;
        this.ratioEditable = ratioEditable;
        this.appearance = appearance;
        // A blank value is stored as null, and any other value is stored trimmed. The style
        // composers therefore see either unset or real text, never whitespace.
        this.stylePrefix = blankToNull(stylePrefix);
        this.areaStyle = blankToNull(areaStyle);
    }

    boolean isOpen() {
        return open;
    }

    /** Mirror the widget's subject text into the model at use-time, clamped to {@code maxLen}. */
    void setSubject(String value) {
        if (!open) {
            return;
        }
        String next = value == null ? "" : value;
        subject = next.length() > maxLen ? next.substring(0, maxLen) : next;
    }

    /**
     * Cycle the ratio through {@code null} (default) then each {@link ImageAspectRatio} and around.
     * No-op when the kind has no ratio row (non-editable).
     */
    void cycleRatio(int delta) {
        // A delta of 0 is an early return. The ratio only changes for a non-zero step.
        if (!open || !ratioEditable || delta == 0) {
            return;
        }
        ImageAspectRatio[] values = ImageAspectRatio.values();
        // index 0 = null (default); index i + 1 = values[i]. Wrap into [0, values.length].
        int idx = ratio == null ? 0 : ratio.ordinal() + 1;
        int n = values.length + 1;
        // floorMod keeps negative steps in range, where % would not. For example, with 3 ratios n
        // is 4: from null, -1 gives 3, which is values[2], and from values[2], +1 gives 4 mod 4 =
        // 0, which is null.
        idx = Math.floorMod(idx + delta, n);
        ratio = idx == 0 ? null : values[idx - 1];
    }

    void cancel() {
        open = false;
    }

    /**
     * Resolve a gesture into the trimmed result: the trimmed subject on a valid (non-blank or
     * blank-allowed) Generate, or {@code null} when closed or on a blank subject with blank disallowed.
     * Does not close the modal.
     */
    String commitSubject() {
        if (!open) {
            return null;
        }
        // Trimming happens only here. The stored subject keeps its whitespace, so the counter and
        // the maxLen clamp count the untrimmed text.
        String trimmed = subject == null ? "" : subject.trim();
        // When blank is allowed this returns "" rather than null. The caller can then tell a blank
        // commit from a rejected one.
        if (trimmed.isEmpty() && !allowBlank) {
            return null; // stay open; operator can type a description then re-gesture
        }
        return trimmed;
    }

    /** Close without committing. */
    void close() {
        open = false;
    }

    /** {@code "87 / 1000"}, kept in sync as the operator types. */
    String subjectCounter() {
        // Counts chars in the same units as the maxLen clamp, so the counter never shows more than
        // maxLen.
        int n = subject == null ? 0 : subject.length();
        return n + " / " + maxLen;
    }

    String kindLabel() {
        // This switch expression has no default. Adding a Kind constant fails to compile until it
        // is handled here, in layoutClause and in assembledPrompt.
        return switch (kind) {
            case SHEET -> "Sprite sheet (4x2 combat poses)";
            case ACTIVITY -> "Activity sheet (2x2 life poses)";
            case BASE -> "Base sheet (3x2 directional reference)";
            case OBJECT -> "Object / item sprite";
            case SPRITE -> "Single sprite";
        };
    }

    /** Live selected-ratio row label: {@code "Default (per kind)"}, or the ratio's wire value and description. */
    String ratioLabel() {
        if (ratio == null) {
            return AspectRatioPicker.DEFAULT_LABEL;
        }
        return ratio.wire() + " \u2014 " + ratio.shortDesc();
    }

    /** The ratio actually sent: {@code null} for the default row, otherwise the selected wire value. */
    String ratioWire() {
        return ratio == null ? null : ratio.wire();
    }

    /** The resolved appearance selection, one line per facet, for the modal preview. */
    List<String> appearanceLines() {
        List<String> lines = new ArrayList<>();
        // A null or empty appearance gives a single placeholder line instead of the seven facet
        // lines.
        if (appearance == null || appearance.isEmpty()) {
            lines.add("Appearance: (none / server may infer)");
            return lines;
        }
        lines.add("Body plan: " + enumOrUnstated(appearance.bodyPlan));
        lines.add("Material: " + enumOrUnstated(appearance.material));
        lines.add("Size: " + enumOrUnstated(appearance.size));
        lines.add("Features: " + namesOf(appearance.features));
        lines.add("Effects: " + namesOf(appearance.effects));
        lines.add("Palette: " + textOrNone(appearance.palette));
        lines.add("Texture: " + textOrNone(appearance.texture));
        return lines;
    }

    /** The resolved style clause: the appearance's positive composition plus style prefix and area style. */
    String styleClause() {
        AppearancePrompt.Composed composed = composeAppearance();
        // OBJECT composes through the object composer (see composeAppearance), so the style clause
        // differs by kind even with the same appearance.
        return StylePrompt.composeStyle(composed.positive(), stylePrefix, areaStyle);
    }

    /**
     * The layout contract composed into the prompt for this kind — the grid text a sheet-capable asset
     * gets, or the empty string for a single sprite or object.
     */
    String layoutClause() {
        // With no appearance the plan is null, and it is still passed to the sheet layout helpers.
        BodyPlan plan = appearance == null ? null : appearance.bodyPlan;
        return switch (kind) {
            case SHEET -> SheetLayoutPrompt.sheetLayout(plan);
            // The activity layout is inline text and ignores the body plan. Its 4-cell, 2x2 grid
            // matches the kindLabel text for ACTIVITY.
            case ACTIVITY -> "Render this subject as an activity sprite sheet of exactly 4 cells in a 2-column, 2-row grid, filled in row-major order (left to right, then top to bottom, never clockwise). Top row left to right: the character lying down asleep, eyes closed; the character seated on the ground or a stool. Bottom row left to right: the character mid-task doing everyday work such as hammering, tending or scrubbing; the character raising a mug to drink. Every pose is shown from the front, facing the viewer. The identical character appears in every cell \u2014 same armour, colours and proportions. Each cell fully contains one pose with a margin; no pose bleeds across a cell boundary; flat #FF00FF fills the space between and around cells.";
            case BASE -> SheetLayoutPrompt.baseSheetLayout(plan);
            case SPRITE, OBJECT -> "";
        };
    }

    /** The negative composition the generator passes alongside the style clause, plus the chroma-key note. */
    String negativeClause() {
        AppearancePrompt.Composed composed = composeAppearance();
        String neg = composed.negative();
        if (kind != Kind.SPRITE && kind != Kind.SHEET && kind != Kind.ACTIVITY && kind != Kind.BASE && kind != Kind.OBJECT) {
            return neg;
        }
        // This chroma-key sentence is also appended at the end of assembledPrompt. Keep both
        // copies identical so the preview blocks agree.
        return neg + " If transparency is unavailable, fill the entire background with flat solid magenta (RGB 255,0,255, hex #FF00FF), every non-subject pixel that exact colour, no gradient or shadow on it. The subject itself must be rendered in full natural colour; do NOT use magenta or hot pink anywhere on the subject \u2014 reserve #FF00FF exclusively for the background that will be removed.";
    }

    /**
     * The assembled final prompt sent to Grok — style ⊕ operator subject, wrapped for this kind
     * ({@link StylePrompt#wrap} / {@code wrapSheet} / {@code wrapActivitySheet} / {@code wrapBaseSheet} for
     * sprite-kind paths, {@code wrapObject} for an OBJECT), followed by the chroma-key note.
     */
    String assembledPrompt() {
        // Trimmed the same way as commitSubject, so the preview matches what a commit returns.
        String text = subject == null ? "" : subject.trim();
        String prompt = switch (kind) {
            case SHEET -> StylePrompt.wrapSheet(text, stylePrefix, appearance, areaStyle);
            case ACTIVITY -> StylePrompt.wrapActivitySheet(text, stylePrefix, appearance, areaStyle);
            case BASE -> StylePrompt.wrapBaseSheet(text, stylePrefix, appearance, areaStyle);
            case OBJECT -> StylePrompt.wrapObject(text, stylePrefix, appearance, areaStyle);
            case SPRITE -> StylePrompt.wrap(text, stylePrefix, appearance, areaStyle);
        };
        return prompt + " If transparency is unavailable, fill the entire background with flat solid magenta (RGB 255,0,255, hex #FF00FF), every non-subject pixel that exact colour, no gradient or shadow on it. The subject itself must be rendered in full natural colour; do NOT use magenta or hot pink anywhere on the subject \u2014 reserve #FF00FF exclusively for the background that will be removed.";
    }

    /** The note explaining the two server-known scopes. */
    String serverScopesNote() {
        return SERVER_SCOPES_NOTE;
    }

    private AppearancePrompt.Composed composeAppearance() {
        // Only OBJECT uses the object composer. Every other kind goes through compose.
        return kind == Kind.OBJECT ? AppearancePrompt.composeObject(appearance) : AppearancePrompt.compose(appearance);
    }

    private static String blankToNull(String s) {
        return s != null && !s.isBlank() ? s.trim() : null;
    }

    private static String enumOrUnstated(Enum<?> value) {
        return value == null ? "(unstated)" : value.name();
    }

    private static String textOrNone(String value) {
        return value == null || value.isBlank() ? "(none)" : value;
    }

    private static String namesOf(Set<? extends Enum<?>> set) {
        if (set == null || set.isEmpty()) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder();
        for (Enum<?> e : set) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Locale.ROOT keeps the lowercase names independent of the default locale. Names
            // appear in the set's iteration order, joined by ", ".
            sb.append(e.name().toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
