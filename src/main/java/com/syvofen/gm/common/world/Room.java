package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.OccupantView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A single room with a dense local tile grid. */
public class Room {
    /** Default side length, in tiles. */
    public static final int DEFAULT_SIZE = 4;

    /** Room id. */
    public String id;
    /** Slug of the owning area. */
    public String areaSlug;
    /** Marker for authoring placeholders. */
    public boolean prototype = false;

    /** Room name. */
    public String name;

    /** Prose shown on entry. */
    public String description;

    /** Short sector tag ({@code inside}, {@code city}, {@code forest}, etc.). */
    public String sector;                       // free-text value
    /** Typed sector. */
    public Sector sectorType;
    /** Room flags ({@code DARK}, {@code INDOORS}, {@code NO_RECALL}, etc.). */
    public EnumSet<RoomFlag> roomFlags = EnumSet.noneOf(RoomFlag.class);

    /** Authored ambient messages for this room. */
    public List<String> ambientSents = new ArrayList<>();

    /** Room-wide base surface recipe; null = none. */
    public SurfaceRecipe surface;
    /** Per-surface overrides keyed by {@link Surface}; only customized surfaces get entries. */
    public Map<Surface, SurfaceRecipe> surfaces;
    /** Per-surface recipe-group tags keyed by {@link Surface}; null = untagged. */
    public Map<Surface, String> surfaceTags;

    public boolean clientCache = true;
    public boolean shaped = false;

    /** Marks this room as a diagonal corridor segment. Default false. */
    public boolean diagonalCorridor = false;

    /** Width in tiles. */
    public int width = DEFAULT_SIZE;
    /** Length in tiles. */
    public int length = DEFAULT_SIZE;
    /** Dense tile grid: {@code tiles[x][y]}; sized {@code width * length}. */
    public Tile[][] tiles = newGrid(DEFAULT_SIZE, DEFAULT_SIZE);

    /** Exits, each identified by side and offset. Never null. */
    public List<Exit> exits = new ArrayList<>();

    /** Reset directives for this room. */
    public List<SpawnDirective> resets = new ArrayList<>();

    /** Sky override bundle-relative asset id; null = default. */
    public String skyboxAssetId;
    /** Sky rotation in degrees. */
    public Float skyRotationDeg;
    /** Sky vertical shift. */
    public Float skyYShift;

    public String pickColor;

    /** Occupants placed in this room. */
    public List<OccupantView> placedOccupants = new ArrayList<>();

    public List<ExtraDescription> extraDescriptions = new ArrayList<>();

    /** Lua behavior hooks. */
    public List<EntityScript> luaHooks = new ArrayList<>();

    /** Regen-rate multiplier for resting inside this room. */
    public double restBonus = 1.0;

    public Map<String, Object> raw = new LinkedHashMap<>();

    /**
     * Builds a fresh grid; existing tile contents are dropped, not carried over. Width, length and
     * tiles change together.
     */
    public void resize(int newWidth, int newLength) {
        this.width = newWidth;
        this.length = newLength;
        this.tiles = newGrid(newWidth, newLength);
    }

    /**
     * Every cell gets its own Tile, so the grid has no nulls and no shared instances. In
     * newGrid(3, 2) the far corner is t[2][1].
     */
    public static Tile[][] newGrid(int w, int l) {
        Tile[][] t = new Tile[w][l];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < l; y++) {
                t[x][y] = new Tile();
            }
        }
        return t;
    }

    public boolean inBounds(int x, int y) {
        return x >= 0 && x < width && y >= 0 && y < length;
    }

    /**
     * No bounds check. Check with inBounds first, or an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public Tile tile(int x, int y) {
        return tiles[x][y];
    }

    /**
     * True for an exit at any offset on that side.
     */
    public boolean hasExit(Direction side) {
        return exit(side) != null;
    }

    /** Returns the first exit on the given side, or null. */
    public Exit exit(Direction side) {
        for (Exit e : exits) {
            if (e.side == side) {
                return e;
            }
        }
        return null;
    }

    /** The exit at the given side and offset, or null. */
    public Exit exitAt(Direction side, int offset) {
        for (Exit e : exits) {
            if (e.side == side && e.offset == offset) {
                return e;
            }
        }
        return null;
    }

    /** Adds an exit, replacing any exit already registered for the same (side, offset). */
    public void addExit(Direction side, Exit exit) {
        // The passed exit's side is overwritten before matching, so only the side argument counts.
        exit.side = side;
        // Removal runs before the add, so the new exit is always last. For a side with several
        // offsets, exit(side) can still return an older exit.
        exits.removeIf(e -> e.side == side && e.offset == exit.offset);
        exits.add(exit);
    }

    /** The recipe that applies to a surface, from its override or the room base. */
    public SurfaceRecipe surfaceFor(Surface surface) {
        return RoomSurfaces.resolve(this.surface, surfaces, surface);
    }

    /** Resolves a surface's recipe, taking group tags into account via {@code groups}. */
    public SurfaceRecipe surfaceFor(Surface surface, Map<String, SurfaceRecipe> groups) {
        return RoomSurfaces.resolve(this.surface, surfaces, surfaceTags, groups, surface);
    }

    /**
     * Paints a surface: a null or ALL target sets the room base and clears the per-surface
     * overrides; any other target sets that surface's override. A null or neutral recipe clears.
     */
    public void applySurface(Surface target, SurfaceRecipe recipe) {
        // Stores recipe.copy() rather than the caller's instance.
        SurfaceRecipe r = recipe == null || recipe.isNeutral() ? null : recipe.copy();
        if (target == null || target == Surface.ALL) {
            this.surface = r;
            // The override map is emptied but not nulled. Surface tags are left untouched.
            if (surfaces != null) {
                surfaces.clear();
            }
        } else {
            // RoomSurfaces.put returns the map to keep, so its result must be assigned back.
            surfaces = RoomSurfaces.put(surfaces, target, r);
        }
    }

    /** Tag-only read for one surface (no base fallback, no group resolution). */
    public String tagFor(Surface surface) {
        return surfaceTags == null ? null : surfaceTags.get(surface);
    }

    /**
     * Tags a surface with a recipe-group id; a null target means ALL. A non-null tag also drops
     * the override on each concrete surface it covers. null or blank clears the tag.
     */
    public void applySurfaceTag(Surface target, String tagId) {
        Surface t = target == null ? Surface.ALL : target;
        String sanitized = SurfaceRecipe.sanitizeTemplateId(tagId);
        // A tag that sanitizes to empty is stored as null, which clears it.
        String id = sanitized.isEmpty() ? null : sanitized;
        surfaceTags = RoomSurfaces.putTag(surfaceTags, t, id);
        // Clearing a tag leaves the per-surface overrides in place.
        if (id != null && surfaces != null) {
            for (Surface s : t.concrete()) {
                surfaces.remove(s);
            }
        }
    }
}
