package com.syvofen.gm.client;

import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The last-applied per-material {@code SurfaceRecipe} table and the area it belongs to.
 */
final class SurfaceGroupCache {

  /** The area this cache was last fed; {@code null} until a non-blank slug is applied. */
  private String areaSlug;

  /** Immutable last-applied table; empty at start. */
  private Map<String, SurfaceRecipe> groups = Map.of();

  /**
   * Apply a new per-material table. A {@code null} or blank {@code slug} clears both the
   * area and the table. Otherwise the slug is recorded and the table replaced wholesale
   * with an immutable copy of {@code table}, or the empty map if it is {@code null}/empty.
   */
  void apply(final String slug, final Map<String, SurfaceRecipe> table) {
    // A blank slug clears the table even if a non-empty one is passed.
    if (slug == null || slug.isBlank()) {
      areaSlug = null;
      groups = Map.of();
      return;
    }
    areaSlug = slug;
    // The copy keeps later changes to the caller's map out of the cache. LinkedHashMap keeps the
    // caller's iteration order.
    groups = table == null || table.isEmpty()
        ? Map.of()
        : Collections.unmodifiableMap(new LinkedHashMap<>(table));
  }

  /** The last-applied per-material table (immutable). Empty when nothing has been fed. */
  Map<String, SurfaceRecipe> groups() {
    return groups;
  }

  /** The area the last-applied table belongs to, or {@code null} before any area is applied. */
  String areaSlug() {
    return areaSlug;
  }
}
