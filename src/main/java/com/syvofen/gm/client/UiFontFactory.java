package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

/** FreeType rasterization of a TTF at a given pixel size, with linear filtering. */
final class UiFontFactory {
    /** The bundled UI font on the classpath. */
    static final String FONT_RESOURCE = "fonts/DejaVuSans.ttf";

    private UiFontFactory() {}

    /**
     * The caller keeps ownership of the generator and must dispose it.
     */
    static BitmapFont generate(FreeTypeFontGenerator generator, int sizePx) {
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        p.size = sizePx;
        // The UI strings use these beyond the default Latin-1 set.
        p.characters = FreeTypeFontGenerator.DEFAULT_CHARS + "—…→•\u25C4\u25BA";
        // Linear filtering keeps glyphs smooth when the font is drawn scaled.
        p.minFilter = Texture.TextureFilter.Linear;
        p.magFilter = Texture.TextureFilter.Linear;
        return generator.generateFont(p);
    }

    /** Generates the bundled font at {@code sizePx}; the generator is disposed afterwards. */
    static BitmapFont generate(int sizePx) {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.classpath(FONT_RESOURCE));
        // The finally block disposes the generator even when generation throws.
        try {
            return generate(generator, sizePx);
        } finally {
            generator.dispose();
        }
    }
}
