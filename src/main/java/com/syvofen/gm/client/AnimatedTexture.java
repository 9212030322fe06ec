package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.syvofen.gm.common.world.SurfaceRecipe;

/**
 * A texture attribute together with the texture key, the r/g/b color it was
 * made with, and the {@link SurfaceRecipe} tweak applied to it (null when
 * untouched).
 */
public final class AnimatedTexture {
    public final TextureAttribute attribute;
    public final String key;
    /**
     * No range check is made on r, g and b; they are stored exactly as given. All fields are final
     * and set only in the constructor.
     */
    public final int r, g, b;
    /** The tweak recipe applied to the texture; null = untouched. */
    public final SurfaceRecipe tweak;

    public AnimatedTexture(TextureAttribute attribute, String key, int r, int g, int b,
                    SurfaceRecipe tweak) {
        this.attribute = attribute; this.key = key;
        this.r = r; this.g = g; this.b = b;
        this.tweak = tweak;
    }
}
