package de.branotor.progressiondungeonrw.instance;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The registered dungeon plates as "world;x;y;z" in plates.yml. Every change is written at once;
 * reload() reads the file again.
 */
public final class DungeonPlateStore {

    private final Main plugin;
    private final File file;
    private final Set<String> plates = new LinkedHashSet<>();

    public DungeonPlateStore(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "plates.yml");
        reload();
    }

    public void reload() {
        plates.clear();
        plates.addAll(YamlConfiguration.loadConfiguration(file).getStringList("plates"));
    }

    public int size() {
        return plates.size();
    }

    public boolean isDungeonPlate(Block b) {
        return b != null && plates.contains(key(b));
    }

    public void add(Block b) {
        if (plates.add(key(b))) save();
    }

    public void remove(Block b) {
        if (plates.remove(key(b))) save();
    }

    /** Drops every plate of a world, e.g. when its dungeon world is deleted. */
    public void removeWorld(String worldName) {
        if (plates.removeIf(k -> k.startsWith(worldName + ";"))) save();
    }

    private static String key(Block b) {
        return b.getWorld().getName() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
    }

    private void save() {
        YamlConfiguration out = new YamlConfiguration();
        out.set("plates", new ArrayList<>(plates));
        try {
            out.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Konnte plates.yml nicht speichern: " + e.getMessage());
        }
    }
}
