// Stand-in for the Bukkit server API: YAML files, parsed and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    /**
     * A malformed document throws SnakeYAML's exception from here in this stub, unlike Bukkit,
     * which logs it and returns the configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Object root = new Yaml().load(reader);
        if (root instanceof Map) config.load((Map<?, ?>) root);
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return map.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }
}
