package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.syvofen.gm.client.audio.AudioBus;
import com.syvofen.gm.client.audio.AudioSettings;
import com.syvofen.gm.client.audio.MusicDirector;
import com.syvofen.gm.client.audio.SoundFonts;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.AccountSync;
import com.syvofen.gm.common.protocol.AdminSync;
import com.syvofen.gm.common.protocol.AreaAtlasSync;
import com.syvofen.gm.common.protocol.AreaEditSync;
import com.syvofen.gm.common.protocol.AssetData;
import com.syvofen.gm.common.protocol.AssetOriginalData;
import com.syvofen.gm.common.protocol.AssetSync;
import com.syvofen.gm.common.protocol.AuthError;
import com.syvofen.gm.common.protocol.CaptchaChallenge;
import com.syvofen.gm.common.protocol.CharacterCreateError;
import com.syvofen.gm.common.protocol.CharacterSheetSync;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.CombatEvent;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.DoorSync;
import com.syvofen.gm.common.protocol.EffectsSync;
import com.syvofen.gm.common.protocol.GotoBrowseSync;
import com.syvofen.gm.common.protocol.HelpSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.LimboTokenSync;
import com.syvofen.gm.common.protocol.MobBrowseSync;
import com.syvofen.gm.common.protocol.MobInspectSync;
import com.syvofen.gm.common.protocol.ObjectTemplateListSync;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.PartySync;
import com.syvofen.gm.common.protocol.PlayerBrowseSync;
import com.syvofen.gm.common.protocol.PresenceSync;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomEditSync;
import com.syvofen.gm.common.protocol.RoomSync;
import com.syvofen.gm.common.protocol.ServerFlagsSync;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.SheetImageEditSync;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.SongData;
import com.syvofen.gm.common.protocol.SurfaceGroupsSync;
import com.syvofen.gm.common.protocol.TextureTemplateSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.protocol.UpdateRequired;
import com.syvofen.gm.common.protocol.VitalsSync;
import com.syvofen.gm.common.protocol.WhereSync;
import com.syvofen.gm.common.protocol.WhoSync;
import com.syvofen.gm.common.protocol.WorldTimeSync;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.WorldClock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GraphicalMudClient extends ApplicationAdapter {

    private enum Phase { LAUNCH, LOGIN, SELECT, WORLD, DISCONNECTED }

    /**
     * Starts as WORLD, so room syncs are accepted before any phase change.
     */
    private Phase phase = Phase.WORLD;

    /** Replay driver (null in live mode). */
    private ReplayDriver replayDriver;

    /** Whether the HUD is hidden. */
    private boolean hudHidden;

    /** Mouse wheel: zoom the camera in the room editor's live preview region. */
    private boolean onRoomEditWheel(float amountY) {
        // Returning false lets the wheel event go to other handlers when no room editor is open or
        // the backend is not ready.
        if (roomEditDialog == null || com.badlogic.gdx.Gdx.input == null
                || com.badlogic.gdx.Gdx.graphics == null) return false;
        int w = com.badlogic.gdx.Gdx.graphics.getWidth();
        int h = com.badlogic.gdx.Gdx.graphics.getHeight();
        // Clamped to at least 1, so a window narrower than PANEL_W still gives a positive preview
        // width.
        int viewW = Math.max(1, w - PANEL_W);
        float mx = com.badlogic.gdx.Gdx.input.getX();
        // Unlike handleHudConfig, y is not flipped here, because the preview region test uses
        // top-left coordinates.
        float my = com.badlogic.gdx.Gdx.input.getY(); // top-left origin = panel space
        if (!roomEditDialog.inPreviewRegion(mx, my, viewW, h)) return false;
        // Wheel delta is halved and negated. For example, amountY = 1 gives zoomBy(-0.5f) and
        // amountY = -2 gives zoomBy(1.0f).
        roomEditDialog.zoomBy(-amountY * 0.5f);
        return true;
    }

    private int PANEL_W = 320;
    /** Responsive sizing, re-derived from screen height. */
    private UiTheme theme = UiTheme.forScreen(768);


    String notice = "";

    // --- account / auth state ------------------------------------------------


    String myName;

    ServerConnection connection;

    private WorldClock worldClock = WorldClock.defaults();

    private String currentSongHash;

    private byte[] currentSongBytes;

    private Stage uiStage;

    private Skin uiSkin;

    private HudConfigOverlay hudConfigOverlay;

    private BitmapFont titleFont;

    private RoomEditDialog roomEditDialog;

    private SettingsConfig settings;

    private SettingsDialog settingsDialog;

    private SettingsWindow settingsWindow;

    // Texture-panel state: the target surface and the draft being edited.
    SurfaceRecipe texDraft;
    private Surface texTarget = Surface.ALL;
    private TexturePanelWindow texturePanelWindow;
    private final TextureFactory textures = new TextureFactory();

    private AudioBus audioBus;

    private MusicDirector musicDirector;

    private String appliedMusicSoundfont;

    HudLayout hud;

    private String hudLoadedFor;

    private static String channelLabel(ChatChannel c) {
        switch (c) {
            case WORLD: return "world";
            case PM: return "tell";
            case WHISPER: return "whisper";
            case PARTY: return "party";
            case AREA: return "yell";
            case EMOTE: return "emote";
            // Any channel not listed above, including values added later, is labelled as say.
            default: return "say";
        }
    }

    private static String channelHint(ChatChannel c) {
        // Private and whisper messages must start with the recipient name, so only those channels
        // show the extra hint.
        return (c == ChatChannel.PM || c == ChatChannel.WHISPER)
                ? "Tab: channel   Enter: send   Esc: cancel   (type: <name> <message>)"
                : "Tab: channel   Enter: send   Esc: cancel";
    }

    // ---- graphical HUD layout (drag-move + corner-resize w/h) ----

    private void loadHudLayoutIfNeeded(int w, int h) {
        // The layout is reloaded only when the character name differs from the one last loaded. A
        // null name keeps whatever hud is already held, which may be null.
        if (myName != null && !myName.equals(hudLoadedFor)) {
            hud = HudLayout.loadFor(myName, w, h);
            hudLoadedFor = myName;
        }
    }

    private void saveHudLayout() {
        // The file is chosen by the current myName at save time.
        if (hud != null) hud.save(HudLayout.layoutFile(myName));
    }

    /** Toggles HUD visibility; hiding it first leaves (and saves) edit mode. */
    void toggleHudVisibility() {
        setHudVisible(!isHudVisible());
    }

    void setHudVisible(boolean visible) {
        // Edit mode is left before hiding so the layout is saved and the overlay closed. Showing
        // the HUD never enters edit mode.
        if (!visible) leaveHudEditModeIfActive();
        hudHidden = !visible;
    }

    boolean isHudVisible() { return !hudHidden; }

    private void leaveHudEditModeIfActive() {
        if (hud == null || !hud.isEditMode()) return;
        hud.setEditMode(false);
        if (hudConfigOverlay != null) {
            hudConfigOverlay.endGesture();
            hudConfigOverlay.hide();
        }
        saveHudLayout();
        notice = "HUD layout saved.";
    }

    private void toggleHudConfig() {
        // A true result means edit mode is now on. The false branch closes the overlay and saves,
        // as leaveHudEditModeIfActive does. It dereferences hud and hudConfigOverlay without null
        // checks.
        if (hud.toggleEditMode()) {
            notice = "Configure HUD: drag to move, drag the corner to resize  |  "
                    + "[L]ock  [V]isible  [R]eset  " + keyTag(InputAction.CONFIGURE_HUD) + "/[Esc] done";
        } else {
            hudConfigOverlay.endGesture();
            hudConfigOverlay.hide();
            saveHudLayout();
            notice = "HUD layout saved.";
        }
    }

    private void handleHudConfig() {
        // Escape leaves edit mode and ends the frame, so R, L and V pressed in the same frame are
        // ignored.
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            toggleHudConfig();
            return;
        }
        int w = com.badlogic.gdx.Gdx.graphics.getWidth();
        int h = com.badlogic.gdx.Gdx.graphics.getHeight();
        float mx = com.badlogic.gdx.Gdx.input.getX();
        // The y value is flipped so HUD hit tests use a bottom-left origin. For example, with h =
        // 768, a cursor at getY() = 100 becomes 668.
        float my = h - com.badlogic.gdx.Gdx.input.getY(); // bottom-left origin
        // Reset returns before the hover checks, so L and V do nothing in the frame R is pressed.
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            hud.resetToDefaults(w, h);
            notice = "HUD reset to defaults.";
            return;
        }
        HudWindow hovered = windowAt(mx, my);
        if (hovered != null && com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.L)) {
            hovered.locked = !hovered.locked;
            notice = hovered.id + (hovered.locked ? " locked" : " unlocked");
        }
        // L and V can both fire in one frame, and then the notice shows only the visibility
        // change.
        if (hovered != null && com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.V)) {
            hovered.visible = !hovered.visible;
            notice = hovered.id + (hovered.visible ? " shown" : " hidden");
        }
    }

    /** The last-listed HUD window containing the point, or null. */
    private HudWindow windowAt(float mx, float my) {
        // Later entries in hud.all() win over earlier ones, so where windows overlap the last one
        // listed is picked.
        HudWindow hit = null;
        for (HudWindow win : hud.all()) {
            if (win.contains(mx, my)) hit = win;
        }
        return hit;
    }

    private String hudConfigHint() {
        return "CONFIGURE HUD  \u2014  drag move / corner resize  |  [L]ock  [V]isible  [R]eset  "
                + keyTag(InputAction.CONFIGURE_HUD) + "/[Esc] done";
    }

    private SettingsDialog newSettingsDialog() {
        SettingsDialog d = new SettingsDialog(settings, audioBus.settings());
        d.soundfontOptions = SoundFonts.options();
        return d;
    }

    private void announceBindingMigrations() {
        if (settings.loadNotices.isEmpty()) return;
        java.util.List<String> notices = settings.loadNotices;
        // The list is swapped out before printing, so the next call finds it empty and returns at
        // once.
        settings.loadNotices = new java.util.ArrayList<>();
        com.badlogic.gdx.graphics.Color notice = new com.badlogic.gdx.graphics.Color(0.95f, 0.85f, 0.5f, 1f);
        pushChatLine("* Your saved controls were updated for this version:", notice);
        for (String line : notices) pushChatLine("  " + line, notice);
        // Saving here writes the migrated bindings, so the same notices are not produced again on
        // the next load.
        settings.save(SettingsConfig.settingsFile()); // persist the migration too
    }

    private void saveSettings() {
        settings.save(SettingsConfig.settingsFile());
        audioBus.settings().save(com.syvofen.gm.client.audio.AudioSettings.defaultFile());
        applyMusicSoundfontIfChanged();
    }

    /** A different soundfont choice retargets the music director for the current song. */
    private void applyMusicSoundfontIfChanged() {
        if (musicDirector == null) return;
        String want = audioBus.settings().musicSoundfont;
        // Objects.equals also treats two nulls as equal. The applied value is recorded even when
        // no song is loaded, so a later song is not restarted for the same choice.
        if (java.util.Objects.equals(want, appliedMusicSoundfont)) return;
        appliedMusicSoundfont = want;
        if (currentSongBytes != null) {
            // Clearing the target first and then retargeting to the same hash and bytes makes the
            // director take the current song up again under the new soundfont, rather than being
            // handed a hash it already holds.
            musicDirector.retarget(null, null);
            musicDirector.retarget(currentSongHash, currentSongBytes);
        }
    }

    private void applyLiveGraphicsSettings() {
        // The scale override must be set before forScreen so the new theme reflects it.
        UiTheme.setScaleOverride(settings.graphics.uiScaleOverride);
        theme = UiTheme.forScreen(com.badlogic.gdx.Gdx.graphics.getHeight());
        // PANEL_W follows the theme, and the room editor preview width is derived from it.
        PANEL_W = Math.round(theme.panelW());
        ensureFonts();
        ensureUiSkin();
        com.badlogic.gdx.Gdx.graphics.setVSync(settings.graphics.vsync);
        if (settings.graphics.fullscreen) {
            com.badlogic.gdx.Gdx.graphics.setFullscreenMode(
                    com.badlogic.gdx.Gdx.graphics.getDisplayMode());
        } else {
            com.badlogic.gdx.Gdx.graphics.setWindowedMode(
                    settings.graphics.windowWidth, settings.graphics.windowHeight);
        }
    }

    private void applyAndSaveGraphicsSettings() {
        applyLiveGraphicsSettings();
        saveSettings();
    }

    private void openSettingsDialog() {
        // Not during replay, and never reopen while already open.
        if (replayDriver != null || settingsDialog != null) return;
        settingsDialog = newSettingsDialog();
    }

    private void closeSettingsDialog() {
        if (settingsDialog == null) return;
        // The pending rebind is cancelled before the dialog is dropped, and settingsWindow must
        // exist here. Closing always saves, so adjustments survive even without an explicit save.
        settingsDialog.cancelRebind();
        settingsDialog = null;
        settingsWindow.hide();
        saveSettings();
    }

    private void handleSettingsDialog() {
        SettingsDialog d = settingsDialog;
        // While rebinding, the next keypress is captured as the new binding.
        if (d.rebindingAction != null) {
            if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
                d.cancelRebind();
                return;
            }
            // Sweep the keycode range for the pressed key.
            for (int code = 0; code <= 255; code++) {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(code)) {
                    d.captureKey(code);
                    // Settings are saved only once the capture ends the rebind. If rebindingAction
                    // is still set after captureKey, nothing is written.
                    if (d.rebindingAction == null) saveSettings();
                    return;
                }
            }
            // While a rebind waits for a key, every other dialog shortcut is skipped for the
            // frame.
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            closeSettingsDialog();
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.TAB)) {
            boolean shift = com.badlogic.gdx.Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                    || com.badlogic.gdx.Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
            if (shift) d.prevTab(); else d.nextTab();
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.UP)) {
            d.moveFocus(-1);
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) {
            d.moveFocus(1);
            return;
        }
        if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            // Graphics settings are re-applied and saved after any tab reset, not only on the
            // graphics tab.
            d.resetTabToDefaults();
            applyAndSaveGraphicsSettings();
            return;
        }
        switch (d.tab) {
            case CONTROLS -> {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) d.beginRebind();
            }
            case AUDIO -> {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
                    d.adjustAudio(-1); saveSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
                    d.adjustAudio(1); saveSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                        && d.focusedRow == 4) {
                    // Enter on the soundfont row advances it.
                    d.adjustAudio(1); saveSettings();
                }
            }
            case GRAPHICS -> {
                if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
                    d.adjustGraphics(-1); applyAndSaveGraphicsSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
                    d.adjustGraphics(1); applyAndSaveGraphicsSettings();
                } else if (com.badlogic.gdx.Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
                    d.adjustGraphics(1); applyAndSaveGraphicsSettings(); // cycle: advance
                }
            }
            default -> {
            }
        }
    }

    private void syncSettingsWindow(int w, int h) {
        // The screen is cleared to a dark backdrop before the settings window syncs, so nothing
        // from the previous frame shows behind it.
        com.badlogic.gdx.Gdx.gl.glClearColor(0.05f, 0.05f, 0.08f, 1f);
        com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT
                | com.badlogic.gdx.graphics.GL20.GL_DEPTH_BUFFER_BIT);
        settingsWindow.sync(uiStage, uiSkin, theme, titleFont, settingsDialog, w, h);
    }

    private void syncTexturePanelWindow(int w, int h) {
        texturePanelWindow.sync(uiStage, uiSkin, theme, titleFont, texTarget, texDraft,
                "Textures: " + texMaterialLabel(), textures.templates().names(), w, h);
    }

    private int keyFor(InputAction a) { return settings.keyBindings.keyFor(a); }

    private String keyTag(InputAction a) {
        return "[" + KeyBindings.keyLabel(keyFor(a)) + "]";
    }

    private void drainServer() {
        String json;
        // Every queued message is handled in one call. Types not listed below are skipped without
        // notice.
        while ((json = connection.poll()) != null) {
            String type = ProtocolJson.typeOf(json);
            if ("UPDATE_REQUIRED".equals(type)) {
                applyUpdateRequired(ProtocolJson.decode(json, UpdateRequired.class));
            } else if ("ACCOUNT_SYNC".equals(type)) {
                applyAccount(ProtocolJson.decode(json, AccountSync.class));
            } else if ("AUTH_ERROR".equals(type)) {
                applyAuthError(ProtocolJson.decode(json, AuthError.class));
            } else if ("CHARACTER_CREATE_ERROR".equals(type)) {
                applyCharacterCreateError(ProtocolJson.decode(json, CharacterCreateError.class));
            } else if ("ROOM_SYNC".equals(type)) {
                // Room syncs that arrive while in LOGIN or LAUNCH are dropped without changing
                // phase.
                if (phase == Phase.LOGIN || phase == Phase.LAUNCH) continue; // ignore stray room sync while logged out
                // Computed before phase is forced to WORLD, so it is true only for the first room
                // sync after SELECT or DISCONNECTED. Because phase starts as WORLD, a room sync
                // with no earlier phase change never counts as entering.
                boolean entering = phase != Phase.WORLD; // first sync after entering the world
                applySync(ProtocolJson.decode(json, RoomSync.class));
                phase = Phase.WORLD;
                // Runs on every room sync, but the notices print only once because the method
                // empties the list as it reads it.
                announceBindingMigrations();
                if (entering && replayDriver == null) {
                    // Session memory and the help request run only on entering the world in live
                    // mode, never during replay.
                    rememberSession();
                    requestHelpSyncOnce();
                }
            } else if ("ASSET_SYNC".equals(type)) {
                applyAsset(ProtocolJson.decode(json, AssetSync.class));
            } else if ("ASSET_DATA".equals(type)) {
                applyAssetData(ProtocolJson.decode(json, AssetData.class));
            } else if ("SONG_DATA".equals(type)) {
                applySongData(ProtocolJson.decode(json, SongData.class));
            } else if ("ROOM_EDIT".equals(type)) {
                applyRoomEdit(ProtocolJson.decode(json, RoomEditSync.class));
            } else if ("OCCUPANT_SYNC".equals(type)) {
                applyOccupantSync(ProtocolJson.decode(json, OccupantSync.class));
            } else if ("PRESENCE_SYNC".equals(type)) {
                applyPresence(ProtocolJson.decode(json, PresenceSync.class));
            } else if ("CHAT_EVENT".equals(type)) {
                applyChat(ProtocolJson.decode(json, ChatEvent.class));
            } else if ("COMBAT_EVENT".equals(type)) {
                applyCombat(ProtocolJson.decode(json, CombatEvent.class));
            } else if ("VITALS_SYNC".equals(type)) {
                applyVitals(ProtocolJson.decode(json, VitalsSync.class));
            } else if ("EFFECTS_SYNC".equals(type)) {
                applyEffects(ProtocolJson.decode(json, EffectsSync.class));
            } else if ("PARTY_SYNC".equals(type)) {
                applyPartySync(ProtocolJson.decode(json, PartySync.class));
            } else if ("ADMIN_RESULT".equals(type)) {
                applyAdminResult(ProtocolJson.decode(json, AdminSync.class));
            } else if ("WORLD_TIME_SYNC".equals(type)) {
                WorldTimeSync t = ProtocolJson.decode(json, WorldTimeSync.class);
                // A time sync replaces the clock wholesale and is applied in any phase.
                worldClock = new WorldClock(t.epochMillis, t.dayMillis);
            } else if ("DOOR_SYNC".equals(type)) {
                applyDoorSync(ProtocolJson.decode(json, DoorSync.class));
            } else if ("LIMBO_TOKEN".equals(type)) {
                LimboTokenSync limbo = ProtocolJson.decode(json, LimboTokenSync.class);
                saveLimboToken(limbo.token);
            } else if ("SERVER_FLAGS".equals(type)) {
                applyServerFlags(ProtocolJson.decode(json, ServerFlagsSync.class));
            } else if ("CAPTCHA_CHALLENGE".equals(type)) {
                applyCaptchaChallenge(ProtocolJson.decode(json, CaptchaChallenge.class));
            } else if ("WHO_SYNC".equals(type)) {
                applyWho(ProtocolJson.decode(json, WhoSync.class));
            } else if ("WHERE_SYNC".equals(type)) {
                applyWhere(ProtocolJson.decode(json, WhereSync.class));
            } else if ("SHOP_LIST_SYNC".equals(type)) {
                applyShopList(ProtocolJson.decode(json, ShopListSync.class));
            } else if ("TRAIN_LIST_SYNC".equals(type)) {
                applyTrainList(ProtocolJson.decode(json, TrainListSync.class));
            } else if ("CORPSE_SYNC".equals(type)) {
                applyCorpseSync(ProtocolJson.decode(json, CorpseSync.class));
            } else if ("QUEST_OFFER_SYNC".equals(type)) {
                applyQuestOffer(ProtocolJson.decode(json, QuestOfferSync.class));
            } else if ("INVENTORY_SYNC".equals(type)) {
                applyInventory(ProtocolJson.decode(json, InventorySync.class));
            } else if ("SESSION_LIST_SYNC".equals(type)) {
                applyAccountSessions(ProtocolJson.decode(json, SessionListSync.class));
            } else if ("AREA_ATLAS_SYNC".equals(type)) {
                applyAreaAtlas(ProtocolJson.decode(json, AreaAtlasSync.class));
            } else if ("GOTO_BROWSE_SYNC".equals(type)) {
                applyGotoBrowse(ProtocolJson.decode(json, GotoBrowseSync.class));
            } else if ("MOB_BROWSE_SYNC".equals(type)) {
                applyMobBrowse(ProtocolJson.decode(json, MobBrowseSync.class));
            } else if ("PLAYER_BROWSE_SYNC".equals(type)) {
                applyPlayerBrowse(ProtocolJson.decode(json, PlayerBrowseSync.class));
            } else if ("ABILITY_KIT_SYNC".equals(type)) {
                applyAbilityKit(ProtocolJson.decode(json, AbilityKitSync.class));
            } else if ("QUEST_SYNC".equals(type)) {
                applyQuestSync(ProtocolJson.decode(json, QuestSync.class));
            } else if ("MOB_INSPECT".equals(type)) {
                applyMobInspect(ProtocolJson.decode(json, MobInspectSync.class));
            } else if ("CHARACTER_SHEET_SYNC".equals(type)) {
                applyCharacterSheet(ProtocolJson.decode(json, CharacterSheetSync.class));
            } else if ("HELP_SYNC".equals(type)) {
                applyHelpSync(ProtocolJson.decode(json, HelpSync.class));
            } else if ("OBJECT_TEMPLATE_LIST_SYNC".equals(type)) {
                applyObjectTemplateList(ProtocolJson.decode(json, ObjectTemplateListSync.class));
            } else if ("ASSET_ORIGINAL_DATA".equals(type)) {
                applyAssetOriginalData(ProtocolJson.decode(json, AssetOriginalData.class));
            } else if ("SHEET_IMAGE_EDIT_SYNC".equals(type)) {
                applySheetImageEditSync(ProtocolJson.decode(json, SheetImageEditSync.class));
            } else if ("TEXTURE_TEMPLATE_SYNC".equals(type)) {
                applyTextureTemplateSync(ProtocolJson.decode(json,
                        TextureTemplateSync.class));
            } else if ("SURFACE_GROUPS_SYNC".equals(type)) {
                applySurfaceGroupsSync(ProtocolJson.decode(json,
                        SurfaceGroupsSync.class));
            } else if ("AREA_EDIT".equals(type)) {
                applyAreaEditSync(ProtocolJson.decode(json, AreaEditSync.class));
            }
        }
    }

}
