package com.syvofen.gm.common.protocol;

/**
 * Shared limits for {@link TextureTemplatePut#id} and {@link TextureTemplatePut#recipeJson} /
 * {@link TextureTemplateSync#recipeJson}.
 */
public final class TextureTemplateLimits {
    /**
     * Maximum length of a template id; the recipe limit below is 32 * 1024 = 32768 chars.
     */
    public static final int ID_MAX_LEN = 200;
    /** Maximum length of the recipe JSON string. */
    public static final int RECIPE_JSON_MAX_LEN = 32 * 1024;

    private TextureTemplateLimits() {
    }
}
