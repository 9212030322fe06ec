package com.syvofen.gm.common.protocol;

/**
 * Server → client: the recipe and {@link #version} for a named template,
 * or {@link #notFound} if none exists, or {@link #rejected} for a put that was refused.
 */
public class TextureTemplateSync {
    public static final String TYPE = "TEXTURE_TEMPLATE_SYNC";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";
    public static final String NOT_FOUND = "NOT_FOUND";

    public String type = TYPE;
    public String status = OK;
    public String id;
    public String recipeJson;
    public long version;
    public String note;

    public TextureTemplateSync() {
    }

    /**
     * Successful reply: status keeps its OK default, and note is left null.
     */
    public static TextureTemplateSync ok(String id, String recipeJson, long version) {
        TextureTemplateSync s = new TextureTemplateSync();
        s.id = id;
        s.recipeJson = recipeJson;
        s.version = version;
        return s;
    }

    /**
     * A refused put carries only the id and the reason, with no recipe and version 0.
     */
    public static TextureTemplateSync rejected(String id, String note) {
        TextureTemplateSync s = new TextureTemplateSync();
        s.status = REJECTED;
        s.id = id;
        s.note = note;
        return s;
    }

    /**
     * No template under this id, so recipeJson and note stay null and version stays 0.
     */
    public static TextureTemplateSync notFound(String id) {
        TextureTemplateSync s = new TextureTemplateSync();
        s.status = NOT_FOUND;
        s.id = id;
        return s;
    }
}
