package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Sectors;
import com.syvofen.gm.common.world.WorldClock;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Offscreen world-render snapshot harness. A windowless {@code ApplicationAdapter} that renders each
 * {@link WorldDump} fixture in a directory through {@link RoomNeighborhoodBuilder},
 * {@link EnvironmentLighting} and {@link WorldShotOccupants} into a {@link FrameBuffer}, then writes the
 * frame as a PNG named after the fixture.
 * <p>
 * {@code create()} runs every fixture and then calls {@code Gdx.app.exit()}; callers read
 * {@link #exitCode()} afterwards.
 */
public final class WorldShotHarness extends ApplicationAdapter {

    /** Size of the offscreen frame and of every written PNG. */
    public static final int FBO_W = 1366;
    public static final int FBO_H = 768;

    /**
     * Passed to RoomNeighborhoodBuilder.build as its depth and room-cap arguments for every
     * fixture.
     */
    static final int VIEW_DEPTH = 5;
    static final int VIEW_MAX_ROOMS = 60;

    // Static so it can be read after app.exit(). 0 = all fixtures captured; 1 = at least one fixture
    // failed, no fixtures were found, or the run itself threw.
    private static int exitCode = 0;

    private final Path fixtureDir;
    private final Path outputDir;
    private final WorldShotOccupants occupants = new WorldShotOccupants();
    private boolean ran;

    public WorldShotHarness(Path fixtureDir, Path outputDir) {
        this.fixtureDir = fixtureDir;
        this.outputDir = outputDir;
    }

    /** 0 once every fixture captured; non-zero if any failed or no fixtures were found. */
    public static int exitCode() { return exitCode; }

    /** Jackson-parse one {@link WorldDump} fixture from {@code jsonFile}. */
    public static WorldDump loadFixture(Path jsonFile) throws IOException {
        return ProtocolJson.mapper().readValue(jsonFile.toFile(), WorldDump.class);
    }

    /** All regular {@code *.json} files in {@code dir}, sorted; empty if {@code dir} is null or not a directory. */
    public static List<Path> listFixtureFiles(Path dir) throws IOException {
        // An empty result is not an error here; runAllFixtures turns it into a failed run.
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) {
                // The glob can also match a directory named like "x.json", which is skipped.
                if (Files.isRegularFile(p)) files.add(p);
            }
        }
        // Sorted so fixtures render and log in the same order on every run.
        Collections.sort(files);
        return files;
    }

    @Override
    public void create() {
        // exitCode is static, so it is reset here so that an earlier run in the same JVM does not
        // leak its failure into this one.
        exitCode = 0;
        try {
            Files.createDirectories(outputDir);
            runAllFixtures();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            fail("WorldShotHarness failed: " + t.getMessage());
        } finally {
            // render() checks this flag so frames that arrive after the exit request keep asking
            // to exit.
            ran = true;
            Gdx.app.exit(); // windowless: end as soon as the captures are done
        }
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (ran) Gdx.app.exit();
    }

    /** Render + capture every fixture; fail if any throws. */
    private void runAllFixtures() throws IOException {
        List<Path> files = listFixtureFiles(fixtureDir);
        // Thrown instead of returned so create() records it as a failure with exit code 1.
        if (files.isEmpty()) throw new IllegalArgumentException("No *.json fixtures in " + fixtureDir);

        // One factory, one ModelBatch, one ShapeRenderer and one depth FrameBuffer reused across the loop;
        // each fixture's room model is disposed inside captureOne.
        TextureFactory textures = new TextureFactory();
        ModelBatch modelBatch = new ModelBatch();
        ShapeRenderer shapes = new ShapeRenderer();
        // The depth attachment is needed: the room pass depth-tests, and the occupant decals read
        // that depth.
        FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, FBO_W, FBO_H, true);
        int failures = 0;
        try {
            for (Path file : files) {
                // Each fixture is isolated so one bad file is counted and logged while the rest
                // still render.
                try {
                    captureOne(file, textures, modelBatch, shapes, fbo);
                } catch (Throwable t) {
                    failures++;
                    System.err.println("WORLDSHOTS: fixture failed (" + file.getFileName() + "): " + t.getMessage());
                    t.printStackTrace(System.err);
                }
            }
        } finally {
            fbo.dispose(); shapes.dispose(); modelBatch.dispose(); textures.dispose(); occupants.dispose();
        }
        // Reported only after every fixture has run, so one run shows the full count.
        if (failures > 0) {
            fail(failures + " of " + files.size() + " fixture(s) failed");
        }
    }

    /** Render + capture one fixture offscreen and write {@code outputDir/<name>.png}. Builds and disposes its own room model. */
    private void captureOne(Path fixtureFile, TextureFactory textures, ModelBatch modelBatch, ShapeRenderer shapes,
                            FrameBuffer fbo) throws IOException {
        WorldDump dump = loadFixture(fixtureFile);
        // This validates currentRoomId and rooms and throws before any model is built.
        WorldShotPose pose = WorldShotPose.fromFixture(dump);
        RoomView current = dump.rooms.get(dump.currentRoomId);

        RoomNeighborhoodBuilder builder = new RoomNeighborhoodBuilder(SectorPalette.colors(), textures);
        builder.setSurfaceGroups(dump.surfaceGroups);
        RoomNeighborhoodBuilder.Result built = builder.build(dump.rooms, dump.currentRoomId, VIEW_DEPTH, VIEW_MAX_ROOMS, 0f, 0f);
        Model model = built.model();
        // A null leaf list is treated as empty so the render loop and the dispose loop below need
        // no null checks.
        List<DoorLeaf> leaves = built.doorLeaves() != null ? built.doorLeaves() : List.of();
        try {
            // A null model means there is no room geometry; the 3D pass is skipped entirely when
            // there are also no door leaves.
            ModelInstance roomInstance = model != null ? new ModelInstance(model) : null;
            PerspectiveCamera camera = new PerspectiveCamera(67f, FBO_W, FBO_H);
            camera.near = 0.1f;
            camera.far = 60f;
            camera.viewportWidth = FBO_W;
            camera.viewportHeight = FBO_H;
            camera.position.set(pose.eyeX, pose.eyeY, pose.eyeZ);
            camera.direction.set(pose.dirX, pose.dirY, pose.dirZ);
            camera.up.set(0f, 1f, 0f);
            camera.update();

            // Per-room lighting at a fixed in-game instant so every run renders the same frame.
            WorldClock clock = WorldClock.defaults();
            // Changing this instant changes the lighting and outdoor sky of every shot.
            long now = EnvironmentLighting.NOON_MILLIS_DEFAULTS;
            Color ambientCol = new Color();
            Color sunCol = new Color();
            Vector3 sunDir = new Vector3();
            EnvironmentLighting.resolve(current, clock, now, ambientCol, sunCol, sunDir);
            ColorAttribute ambient = new ColorAttribute(ColorAttribute.AmbientLight,
                    ambientCol.r, ambientCol.g, ambientCol.b, 1f);
            DirectionalLight sun = new DirectionalLight();
            sun.set(sunCol.r, sunCol.g, sunCol.b, sunDir.x, sunDir.y, sunDir.z);
            Environment environment = new Environment();
            environment.set(ambient);
            environment.add(sun);

            // Sky gradient: outdoor rooms take it from the same clock/instant that lit the scene;
            // indoor rooms use the fixed indoor colours.
            Color horizon = new Color();
            Color zenith = new Color();
            if (current != null && Sectors.isOutdoor(current.sector)) {
                SkyGradient.outdoor(clock, now, horizon, zenith);
            } else {
                horizon.set(SkyGradient.INDOOR_HORIZON);
                zenith.set(SkyGradient.INDOOR_ZENITH);
            }

            // writePng reads whichever framebuffer is bound, so it must run before fbo.end() in
            // the finally block.
            fbo.begin();
            try {
                Gdx.gl.glViewport(0, 0, FBO_W, FBO_H);
                Gdx.gl.glClearColor(0.05f, 0.05f, 0.08f, 1f);
                // The depth clear matters because the same FrameBuffer is reused for every
                // fixture.
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
                // Full-frame gradient behind the 3D pass. Origin bottom-left: the top edge takes the zenith colour.
                Matrix4 ortho = new Matrix4().setToOrtho2D(0, 0, FBO_W, FBO_H);
                shapes.setProjectionMatrix(ortho);
                shapes.begin(ShapeRenderer.ShapeType.Filled);
                shapes.rect(0, 0, FBO_W, FBO_H, horizon, horizon, zenith, zenith);
                shapes.end();
                if (roomInstance != null || !leaves.isEmpty()) {
                    modelBatch.begin(camera);
                    if (roomInstance != null) modelBatch.render(roomInstance, environment);
                    for (DoorLeaf leaf : leaves) modelBatch.render(leaf.instance, environment);
                    modelBatch.end();
                }

                // Occupants are painted after the room pass, as alpha decals over the opaque geometry.
                Direction facing = dump.facing != null ? dump.facing : Direction.NORTH;
                occupants.render(current, facing, camera);

                Gdx.gl.glFinish(); // ensure every pixel is written before the read-back
                // A path with no file name fails only this fixture, with a readable message.
                Path fixtureFileName = Objects.requireNonNull(fixtureFile.getFileName(),
                        () -> "fixture path has no file name: " + fixtureFile);
                String stem = stripExtension(fixtureFileName.toString());
                writePng(stem);
                System.out.println(">> World shot saved: " + outputDir.resolve(stem + ".png"));
            } finally {
                fbo.end();
            }
        } finally {
            // Per-fixture models are freed even when the capture throws; textures are shared
            // across fixtures and are freed only in runAllFixtures.
            if (model != null) model.dispose();
            for (DoorLeaf leaf : leaves) leaf.model.dispose();
        }
    }

    /**
     * Reads the bound framebuffer into a {@link Pixmap} and writes it to {@code outputDir/<name>.png}
     * (default compression, flipped vertically).
     */
    private void writePng(String name) {
        // GL rows start at the bottom, so the write below flips Y to give a top-down PNG.
        Pixmap frame = ScreenUtils.getFrameBufferPixmap(0, 0, FBO_W, FBO_H);
        Path outFile = outputDir.resolve(name + ".png");
        try {
            PixmapIO.writePNG(Gdx.files.absolute(outFile.toString()), frame, -1, true);
        } catch (Exception e) {
            // The pixmap is disposed on both the failure path and the success path.
            frame.dispose();
            throw new RuntimeException("Screenshot failed (" + name + "): " + e.getMessage(), e);
        }
        frame.dispose();
    }

    /** {@code foo.json} -> {@code foo}; any other name returned unchanged. */
    static String stripExtension(String filename) {
        // Null is returned as null. Only a lowercase ".json" suffix is stripped, and only once:
        // "a.json.json" becomes "a.json".
        if (filename == null || !filename.endsWith(".json")) return filename;
        return filename.substring(0, filename.length() - ".json".length());
    }

    private void fail(String msg) {
        System.err.println("WORLDSHOTS FAILED: " + msg);
        // Only ever sets 1; the code is reset to 0 only at the start of create().
        exitCode = 1;
    }
}
