package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Table of every known area — its slug, its code, its display name, what kind of area it is,
 * where its resource lives, and its default arrival room.
 *
 * <p>System areas ({@code sys}, {@code lmbo}) carry no resource and no start room.</p>
 */
public final class AreaRegistry {

    /** Real startable areas. */
    public static final String WORLD_KIND = "world";
    /** Legacy system areas (no resource files). */
    public static final String SYSTEM_KIND = "system";
    public static final String AREA_RESOURCE_DIR = "areas/";

    /** One area: identity, resource location, and its default arrival room. */
    public static final class Entry {
        public final String slug;
        public final String code;
        public final String name;
        public final String kind;
        /** True for legacy system areas. */
        public final boolean system;
        /** Resource path ({@code areas/<code>.json}), or {@code null} for system areas. */
        public final String resource;
        /** Legacy id of the default start room within this area, or {@code -1}. */
        public final int startLegacyId;

        Entry(String slug, String code, String name, String kind, boolean system,
              String resource, int startLegacyId) {
            this.slug = slug;
            this.code = code;
            this.name = name;
            this.kind = kind;
            this.system = system;
            this.resource = resource;
            this.startLegacyId = startLegacyId;
        }

        /** Default arrival room in doc-id form ({@code <code>.<legacyId>}), or {@code null} if none. */
        public String startRoom() {
            // Entry newdark with 21000 gives "newdark.21000"; -1 gives null.
            return startLegacyId < 0 ? null : code + "." + startLegacyId;
        }
    }

    /** The built-in table. */
    public static final AreaRegistry DEFAULT = builtin();

    private final List<Entry> entries;
    private final Map<String, Entry> bySlug;
    private final Map<String, Entry> byCode;

    /** Indexes the entries by normalized slug and by lowercase code. */
    private AreaRegistry(List<Entry> entries) {
        // The entry list is an unmodifiable copy.
        this.entries = List.copyOf(entries);
        Map<String, Entry> slugs = new LinkedHashMap<>();
        Map<String, Entry> codes = new LinkedHashMap<>();
        for (Entry e : entries) {
            // A later entry with the same normalized slug or lowercase code replaces the earlier
            // one in the lookup maps, while entries() still lists both.
            slugs.put(Slugs.normalize(e.slug), e);
            // Codes are stored lowercased, so "SYS" is found by byCode("sys").
            codes.put(e.code.toLowerCase(Locale.ROOT), e);
        }
        this.bySlug = Collections.unmodifiableMap(slugs);
        this.byCode = Collections.unmodifiableMap(codes);
    }

    public List<Entry> entries() {
        return entries;
    }

    public List<Entry> liveAreas() {
        return filter(false);
    }

    public List<Entry> systemAreas() {
        return filter(true);
    }

    /**
     * Returns a fresh mutable list each call, ordered as the table.
     */
    private List<Entry> filter(boolean system) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.system == system) {
                out.add(e);
            }
        }
        return out;
    }

    /** Look up by slug (normalized), or {@code null}. */
    public Entry bySlug(String slug) {
        return slug == null ? null : bySlug.get(Slugs.normalize(slug));
    }

    /** Look up by area code (case-insensitive), or {@code null}. */
    public Entry byCode(String code) {
        return code == null ? null : byCode.get(code.toLowerCase(Locale.ROOT));
    }

    /** The live area arrivals default to — {@code newdark}. */
    public Entry defaultStart() {
        // defaultStartRoom and defaultAreaResource use this without a null check, so the table
        // must keep a newdark entry.
        return byCode("newdark");
    }

    /** Default arrival room in doc-id form. */
    public String defaultStartRoom() {
        return defaultStart().startRoom();
    }

    /** Resource path of the default start area. */
    public String defaultAreaResource() {
        return defaultStart().resource;
    }

    /** Resource path for an area code: {@code areas/<code>.json}. */
    public static String resourceFor(String code) {
        // The code is used verbatim, not lowercased: "newdark" gives "areas/newdark.json".
        return AREA_RESOURCE_DIR + code + ".json";
    }

    /** Resource path of the {@code newdark} area. */
    public static final String NEWDARK_RESOURCE = "areas/newdark.json";

    /** Builds the built-in table of live areas plus the two system areas. */
    private static AreaRegistry builtin() {
        // code -> display name, for every real startable area.
        String[][] live = {
                {"astral", "The Astral Plane"},
                {"build", "Build Interface Stuff"},
                {"canyon", "Elemental Canyon"},
                {"chapel", "Chapel Catacombs"},
                {"daycare", "Dwarven Daycare"},
                {"dwarven", "Dwarven Village"},
                {"export", "Dragon Exports"},
                {"gallery", "Darkhaven Art Gallery"},
                {"gods", "Gods"},
                {"grave", "Graveyard"},
                {"grove", "Holy Grove"},
                {"haon", "Haon Dor"},
                {"hitower", "High Tower of Sorcery"},
                {"immtower", "The Immortal Tower"},
                {"manor", "Tullfuhrzky Manor"},
                {"midennir", "Miden'nir"},
                {"newacad", "Darkhaven Academy"},
                {"newdark", "New Darkhaven"},
                {"oldgate", "Spectral Gate"},
                {"pixie", "Pixie Forest"},
                {"plains", "Plains of the North"},
                {"redferne", "Redferne's Residence"},
                {"sewer", "Sewer"},
                {"srefuge", "Shattered Refuge"},
                {"unholy", "Unholy Grounds"},
        };

        // The fixed system slugs are handed to Slugs.generate as taken so generated slugs steer
        // clear of them.
        Set<String> taken = new LinkedHashSet<>();
        taken.add("sys");
        taken.add("lmbo");

        List<Entry> entries = new ArrayList<>();
        for (String[] a : live) {
            String code = a[0], name = a[1];
            // Each slug depends on slugs already taken, so reordering the table can change
            // generated slugs.
            String slug = Slugs.generate(name, taken);
            taken.add(slug);
            // Only newdark gets a start room; every other live area has none.
            int start = "newdark".equals(code) ? 21000 : -1;
            entries.add(new Entry(slug, code, name, WORLD_KIND, false, resourceFor(code), start));
        }

        // Legacy system areas — no resource files, no start. Fixed slugs.
        entries.add(new Entry("sys", "SYS", "System Entities", SYSTEM_KIND, true, null, -1));
        entries.add(new Entry("lmbo", "LMBO", "Limbo", SYSTEM_KIND, true, null, -1));

        return new AreaRegistry(entries);
    }
}
