package com.syvofen.gm.client;

import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * File store for named recipe templates: a plain directory of {@code <name>.json}
 * files holding instex {@link Recipe} JSON. {@link #save} writes the caller's
 * {@code Recipe} object's own {@code toJson()}, loads read it back through
 * {@code Recipe.fromJson}.
 *
 * GL-free so the plumbing is unit-testable without a window.
 *
 * Default directory: {@code ~/.graphicalmud/instex-templates/}.
 */
public class RecipeTemplateStore {

    static final String EXT = ".json";

    private final Path dir;

    public RecipeTemplateStore() {
        this(defaultDir());
    }

    public RecipeTemplateStore(Path dir) {
        this.dir = dir;
    }

    /** The default store location: {@code ~/.graphicalmud/instex-templates/}. */
    static Path defaultDir() {
        // The path is resolved from user.home each time it is called. It is only a location, and
        // nothing is created here.
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "instex-templates");
    }

    /** The store directory. */
    public Path dir() {
        return dir;
    }

    /**
     * Filesystem-safe storage name, as {@link SurfaceRecipe#sanitizeTemplateId} makes it.
     * An empty result means the name cannot be stored.
     */
    public static String sanitize(String name) {
        return SurfaceRecipe.sanitizeTemplateId(name);
    }

    /** Template names in the store, sorted alphabetically, extension stripped. */
    public List<String> names() {
        // A missing store directory lists as empty. The directory is created only by saveJson.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            List<String> names = new ArrayList<>();
            // A file named just ".json" strips to an empty name and is dropped. Names are sorted
            // by String order, so the order is case-sensitive.
            entries.map(Path::getFileName)
                    .filter(Objects::nonNull)
                    .map(Path::toString)
                    .filter(f -> f.endsWith(EXT))
                    .map(f -> f.substring(0, f.length() - EXT.length()))
                    .filter(n -> !n.isEmpty())
                    .sorted()
                    .forEach(names::add);
            return names;
        } catch (IOException e) {
            // A listing failure is reported the same way as an empty store.
            return List.of();
        }
    }

    /** Whether a template with this name exists in the store (by sanitized name). */
    public boolean has(String name) {
        String id = sanitize(name);
        // A name that sanitizes to empty never matches, even if a bare ".json" file exists.
        return !id.isEmpty() && Files.isRegularFile(fileFor(id));
    }

    /** File path for a (sanitized) template name. */
    public Path fileFor(String name) {
        // This method sanitizes its argument itself, so raw names may be passed. It does not
        // reject an empty result; that check is left to callers.
        return dir.resolve(sanitize(name) + EXT);
    }

    /**
     * Load a stored template, or null when missing or the JSON does not parse as a
     * recipe. Corrupt files return null too; this never throws.
     */
    public Recipe load(String name) {
        String json = loadJson(name);
        if (json == null) {
            return null;
        }
        try {
            return Recipe.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Raw JSON contents of a stored template, exactly as saved (no parsing), or
     * null when the name is blank, the file is missing or cannot be read.
     */
    public String loadJson(String name) {
        String id = sanitize(name);
        if (id.isEmpty()) {
            return null;
        }
        Path file = fileFor(id);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Save the recipe's {@code toJson()} under a name, returning the written file.
     * Writes to {@code <sanitized>.json} in the store directory, overwriting silently.
     * Throws {@link UncheckedIOException} on filesystem failure,
     * {@link IllegalArgumentException} on a blank name.
     */
    public Path save(String name, Recipe recipe) {
        return saveJson(name, recipe.toJson());
    }

    /**
     * Save recipe JSON verbatim, returning the written file; same sanitized-name and
     * overwrite rules as {@link #save}.
     */
    public Path saveJson(String name, String json) {
        String id = sanitize(name);
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Blank template name");
        }
        try {
            // The first save creates the store directory. If it already exists, this does nothing.
            Files.createDirectories(dir);
            Path file = fileFor(id);
            // With no open options given, an existing file is truncated and replaced.
            Files.writeString(file, json);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save template " + id, e);
        }
    }
}
