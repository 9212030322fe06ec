package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.FootstepSfx;
import com.syvofen.gm.client.audio.SfxRecipes;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.protocol.AreaEditSync;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.DoorSync;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.SurfaceGroupsSync;
import com.syvofen.gm.common.protocol.TextureTemplateSync;
import com.syvofen.gm.common.world.SurfaceRecipe;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class GraphicalMudClient extends ApplicationAdapter {
    private int PANEL_W = 320;
    /** The graphical interface's typography, derived from the design-resolution height. */
    private UiTheme theme = UiTheme.forScreen(768);
    private ReplayDriver replayDriver;

    private boolean recallEnabled = false;

    boolean isAdmin = false;

    final StringBuilder textBuffer = new StringBuilder();

    private String textTitle = "";

    private String textHint = "";

    int textMaxLen = 24;

    private boolean textSecret;

    int textPromptSeq;
    String notice = "";

    ServerConnection connection;

    private final List<AnimatedTexture> lavaSurfaces = new ArrayList<>();

    final Map<String, Texture> assetTextures = new HashMap<>();

    final Map<String, String> assetMimeTypes = new HashMap<>();

    final Map<String, CellBoundsOverride> cellBoundsOverrides = new HashMap<>();

    AssetImageCache assetImageCache = new AssetImageCache();

    private Stage uiStage;
    private Skin uiSkin;
    private MenuOverlay menuOverlay;
    private TextEntryOverlay textEntryOverlay;
    private TextMenuOverlay textMenuOverlay;
    private HelpOverlay helpOverlay;
    private HelpBrowserModel helpBrowser;
    private TexPickerOverlay texPickerOverlay;
    private SkyAdjustOverlay skyAdjustOverlay;
    private RawSheetOverlay rawSheetOverlay;
    private SheetEditPanel sheetEditPanel;
    private MobEditPanel mobEditPanel;
    private AreaEditPanel areaEditPanel;
    private AreaGroupMaterialPicker areaGroupMaterialPickerOverlay;
    AreaGroupMaterialPickerModel areaGroupMaterialPicker;
    String areaGroupMaterialPickerTagId;
    private BitmapFont font;

    private BitmapFont titleFont;
    String currentRoomId;
    String currentAreaSlug;
    String currentAreaName;
    String currentAreaResetMsg;
    int currentAreaScale;
    final SurfaceGroupCache surfaceGroupCache = new SurfaceGroupCache();
    private int footstepCounter;
    MobEditDialog mobEditDialog;
    AreaEditDialog areaEditDialog;
    ScriptEditorDialog scriptEditorDialog;
    private ScriptEditorOverlay scriptEditorOverlay;
    int scriptEditorOpenSeq;

    private SettingsConfig settings;
    private List<String> texPickerAll = List.of();
    List<String> texPickerMatches = List.of();
    int texPickerSel;
    private int menuSelIndex;
    private OccupantView rawSheetOccupant;
    MobTemplateView rawSheetTemplate;
    private int rawSheetSel;
    private boolean sheetEditOpen;
    private boolean sheetEditEraseMode;
    final List<int[]> sheetEditKeyColors = new ArrayList<>();
    private int sheetEditTolerance = 90;
    private int sheetEditFringeTolerance = 120;
    private int sheetEditFringeDilationPasses = 2;
    final List<int[]> sheetEditErasePoints = new ArrayList<>();
    private int sheetEditEraseTolerance = 32;
    private Texture sheetEditPreviewTexture;
    private String textMenuTitle;
    private List<String> textMenuLines = List.of();
    private boolean skyAdjustAreaScope;
    private float skyAdjustRotation;
    private float skyAdjustYShift;

    private final TextureFactory textures = new TextureFactory();

    private boolean templateRebuildPending;

    private final List<Texture[]> pendingTemplateDispose = new ArrayList<>();

    private final Map<String, Long> appliedTemplateVersions = new HashMap<>();

    private final Map<String, String> suppressUploadContent = new HashMap<>();

    private final Set<String> pendingTemplateFetches = new HashSet<>();

    final AutoMap autoMap = new AutoMap();

    private AudioBus audioBus;

    static TemplateWatcher startTemplateWatcherOrNull(Path dir, Consumer<String> onTemplateChanged) {
        try {
            TemplateWatcher watcher = new TemplateWatcher(dir, onTemplateChanged);
            watcher.start();
            return watcher;
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE WATCHER: failed to start (" + e
                    + ") — live reload disabled");
            return null;
        }
    }

    /**
     * Runs on the caller's thread and only posts work, because texture eviction and disposal have
     * to happen on the render thread that owns the GL context. "*" reloads every template and
     * never uploads anything.
     */
    void onTemplateFileChanged(String templateId) {
        try {
            if ("*".equals(templateId)) {
                Gdx.app.postRunnable(this::reloadAllTemplatesOnRenderThread);
                return;
            }
            // A template that still exists but fails to load is skipped, so a half-written file
            // keeps the textures already in use instead of evicting them.
            if (!shouldInvalidateOnTemplateEvent(textures.templates(), templateId)) {
                return;
            }
            Gdx.app.postRunnable(() -> {
                reloadTemplateOnRenderThread(templateId);
                maybeUploadChangedTemplate(templateId);
            });
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE RELOAD FAILED: " + templateId + " (" + e + ")");
        }
    }

    /**
     * True when the template is gone from the store (its textures must go too) or when it loads.
     * False only when it exists but does not load.
     */
    static boolean shouldInvalidateOnTemplateEvent(RecipeTemplateStore store, String templateId) {
        if (!store.has(templateId)) {
            return true;
        }
        return store.load(templateId) != null;
    }

    private void reloadTemplateOnRenderThread(String templateId) {
        List<Texture[]> disposed = new ArrayList<>();
        int removed;
        try {
            removed = textures.invalidateTemplate(templateId, disposed);
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE RELOAD FAILED: " + templateId + " (" + e + ")");
            return;
        }
        finishTemplateReload(templateId, disposed, removed);
    }

    private void reloadAllTemplatesOnRenderThread() {
        List<Texture[]> disposed = new ArrayList<>();
        int removed;
        try {
            removed = textures.invalidateAllTemplates(disposed);
        } catch (RuntimeException e) {
            System.err.println("TEMPLATE RELOAD FAILED: * (" + e + ")");
            return;
        }
        finishTemplateReload("*", disposed, removed);
    }

    /**
     * Evicted textures pile up in pendingTemplateDispose and are disposed only once a rebuild
     * succeeds, or when there is no room to rebuild. After a failed rebuild the pending flag stays
     * set, so the next reload rebuilds even if it evicts nothing.
     */
    private void finishTemplateReload(String templateId, List<Texture[]> disposed, int removed) {
        pendingTemplateDispose.addAll(disposed);
        if (!shouldRebuildAfterTemplateEviction(removed, templateRebuildPending)) {
            return;
        }
        // Read currentRoomId once here, so the dispose decision matches whether a rebuild was
        // actually tried.
        boolean hadRoom = currentRoomId != null;
        boolean rebuildSucceeded = true;
        if (hadRoom) {
            try {
                rebuildNeighborhood(currentRoomId);
            } catch (RuntimeException e) {
                System.err.println("TEMPLATE RELOAD FAILED: " + templateId + " (" + e + ")");
                rebuildSucceeded = false;
            }
        }
        boolean swapped = shouldDisposeAfterTemplateReload(hadRoom, rebuildSucceeded);
        templateRebuildPending = !swapped;
        if (swapped) {
            disposeEvictedTextures(pendingTemplateDispose);
            pendingTemplateDispose.clear();
        }
    }

    /**
     * suppressUploadContent is consumed on every event, even "*". The upload is skipped only when
     * the file equals what the last server sync wrote, so a sync is not echoed back to the server
     * as an upload.
     */
    void maybeUploadChangedTemplate(String templateId) {
        String json = "*".equals(templateId) ? null : textures.templates().loadJson(templateId);
        String suppressedContent = suppressUploadContent.remove(templateId);
        if (json != null && json.equals(suppressedContent)) {
            return;
        }
        // Only an admin with an open connection uploads. A template that exists no more (json
        // null) is never sent.
        if (!"*".equals(templateId) && isAdmin && connection != null && connection.isOpen()) {
            if (json == null) {
                return;
            }
            connection.send(ClientCommand.uploadTextureTemplate(templateId, json));
            return;
        }
    }

    /**
     * pendingTemplateFetches holds one request per id until a sync for that id arrives. With no
     * open connection nothing is recorded, so a later miss asks again.
     */
    void onTemplateMiss(String templateId) {
        if (templateId != null && !templateId.isEmpty() && connection != null && connection.isOpen()) {
            if (!pendingTemplateFetches.add(templateId)) {
                return;
            }
            connection.send(ClientCommand.fetchTextureTemplate(templateId));
            return;
        }
    }

    void applyTextureTemplateSync(TextureTemplateSync sync) {
        if (sync == null || sync.id == null) {
            return;
        }
        // The id is sanitized before use, and the same form keys the pending, version and
        // suppression maps. An id that sanitizes to empty is dropped.
        String id = RecipeTemplateStore.sanitize(sync.id);
        if (id.isEmpty()) {
            return;
        }
        // Cleared before the status check, so a rejected or failed fetch can be asked for again.
        pendingTemplateFetches.remove(id);
        if (!"OK".equals(sync.status)) {
            if ("REJECTED".equals(sync.status)) {
                System.err.println("TEXTURE TEMPLATE UPLOAD REJECTED: " + id + " (" + sync.note + ")");
            }
            return;
        }
        // A version no newer than the applied one is ignored only while the local copy still
        // loads. A missing or broken local file is rewritten even at the same version.
        Long appliedVersion = appliedTemplateVersions.get(id);
        if (appliedVersion != null && sync.version <= appliedVersion
                && textures.templates().load(id) != null) {
            return;
        }
        // Recorded before saveJson because writing the file fires the watcher, and its upload
        // check must find this content. It is removed again if the write fails.
        suppressUploadContent.put(id, sync.recipeJson);
        try {
            textures.templates().saveJson(id, sync.recipeJson);
        } catch (RuntimeException e) {
            System.err.println("TEXTURE TEMPLATE STORE WRITE FAILED: " + id + " (" + e + ")");
            suppressUploadContent.remove(id);
            return;
        }
        appliedTemplateVersions.put(id, sync.version);
        // Reloads now rather than waiting for the watcher event the write also causes.
        reloadTemplateOnRenderThread(id);
    }

    void applySurfaceGroupsSync(SurfaceGroupsSync sync) {
        if (sync == null) {
            return;
        }
        surfaceGroupCache.apply(sync.areaSlug, sync.surfaceGroups);
    }

    void applyAreaEditSync(AreaEditSync sync) {
        if (sync == null) {
            return;
        }
        // A refusal only shows a notice and leaves the current area fields alone.
        if (!"OK".equals(sync.status)) {
            notice = sync.note != null ? sync.note : "Area edit refused.";
            return;
        }
        // Edits for another area are ignored. With no current area slug, any sync is accepted.
        if (currentAreaSlug != null && !currentAreaSlug.equals(sync.slug)) {
            return;
        }
        currentAreaName = sync.name;
        currentAreaResetMsg = sync.resetMsg;
        currentAreaScale = sync.scale;
    }

    /**
     * Example: removed 0 with a rebuild still pending from a failed attempt gives true.
     */
    static boolean shouldRebuildAfterTemplateEviction(int removed, boolean rebuildPending) {
        return removed > 0 || rebuildPending;
    }

    /**
     * With no room there is nothing drawn from the old textures, so they can be disposed at once.
     */
    static boolean shouldDisposeAfterTemplateReload(boolean hadRoom, boolean rebuildSucceeded) {
        return !hadRoom || rebuildSucceeded;
    }

    private void disposeEvictedTextures(List<Texture[]> disposed) {
        for (Texture[] frames : disposed) {
            if (frames == null) {
                continue;
            }
            for (Texture t : frames) {
                disposeTexture(t);
            }
        }
    }

    /**
     * A surface whose frame texture comes back null keeps its previous frame.
     */
    private void updateLavaAnimation() {
        if (lavaSurfaces.isEmpty()) {
            return;
        }
        int frame = lavaFrameIndex();
        for (AnimatedTexture anim : lavaSurfaces) {
            Texture tex = textures.surface(anim.key, anim.r, anim.g, anim.b, anim.tweak, frame);
            if (tex != null) {
                anim.attribute.textureDescription.texture = tex;
            }
        }
    }

    /**
     * Replays always use frame 0, so playback does not depend on the wall clock.
     */
    private int lavaFrameIndex() {
        if (replayDriver != null) {
            return 0;
        }
        // 12 frames, 180 ms each
        return (int) ((System.currentTimeMillis() / 180L) % 12L);
    }

    private void syncTextEntryOverlay(int w, int h) {
        textEntryOverlay.sync(uiStage, uiSkin, theme, textTitle, textHint, textMaxLen, textSecret,
                textBuffer.toString(), textPromptSeq, w, h);
    }

    private void syncMenuOverlay(int w, int h, String title, String[] lines) {
        syncMenuOverlay(w, h, title, lines, null);
    }

    private void syncMenuOverlay(int w, int h, String title, String[] lines, boolean[] dim) {
        syncMenuOverlay(w, h, title, lines, dim, null);
    }

    private void syncMenuOverlay(int w, int h, String title, String[] lines, boolean[] dim,
                                 String[] tooltips) {
        menuOverlay.sync(uiStage, uiSkin, theme, font, titleFont, title, lines, dim, tooltips,
                menuSelIndex, w, h);
    }

    /** Plain read-only list overlay. */
    private void syncTextMenuOverlay(int w, int h) {
        textMenuOverlay.sync(uiStage, uiSkin, theme, font, titleFont, textMenuTitle, textMenuLines,
                w, h);
    }

    private void syncHelpOverlay(int w, int h) {
        helpBrowser.setGates(isAdmin, recallEnabled, hasVerticalExit());
        helpOverlay.sync(uiStage, uiSkin, theme, font, titleFont, helpBrowser,
                settings.keyBindings, w, h);
    }

    private void syncTexPickerOverlay(int w, int h) {
        texPickerOverlay.sync(uiStage, uiSkin, theme, font, titleFont, texPickerMatches,
                texPickerAll.isEmpty(), texPickerSel, 10, w, h);
    }

    /** Raw-sheet viewer: entry list, plus the sheet-edit panel while editing a template. */
    private void syncRawSheetOverlay(int w, int h) {
        List<RawSheetEntries.Entry> entries =
                rawSheetOccupant != null ? RawSheetEntries.build(rawSheetOccupant)
                        : RawSheetEntries.build(rawSheetTemplate);
        String title = "Raw sheets: "
                + (rawSheetOccupant != null
                        ? occupantMenuLabel(rawSheetOccupant, isAdmin)
                        : mobTemplateLabel(rawSheetTemplate));
        // Template-level viewing carries the sheet-edit panel; live-occupant viewing stays
        // read-only.
        RawSheetEntries.Entry current =
                rawSheetTemplate != null ? currentRawSheetEntry() : null;
        // The preview is built only while editing a template, and is cleared whenever the panel is
        // not shown.
        if (sheetEditOpen && current != null) {
            requestAssetOriginalIfNeeded(current.assetId);
            updateSheetEditPreview(current);
            rawSheetOverlay.setPreviewTexture(sheetEditPreviewTexture);
            sheetEditPanel.sync(uiStage, uiSkin, theme, sheetEditEraseMode, sheetEditKeyColorHex(),
                    sheetEditTolerance, sheetEditFringeTolerance, sheetEditFringeDilationPasses,
                    sheetEditRekeyDisabledReason(current.assetId),
                    sheetEditErasePoints.size(), sheetEditEraseTolerance, w, h);
        } else {
            clearSheetEditPreviewTexture();
            rawSheetOverlay.setPreviewTexture(null);
            sheetEditPanel.hide();
        }
        rawSheetOverlay.sync(uiStage, uiSkin, theme, font, titleFont, title, entries, rawSheetSel,
                assetTextures::get, assetMimeTypes::get, assetImageCache::load,
                cellBoundsOverrides::get, this::sendAdmin, this::refetchAsset,
                rawSheetTemplate != null, w, h);
    }

    private List<String> sheetEditKeyColorHex() {
        List<String> hex = new ArrayList<>();
        // Each key colour is read as at least three ints: red, green, blue.
        for (int[] rgb : sheetEditKeyColors) {
            hex.add(SheetEditPreview.toHex(rgb[0], rgb[1], rgb[2]));
        }
        return hex;
    }

    private void refetchAsset(String assetId) {
        connection.send(ClientCommand.fetchAsset(assetId));
    }

    /** Mob inspect & edit dialog. */
    private void syncMobEditPanel(int w, int h) {
        mobEditPanel.sync(uiStage, uiSkin, theme,
                "Inspect: " + mobTemplateLabel(mobEditDialog.template),
                mobEditDialog, w, h);
    }

    /** Area edit dialog. */
    private void syncAreaEditPanel(int w, int h) {
        areaEditPanel.sync(uiStage, uiSkin, theme, "Edit Area", currentAreaEditRows(),
                areaEditDialog.focusedRow, w, h);
    }

    /** Area group material picker modal. */
    private void syncAreaGroupMaterialPickerOverlay(int w, int h) {
        if (areaGroupMaterialPicker == null || areaGroupMaterialPickerOverlay == null) return;
        areaGroupMaterialPickerOverlay.sync(uiStage, uiSkin, theme, areaGroupMaterialPicker, w, h);
    }

    /** Opens the material picker for a painted group, seeded from the group's current template. */
    private void openAreaGroupMaterialPicker(String tagId) {
        SurfaceRecipe current = surfaceGroupCache.groups().get(tagId);
        // Only a template-backed recipe seeds the picker. Any other material opens it with null.
        String currentTemplate = current != null && current.isTemplate()
                ? current.templateName() : null;
        areaGroupMaterialPickerTagId = tagId;
        areaGroupMaterialPicker = AreaGroupMaterialPickerModel.open(
                textures.templates().names(), currentTemplate);
    }

    private void closeAreaGroupMaterialPicker() {
        areaGroupMaterialPicker = null;
        areaGroupMaterialPickerTagId = null;
        if (areaGroupMaterialPickerOverlay != null) areaGroupMaterialPickerOverlay.hide();
    }

    void onAreaGroupMaterialPickerSelected(String name) {
        if (areaGroupMaterialPicker == null) return;
        areaGroupMaterialPicker.select(name);
    }

    void confirmAreaGroupMaterialPicker() {
        if (areaGroupMaterialPicker == null || areaGroupMaterialPickerTagId == null) return;
        String name = areaGroupMaterialPicker.confirmName();
        if (name == null) return;
        // Taken before closing, because closeAreaGroupMaterialPicker clears the field.
        String tagId = areaGroupMaterialPickerTagId;
        closeAreaGroupMaterialPicker();
        // Sets the group's material to the chosen template.
        nudgeAreaGroupRecipe(tagId, r -> r.setMaterial("tpl:" + name));
    }

    /** Per-frame modal handling for the material picker: buttons, Enter, Esc, backdrop click. */
    private void handleAreaGroupMaterialPicker() {
        if (areaGroupMaterialPickerOverlay == null || areaGroupMaterialPicker == null) return;
        // Checked in priority order with a return after each, so a frame acts once: the select
        // button, then Esc, then Enter, then closing.
        if (areaGroupMaterialPickerOverlay.consumeSelectRequested()) {
            confirmAreaGroupMaterialPicker();
            return;
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Esc backs out one layer: search back to the list, the list closes the picker.
            if (areaGroupMaterialPicker.isSearchMode()) {
                areaGroupMaterialPicker.clearQuery();
                areaGroupMaterialPickerOverlay.clearSearchField();
            } else {
                closeAreaGroupMaterialPicker();
            }
            return;
        }
        // Enter acts only once a name can be confirmed. Otherwise it falls through to the close
        // checks.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                && areaGroupMaterialPicker.confirmName() != null) {
            confirmAreaGroupMaterialPicker();
            return;
        }
        boolean closeRequested = areaGroupMaterialPickerOverlay.consumeCloseRequested();
        boolean leftJustPressed = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT);
        boolean over = false;
        boolean onCloseControl = false;
        if (leftJustPressed) {
            float mx = Gdx.input.getX();
            // Gdx.input Y grows downward, while the overlay's hit tests use a Y that grows upward
            // from the bottom edge.
            float my = Gdx.graphics.getHeight() - Gdx.input.getY();
            over = areaGroupMaterialPickerOverlay.contains(mx, my);
            onCloseControl = areaGroupMaterialPickerOverlay.closeControlContains(mx, my);
        }
        if (AreaGroupMaterialPicker.shouldClose(closeRequested, leftJustPressed, over,
                onCloseControl)) {
            closeAreaGroupMaterialPicker();
        }
    }

    /** The in-client script editor overlay. */
    private void syncScriptEditorOverlay(int w, int h) {
        scriptEditorOverlay.sync(uiStage, uiSkin, theme, scriptEditorDialog, scriptEditorOpenSeq, w, h);
    }

    private static String mobTemplateLabel(MobTemplateView view) {
        // A null or blank short description falls back to the slug.
        return view.shortDescr != null && !view.shortDescr.isBlank() ? view.shortDescr : view.slug;
    }

    /** Skybox adjust-mode instruction band. */
    private void renderSkyAdjustDialog(int w) {
        // Kept at least 1 when the window is narrower than the panel. Example: w 1024 with PANEL_W
        // 320 gives 704.
        int viewW = Math.max(1, w - PANEL_W);
        float pad = theme.padLarge();
        float bandH = font.getLineHeight() * 3f + pad * 2f;
        float x = pad;
        float bandW = viewW - pad * 2f;
        String scope = skyAdjustAreaScope ? "whole area" : "this room";
        String line1 = "Adjust skybox (" + scope + ") - drag it into place, then OK";
        // Example: a shift of 0.15 shows as "+15%", and -0.05 as "-5%".
        int yShiftPct = Math.round(skyAdjustYShift * 100f);
        String line2 = String.format("Left/Right rotate: %d deg      Up/Down raise/lower: %+d%%",
                Math.round(skyAdjustRotation), yShiftPct);
        String line3 = "Drag the sky or use the arrows. Enter or click OK to keep it. Esc cancels.";
        skyAdjustOverlay.sync(uiStage, uiSkin, theme, line1, line2, line3, x, pad, bandW, bandH);
    }

    /** Plays the UI button click on the audio bus. */
    private void playUiClick() {
        if (audioBus != null) audioBus.playSfx(SfxRecipes.UI_CLICK.name(), 1f);
    }

    /** A door sync landed: play its open/close sound, attenuated by distance to the door's room. */
    private void playDoorSfx(DoorSync sync) {
        if (audioBus == null) return;
        String key = sync.closed ? SfxRecipes.DOOR_CLOSE.name() : SfxRecipes.DOOR_OPEN.name();
        audioBus.playSfx(key, attenuationForRoom(sync.roomId));
    }

    /**
     * Distance falloff for a far-event sound, from the automapper's grid: {@code 1.0} for the
     * listener's own room or a null room, {@code 0.0} when either room is not on the map yet,
     * otherwise by the grid distance between the two rooms.
     */
    private float attenuationForRoom(String roomId) {
        // A null room counts as local, so the sound plays at full volume.
        if (roomId == null || roomId.equals(currentRoomId)) return 1f;
        AutoMap.Node from = autoMap.get(currentRoomId);
        AutoMap.Node to = autoMap.get(roomId);
        if (from == null || to == null) return 0f;
        // Manhattan distance on the map grid. Example: (0,0) to (2,-1) is 3.
        int gridDistance = Math.abs(to.gx - from.gx) + Math.abs(to.gy - from.gy);
        return AudioBus.attenuationFor(gridDistance);
    }

    /** Plays the footstep for the entered sector. */
    private void playFootstepSfx(String sector) {
        if (audioBus == null) return;
        // The counter advances on every step, so the recipe key can vary from one step to the
        // next.
        audioBus.playSfx(FootstepSfx.recipeKeyFor(sector, footstepCounter++), 1f);
    }

    private int resolveMenuRow(String title, String[] lines) {
        // Clamped first, because the row count can change between frames.
        menuSelIndex = PanelMetrics.clampMenuIndex(menuSelIndex, lines.length);
        if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) {
            menuSelIndex = PanelMetrics.moveMenuIndex(menuSelIndex, -1, lines.length);
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) {
            menuSelIndex = PanelMetrics.moveMenuIndex(menuSelIndex, 1, lines.length);
        }
        int clicked = menuOverlay.consumeClickedRow();
        // A clicked row replaces the keyboard selection in the same frame.
        if (clicked >= 0) menuSelIndex = clicked;
        boolean enter = Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_ENTER);
        return PanelMetrics.resolveCommittedRow(clicked, enter, menuSelIndex);
    }

}
