package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses a v2 area document into the in-memory {@link Area} graph — facade for
 * the per-section {@code …V2Reader} classes.
 *
 * <p>The inverse of {@link AreaV2Writer}. {@code schemaVersion} is set to 2.
 */
public final class AreaV2Reader {

    private AreaV2Reader() {
    }

    /**
     * Absent optional fields keep the Area defaults. Only a missing, null, non-string or blank
     * "name" fails, with an IllegalArgumentException naming the source.
     */
    public static Area read(JsonNode root, String source) {
        Area area = new Area();
        area.schemaVersion = 2; // this doc is v2 by construction

        area.name = requireText(root, "name", source);

        area.slug = optionalText(root, "slug");
        area.kind = optionalText(root, "kind");
        List<String> keywords = readStringList(root.path("keywords"));
        if (keywords != null) area.keywords = keywords;
        // A value that cannot be read as an int falls back to 4, the same default the writer
        // leaves out.
        if (root.hasNonNull("scale")) area.scale = root.path("scale").asInt(4);
        area.resetMsg = optionalText(root, "resetMsg");
        area.artStyle = optionalText(root, "artStyle");
        area.skyboxAssetId = optionalText(root, "skyboxAssetId");
        if (root.hasNonNull("skyRotationDeg")) area.skyRotationDeg = (float) root.path("skyRotationDeg").asDouble();
        if (root.hasNonNull("skyYShift")) area.skyYShift = (float) root.path("skyYShift").asDouble();

        Map<String, String> defaultAssets = readStringMap(root.path("defaultAssets"));
        if (defaultAssets != null) area.defaultAssets = defaultAssets;
        Map<String, SurfaceRecipe> surfaceGroups = readSurfaceGroups(root.path("surfaceGroups"));
        if (surfaceGroups != null) area.surfaceGroups = surfaceGroups;

        // path() gives a missing-node placeholder for an absent key, never null, so each section
        // reader gets a node either way.
        RoomV2Reader.read(root.path("rooms"), area);
        MobV2Reader.read(root.path("mobs"), area);
        ItemV2Reader.read(root.path("items"), area);
        ShopV2Reader.readShops(root.path("shops"), area);
        ShopV2Reader.readRepairShops(root.path("repairShops"), area);

        return AreaSchema.stampIdentity(area);
    }

    // ---------- primitives + cross-section shared helpers ----------

    private static String requireText(JsonNode root, String field, String source) {
        JsonNode n = root.get(field);
        // A blank name is rejected just like an absent or non-string one.
        if (n == null || !n.isTextual() || n.asText().isBlank()) {
            throw new IllegalArgumentException(
                    "v2 area document " + source + " is missing required field \"" + field + "\"");
        }
        return n.asText();
    }

    private static String optionalText(JsonNode root, String field) {
        JsonNode n = root.get(field);
        // A number, boolean or object here reads as null; it is not coerced to text.
        return n == null || !n.isTextual() ? null : n.asText();
    }

    /** A list of strings, or {@code null} if the node is absent/not an array. */
    private static List<String> readStringList(JsonNode node) {
        if (node == null || !node.isArray()) return null;
        List<String> out = new ArrayList<>();
        // Elements are coerced with asText, so numbers become their digits and nested objects or
        // arrays become empty strings.
        for (JsonNode e : node) out.add(e.asText());
        return out;
    }

    /** A {@code Map<String,String>}, or {@code null} if absent/not an object. */
    private static Map<String, String> readStringMap(JsonNode node) {
        if (node == null || !node.isObject()) return null;
        // Jackson's convertValue throws IllegalArgumentException if the object cannot be
        // converted.
        return ProtocolJson.mapper().convertValue(node, new TypeReference<Map<String, String>>() {});
    }

    /** The v2 {@code surfaceGroups} object → {@code Map<String, SurfaceRecipe>}. */
    private static Map<String, SurfaceRecipe> readSurfaceGroups(JsonNode node) {
        if (node == null || !node.isObject()) return null;
        return ProtocolJson.mapper().convertValue(node, new TypeReference<Map<String, SurfaceRecipe>>() {});
    }
}
