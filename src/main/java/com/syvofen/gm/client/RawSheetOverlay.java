package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.CellBoundsSpec;
import com.syvofen.gm.common.ai.SheetCellHealth;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntConsumer;

/**
 * Raw-sheet overview Overlay. Lists the generated sheets handed in by the
 * host and shows the picked one in a Stage-hosted center panel, with the
 * per-cell crop rectangles drawn over the image. Grid sheets get editable
 * per-cell crop rects with Reset cell / Reset all / Save controls.
 */
final class RawSheetOverlay {

	/** Click at a sheet PIXEL, in image coordinates with y growing downward. */
	interface PixelClickListener {
		void clicked(int x, int y);
	}

	private final IntConsumer onRowClicked;
	private final PixelClickListener onPixelClicked;

	/** Shared ShapeRenderer for the ImagePane's checkerboard and grid lines. */
	private final ShapeRenderer shapes = new ShapeRenderer();

	/** Per-asset editable crop rects, keyed by asset id. Created when a grid
	 *  asset is first shown and seeded from its cell-bounds override; replaced
	 *  when the override or the cell count changes. */
	private final Map<String, Draft> drafts = new HashMap<>();

	// Live pixel buffer of the viewed asset so cell shares and health can
	// sample the sheet's ALPHA. The bytes are fetched at most once per asset
	// through the host's bytes lookup and cached here. Disposed on hide or
	// when the viewed asset changes.
	private String pixmapAssetId;
	private Pixmap livePixmap;
	private boolean pixmapFetchAttempted;

	// Backing actors, rebuilt whenever the skin changes.
	private Skin skin;
	private UiTheme theme;
	private Window window;
	private List<String> list;
	private ScrollPane scrollPane;
	private Label statusLabel;
	private Label healthLabel;
	private TextButton gridToggle;
	private TextButton resetCellButton;
	private TextButton resetAllButton;
	private TextButton saveButton;
	private Label hintLabel;
	private Table previewStrip;
	/** Per-cell preview images, rebuilt in {@link #syncPreviewStrip}. */
	private final java.util.List<Image> previewImages = new ArrayList<>();
	private ImagePane imagePane;
	private boolean added;

	private boolean showGrid = true;
	/** Texture shown in the pane instead of the selected sheet; null when not previewing. */
	private Texture previewTexture;
	/**
	 * The cell last focused by a drag on its overlay, or -1 for none.
	 * Reset whenever the asset selection changes.
	 */
	private int focusedCellIndex = -1;

	// Snapshot of the last sync, read by the edit buttons.
	private String currentAssetId;
	private RawSheetEntries.Kind currentKind;
	private int currentTexWidth;
	private int currentTexHeight;
	private Draft currentDraft;
	private IntBinaryOperator currentAlphaAt;
	private BiConsumer<String, String> currentSendAdmin;
	private Consumer<String> currentRefetchAsset;

	// Construction

	RawSheetOverlay(IntConsumer onRowClicked, PixelClickListener onPixelClicked) {
		this.onRowClicked = onRowClicked;
		this.onPixelClicked = onPixelClicked;
	}

	/**
	 * Set a texture to show in the pane instead of the selected sheet, or
	 * null to show the sheet itself.
	 */
	void setPreviewTexture(Texture tex) {
		previewTexture = tex;
	}

	// Per-frame sync

	/**
	 * Per-frame state pump. Rebuilds the actor tree when the skin changes,
	 * refreshes the listing, the selected sheet, its crop draft and the edit
	 * controls, lays the panel out centered on the stage and adds it to the
	 * stage if it is not there yet.
	 *
	 * The lookups resolve the selected entry's texture, mime type, raw bytes
	 * and cell-bounds override by asset id; {@code sendAdmin} and
	 * {@code refetchAsset} are used on Save. {@code handEditAvailable} only
	 * decides whether the [H] hint is shown.
	 */
	void sync(Stage stage, Skin skin, UiTheme theme,
	          BitmapFont bodyFont, BitmapFont titleFont, String title,
	          java.util.List<RawSheetEntries.Entry> entries, int selIndex,
	          java.util.function.Function<String, Texture> textureLookup,
	          java.util.function.Function<String, String> mimeLookup,
	          java.util.function.Function<String, byte[]> bytesLookup,
	          java.util.function.Function<String, CellBoundsOverride> cellBoundsLookup,
	          BiConsumer<String, String> sendAdmin,
	          Consumer<String> refetchAsset,
	          boolean handEditAvailable,
	          float stageW, float stageH) {
		// The tree is rebuilt on the first call and whenever the Skin object changes identity,
		// even if it has the same contents.
		if (skin != this.skin || window == null) {
			rebuild(skin, theme, bodyFont, titleFont);
		}
		this.theme = theme;
		window.getTitleLabel().setText(title);
		hintLabel.setText(handEditAvailable
				? "[H] Hand-edit   [Esc] Close"
				: "[Esc] Close");

		// Listing rows are rebuilt every frame.
		String[] lines = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			lines[i] = RawSheetEntries.lineFor(entries.get(i));
		}
		list.setItems(lines);
		list.pack();

		boolean hasEntries = !entries.isEmpty();
		scrollPane.setVisible(hasEntries);
		// Empty listing: hide the scrollpane and use the -1 sentinel.
		// Otherwise clamp the caller's selIndex into the current entries
		// range so a stale index can't point past the end.
		int clamped = hasEntries ? Math.max(0, Math.min(selIndex, entries.size() - 1)) : -1;
		RawSheetEntries.Entry selected = hasEntries ? entries.get(clamped) : null;
		if (hasEntries) {
			list.setSelectedIndex(clamped);
		}

		Texture tex = selected == null ? null : textureLookup.apply(selected.assetId);
		String mime = selected == null ? null : mimeLookup.apply(selected.assetId);

		// Hand-edit surface: grid entries with a texture get editable per-cell
		// rects; anything else has none. The live pixel buffer backs the
		// per-cell shares and health, so it is fetched for every editable grid.
		boolean editable = selected != null && selected.kind.isGrid()
				&& tex != null;
		Draft draft = null;
		IntBinaryOperator alphaAt = null;
		if (editable) {
			CellBoundsOverride override =
					cellBoundsLookup.apply(selected.assetId);
			draft = ensureDraft(selected.assetId, selected.kind,
					tex.getWidth(), tex.getHeight(), override);
			// Passing true always lets the byte lookup be tried once per asset.
			Pixmap pixmap = ensurePixmap(selected.assetId, true, bytesLookup);
			if (pixmap != null) {
				// Pixmap.getPixel returns an RGBA8888 int, so the low byte is the alpha, 0 to 255.
				// The lambda captures this pixmap, so it must not be used after disposePixmap
				// frees the buffer.
				alphaAt = (x, y) -> pixmap.getPixel(x, y) & 0xFF;
				// Compute every cell's share and health once per draft.
				if (!draft.sharesReady) {
					// This runs once per draft. After that, drags refresh only the cell they touch
					// through Draft.apply.
					draft.computeShares(alphaAt);
				}
			}
		} else {
			// Non-editable selections hold no pixel buffer.
			disposePixmap();
		}
		// A different asset clears any cell-focus left over from the last
		// selection, so the focus can't carry across assets.
		String newAssetId = selected == null ? null : selected.assetId;
		// This must be computed before currentAssetId is overwritten below.
		boolean assetChanged = !Objects.equals(currentAssetId, newAssetId);
		currentAssetId = newAssetId;
		currentKind = selected == null ? null : selected.kind;
		currentTexWidth = tex == null ? 0 : tex.getWidth();
		currentTexHeight = tex == null ? 0 : tex.getHeight();
		currentDraft = draft;
		currentAlphaAt = alphaAt;
		currentSendAdmin = sendAdmin;
		currentRefetchAsset = refetchAsset;
		// The focus is also cleared when the draft shrank below the focused index, so Reset cell
		// can't index past the rects.
		if (draft == null || assetChanged || focusedCellIndex >= draft.rects.length) {
			focusedCellIndex = -1;
		}
		// A preview texture, when set, replaces the selected sheet in the pane.
		Texture displayTex = previewTexture != null ? previewTexture : tex;
		imagePane.set(displayTex,
				selected == null ? null : selected.kind,
				draft, showGrid, alphaAt);
		syncPreviewStrip(tex, draft);

		String status = RawSheetEntries.statusLine(selected,
				tex == null ? null : tex.getWidth(),
				tex == null ? null : tex.getHeight(),
				mime);
		statusLabel.setText(previewTexture != null
				? status + "   (preview — not yet applied)"
				: status);
		// Health is null until computeShares runs, and then the label is hidden.
		String health = draft == null ? null
				: RawSheetEntries.healthLine(draft.kind, draft.health);
		healthLabel.setText(health == null ? "" : health);
		healthLabel.setVisible(health != null);
		gridToggle.setText(showGrid ? "Grid: On [G]" : "Grid: Off [G]");

		// Per-cell reset needs a FOCUSED cell, Reset all needs a draft, and
		// Save needs an unsaved (dirty) cell somewhere.
		resetCellButton.setDisabled(focusedCellIndex < 0);
		resetAllButton.setDisabled(draft == null);
		saveButton.setDisabled(draft == null || !draft.anyDirty());

		float pad = theme.padLarge();
		float titleBandH = PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad());
		float panelW = PanelMetrics.clampPanelWidth(820f * theme.scale, stageW, pad);
		// For example, stageH 700, pad 16, scale 1 and a 30-unit title band give min(668, 650) =
		// 650.
		float panelH = Math.min(Math.max(0f, stageH - pad * 2), 620f * theme.scale + titleBandH);
		window.setSize(panelW, panelH);
		// The position is rounded to whole units so text and lines stay sharp.
		window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
		// Re-layout after the per-frame text swaps, else grow()
		// cells keep last frame's sizes.
		window.invalidateHierarchy();

		if (!added) {
			stage.addActor(window);
			added = true;
		}
		// This runs every frame to keep the panel above any other actors added to the stage.
		window.toFront();
	}

	/** Hide the Overlay and free the live pixel buffer. */
	void hide() {
		// The buffer is freed even when the window was never added.
		disposePixmap();
		if (!added) {
			return;
		}
		window.remove();
		added = false;
	}

	/** Flip the cell-crop grid overlay (G). */
	void toggleGrid() {
		showGrid = !showGrid;
	}

	// Hand-edit crop rect

	/**
	 * Editable per-cell crop rects for one grid asset, together with the
	 * baseline override they were seeded from and per-cell dirty/reset flags.
	 */
	static final class Draft {
		/** The per-cell rects this draft edits. Replaced on drag, reset to the
		 *  plain grid math on Reset. */
		final RawSheetEntries.Rect[] rects;
		final RawSheetEntries.Kind kind;
		final int texWidth;
		final int texHeight;
		/** The override the rects were seeded from; its cells are replaced on Save. */
		final CellBoundsOverride baseline;
		/** Each cell's opaque-content share, for the label. Zero until
		 *  {@link #computeShares} runs. */
		final double[] shares;
		/** Each cell's health, aligned with {@link #shares}. Null until
		 *  {@link #computeShares} runs. */
		SheetCellHealth.Status[] health;
		/** Cells changed this session and pending Save. */
		final boolean[] dirty;
		/** Cells Reset to the grid and pending Save (-> a passthrough send). */
		final boolean[] reset;
		boolean sharesReady;

		Draft(RawSheetEntries.Kind kind, int texWidth, int texHeight,
		      CellBoundsOverride baseline) {
			this.kind = kind;
			this.texWidth = texWidth;
			this.texHeight = texHeight;
			this.baseline = baseline;
			// The cell count is columns times rows; every per-cell array shares this length.
			int n = kind.columns * kind.rows;
			this.rects = new RawSheetEntries.Rect[n];
			this.shares = new double[n];
			this.dirty = new boolean[n];
			this.reset = new boolean[n];
			for (int i = 0; i < n; i++) {
				rects[i] = RawSheetEntries.cellBounds(kind, i, texWidth, texHeight, baseline);
			}
		}

		/** Compute each cell's opaque share AND {@link SheetCellHealth} status
		 *  from its current rect. */
		void computeShares(IntBinaryOperator alphaAt) {
			// Health is null until this point, which is why refreshCell skips it before the first
			// full pass.
			health = new SheetCellHealth.Status[rects.length];
			for (int i = 0; i < rects.length; i++) {
				shares[i] = RawSheetEntries.opaqueShare(rects[i], alphaAt);
				health[i] = healthOf(i, alphaAt);
			}
			sharesReady = true;
		}

		private SheetCellHealth.Status healthOf(int index, IntBinaryOperator alphaAt) {
			RawSheetEntries.Rect r = rects[index];
			return SheetCellHealth.of(r.x, r.y, r.width, r.height, texWidth, texHeight, alphaAt);
		}

		/** Refresh cell {@code index}'s share + health from the CURRENT rect.
		 *  No-op without a live pixel buffer. */
		private void refreshCell(int index, IntBinaryOperator alphaAt) {
			if (alphaAt == null) {
				return;
			}
			shares[index] = RawSheetEntries.opaqueShare(rects[index], alphaAt);
			// Before computeShares, only the share is refreshed.
			if (health != null) {
				health[index] = healthOf(index, alphaAt);
			}
		}

		/**
		 * The authoritative per-cell layout to SEND. Changed cells carry their
		 * fractional rect, a Reset cell passes through {@code null}, and an
		 * untouched cell keeps the baseline's cell ({@code null} without a
		 * baseline).
		 */
		java.util.List<CellBoundsOverride.FractionalRect> layout(
				int imgWidth, int imgHeight) {
			java.util.List<CellBoundsOverride.FractionalRect> cells =
					new ArrayList<>();
			for (int i = 0; i < rects.length; i++) {
				// Reset is checked before dirty because resetCell sets both. A Reset cell must
				// ship null, not its grid rect.
				if (reset[i]) {
					cells.add(null);                       // passthrough -> grid math
				} else if (dirty[i]) {
					cells.add(SheetCellDrag.toFraction(rects[i], imgWidth, imgHeight));
				} else {
					cells.add(baseline == null ? null : baseline.cell(i));
				}
			}
			return cells;
		}

		/** After a Save adopt the shipped layout as the new baseline and clear
		 *  every dirty/reset flag. No-op without a baseline. */
		void rememberSavedLayout(java.util.List<CellBoundsOverride.FractionalRect> shipped) {
			// Without a baseline, the dirty and reset flags stay set, so Save stays enabled after
			// a send.
			if (baseline == null) {
				return;
			}
			// The cells are changed in place rather than swapping the object, so ensureDraft's
			// identity check still matches on the next frame and this draft is kept. Null entries
			// from Reset cells are stored as they are.
			baseline.cells.clear();
			baseline.cells.addAll(shipped);
			for (int i = 0; i < dirty.length; i++) {
				dirty[i] = false;
				reset[i] = false;
			}
		}

		/** A drag step: take the moved/resized rect, mark the cell
		 *  dirty, and refresh its share + health. */
		void apply(int index, RawSheetEntries.Rect rect, IntBinaryOperator alphaAt) {
			rects[index] = rect;
			dirty[index] = true;
			// A drag after a Reset clears the passthrough, so the dragged rect is what ships on
			// Save.
			reset[index] = false;
			refreshCell(index, alphaAt);
		}

		/** Snap cell {@code index} back to the grid-math rect and ship the
		 *  passthrough on the next Save. */
		void resetCell(int index, RawSheetEntries.Kind kind,
		               int texWidth, int texHeight, IntBinaryOperator alphaAt) {
			RawSheetEntries.Rect grid = RawSheetEntries.cellBounds(
					kind, index, texWidth, texHeight, null);
			rects[index] = grid;
			dirty[index] = true;
			reset[index] = true;
			refreshCell(index, alphaAt);
		}

		/** Reset EVERY cell to the grid math ([Reset all]). */
		void resetAll(RawSheetEntries.Kind kind,
		              int texWidth, int texHeight, IntBinaryOperator alphaAt) {
			for (int i = 0; i < rects.length; i++) {
				resetCell(i, kind, texWidth, texHeight, alphaAt);
			}
		}

		boolean anyDirty() {
			for (boolean d : dirty) {
				if (d) {
					return true;
				}
			}
			return false;
		}
	}

	private Draft ensureDraft(String assetId, RawSheetEntries.Kind kind,
	                          int texW, int texH,
	                          CellBoundsOverride override) {
		Draft existing = drafts.get(assetId);
		int n = kind.columns * kind.rows;
		// The baseline is compared by reference. A new override object from the lookup, or a
		// different cell count, replaces the draft and drops its unsaved edits.
		// rememberSavedLayout changes the baseline in place, so a saved draft keeps the same
		// object and survives here.
		if (existing != null && existing.baseline == override
				&& existing.rects.length == n) {
			return existing;
		}
		Draft fresh = new Draft(kind, texW, texH, override);
		drafts.put(assetId, fresh);
		return fresh;
	}

	// Pixel source

	/** Return the cached live pixel buffer for {@code assetId}, fetching its
	 *  bytes through {@code assetBytesOf} at most once per asset; null when no
	 *  bytes are available. A new asset id disposes the previous buffer first. */
	private Pixmap ensurePixmap(String assetId, boolean hasTexture,
	                            Function<String, byte[]> assetBytesOf) {
		// A different asset frees the old buffer. Because disposePixmap also clears the attempt
		// flag, the new asset gets one fresh lookup.
		if (!assetId.equals(pixmapAssetId)) {
			disposePixmap();
			pixmapAssetId = assetId;
		}
		if (livePixmap != null) {
			return livePixmap;
		}
		// The gate receives both the texture flag and the attempt flag; when it declines, no
		// lookup is made.
		if (!RawSheetEntries.shouldAttemptByteLookup(hasTexture, pixmapFetchAttempted)) {
			return null;
		}
		// The attempt is recorded before the lookup, so a null result is not looked up again for
		// this asset on later frames. Only disposePixmap clears this flag.
		pixmapFetchAttempted = true;
		byte[] bytes = assetBytesOf.apply(assetId);
		if (bytes == null) {
			return null;
		}
		// The bytes are decoded as an encoded image file, not read as raw pixels.
		livePixmap = new Pixmap(bytes, 0, bytes.length);
		return livePixmap;
	}

	private void disposePixmap() {
		if (livePixmap != null) {
			livePixmap.dispose();
		}
		livePixmap = null;
		pixmapAssetId = null;
		pixmapFetchAttempted = false;
	}

	// Per-cell reset & whole-sheet save

	private void onCellFocused(int index) {
		focusedCellIndex = index;
	}

	/** [Reset cell]: snap the focused cell back to the grid math. No-op without
	 *  a focus or a draft. Reads the state snapshotted by {@link #sync}. */
	private void onResetCellClicked() {
		// The range check guards against a focus left from a larger draft before sync clears it.
		if (currentDraft == null || focusedCellIndex < 0
				|| focusedCellIndex >= currentDraft.rects.length) {
			return;
		}
		currentDraft.resetCell(focusedCellIndex, currentKind,
				currentTexWidth, currentTexHeight, currentAlphaAt);
	}

	/** [Reset all]: reset every cell to the grid math. */
	private void onResetAllClicked() {
		if (currentDraft == null) {
			return;
		}
		currentDraft.resetAll(currentKind, currentTexWidth, currentTexHeight, currentAlphaAt);
	}

	/** [Save]: ship the whole-sheet {@code cellbounds setall}, adopt it as the
	 *  new baseline, and refetch the asset. */
	private void onSaveClicked() {
		if (currentDraft == null || currentAssetId == null) {
			return;
		}
		saveDraft(currentAssetId, currentTexWidth, currentTexHeight, currentDraft,
				currentSendAdmin, currentRefetchAsset);
	}

	/**
	 * Build the {@code cellbounds <id> setall <layout>} command from
	 * {@link Draft#layout}, send it on the generate category through
	 * {@code sendAdmin}, adopt the shipped layout via
	 * {@link Draft#rememberSavedLayout}, and refetch the asset.
	 */
	static void saveDraft(String assetId, int imgWidth, int imgHeight, Draft draft,
	                      BiConsumer<String, String> sendAdmin,
	                      Consumer<String> refetchAsset) {
		java.util.List<CellBoundsOverride.FractionalRect> shipped =
				draft.layout(imgWidth, imgHeight);
		// The shipped list may hold null cells, which CellBoundsSpec.format must accept.
		sendAdmin.accept("generate", "cellbounds " + assetId + " setall "
				+ CellBoundsSpec.format(shipped));
		// Adopt the shipped layout so the cells stop reading as locally
		// changed, then refetch the asset so the crops update.
		draft.rememberSavedLayout(shipped);
		refetchAsset.accept(assetId);
	}

	// Preview strip rebuild

	private void syncPreviewStrip(Texture tex, Draft draft) {
		int n = draft == null ? 0 : draft.rects.length;
		// The images are rebuilt only when the cell count changes. Their drawables are still
		// remade every frame so the crops follow the drags.
		if (previewImages.size() != n) {
			previewStrip.clearChildren();
			previewImages.clear();
			for (int i = 0; i < n; i++) {
				Image img = new Image();
				img.setScaling(Scaling.fit);
				previewImages.add(img);
				// Previews are 64 units square at scale 1, fitted without stretching.
				previewStrip.add(img).size(64f * theme.scale).pad(theme.smallGap());
			}
		}
		previewStrip.setVisible(n > 0);
		for (int i = 0; i < n; i++) {
			// A draft exists only when the sheet texture is non-null, so tex is set whenever n >
			// 0. The regions come from the sheet, not from any preview texture.
			RawSheetEntries.Rect r = draft.rects[i];
			previewImages.get(i).setDrawable(new TextureRegionDrawable(
					new TextureRegion(tex, r.x, r.y, r.width, r.height)));
		}
	}

	// Skin-bound actor tree

	/** Build every backing actor against {@code skin}. Runs the first time
	 *  {@link #sync} sees a skin and any time the skin changes. An already-added
	 *  window is removed from the stage first so it is not added twice. */
	private void rebuild(Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont) {
		// The old window leaves the stage before the new tree replaces it, so sync adds exactly
		// one window.
		if (added) {
			window.remove();
			added = false;
		}
		this.skin = skin;

		// The skin must define the "menu", "menu-row" and "hint" styles and the "menu-title-band"
		// and "white" drawables used below.
		window = new Window("Raw sheets", skin, "menu");
		window.setMovable(false);
		window.setModal(false);
		window.getTitleLabel().setEllipsis(true);
		window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));

		list = new List<>(skin);
		// Without this, the setSelectedIndex that sync makes every frame would fire the
		// ChangeListener and report a row click the user never made, on every frame.
		list.getSelection().setProgrammaticChangeEvents(false);
		list.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				onRowClicked.accept(list.getSelectedIndex());
			}
		});
		scrollPane = new ScrollPane(list, skin);
		scrollPane.setFadeScrollBars(false);
		// Only horizontal scrolling is turned off; long listings still scroll vertically.
		scrollPane.setScrollingDisabled(true, false);

		statusLabel = new Label("", skin, "hint");
		statusLabel.setWrap(true);
		healthLabel = new Label("", skin, "hint");
		healthLabel.setWrap(true);
		healthLabel.setColor(UiTheme.WARNING_TEXT);
		gridToggle = new TextButton("Grid: On [G]", skin, "menu-row");
		gridToggle.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				toggleGrid();
			}
		});
		hintLabel = new Label("[Esc] Close", skin, "hint");

		resetCellButton = new TextButton("Reset cell", skin, "menu-row");
		resetCellButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				onResetCellClicked();
			}
		});
		resetAllButton = new TextButton("Reset all", skin, "menu-row");
		resetAllButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				onResetAllClicked();
			}
		});
		saveButton = new TextButton("Save", skin, "menu-row");
		saveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				onSaveClicked();
			}
		});

		imagePane = new ImagePane(shapes, bodyFont, skin, this::onCellFocused);
		// Route a click on the IMAGE to the host as a sheet pixel. Clicks
		// outside the drawn image are ignored.
		imagePane.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A null result means the click fell on the letterbox margin or nothing has been
				// drawn.
				int[] px = imagePane.pixelAt(x, y);
				if (px != null) {
					onPixelClicked.clicked(px[0], px[1]);
				}
			}
		});
		previewStrip = new Table();
		previewImages.clear();

		Table statusRow = new Table();
		statusRow.add(statusLabel).growX().left();
		statusRow.add(gridToggle).right().padLeft(theme.pad());

		// Hand-edit controls; sync drives their disabled state.
		Table editRow = new Table();
		editRow.left();
		editRow.add(resetCellButton).padRight(theme.pad());
		editRow.add(resetAllButton).padRight(theme.pad());
		editRow.add(saveButton);

		// Right column: status, health, edit controls, the sheet pane and
		// the per-cell preview strip.
		Table right = new Table();
		right.add(statusRow).growX().padBottom(theme.pad()).row();
		right.add(healthLabel).growX().left().padBottom(theme.pad()).row();
		right.add(editRow).growX().padBottom(theme.pad()).row();
		right.add(imagePane).grow().row();
		right.add(previewStrip).growX();

		float pad = theme.padLarge();
		window.pad(pad);
		// Two-pane body: listing on the left, sheet on the right.
		Table body = new Table();
		body.add(scrollPane).width(260f * theme.scale).growY().padRight(theme.pad());
		body.add(right).grow();
		window.add(body).grow().row();
		window.add(hintLabel).left().padTop(theme.pad());

	}

	/**
	 * Center Actor that paints the currently-selected raw sheet. The image
	 * is fit to the available space with a checkerboard behind it so the
	 * transparent margins of the source read as transparency. When the grid
	 * is toggled on, cell borders are drawn with the ShapeRenderer projected
	 * through the Batch, each cell gets a text label, and grid drafts get
	 * draggable per-cell overlays.
	 */
	private static final class ImagePane extends Group {

		private static final float CHECKER_SIZE = 14f;
		private static final float HANDLE_SIZE = 14f;

		private final ShapeRenderer shapes;
		private final BitmapFont font;
		private final Skin skin;
		/** Notified when the GM starts dragging a cell's overlay, so the
		 *  per-cell Reset targets the right cell. */
		private final IntConsumer onCellFocused;
		private final GlyphLayout layout = new GlyphLayout();

		/** Per-cell overlay actors. Rebuilt only when the cell COUNT changes;
		 *  otherwise {@link CellGroup#sync} just repositions them, so a drag
		 *  keeps its actor. */
		private final java.util.List<CellGroup> cellGroups = new ArrayList<>();

		private Texture texture;
		private RawSheetEntries.Kind kind;
		private Draft draft;
		private IntBinaryOperator alphaAt;
		private boolean showGrid;
		// Cached last-drawn geometry (LOCAL to the ImagePane) for pixelAt.
		private float lastDrawX, lastDrawY, lastFit;
		private int lastTexW, lastTexH;
		private boolean lastDrawValid;

		ImagePane(ShapeRenderer shapes, BitmapFont font, Skin skin,
		          IntConsumer onCellFocused) {
			this.shapes = shapes;
			this.font = font;
			this.skin = skin;
			this.onCellFocused = onCellFocused;
		}

		/**
		 * Hand the pane the texture + state to paint. A null texture paints a
		 * "Not loaded yet" message; a null Draft means no editable overlays.
		 */
		void set(Texture texture, RawSheetEntries.Kind kind, Draft draft,
		         boolean showGrid, IntBinaryOperator alphaAt) {
			this.texture = texture;
			this.kind = kind;
			this.draft = draft;
			this.showGrid = showGrid;
			this.alphaAt = alphaAt;
			syncCellGroups();
		}

		/** Map a click in the pane's local coordinates to a sheet pixel (y
		 *  growing downward), or null if it is outside the drawn image or
		 *  nothing has been drawn. Uses the geometry cached by the last draw. */
		int[] pixelAt(float localX, float localY) {
			if (!lastDrawValid) {
				return null;
			}
			// For example, with fit 2 and texH 256, a click 1 unit above the image's bottom edge
			// gives fyFromBottom 0.5. That is row 0 from the bottom, so py = 255. The y is flipped
			// because the stage grows upward and the sheet grows downward.
			float fx = (localX - lastDrawX) / lastFit;
			float fyFromBottom = (localY - lastDrawY) / lastFit;
			// The range checks run before the int casts, because a cast truncates toward zero.
			// Without them, -0.5 would become pixel 0.
			if (fx < 0 || fyFromBottom < 0
					|| fx >= lastTexW || fyFromBottom >= lastTexH) {
				return null;
			}
			int px = (int) fx;
			int py = (lastTexH - 1) - (int) fyFromBottom;
			return new int[]{px, py};
		}

		/** Rebuild the per-cell overlays when the cell count changes;
		 *  otherwise they stay and {@link CellGroup#sync} repositions
		 *  them. Kept out of {@link #draw} so drawing never changes the tree. */
		private void syncCellGroups() {
			int wanted = draft == null ? 0 : draft.rects.length;
			if (cellGroups.size() == wanted) {
				return;
			}
			for (CellGroup cg : cellGroups) {
				cg.group.remove();
			}
			cellGroups.clear();
			for (int i = 0; i < wanted; i++) {
				CellGroup cg = new CellGroup(i);
				cellGroups.add(cg);
				addActor(cg.group);
			}
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			float x = getX();
			float y = getY();
			float w = getWidth();
			float h = getHeight();

			if (texture == null) {
				lastDrawValid = false;
				String msg = "Not loaded yet ...";
				layout.setText(font, msg);
				font.setColor(UiTheme.HINT_TEXT);
				font.draw(batch, msg, x + (w - layout.width) / 2f, y + (h + layout.height) / 2f);
				font.setColor(1f, 1f, 1f, 1f);
				return;
			}

			int texW = texture.getWidth();
			int texH = texture.getHeight();
			// The uniform scale keeps the aspect ratio. For example, a 400x300 pane and a 256x128
			// sheet give fit = min(1.5625, 2.34) = 1.5625. That draws 400x200, centered 50 units
			// up.
			float fit = Math.min(w / texW, h / texH);
			float drawW = texW * fit;
			float drawH = texH * fit;
			float drawX = x + (w - drawW) / 2f;
			float drawY = y + (h - drawH) / 2f;

			// Cache the LOCAL geometry so pixelAt() can invert the image draw.
			lastDrawX = drawX - x;
			lastDrawY = drawY - y;
			lastFit = fit;
			lastTexW = texW;
			lastTexH = texH;
			lastDrawValid = true;

			drawCheckerboard(batch, drawX, drawY, drawW, drawH);

			batch.setColor(1f, 1f, 1f, 1f);
			batch.draw(texture, drawX, drawY, drawW, drawH);

			boolean drawGrid = kind != null && kind.isGrid() && showGrid;
			boolean editable = drawGrid && draft != null;

			// The cell groups are children, positioned in the pane's local space, so their fit
			// starts at 0,0. The grid lines below are drawn in the same space as the image, so
			// they use x,y.
			SheetCellDrag.Fit localFit = SheetCellDrag.fit(0, 0, w, h, texW, texH);
			if (editable) {
				for (CellGroup cg : cellGroups) {
					// This only sets bounds, so the drawing never adds or removes actors.
					cg.sync(localFit, draft.rects[cg.index], texH);
				}
			}

			// Grid lines + per-cell labels.
			if (drawGrid) {
				int n = kind.columns * kind.rows;
				SheetCellDrag.Fit batchFit = SheetCellDrag.fit(x, y, w, h, texW, texH);
				// The Batch and the ShapeRenderer can't be active at once. The batch is ended
				// around the shape pass and begun again before the text.
				batch.end();
				ShapeActor.project(shapes, batch);
				shapes.setColor(UiTheme.MAP_FACING_MARKER);
				shapes.begin(ShapeRenderer.ShapeType.Line);
				for (int i = 0; i < n; i++) {
					RawSheetEntries.Rect r = draft != null ? draft.rects[i]
							: RawSheetEntries.cellBounds(kind, i, texW, texH);
					float[] sr = SheetCellDrag.screenRect(batchFit, r, texH);
					shapes.rect(sr[0], sr[1], sr[2], sr[3]);
				}
				shapes.end();
				batch.begin();
				font.setColor(UiTheme.MAP_FACING_MARKER);
				double[] labelShares = draft != null ? draft.shares : null;
				SheetCellHealth.Status[] labelHealth = draft != null ? draft.health : null;
				for (int i = 0; i < n; i++) {
					RawSheetEntries.Rect r = draft != null ? draft.rects[i]
							: RawSheetEntries.cellBounds(kind, i, texW, texH);
					float[] sr = SheetCellDrag.screenRect(batchFit, r, texH);
					font.draw(batch,
							RawSheetEntries.cellLabel(kind, i, labelShares, labelHealth),
							sr[0] + 4f, sr[1] + sr[3] - 4f);
				}
				// The font is shared, so its colour is restored for later users.
				font.setColor(1f, 1f, 1f, 1f);
			}

			// Per-cell overlays are shown and touchable only while editable,
			// and draw as children after everything above.
			for (CellGroup cg : cellGroups) {
				// This runs every frame, so toggling the grid off hides the overlays and stops
				// them taking drags.
				cg.setEditable(editable);
			}
			super.draw(batch, parentAlpha);
		}

		/** Tile {@link #CHECKER_SIZE} squares across the supplied bounds
		 *  with alternating light/dark fills. Painted before the texture
		 *  so the source's alpha reads as transparency. */
		private void drawCheckerboard(Batch batch, float x, float y, float w, float h) {
			batch.end();
			ShapeActor.project(shapes, batch);
			shapes.begin(ShapeRenderer.ShapeType.Filled);
			// The last row and column are clipped to the bounds. For example, w = 100 gives 8
			// columns, and the last one is 100 - 98 = 2 wide.
			int cols = (int) Math.ceil(w / CHECKER_SIZE);
			int rows = (int) Math.ceil(h / CHECKER_SIZE);
			for (int row = 0; row < rows; row++) {
				float cy = y + row * CHECKER_SIZE;
				float ch = Math.min(CHECKER_SIZE, y + h - cy);
				for (int col = 0; col < cols; col++) {
					float cx = x + col * CHECKER_SIZE;
					float cw = Math.min(CHECKER_SIZE, x + w - cx);
					shapes.setColor(((row + col) % 2 == 0) ? UiTheme.CHECKER_LIGHT : UiTheme.CHECKER_DARK);
					shapes.rect(cx, cy, cw, ch);
				}
			}
			shapes.end();
			batch.begin();
		}

		/** Fit of the image within the pane's CURRENT stage-space bounds, used
		 *  to convert drag positions into image coordinates. */
		private SheetCellDrag.Fit stageFit() {
			// Drag events report stage coordinates. The fit is rebuilt on every drag so that a
			// moved or resized pane still maps the pointer correctly.
			Vector2 origin = localToStageCoordinates(new Vector2(0, 0));
			return SheetCellDrag.fit(origin.x, origin.y, getWidth(), getHeight(),
					texture.getWidth(), texture.getHeight());
		}

		/**
		 * One interactive overlay per grid cell: a transparent full-cell Image
		 * that moves the cell when dragged, plus eight edge/corner handles that
		 * resize it. Positioned and sized by {@link #sync} from the cell's
		 * screen rect.
		 */
		private final class CellGroup {

			final int index;
			final com.badlogic.gdx.scenes.scene2d.Group group;
			final Image fill;            // transparent move area
			final Map<SheetCellDrag.Handle, Image> handles = new EnumMap<>(SheetCellDrag.Handle.class);

			CellGroup(int index) {
				this.index = index;
				this.group = new Group();

				fill = new Image();
				// The fill has alpha 0, so it is invisible but still takes touches over the whole
				// cell.
				fill.setColor(1f, 1f, 1f, 0f);          // transparent
				fill.setTouchable(Touchable.enabled);
				fill.addListener(new MoveListener());
				group.addActor(fill);

				for (SheetCellDrag.Handle h : SheetCellDrag.Handle.values()) {
					Image handle = new Image(skin.getDrawable("white"));
					handle.setColor(UiTheme.CONFIG_RESIZE_HANDLE);
					handle.setTouchable(Touchable.enabled);
					handle.addListener(new ResizeListener(h));
					handles.put(h, handle);
					group.addActor(handle);
				}
			}

			/** Show the overlay and let its children take input only while
			 *  editable; otherwise hide it and make it untouchable. */
			void setEditable(boolean editable) {
				group.setVisible(editable);
				// With childrenOnly, the group's own bounds never take hits; only the fill and the
				// handles do.
				group.setTouchable(editable ? Touchable.childrenOnly : Touchable.disabled);
			}

			/** Reposition + resize the composite to {@code rect}'s screen bounds
			 *  and lay out the fill + 8 handles inside it. */
			void sync(SheetCellDrag.Fit localFit, RawSheetEntries.Rect rect, int texHeight) {
				float[] sr = SheetCellDrag.screenRect(localFit, rect, texHeight);
				group.setBounds(sr[0], sr[1], sr[2], sr[3]);
				fill.setBounds(0, 0, sr[2], sr[3]);
				float hs = HANDLE_SIZE;
				// Each handle is centered on its edge or corner, so it overhangs the cell by half
				// its size.
				placeHandle(SheetCellDrag.Handle.N, sr[2] / 2f - hs / 2f, sr[3] - hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.S, sr[2] / 2f - hs / 2f, -hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.E, sr[2] - hs / 2f, sr[3] / 2f - hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.W, -hs / 2f, sr[3] / 2f - hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.NE, sr[2] - hs / 2f, sr[3] - hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.NW, -hs / 2f, sr[3] - hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.SE, sr[2] - hs / 2f, -hs / 2f, hs);
				placeHandle(SheetCellDrag.Handle.SW, -hs / 2f, -hs / 2f, hs);
			}

			private void placeHandle(SheetCellDrag.Handle h, float x, float y, float size) {
				handles.get(h).setBounds(x, y, size, size);
			}

			/** Body grab → move the whole cell rect. */
			private final class MoveListener extends DragListener {
				private RawSheetEntries.Rect startRect;
				private float grabDxImg;
				private float grabDyImg;

				@Override
				public void dragStart(InputEvent event, float x, float y, int pointer) {
					if (draft == null) {
						return;
					}
					// Dragging a cell focuses it for [Reset cell].
					onCellFocused.accept(index);
					// The rect is taken after the focus is set, so Reset cell targets the cell
					// being dragged.
					startRect = draft.rects[index];
					SheetCellDrag.Fit fit = stageFit();
					float imgX = SheetCellDrag.imageX(fit, event.getStageX());
					float imgY = SheetCellDrag.imageY(fit, event.getStageY(), texture.getHeight());
					// Remember the grab point's offset INSIDE the cell so the
					// drag tracks the pointer without snapping the cell's
					// corner under the cursor on the first move.
					grabDxImg = imgX - startRect.x;
					grabDyImg = imgY - startRect.y;
				}

				@Override
				public void drag(InputEvent event, float x, float y, int pointer) {
					if (draft == null || startRect == null) {
						return;
					}
					SheetCellDrag.Fit fit = stageFit();
					float imgX = SheetCellDrag.imageX(fit, event.getStageX());
					float imgY = SheetCellDrag.imageY(fit, event.getStageY(), texture.getHeight());
					// Each step moves from startRect, not from the last step's rect, so errors
					// don't build up over a drag.
					RawSheetEntries.Rect moved = SheetCellDrag.move(
							startRect, imgX - grabDxImg, imgY - grabDyImg, texture.getWidth(), texture.getHeight());
					draft.apply(index, moved, alphaAt);
				}
			}

			/** Handle grab → resize from the grabbed edge/corner. */
			private final class ResizeListener extends DragListener {
				private final SheetCellDrag.Handle handle;
				private RawSheetEntries.Rect startRect;

				ResizeListener(SheetCellDrag.Handle handle) {
					this.handle = handle;
				}

				@Override
				public void dragStart(InputEvent event, float x, float y, int pointer) {
					if (draft == null) {
						return;
					}
					onCellFocused.accept(index);
					startRect = draft.rects[index];
				}

				@Override
				public void drag(InputEvent event, float x, float y, int pointer) {
					if (draft == null || startRect == null) {
						return;
					}
					SheetCellDrag.Fit fit = stageFit();
					float imgX = SheetCellDrag.imageX(fit, event.getStageX());
					float imgY = SheetCellDrag.imageY(fit, event.getStageY(), texture.getHeight());
					// A resize likewise starts from the rect at drag start, driven by the
					// pointer's image position.
					RawSheetEntries.Rect resized = SheetCellDrag.resize(
							startRect, handle, imgX, imgY, texture.getWidth(), texture.getHeight());
					draft.apply(index, resized, alphaAt);
				}
			}
		}
	}
}
