/*
 * Builds a v2 area JSON tree from an Area. Top-level fields are copied into a fresh ObjectNode,
 * mostly skipping null or empty values. An id is then taken from the slug, or generated from the
 * name, and passed in lower and upper case with a prefix list to the room, mob and item section
 * writers. Only non-empty sections are attached, so the result omits keys that would hold nothing.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Emits an in-memory {@link Area} as a v2 area document: the top-level fields
 * are written here, and rooms, mobs and items come from their per-section
 * classes ({@link RoomV2Writer}, {@link MobV2Writer}, {@link ItemV2Writer}).
 *
 * <p>Round-trip counterpart of {@link AreaV2Reader}.
 */
public final class AreaV2Writer {

    private AreaV2Writer() {
    }

    public static ObjectNode write(Area area) {
        ObjectNode root = ProtocolJson.mapper().createObjectNode();
        // The version is always written as 2, whatever area.schemaVersion holds.
        root.put("schemaVersion", 2);
        root.put("name", area.name);
        if (area.slug != null && !area.slug.isEmpty()) root.put("slug", area.slug);
        if (area.kind != null && !area.kind.isEmpty()) root.put("kind", area.kind);
        if (area.keywords != null && !area.keywords.isEmpty()) {
            ArrayNode k = root.putArray("keywords");
            for (String s : area.keywords) k.add(s);
        }
        // A scale of 4 is left out of the document; any other value, including 0, is written.
        if (area.scale != 4) root.put("scale", area.scale);
        if (area.resetMsg != null && !area.resetMsg.isEmpty()) root.put("resetMsg", area.resetMsg);
        if (area.artStyle != null && !area.artStyle.isEmpty()) root.put("artStyle", area.artStyle);
        // Unlike the text fields above, these three are skipped only on null, so an empty skybox
        // id is still written.
        if (area.skyboxAssetId != null) root.put("skyboxAssetId", area.skyboxAssetId);
        if (area.skyRotationDeg != null) root.put("skyRotationDeg", area.skyRotationDeg);
        if (area.skyYShift != null) root.put("skyYShift", area.skyYShift);
        if (area.defaultAssets != null && !area.defaultAssets.isEmpty()) {
            ObjectNode da = root.putObject("defaultAssets");
            for (Map.Entry<String, String> e : area.defaultAssets.entrySet()) {
                da.put(e.getKey(), e.getValue());
            }
        }
        if (area.surfaceGroups != null && !area.surfaceGroups.isEmpty()) {
            ObjectNode sg = root.putObject("surfaceGroups");
            for (Map.Entry<String, SurfaceRecipe> e : area.surfaceGroups.entrySet()) {
                // Each recipe becomes a JSON tree through the shared mapper, the same mapper
                // AreaV2Reader uses to convert it back.
                sg.set(e.getKey(), ProtocolJson.mapper().valueToTree(e.getValue()));
            }
        }

        // The slug wins when set, otherwise an id is generated from the name; slug "dark-forest"
        // gives "dark-forest" here and "DARK-FOREST" below, upper-cased under Locale.ROOT so the
        // default locale cannot change the letters.
        var areaIdLower = area.slug != null && !area.slug.isEmpty()
                ? area.slug
                : Slugs.generate(area.name);
        var areaIdUpper = areaIdLower.toUpperCase(Locale.ROOT);

        // Id prefixes handed to the section writers: the slug first, then the
        // legacy area.id when it differs.
        var roomIdPrefixes = roomIdPrefixesFor(area, areaIdLower);

        // Rooms and mobs receive the same prefix list, while items get only the upper-case id.
        if (area.rooms != null && !area.rooms.isEmpty()) {
            root.set("rooms", RoomV2Writer.writeAll(area, roomIdPrefixes, areaIdUpper));
        }
        if (area.npcTemplates != null && !area.npcTemplates.isEmpty()) {
            root.set("mobs", MobV2Writer.writeAll(area, roomIdPrefixes, areaIdUpper));
        }
        if (area.objectTemplates != null && !area.objectTemplates.isEmpty()) {
            root.set("items", ItemV2Writer.writeAll(area, areaIdUpper));
        }

        return root;
    }

    // ---------- identity and id-prefix helpers ----------

    /** All area id prefixes, ordered slug-first then legacy id. */
    private static List<String> roomIdPrefixesFor(Area area, String areaIdLower) {
        // The derived id always comes first, so the list is never empty.
        List<String> prefixes = new ArrayList<>();
        prefixes.add(areaIdLower);
        if (area.id != null && !area.id.isEmpty()) {
            // The comparison ignores case: id "Dark-Forest" against slug "dark-forest" adds
            // nothing, while id "DF" yields ["dark-forest", "df"].
            var legacyAreaId = area.id.toLowerCase(Locale.ROOT);
            if (!legacyAreaId.equals(areaIdLower)) prefixes.add(legacyAreaId);
        }
        return prefixes;
    }
}
