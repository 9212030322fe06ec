/*
 * Checks that laying out the room description panel for a dark room leaves the shared static
 * UiTheme.BODY_TEXT colour untouched. The test installs proxy libGDX services in the static Gdx
 * fields so that a font, a skin with its styles, and a Stage can be built without a window. It
 * then runs one RoomDescPanel.sync with a dark tint and compares the static colour with a copy
 * taken beforehand.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RoomDescPanelTest {

    /** A do-nothing stand-in for a libGDX service: every call returns 0, false or null. */
    private static <T> T inert(Class<T> type) {
        // Each call is answered by its return type alone: int and float give 1, long and double 0,
        // boolean false, and anything else null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 1;
            if (r == float.class) return 1f;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            return null;
        }));
    }

    @Test
    void darkRoomLeavesThemeBodyTextUnchanged() {
        // Loads libGDX native code before any libGDX object is created.
        GdxNativesLoader.load();
        // The Gdx fields are static and stay set after this test ends.
        Gdx.app = inert(Application.class);
        Gdx.graphics = inert(Graphics.class);
        Gdx.gl = Gdx.gl20 = inert(GL20.class);
        Gdx.input = inert(Input.class);
        Gdx.files = inert(Files.class);
        // The font comes from empty data and an empty region; the Stage's Batch is a proxy too, so
        // no drawing reaches GL.
        BitmapFont font = new BitmapFont(new BitmapFont.BitmapFontData(), new TextureRegion(), false);
        Skin skin = new Skin();
        skin.add("parchment", new Window.WindowStyle(font, Color.WHITE, new BaseDrawable()));
        skin.add("hud-body", new Label.LabelStyle(font, UiTheme.BODY_TEXT));
        skin.add("hud-exits", new Label.LabelStyle(font, Color.GRAY));
        // Color is mutable, so a copy is taken; comparing BODY_TEXT with itself would always pass.
        Color themed = new Color(UiTheme.BODY_TEXT);

        // The dark tint is a grey of 0.30, 0.30, 0.34; if sync tinted the shared body colour in
        // place, the check below would fail.
        new RoomDescPanel().sync(new Stage(new ScreenViewport(), inert(Batch.class)), skin, new UiTheme(1f),
                new HudWindow("desc", 0, 0, 300, 200, HudDock.NONE), "A dark room.",
                new Color(0.30f, 0.30f, 0.34f, 1f), "Exits: north");

        assertEquals(themed, UiTheme.BODY_TEXT);
    }
}
