package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.Surface;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Per-room edit dialog. Owns the mutable draft state for the room's edit
 * form, the per-field commits (each sends one edit command and updates the
 * local {@link RoomView}), and a PerspectiveCamera that drives the orbit/pan
 * preview of the room.
 */
class RoomEditDialog {
   // ---- fields -------------------------------------------------------------

   static final int FIELD_NAME         = 0;
   static final int FIELD_DESC         = 1;
   static final int FIELD_SECTOR       = 2;
   static final int FIELD_WIDTH        = 3;
   static final int FIELD_LENGTH       = 4;
   static final int FIELD_SHAPED       = 5;
   static final int FIELD_MAP_COLOR    = 6;
   static final int FIELD_REST_BONUS   = 7;
   static final int FIELD_SURFACE      = 8;
   static final int FIELD_TAG          = 9;
   static final int FIELD_MATERIAL     = 10;
   static final int FIELD_HUE          = 11;
   static final int FIELD_ROUGH        = 12;
   static final int FIELD_SCALE        = 13;
   static final int FIELD_COUNT        = 14;

   /** Max description length. */
   static final int DESCRIPTION_MAX_LEN = 4000;

   /** Rest-bonus is nudged in half-multipliers. */
   static final double REST_BONUS_STEP = 0.5;

   /** Room sector keys. */
   static final String[] SECTORS = {
      "inside", "city", "field", "forest", "hills", "mountain",
      "water_swim", "underwater", "underground", "dungeon",
   };

   /**
    * Map-colour picks: the dialog edits the room's map colour from a small
    * named palette of hex colours. Null is the default colour.
    */
   static final String[][] MAP_COLORS = {
      {"Default", null},
      {"Red",    "#E53935"},
      {"Orange", "#FB8C00"},
      {"Yellow", "#FDD835"},
      {"Green",  "#43A047"},
      {"Cyan",   "#00ACC1"},
      {"Blue",   "#1E88E5"},
      {"Purple", "#8E24AA"},
      {"Magenta","#D81B60"},
      {"White",  "#FFFFFF"},
      {"Black",  "#000000"},
      {"Gray",   "#757575"},
   };

   /** Surfaces the per-surface focus cycles through: ALL, the six concrete surfaces, then ALL_WALLS. */
   static final Surface[] SURFACE_CYCLE = {
      Surface.ALL,
      Surface.FLOOR, Surface.CEILING,
      Surface.WALL_NORTH, Surface.WALL_SOUTH, Surface.WALL_EAST, Surface.WALL_WEST,
      Surface.ALL_WALLS,
   };

   // ---- preview-camera view-control constants (single place to tune) -------

   /** Default orbit distance from the look target. */
   static final float ORBIT_DIST_DEFAULT = 7f;

   /** Zoom clamp floor (close to the room). */
   static final float ORBIT_DIST_MIN = 2f;

   /** Zoom clamp ceiling (far from the room). */
   static final float ORBIT_DIST_MAX = 40f;

   /** Degrees of yaw/pitch per screen pixel of orbit drag. */
   static final float ORBIT_DRAG_SENS = 0.4f;

   /** World units of pan per screen pixel, scaled by orbit distance at the call site. */
   static final float PAN_DRAG_SENS = 0.0025f;

   /** Degrees of yaw per keyboard nudge. */
   static final float KEY_ORBIT_YAW_STEP = 5f;

   /** World units of zoom per keyboard nudge. */
   static final float KEY_ZOOM_STEP = 0.5f;

   /** Look-target Y (roughly room mid-height). */
   static final float ORBIT_LOOK_Y = 1.5f;

   /** Initial orbit distance (same default as {@link #ORBIT_DIST_DEFAULT}). */
   static final float ORBIT_DIST = 7f;

   // ---- fields -------------------------------------------------------------

   /** Server roomId of the edited room. */
   final String roomId;

   // Draft state -- seeded from the RoomView on open; each commit sends the
   // draft value of a single field.

   String draftName;
   String draftDesc;
   String draftSector;
   int draftWidth;
   int draftLength;
   boolean draftShaped;
   String draftPickColor;
   double draftRestBonus;

   /** The base recipe for the whole room (Surface.ALL). */
   SurfaceRecipe draftBase;

   /** Per-surface recipe overrides keyed by concrete {@link Surface}. */
   final EnumMap<Surface, SurfaceRecipe> draftSurfaces = new EnumMap<>(Surface.class);

   /** Draft surfaceTags mirror of {@link RoomView#surfaceTags}. */
   final EnumMap<Surface, String> draftSurfaceTags = new EnumMap<>(Surface.class);

   // Copy of the room's exits taken on open.
   final List<ExitView> exits = new ArrayList<>();

   /** Index of the focused field (one of the FIELD_* constants). */
   int focusedField = FIELD_NAME;

   /** Surface focus for the recipe controls (see {@link Surface}). */
   Surface surfaceFocus = Surface.ALL;

   // Orbit-camera state (degrees and distance).

   float orbitYaw = 30f;
   float orbitPitch = 25f;
   float orbitDist = ORBIT_DIST;

   /**
    * Look-target pan offsets in world units, added to the orbit centre by
    * {@link #updateOrbitCam} (x/z horizontal, y vertical).
    */
   float panX = 0f;
   float panY = 0f;
   float panZ = 0f;

   // Drag tracking state shared by onOrbitDrag / onPanDrag. dragLastX/Y hold
   // the most recent cursor position for the next drag event's delta;
   // dragActive flips false on drag end so a fresh drag re-seeds rather than
   // jumping. panDrag records whether the active drag is a pan.
   private boolean dragActive = false;
   private boolean panDrag = false;
   private float dragLastX = 0f;
   private float dragLastY = 0f;

   PerspectiveCamera orbitCam;

   private final Consumer<ClientCommand> send;
   private final Runnable rebuild;

   RoomEditDialog(RoomView room, Consumer<ClientCommand> send, Runnable rebuild) {
      this.send = send;
      this.rebuild = rebuild;
      // With no room the id stays null, and every later commit sends that null id.
      this.roomId = room != null ? room.roomId : null;

      if (room != null) {
         draftName = room.name != null ? room.name : "";
         draftDesc = room.description != null ? room.description : "";
         draftSector = room.sector != null ? room.sector : "city";
         // Sizes are clamped to at least 1, so a zero or negative view size never reaches the
         // draft or defaultOrbitDist.
         draftWidth = Math.max(1, room.width);
         draftLength = Math.max(1, room.length);
         draftShaped = room.shaped;
         // A null colour matches the "Default" palette entry.
         draftPickColor = room.pickColor;
         draftRestBonus = room.restBonus;
         draftBase = room.surface != null
            ? room.surface.copy() : new SurfaceRecipe();
         if (room.surfaces != null) {
            room.surfaces.forEach((surf, r) -> {
               // Null recipes are skipped, so draftSurfaces never holds a null value; copies keep
               // draft edits off the view until a commit.
               if (r != null) draftSurfaces.put(surf, r.copy());
            });
         }
         if (room.surfaceTags != null) draftSurfaceTags.putAll(room.surfaceTags);
         // Unlike the other view fields, room.exits is not null-checked here and must be non-null.
         exits.addAll(room.exits);
      } else {
         draftName = "";
         draftDesc = "";
         draftSector = "city";
         draftWidth = 4;
         draftLength = 4;
         draftShaped = false;
         draftPickColor = null;
         draftRestBonus = 1.0;
         draftBase = new SurfaceRecipe();
      }

      // Frame the room for the preview: the orbit distance scales with the
      // room footprint.
      orbitDist = defaultOrbitDist(draftWidth, draftLength);
   }

   // ---- focus / nav --------------------------------------------------------

   /** Move focus by {@code delta} fields (wrapping). */
   void moveFocus(int delta) {
      // Java's % keeps the dividend's sign, so adding FIELD_COUNT before the second % wraps
      // negatives: field 0 with delta -1 gives (-1 % 14 + 14) % 14 = 13.
      focusedField = ((focusedField + delta) % FIELD_COUNT + FIELD_COUNT) % FIELD_COUNT;
   }

   // ---- draft mutators -----------------------------------------------------

   /** Cycle the sector forward/back. */
   void cycleSector(int delta) {
      int idx = indexOfSector(draftSector);
      idx = ((idx + delta) % SECTORS.length + SECTORS.length) % SECTORS.length;
      draftSector = SECTORS[idx];
   }

   int sectorIndex() { return indexOfSector(draftSector); }
   /**
    * idx must be within SECTORS; it is not bounds-checked.
    */
   void setSectorIndex(int idx) { draftSector = SECTORS[idx]; }

   private static int indexOfSector(String sector) {
      // A null or unknown sector maps to index 0 ("inside"), so cycling from it starts at
      // "inside".
      if (sector == null) return 0;
      for (int i = 0; i < SECTORS.length; i++) if (SECTORS[i].equals(sector)) return i;
      return 0;
   }

   /** Cycle the map-colour palette forward/back. */
   void cycleMapColor(int delta) {
      int idx = indexOfMapColor(draftPickColor);
      idx = ((idx + delta) % MAP_COLORS.length + MAP_COLORS.length) % MAP_COLORS.length;
      draftPickColor = MAP_COLORS[idx][1];
   }

   int mapColorIndex() { return indexOfMapColor(draftPickColor); }
   void setMapColorIndex(int idx) { draftPickColor = MAP_COLORS[idx][1]; }

   private static int indexOfMapColor(String hex) {
      for (int i = 0; i < MAP_COLORS.length; i++) {
         // Matching is exact and case-sensitive. A colour outside the palette maps to "Default",
         // so its label reads "Default" and any cycle replaces it with a palette entry.
         if (Objects.equals(MAP_COLORS[i][1], hex)) return i;
      }
      return 0;
   }

   String mapColorLabel() { return MAP_COLORS[indexOfMapColor(draftPickColor)][0]; }

   /** Nudge rest-bonus by {@code steps} x {@link #REST_BONUS_STEP} (clamped >= 0). */
   void nudgeRestBonus(int steps) {
      // Example: 1.0 with steps -3 gives -0.5, which clamps to 0.
      draftRestBonus = Math.max(0.0, draftRestBonus + steps * REST_BONUS_STEP);
   }

   /** Nudge room width (clamped >= 1); callers decide when to commit. */
   void nudgeWidth(int delta) {
      draftWidth = Math.max(1, draftWidth + delta);
   }

   /** Nudge room length (clamped >= 1). */
   void nudgeLength(int delta) {
      draftLength = Math.max(1, draftLength + delta);
   }

   /** Cycle the surface focus forward/back through {@link #SURFACE_CYCLE}. */
   void cycleSurface(int delta) {
      int idx = indexOfSurface(surfaceFocus);
      idx = ((idx + delta) % SURFACE_CYCLE.length + SURFACE_CYCLE.length) % SURFACE_CYCLE.length;
      surfaceFocus = SURFACE_CYCLE[idx];
   }

   static int indexOfSurface(Surface s) {
      for (int i = 0; i < SURFACE_CYCLE.length; i++) if (SURFACE_CYCLE[i] == s) return i;
      return 0;
   }

   /**
    * The draft tag of the focused surface: the tag of the first concrete
    * surface the focus covers.
    */
   String tagForFocus() {
      // For ALL or ALL_WALLS only the first surface in concrete() order is read, so differing tags
      // on the other covered surfaces are not shown.
      return draftSurfaceTags.get(surfaceFocus.concrete().get(0));
   }

   /** Display label for the tag control. */
   String tagLabel() {
      String tag = tagForFocus();
      return tag != null ? tag : "(none)";
   }

   /** The focused tag, or an empty string when there is none. */
   String tagForFocusOrEmpty() {
      String tag = tagForFocus();
      return tag != null ? tag : "";
   }

   /**
    * Set the draft tag on every concrete surface the focus covers (null /
    * empty clears it).
    */
   void setDraftTag(String tagId) {
      // An empty id is normalised to null, so draftSurfaceTags never stores "".
      String id = (tagId == null || tagId.isEmpty()) ? null : tagId;
      for (Surface s : surfaceFocus.concrete()) {
         if (id != null) draftSurfaceTags.put(s, id);
         else draftSurfaceTags.remove(s);
      }
   }

   /** Cycle through "(none)" plus the sorted, distinct known tag ids. */
   void cycleTag(int delta, List<String> knownTags) {
      List<String> sorted = new ArrayList<>(knownTags);
      Collections.sort(sorted);
      List<String> options = new ArrayList<>();
      // The null "(none)" entry keeps options non-empty, so the modulo below never divides by
      // zero.
      options.add(null);
      for (String t : sorted) if (t != null && !options.contains(t)) options.add(t);
      int idx = options.indexOf(tagForFocus());
      // If the current tag is not among the known tags, cycling starts from "(none)".
      if (idx < 0) idx = 0;
      idx = ((idx + delta) % options.size() + options.size()) % options.size();
      setDraftTag(options.get(idx));
   }

   /** Commit the draft tag for the focused surface via an edit-surface-tag command. */
   void commitTag(RoomView currentRoom) {
      String id = tagForFocus();
      for (Surface s : surfaceFocus.concrete()) {
         // Committing a tag drops the draft overrides of the covered surfaces, so draftForSurface
         // falls back to a copy of the base for them.
         draftSurfaces.remove(s);
      }
      // The local view is updated and rebuilt before the command is sent, so the preview does not
      // wait on the server.
      if (currentRoom != null) currentRoom.applySurfaceTag(surfaceFocus, id);
      rebuild.run();
      send.accept(ClientCommand.editSurfaceTag(roomId, surfaceFocus, id));
   }

   // ---- recipe helpers -----------------------------------------------------

   /** The draft recipe for the focused surface (see {@link #draftForSurface}). */
   SurfaceRecipe draftForFocus() {
      return draftForSurface(surfaceFocus);
   }

   /**
    * Draft recipe for an explicit surface. Null / ALL returns
    * {@link #draftBase} itself; a surface without its own override gets a
    * fresh copy of the base, which is not stored.
    */
   SurfaceRecipe draftForSurface(Surface surface) {
      // ALL returns the live base, so mutating it changes the draft directly. Other surfaces may
      // get a throwaway copy whose changes are lost unless passed to applySurfaceAndSend.
      if (surface == null || surface == Surface.ALL) return draftBase;
      // ALL_WALLS reads the first wall it covers, as tagForFocus does.
      SurfaceRecipe r = draftSurfaces.get(surface.concrete().get(0));
      return r != null ? r : (draftBase != null ? draftBase.copy() : new SurfaceRecipe());
   }

   /**
    * Apply a recipe to an explicit {@link Surface} and send the edit. Null /
    * ALL replaces the base and drops all per-surface overrides; otherwise each
    * concrete surface covered stores its own copy in {@link #draftSurfaces}.
    */
   void applySurfaceAndSend(Surface surface, SurfaceRecipe recipe, RoomView currentRoom) {
      // The recipe is copied, so later changes by the caller do not alias the stored draft.
      SurfaceRecipe r = recipe.copy();
      if (surface == null || surface == Surface.ALL) {
         draftBase = r;
         // Clearing the overrides makes every surface follow the new base.
         draftSurfaces.clear();
      } else {
         for (Surface s : surface.concrete()) draftSurfaces.put(s, r.copy());
      }
      if (currentRoom != null) currentRoom.applySurface(surface, r);
      rebuild.run();
      // A null surface is sent as ALL, matching how it was applied locally.
      send.accept(ClientCommand.editSurface(roomId, surface != null ? surface : Surface.ALL, r));
   }

   // ---- commits ------------------------------------------------------------

   /** Commit name. */
   void commitName(RoomView currentRoom) {
      // Unlike the sector, size and shaped commits, no rebuild runs here.
      if (currentRoom != null) currentRoom.name = draftName;
      // editRoom slots are name, description, sector, width, length, shaped. Only the committed
      // slot is non-null.
      send.accept(ClientCommand.editRoom(roomId,
         draftName, null, null, null, null, null));
   }

   /** Commit description. */
   void commitDesc(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.description = draftDesc;
      send.accept(ClientCommand.editRoom(roomId,
         null, draftDesc, null, null, null, null));
   }

   /** Commit sector. */
   void commitSector(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.sector = draftSector;
      rebuild.run();
      send.accept(ClientCommand.editRoom(roomId,
         null, null, draftSector, null, null, null));
   }

   /** Commit width. */
   void commitWidth(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.width = draftWidth;
      rebuild.run();
      send.accept(ClientCommand.editRoom(roomId,
         null, null, null, draftWidth, null, null));
   }

   /** Commit length. */
   void commitLength(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.length = draftLength;
      rebuild.run();
      send.accept(ClientCommand.editRoom(roomId,
         null, null, null, null, draftLength, null));
   }

   /** Commit shaped toggle. */
   void commitShaped(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.shaped = draftShaped;
      rebuild.run();
      send.accept(ClientCommand.editRoom(roomId,
         null, null, null, null, null, draftShaped));
   }

   /** Commit map colour. */
   void commitPickColor(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.pickColor = draftPickColor;
      send.accept(ClientCommand.editPickColor(roomId, draftPickColor));
   }

   /** Commit rest-bonus multiplier. */
   void commitRestBonus(RoomView currentRoom) {
      if (currentRoom != null) currentRoom.restBonus = draftRestBonus;
      send.accept(ClientCommand.editRestBonus(roomId, draftRestBonus));
   }

   // ---- preview camera -----------------------------------------------------

   /**
    * X of the room centre: the room spans X {@code [0, roomW]}, shifted by
    * the given offset.
    */
   static float roomCentreX(int roomW, float worldOffsetX) {
      // Example: roomW 4 with offset 0 gives 2.
      return roomW * 0.5f + worldOffsetX;
   }

   /**
    * Z of the room centre: the room spans Z {@code [-roomL, 0]}, shifted by
    * the given offset.
    */
   static float roomCentreZ(int roomL, float worldOffsetZ) {
      // Example: roomL 4 with offset 0 gives -2.
      return -roomL * 0.5f + worldOffsetZ;
   }

   /**
    * Default orbit distance derived from the room footprint, clamped to
    * [{@link #ORBIT_DIST_MIN}, {@link #ORBIT_DIST_MAX}].
    */
   static float defaultOrbitDist(int roomW, int roomL) {
      // The narrower side drives the distance. Example: 20 x 10 gives halfSpan 5, reach 4.25, and
      // 4.25 / cos 25 (about 0.906) is about 4.69. A 4 x 4 room gives about 1.88, which clamps to
      // 2.
      float halfSpan = Math.min(roomW, roomL) * 0.5f;
      float horizontalReach = halfSpan * 0.85f;
      float dist = horizontalReach / MathUtils.cosDeg(25f); // 25 = default pitch
      return MathUtils.clamp(dist, ORBIT_DIST_MIN, ORBIT_DIST_MAX);
   }

   /**
    * Drag-to-orbit handler: horizontal drag changes yaw, vertical drag
    * changes pitch, pitch clamped to [5, 80] so the orbit can't flip.
    *
    * <p>The first call after a drag end (or start) only seeds the
    * tracking point -- subsequent moves drive the camera. This avoids the
    * jump-to-cursor that a bare absolute mapping would cause. A pan drag in
    * progress is treated as ended, so the orbit seeds fresh.
    */
   void onOrbitDrag(float screenX, float screenY) {
      if (dragActive && panDrag) {
         // Switching from pan to orbit mid-gesture re-seeds the anchor instead of applying the
         // pan's last point as an orbit delta.
         dragActive = false;
      }
      if (!dragActive) {
         dragLastX = screenX;
         dragLastY = screenY;
         dragActive = true;
         panDrag = false;
         return;
      }
      // Yaw is never wrapped and grows without bound. Example: a 10 px drag changes it by 4
      // degrees.
      orbitYaw += (screenX - dragLastX) * ORBIT_DRAG_SENS;
      // Positive Y motion lowers pitch. Keeping pitch at or below 80 keeps the view direction from
      // becoming parallel to the Y-up vector.
      orbitPitch = MathUtils.clamp(orbitPitch - (screenY - dragLastY) * ORBIT_DRAG_SENS, 5f, 80f);
      dragLastX = screenX;
      dragLastY = screenY;
      panDrag = false;
   }

   /**
    * Drag-to-pan handler.
    *
    * <p>Delta-anchored like {@link #onOrbitDrag}: the first call after any
    * drag start (or after an orbit drag) only seeds the tracking point. Each
    * later call shifts the look-target pan fields by the cursor delta scaled
    * by {@link #PAN_DRAG_SENS} x {@link #orbitDist}, so the shift stays
    * consistent as the camera zooms.
    *
    * <p>Horizontal drag moves the target against the camera's right vector
    * {@code (cos(yaw), 0, -sin(yaw))}; vertical drag adds to the target Y.
    */
   void onPanDrag(float screenX, float screenY) {
      if (dragActive && !panDrag) {
         dragActive = false;
      }
      if (!dragActive) {
         dragLastX = screenX;
         dragLastY = screenY;
         dragActive = true;
         panDrag = true;
         return;
      }
      float dx = screenX - dragLastX;
      float dy = screenY - dragLastY;
      // Example: at distance 7 the scale is 0.0175 units per pixel, so a 100 px drag pans 1.75
      // units.
      float scale = PAN_DRAG_SENS * orbitDist;

      // (cos yaw, 0, -sin yaw) is perpendicular to the camera's horizontal offset (sin yaw, 0, cos
      // yaw), so horizontal pans never move the target toward or away from the camera.
      float rightX =  MathUtils.cosDeg(orbitYaw);
      float rightZ = -MathUtils.sinDeg(orbitYaw);

      panX -= dx * scale * rightX;
      panZ -= dx * scale * rightZ;
      // Positive Y motion raises the target.
      panY += dy * scale;
      dragLastX = screenX;
      dragLastY = screenY;
      panDrag = true;
   }

   /** Reset drag tracking after a drag end. */
   void onOrbitDragEnd() {
      dragActive = false;
      panDrag = false;
   }

   /** Same as {@link #onOrbitDragEnd()}. */
   void onDragEnd() {
      onOrbitDragEnd();
   }

   /** Nudge the orbit yaw (degrees). */
   void nudgeOrbitYaw(float degrees) { orbitYaw += degrees; }

   /** Zoom step on the orbit distance (clamped). */
   void zoomBy(float delta) {
      orbitDist = MathUtils.clamp(orbitDist + delta, ORBIT_DIST_MIN, ORBIT_DIST_MAX);
   }

   /**
    * Push the orbit-camera state onto {@link #orbitCam}, creating it on first
    * use. Call each frame before rendering the 3D preview.
    *
    * <p>The camera sits on a sphere of radius {@link #orbitDist} around the
    * look target (room centre plus pan); at {@code yaw=0} it is on the +Z
    * side of the target, {@code yaw=90} swings it to the +X side. Camera up
    * is {@code (0, 1, 0)}.
    */
   void updateOrbitCam(int roomW, int roomL, float viewW, float viewH,
                       float worldOffsetX, float worldOffsetZ) {
      if (orbitCam == null) {
         // The camera is created lazily, and again after dispose. Since the target is always
         // orbitDist (at most 40) away, a far plane of 80 keeps it in range at full zoom-out.
         orbitCam = new PerspectiveCamera(60f, viewW, viewH);
         orbitCam.near = 0.1f;
         orbitCam.far = 80f;
      } else {
         orbitCam.viewportWidth = viewW;
         orbitCam.viewportHeight = viewH;
      }

      // Look-target = room centre (with the offset) plus the pan offsets;
      // Y target is mid-room.
      float cx = roomCentreX(roomW, worldOffsetX) + panX;
      float cy = ORBIT_LOOK_Y + panY;
      float cz = roomCentreZ(roomL, worldOffsetZ) + panZ;

      // Camera position on the orbital shell around the look-target.
      float cosPitch = MathUtils.cosDeg(orbitPitch);
      // Example: yaw 30, pitch 25, dist 7 gives an offset of about (3.17, 2.96, 5.49). Yaw 0 with
      // pitch 0 gives (0, 0, 7).
      float x = cx + orbitDist * cosPitch * MathUtils.sinDeg(orbitYaw);
      float y = cy + orbitDist * MathUtils.sinDeg(orbitPitch);
      float z = cz + orbitDist * cosPitch * MathUtils.cosDeg(orbitYaw);

      orbitCam.position.set(x, y, z);
      // lookAt can tilt the up vector, so up is reset to world Y afterwards on every call. The
      // following update() uses the reset value.
      orbitCam.lookAt(cx, cy, cz);
      // Y-up so the room reads right-side-up.
      orbitCam.up.set(0f, 1f, 0f);
      orbitCam.update();
   }

   /** Overload with no offset (centred preview). */
   void updateOrbitCam(int roomW, int roomL, float viewW, float viewH) {
      updateOrbitCam(roomW, roomL, viewW, viewH, 0f, 0f);
   }

   // ---- label / summary helpers -------------------------------------------

   /** Display label for the focused surface selector. */
   String surfaceLabel() { return surfaceFocus.name(); }

   /**
    * Material label for the focused surface: {@code "(sector default)"} when
    * no material is set, {@code "tpl:<template>"} for a template, otherwise
    * the material name.
    */
   String materialLabel() {
      SurfaceRecipe r = draftForFocus();
      if (r.material == null) return "(sector default)";
      if (r.isTemplate()) return "tpl:" + r.templateName();
      return r.material;
   }

   /** True when the point lies in the preview region {@code [0, previewW) x [0, screenH)}. */
   boolean inPreviewRegion(float sx, float sy, float previewW, float screenH) {
      // The bounds are half-open, so x equal to previewW or y equal to screenH is outside.
      return sx >= 0 && sx < previewW && sy >= 0 && sy < screenH;
   }

   void dispose() {
      // Only the reference is dropped. The next updateOrbitCam creates a fresh camera.
      orbitCam = null;
   }
}
