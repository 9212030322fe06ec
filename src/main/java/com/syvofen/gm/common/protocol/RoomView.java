package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.Exit;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.RoomFlag;
import com.syvofen.gm.common.world.RoomSurfaces;
import com.syvofen.gm.common.world.SpawnDirective;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * What the client needs to draw a room: its size, its exits, who's standing in it,
 * and its surfaces. Named "View" because a {@link Room} on disk is richer than the
 * wire form.
 */
public class RoomView {
    public String roomId;
    public String name;
    public String description;
    public String sector;
    /** Owning area's slug. */
    public String areaSlug;
    /**
     * Stitcher lays out a non-positive width or length as 4 tiles.
     */
    public int width, length;
    /** Whether a player may cache this room; copied from {@link Room#clientCache}. */
    public boolean clientCache = true;
    /** Room flags copied from the room. */
    public EnumSet<RoomFlag> roomFlags =
            EnumSet.noneOf(RoomFlag.class);
    /** Whether the room has shaped geometry. */
    public boolean shaped = false;
    /** Torch-lit; omitted on the wire when false. */
    @JsonInclude(
            JsonInclude.Include.NON_DEFAULT)
    public boolean torchLit = false;
    /** Light colour override; omitted on the wire when null. */
    @JsonInclude(
            JsonInclude.Include.NON_NULL)
    public String lightColor;
    /** Light flicker frequency (Hz); omitted on the wire when null. */
    @JsonInclude(
            JsonInclude.Include.NON_NULL)
    public Double lightFlickerHz;
    /** Light flicker depth; omitted on the wire when null. */
    @JsonInclude(
            JsonInclude.Include.NON_NULL)
    public Double lightFlickerDepth;
    public List<ExitView> exits = new ArrayList<>();
    public List<OccupantView> occupants = new ArrayList<>();
    /** The room's skybox asset id. */
    public String skyboxAssetId;
    /** Rotation of the skybox, degrees. */
    public float skyRotationDeg;
    /** Vertical shift of the skybox. */
    public float skyYShift;
    /** Pick colour of the room. */
    public String pickColor;
    /** Rest rate multiplier: 1.0 is a neutral room. */
    public double restBonus = 1.0;
    /** Default surface recipe for the room. */
    public SurfaceRecipe surface;
    /** Per-surface recipe overrides; a surface absent here uses the default. */
    public Map<Surface, SurfaceRecipe> surfaces;
    /** Per-surface group tag overrides, resolved against the area's surface groups. */
    public Map<Surface, String> surfaceTags;

    /**
     * Same as from(room, null, null): no area context, and every reset is kept.
     */
    public static RoomView from(Room room) {
        return from(room, null);
    }

    public static RoomView from(Room room, Area area) {
        return from(room, area, null);
    }

    /**
     * @param resetFilter filter applied to each reset; rejected resets are skipped and
     *                    do not advance {@code placed}. {@code null} = no filtering
     */
    public static RoomView from(Room room, Area area, Predicate<SpawnDirective> resetFilter) {
        RoomView v = new RoomView();
        v.roomId = room.id;
        v.name = room.name;
        v.description = room.description;
        v.sector = room.sector;
        v.areaSlug = room.areaSlug;
        v.width = room.width;
        v.length = room.length;
        v.clientCache = room.clientCache;
        v.shaped = room.shaped;
        // roomFlags, surface, surfaces and surfaceTags are assigned by reference, so the view and
        // the room share those objects. The clear() in applySurface and the remove() in
        // applySurfaceTag act on that shared surfaces map.
        v.roomFlags = room.roomFlags;
        v.pickColor = room.pickColor;
        v.restBonus = room.restBonus;
        v.surface = room.surface;
        v.surfaces = room.surfaces;
        v.surfaceTags = room.surfaceTags;
        for (Exit e : room.exits) {
            ExitView ev = new ExitView(e.side, e.offset, e.toRoomId);
            // closed and hasDoor both take e.door. A door-less exit is sent open and every door is
            // sent shut, so RoomExits brackets a direction only when all its exits have doors.
            ev.closed = e.door;
            ev.hasDoor = e.door;
            ev.doorWidth = e.doorWidth;
            ev.doorHeight = e.doorHeight;
            v.exits.add(ev);
        }
        // placed counts only occupants actually produced. A filtered reset or a null from
        // OccupantView.from leaves it unchanged, so indices have no gaps: with resets A
        // (filtered), B and C, B gets 0 and C gets 1.
        int placed = 0;
        for (SpawnDirective reset : room.resets) {
            if (resetFilter != null && !resetFilter.test(reset)) continue;
            OccupantView occ = OccupantView.from(reset, area, room, placed);
            if (occ != null) { v.occupants.add(occ); placed++; }
        }
        return v;
    }

    /** The recipe the given surface resolves to &mdash; an override wins over the default. */
    public SurfaceRecipe surfaceFor(Surface surface) {
        return RoomSurfaces.resolve(this.surface, surfaces, surface);
    }

    /** The recipe the given surface resolves to, taking group tags into account. */
    public SurfaceRecipe surfaceFor(Surface surface, Map<String, SurfaceRecipe> groups) {
        return RoomSurfaces.resolve(this.surface, surfaces, surfaceTags, groups, surface);
    }

    /**
     * Set one surface's recipe. A null or neutral recipe clears it. A null target or
     * {@link Surface#ALL} sets the default and drops all per-surface overrides.
     */
    public void applySurface(Surface target, SurfaceRecipe recipe) {
        // A neutral recipe is stored as null, the same as clearing it.
        SurfaceRecipe r = (recipe == null || recipe.isNeutral()) ? null : recipe.copy();
        // A null target counts as ALL. Setting the default drops every per-surface override, so
        // none survives the new default.
        if (target == null || target == Surface.ALL) {
            surface = r;
            if (surfaces != null) surfaces.clear();
        } else {
            surfaces = RoomSurfaces.put(surfaces, target, r);
        }
    }

    /**
     * Set one surface's group tag. A non-empty tag also clears the targeted concrete
     * surfaces' inline recipes; an empty tag removes the tag.
     */
    public void applySurfaceTag(Surface target, String tagId) {
        // A null target is treated as Surface.ALL.
        Surface t = target == null ? Surface.ALL : target;
        String sanitized = SurfaceRecipe.sanitizeTemplateId(tagId);
        // The sanitized id decides. Input that sanitizes to empty removes the tag, because null is
        // stored.
        String id = sanitized.isEmpty() ? null : sanitized;
        surfaceTags = RoomSurfaces.putTag(surfaceTags, t, id);
        // Setting a tag drops inline recipes on the surfaces it targets. Removing a tag leaves
        // inline recipes untouched.
        if (id != null && surfaces != null) {
            for (Surface s : t.concrete()) surfaces.remove(s);
        }
    }
}
