package com.syvofen.gm.common.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * The one JSON mapper of the wire protocol. Unknown properties are ignored on read, because wire
 * classes write derived getters (such as {@code isTemplate()}) that have no field to read back.
 */
public final class ProtocolJson {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ProtocolJson() {}

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** The JSON text of {@code message}. */
    public static String encode(Object message) {
        try {
            return MAPPER.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads {@code json} as a {@code type}; bad JSON raises an unchecked exception. */
    public static <T> T decode(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The message's {@code type} field, or null when {@code json} is not a JSON object with one. */
    public static String typeOf(String json) {
        try {
            JsonNode type = MAPPER.readTree(json).get("type");
            return type == null || type.isNull() ? null : type.asText();
        } catch (JsonProcessingException | RuntimeException e) {
            return null;
        }
    }
}
