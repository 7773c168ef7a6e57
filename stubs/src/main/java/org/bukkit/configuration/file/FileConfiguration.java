// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration extends ConfigurationSection {
    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static FileConfiguration empty() { return new FileConfiguration(Map.of()); }

    /** Reads the file; a missing file gives an empty configuration. */
    public static FileConfiguration load(Path file) {
        if (!Files.exists(file)) return empty();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            // A root that is not a map gives an empty configuration here, whereas Bukkit's YAML
            // loader rejects it as invalid.
            return new FileConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read " + file, exception);
        }
    }
}
