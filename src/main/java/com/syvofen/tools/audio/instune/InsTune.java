package com.syvofen.tools.audio.instune;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * A tiny instrument-based arranger. Each track has its own instrument and a
 * bank of loop variants. You arrange variants along the song;
 * playback advances through the arrangement step by step.
 *
 * Grid model:
 *   arrangement[track][bar] -> variant index (0..NUM_VARIANTS-1) or -1 for empty.
 *   variants per track: Clip[track][variant], each one bar (16 sixteenth steps).
 */
public class InsTune extends Application {

    /** Default track names, in display order. */
    private static final List<String> TRACKS = List.of("Drums", "Bass", "Pad", "Chords", "Melody", "FX");
    /**
     * Mutable copy of the default names. Gutter edits and loaded projects overwrite entries.
     */
    private final String[] laneNames = TRACKS.toArray(new String[0]);

    private static final int MAX_BARS       = 32;
    private int bars = 8;
    private static final double GUTTER_WIDTH = 214;
    private static final double RULER = 24;    // bar header strip height
    private static final int NUM_VARIANTS = 26;   // named loops per track: A-Z

    /** arrangement[track] is a per-bar array of variant indices (-1 == empty). */
    private final int[][] arrangement = new int[TRACKS.size()][MAX_BARS];

    /** library[track][variant] is the clip for that track/variant. */
    private final Clip[][] library = new Clip[TRACKS.size()][NUM_VARIANTS];

    // Per-lane clip slots: 4 pads, launched live (quantized to the song loop).
    private static final int PADS = 4;
    /** padPatterns[track][pad][bar] is a slot's bar-length clip (-1 empty).
     *  The active pad aliases arrangement[track], so the whole bar/playhead/export
     *  machinery works on it unchanged. */
    private final int[][][] padPatterns = new int[TRACKS.size()][PADS][MAX_BARS];
    private final int[] activePad = new int[TRACKS.size()];
    /**
     * -1 means nothing queued for the lane. Values 0..PADS-1 name the pad that takes over at the
     * next loop.
     */
    private final int[] queuedPad = new int[TRACKS.size()];
    private Canvas padCanvas;
    private AnimationTimer padTimer;

    /** Hovered (track, bar) cell, for hotkeys and the hover highlight. */
    private int[] hover;
    /** Cell a drag started on (null if not dragging a clip), and its variant. */
    private int[] dragFrom;
    private int dragVariant = -1;
    /** Cell the open context menu targets. */
    private int[] menuCell;
    /** Copied clip + its source lane/variant (for the default paste target). */
    private Clip clipboard;
    private int  clipboardLane    = -1;
    private int  clipboardVariant = -1;
    /** Open piano-roll editors, kept in sync with the playhead. */
    private final List<ClipEditor.Editor> openEditors = new java.util.ArrayList<>();

    /** The grid canvas and the stage, for event handling and dialogs. */
    private Canvas canvas;
    private Stage  stage;

    private final MidiEngine engine = new MidiEngine();

    // Playback state
    private int bpm = 120;

    /** The song's key: scales are built from the live tonic + mode. */
    private static final int[] MAJOR_SCALE = {0, 2, 4, 5, 7, 9, 11};
    private static final int[] MINOR_SCALE = {0, 2, 3, 5, 7, 8, 10};
    private int keyTonic    = 0;      // 0=C ... 11=B
    private boolean keyMinor = false;
    private ComboBox<String> keyBox;
    private int playStep = -1;        // sequencer step, bar*16 + sixteenth; -1 = stopped
    private AnimationTimer timer;
    private long nextStepNanos;

    /** Last accepted wheel step, for the 130 ms scroll debounce. */
    private long lastScrollNanos;

    // UI controls
    private ToggleButton playButton;
    private Label        statusLabel;
    private Slider       tempoSlider;
    private Label        tempoLabel;
    private Label        barsLabel;   // "8 bars" readout
    private HBox         centerBox;   // gutter | grid | pad panel — rebuilt on project load
    private ComboBox<SfChoice> soundfontBox;   // GM / installed SoundFonts picker
    private boolean suppressSfEvent;           // silences the combo while syncing it

    /** Last file opened or saved — what Save writes back to. */
    private File currentFile;

    /** Snapshot the current model into a Project. */
    private Project toProject() {
        Project p = new Project();
        // Version 2 marks pitches as stored. applyProject shifts anything older up an octave.
        p.version = 2;
        p.bpm = bpm; p.bars = bars;
        p.keyTonic = keyTonic; p.keyMinor = keyMinor;
        // Fold live pads back into arrangement + pads, then write both out.
        for (int t = 0; t < TRACKS.size(); t++) stashActivePad(t);
        // Only the first `bars` columns are written. Cells beyond the current song length are not
        // saved.
        p.arrangement = new int[TRACKS.size()][bars];
        p.pads = new int[TRACKS.size()][PADS][bars];
        p.activePad = new int[TRACKS.size()];
        for (int t = 0; t < TRACKS.size(); t++) {
            p.activePad[t] = activePad[t];
            for (int b = 0; b < bars; b++) {
                p.arrangement[t][b] = arrangement[t][b];
                for (int pd = 0; pd < PADS; pd++) p.pads[t][pd][b] = padPatterns[t][pd][b];
            }
        }
        p.lanes = new ArrayList<>();
        for (int t = 0; t < TRACKS.size(); t++) {
            Project.Lane L = new Project.Lane();
            L.name = laneNames[t]; L.drums = engine.isDrums(t);
            L.program = engine.getProgram(t); L.octave = engine.getOctave(t);
            L.loops = new int[NUM_VARIANTS][]; L.ties = new int[NUM_VARIANTS][];
            for (int v = 0; v < NUM_VARIANTS; v++) {
                L.loops[v] = encodeClip(library[t][v]);
                L.ties[v]  = encodeTies(library[t][v]);
            }
            p.lanes.add(L);
        }
        return p;
    }

    /** Replace the model with a loaded project. */
    private void applyProject(Project p) {
        stopPlayback();
        // The clipboard remembers lane and variant indices that mean nothing in the new song.
        clipboard = null; clipboardLane = -1; clipboardVariant = -1;
        // Clamped to the tempo slider's 60..200 range, so setValue below is never out of bounds.
        bpm = Math.max(60, Math.min(200, p.bpm));
        // At least 1 bar keeps the bars*16 modulo during playback from dividing by zero.
        bars = Math.max(1, Math.min(MAX_BARS, p.bars));
        // Any int tonic wraps into 0..11. Example: -1 becomes 11 (B), and 14 becomes 2.
        keyTonic = ((p.keyTonic % 12) + 12) % 12; keyMinor = p.keyMinor;
        for (int[] row : arrangement) java.util.Arrays.fill(row, -1);
        // Every lane is reset before any file data is copied. A file missing pads, activePad or
        // lanes then leaves empty cells and pad 0, never leftovers from the previous song.
        for (int t = 0; t < TRACKS.size(); t++) {   // reset lane pads first: a file may have none
            activePad[t] = 0; queuedPad[t] = -1;
            for (int[] pattern : padPatterns[t]) java.util.Arrays.fill(pattern, -1);
        }
        if (p.arrangement != null)
            for (int t = 0; t < TRACKS.size() && t < p.arrangement.length; t++) {
                int[] row = p.arrangement[t];
                for (int b = 0; b < bars && row != null && b < row.length; b++) arrangement[t][b] = row[b];
            }
        if (p.pads != null) {
            for (int t = 0; t < TRACKS.size() && t < p.pads.length; t++) {
                int[][] rows = p.pads[t];
                for (int pd = 0; pd < PADS && rows != null && pd < rows.length; pd++) {
                    int[] row = rows[pd];
                    for (int b = 0; b < bars && row != null && b < row.length; b++)
                        padPatterns[t][pd][b] = row[b];
                }
                if (p.activePad != null && t < p.activePad.length) {
                    int ap = p.activePad[t];
                    if (ap >= 0 && ap < PADS) { activePad[t] = ap;
                        // When the file names a valid active pad, its slot overwrites this lane's
                        // arrangement row read above. The pads are what the lane plays;
                        // p.arrangement only counts for lanes without pad data.
                        System.arraycopy(padPatterns[t][ap], 0, arrangement[t], 0, MAX_BARS); }
                }
            }
        }
        for (int t = 0; t < TRACKS.size(); t++) {
            Project.Lane L = (p.lanes != null && t < p.lanes.size()) ? p.lanes.get(t) : null;
            if (L == null) continue;
            laneNames[t] = (L.name != null) ? L.name : laneNames[t];
            // A drum lane switches to the kit; otherwise the saved program is applied.
            if (L.drums) engine.setDrumKit(t); else engine.setProgram(t, L.program);
            engine.setOctave(t, L.octave);
            for (int v = 0; v < NUM_VARIANTS; v++) {
                Clip c = new Clip();
                // Files older than version 2 are shifted up an octave.
                int shift = p.version < 2 ? 12 : 0;
                int[] enc = (L.loops != null && v < L.loops.length) ? L.loops[v] : null;
                // Each key decodes as row = key / 16 and step = key % 16. Example: 197 is row 12,
                // step 5.
                if (enc != null) for (int key : enc) c.set(key / 16 + shift, key % 16, true);
                int[] tenc = (L.ties != null && v < L.ties.length) ? L.ties[v] : null;
                if (tenc != null) for (int key : tenc) c.setTie(key / 16 + shift, key % 16, true);
                library[t][v] = c;
            }
        }
        tempoSlider.setValue(bpm); keyBox.getSelectionModel().select(keyName());
        tempoLabel.setText(bpm + " BPM"); barsLabel.setText(bars + " bars");
        // Child 0 of centerBox is the gutter. It is rebuilt so names, instrument pickers and
        // octave spinners show the loaded lanes.
        centerBox.getChildren().set(0, buildGutter()); draw();
    }

    /** Clip ↔ int[] ("note*16 + step" keys) for persistence. */
    private static int[] encodeClip(Clip clip) {
        List<Integer> keys = new ArrayList<>();
        // Rows 0..35 times 16 steps. Keys run 0..575, and row 12 at step 5 encodes as 12*16+5 =
        // 197.
        for (int note = 0; note < 36; note++)
            for (int sub = 0; sub < 16; sub++)
                if (clip.isOn(note, sub)) keys.add(note * 16 + sub);
        int[] out = new int[keys.size()];
        for (int i = 0; i < out.length; i++) out[i] = keys.get(i);
        return out;
    }

    private static int[] encodeTies(Clip clip) {
        List<Integer> keys = new ArrayList<>();
        for (int note = 0; note < 36; note++)
            for (int sub = 0; sub < 16; sub++)
                if (clip.isTie(note, sub)) keys.add(note * 16 + sub);
        int[] out = new int[keys.size()];
        for (int i = 0; i < out.length; i++) out[i] = keys.get(i);
        return out;
    }

    /** The scale's degrees for the current key, as a 36-row on/off mask. */
    private boolean[] inKeyMask() {
        int[] scale = keyMinor ? MINOR_SCALE : MAJOR_SCALE;
        boolean[] mask = new boolean[36];
        for (int p = 0; p < 36; p++) {
            // The double modulo keeps the degree in 0..11 when p is below the tonic. Example:
            // tonic A (9), row 0 gives ((0-9)%12+12)%12 = 3. That is in MINOR_SCALE, so C is in A
            // minor.
            int deg = (((p - keyTonic) % 12) + 12) % 12;
            for (int s : scale) if (s == deg) { mask[p] = true; break; }
        }
        return mask;
    }

    /** Applies dark.css to the scene when it is on the classpath. */
    static void applyDarkTheme(Scene scene) {
        URL css = InsTune.class.getResource("dark.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
    }

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        // Start empty; --demo seeds a small song.
        initModel(getParameters().getRaw().contains("--demo"));
        String ps = argValue("--playstep");
        // Puts the playhead at a given step without starting the transport. It is used for
        // snapshots; a non-numeric value is ignored.
        if (ps != null) try { playStep = Integer.parseInt(ps); } catch (NumberFormatException ignored) {}

        // Headless editor renderer: --editshot <pngPath> opens the clip editor
        // over a demo clip, snapshots it, and closes.
        String editshot = argValue("--editshot");
        if (editshot != null) {
            Clip demo = new Clip();
            seedDemoClip(demo);
            ClipEditor.Editor ed = ClipEditor.build(demo, "Melody — Loop D",
                    variantColor(3), inKeyMask(), null);
            ed.stage.show();
            // Deferred to a later pulse so the shown editor has rendered before it is snapshotted.
            Platform.runLater(() -> { writePng(ed.stage.getScene().snapshot(null), editshot); Platform.exit(); });
            // The editshot path never builds the main window, so canvas and controls stay null.
            return;
        }

        BorderPane root = new BorderPane();
        root.setTop(buildMenuBar());

        // The grid canvas fills a resizable pane.
        javafx.scene.layout.Pane surface = new javafx.scene.layout.Pane();
        canvas = new Canvas();
        surface.getChildren().add(canvas);
        canvas.widthProperty().bind(surface.widthProperty());
        canvas.heightProperty().bind(surface.heightProperty());
        canvas.widthProperty().addListener((o, a, b) -> draw());
        canvas.heightProperty().addListener((o, a, b) -> draw());

        canvas.setOnMouseClicked(e -> {
            // Releasing a drag also fires a click. Without this check a moved clip's target cell
            // would be edited or stepped as well.
            if (!e.isStillSincePress()) return; // a drag, not a click
            int[] cell = cellAt(e.getX(), e.getY());
            if (cell == null) return;
            int t = cell[0], b = cell[1];
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
                if (arrangement[t][b] < 0) {
                    arrangement[t][b] = 0;   // empty cell gains variant A
                    draw();
                } else if (e.getX() >= (b + 1) * (canvas.getWidth() / (double) bars) - ARROW_W) {
                    // The arrow column cycles variants: up in the top half,
                    // down in the bottom half.
                    double rowH = (canvas.getHeight() - RULER) / (double) TRACKS.size();
                    // Above the cell's vertical midline steps up (+1), below steps down.
                    int dir = e.getY() < RULER + t * rowH + rowH / 2 ? 1 : -1;
                    // Wraps both ways through the 26 letters. A minus one is Z (25), and Z plus
                    // one is A.
                    arrangement[t][b] = ((arrangement[t][b] + dir) % NUM_VARIANTS
                            + NUM_VARIANTS) % NUM_VARIANTS;
                    draw();
                } else {
                    openClipEditor(t, arrangement[t][b]);  // a click on the body edits it
                }
            }
        });
        // One wheel notch = one variant; fast wheels are debounced.
        canvas.setOnScroll(e -> {
            if (e.getDeltaY() == 0) return;
            long now = System.nanoTime();
            // 130 ms. Wheel events closer together than this are dropped, so one fast flick moves
            // one variant.
            if (now - lastScrollNanos < 130_000_000) return;
            lastScrollNanos = now;
            int[] cell = cellAt(e.getX(), e.getY());
            // Empty cells ignore the wheel; only placed clips cycle.
            if (cell == null || arrangement[cell[0]][cell[1]] < 0) return;
            int dir = e.getDeltaY() > 0 ? 1 : -1;
            arrangement[cell[0]][cell[1]] = ((arrangement[cell[0]][cell[1]] + dir) % NUM_VARIANTS
                    + NUM_VARIANTS) % NUM_VARIANTS;
            draw();
        });

        // Hover tracking for the full-cell highlight and hotkeys.
        canvas.setOnMouseMoved(e -> { hover = cellAt(e.getX(), e.getY()); draw(); });
        canvas.setOnMouseExited(e -> { hover = null; draw(); });

        // Hotkeys go to the focused canvas; clicks are what give it focus.
        canvas.setFocusTraversable(true);
        canvas.setOnMousePressed(e -> {
            canvas.requestFocus();
            // Drag state is cleared on every press, so a stale drag from an earlier gesture can't
            // be dropped.
            dragFrom = null; dragVariant = -1;
            // Right-button never starts a clip drag: a right-click opens the
            // context menu, not a move (right-drag would silently move a clip).
            if (e.getButton() == MouseButton.PRIMARY) {
                int[] cell = cellAt(e.getX(), e.getY());
                if (cell != null && arrangement[cell[0]][cell[1]] >= 0) {
                    dragFrom = cell;
                    dragVariant = arrangement[cell[0]][cell[1]];
                }
            }
        });
        // Ghost-while-dragging reuses the hover highlight as the drop target.
        canvas.setOnMouseDragged(e -> { hover = cellAt(e.getX(), e.getY()); draw(); });
        canvas.setOnMouseReleased(e -> {
            if (dragVariant >= 0 && dragFrom != null) {
                int[] to = cellAt(e.getX(), e.getY());
                // Dropping outside the grid or back on the source cell is not a move, and nothing
                // changes.
                if (to != null && (to[0] != dragFrom[0] || to[1] != dragFrom[1])) {
                    // Write the target before clearing the source. The two cells differ here, so
                    // the clear can't erase the move.
                    arrangement[to[0]][to[1]] = dragVariant; // move, replacing whatever was there
                    arrangement[dragFrom[0]][dragFrom[1]] = -1;
                    draw();
                }
            }
            dragFrom = null; dragVariant = -1;
        });
        // Right-click opens the cell's context menu at the cursor.
        canvas.setOnContextMenuRequested(e -> {
            menuCell = cellAt(e.getX(), e.getY());
            // menuCell stays set after the menu closes. The menu actions read it when chosen.
            if (menuCell != null) showCellMenu(e.getScreenX(), e.getScreenY());
        });
        canvas.setOnKeyPressed(this::handleHotkey);

        // Order matters: applyProject replaces child 0 as the gutter.
        centerBox = new HBox(buildGutter(), surface, buildPadPanel());
        HBox.setHgrow(surface, Priority.ALWAYS);
        root.setCenter(centerBox);
        // The status line sits under the transport bar; buildTransport creates it.
        root.setBottom(new VBox(buildTransport(), statusLabel));

        Scene scene = new Scene(root, 1040, 600);
        applyDarkTheme(scene);
        stage.setTitle("InsTune — clip arranger");
        stage.setScene(scene);
        stage.setOnCloseRequest(e -> stopPlayback());
        stage.show();

        draw();

        // Load an installed SoundFont if one is found.
        File systemBank = MidiEngine.findSystemSoundbank();
        if (systemBank != null) loadSoundfontAsync(systemBank, false);

        // Headless render hook: --snapshot <pngPath> snapshots the finished UI and exits.
        String snapshotPath = argValue("--snapshot");
        if (snapshotPath != null) {
            Platform.runLater(() -> {
                draw();
                writePng(scene.snapshot(null), snapshotPath);
                Platform.exit();
            });
        }
    }

    private HBox buildTransport() {
        playButton = new ToggleButton("▶ Play");
        playButton.setOnAction(e -> {
            if (playButton.isSelected()) startPlayback();
            else                          stopPlayback();
        });

        tempoSlider = new Slider(60, 200, bpm);
        tempoSlider.setPrefWidth(150);
        tempoLabel = new Label(bpm + " BPM");
        tempoSlider.valueProperty().addListener((o, a, b) -> {
            // bpm is read again on every step, so a slider move changes tempo from the next
            // sixteenth on.
            bpm = b.intValue();
            tempoLabel.setText(bpm + " BPM");
        });

        Button lessBars = new Button("−");
        Button moreBars = new Button("+");
        barsLabel = new Label(bars + " bars");
        lessBars.setOnAction(e -> setBars(bars - 1));
        moreBars.setOnAction(e -> setBars(bars + 1));

        keyBox = new ComboBox<>();
        for (int t = 0; t < 12; t++) {
            keyBox.getItems().add(Clip.noteName(t) + " Major");
            keyBox.getItems().add(Clip.noteName(t) + " Minor");
        }
        keyBox.getSelectionModel().select(keyName());
        keyBox.setStyle("-fx-font-size: 10;");
        // Only the key fields change. Open editors keep the in-key mask they were given when
        // opened.
        keyBox.setOnAction(e -> applyKeySelection(keyBox.getValue()));

        Button export = new Button("Export WAV…");
        export.setOnAction(e -> exportWav());

        statusLabel = new Label("");
        statusLabel.setPadding(new Insets(0, 10, 6, 10));

        // Which SoundFont the lanes sound through. Starts on the GM Java ships,
        // then upgrades once we've found/loaded an installed SoundFont.
        soundfontBox = buildSoundfontBox();

        HBox bar = new HBox(10,
                playButton,
                new Label("Tempo:"), tempoSlider, tempoLabel,
                new Label("  Bars:"), lessBars, barsLabel, moreBars,
                new Label("  Key:"), keyBox,
                export,
                new Label("  Sound:"), soundfontBox);
        bar.setPadding(new Insets(8, 10, 8, 10));
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    /** The combo's label for the current key: tonic plus mode. */
    private String keyName() {
        return Clip.noteName(keyTonic) + (keyMinor ? " Minor" : " Major");
    }

    private void applyKeySelection(String k) {
        if (k == null) return;
        keyMinor = k.endsWith("Minor");
        // The combo labels read "<tonic> Major/Minor", so the tonic is the text before the first
        // space.
        String tonic = k.substring(0, k.indexOf(' '));
        // Find the numeric tonic (C=0) by matching the name, not the combo index.
        for (int t = 0; t < 12; t++) if (Clip.noteName(t).equals(tonic)) { keyTonic = t; break; }
    }

    private void setBars(int n) {
        int next = Math.max(1, Math.min(MAX_BARS, n));
        if (next == bars) return;
        // Shrinking drops the bars that fall off the end.
        if (next < bars)
            for (int t = 0; t < TRACKS.size(); t++)
                for (int b = next; b < bars; b++) arrangement[t][b] = -1;
        bars = next;
        // Keep the playhead inside the shorter song. Example: 8 bars down to 4, step 100 becomes
        // 100 % 64 = 36 (bar 3, sixteenth 4).
        if (playStep >= bars * 16) playStep %= bars * 16;
        barsLabel.setText(bars + " bars");
        draw();
    }

    /** Sync every open piano-roll editor's playhead (sixteenth within the bar, or -1). */
    private void updateEditorPlayheads(int sub) {
        // Iterates a copy, so the list may change (an editor hidden) while playheads are pushed.
        for (ClipEditor.Editor ed : new java.util.ArrayList<>(openEditors)) ed.setPlayhead(sub);
    }

    private long stepNanos() {
        // One sixteenth is a quarter beat. At 120 BPM that is 0.125 s, or 125,000,000 ns.
        double sixteenthSec = (60.0 / bpm) / 4.0;
        return (long) (sixteenthSec * 1_000_000_000L);
    }

    private void startPlayback() {
        // With no live output, the toggle is set back so the button doesn't show a running
        // transport.
        if (!engine.openLive()) {
            statusLabel.setText("No audio output on this machine — use Export WAV to hear it.");
            playButton.setSelected(false);
            return;
        }
        playStep = 0;
        // Step 0 sounds immediately. The timer schedules step 1 one sixteenth later.
        engine.playStep(0, 0, arrangement, library);
        updateEditorPlayheads(0);
        nextStepNanos = System.nanoTime() + stepNanos();

        timer = new AnimationTimer() {
            @Override public void handle(long now) {
                if (now < nextStepNanos) return;
                // Advance from the previous deadline, not from `now`, so frame jitter does not add
                // up. If frames lag, the missed steps are played one per frame until the schedule
                // catches up.
                nextStepNanos += stepNanos();
                // Wrap at the current song length, which may change while playing.
                playStep = (playStep + 1) % (bars * 16);
                // Queued pads swap in before step 0 is played. The newly launched pad then sounds
                // from its first sixteenth.
                if (playStep == 0) applyQueuedPads();
                int sub = playStep % 16;
                engine.playStep(playStep / 16, sub, arrangement, library);
                updateEditorPlayheads(sub);
                draw();
            }
        };
        timer.start();
        // Pad cells blink their queued state with the clock — keep the panel live.
        padTimer = new AnimationTimer() {
            @Override public void handle(long now) { drawPads(); }
        };
        padTimer.start();
        playButton.setText("■ Stop");
        statusLabel.setText("");
        draw();
    }

    private void stopPlayback() {
        // Timers stop before notes are silenced, so no further step can start a note after
        // allNotesOff.
        if (timer != null) { timer.stop(); timer = null; }
        if (padTimer != null) { padTimer.stop(); padTimer = null; }
        engine.allNotesOff();
        engine.closeLive();
        playStep = -1;
        updateEditorPlayheads(-1);
        // Launches are only queued while playing. Once stopped, a pending switch is dropped rather
        // than applied later.
        for (int t = 0; t < TRACKS.size(); t++) queuedPad[t] = -1; // stopped: drop queued launches
        // playButton is null until buildTransport has run.
        if (playButton != null) {
            playButton.setSelected(false);
            playButton.setText("▶ Play");
        }
        draw();
    }

    // ── Export ────────────────────────────────────────────────────────────

    private void exportWav() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Export WAV");
        fc.setInitialFileName("instune.wav");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("WAV audio", "*.wav"));
        java.io.File out = fc.showSaveDialog(stage);
        if (out == null) return;
        try {
            engine.renderWav(arrangement, library, bpm, 2, out);
            statusLabel.setText("Exported " + out.getName());
        } catch (Exception ex) {
            statusLabel.setText("Export failed: " + ex.getMessage());
        }
    }

    /** Open a variant in the piano-roll editor; edits redraw the grid, and the
     *  editor follows the playhead while it is open. */
    private void openClipEditor(int track, int variant) {
        // Variant index to letter. 3 gives 'D'.
        String title = laneNames[track] + " — Loop " + (char) ('A' + variant);
        ClipEditor.Editor ed = ClipEditor.open(stage, library[track][variant], title,
                variantColor(variant), inKeyMask(), this::draw);
        // The editor shows the sixteenth within whatever bar is playing. It does not care which
        // bar holds this variant.
        ed.setPlayhead(playStep >= 0 ? playStep % 16 : -1);
        openEditors.add(ed);
        // Closed editors leave the list and stop getting playhead updates.
        ed.stage.setOnHidden(e -> openEditors.remove(ed));
    }

    // ── Menus, context actions, clipboard, hotkeys ───────────────────────

    private MenuBar buildMenuBar() {
        Menu file = new Menu("File");
        MenuItem newProject = new MenuItem("New Project");
        newProject.setOnAction(e -> clearAll());
        MenuItem open = new MenuItem("Open…");
        open.setOnAction(e -> openProject());
        MenuItem save = new MenuItem("Save…");
        save.setOnAction(e -> saveProject());
        MenuItem exit = new MenuItem("Exit");
        exit.setOnAction(e -> stage.close());
        file.getItems().addAll(newProject, open, save, new SeparatorMenuItem(), exit);

        Menu help = new Menu("Help");
        MenuItem about = new MenuItem("About InsTune");
        about.setOnAction(e -> {
            Alert box = new Alert(Alert.AlertType.INFORMATION, "InsTune — clip arranger");
            box.setTitle("About InsTune");
            box.setHeaderText(null);
            box.initOwner(stage);
            box.showAndWait();
        });
        help.getItems().add(about);

        return new MenuBar(file, help);
    }

    // ── SoundFont picker ─────────────────────────────────────────────────

    /** A soundbank option: a display label plus the file backing it. file == null is
     *  the built-in Java General MIDI fallback. */
    private record SfChoice(String label, File file) {
        @Override public String toString() { return label; }
    }

    private ComboBox<SfChoice> buildSoundfontBox() {
        ComboBox<SfChoice> box = new ComboBox<>();
        box.setStyle("-fx-font-size: 10;");
        box.getItems().add(new SfChoice("Built-in GM", null));
        for (File f : MidiEngine.listSystemSoundbanks())
            box.getItems().add(new SfChoice(prettySoundfontName(f), f));
        box.getSelectionModel().select(0);
        box.setOnAction(e -> {
            // Set while syncSoundfontSelection selects programmatically, so the engine isn't asked
            // to reload what it already has.
            if (suppressSfEvent) return;
            SfChoice choice = box.getValue();
            if (choice == null) return;
            if (choice.file() == null) engine.useBuiltInSoundbank();
            else loadSoundfontAsync(choice.file(), true);
        });
        return box;
    }

    /** "free_tim_s_piano_.sf2" → "free tim s piano ". */
    private static String prettySoundfontName(File f) {
        String n = f.getName().replaceFirst("(?i)\\.(sf2|dls)$", "");
        return n.replace('_', ' ');
    }

    /** Sync the combo to whatever the engine actually loaded (init, a fallback, or
     *  a file load) without re-triggering it. */
    private void syncSoundfontSelection() {
        if (soundfontBox == null) return;
        String name = engine.soundbankName();
        SfChoice match = null;
        for (SfChoice c : soundfontBox.getItems()) {
            // The built-in choice matches any engine name starting with "Built-in". File choices
            // need an exact file-name match; with no match the combo is left as is.
            boolean isBuiltIn = (c.file() == null) && name.startsWith("Built-in");
            boolean isFile    = (c.file() != null) && c.file().getName().equals(name);
            if (isBuiltIn || isFile) { match = c; break; }
        }
        if (match == null) return;
        // select fires onAction synchronously, so raising the flag around it is enough to silence
        // that event.
        suppressSfEvent = true;
        soundfontBox.getSelectionModel().select(match);
        suppressSfEvent = false;
    }

    /** Load a soundfont on a background thread (parsing a large font takes a moment),
     *  then re-enable the picker and sync it to what was loaded. */
    private void loadSoundfontAsync(File f, boolean announceFailure) {
        // The picker stays disabled until the load finishes, so only one load runs at a time. It
        // is re-enabled on the FX thread.
        if (soundfontBox != null) soundfontBox.setDisable(true);
        Thread t = new Thread(() -> {
            boolean ok = engine.loadSoundbank(f);
            // UI updates go back to the FX thread; the loader thread must not touch controls.
            Platform.runLater(() -> {
                if (soundfontBox != null) { soundfontBox.setDisable(false); syncSoundfontSelection(); }
                if (!ok && announceFailure) statusLabel.setText("Couldn't load SoundFont: " + f.getName());
            });
        }, "soundfont-loader");
        // A daemon thread does not keep the JVM alive if the app exits mid-load.
        t.setDaemon(true);
        t.start();
    }

    private void showCellMenu(double screenX, double screenY) {
        boolean placed = arrangement[menuCell[0]][menuCell[1]] >= 0;

        ContextMenu menu = new ContextMenu();
        MenuItem copy = new MenuItem("Copy loop");
        copy.setDisable(!placed);
        copy.setOnAction(e -> copyCell());

        MenuItem cut = new MenuItem("Cut loop");
        cut.setDisable(!placed);
        cut.setOnAction(e -> cutCell());

        MenuItem paste = new MenuItem("Paste loop");
        paste.setDisable(clipboard == null);
        paste.setOnAction(e -> pasteCell());

        MenuItem unique = new MenuItem("Make Unique (own copy)");
        unique.setDisable(!placed);
        unique.setOnAction(e -> makeUnique());

        MenuItem clear = new MenuItem("Clear");
        clear.setDisable(!placed);
        clear.setOnAction(e -> { arrangement[menuCell[0]][menuCell[1]] = -1; draw(); });

        menu.getItems().addAll(copy, cut, paste, unique, new SeparatorMenuItem(), clear);
        menu.show(canvas, screenX, screenY);
    }

    private void copyCell() {
        int t = menuCell[0];
        int v = arrangement[t][menuCell[1]];
        if (v >= 0) {
            // A copy, so later edits to the source variant don't change what gets pasted.
            clipboard = library[t][v].copy();
            clipboardLane = t;
            clipboardVariant = v;
        }
    }

    private void cutCell() {
        copyCell();
        arrangement[menuCell[0]][menuCell[1]] = -1;
        draw();
    }

    private void pasteCell() {
        if (clipboard == null || menuCell == null) return;
        int t = menuCell[0], b = menuCell[1];
        // pasteTarget may write a copy of the clipboard into the library as well as choosing the
        // variant.
        arrangement[t][b] = pasteTarget(library, arrangement, bars, clipboard,
                clipboardLane, clipboardVariant, t);
        draw();
    }

    /** Where a paste lands. Within the source lane the clipboard remembers its
     *  variant (cut/paste and copy/paste move the identical clip). Elsewhere
     *  reuse a variant carrying the same notes; else the first empty, unplaced
     *  slot — filled with a copy, but only when no placed cell holds it; else
     *  variant 0 as a non-destructive last resort. */
    static int pasteTarget(Clip[][] library, int[][] arrangement, int bars, Clip clip,
                           int fromLane, int fromVariant, int toLane) {
        // Same lane: the remembered variant is reused as is and no library slot is written.
        if (toLane == fromLane && fromVariant >= 0) return fromVariant;
        Clip[] lane = library[toLane];
        for (int v = 0; v < lane.length; v++)
            if (lane[v].sameNotesAs(clip)) return v;
        for (int v = 0; v < lane.length; v++)
            if (lane[v].isEmpty() && !variantPlaced(arrangement, bars, toLane, v)) {
                lane[v] = clip.copy();
                return v;
            }
        // Nothing free: point at variant 0 without overwriting any clip.
        return 0;
    }

    private static boolean variantPlaced(int[][] arrangement, int bars, int lane, int v) {
        for (int b = 0; b < bars; b++) if (arrangement[lane][b] == v) return true;
        return false;
    }

    private void makeUnique() {
        if (menuCell == null) return;
        int t = menuCell[0], b = menuCell[1];
        int cur = arrangement[t][b];
        if (cur < 0) return;
        int free = freeVariant(t);
        // freeVariant hands back the current variant when no slot is free, and that must not be
        // copied onto itself.
        if (free == cur) return; // nothing free
        library[t][free] = library[t][cur].copy();
        arrangement[t][b] = free;
        draw();
    }

    /** A variant index in this lane that is empty AND not currently placed in the
     *  grid — so unique-ing never silently changes what another bar also plays.
     *  Fallback (all 26 used/full): the current variant, a no-op. */
    private int freeVariant(int t) {
        for (int v = 0; v < NUM_VARIANTS; v++)
            if (library[t][v].isEmpty() && !variantUsed(t, v)) return v;
        // Math.max keeps the fallback at 0 or above even if the cell is empty.
        return Math.max(0, arrangement[t][menuCell[1]]);
    }

    private boolean variantUsed(int t, int v) {
        for (int bi = 0; bi < bars; bi++) if (arrangement[t][bi] == v) return true;
        return false;
    }

    private void handleHotkey(KeyEvent e) {
        // Hotkeys act on the hovered cell; with the pointer outside the grid they do nothing.
        if (hover == null) return;
        if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) {
            arrangement[hover[0]][hover[1]] = -1;
            draw();
            return;
        }
        String s = e.getText();
        // One typed letter maps A..Z to variants 0..25, matching NUM_VARIANTS. Typing on an empty
        // cell places that variant.
        if (s != null && s.length() == 1) {
            char c = Character.toUpperCase(s.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                arrangement[hover[0]][hover[1]] = c - 'A';
                draw();
            }
        }
    }

    // ── Save / open ──────────────────────────────────────────────────────

    private void saveProject() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Song");
        fc.setInitialFileName(currentFile != null ? currentFile.getName() : "song.instune");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("InsTune song", "*.instune"));
        File out = fc.showSaveDialog(stage);
        if (out == null) return;
        try {
            // toProject stashes every lane's active pad as a side effect. currentFile is updated
            // only after the write succeeds.
            toProject().save(out);
            currentFile = out;
            statusLabel.setText("Saved " + out.getName());
        } catch (Exception ex) {
            statusLabel.setText("Save failed: " + ex.getMessage());
        }
    }

    private void openProject() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Open Song");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("InsTune song", "*.instune"));
        File in = fc.showOpenDialog(stage);
        if (in == null) return;
        try {
            // The model is replaced only after load returns. A file that fails to parse leaves the
            // current song untouched.
            applyProject(Project.load(in));
            currentFile = in;
            statusLabel.setText("Opened " + in.getName());
        } catch (Exception ex) {
            statusLabel.setText("Open failed: " + ex.getMessage());
        }
    }

    /** Clear every placed cell; lanes and loops are kept. */
    private void clearAll() {
        // Clears only the live rows. Non-active pad slots, lane names, instruments and loops are
        // kept.
        for (int[] row : arrangement) java.util.Arrays.fill(row, -1);
        draw();
    }

    /**
     * The lane instrument selector: a button that opens a search popup — type to
     * filter the General MIDI names, arrow keys to pick, Enter to commit, Escape
     * to cancel, mouse-click to commit.
     */
    private Region buildInstrumentCombo(final int t, Spinner<Integer> oct) {
        // Index 0 is Drum Kit; the rest are the General MIDI programs.
        final String[] items = new String[1 + MidiEngine.GM_NAMES.length];
        // Items are shifted by one for Drum Kit, so items[i] is GM_NAMES[i-1].
        items[0] = "Drum Kit";
        System.arraycopy(MidiEngine.GM_NAMES, 0, items, 1, MidiEngine.GM_NAMES.length);

        Button field = new Button(currentInstrumentName(t));
        field.setMaxWidth(Double.MAX_VALUE);
        field.setAlignment(Pos.CENTER_LEFT);
        field.setStyle("-fx-font-size: 10;");
        HBox.setHgrow(field, Priority.ALWAYS);

        // Search box above a matching list.
        Popup popup = new Popup();
        popup.setAutoHide(true);
        TextField search = new TextField();
        search.setPromptText("search…");
        search.setStyle("-fx-font-size: 10;");
        ListView<String> list = new ListView<>();
        list.getItems().addAll(items);
        list.setPrefHeight(200);
        list.setStyle("-fx-font-size: 10;");
        VBox box = new VBox(4, search, list);
        box.setPrefWidth(230);
        box.setStyle("-fx-background-color: #1c1c26; -fx-border-color: #33333f; -fx-border-width: 1; -fx-padding: 6;");
        java.net.URL css = InsTune.class.getResource("dark.css");
        if (css != null) box.getStylesheets().add(css.toExternalForm());
        popup.getContent().add(box);

        Runnable refilter = () -> {
            // Case-insensitive substring match; an empty query lists everything.
            String q = search.getText() == null ? "" : search.getText().toLowerCase();
            list.getItems().clear();
            for (String it : items) if (q.isEmpty() || it.toLowerCase().contains(q)) list.getItems().add(it);
        };
        search.textProperty().addListener((o, a, b) -> refilter.run());

        // Apply a name: "Drum Kit" switches to drums and disables octave, else the GM program.
        java.util.function.Consumer<String> apply = v -> {
            if (v == null) return;
            if (v.equals("Drum Kit")) { engine.setDrumKit(t); oct.setDisable(true); }
            else {
                // The program number is the name's index in GM_NAMES, not in items. Unknown names
                // change nothing.
                int idx = java.util.Arrays.asList(MidiEngine.GM_NAMES).indexOf(v);
                if (idx < 0) return;
                engine.setProgram(t, idx);
                oct.setDisable(false);
            }
            field.setText(v);
        };
        // Commit whatever's highlighted, close.
        Runnable pick = () -> { apply.accept(list.getSelectionModel().getSelectedItem()); popup.hide(); };

        list.setOnMouseClicked(e -> pick.run());
        list.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) pick.run();
            else if (e.getCode() == KeyCode.ESCAPE) popup.hide();
        });
        search.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DOWN && !list.getItems().isEmpty()) {
                list.requestFocus(); list.getSelectionModel().select(0);
            } else if (e.getCode() == KeyCode.ENTER && !list.getItems().isEmpty()) {
                // Enter in the search box commits the first match.
                list.getSelectionModel().select(0); pick.run();
            } else if (e.getCode() == KeyCode.ESCAPE) popup.hide();
        });

        // Focused-button browsing: up/down walks the instrument list by one.
        field.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Arrow browsing applies only while the popup is closed; the list handles keys when it
            // is open.
            if (popup.isShowing()) return;
            if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
                int cur = java.util.Arrays.asList(items).indexOf(field.getText());
                // A name not in the list (one set from a loaded file) starts browsing from Drum
                // Kit.
                if (cur < 0) cur = 0;
                int next = cur + (e.getCode() == KeyCode.DOWN ? 1 : -1);
                // Clamped at both ends. Up on "Drum Kit" stays there, and down on the last name
                // stays on it.
                next = Math.max(0, Math.min(items.length - 1, next));
                apply.accept(items[next]);
                e.consume();
            }
        });

        field.setOnAction(e -> {
            // A second press on the button closes the popup instead of reopening it.
            if (popup.isShowing()) { popup.hide(); return; } // toggle closed
            search.clear();
            refilter.run();
            list.getSelectionModel().select(field.getText());
            list.scrollTo(field.getText());
            javafx.geometry.Bounds b = field.localToScreen(field.getBoundsInLocal());
            popup.show(field, b.getMinX(), b.getMaxY());
            // Deferred so focus lands in the search field after the popup is shown.
            Platform.runLater(search::requestFocus);
        });
        return field;
    }

    /** The patch the lane currently plays, as a menu label. */
    private String currentInstrumentName(int t) {
        // The program is an index into GM_NAMES; Drum Kit takes priority when the lane is drums.
        return engine.isDrums(t) ? "Drum Kit" : MidiEngine.GM_NAMES[engine.getProgram(t)];
    }

    /**
     * Build the left gutter: one header spacer for the bar ruler, then a row per
     * track showing its name, instrument picker and octave. The rows line up with
     * the canvas rows beside it because both start below the ruler strip.
     */
    private VBox buildGutter() {
        VBox gutter = new VBox();
        gutter.setMinWidth(GUTTER_WIDTH);
        gutter.setPrefWidth(GUTTER_WIDTH);
        gutter.setMaxWidth(GUTTER_WIDTH);
        gutter.setStyle("-fx-background-color: #1a1a24;");

        // Spacer that lines up with the canvas's bar ruler.
        Region ruler = new Region();
        ruler.setMinHeight(RULER);
        ruler.setPrefHeight(RULER);
        ruler.setMaxHeight(RULER);
        gutter.getChildren().add(ruler);

        for (int t = 0; t < TRACKS.size(); t++) {
            final int track = t;

            // Editable lane name.
            TextField name = new TextField(laneNames[track]);
            name.setStyle("-fx-font-weight: bold; -fx-background-color: transparent; "
                        + "-fx-text-fill: #d2d6e0; -fx-padding: 1 2 1 2;");
            // Renames write straight into laneNames. toProject saves them, and editor titles
            // opened later use them.
            name.textProperty().addListener((obs, a, b) -> laneNames[track] = b);

            // Instrument (full GM) + octave for melodic lanes.
            Spinner<Integer> oct = new Spinner<>(-3, 3, engine.getOctave(track));
            oct.setPrefWidth(58);
            oct.setStyle("-fx-font-size: 10;");
            oct.setTooltip(new Tooltip("Octave (melodic lanes)"));
            // Drum lanes have no octave; the picker re-enables it when a melodic program is
            // chosen.
            oct.setDisable(engine.isDrums(track));
            oct.valueProperty().addListener((obs, a, b) -> engine.setOctave(track, b));

            Region inst = buildInstrumentCombo(track, oct);
            HBox controls = new HBox(4, inst, oct);
            controls.setAlignment(Pos.CENTER_LEFT);

            VBox cell = new VBox(3, name, controls);
            cell.setPadding(new Insets(4, 8, 4, 8));
            cell.setAlignment(Pos.CENTER_LEFT);
            cell.setFillWidth(true);
            // Alternate row shades so the lanes read as bands.
            cell.setStyle("-fx-background-color: " + (t % 2 == 0 ? "#1a1a24" : "#171720") + ";");
            // Each lane box grows equally below the ruler spacer so its height tracks the canvas
            // rows.
            VBox.setVgrow(cell, Priority.ALWAYS);
            gutter.getChildren().add(cell);
        }
        return gutter;
    }

    // ── Cell geometry & drawing ──────────────────────────────────────────

    /** Maps a canvas point to (track, bar), or null if it falls outside the grid. */
    private int[] cellAt(double px, double py) {
        double w = canvas.getWidth(), h = canvas.getHeight();
        // Points in the ruler strip or off the canvas are not cells.
        if (px < 0 || py < RULER || px >= w || py >= h) return null;
        double colW = w / (double) bars;
        double rowH = (h - RULER) / (double) TRACKS.size();
        // Example: 800x624 canvas, 8 bars, 6 tracks gives colW 100 and rowH 100. Point (250, 180)
        // is bar 2, track 1.
        int b = (int) (px / colW);
        int t = (int) ((py - RULER) / rowH);
        // Guards the far edges, where floating-point division could round up to bars or the track
        // count.
        if (b < 0 || b >= bars || t < 0 || t >= TRACKS.size()) return null;
        return new int[] { t, b };
    }

    /** A distinct color for each variant letter, evenly spread around the hue wheel. */
    private static Color variantColor(int variant) {
        // 360/26 ≈ 13.85° of hue per letter. Variant 3 (D) sits near 41.5°.
        return Color.hsb(variant * (360.0 / NUM_VARIANTS), 0.50, 0.62);
    }

    /** Width of the variant stepper column at a placed cell's right edge. */
    private static final double ARROW_W = 22;

    private void draw() {
        double w = canvas.getWidth(), h = canvas.getHeight();
        // Skips drawing before layout has given the canvas a size.
        if (w <= 0 || h <= 0) return;
        GraphicsContext g = canvas.getGraphicsContext2D();

        g.setFill(Color.web("#14141b"));
        g.fillRect(0, 0, w, h);

        final double laneTop  = RULER;
        double rowH = (h - RULER) / (double) TRACKS.size();
        double colW = w / (double) bars;

        g.setFill(Color.web("#1c1c26"));
        g.fillRect(0, 0, w, RULER);
        g.setFont(Font.font(11));
        g.setFill(Color.web("#8a8ea0"));
        for (int b = 0; b < bars; b++) g.fillText("Bar " + (b + 1), b * colW + 6, 16);

        // Row backgrounds, alternating.
        for (int t = 0; t < TRACKS.size(); t++) {
            double y = laneTop + t * rowH;
            g.setFill(t % 2 == 0 ? Color.web("#16161f") : Color.web("#131319"));
            g.fillRect(0, y, w, rowH);

            for (int b = 0; b < bars; b++) {
                double x = b * colW;
                int variant = arrangement[t][b];
                if (variant >= 0) {
                    boolean empty = library[t][variant].isEmpty();
                    Color c = variantColor(variant);
                    // Filled cell, faded when the loop has no notes.
                    g.setFill(c.deriveColor(0, 1, 1, empty ? .3 : .85));
                    g.fillRect(x + 2, y + 4, colW - 4, rowH - 8);
                    g.setFill(Color.web("#ffffff", empty ? .55 : .95));
                    g.setFont(Font.font("System", FontWeight.BOLD, 15));
                    // Center the letter in the space left of the arrow column.
                    double cx = x + (colW - ARROW_W) / 2;
                    g.fillText("" + (char) ('A' + variant), cx - 5, y + rowH / 2 + 5);
                    // The stepper: up over down, spanning the arrow column —
                    // one click cycles the variant a step up (top half) or
                    // down (bottom half); the body to its left opens the editor.
                    drawStepper(g, x + colW - ARROW_W, y + 4, ARROW_W, rowH - 8);
                } else {
                    g.setStroke(Color.web("#23232f"));
                    g.setLineWidth(1);
                    g.strokeRect(x + 2, y + 4, colW - 4, rowH - 8);
                }
            }
        }

        if (hover != null) {  // full-cell highlight on the hovered (track, bar)
            double hxx = hover[1] * colW, hyy = laneTop + hover[0] * rowH;
            g.setStroke(Color.web("#6f8fd8"));
            g.setLineWidth(2);
            g.strokeRect(hxx + 2, hyy + 4, colW - 4, rowH - 8);
        }

        // Bar dividers.
        for (int b = 0; b <= bars; b++) {
            double x = b * colW;
            g.setStroke(Color.web("#2b2b3a"));
            g.setLineWidth(1);
            g.strokeLine(x, 0, x, h);
        }
        // Track dividers.
        g.setStroke(Color.web("#2b2b3a"));
        g.setLineWidth(1);
        for (int t = 0; t <= TRACKS.size(); t++) {
            double y = laneTop + t * rowH;
            g.strokeLine(0, y, w, y);
        }

        // Playhead: highlight the current bar's column + a 16th step-line, so you can see the beat position.
        if (playStep >= 0) {
            // Bar is playStep / 16 and sixteenth is the remainder. Step 37 is bar 2, sixteenth 5.
            int b = playStep / 16, sub = playStep % 16;
            double x = b * colW;
            g.setFill(Color.web("#ffffff", 0.10));
            g.fillRect(x, laneTop, colW, h - laneTop);
            g.setStroke(Color.web("#e6e6f0", 0.65));
            g.setLineWidth(1.5);
            g.strokeRect(x + 1, laneTop, colW - 2, h - laneTop);
            // The line sits mid-sixteenth. Sub 0 is 1/32 of the column in, sub 15 is 31/32.
            double cx = x + ((sub + 0.5) / 16.0) * colW;
            g.setStroke(Color.web("#ffd27a", 0.9));
            g.setLineWidth(1.5);
            g.strokeLine(cx, laneTop, cx, h);
        }

        g.setFill(Color.web("#5b6070"));
        g.setFont(Font.font(11));
        g.fillText("click: add/edit   ·   drag: move   ·   right-click: copy/cut/paste   ·   ▲▼ / scroll / type A–Z: pick loop   ·   Del: clear",
                   8, h - 8);
        // The pad panel depends on arrangement (an active pad's content), so it is redrawn with
        // the grid.
        drawPads();                    // pads ride right behind the grid
    }

    // ── Pad system ───────────────────────────────────────────────────────

    /** The pad panel: lanes × 4 slots, mirroring the grid's rows. Clicking a
     *  slot launches it, at the top of the next song loop while playing. */
    private Pane buildPadPanel() {
        Pane surface = new Pane();
        padCanvas = new Canvas();
        surface.getChildren().add(padCanvas);
        padCanvas.widthProperty().bind(surface.widthProperty());
        padCanvas.heightProperty().bind(surface.heightProperty());
        padCanvas.widthProperty().addListener((o, a, b) -> drawPads());
        padCanvas.heightProperty().addListener((o, a, b) -> drawPads());

        padCanvas.setOnMouseClicked(e -> {
            int[] cell = padCellAt(e.getX(), e.getY());
            if (cell != null) launchPad(cell[0], cell[1]);
        });

        surface.setMinWidth(PAD_PANEL_W);
        surface.setPrefWidth(PAD_PANEL_W);
        surface.setMaxWidth(PAD_PANEL_W);
        surface.setStyle("-fx-border-color: #2b2b3a; -fx-border-width: 0 0 0 1;");
        return surface;
    }

    private static final double PAD_PANEL_W = 150;

    /** Maps a pad-panel point to (track, pad), or null outside the cells. */
    private int[] padCellAt(double px, double py) {
        double h = padCanvas.getHeight();
        // Same layout as cellAt: rows start under the ruler and columns split the panel into PADS
        // slots.
        if (py < RULER || py >= h || px < 0 || px >= padCanvas.getWidth()) return null;
        double rowH = (h - RULER) / (double) TRACKS.size();
        double colW = padCanvas.getWidth() / (double) PADS;
        int t = (int) ((py - RULER) / rowH), p = (int) (px / colW);
        if (t < 0 || t >= TRACKS.size() || p < 0 || p >= PADS) return null;
        return new int[] { t, p };
    }

    private boolean padEmpty(int t, int p) {
        // The active pad's content lives in arrangement[t]. Its padPatterns slot can be stale
        // until the next stash, so it must not be read here.
        int[] grid = (p == activePad[t]) ? arrangement[t] : padPatterns[t][p];
        for (int b = 0; b < bars; b++) if (grid[b] >= 0) return false;
        return true;
    }

    /** Persist the live grid back into the outgoing slot (cheap; called on
     *  every switch AND at save time, so the slot is the truth). */
    private void stashActivePad(int t) {
        // Copies all MAX_BARS columns, not just `bars`. Bars hidden by shrinking the song survive
        // in the slot.
        System.arraycopy(arrangement[t], 0, padPatterns[t][activePad[t]], 0, MAX_BARS);
    }

    private void activateLanePad(int t, int p) {
        // Stash before overwriting arrangement[t]. The live row is the only copy of the outgoing
        // pad's edits.
        stashActivePad(t);
        System.arraycopy(padPatterns[t][p], 0, arrangement[t], 0, MAX_BARS);
        activePad[t] = p;
    }

    /** Launch a slot (exclusive sessions: one pad sounds per lane). While
     *  stopped it starts now; while playing it queues to the next song loop. */
    private void launchPad(int t, int p) {
        // Stopped: switch at once and clear any queue.
        if (playStep < 0) {            // not transport-running: immediate
            if (p != activePad[t]) activateLanePad(t, p);
            queuedPad[t] = -1;
        } else if (p == activePad[t]) {
            // A queued switch is cancelled by clicking the pad that is already live.
            queuedPad[t] = -1;         // re-clicking the live pad cancels a queue
        } else {
            queuedPad[t] = p;
        }
        draw();
    }

    /** Song loop boundary: swap every queued lane to its launched pad. */
    private void applyQueuedPads() {
        for (int t = 0; t < TRACKS.size(); t++) {
            if (queuedPad[t] >= 0) {
                activateLanePad(t, queuedPad[t]);
                queuedPad[t] = -1;
            }
        }
    }

    private void drawPads() {
        if (padCanvas == null) return;
        double w = padCanvas.getWidth(), h = padCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        GraphicsContext g = padCanvas.getGraphicsContext2D();
        g.setFill(Color.web("#14141b"));
        g.fillRect(0, 0, w, h);

        double rowH = (h - RULER) / (double) TRACKS.size();
        double colW = w / (double) PADS;
        g.setFill(Color.web("#1c1c26"));
        g.fillRect(0, 0, w, RULER);
        g.setFill(Color.web("#8a8ea0"));
        g.setFont(Font.font(10));
        for (int p = 0; p < PADS; p++)
            g.fillText("" + (p + 1), p * colW + colW / 2 - 3, 16);

        // Queued cells blink on the sync clock between their resting color
        // and the live green: exclusive sessions read as one lit pad per lane.
        double pulse = 0.5 - 0.5 * Math.cos(System.nanoTime() % 1_600_000_000L / 1.6e9 * 2 * Math.PI);
        Color green = Color.web("#3ecf5a"), red = Color.web("#d84b4b");
        Color yellow = Color.web("#e6c14a"), dark = Color.web("#20202b"); // rest = content indicator
        for (int t = 0; t < TRACKS.size(); t++) {
            double y = RULER + t * rowH;
            g.setFill(t % 2 == 0 ? Color.web("#16161f") : Color.web("#131319"));
            g.fillRect(0, y, w, rowH);
            boolean queued = queuedPad[t] >= 0;
            for (int p = 0; p < PADS; p++) {
                double x = p * colW;
                boolean hasNotes = !padEmpty(t, p);
                Color rest = hasNotes ? yellow : dark;   // yellow = holds a clip
                Color fill;
                // The live pad turns red while another pad in its lane is queued to take over.
                if (p == activePad[t]) fill = queued ? red : green;       // pending switch : playing
                else if (queued && p == queuedPad[t]) fill = rest.interpolate(green, pulse);
                else fill = rest;
                double inset = 5;
                double px = x + inset, py = y + inset, pw = colW - 2 * inset, ph = rowH - 2 * inset;
                g.setFill(fill);
                g.fillRoundRect(px, py, pw, ph, 8, 8);
                g.setStroke(Color.web("#00000055"));
                g.setLineWidth(1);
                g.strokeRoundRect(px, py, pw, ph, 8, 8);
                g.setFill(Color.web("#101018", 0.8));
                g.setFont(Font.font("System", FontWeight.BOLD, 12));
                g.fillText("" + (p + 1), px + pw / 2 - 3, py + ph / 2 + 4);
            }
        }
    }

    /** The variant stepper: a shaded cell with a filled up-triangle over a
     *  down-triangle. */
    private void drawStepper(GraphicsContext g, double ax, double ay, double aw, double ah) {
        g.setFill(Color.web("#0e0e14", 0.3));  // quiet "there's a stepper" cue
        g.fillRect(ax, ay, aw, ah);
        double cx = ax + aw / 2, half = aw * 0.28;
        g.setFill(Color.web("#ececf4", 0.92));
        g.fillPolygon(
                new double[] { cx - half, cx + half, cx },
                new double[] { ay + ah * 0.42, ay + ah * 0.42, ay + ah * 0.20 }, 3);
        g.fillPolygon(
                new double[] { cx - half, cx + half, cx },
                new double[] { ay + ah * 0.58, ay + ah * 0.58, ay + ah * 0.80 }, 3);
    }

    // ── Model ─────────────────────────────────────────────────────────────

    /** Blank model: every cell and pad empty, every loop cleared; {@code demo}
     *  seeds a small song on top. */
    private void initModel(boolean demo) {
        // Same reset as applyProject, plus a fresh Clip in every slot so no library entry is null.
        for (int[] row : arrangement) java.util.Arrays.fill(row, -1);
        for (int t = 0; t < TRACKS.size(); t++) {
            activePad[t] = 0; queuedPad[t] = -1;
            for (int[] pattern : padPatterns[t]) java.util.Arrays.fill(pattern, -1);
        }
        for (int t = 0; t < library.length; t++)
            for (int v = 0; v < library[t].length; v++) library[t][v] = new Clip();
        if (demo) seedDemo();
    }

    /** A small demo song: drum, bass and melody loops placed in the grid. */
    private void seedDemo() {
        // Demo bars assume the default 8, so bars 4 and 8 get the fill.
        Clip drums = library[0][0];          // A: kick, snare, hats
        for (int s = 0; s < 16; s += 4) drums.set(0, s, true);
        drums.set(1, 4, true); drums.set(1, 12, true);
        for (int s = 0; s < 16; s += 2) drums.set(2, s, true);
        Clip fill = library[0][1];           // B: fill
        for (int s = 0; s < 16; s += 4) fill.set(0, s, true);
        for (int s = 12; s < 16; s++) fill.set(1, s, true);

        int mid = 12;                        // base pitch row
        Clip bass = library[1][0];           // bass line
        bass.set(mid + 0, 0, true); bass.set(mid + 0, 6, true);
        bass.set(mid + 7, 8, true); bass.set(mid + 0, 12, true);
        Clip lead = library[4][0];           // melody phrase
        // Semitone offsets from `mid` for each sixteenth, with -1 as a rest.
        int[] tune = { 0, -1, 4, -1, 7, -1, 4, -1, 5, -1, 4, -1, 2, -1, 0, -1 };
        for (int s = 0; s < 16; s++) if (tune[s] >= 0) lead.set(mid + tune[s], s, true);

        // Arrangement: drums play A with a B fill every fourth bar; bass holds A all the way.
        for (int b = 0; b < bars; b++) {
            // b % 4 == 3 picks the 4th, 8th, ... bars (1-based) for fill B.
            arrangement[0][b] = (b % 4 == 3) ? 1 : 0;
            arrangement[1][b] = 0;
        }
        // Melody enters at the fifth bar.
        for (int b = 4; b < bars; b++) arrangement[4][b] = 0;
    }

    /** Demo clip with ties for --editshot. */
    private void seedDemoClip(Clip clip) {
        int mid = 12;
        clip.set(mid + 9, 0, true); clip.set(mid + 9, 1, true);
        clip.setTie(mid + 9, 0, true); clip.setTie(mid + 9, 1, true);
        clip.set(mid - 5, 0, true); clip.set(mid + 2, 2, true);
        for (int s = 4; s <= 7; s++) {                            // held note
            clip.set(mid + 4, s, true);
            // The first sixteenth of a held note is untied and the rest are tied to it.
            clip.setTie(mid + 4, s, s > 4);
        }
        clip.set(mid + 6, 8, true); clip.set(mid + 7, 9, true);
        clip.setTie(mid + 7, 9, true);
        clip.set(mid + 14, 10, true); clip.set(mid + 9, 11, true);
        for (int s = 12; s <= 15; s++) {                          // held note
            clip.set(mid + 11, s, true);
            clip.setTie(mid + 11, s, s > 12);
        }
    }

    // ── Entry points ──────────────────────────────────────────────────────

    private String argValue(String flag) {
        List<String> args = getParameters().getRaw();
        int i = args.indexOf(flag);
        // A flag given last, with no value after it, counts as absent.
        return (i >= 0 && i + 1 < args.size()) ? args.get(i + 1) : null;
    }

    private static void writePng(WritableImage img, String path) {
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        PixelReader r = img.getPixelReader();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) bi.setRGB(x, y, r.getArgb(x, y));
        try {
            ImageIO.write(bi, "png", new File(path));
        } catch (IOException e) {
            // A failed write is only reported. The caller still exits as usual.
            System.err.println("snapshot write failed: " + e.getMessage());
        }
    }

    /** Render an ABC tune to WAV, played twice through. */
    static void renderAbc(String abc, File out) throws Exception {
        AbcTune tune = AbcTune.parse(abc);
        List<MidiEngine.TimedNote> base = tune.toTimedNotes(120, new int[] {100, 82, 92});
        // Append a second pass right after the first.
        double len = 0;
        // One pass lasts until its last note ends. The second pass starts exactly there.
        for (MidiEngine.TimedNote n : base) len = Math.max(len, n.startSec() + n.durSec());
        List<MidiEngine.TimedNote> all = new ArrayList<>(base);
        for (MidiEngine.TimedNote n : base) all.add(new MidiEngine.TimedNote(
                n.channel(), n.pitch(), n.startSec() + len, n.durSec(), n.velocity()));
        java.util.Map<Integer, Integer> programs = new java.util.HashMap<>();
        programs.put(0, 73); programs.put(1, 68); programs.put(2, 0);
        new MidiEngine().renderTimeline(all, programs, out);
    }

    /** Argument after {@code flag}, or {@code fallback} when the flag is absent. */
    private static String valueAfter(List<String> a, String flag, String fallback) {
        int i = a.indexOf(flag);
        return (i >= 0 && i + 1 < a.size()) ? a.get(i + 1) : fallback;
    }

    /** {@code --play <song.instune> [--style f] [--render out.wav --plays N]}:
     *  live playback through the {@link DynamicPlayer} (Ctrl+C stops), or a
     *  --render bake through the same selector. */
    private static void runPlay(List<String> a, int playIndex) throws Exception {
        java.io.File songFile = new java.io.File(a.get(playIndex + 1));
        com.syvofen.tools.audio.instune.Project project = com.syvofen.tools.audio.instune.Project.load(songFile);
        com.syvofen.tools.audio.instune.PlayStyle style = loadPlayStyle(a);
        Long seed = parseLongArg(a, "--seed");
        com.syvofen.tools.audio.instune.DynamicPlayer player =
                new com.syvofen.tools.audio.instune.DynamicPlayer(project, style, seed);

        String renderOut = valueAfter(a, "--render", null);
        if (renderOut != null) {
            // Defaults to 16 passes. A non-numeric value throws, and main reports it as "play
            // failed".
            int plays = Integer.parseInt(valueAfter(a, "--plays", "16"));
            new MidiEngine().renderDynamic(project, player, project.bpm, plays,
                    new java.io.File(renderOut));
            return;
        }

        MidiEngine engine = new MidiEngine();
        if (!engine.openLive()) {
            System.err.println("No audio output on this machine — use --render to bake a WAV instead.");
            return;
        }
        // Ctrl+C runs this hook, silencing held notes and closing the output.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            engine.allNotesOff();
            engine.closeLive();
        }));
        com.syvofen.tools.audio.instune.Clip[][] library = player.library();
        // Same sixteenth length as stepNanos(). At 120 BPM that is 125 ms.
        long stepNanos = (long) ((60.0 / project.bpm) / 4 * 1_000_000_000L);
        System.out.println("Playing " + songFile.getName()
                + " (style: " + style.name + ") — Ctrl+C to stop.");
        while (true) {                       // runs until the process is stopped
            // The arrangement is fetched once per pass, and the player advances only after all
            // bars have played.
            int[][] arrangement = player.currentArrangement();
            for (int bar = 0; bar < project.bars; bar++) {
                for (int sub = 0; sub < 16; sub++) {
                    // Each deadline is taken from the current time, not the previous deadline, so
                    // time spent in playStep beyond a step's length is not made up.
                    long deadline = System.nanoTime() + stepNanos;
                    engine.playStep(bar, sub, arrangement, library);
                    long remain = deadline - System.nanoTime();
                    // Splits the wait into whole milliseconds plus 0..999,999 extra nanoseconds,
                    // as Thread.sleep expects.
                    if (remain > 0) Thread.sleep(remain / 1_000_000, (int) (remain % 1_000_000));
                }
            }
            player.advance();
        }
    }

    /** The --style loader, falling back to the built-in dynamic style. */
    private static com.syvofen.tools.audio.instune.PlayStyle loadPlayStyle(List<String> a)
            throws java.io.IOException {
        String path = valueAfter(a, "--style", null);
        return path != null
                ? com.syvofen.tools.audio.instune.PlayStyle.load(new java.io.File(path))
                : com.syvofen.tools.audio.instune.PlayStyle.dynamicDefault();
    }

    /** The value after {@code flag} parsed as a long, or null when absent. */
    private static Long parseLongArg(List<String> a, String flag) {
        String v = valueAfter(a, flag, null);
        return v != null ? Long.parseLong(v) : null;
    }

    public static void main(String[] args) {
        java.util.List<String> a = java.util.Arrays.asList(args);

        // Song playback: --play <song.instune> [--style style.json]
        // [--render out.wav --plays N --seed S] — loops forever until Ctrl+C
        // live, or renders the dynamic selection to WAV and exits.
        int pi = a.indexOf("--play");
        // Modes are tried in order: --play, --abc, --renderwav, then the GUI. --abc reads
        // --renderwav as its output name, so it must be checked before the demo render.
        if (pi >= 0 && pi + 1 < a.size()) {
            try { runPlay(a, pi); }
            catch (Exception e) { System.err.println("play failed: " + e); System.exit(1); }
            return;
        }

        // Headless ABC tune render hook: --abc <file> [--renderwav out.wav]
        int ai = a.indexOf("--abc");
        if (ai >= 0 && ai + 1 < a.size()) {
            String out = valueAfter(a, "--renderwav", "abc.wav");
            try {
                String abc = java.nio.file.Files.readString(java.nio.file.Path.of(a.get(ai + 1)));
                renderAbc(abc, new java.io.File(out));
            } catch (Exception e) { System.err.println("abc render failed: " + e); System.exit(1); }
            return;
        }
        // Headless CLI render hook: --renderwav <out.wav> bakes the demo song to WAV and exits.
        int ri = a.indexOf("--renderwav");
        if (ri >= 0 && ri + 1 < a.size()) {
            // Built without launch(), so there is no stage or control. Only the model and engine
            // are used to bake the 8-bar demo.
            InsTune app = new InsTune();
            app.initModel(true);
            try {
                app.engine.renderWav(app.arrangement, app.library, app.bpm, 2, new java.io.File(a.get(ri + 1)));
            } catch (Exception e) { System.err.println("render failed: " + e); System.exit(1); }
            return;
        }
        // The same args reach start() through getParameters().getRaw().
        launch(args);
    }
}
