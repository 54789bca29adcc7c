// Stand-in for the Paper API (see README): a configuration read from and written as YAML with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing or broken, as a server does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        // Malformed YAML throws snakeyaml's exception here; Bukkit logs it and returns an empty
        // configuration.
        Object data = new Yaml().load(reader);
        if (data instanceof Map<?, ?> m) m.forEach((k, v) -> c.set(String.valueOf(k), v));
        return c;
    }

    public void loadFromString(String yaml) {
        map.clear();
        Object data = new Yaml().load(yaml);
        // A non-map top level leaves it empty here; Bukkit throws instead.
        if (data instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        Map<String, Object> data = toMaps();
        return data.isEmpty() ? "" : new Yaml(o).dump(data);
    }
}
