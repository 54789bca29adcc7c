// Stand-in for the Paper API (see README): a configuration with a defaults section that can be saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;
    private final Options options = new Options();

    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) { copyDefaults = value; return this; }
        public boolean copyDefaults() { return copyDefaults; }
    }

    @Override
    protected ConfigurationSection defaultsRoot() { return defaults; }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public Options options() { return options; }

    public abstract String saveToString();

    /** Writes the values, and with copyDefaults also every default that is not set. */
    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            for (Map.Entry<String, Object> e : defaults.getValues(true).entrySet()) {
                if (!(e.getValue() instanceof ConfigurationSection) && !isSet(e.getKey())) set(e.getKey(), e.getValue());
            }
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
