package de.branotor.progressiondungeonrw.instance;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owner UUID -> instance id (ids from 1), a generated flag per id and an exit per player, kept in
 * instances.yml in the data folder. Every change is written at once; reload() reads the file again.
 */
public final class DungeonInstanceRegistry {

    private final Main plugin;
    private final File file;
    private YamlConfiguration data;

    public DungeonInstanceRegistry(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "instances.yml");
        reload();
    }

    public void reload() {
        data = YamlConfiguration.loadConfiguration(file);
    }

    /** Null when the owner has no instance. */
    public Integer getId(UUID owner) {
        int id = data.getInt("owners." + owner, 0);
        return id > 0 ? id : null;
    }

    /** The owner's id, or the lowest id no other owner holds. */
    public int getOrCreateId(UUID owner) {
        Integer id = getId(owner);
        if (id != null) return id;
        int next = 1;
        while (isTaken(next)) next++;
        data.set("owners." + owner, next);
        save();
        return next;
    }

    private boolean isTaken(int id) {
        ConfigurationSection owners = data.getConfigurationSection("owners");
        if (owners == null) return false;
        for (String k : owners.getKeys(false)) {
            if (owners.getInt(k) == id) return true;
        }
        return false;
    }

    public int getInstanceCount() {
        ConfigurationSection owners = data.getConfigurationSection("owners");
        return owners == null ? 0 : owners.getKeys(false).size();
    }

    public boolean isGenerated(int id) {
        return data.getBoolean("generated." + id, false);
    }

    public void setGenerated(int id, boolean generated) {
        data.set("generated." + id, generated ? true : null);
        save();
    }

    /** Drops the id's owner and generated flag; exits stay. */
    public void removeInstance(int id) {
        ConfigurationSection owners = data.getConfigurationSection("owners");
        if (owners != null) {
            for (String k : owners.getKeys(false)) {
                if (owners.getInt(k) == id) owners.set(k, null);
            }
        }
        data.set("generated." + id, null);
        save();
    }

    /** Null when none is set; the world is null while it is not loaded. */
    public Location getExit(UUID player) {
        ConfigurationSection s = data.getConfigurationSection("exits." + player);
        if (s == null) return null;
        return new Location(Bukkit.getWorld(s.getString("world", "")), s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    public void setExit(UUID player, Location loc) {
        String base = "exits." + player;
        data.set(base + ".world", loc.getWorld().getName());
        data.set(base + ".x", loc.getX());
        data.set(base + ".y", loc.getY());
        data.set(base + ".z", loc.getZ());
        data.set(base + ".yaw", (double) loc.getYaw());
        data.set(base + ".pitch", (double) loc.getPitch());
        save();
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Konnte instances.yml nicht speichern: " + e.getMessage());
        }
    }
}
