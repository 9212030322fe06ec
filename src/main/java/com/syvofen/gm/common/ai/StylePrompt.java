package com.syvofen.gm.common.ai;

/**
 * The house pixel-art <em>style preset</em> for every generated image — mob sprites, room
 * skyboxes, room decorations and item sprites share it so the world has one coherent look. It
 * is pure text composition (no API calls, no IO): it wraps author-supplied text in the house
 * baseline, layout grammar and negative guards at generation time.
 */
public final class StylePrompt {

	/**
	 * Holder for constants and static composers only, so it is never instantiated.
	 */
	private StylePrompt() {}

	/**
	 * The house art-direction baseline for a single subject: crisp high-resolution pixel art on a
	 * plain transparent background, framed in full with a margin, and — for creatures, characters
	 * and humanoids — drawn as a full-length upright figure facing the viewer.
	 */
	public static final String STYLE_PROMPT =
		"high-resolution pixel art, crisp clean edges, cohesive but multi-hued palette, consistent top-down-friendly lighting, single centred subject on a plain transparent background, fantasy MUD aesthetic. Show the complete subject in full, from its very top to its very bottom, entirely within the frame with a little margin on every side and nothing cropped by an edge. If the subject is a creature, character or humanoid, draw the entire body head to toe — head, torso, arms, legs and feet all visible — standing upright and facing the viewer, feet resting at the bottom of the image, as a full-length figure. NOT low-res Atari-style, NOT blurry, NOT photographic.";

	/**
	 * The object (item sprite) art-direction baseline — same crisp pixel-art family as
	 * {@link #STYLE_PROMPT} but an <em>inanimate object</em>, not a creature: no people, no
	 * characters, no hands holding or wielding it. It drops the full-length humanoid directive of
	 * {@link #STYLE_PROMPT}, which would otherwise make the generator draw a person with the item.
	 */
	public static final String OBJECT_STYLE_PROMPT =
		"high-resolution pixel art, crisp clean edges, cohesive but multi-hued palette, consistent top-down-friendly lighting, single centred subject on a plain transparent background, fantasy MUD aesthetic. Show the complete subject in full, from its very top to its very bottom, entirely within the frame with a little margin on every side and nothing cropped by an edge. The subject is a single inanimate object or item, not a creature or character — render the item alone, centred, with no people, no characters and no hands holding or wielding it. NOT low-res Atari-style, NOT blurry, NOT photographic.";

	/**
	 * The skybox (room-environment backdrop) art-direction baseline — a scene that fills the
	 * <b>entire, opaque</b> frame behind a room as one seamless, horizontally wrappable panorama.
	 * Deliberately different from the subject baseline: no centred subject, no transparent
	 * background and no magenta.
	 */
	public static final String SKYBOX_STYLE_PROMPT =
		"high-resolution pixel art, crisp clean edges, cohesive limited palette, fantasy MUD aesthetic, a full-bleed background scene that fills the entire frame edge to edge — horizon, sky and atmosphere — with no centred subject, no border, and an opaque background (never transparent, never magenta). Compose it as a single seamless 360° panorama: one continuous wide vista, not a grid or a set of panels, whose left and right edges continue into each other so it can be wrapped horizontally with no visible join. NOT low-res Atari-style, NOT blurry, NOT photographic.";

	/**
	 * What every generation avoids. The avoidances are folded into the prompt text itself. The
	 * portrait/bust/headshot/close-up/half-body phrases back up the full-length framing that
	 * {@link #STYLE_PROMPT} asks for.
	 */
	public static final String NEGATIVE_PROMPT =
		"no text, no watermark, no signature, no real-world brands or logos, no photorealism, no gore, no nudity, "
			+ "no modern/sci-fi objects, no portrait, no bust, no headshot, no close-up, no half-body or waist-up framing, "
			+ "nothing cut off by the edge of the image.";

	/**
	 * {@link #NEGATIVE_PROMPT} partner for the object (item sprite) flavour, used by
	 * {@link #wrapObject}: the shared guards plus a ban on people, humanoids, characters and faces.
	 */
	public static final String OBJECT_NEGATIVE_PROMPT =
		NEGATIVE_PROMPT
			+ " No people, no humanoids, no characters, no faces.";

	/**
	 * The 8-cell sprite-sheet <b>layout grammar</b> — the cell poses, the row-major order and the
	 * no-bleed rule, folded into the prompt as plain text by {@code wrapSheet}.
	 */
	public static final String SHEET_LAYOUT_PROMPT =
		"Render this subject as a sprite sheet of exactly 8 cells in a 4-column, 2-row grid, "
		+ "filled in row-major order (left to right, then top to bottom, never clockwise). "
		+ "Top row left to right: the character standing facing the viewer; standing in side view facing right; "
		+ "standing seen from behind; attacking. Bottom row left to right: flinching from being hit; blocking "
		+ "with a raised guard; lying dead on the ground; walking in side view facing right, mid-stride "
		+ "in a walk cycle. The identical character appears in every cell — same armour, colours and proportions. "
		+ "Each cell fully contains one pose with a margin; no pose bleeds across a cell boundary; flat #FF00FF "
		+ "fills the space between and around cells.";

	/**
	 * The 4-cell <b>activity-sheet layout grammar</b> — sleeping, sitting, working and drinking,
	 * every pose shown from the front. Same row-major order and no-bleed rule as
	 * {@link #SHEET_LAYOUT_PROMPT}.
	 */
	public static final String ACTIVITY_LAYOUT_PROMPT =
		"Render this subject as an activity sprite sheet of exactly 4 cells in a 2-column, 2-row grid, "
		+ "filled in row-major order (left to right, then top to bottom, never clockwise). "
		+ "Top row left to right: the character lying down asleep, eyes closed; the character seated on the ground or a stool. "
		+ "Bottom row left to right: the character mid-task doing everyday work such as hammering, tending or scrubbing; "
		+ "the character raising a mug to drink. Every pose is shown from the front, facing the viewer. "
		+ "The identical character appears in every cell — same armour, colours and proportions. "
		+ "Each cell fully contains one pose with a margin; no pose bleeds across a cell boundary; flat #FF00FF "
		+ "fills the space between and around cells.";

	/**
	 * The 6-cell <b>base reference-sheet layout grammar</b>: five cells carry a clockwise
	 * 45-degree-step turntable (0/45/90/135/180) of the same character and the sixth is left
	 * empty. Same row-major order and no-bleed rule as the other layouts.
	 */
	public static final String BASE_SHEET_LAYOUT_PROMPT =
		"Render this subject as a base reference sheet of exactly 6 cells in a 3-column, 2-row grid, "
			+ "filled in row-major order (left to right, then top to bottom, never clockwise). "
			+ "The five drawn cells are a turntable: the character rotating clockwise in 45 degree steps — "
			+ "0, 45, 90, 135 and 180 degrees — one distinct angle per cell; all five drawn cells show the "
			+ "identical character at five different rotations, each cell clearly distinguishable from the "
			+ "other four, and no two cells repeat the same angle. "
			+ "Top row left to right: the character standing facing the viewer head-on, front view, 0 degrees; "
			+ "the character at a three-quarter front angle, rotated exactly 45 degrees to its right from the "
			+ "front view, so both the front and the right side are visible; the character in full profile, "
			+ "side view, facing right, 90 degrees. "
			+ "Bottom row left to right: the character at a three-quarter back angle, rotated exactly 135 "
			+ "degrees to its right from the front view, so both its right side and its back are visible; the "
			+ "character seen directly from behind, back view, 180 degrees; leave this sixth and final cell "
			+ "completely empty, flat #FF00FF, with no pose drawn in it at all. "
			+ "The identical character appears in every one of the five drawn cells — same armour, colours "
			+ "and proportions. Each drawn cell fully contains one pose with a margin; no pose bleeds across a "
			+ "cell boundary; flat #FF00FF fills the space between and around cells and the entire empty sixth cell.";

	/**
	 * The fallback-background hint: when the renderer cannot produce transparency it fills the
	 * background with flat magenta and keeps magenta off the subject, so the backdrop can be
	 * removed cleanly. Folded into the pose prompt by {@link #wrapPose}.
	 */
	public static final String CHROMA_BACKGROUND_HINT =
		" If transparency is unavailable, fill the entire background with flat solid magenta (RGB 255,0,255, hex #FF00FF),"
			+ " every non-subject pixel that exact colour, no gradient or shadow on it."
			+ " The subject itself must be rendered in full natural colour;"
			+ " do NOT use magenta or hot pink anywhere on the subject —"
			+ " reserve #FF00FF exclusively for the background that will be removed.";

	/** The lead-in placed before an area's art direction by {@link #composeStyle}. */
	public static final String AREA_STYLE_LEAD = "Art direction for this area: ";

	/**
	 * The <b>shared composer</b>: the {@code basePrompt} (or the guild's {@code stylePrefix}
	 * override when non-blank), then — only when an area art direction ({@code areaStyle}) is
	 * set — {@link #AREA_STYLE_LEAD} and that text, trimmed and closed with a full stop if it has
	 * no terminal punctuation. When {@code areaStyle} is null or blank the result is
	 * {@code basePrompt} / {@code stylePrefix} unchanged.
	 */
	public static String composeStyle(String basePrompt, String stylePrefix, String areaStyle) {
		// A non-blank stylePrefix replaces the base prompt entirely rather than being prepended.
		// In the appearance overloads this also discards the appearance's positive text.
		// Whitespace-only counts as absent.
		var style = (stylePrefix != null && !stylePrefix.isBlank()) ? stylePrefix : basePrompt;
		// Without an area direction the chosen style is returned as is, with no lead-in and no
		// trailing space.
		if (areaStyle == null || areaStyle.isBlank()) return style;
		// The area text is trimmed before the punctuation check, so "misty moors.  " is still seen
		// as ending in a full stop.
		var area = areaStyle.trim();
		// Only ".", "!" and "?" count as terminal. "misty moors" becomes "misty moors.", "Grim!"
		// stays, and a text ending in ":" gets ":." appended.
		if (!area.endsWith(".") && !area.endsWith("!") && !area.endsWith("?")) area = area + ".";
		// Example: a style "S" and area "misty moors" give "S Art direction for this area: misty
		// moors.".
		return style + " " + AREA_STYLE_LEAD + area;
	}

	/**
	 * A room skybox prompt: the scene description wrapped in {@link #SKYBOX_STYLE_PROMPT} and the
	 * {@link #NEGATIVE_PROMPT} guards. {@code builderText} is inserted trimmed as the
	 * {@code Scene:} clause.
	 */
	public static String wrapSkybox(String builderText) {
		// Delegates with no guild override, so the house skybox baseline applies.
		return wrapSkybox(builderText, null);
	}

	/** {@link #wrapSkybox(String)} honouring a guild {@code stylePrefix} override; blank/null falls back to the baseline. */
	public static String wrapSkybox(String builderText, String stylePrefix) {
		// Delegates with no area direction, so composeStyle returns only the baseline or the
		// override.
		return wrapSkybox(builderText, stylePrefix, null);
	}

	/**
	 * {@link #wrapSkybox(String, String)} with the area art direction appended (see
	 * {@link #composeStyle}).
	 */
	public static String wrapSkybox(String builderText, String stylePrefix, String areaStyle) {
		// Skyboxes use their own opaque, full-bleed baseline. A guild stylePrefix replaces that
		// baseline here too.
		var style = composeStyle(SKYBOX_STYLE_PROMPT, stylePrefix, areaStyle);
		// A null builder text becomes an empty clause, so the prompt then starts "Scene: . ".
		var middle = builderText == null ? "" : builderText.trim();
		// Order is scene, style, then guards. The full stop after the scene is always added.
		return "Scene: " + middle + ". " + style + " " + NEGATIVE_PROMPT;
	}

	/**
	 * A mob subject prompt: the builder text wrapped in the house baseline {@link #STYLE_PROMPT}
	 * and the {@link #NEGATIVE_PROMPT} guards. {@code builderText} is inserted trimmed as the
	 * {@code Subject:} clause.
	 */
	public static String wrap(String builderText) {
		// Delegates with no guild override.
		return wrap(builderText, null);
	}

	/**
	 * As {@link #wrap(String)} but honouring a guild's {@code stylePrefix} override. A
	 * null/blank {@code stylePrefix} falls back to the house {@link #STYLE_PROMPT}.
	 */
	public static String wrap(String builderText, String stylePrefix) {
		// This overload takes no area direction, so only the house baseline or the guild override
		// is used.
		var style = composeStyle(STYLE_PROMPT, stylePrefix, null);
		// Null builder text is treated as empty rather than failing.
		var middle = builderText == null ? "" : builderText.trim();
		return "Subject: " + middle + ". " + style + " " + NEGATIVE_PROMPT;
	}

	/**
	 * The subject prompt built from a mob appearance: the positive and negative parts come from
	 * {@link AppearancePrompt#compose}.
	 */
	public static String wrap(String builderText, String stylePrefix,
		MobAppearance appearance) {
		// Delegates with no area direction.
		return wrap(builderText, stylePrefix, appearance, null);
	}

	/**
	 * {@link #wrap(String, String, MobAppearance)} with the area art direction appended (see
	 * {@link #composeStyle}).
	 */
	public static String wrap(String builderText, String stylePrefix,
		MobAppearance appearance, String areaStyle) {
		// The appearance supplies both the positive style and the negative guards. NEGATIVE_PROMPT
		// is not appended separately here.
		var composed = AppearancePrompt.compose(appearance);
		// A guild stylePrefix replaces the appearance's positive text, but composed.negative()
		// below still comes from the appearance.
		var style = composeStyle(composed.positive(), stylePrefix, areaStyle);
		var middle = builderText == null ? "" : builderText.trim();
		// "Subject:" clause keeps the builder text an explicit, isolable field.
		return "Subject: " + middle + ". " + style + " " + composed.negative();
	}

	/**
	 * The object (item sprite) flavour of {@link #wrap(String)} — wrapped in
	 * {@link #OBJECT_STYLE_PROMPT} and guarded by {@link #OBJECT_NEGATIVE_PROMPT}.
	 */
	public static String wrapObject(String builderText) {
		// Delegates with no guild override.
		return wrapObject(builderText, null);
	}

	/**
	 * {@link #wrapObject(String)} honouring a guild {@code stylePrefix} override. A null/blank
	 * {@code stylePrefix} falls back to {@link #OBJECT_STYLE_PROMPT}.
	 */
	public static String wrapObject(String builderText, String stylePrefix) {
		// Uses the object baseline so no full-length humanoid directive reaches item sprites.
		var style = composeStyle(OBJECT_STYLE_PROMPT, stylePrefix, null);
		var middle = builderText == null ? "" : builderText.trim();
		// Pairs with OBJECT_NEGATIVE_PROMPT, which adds the ban on people and faces to the shared
		// guards.
		return "Subject: " + middle + ". " + style + " " + OBJECT_NEGATIVE_PROMPT;
	}

	/**
	 * The object prompt built from an appearance: the positive and negative parts come from
	 * {@link AppearancePrompt#composeObject}.
	 */
	public static String wrapObject(String builderText, String stylePrefix,
		MobAppearance appearance) {
		// Delegates with no area direction.
		return wrapObject(builderText, stylePrefix, appearance, null);
	}

	/**
	 * {@link #wrapObject(String, String, MobAppearance)} with the area art direction appended (see
	 * {@link #composeStyle}).
	 */
	public static String wrapObject(String builderText, String stylePrefix,
		MobAppearance appearance, String areaStyle) {
		// composeObject, not compose, so the appearance is rendered in the object flavour.
		var composed = AppearancePrompt.composeObject(appearance);
		var style = composeStyle(composed.positive(), stylePrefix, areaStyle);
		var middle = builderText == null ? "" : builderText.trim();
		// The negative part is the appearance's object negative, not OBJECT_NEGATIVE_PROMPT.
		return "Subject: " + middle + ". " + style + " " + composed.negative();
	}

	/**
	 * The mob-sheet flavour — the baseline subject wrap plus the {@link #SHEET_LAYOUT_PROMPT}
	 * grammar folded in as plain text.
	 */
	public static String wrapSheet(String builderText) {
		// Delegates with no guild override.
		return wrapSheet(builderText, null);
	}

	/** {@link #wrapSheet(String)} honouring a guild {@code stylePrefix} override. */
	public static String wrapSheet(String builderText, String stylePrefix) {
		// Without an appearance the fixed 8-cell SHEET_LAYOUT_PROMPT is always used.
		var style = composeStyle(STYLE_PROMPT, stylePrefix, null);
		var middle = builderText == null ? "" : builderText.trim();
		// Layout grammar sits between style and guards: subject, style, layout, negatives.
		return "Subject: " + middle + ". " + style + " " + SHEET_LAYOUT_PROMPT + " " + NEGATIVE_PROMPT;
	}

	/**
	 * The sheet prompt for a mob appearance: the appearance's positive part, the sheet layout
	 * chosen for its body plan, and the appearance's negative part.
	 */
	public static String wrapSheet(String builderText, String stylePrefix,
		MobAppearance appearance) {
		// Delegates with no area direction.
		return wrapSheet(builderText, stylePrefix, appearance, null);
	}

	/**
	 * {@link #wrapSheet(String, String, MobAppearance)} with the area art direction appended (see
	 * {@link #composeStyle}).
	 */
	public static String wrapSheet(String builderText, String stylePrefix,
		MobAppearance appearance, String areaStyle) {
		// Style and guards come from the appearance as in the single-subject wrap.
		var composed = AppearancePrompt.compose(appearance);
		var style = composeStyle(composed.positive(), stylePrefix, areaStyle);
		var middle = builderText == null ? "" : builderText.trim();
		// The layout is chosen by body plan. A null appearance is passed on as a null body plan
		// instead of being dereferenced.
		var layout = SheetLayoutPrompt.sheetLayout(appearance == null ? null : appearance.bodyPlan);
		// Same ordering as the plain sheet: subject, style, layout, then the appearance's
		// negatives.
		return "Subject: " + middle + ". " + style + " " + layout
			+ " " + composed.negative();
	}

	/**
	 * The activity-sheet flavour — the baseline subject wrap plus the
	 * {@link #ACTIVITY_LAYOUT_PROMPT} grammar folded in as plain text.
	 */
	public static String wrapActivitySheet(String builderText) {
		// Delegates with no guild override.
		return wrapActivitySheet(builderText, null);
	}

	/** {@link #wrapActivitySheet(String)} honouring a guild {@code stylePrefix} override. */
	public static String wrapActivitySheet(String builderText, String stylePrefix) {
		// The activity layout is fixed and never chosen by body plan.
		var style = composeStyle(STYLE_PROMPT, stylePrefix, null);
		var middle = builderText == null ? "" : builderText.trim();
		// Subject, style, activity layout, then shared guards.
		return "Subject: " + middle + ". " + style + " " + ACTIVITY_LAYOUT_PROMPT + " " + NEGATIVE_PROMPT;
	}

	/**
	 * The activity-sheet prompt for a mob appearance — {@link #ACTIVITY_LAYOUT_PROMPT} grammar
	 * between the appearance's positive and negative parts.
	 */
	public static String wrapActivitySheet(String builderText, String stylePrefix,
		MobAppearance appearance) {
		// Delegates with no area direction.
		return wrapActivitySheet(builderText, stylePrefix, appearance, null);
	}

	/**
	 * {@link #wrapActivitySheet(String, String, MobAppearance)} with the area art direction
	 * appended (see {@link #composeStyle}).
	 */
	public static String wrapActivitySheet(String builderText, String stylePrefix,
		MobAppearance appearance, String areaStyle) {
		// Appearance supplies positive and negative text. The layout stays the fixed
		// ACTIVITY_LAYOUT_PROMPT.
		var composed = AppearancePrompt.compose(appearance);
		var style = composeStyle(composed.positive(), stylePrefix, areaStyle);
		var middle = builderText == null ? "" : builderText.trim();
		// Unlike the 8-cell and base sheets, no SheetLayoutPrompt lookup is made here.
		return "Subject: " + middle + ". " + style + " " + ACTIVITY_LAYOUT_PROMPT
			+ " " + composed.negative();
	}

	/**
	 * The base-sheet flavour — the baseline subject wrap plus the
	 * {@link #BASE_SHEET_LAYOUT_PROMPT} turntable grammar folded in as plain text.
	 */
	public static String wrapBaseSheet(String builderText) {
		// Delegates with no guild override.
		return wrapBaseSheet(builderText, null);
	}

	/** {@link #wrapBaseSheet(String)} honouring a guild {@code stylePrefix} override. */
	public static String wrapBaseSheet(String builderText, String stylePrefix) {
		// Without an appearance the fixed 6-cell turntable layout is always used.
		var style = composeStyle(STYLE_PROMPT, stylePrefix, null);
		var middle = builderText == null ? "" : builderText.trim();
		// Subject, style, turntable layout, then shared guards.
		return "Subject: " + middle + ". " + style + " " + BASE_SHEET_LAYOUT_PROMPT + " " + NEGATIVE_PROMPT;
	}

	/**
	 * The base-sheet prompt for a mob appearance: the appearance's positive part, the base-sheet
	 * layout chosen for its body plan, and the appearance's negative part.
	 */
	public static String wrapBaseSheet(String builderText, String stylePrefix,
		MobAppearance appearance) {
		// Delegates with no area direction.
		return wrapBaseSheet(builderText, stylePrefix, appearance, null);
	}

	/**
	 * {@link #wrapBaseSheet(String, String, MobAppearance)} with the area art direction appended
	 * (see {@link #composeStyle}).
	 */
	public static String wrapBaseSheet(String builderText, String stylePrefix,
		MobAppearance appearance, String areaStyle) {
		// Style and guards come from the appearance. The layout is looked up by body plan below.
		var composed = AppearancePrompt.compose(appearance);
		var style = composeStyle(composed.positive(), stylePrefix, areaStyle);
		var middle = builderText == null ? "" : builderText.trim();
		// A null appearance passes a null body plan to the base-sheet lookup.
		var layout = SheetLayoutPrompt.baseSheetLayout(appearance == null ? null : appearance.bodyPlan);
		// The layout goes between style and negatives, matching the other sheet flavours.
		return "Subject: " + middle + ". " + style + " " + layout
			+ " " + composed.negative();
	}

	/**
	 * The pose-step instruction — redraw the reference sheet's front-facing pose as
	 * {@code instruction} (trimmed), with {@link #CHROMA_BACKGROUND_HINT} and the shared
	 * {@link #NEGATIVE_PROMPT} guards folded in.
	 */
	public static String wrapPose(String instruction) {
		// Pose prompts take no style baseline, guild override or area direction. They rely on the
		// attached reference sheet for look.
		var middle = instruction == null ? "" : instruction.trim();
		// The chroma hint is placed before the guards so magenta fallback instructions precede the
		// avoidance list.
		return "Using the attached reference sheet, redraw its front-facing pose as: "
			+ middle + ". " + CHROMA_BACKGROUND_HINT
			+ " " + NEGATIVE_PROMPT;
	}
}
