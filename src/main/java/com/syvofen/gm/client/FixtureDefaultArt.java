package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * Default art for a fixture whose {@code assetId} has no art of its own.
 *
 * <p>The palette is a pure function of the asset id's {@link String#hashCode()}: the same id always
 * draws the same pattern, and different ids usually get different colours.
 */
final class FixtureDefaultArt {
    /** Side length of the baked texture. */
    static final int SIZE = 64;

    private FixtureDefaultArt() {
    }

    /**
     * Build a default-art texture for the given asset id. The id must be non-blank. The caller owns
     * the returned texture and must dispose it.
     */
    static Texture texture(String assetId) {
        // Blank ids are rejected up front, so every id that gets art has a non-empty hash source.
        if (assetId == null || assetId.isBlank()) {
            throw new IllegalArgumentException("assetId is blank");
        }
        int[] argb = pixels(assetId);
        Pixmap pm = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
        // ARGB → RGBA conversion: only the byte order changes.
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i];
            // Moves alpha from the top byte to the bottom. For example, 0xFF336699 becomes
            // 0x336699FF, the RGBA int that Pixmap expects.
            int rgba = ((a & 0x00FFFFFF) << 8) | ((a >>> 24) & 0xFF);
            // Pixmap's origin is top-left, so row 0 of the array is the top row of the texture.
            pm.drawPixel(i % SIZE, i / SIZE, rgba);
        }
        Texture tex = new Texture(pm);
        // The Texture has taken its pixels by now, so the pixmap can be freed at once.
        pm.dispose();
        return tex;
    }

    /**
     * The ARGB (0xAARRGGBB) pixels for the given asset id — deterministic and side-effect-free. A
     * 12-px diagonal band pattern of colours derived from the id's hashCode, with a light disc in
     * the centre and a 1-px black border.
     */
    static int[] pixels(String assetId) {
        int h = assetId.hashCode();
        // Two tones from different bit ranges of the hash: a darker one in [40, 167] per channel
        // and a lighter one in [180, 243].
        int r0 = 40 + ((h >>> 16) & 0x7F);
        int g0 = 40 + ((h >>> 8) & 0x7F);
        int b0 = 40 + (h & 0x7F);
        int r1 = 180 + ((h >>> 20) & 0x3F);
        int g1 = 180 + ((h >>> 12) & 0x3F);
        int b1 = 180 + ((h >>> 4) & 0x3F);
        int[] argb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // 12-px diagonal bands; (x+y)/12 parity picks the band tone.
                boolean band = (((x + y) / 12) % 2) == 0;
                // A disc of the light tone in the center.
                int dx = x - SIZE / 2, dy = y - SIZE / 2;
                // The disc has a radius just under 14 px, centred on (32, 32).
                boolean accent = (dx * dx + dy * dy) < 14 * 14;
                int r, g, b;
                if (accent) {
                    r = r1;
                    g = g1;
                    b = b1;
                } else if (band) {
                    // The mid tone is at most (167 + 243) / 2 = 205, so clampByte never clips on
                    // this path.
                    r = clampByte((r0 + r1) / 2);
                    g = clampByte((g0 + g1) / 2);
                    b = clampByte((b0 + b1) / 2);
                } else {
                    r = r0;
                    g = g0;
                    b = b0;
                }
                // 1-px black border.
                if (x == 0 || y == 0 || x == SIZE - 1 || y == SIZE - 1) {
                    // The border is applied last and overrides both the disc and the bands.
                    argb[y * SIZE + x] = 0xFF000000;
                } else {
                    argb[y * SIZE + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
        return argb;
    }

    private static int clampByte(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
