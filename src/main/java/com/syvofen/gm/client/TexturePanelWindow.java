package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.gm.common.world.SurfaceShape;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The texture editor window: the surface target, the material and template pickers, the
 *  Hue/Roughness/Scale/Rotation sliders, the shape picker and the count stepper, plus the
 *  "Find..." and "Author in InsTex" buttons.<br>
 *
 *  Holds no paint data of its own: {@link #sync} refreshes every row from the current draft and
 *  every change goes out through the callbacks.
 */
final class TexturePanelWindow {
    /**
     * The player-facing name of each material in {@link com.syvofen.gm.common.world.SurfaceRecipe#MATERIALS}
     * (at index + 1; index 0 is the "unset" row).
     */
    static final String[] MATERIAL_LABELS = buildMaterialLabels();
    /** Parallel to {@link #MATERIAL_LABELS}: index 0 is {@code null} (unset), then each material id. */
    static final String[] MATERIAL_VALUES = buildMaterialValues();
    /** Player-facing shape labels, capitalized, in ordinal order — indices double as the shape ordinals. */
    static final String[] SHAPE_LABELS = buildShapeLabels();

    /**
     * The single dropdown entry shown while no templates are saved; the Template listener ignores
     * any pick while templateNames is empty.
     */
    private static final String NO_TEMPLATES_LABEL = "(none saved — press Author)";

    // -- callbacks: every control forwards its change out through these --
    private final Runnable onUiClick;
    private final Consumer<Surface> onSurfaceChanged;
    private final Consumer<String> onMaterialChosen;
    private final IntConsumer onHueChanged;
    private final IntConsumer onRoughnessChanged;
    private final IntConsumer onScaleChanged;
    private final Consumer<SurfaceShape> onShapeChosen;
    /** The Rotation slider value, in whole degrees. */
    private final IntConsumer onRotationChanged;
    /** A Count stepper press, as the step delta. */
    private final IntConsumer onCountStep;
    private final Runnable onFindTemplate;
    private final Runnable onAuthorInInsTex;
    private final Runnable onClose;
    /** The skin the window was built from; {@link #refresh} rebuilds when it changes. */
    private Skin skin;
    /** The built window, or null before the first {@link #sync}. */
    Window window;
    /**
     * Whether the window is currently on the stage. sync adds it once, and hide and rebuild remove
     * it and reset the flag.
     */
    private boolean added;
    SurfaceTargetSelector surfaceSelector;
    FormRows.Row materialRow;
    FormRows.Row templateRow;
    FormRows.Row hueRow;
    FormRows.Row roughnessRow;
    FormRows.Row scaleRow;
    FormRows.Row shapeRow;
    FormRows.Row rotationRow;
    FormRows.Row countRow;
    /** Built once per window build and refreshed in place. */
    private SelectBox<String> templateSelect;
    /** Last pushed template items — {@link #refreshTemplateRow} pushes new ones only on change. */
    private String[] templateItemsCache = new String[0];
    /**
     * Never null: refresh turns a null target into ALL.
     */
    private Surface target = Surface.ALL;

    /**
     * May be null. Every row getter then falls back to its default: hue 0, roughness 50, scale 50,
     * shape FLAT, rotation 0, count 1.
     */
    private SurfaceRecipe draft;
    private List<String> templateNames = List.of();

    TexturePanelWindow(Runnable onUiClick, Consumer<Surface> onSurfaceChanged,
                       Consumer<String> onMaterialChosen, IntConsumer onHueChanged,
                       IntConsumer onRoughnessChanged, IntConsumer onScaleChanged,
                       Consumer<SurfaceShape> onShapeChosen, IntConsumer onRotationChanged,
                       IntConsumer onCountStep,
                       Runnable onFindTemplate, Runnable onAuthorInInsTex, Runnable onClose) {
        this.onUiClick = onUiClick;
        this.onSurfaceChanged = onSurfaceChanged;
        this.onMaterialChosen = onMaterialChosen;
        this.onHueChanged = onHueChanged;
        this.onRoughnessChanged = onRoughnessChanged;
        this.onScaleChanged = onScaleChanged;
        this.onShapeChosen = onShapeChosen;
        this.onRotationChanged = onRotationChanged;
        this.onCountStep = onCountStep;
        this.onFindTemplate = onFindTemplate;
        this.onAuthorInInsTex = onAuthorInInsTex;
        this.onClose = onClose;
    }

    /** Refresh, size (never more than the stage less 80 px) and center the window over the stage,
     *  adding it to the stage on first show. */
    void sync(Stage uiStage, Skin skin, UiTheme theme, BitmapFont titleFont, Surface target,
              SurfaceRecipe draft, String title, List<String> templateNames,
              float panelW, float panelH) {
        refresh(skin, theme, titleFont, target, draft, title, templateNames);
        window.pack();
        // Clamped to the panel less 80 px. For example, a packed width of 900 on an 800 panel
        // becomes 720 and is placed at x = 40.
        float w = Math.min(window.getWidth(), panelW - 80f);
        float h = Math.min(window.getHeight(), panelH - 80f);
        window.setSize(w, h);
        // Rounded to whole pixels.
        window.setPosition(Math.round((panelW - w) / 2f), Math.round((panelH - h) / 2f));
        // Forces a new layout so the contents fit the clamped size instead of the packed one.
        window.invalidateHierarchy();
        if (!added) {
            uiStage.addActor(window);
            added = true;
        }
        // Raised on every sync, so actors added since the first show do not cover it.
        window.toFront();
    }

    /** Point every control at the current draft and retitle the window. */
    void refresh(Skin skin, UiTheme theme, BitmapFont titleFont, Surface target,
                 SurfaceRecipe draft, String title, List<String> templateNames) {
        this.target = target != null ? target : Surface.ALL;
        this.draft = draft;
        this.templateNames = templateNames != null ? templateNames : List.of();
        // A new skin rebuilds the window from scratch.
        if (skin != this.skin || window == null) rebuild(skin, theme, titleFont);
        // Rows are read without null checks, which relies on rebuild having run at least once
        // above.
        window.getTitleLabel().setText(title);
        surfaceSelector.setTarget(this.target);
        materialRow.refresh.run();
        templateRow.refresh.run();
        hueRow.refresh.run();
        roughnessRow.refresh.run();
        scaleRow.refresh.run();
        shapeRow.refresh.run();
        rotationRow.refresh.run();
        countRow.refresh.run();
    }

    /** Unmount from the stage (no-op when not shown). */
    void hide() {
        if (added) {
            window.remove();
            added = false;
        }
    }

    /** The dropdown index for a draft's material (0 = unset). A plain material maps to its MATERIAL_VALUES
     *  slot; any other value (such as a template) → 0. */
    static int materialIndexOf(SurfaceRecipe draft) {
        if (draft == null || draft.material == null) return 0;
        // Starts at 1 because slot 0 holds null and would throw on equals.
        for (int i = 1; i < MATERIAL_VALUES.length; i++) {
            if (MATERIAL_VALUES[i].equals(draft.material)) return i;
        }
        return 0; // a template or unknown material
    }

    private void rebuild(Skin skin, UiTheme theme, BitmapFont titleFont) {
        // Detaches the old window so the stage never holds two. Because added is reset, only the
        // next sync mounts the new one.
        if (added) {
            window.remove();
            added = false;
        }
        this.skin = skin;
        templateItemsCache = new String[0]; // force the first refreshTemplateRow to push items
        window = new Window("Textures", skin, "settings");
        // Not movable, since every sync re-centers it anyway.
        window.setMovable(false);
        window.setModal(false);
        // Title band height from the live title font.
        window.padTop(PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad()));

        Table root = new Table();
        root.top();

        Table surfaceLine = FormRows.newRowContainer(root, theme);
        // The target passed here is only the build-time value; refresh pushes later targets
        // through setTarget.
        surfaceSelector = new SurfaceTargetSelector(skin, theme, target, surface -> {
            onUiClick.run();
            onSurfaceChanged.accept(surface);
        });
        surfaceLine.add(surfaceSelector).growX();

        // Index 0 forwards null, the unset material. The getter reads the draft field when the row
        // refreshes, so new drafts show without a rebuild.
        materialRow = FormRows.selectRow(root, skin, theme, "Material", MATERIAL_LABELS,
                true, () -> materialIndexOf(draft),
                idx -> { onUiClick.run(); onMaterialChosen.accept(MATERIAL_VALUES[idx]); });

        templateRow = buildTemplateRow(root, skin, theme);

        // Slider values are rounded before forwarding, so callbacks always get whole numbers in
        // 0..359.
        hueRow = FormRows.sliderRow(root, skin, theme, "Hue", 0f, 359f, 1f,
                () -> draft != null ? draft.hue : 0f,
                v -> { onUiClick.run(); onHueChanged.accept(Math.round(v)); },
                TexturePanelWindow::degreeLabel, true);
        roughnessRow = FormRows.sliderRow(root, skin, theme, "Roughness", 0f, 100f, 1f,
                () -> draft != null ? draft.roughness : 50f,
                v -> { onUiClick.run(); onRoughnessChanged.accept(Math.round(v)); },
                TexturePanelWindow::plainLabel, true);
        scaleRow = FormRows.sliderRow(root, skin, theme, "Scale", 0f, 100f, 1f,
                () -> draft != null ? draft.scale : 50f,
                v -> { onUiClick.run(); onScaleChanged.accept(Math.round(v)); },
                TexturePanelWindow::plainLabel, true);

        // The picked index goes through SurfaceShape.values(), which only matches because
        // SHAPE_LABELS is built in ordinal order.
        shapeRow = FormRows.selectRow(root, skin, theme, "Shape", SHAPE_LABELS,
                true, () -> draft != null ? draft.shape().ordinal() : SurfaceShape.FLAT.ordinal(),
                idx -> { onUiClick.run(); onShapeChosen.accept(SurfaceShape.values()[idx]); });
        rotationRow = FormRows.sliderRow(root, skin, theme, "Rotation", 0f, 359f, 1f,
                () -> draft != null ? draft.rotation : 0f,
                v -> { onUiClick.run(); onRotationChanged.accept(Math.round(v)); },
                TexturePanelWindow::degreeLabel, true);
        // The Count stepper forwards each step delta.
        countRow = FormRows.stepperRow(root, skin, theme, "Count",
                () -> draft != null ? draft.count : 1,
                delta -> { onUiClick.run(); onCountStep.accept(delta); });

        window.add(root).grow();
        window.row();

        // Footer: the Close button and the key hints.
        Table footer = new Table();
        TextButton close = new TextButton("Close", skin);
        close.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onUiClick.run();
                onClose.run();
            }
        });
        footer.add(close).left();
        // The hint is cut with an ellipsis when the row is too narrow.
        Label footerHint = new Label("[0-6] Material  [Click] Surface  [Esc] Close", skin, "hint");
        footerHint.setEllipsis(true);
        // A zero minimum width lets the hint shrink below its text width; without it the ellipsis
        // would never apply.
        footer.add(footerHint).growX().left().padLeft(theme.pad()).minWidth(0f);
        window.add(footer).growX().left();
    }

    /** The Template row: a dropdown of the saved template names plus the "Find..." and
     *  "Author in InsTex" buttons. {@link #refreshTemplateRow} keeps its items and selection current. */
    private FormRows.Row buildTemplateRow(Table root, Skin skin, UiTheme theme) {
        Table row = FormRows.newRowContainer(root, theme);
        Label label = new Label("Template", skin);
        templateSelect = new SelectBox<>(skin);
        // Programmatic selection changes fire no ChangeEvent, so the listener only sees real user picks.
        templateSelect.getSelection().setProgrammaticChangeEvents(false);
        // Replaced on the first refresh, because rebuild empties templateItemsCache and the two
        // arrays then differ.
        templateSelect.setItems(NO_TEMPLATES_LABEL);
        templateSelect.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                int idx = templateSelect.getSelectedIndex();
                // Nothing to apply while only the placeholder entry is listed.
                if (templateNames.isEmpty() || idx < 0 || idx >= templateNames.size()) {
                    return;
                }
                onUiClick.run();
                // A template goes out as a material string with the "tpl:" prefix. materialIndexOf
                // later maps such a value to row 0.
                onMaterialChosen.accept("tpl:" + templateNames.get(idx));
            }
        });
        TextButton find = new TextButton("Find...", skin);
        find.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onUiClick.run();
                onFindTemplate.run();
            }
        });
        TextButton author = new TextButton("Author in InsTex", skin);
        author.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onUiClick.run();
                onAuthorInInsTex.run();
            }
        });
        // The label column scales with the theme, so rows line up at any UI scale.
        row.add(label).left().width(160f * theme.scale);
        row.add(templateSelect).growX().padLeft(theme.pad()).padRight(theme.pad());
        row.add(find).padRight(theme.pad());
        row.add(author);
        return new FormRows.Row(row, this::refreshTemplateRow);
    }

    /** Push the template names into the dropdown (only when the list changed; an empty list shows one
     *  placeholder entry) and select the draft's template by name. */
    private void refreshTemplateRow() {
        String[] items = templateNames.isEmpty() ? new String[] {NO_TEMPLATES_LABEL}
            : templateNames.toArray(new String[0]);
        // Compared by contents, so a fresh list with the same names does not re-push the items.
        if (!Arrays.equals(items, templateItemsCache)) {
            templateSelect.setItems(items);
            templateItemsCache = items;
        }
        // Only the placeholder is listed, so there is nothing to select.
        if (templateNames.isEmpty()) return;
        // A non-template draft leaves the current selection untouched.
        String current = draft != null && draft.isTemplate() ? draft.templateName() : null;
        if (current != null) {
            int idx = templateNames.indexOf(current);
            // Programmatic change events are off, so this selection does not come back as a user
            // pick and re-send the template.
            if (idx >= 0 && templateSelect.getSelectedIndex() != idx) {
                templateSelect.setSelectedIndex(idx);
            }
        }
    }

    /** Builds the material labels from {@link com.syvofen.gm.common.world.SurfaceRecipe#MATERIALS},
     *  capitalized, after the "Sector default" entry. */
    private static String[] buildMaterialLabels() {
        // One extra slot for the "Sector default" row at index 0.
        String[] out = new String[SurfaceRecipe.MATERIALS.length + 1];
        out[0] = "Sector default"; // index 0 = unset
        for (int i = 0; i < SurfaceRecipe.MATERIALS.length; i++) {
            String m = SurfaceRecipe.MATERIALS[i];
            // Upper-cases only the first character, so "abc" becomes "Abc". An empty id would
            // throw here.
            out[i + 1] = Character.toUpperCase(m.charAt(0)) + m.substring(1);
        }
        return out;
    }

    /** Index 0 is null (unset), then each material id. */
    private static String[] buildMaterialValues() {
        String[] out = new String[SurfaceRecipe.MATERIALS.length + 1];
        // Null stands for "unset" and lines up with the "Sector default" label.
        out[0] = null;
        System.arraycopy(SurfaceRecipe.MATERIALS, 0, out, 1, SurfaceRecipe.MATERIALS.length);
        return out;
    }

    /** The Shape dropdown labels: {@link SurfaceShape}'s ids, capitalized, in ordinal order (indices
     *  double as the shape ordinals). */
    private static String[] buildShapeLabels() {
        SurfaceShape[] shapes = SurfaceShape.values();
        String[] out = new String[shapes.length];
        for (int i = 0; i < shapes.length; i++) {
            String id = shapes[i].id;
            out[i] = Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
        return out;
    }

    private static String degreeLabel(float value) {
        // For example, 44.6 shows as "45°".
        return Math.round(value) + "°";
    }

    private static String plainLabel(float value) {
        return String.valueOf(Math.round(value));
    }
}
