package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.ai.BaseSheetLayout;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantShape;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphicalMudClient extends ApplicationAdapter {

    // ---------- layout ----------
    // Sidebar width in pixels; recomputed in resize(). Not final.
    // The theme starts from a default screen height and is rebuilt from the real
    // height on every resize.
    private int PANEL_W = 320;
    /**
     * The theme is in use before the first resize() supplies the real height.
     */
    private UiTheme theme = UiTheme.forScreen(768);

    // ---------- replay ----------

    /** Drives the client from a recorded session; null when connected live. */
    private ReplayDriver replayDriver;

    // ---------- 3D ----------

    private PerspectiveCamera camera;
    private ModelBatch modelBatch;
    ServerConnection connection;

    private Model roomModel;
    private final List<DoorLeaf> doorLeaves = new ArrayList<>();

    // ---------- occupants ----------

    private DecalBatch decalBatch;
    private final Map<String, Texture> occupantTextures = new HashMap<>();   // placeholder shapes, keyed kind/typeKey/shape
    /** Loaded art textures, keyed by asset id. */
    final Map<String, Texture> assetTextures = new HashMap<>();
    private final Map<String, Texture> skyboxTextures = new HashMap<>();
    /**
     * Cached crop region per sprite-sheet cell, keyed by asset id; slot {@code i}
     * holds the region for the frame with index {@code i} (null until first use).
     * Mirrored twins are cached separately so a flipped cell is computed once.
     */
    final Map<String, TextureRegion[]> sheetRegions = new HashMap<>();
    final Map<String, TextureRegion[]> sheetRegionsMirrored = new HashMap<>();

    /** Cached crop region per activity-sheet cell, keyed by asset id;
     *  slot {@code i} holds the region for the activity frame with index {@code i}
     *  (null until first use). */
    final Map<String, TextureRegion[]> activityRegions = new HashMap<>();

    // ---------- base sheet ----------
    // Same lazy per-cell crop + mirror-twin caching as sheetRegions, but with a
    // 6-slot array indexed by the base frame's index.
    final Map<String, TextureRegion[]> baseSheetRegions = new HashMap<>();
    final Map<String, TextureRegion[]> baseSheetRegionsMirrored = new HashMap<>();

    /** Full-image regions for pose art, keyed by asset id. */
    final Map<String, TextureRegion> poseRegions = new HashMap<>();

    // ---------- sheet editor ----------
    /** Per-asset cell bounds overrides applied when cropping sheet cells. */
    final Map<String, CellBoundsOverride> cellBoundsOverrides = new HashMap<>();

    // ---------- hud (scene2d Stage) ----------

    /** The scene2d {@link Stage} holding the HUD chrome. */
    private Stage uiStage;

    /** Skin shared by the scene2d chrome; rebuilt in {@link #ensureUiSkin()}
     *  when the fonts it was built from change. */
    private Skin uiSkin;

    /** The fonts {@link #uiSkin} was built from; compared by identity to know
     *  when to rebuild. */
    private BitmapFont skinBodyFont, skinTitleFont;

    // ---------- perf telemetry ----------
    // Frame-time and GC statistics; summarized on dispose.
    private final FrameStats frameStats = new FrameStats();
    private SpriteBatch hudBatch;
    private ShapeRenderer shapes;
    private BitmapFont font;       // body text
    private BitmapFont titleFont;  // room title
    private int fontPx = -1;       // px the current body font was generated at; -1 = not yet built
    private int titleFontPx = -1;  // px the current title font was generated at; kept separate
                                   // from fontPx because the two sizes differ

    // scene offsets applied when composing door-leaf transforms
    private float offsetX, offsetZ;


    // ---------- sheet editor preview ----------
    /** Preview texture for the sheet editor; disposed in {@link #dispose()}. */
    private Texture sheetEditPreviewTexture;

    private final TextureFactory textures = new TextureFactory();

    /** Template hot-reload watcher; see {@link TemplateWatcher}. */
    private TemplateWatcher templateWatcher;

    // Explored-room map, persisted to mapFile on exit.
    final AutoMap autoMap = new AutoMap();
    /**
     * The automap is read from and written to a fixed file under the user's home directory.
     */
    private final Path mapFile = Path.of(System.getProperty("user.home"), ".graphicalmud", "automap.json");

    // ---------- audio ----------

    /** Local audio bus; disposed in {@link #dispose()}. */
    private AudioBus audioBus;

    /** Room music; disposed alongside the audio bus. */
    private MusicDirector musicDirector;

    // ---------- map picking ----------

    /** Frame buffer used for map picking; disposed in {@link #dispose()}. */
    private FrameBuffer mapPickBuffer;

    // ---------- hud layout ----------
    /** Positions of the draggable HUD panel boundaries; may be null. */
    HudLayout hud;

    /**
     * Resolves the in-scene sprite for an occupant: the picked sheet frame when
     * {@code pick} is set and its sheet is loaded, else the first loaded still-art
     * asset from {@link #stillArtAssetIds}, else a colored placeholder shape cached
     * per kind/typeKey/shape.
     */
    private TextureRegion occupantRegion(OccupantView occ, OccupantFacingFrame.Pick pick) {
        // With no pick, sheet art is skipped entirely and resolution starts at still art.
        if (pick != null) {
            TextureRegion sheet = pickedSheetRegion(occ, pick);
            if (sheet != null) {
                return sheet;
            }
        }

        for (String id : stillArtAssetIds(occ)) {
            Texture art = assetTextures.get(id);
            if (art != null) {
                // This wraps the whole texture in a fresh region on every call. Unlike pose art,
                // still art is not cached as a region.
                return new TextureRegion(art);
            }
        }

        OccupantShape shape = PlaceholderSpriteFactory.shapeFor(occ);
        // A null typeKey maps to an empty segment, so null and "" share a cache entry. Shape is
        // part of the key because one kind and typeKey can resolve to different shapes.
        String key = occ.kind + "/" + (occ.typeKey != null ? occ.typeKey : "") + "/" + shape;

        Texture tex = occupantTextures.get(key);
        // These placeholder textures are created once per key and owned by occupantTextures, which
        // disposes them in dispose().
        if (tex == null) {
            tex = PlaceholderSpriteFactory.sprite(shape, occupantColor(occ));
            occupantTextures.put(key, tex);
        }

        return new TextureRegion(tex);
    }

    /**
     * The still-sprite asset ids for an occupant, in priority order: {@code assetId},
     * then {@code fallbackAssetId}. Blank entries are skipped; a null occupant
     * gives an empty list.
     */
    static List<String> stillArtAssetIds(OccupantView occ) {
        if (occ == null) return List.of();
        List<String> ids = new ArrayList<>(2);
        if (occ.assetId != null && !occ.assetId.isBlank()) ids.add(occ.assetId);
        if (occ.fallbackAssetId != null && !occ.fallbackAssetId.isBlank()) ids.add(occ.fallbackAssetId);
        return ids;
    }

    /**
     * Crops the sheet frame chosen by {@code pick}, or null when the chosen sheet's
     * texture isn't loaded; the caller then falls through to the still art.
     */
    private TextureRegion pickedSheetRegion(OccupantView occ, OccupantFacingFrame.Pick pick) {
        // Checked in this order: pose, activity, base. Anything else is treated as a facing-sheet
        // frame.
        if (pick.isPose()) {
            return poseRegion(pick.poseAssetId);
        }
        if (pick.isActivity()) {
            return activityRegion(occ.activitySheetAssetId, pick.activityFrame);
        }
        if (pick.isBase()) {
            return baseSheetRegion(occ.baseSheetAssetId, pick.baseFrame, pick.mirrored);
        }
        return sheetRegion(occ.sheetAssetId, pick.frame, pick.mirrored);
    }

    /** Full-image region for a pose asset, or null when it isn't loaded. */
    private TextureRegion poseRegion(String assetId) {
        Texture tex = assetTextures.get(assetId);
        if (tex == null) return null;
        // A region is cached only once the texture is loaded. Until then each call returns null
        // and nothing is stored.
        return poseRegions.computeIfAbsent(assetId, k -> new TextureRegion(tex));
    }

    private TextureRegion activityRegion(String assetId, ActivitySheetLayout.ActivityFrame frame) {
        Texture sheet = assetTextures.get(assetId);
        if (sheet == null) return null;

        TextureRegion[] regions = activityRegions.computeIfAbsent(
                assetId, k -> new TextureRegion[4]);
        TextureRegion region = regions[frame.index];
        if (region == null) {
            ActivitySheetLayout.CellBounds b = ActivitySheetLayout.cellBounds(
                    frame, sheet.getWidth(), sheet.getHeight(), cellBoundsOverrides.get(assetId));
            region = new TextureRegion(sheet, b.x, b.y, b.width, b.height);
            regions[frame.index] = region;
        }
        return region;
    }

    /**
     * The cached crop for one sheet cell, flipped horizontally when {@code mirror}.
     * Flipped regions use a separate cache ({@link #sheetRegionsMirrored}) so a flip
     * is computed once; a null crop is passed through untouched.
     */
    private TextureRegion sheetRegion(String assetId, SpriteSheetLayout.SpriteFrame frame, boolean mirror) {
        TextureRegion region = sheetRegion(assetId, frame);
        if (region == null || !mirror) return region;

        TextureRegion[] flipped = sheetRegionsMirrored.computeIfAbsent(
                assetId, k -> new TextureRegion[8]);
        TextureRegion mirroredRegion = flipped[frame.index];
        if (mirroredRegion == null) {
            // The copy shares the sheet texture. Flipping the copy leaves the cached unmirrored
            // region in sheetRegions untouched, and flip() mutates in place.
            mirroredRegion = new TextureRegion(region);
            mirroredRegion.flip(true, false);   // flip on x only
            flipped[frame.index] = mirroredRegion;
        }
        return mirroredRegion;
    }

    /**
     * The cached crop for one sheet cell, or null when the sheet isn't loaded.
     * The crop uses {@link SpriteSheetLayout#cellBounds} with the asset's bounds
     * override, if any.
     */
    private TextureRegion sheetRegion(String assetId, SpriteSheetLayout.SpriteFrame frame) {
        Texture sheet = assetTextures.get(assetId);
        if (sheet == null) return null;

        TextureRegion[] regions = sheetRegions.computeIfAbsent(
                assetId, k -> new TextureRegion[8]);
        TextureRegion region = regions[frame.index];
        if (region == null) {
            SpriteSheetLayout.CellBounds b = SpriteSheetLayout.cellBounds(
                    frame, sheet.getWidth(), sheet.getHeight(), cellBoundsOverrides.get(assetId));
            region = new TextureRegion(sheet, b.x, b.y, b.width, b.height);
            regions[frame.index] = region;
        }
        return region;
    }

    /**
     * The cached unmirrored crop for one base-sheet cell, or null when the sheet
     * isn't loaded.
     */
    private TextureRegion baseSheetRegion(String assetId, BaseSheetLayout.BaseFrame frame) {
        Texture sheet = assetTextures.get(assetId);
        if (sheet == null) return null;

        TextureRegion[] regions = baseSheetRegions.computeIfAbsent(
                assetId, k -> new TextureRegion[6]);
        TextureRegion region = regions[frame.index];
        if (region == null) {
            BaseSheetLayout.CellBounds b = BaseSheetLayout.cellBounds(
                    frame, sheet.getWidth(), sheet.getHeight(), cellBoundsOverrides.get(assetId));
            region = new TextureRegion(sheet, b.x, b.y, b.width, b.height);
            regions[frame.index] = region;
        }
        return region;
    }

    /**
     * The cached crop for one base-sheet cell, flipped horizontally when
     * {@code mirror}, as {@link #sheetRegion(String, SpriteSheetLayout.SpriteFrame, boolean)}
     * does for the facing sheet. Separate cache so a flip is computed once.
     */
    private TextureRegion baseSheetRegion(String assetId, BaseSheetLayout.BaseFrame frame, boolean mirror) {
        TextureRegion region = baseSheetRegion(assetId, frame);
        if (region == null || !mirror) return region;

        TextureRegion[] flipped = baseSheetRegionsMirrored.computeIfAbsent(
                assetId, k -> new TextureRegion[6]);
        TextureRegion mirroredRegion = flipped[frame.index];
        if (mirroredRegion == null) {
            // Copied for the same reason as the facing sheet: flip() would otherwise mutate the
            // cached unmirrored crop.
            mirroredRegion = new TextureRegion(region);
            mirroredRegion.flip(true, false);
            flipped[frame.index] = mirroredRegion;
        }
        return mirroredRegion;
    }

    /** Placeholder color from the occupant's kind and {@code typeKey} so the sprites read apart at a glance. */
    static Color occupantColor(OccupantView occ) {
        // Obscured occupants draw near-black
        if (occ.typeKey != null && occ.typeKey.startsWith("obscured:")) {
            return new Color(0.05f, 0.05f, 0.06f, 1f);
        }
        int hash = occ.typeKey != null ? occ.typeKey.hashCode() : 0;
        // Only the low 8 bits of the hash are used, so jitter spans -0.2 to +0.2 even for a
        // negative hash. For example 255 gives +0.2, 0 gives -0.2 (as does a null typeKey), and
        // 128 gives about +0.0008.
        float jitter = ((hash & 0xff) / 255f) * 0.4f - 0.2f;
        // The green channel is 0.4 plus jitter, so it lies between 0.2 and 0.6. The clamp only
        // guards the 0..1 range.
        if ("npc".equals(occ.kind))    return new Color(0.85f, clamp01(0.4f + jitter), 0.3f, 1f);
        // Players get one fixed color with no jitter, so every player placeholder looks the same
        // whatever its typeKey.
        if ("player".equals(occ.kind)) return new Color(0.75f, 0.82f, 1f, 1f);
        // Any kind other than npc or player lands here. Its green channel is 0.6 plus jitter, so
        // it lies between 0.4 and 0.8.
        return new Color(0.3f, clamp01(0.6f + jitter), 0.85f, 1f);
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ---------- door model ----------
    private static ExitView exitOn(RoomView rv, Direction side) {
        // This returns the first exit on that side, or null when the room has none there.
        for (ExitView ev : rv.exits) if (ev.side == side) return ev;
        return null;
    }

    // ---------- transform composition ----------
    private void setLeafTransform(DoorLeaf leaf) {
        // The current scene offsets are folded into the leaf's instance transform. Call this again
        // whenever the angle or offsets change.
        RoomNeighborhoodBuilder.composeLeafTransform(
            leaf.instance.transform,
            leaf.hingeX, leaf.hingeY, leaf.hingeZ,
            leaf.hingeAxis, leaf.currentAngle,
            offsetX, offsetZ);
    }

    // ---------- resize ----------
    @Override
    public void resize(int width, int height) {
        theme = UiTheme.forScreen(height);
        // Sidebar width, theme-scaled, clamped so the 3D viewport keeps its minimum
        // width on narrow windows.
        float sidebarW = theme.panelW();
        // This keeps the 3D viewport at least viewportMinW wide. For example, with width 1000,
        // panelW 320 and a minimum of 800, the sidebar shrinks to 200. With width 700 it drops to
        // 0 rather than going negative.
        if (width - sidebarW < theme.viewportMinW()) sidebarW = Math.max(0, width - theme.viewportMinW());
        int themePanelW = Math.round(sidebarW);
        // Fonts must be settled before the skin. ensureUiSkin compares font identity, so calling
        // it first would build the skin from the fonts that are about to be disposed.
        ensureFonts();
        // The skin is built from the fonts, so it must follow them.
        ensureUiSkin();
        // Passing true recenters the stage camera on the new size.
        uiStage.getViewport().update(width, height, true);
        if (hud != null) {
            hud.relayout(width, height, theme.scale);
            hud.clampSidebarWidth(width, themePanelW, theme.scale);
            // When a HUD layout exists, its permanent right width replaces the theme-derived
            // width. That width was clamped just above using the theme width.
            PANEL_W = Math.round(hud.permanentRightWidth(width));
        } else {
            PANEL_W = themePanelW;
        }
        // At least 1 so the perspective camera never gets a zero or negative width when the
        // sidebar fills the window.
        camera.viewportWidth = Math.max(1, width - PANEL_W);
        camera.viewportHeight = height;
        camera.update();
    }

    /**
     * Generates the body and title fonts from DejaVu Sans at the current theme
     * sizes. No-op when both fonts already exist at those sizes; otherwise the
     * old fonts are disposed and replaced.
     */
    private void ensureFonts() {
        int wantFontPx  = theme.fontPx();
        int wantTitlePx = theme.titleFontPx();
        // On the first call both fonts are null, so this falls through and builds them.
        if (font != null && titleFont != null
                && wantFontPx == fontPx && wantTitlePx == titleFontPx) return;

        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(
                Gdx.files.classpath("fonts/DejaVuSans.ttf"));
        // Both new fonts are generated before the old ones are disposed. The generator is released
        // right after, once both sizes are done.
        BitmapFont newFont      = UiFontFactory.generate(generator, wantFontPx);
        BitmapFont newTitleFont = UiFontFactory.generate(generator, wantTitlePx);
        generator.dispose();
        // The old fonts are freed only after their replacements exist. Callers must rebuild
        // anything holding the old fonts, as resize does with the skin.
        if (font != null) font.dispose();
        if (titleFont != null) titleFont.dispose();
        font = newFont;
        titleFont = newTitleFont;
        fontPx = wantFontPx;
        titleFontPx = wantTitlePx;
    }

    /**
     * Builds (or rebuilds) {@link #uiSkin} whenever the fonts it was built from
     * change, disposing the old skin first.
     */
    private void ensureUiSkin() {
        // This compares by identity, not by size. A rebuild happens only when ensureFonts has
        // swapped in new font objects.
        if (uiSkin != null && skinBodyFont == font && skinTitleFont == titleFont) return;
        if (uiSkin != null) uiSkin.dispose();
        uiSkin = UiSkinFactory.build(theme, font, titleFont);
        skinBodyFont = font;
        skinTitleFont = titleFont;
    }

    // ---------- dispose ----------
    @Override
    public void dispose() {
        // Close the last perf window and print the final summary.
        frameStats.sampleGcWindow();
        // The summary goes to standard output before any resource is torn down.
        System.out.println(frameStats.formatFinalSummary());
        // Stop watching templates before the client's state is torn down.
        if (templateWatcher != null) { templateWatcher.close(); templateWatcher = null; }
        // The stage is disposed before the skin its widgets were built from.
        if (uiStage != null) uiStage.dispose();
        if (uiSkin != null) uiSkin.dispose();
        if (mapPickBuffer != null) mapPickBuffer.dispose();

        if (roomModel != null) roomModel.dispose();
        // Each leaf owns its own model, separate from roomModel.
        for (DoorLeaf leaf : doorLeaves) leaf.model.dispose();
        doorLeaves.clear();

        if (modelBatch != null) modelBatch.dispose();
        if (decalBatch != null) decalBatch.dispose();

        // A null check is applied per entry, so null values in the map are tolerated.
        for (Texture t : occupantTextures.values()) {
            if (t != null) t.dispose();
        }
        occupantTextures.clear();
        for (Texture t : assetTextures.values()) { disposeTexture(t); }
        assetTextures.clear();
        sheetRegions.clear();   // crops only — their backing Textures die with assetTextures above
        sheetRegionsMirrored.clear();   // same: flipped views over the same backing Textures
        activityRegions.clear();   // same: crops over assetTextures' backing Textures
        baseSheetRegions.clear();   // same: crops over assetTextures' backing Textures
        baseSheetRegionsMirrored.clear();   // same: flipped views over the same backing Textures
        poseRegions.clear();   // same: full-image views over assetTextures' backing Textures
        // Overrides are cleared with the crop caches because they only shape those crops.
        cellBoundsOverrides.clear();   // not GL resources
        for (Texture t : skyboxTextures.values()) { disposeTexture(t); }
        skyboxTextures.clear();

        disposeTexture(sheetEditPreviewTexture);
        sheetEditPreviewTexture = null;

        if (hudBatch != null) hudBatch.dispose();
        if (shapes != null) shapes.dispose();
        if (font != null) font.dispose();
        if (titleFont != null) titleFont.dispose();
        // textures is final and initialized at construction, so this check never fails.
        if (textures != null) textures.dispose();
        // Don't persist the map in replay mode.
        if (replayDriver == null) autoMap.save(mapFile);
        // The HUD layout is saved in both live and replay modes, unlike the map.
        saveHudLayout();
        if (audioBus != null) audioBus.disposeAll();
        if (musicDirector != null) musicDirector.dispose();
        // The connection is closed last, after local state has been saved.
        if (connection != null) connection.close();
    }

}
