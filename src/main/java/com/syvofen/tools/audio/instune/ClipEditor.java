package com.syvofen.tools.audio.instune;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A standalone piano-roll window for one clip (36 rows, 16 steps).
 * The grid is a Canvas: a click toggles a cell, dragging right draws a
 * held (tied) note, and the playhead draws as a highlighted column.
 * Right-click toggles a note's tie. Edits call {@code onChange}.
 */
public final class ClipEditor {
    private ClipEditor() {}

    /** A live editor window: its stage plus a playhead hook. */
    public static final class Editor {
        public final Stage stage;
        private final java.util.function.IntConsumer playhead;
        Editor(Stage stage, java.util.function.IntConsumer playhead) {
            this.stage = stage;
            this.playhead = playhead;
        }
        /** Show the playhead column; -1 hides it. */
        public void setPlayhead(int step) { playhead.accept(step); }
    }

    private static final double GUTTER = 44;   // note-name column
    private static final double RULER = 20;    // bar-number row

    public static Editor open(Window owner, Clip clip, String title, Color color,
                              boolean[] inKey, Runnable onChange) {
        Editor e = build(clip, title, color, inKey, onChange);
        if (owner != null) e.stage.initOwner(owner);
        e.stage.show();
        return e;
    }

    public static Editor build(Clip clip, String title, Color color,
                               boolean[] inKey, Runnable onChange) {
        Canvas canvas = new Canvas();
        Pane surface = new Pane(canvas);
        canvas.widthProperty().bind(surface.widthProperty());
        canvas.heightProperty().bind(surface.heightProperty());
        // One-element array so the playhead hook returned below can change the step the draw
        // lambda reads; -1 means no playhead.
        int[] playStep = {-1};
        Runnable draw = () -> draw(canvas, clip, color, inKey, playStep[0]);
        // Re-paint first, then notify the owner.
        Runnable redraw = () -> { draw.run(); if (onChange != null) onChange.run(); };

        canvas.widthProperty().addListener((o, a, b) -> draw.run());
        canvas.heightProperty().addListener((o, a, b) -> draw.run());

        // Piano-roll interaction: drag draws a held note, a click toggles.
        final int[] dragOrigin = {-1, -1};   // pitch, step where the drag started
        final int[] dragEnd = {-1};          // last step painted during the drag
        final boolean[] dragged = {false};   // did the drag extend the note?
        canvas.setOnMousePressed(ev -> {
            if (ev.getButton() != MouseButton.PRIMARY) return;
            int[] cell = cellAt(canvas, ev.getX(), ev.getY());
            dragOrigin[0] = cell == null ? -1 : cell[0];
            dragOrigin[1] = cell == null ? -1 : cell[1];
            // Starting dragEnd at the origin step means the first drag event has nothing to erase.
            dragEnd[0] = dragOrigin[1];
            dragged[0] = false;
        });
        canvas.setOnMouseDragged(ev -> {
            // Ignores drags that began outside the grid or were not begun by a primary press,
            // since release always resets the origin to -1.
            if (dragOrigin[0] < 0) return;
            int[] cell = cellAt(canvas, ev.getX(), ev.getY());
            // A held note stays on the row it started on; moving onto another row pauses the drag
            // rather than moving the note.
            if (cell == null || cell[0] != dragOrigin[0]) return;
            int pitch = dragOrigin[0];
            // Clamped to the origin, so dragging left of the start never draws anything. Example:
            // start at step 3, drag to 7, and steps 3..7 are on, with 4..7 tied; pull back to 5,
            // and steps 6 and 7 are turned off, whatever they held before the drag.
            int hi = Math.max(dragOrigin[1], cell[1]);
            // Shrinking the drag erases the cells it no longer covers.
            for (int s = hi + 1; s <= dragEnd[0]; s++) clip.set(pitch, s, false);
            // Dragging the note right sustains it; a lone click never does.
            for (int s = dragOrigin[1]; s <= hi; s++) { clip.set(pitch, s, true); clip.setTie(pitch, s, s > dragOrigin[1]); }
            dragEnd[0] = hi;
            // Recomputed on every move, so dragging back onto the start cell turns the gesture
            // back into a click and release will toggle that cell.
            dragged[0] = hi > dragOrigin[1];
            draw.run();
        });
        canvas.setOnMouseReleased(ev -> {
            if (ev.getButton() != MouseButton.PRIMARY) return;
            if (dragOrigin[0] >= 0 && !dragged[0])
                clip.toggle(dragOrigin[0], dragOrigin[1]);
            // Reset on every primary release so a later drag needs a fresh press.
            dragOrigin[0] = -1;
            // Runs on every primary release, even one outside the grid, so onChange fires then
            // too.
            redraw.run();
        });
        canvas.setOnMouseClicked(ev -> {
            if (ev.getButton() != MouseButton.SECONDARY) return;
            int[] cell = cellAt(canvas, ev.getX(), ev.getY());
            // Right-click is handled here because the press and release handlers return early for
            // non-primary buttons.
            if (cell != null) { toggleAttack(clip, cell[0], cell[1]); redraw.run(); }
        });

        Button clear = new Button("Clear");
        clear.setOnAction(e -> { clip.clear(); redraw.run(); });
        Button done = new Button("Done");
        Label hint = new Label("click: note · drag →: held · right-click: hold/slur/split");
        hint.setStyle("-fx-text-fill: #7a7f8e; -fx-font-size: 11;");
        // Keeps the hint at its preferred width when the window is narrow.
        hint.setMinWidth(Region.USE_PREF_SIZE);   // never crushed narrow
        // Transpose arrows move the whole clip at once: diatonic stays
        // in key, chromatic is the ½ button.
        HBox keyMove = transposeControl("Key", "↑ / ↓ scale degree (stays in key)",
                () -> { if (shiftDiatonic(clip, true, inKey)) redraw.run(); },
                () -> { if (shiftDiatonic(clip, false, inKey)) redraw.run(); });
        HBox chrMove = transposeControl("½", "↑ / ↓ one semitone (ignores key)",
                () -> { if (shiftChromatic(clip, +1)) redraw.run(); },
                () -> { if (shiftChromatic(clip, -1)) redraw.run(); });
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(8, clear, hint, spacer, keyMove, chrMove, done);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8));

        BorderPane root = new BorderPane();
        root.setCenter(surface);
        root.setBottom(bar);

        Stage stage = new Stage();
        stage.setTitle("Edit clip — " + title);
        Scene scene = new Scene(root, 700, 420);
        stage.setMinWidth(520);
        stage.setMinHeight(260);
        java.net.URL css = ClipEditor.class.getResource("dark.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        stage.setScene(scene);
        done.setOnAction(e -> stage.close());
        // The canvas may still be 0×0 here; draw returns early then, and the size listeners paint
        // once layout gives it a size.
        draw.run();
        // Any step outside 0..15 leaves no playhead drawn.
        return new Editor(stage, step -> { playStep[0] = step; draw.run(); });
    }

    /** [label ▲ / ▼] pair — whole-clip transpose arrows with a tooltip. */
    private static HBox transposeControl(String label, String tip,
                                         Runnable up, Runnable down) {
        Label l = new Label(label);
        l.setStyle("-fx-text-fill: #b7bccc; -fx-font-size: 11;");
        Button u = new Button("▲"), d = new Button("▼");
        u.setOnAction(e -> up.run());
        d.setOnAction(e -> down.run());
        for (Button b : new Button[]{u, d}) {
            b.setStyle("-fx-font-size: 8; -fx-padding: 0 5 0 5;");
            b.setFocusTraversable(false);
            Tooltip.install(b, new Tooltip(tip));
        }
        VBox arrows = new VBox(u, d);
        HBox box = new HBox(3, l, arrows);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Right-click toggles a note's tie. A tie is only set at step 0 or
     * directly after a step where some note sounds.
     */
    private static void toggleAttack(Clip clip, int pitch, int step) {
        // Only a sounding cell can carry a tie.
        if (!clip.isOn(pitch, step)) return;
        if (clip.isTie(pitch, step)) clip.setTie(pitch, step, false);
        else if (step == 0 || anyNoteOn(clip, step - 1))
            clip.setTie(pitch, step, true);
    }

    // ---- whole-clip transposition (the ↑/↓ toolbar) ----------------------

    /** Shifts the whole clip by semitones, ignoring the key. */
    static boolean shiftChromatic(Clip clip, int semis) {
        return remap(clip, p -> p + semis);
    }

    /** Shifts the whole clip one scale degree within the key;
     *  leaves the grid as-is and returns false when no key is given. */
    static boolean shiftDiatonic(Clip clip, boolean up, boolean[] inKey) {
        if (inKey == null) return false;
        return remap(clip, p -> up ? nextInKey(p, inKey) : prevInKey(p, inKey));
    }

    /**
     * Rows beyond the end of inKey count as out of key. Returning 36 makes remap reject the whole
     * shift.
     */
    private static int nextInKey(int p, boolean[] inKey) {
        for (int q = p + 1; q < 36; q++)
            if (q < inKey.length && inKey[q]) return q;
        return 36;   // out of range → vetoed
    }

    private static int prevInKey(int p, boolean[] inKey) {
        for (int q = p - 1; q >= 0; q--)
            if (q < inKey.length && inKey[q]) return q;
        // -1 is likewise outside the grid, so remap rejects the shift.
        return -1;
    }

    /**
     * Remap every note's pitch (ties are kept) and commit the whole
     * clip, or leave it untouched: if any note would fall off the
     * bottom/top of the grid the shift aborts and returns false.
     */
    private static boolean remap(Clip clip, java.util.function.IntUnaryOperator map) {
        // Builds into a separate clip first so a rejected shift leaves the original untouched.
        // Under a diatonic shift, two out-of-key rows can land on the same in-key row; they merge
        // into one cell, which is tied if either source was.
        Clip out = new Clip();
        for (int row = 0; row < 36; row++)
            for (int s = 0; s < 16; s++) {
                if (!clip.isOn(row, s)) continue;
                int q = map.applyAsInt(row);
                // One note off the grid aborts the whole shift, not just that note.
                if (q < 0 || q >= 36) return false;
                out.set(q, s, true);
                if (clip.isTie(row, s)) out.setTie(q, s, true);
            }
        // Clear before copying so cells the shift vacated do not survive.
        clip.clear();
        for (int row = 0; row < 36; row++)
            for (int s = 0; s < 16; s++)
                if (out.isOn(row, s)) {
                    clip.set(row, s, true);
                    clip.setTie(row, s, out.isTie(row, s));
                }
        return true;
    }

    /**
     * Counts every pitch, including the one being tied, so a tie also counts as valid after a
     * different note.
     */
    private static boolean anyNoteOn(Clip clip, int step) {
        for (int p = 0; p < 36; p++) if (clip.isOn(p, step)) return true;
        return false;
    }

    /** The note sounding at {@code step} nearest {@code pitch} (or -1). */
    private static int nearestNoteOn(Clip clip, int step, int pitch) {
        // Scanning upward with a strict < means a distance tie goes to the lower pitch. Example:
        // pitch 10 with notes at 8 and 12 picks 8.
        int best = -1;
        for (int p = 0; p < 36; p++)
            if (clip.isOn(p, step) && (best < 0 || Math.abs(p - pitch) < Math.abs(best - pitch)))
                best = p;
        return best;
    }

    private static int[] cellAt(Canvas canvas, double px, double py) {
        double w = canvas.getWidth(), h = canvas.getHeight();
        // The gutter, the ruler and anything at or past the far edges are not cells.
        if (px < GUTTER || py < RULER || px >= w || py >= h) return null;
        double colW = (w - GUTTER) / 16;
        double rowH = (h - RULER) / 36;
        int step = (int) ((px - GUTTER) / colW);
        // Example: with h = 380, rowH = (380 − 20) / 36 = 10, so py = 25 gives row 0, which is
        // pitch 35.
        int row = (int) ((py - RULER) / rowH);       // 0 = top = highest pitch
        int pitch = 35 - row;
        // Truncation of the float division can still land on 16 or 36 at the edges, so both are
        // checked again.
        if (step < 0 || step >= 16 || pitch < 0 || pitch >= 36) return null;
        return new int[]{pitch, step};
    }

    private static void draw(Canvas canvas, Clip clip, Color tone, boolean[] inKey, int playStep) {
        double w = canvas.getWidth(), h = canvas.getHeight();
        // Skips painting until layout has given the canvas a size.
        if (w <= 0 || h <= 0) return;
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setFill(Color.web("#14141b"));
        g.fillRect(0, 0, w, h);
        double colW = (w - GUTTER) / 16;
        double rowH = (h - RULER) / 36;

        // Step ruler: bar numbers at each downbeat.
        g.setFill(Color.web("#1c1c26"));
        g.fillRect(GUTTER, 0, w - GUTTER, RULER);
        g.setFont(javafx.scene.text.Font.font(10));
        g.setFill(Color.web("#8a8ea0"));
        for (int s = 0; s < 16; s++) {
            // Marks every 4th step, giving bar numbers 1 to 4.
            if (s % 4 == 0)
                g.fillText(String.valueOf(1 + s / 4), GUTTER + s * colW + 3, 14);
        }

        for (int row = 0; row < 36; row++) {
            int pitch = 35 - row;
            double y = RULER + row * rowH;
            // Black keys get a slightly darker lane so the octave reads
            // like a piano roll. In-key rows tint green.
            boolean black = Clip.noteName(pitch).contains("#");
            boolean hot = inKey != null && pitch < inKey.length && inKey[pitch];
            g.setFill(hot ? (black ? Color.web("#152017") : Color.web("#1a281c"))
                          : (black ? Color.web("#121218") : Color.web("#17171f")));
            g.fillRect(GUTTER, y, w - GUTTER, rowH);
            // Name gutter — tinted green for the key's notes.
            g.setFill(hot ? Color.web("#243528") : Color.web("#1a1a24"));
            g.fillRect(0, y, GUTTER, rowH);
            g.setFill(hot ? Color.web("#bfe2c2") : Color.web("#7a7f8e"));
            g.setFont(javafx.scene.text.Font.font(9));
            String label = Clip.noteName(pitch)
                    + (pitch % 12 == 0 ? Integer.toString(Clip.octaveNumber(pitch)) : "");
            g.fillText(label, 5, y + rowH / 2 + 3);

            for (int s = 0; s < 16; s++) {
                double x = GUTTER + s * colW;
                if (clip.isOn(pitch, s)) {
                    // A tie after a silent step is drawn as an ordinary attack.
                    boolean tied = clip.isTie(pitch, s)
                            && (s == 0 || anyNoteOn(clip, s - 1));
                    boolean sustain = clip.isTie(pitch, s) && clip.isOn(pitch, s - 1);
                    boolean toNext = clip.isOn(pitch, s + 1) && clip.isTie(pitch, s + 1)
                            && clip.isOn(pitch, s);
                    // Tied notes are drawn as one continuous bar so the
                    // hold reads at a glance; real attacks keep margins.
                    double x0 = x + (sustain ? 0 : 1.5);
                    double x1 = x + colW - (toNext ? 0 : 1.5);
                    g.setFill(tone.deriveColor(0, 1, 1, 0.92));
                    g.fillRect(x0, y + 1.5, x1 - x0, rowH - 3);
                    if (!tied) {
                        // A real attack: bright accent tab at its head.
                        g.setFill(Color.web("#ffffff", 0.85));
                        g.fillRect(x + 1.5, y + 1.5, 2.5, rowH - 3);
                    } else if (s == 0) {
                        // A tie on the first step: a flag at the left edge.
                        g.setFill(Color.web("#ffd27a", 0.9));
                        g.fillPolygon(new double[]{GUTTER, GUTTER + 6, GUTTER},
                                new double[]{y + rowH / 2 - 4, y + rowH / 2, y + rowH / 2 + 4}, 3);
                    } else if (!sustain) {
                        // A tie from a different pitch: a vertical line from
                        // the nearest note on the previous step.
                        int prev = nearestNoteOn(clip, s - 1, pitch);
                        if (prev >= 0) {
                            double prevYc = RULER + (35 - prev) * rowH + rowH / 2;
                            g.setStroke(Color.web("#ffd27a", 0.9));
                            g.setLineWidth(2);
                            g.strokeLine(x, prevYc, x, y + rowH / 2);
                        }
                    }
                } else {
                    g.setStroke(Color.web("#23232f"));
                    g.setLineWidth(0.5);
                    g.strokeRect(x + 0.5, y + 0.5, colW - 1, rowH - 1);
                }
            }
        }

        // Bar/beat grid lines over the lanes.
        for (int s = 0; s <= 16; s++) {
            double x = GUTTER + s * colW;
            g.setStroke(Color.web("#2b2b3a"));
            g.setLineWidth(s % 4 == 0 ? 1.2 : 0.4);
            g.strokeLine(x, 0, x, h);
        }
        g.setStroke(Color.web("#33333f"));
        g.setLineWidth(1);
        g.strokeLine(GUTTER, 0, GUTTER, h);

        // The playhead fills the column below the ruler and strokes a line through the ruler as
        // well.
        if (playStep >= 0 && playStep < 16) {
            double x = GUTTER + playStep * colW;
            g.setFill(Color.web("#ffffff", 0.12));
            g.fillRect(x, RULER, colW, h - RULER);
            g.setStroke(Color.web("#ffd27a", 0.9));
            g.setLineWidth(1.5);
            g.strokeLine(x, 0, x, h);
        }
    }
}
