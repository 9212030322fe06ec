/*
 * Reads help-tree JSON into a HelpTreeFile with one shared Jackson mapper and turns its topics
 * into a HelpTree. Id, duplicate and cycle validation happens in the HelpTree constructor. Each
 * load entry point (classpath resource, stream, reader, string) ends in toTree. Encoding goes the
 * other way, writing a file object or a tree's topics as a flat list in input order.
 */
package com.syvofen.gm.common.help;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** Loads and writes {@code help-tree.json}. */
public final class HelpTreeLoader {

    public static final String DEFAULT_RESOURCE = "help/help-tree.json";

    /**
     * Configured once at class load and reused by every load and encode call.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    private HelpTreeLoader() {}

    /** Load the bundled help tree from the classpath. */
    public static HelpTree loadDefault() throws IOException {
        return loadResource(DEFAULT_RESOURCE);
    }

    public static HelpTree loadResource(String resourcePath) throws IOException {
        // Resolved through the class loader, so the path is relative to the classpath root with no
        // leading slash. The stream is closed by try-with-resources even when parsing fails.
        try (InputStream in = HelpTreeLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                // A missing resource becomes an IOException instead of passing a null stream to
                // Jackson.
                throw new IOException("Help resource not found: " + resourcePath);
            }
            return load(in);
        }
    }

    public static HelpTree load(InputStream in) throws IOException {
        HelpTreeFile file = MAPPER.readValue(in, HelpTreeFile.class);
        return toTree(file);
    }

    public static HelpTree load(Reader reader) throws IOException {
        HelpTreeFile file = MAPPER.readValue(reader, HelpTreeFile.class);
        return toTree(file);
    }

    public static HelpTree loadString(String json) throws IOException {
        return load(new StringReader(json));
    }

    public static String encode(HelpTreeFile file) throws IOException {
        return MAPPER.writeValueAsString(file);
    }

    public static String encode(HelpTree tree) throws IOException {
        HelpTreeFile file = new HelpTreeFile();
        // Copied into a mutable list because allTopics returns an immutable snapshot.
        file.topics = new ArrayList<>(tree.allTopics());
        return MAPPER.writeValueAsString(file);
    }

    /** Shared mapper. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    private static HelpTree toTree(HelpTreeFile file) {
        // A JSON document that is the literal null, or that has a null topics array, gives an
        // empty tree.
        if (file == null || file.topics == null) {
            return new HelpTree(List.of());
        }
        return new HelpTree(file.topics);
    }

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        // Field access only; getters and setters are not auto-detected.
        m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // ANY includes non-public fields, so every field of HelpTreeFile and HelpTopic is mapped
        // whatever its access level.
        m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Ignore properties the model does not have.
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return m;
    }
}
