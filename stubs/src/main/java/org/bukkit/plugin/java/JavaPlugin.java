// Stand-in for the Paper API (see README): the base of a plug-in's main class; the host sets it up before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader resources;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the host once, right after it creates the main class. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Called by the host to enable or disable the plug-in. */
    public final void setEnabled(boolean enable) {
        // Bukkit marks the plug-in disabled before it calls onDisable, but here isEnabled stays
        // true until onDisable returns, so tasks scheduled during onDisable are still accepted.
        if (enable == enabled) return;
        if (enable) {
            enabled = true;
            onEnable();
        } else {
            try { onDisable(); } finally { enabled = false; }
        }
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }

    /**
     * Bukkit lower-cases the name and also tries the label prefixed with the plug-in's name; this
     * stub looks the name up once, as given.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginManager().getCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** A file of the plug-in's own jar, or null. */
    public InputStream getResource(String name) {
        URL url = resources.findResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String name, boolean replace) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            File out = new File(dataFolder, name);
            // Bukkit logs a warning that the file already exists in this case; this stub returns
            // silently.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + name, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's copy as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
