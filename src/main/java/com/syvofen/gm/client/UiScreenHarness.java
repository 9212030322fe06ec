package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.protocol.GotoBrowseSync;
import com.syvofen.gm.common.world.AreaRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Renders the menu/overlay surfaces (help browser, goto browser, CONFIGURE HUD
 * banner, inventory, loot, quest journal, character sheet, settings per tab and
 * raw sheets) at the logical 1366x768 stage size and writes one PNG screenshot
 * per case into the output directory.
 *
 * <p>Each capture builds a fresh theme, fonts, skin and {@link Stage}, and
 * disposes them afterwards.</p>
 */
public final class UiScreenHarness extends ApplicationAdapter {

    /** Fixed HUD/stage size (the {@link FitViewport} target resolution). */
    static final int STAGE_W = 1366;
    static final int STAGE_H = 768;

    /** Texture asset id the raw-sheet case feeds to {@link RawSheetOverlay}. */
    private static final String RAW_SHEET_ASSET_ID = "harness-base-sheet";

    /** Set in {@link #create()}, returned by {@link #exitCode()} after the GL app exits. */
    private static int exitCode = 0;

    private final Path outputDir;

    /** Set once the capture run has finished, so the render loop exits. */
    private boolean ran;

    /** Base-sheet texture for the raw-sheet case. */
    private Texture rawSheetTexture;

    /** PNG bytes of the base sheet for the raw-sheet case. */
    private byte[] rawSheetFixtureBytes;

    public UiScreenHarness(Path outputDir) {
        this.outputDir = outputDir;
    }

    public static int exitCode() {
        return exitCode;
    }

    @Override
    public void create() {
        try {
            java.nio.file.Files.createDirectories(outputDir);
            runAllCases();
            // Reached only if every case succeeded; the first exception stops the remaining cases.
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            fail("UiScreenHarness failed: " + t.getMessage());
        } finally {
            // The finally block always requests exit, on success or failure.
            ran = true;
            Gdx.app.exit();
        }
    }

    /**
     * Clears the frame and exits once the capture run has finished.
     */
    @Override
    public void render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // create runs the whole capture synchronously, so ran is already true by the first render.
        // The repeated exit request ends the loop.
        if (ran) {
            Gdx.app.exit();
        }
    }

    private void runAllCases() {
        capture("ui_help", this::renderHelp);
        capture("ui_help_admin", this::renderHelpAdmin);
        capture("ui_goto", this::renderGoto);
        capture("ui_inventory", this::renderInventory);
        capture("ui_loot", this::renderLoot);
        capture("ui_questjournal", this::renderQuestJournal);
        capture("ui_charsheet", this::renderCharacterSheet);
        capture("ui_hudconfig", this::renderHudConfig);
        capture("ui_rawsheets", this::renderRawSheets);
        // Runs only after the raw-sheet capture has drawn and written its PNG, because the overlay
        // callbacks read the texture and bytes fields during the draw in capture, not only during
        // sync. If any earlier case throws, the run aborts before this line.
        disposeRawSheetFixture();
        capture("ui_settings_controls",
                (s, k, t, body, title) -> renderSettings(s, k, t, body, title, SettingsDialog.Tab.CONTROLS));
        capture("ui_settings_audio",
                (s, k, t, body, title) -> renderSettings(s, k, t, body, title, SettingsDialog.Tab.AUDIO));
        capture("ui_settings_graphics",
                (s, k, t, body, title) -> renderSettings(s, k, t, body, title, SettingsDialog.Tab.GRAPHICS));
    }

    /**
     * Builds a fresh theme+fonts+skin+stage, lets {@code renderer} populate it,
     * clears and draws one frame, and writes {@code name}.png.
     * Disposes the stage, skin and both fonts even on failure.
     */
    private void capture(String name, CaseRenderer renderer) {
        UiTheme theme = new UiTheme(1.0f);
        BitmapFont body = UiFontFactory.generate(theme.fontPx());
        BitmapFont title = UiFontFactory.generate(theme.titleFontPx());
        Skin skin = UiSkinFactory.build(theme, body, title);
        Stage stage = new Stage(new FitViewport(STAGE_W, STAGE_H));
        try {
            // Fit the viewport to the current back buffer before the surface is laid out.
            stage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
            renderer.render(stage, skin, theme, body, title);
            stage.act(0f); // run queued layout (validate / invalidateHierarchy)
            Gdx.gl.glClearColor(0.05f, 0.05f, 0.08f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            stage.draw();
            // Waits for the draw to complete before the frame buffer is read back in writePng.
            Gdx.gl.glFinish();
            writePng(name);
            System.out.println(">> UI shot saved: " + outputDir.resolve(name + ".png"));
        } finally {
            // The stage is disposed first because its actors were built from the skin and fonts
            // disposed after it. This runs even when the renderer or the PNG write throws.
            stage.dispose();
            skin.dispose();
            body.dispose();
            title.dispose();
        }
    }

    /** The lambda shape for one surface's render pass against a fresh stage. */
    @FunctionalInterface
    private interface CaseRenderer {
        void render(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title);
    }

    private void renderHelp(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        HelpBrowserModel model = HelpBrowserModel.openDeterministic(HelpPanel.tree(), false, true, true);
        new HelpOverlay().sync(stage, skin, theme, body, title, model,
                new KeyBindings(), STAGE_W, STAGE_H);
    }

    private void renderHelpAdmin(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        // The two help cases differ only in the first flag passed to openDeterministic.
        HelpBrowserModel model = HelpBrowserModel.openDeterministic(HelpPanel.tree(), true, true, true);
        new HelpOverlay().sync(stage, skin, theme, body, title, model,
                new KeyBindings(), STAGE_W, STAGE_H);
    }

    private void renderGoto(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        AreaRegistry.Entry newdark = AreaRegistry.DEFAULT.byCode("newdark");
        AreaRegistry.Entry sewer = AreaRegistry.DEFAULT.byCode("sewer");
        GotoBrowserModel model = GotoBrowserModel.open(List.of(newdark, sewer));
        model.applyCatalog(GotoBrowseSync.catalog(null, List.of(
                new GotoBrowseSync.RoomEntry("newdark.21000", "Darkhaven Square",
                        newdark.slug, newdark.code, newdark.name),
                new GotoBrowseSync.RoomEntry("newdark.21001", "Market Row",
                        newdark.slug, newdark.code, newdark.name),
                new GotoBrowseSync.RoomEntry("sewer.7001", "The muddy sewer",
                        sewer.slug, sewer.code, sewer.name))));
        model.selectArea(newdark.slug);
        // This id matches the first catalog entry and the detail.roomId set below.
        model.selectRoom("newdark.21000");
        GotoBrowseSync.RoomDetail detail = new GotoBrowseSync.RoomDetail();
        detail.roomId = "newdark.21000";
        detail.name = "Darkhaven Square";
        detail.sector = "city";
        detail.description = "The heart of town, cobblestones worn smooth by centuries of trade.";
        detail.mobs.add(new GotoBrowseSync.ContentEntry("a city guard", "guard"));
        detail.players.add(new GotoBrowseSync.ContentEntry("Zylara", null));
        detail.items.add(new GotoBrowseSync.ContentEntry("a torch", "torch"));
        model.applyDetail(GotoBrowseSync.detail(detail));
        new GotoBrowserOverlay(id -> { }, id -> { })
                .sync(stage, skin, theme, body, title, model, STAGE_W, STAGE_H);
    }

    private void renderInventory(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        com.syvofen.gm.common.protocol.InventorySync sync = ReplayUiFixtures.inventoryWithGear();
        String[] lines = InventoryPanel.lines(sync);
        new MenuOverlay(() -> { }).sync(stage, skin, theme, body, title,
                "Inventory", lines, null, null, 0, STAGE_W, STAGE_H);
    }

    private void renderLoot(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        com.syvofen.gm.common.protocol.CorpseSync sync = ReplayUiFixtures.lootCorpse();
        String[] lines = LootPanel.lines(sync);
        new MenuOverlay(() -> { }).sync(stage, skin, theme, body, title,
                "Loot", lines, null, null, 0, STAGE_W, STAGE_H);
    }

    private void renderQuestJournal(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        // Take the quest journal window from the default layout and make it visible.
        HudLayout hud = HudLayout.defaults(STAGE_W, STAGE_H);
        HudWindow questWin = hud.get("questJournal");
        questWin.visible = true;
        com.syvofen.gm.common.protocol.QuestSync sync = ReplayUiFixtures.demoQuestJournal();
        List<QuestJournalPanel.Line> lines = QuestJournalPanel.lines(sync);
        new QuestJournalHudPanel().sync(stage, skin, theme, questWin, lines);
    }

    private void renderCharacterSheet(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        com.syvofen.gm.common.protocol.CharacterSheetSync sync = ReplayUiFixtures.characterSheet();
        CharacterSheetDialog dialog = new CharacterSheetDialog();
        dialog.setSheet(sync);
        dialog.setConditions(80, 100, 90, 100, 15, 80, 0, 100);
        dialog.setLocation(CharacterSheetDialog.locationLine("Newdark", "The Market Square"));
        CharacterSheetPanel panel = new CharacterSheetPanel();
        panel.sync(stage, skin, theme, dialog, STAGE_W, STAGE_H);
        // Scroll to the bottom of the sheet before the capture.
        panel.revealBottom();
    }

    private void renderHudConfig(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        HudLayout hud = HudLayout.defaults(STAGE_W, STAGE_H);
        new HudConfigOverlay().sync(stage, skin, theme, hud,
                "CONFIGURE HUD  —  drag move / corner resize  |  "
                        + "[L]ock  [V]isible  [R]eset  [F10]/[Esc] done");
    }

    /**
     * Renders the {@code RawSheetOverlay} with a single base-sheet entry backed by
     * a procedural 3x2 sheet: the texture, MIME type, PNG bytes and cell-bounds
     * override are all supplied by the callbacks below. Cell 2 carries a
     * non-default {@link CellBoundsOverride} region.
     */
    private void renderRawSheets(Stage stage, Skin skin, UiTheme theme, BitmapFont body, BitmapFont title) {
        Pixmap sheet = rawSheetPixmap();
        // Encode the PNG bytes before the pixmap is uploaded and disposed.
        rawSheetFixtureBytes = encodePng(sheet);
        // Kept in a field rather than a local so it outlives this method (the frame is drawn later
        // in capture) and can be disposed by disposeRawSheetFixture.
        rawSheetTexture = new Texture(sheet);
        sheet.dispose();

        CellBoundsOverride override = new CellBoundsOverride();
        // One slot per cell of the 3x2 sheet, so the list has six entries and the set(2, ...)
        // below has an index to replace.
        for (int i = 0; i < 6; i++) {
            override.cells.add(null);
        }
        // Cell 2 gets a non-default fractional region.
        override.cells.set(2, new CellBoundsOverride.FractionalRect(0.7d, 0.06d, 0.28d, 0.4d));

        List<RawSheetEntries.Entry> entries = List.of(
                new RawSheetEntries.Entry("base sheet (3x2)", RAW_SHEET_ASSET_ID,
                        RawSheetEntries.Kind.BASE_SHEET));
        new RawSheetOverlay(i -> { }, (px, py) -> { })
                .sync(stage, skin, theme, body, title,
                        "Raw sheets: a city guard", entries, 0,
                        id -> rawSheetTexture,
                        id -> "image/png",
                        id -> rawSheetFixtureBytes,
                        id -> override,
                        (entry, o) -> { }, id -> { }, true,
                        STAGE_W, STAGE_H);
    }

    /**
     * A 300x200 RGBA8888 sheet of 3 columns x 2 rows of 100x100 cells. The first
     * five cells get an inset square coloured by cell index plus a light marker
     * bar; the sixth stays transparent.
     */
    private static Pixmap rawSheetPixmap() {
        Pixmap pm = new Pixmap(300, 200, Pixmap.Format.RGBA8888);
        // With blending off, each fill overwrites pixels with the exact colour, so the alpha-0
        // fill below really leaves them transparent.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0f, 0f, 0f, 0f);
        pm.fill();
        for (int index = 0; index < 5; index++) {
            // Column is index % 3 and row is index / 3, so index 4 gives cx=100, cy=100. Index 5,
            // the sixth cell at (200, 100), is never drawn.
            int cx = (index % 3) * 100;
            int cy = (index / 3) * 100;
            // Inset square colour follows the cell index.
            pm.setColor(0.25f + index * 0.14f, 0.45f - index * 0.05f, 0.75f - index * 0.1f, 1f);
            // An 8 px inset on each side, since 8 + 84 + 8 = 100 fills the cell width.
            pm.fillRectangle(cx + 8, cy + 8, 84, 84);
            // Light marker bar near the cell centre.
            pm.setColor(0.95f, 0.86f, 0.55f, 1f);
            // The bar spans x 40..60 and y 20..80 inside the 100x100 cell, so it sits centred in
            // both directions.
            pm.fillRectangle(cx + 40, cy + 20, 20, 60);
        }
        return pm;
    }

    /** Encodes a {@link Pixmap} to PNG bytes. */
    private static byte[] encodePng(Pixmap pm) {
        PixmapIO.PNG writer = new PixmapIO.PNG();
        // The pixmap rows are already top-down in memory, so no flip is wanted here, unlike the
        // frame-buffer write in writePng.
        writer.setFlipY(false);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            writer.write(out, pm);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Failed to encode the raw-sheet fixture", e);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** Disposes the raw-sheet texture and drops its PNG bytes. */
    private void disposeRawSheetFixture() {
        if (rawSheetTexture != null) {
            rawSheetTexture.dispose();
            rawSheetTexture = null;
        }
        rawSheetFixtureBytes = null;
    }

    private void renderSettings(Stage stage, Skin skin, UiTheme theme, BitmapFont body,
                                BitmapFont title, SettingsDialog.Tab tab) {
        SettingsConfig config = new SettingsConfig();
        com.syvofen.gm.client.audio.AudioSettings audio = new com.syvofen.gm.client.audio.AudioSettings();
        SettingsDialog dialog = new SettingsDialog(config, audio);
        dialog.setTab(tab);
        // The window's callbacks are no-ops for the screenshot.
        new SettingsWindow(() -> { }, () -> { }, () -> { })
                .sync(stage, skin, theme, title, dialog, STAGE_W, STAGE_H);
    }

    /** Reads the frame buffer into a Pixmap, writes it as {@code name}.png, disposes it. */
    private void writePng(String name) {
        // Reads the whole back buffer, not STAGE_W x STAGE_H, so the PNG matches the window size.
        // If the window aspect differs from 1366:768, FitViewport bars appear in the shot.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Path outFile = outputDir.resolve(name + ".png");
        try {
            // The flip flag is true because frame-buffer rows are read bottom-up, so the PNG comes
            // out upright.
            PixmapIO.writePNG(Gdx.files.absolute(outFile.toString()), pixmap, Deflater.DEFAULT_COMPRESSION, true);
        } catch (Exception e) {
            // The pixmap is disposed on both the failure and the success path. The rethrow carries
            // the case name.
            pixmap.dispose();
            throw new RuntimeException("Screenshot failed (" + name + "): " + e.getMessage(), e);
        }
        pixmap.dispose();
    }

    private void fail(String msg) {
        System.err.println("UI-SHOTS FAILED: " + msg);
        exitCode = 1;
    }
}
