/*
 * Picks a song theme for an area: a keyword rule matched against the lower-cased name and keywords
 * wins first, otherwise the preset for the sector type held by most rooms is used. Both paths
 * yield a Preset, an unseeded template of key, tempo, moods and GM program numbers, and resolve
 * pairs it with an FNV-1a hash of the slug or name. The preset tables are built once at class load
 * and only read afterwards, so resolve keeps no state between calls.
 */
package com.syvofen.gm.common.music;

import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.Sector;
import com.syvofen.gm.common.world.Sectors;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Derives an area's {@link SongTheme} from data the area already carries:
 * the dominant sector classification, then name/keyword overrides for the
 * few themes (crypt, castle, dark forest...) that a terrain class can't
 * express.
 * <p>
 * Pure, stateless, and deterministic - the same area yields the same theme.
 */
public final class AreaThemeResolver {

    private AreaThemeResolver() {
    }

    /**
     * Resolves an area's theme. The seed is derived from the area's slug/name,
     * so every client and the server compute the same theme for a given area.
     */
    public static SongTheme resolve(Area area) {
        // Keyword rules run before the sector count, so an area named for a crypt gets the crypt
        // preset even when most of its rooms are classified as FIELD.
        Preset preset = keywordOverride(area);
        if (preset == null) {
            preset = SECTOR_PRESETS.get(dominantSector(area));
        }
        // A non-blank slug is preferred over the name, so renaming an area whose slug is set
        // leaves its seed, and so its song, unchanged; a blank or null slug falls back to the
        // name.
        String seedKey = area.slug != null && !area.slug.isBlank() ? area.slug : area.name;
        return new SongTheme(preset.key, preset.tempoBpm, preset.mood, preset.instruments, stableSeed(seedKey));
    }

    /** The sector class with the most rooms; ties go to the earlier sector
     *  in declaration order, and an area with no classified rooms falls
     *  back to INSIDE. */
    private static Sector dominantSector(Area area) {
        // Rooms with an explicit sectorType use it; the others are classified from their raw
        // sector value, and rooms that still have no class are left out of the count.
        Map<Sector, Integer> counts = new EnumMap<>(Sector.class);
        for (Room room : area.rooms.values()) {
            Sector sector = room.sectorType != null ? room.sectorType : Sectors.classify(room.sector);
            if (sector != null) {
                counts.merge(sector, 1, Integer::sum);
            }
        }
        // Starting from INSIDE with a count of zero means an area with no counted rooms keeps
        // INSIDE, since a zero count never beats it.
        Sector best = Sector.INSIDE;
        int bestCount = 0;
        for (Sector sector : Sector.values()) {
            int count = counts.getOrDefault(sector, 0);
            // The strict comparison keeps the first sector to reach the top count in
            // Sector.values() order: with FIELD at 3 and FOREST at 3, the later equal count cannot
            // replace the earlier one.
            if (count > bestCount) {
                bestCount = count;
                best = sector;
            }
        }
        return best;
    }

    /** Returns the first keyword override matching the area name/keywords, or
     *  null for the sector fallback. */
    private static Preset keywordOverride(Area area) {
        String text = matchText(area);
        // Rules are scanned in list order and each trigger is a plain substring test, so a trigger
        // also hits inside longer words, and an area matching several rules gets the first one's
        // preset.
        for (KeywordRule rule : KEYWORD_RULES) {
            for (String trigger : rule.triggers) {
                if (text.contains(trigger)) {
                    return rule.preset;
                }
            }
        }
        return null;
    }

    private static String matchText(Area area) {
        StringBuilder sb = new StringBuilder();
        // Name and keywords are lower-cased with Locale.ROOT and joined with single spaces, so
        // matching ignores case and a two-word trigger such as "dark forest" can match a name of
        // "Dark" followed by a keyword "forest".
        if (area.name != null) {
            sb.append(area.name.toLowerCase(Locale.ROOT)).append(' ');
        }
        if (area.keywords != null) {
            for (String keyword : area.keywords) {
                if (keyword != null) {
                    sb.append(keyword.toLowerCase(Locale.ROOT)).append(' ');
                }
            }
        }
        return sb.toString();
    }

    /** 64-bit FNV-1a hash of the key. */
    private static long stableSeed(String key) {
        // Starts from the FNV-1a 64-bit offset basis and, for each UTF-16 char, XORs it in and
        // then multiplies by the FNV prime with wrapping long overflow; a null key skips the loop
        // and returns the basis itself.
        long hash = 0xcbf29ce484222325L;
        if (key != null) {
            for (int i = 0; i < key.length(); i++) {
                hash ^= key.charAt(i);
                hash *= 0x100000001b3L;
            }
        }
        return hash;
    }

    private static Preset preset(PitchClass root, Scale scale, int tempoBpm,
                                 Set<Mood> mood, GmInstrument... instruments) {
        // Instruments are stored as GM program numbers in the order given, which SongTheme treats
        // as lead first, so the first listed instrument becomes the lead lane.
        List<Integer> programs = new ArrayList<>();
        for (GmInstrument instrument : instruments) {
            programs.add(instrument.program());
        }
        return new Preset(new MusicalKey(root, scale), tempoBpm, mood, programs);
    }

    /** An unseeded theme template; the seed is re-derived at resolve time. */
    private static final class Preset {
        /**
         * The mood set and program list are shared by every resolve of this preset; SongTheme's
         * constructor copies both, so a theme never hands out these instances.
         */
        final MusicalKey key;
        final int tempoBpm;
        final Set<Mood> mood;
        final List<Integer> instruments;

        Preset(MusicalKey key, int tempoBpm, Set<Mood> mood, List<Integer> instruments) {
            this.key = key;
            this.tempoBpm = tempoBpm;
            this.mood = mood;
            this.instruments = instruments;
        }
    }

    private static final class KeywordRule {
        final Preset preset;
        final String[] triggers;

        KeywordRule(Preset preset, String... triggers) {
            this.preset = preset;
            this.triggers = triggers;
        }
    }

    /** One tuned base theme per sector class. */
    private static final Map<Sector, Preset> SECTOR_PRESETS = buildSectorPresets();

    /** Ordered keyword rules - first match wins, evaluated before sector
     *  fallback. Substring matching against name + keywords. */
    private static final List<KeywordRule> KEYWORD_RULES = buildKeywordRules();

    private static Map<Sector, Preset> buildSectorPresets() {
        Map<Sector, Preset> m = new EnumMap<>(Sector.class);
        // Each entry lists key, tempo in BPM, moods, then instruments with the lead first;
        // AreaSongBuilder needs at least two melodic lanes, and every entry here supplies two or
        // more.
        m.put(Sector.INSIDE, preset(PitchClass.C, Scale.MAJOR, 90,
                EnumSet.of(Mood.PEACEFUL),
                GmInstrument.ACOUSTIC_GRAND_PIANO, GmInstrument.STRING_ENSEMBLE_1));
        m.put(Sector.CITY, preset(PitchClass.C, Scale.MAJOR, 120,
                EnumSet.of(Mood.BRIGHT, Mood.TRIUMPHANT),
                GmInstrument.BRASS_SECTION, GmInstrument.TRUMPET, GmInstrument.STRING_ENSEMBLE_1));
        m.put(Sector.FIELD, preset(PitchClass.G, Scale.MAJOR, 100,
                EnumSet.of(Mood.PEACEFUL, Mood.ADVENTUROUS),
                GmInstrument.ACOUSTIC_GUITAR_STEEL, GmInstrument.PAN_FLUTE, GmInstrument.VIOLIN));
        m.put(Sector.FOREST, preset(PitchClass.E, Scale.MINOR, 85,
                EnumSet.of(Mood.MYSTERIOUS, Mood.PEACEFUL),
                GmInstrument.CLARINET, GmInstrument.OBOE, GmInstrument.ORCHESTRAL_HARP));
        m.put(Sector.HILLS, preset(PitchClass.D, Scale.MAJOR, 95,
                EnumSet.of(Mood.ADVENTUROUS),
                GmInstrument.FRENCH_HORN, GmInstrument.ACOUSTIC_GUITAR_STEEL, GmInstrument.STRING_ENSEMBLE_1));
        m.put(Sector.MOUNTAIN, preset(PitchClass.D, Scale.MINOR, 100,
                EnumSet.of(Mood.TRIUMPHANT, Mood.ADVENTUROUS),
                GmInstrument.FRENCH_HORN, GmInstrument.TIMPANI, GmInstrument.BRASS_SECTION));
        m.put(Sector.WATER_SWIM, preset(PitchClass.A, Scale.MAJOR, 80,
                EnumSet.of(Mood.SERENE, Mood.PEACEFUL),
                GmInstrument.ORCHESTRAL_HARP, GmInstrument.FLUTE, GmInstrument.STRING_ENSEMBLE_1));
        m.put(Sector.WATER_NOSWIM, preset(PitchClass.A, Scale.MINOR, 85,
                EnumSet.of(Mood.TENSE, Mood.MYSTERIOUS),
                GmInstrument.CONTRABASS, GmInstrument.OBOE, GmInstrument.TREMOLO_STRINGS));
        m.put(Sector.UNDERWATER, preset(PitchClass.F_SHARP, Scale.MINOR, 70,
                EnumSet.of(Mood.MYSTERIOUS, Mood.SERENE),
                GmInstrument.PAD_1_NEW_AGE, GmInstrument.CELESTA, GmInstrument.VOICE_OOHS));
        m.put(Sector.AIR, preset(PitchClass.E, Scale.MAJOR, 110,
                EnumSet.of(Mood.ADVENTUROUS, Mood.BRIGHT),
                GmInstrument.PICCOLO, GmInstrument.FLUTE, GmInstrument.PAD_1_NEW_AGE));
        m.put(Sector.DESERT, preset(PitchClass.D, Scale.MINOR, 90,
                EnumSet.of(Mood.EXOTIC, Mood.MYSTERIOUS),
                GmInstrument.SITAR, GmInstrument.SHANAI, GmInstrument.TREMOLO_STRINGS));
        m.put(Sector.DUNNO, preset(PitchClass.C, Scale.MAJOR, 90,
                EnumSet.of(Mood.MYSTERIOUS),
                GmInstrument.ACOUSTIC_GRAND_PIANO, GmInstrument.STRING_ENSEMBLE_1));
        m.put(Sector.OCEANFLOOR, preset(PitchClass.C, Scale.MINOR, 60,
                EnumSet.of(Mood.OMINOUS, Mood.MYSTERIOUS),
                GmInstrument.CONTRABASS, GmInstrument.CHURCH_ORGAN, GmInstrument.TIMPANI));
        m.put(Sector.UNDERGROUND, preset(PitchClass.C, Scale.MINOR, 70,
                EnumSet.of(Mood.OMINOUS, Mood.MYSTERIOUS),
                GmInstrument.CHURCH_ORGAN, GmInstrument.CONTRABASS, GmInstrument.TIMPANI));
        return m;
    }

    private static List<KeywordRule> buildKeywordRules() {
        List<KeywordRule> rules = new ArrayList<>();
        // List order is the matching priority: crypt words come before castle, keep and town, so
        // an area whose text holds both "tomb" and "town" gets the crypt preset.
        rules.add(new KeywordRule(preset(PitchClass.C, Scale.MINOR, 60,
                EnumSet.of(Mood.OMINOUS, Mood.HAUNTING),
                GmInstrument.CHURCH_ORGAN, GmInstrument.CONTRABASS, GmInstrument.VOICE_OOHS),
                "crypt", "tomb", "mausoleum", "graveyard", "cemetery"));
        rules.add(new KeywordRule(preset(PitchClass.C, Scale.MAJOR, 120,
                EnumSet.of(Mood.TRIUMPHANT, Mood.BRIGHT),
                GmInstrument.BRASS_SECTION, GmInstrument.TRUMPET, GmInstrument.FRENCH_HORN),
                "castle", "keep", "town"));
        // Only two-word forest triggers are listed, so a name containing just "forest" misses this
        // rule and is left to the sector count.
        rules.add(new KeywordRule(preset(PitchClass.D, Scale.MINOR, 65,
                EnumSet.of(Mood.OMINOUS, Mood.MYSTERIOUS),
                GmInstrument.PAD_1_NEW_AGE, GmInstrument.CONTRABASS),
                "dark forest", "haunted forest", "dark woods", "haunted woods"));
        rules.add(new KeywordRule(preset(PitchClass.D, Scale.MINOR, 70,
                EnumSet.of(Mood.SERENE, Mood.MYSTERIOUS),
                GmInstrument.CHURCH_ORGAN, GmInstrument.CHOIR_AAHS, GmInstrument.TUBULAR_BELLS),
                "temple", "shrine", "sanctum"));
        rules.add(new KeywordRule(preset(PitchClass.C, Scale.MINOR, 65,
                EnumSet.of(Mood.MYSTERIOUS, Mood.TENSE),
                GmInstrument.TAIKO_DRUM, GmInstrument.PAN_FLUTE, GmInstrument.CONTRABASS),
                "cave", "cavern", "grotto"));
        rules.add(new KeywordRule(preset(PitchClass.D, Scale.MINOR, 75,
                EnumSet.of(Mood.OMINOUS, Mood.MYSTERIOUS),
                GmInstrument.BASSOON, GmInstrument.TREMOLO_STRINGS, GmInstrument.OBOE),
                "swamp", "bog", "marsh"));
        return rules;
    }
}
