package de.branotor.progressiondungeonrw.portal;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Fake portal walls: flat walls of portal blocks placed without physics in front of a dungeon
 * plate. Each wall remembers the blocks it replaced; removing it puts them back.
 * The walls live in portalwalls.yml, read at construction and written by save().
 */
public final class FakePortalWallService {

    /** One wall: its world and its blocks ("x,y,z" -> replaced block data). */
    static final class Wall {
        final String world;
        final Map<String, String> replaced = new LinkedHashMap<>();

        Wall(String world) {
            this.world = world;
        }

        /** To the nearest wall block, compared by coordinates, since the wall's world need not be loaded. */
        double distanceSquared(Location l) {
            double best = Double.MAX_VALUE;
            for (String k : replaced.keySet()) {
                String[] p = k.split(",");
                double dx = Integer.parseInt(p[0]) + 0.5 - l.getX(), dy = Integer.parseInt(p[1]) + 0.5 - l.getY(), dz = Integer.parseInt(p[2]) + 0.5 - l.getZ();
                best = Math.min(best, dx * dx + dy * dy + dz * dz);
            }
            return best;
        }
    }

    private final Main plugin;
    private final File file;
    private final List<Wall> walls = new ArrayList<>();

    public FakePortalWallService(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "portalwalls.yml");
        load();
    }

    /**
     * The wall stands distance blocks from the plate in dir, across that direction, centred on
     * it: width blocks wide and height blocks high from the plate's height up.
     */
    public void placeWall(Location plate, BlockFace dir, int width, int height, int distance) {
        World w = plate.getWorld();
        Wall wall = new Wall(w.getName());
        boolean alongX = dir == BlockFace.NORTH || dir == BlockFace.SOUTH;
        BlockData portal = Bukkit.createBlockData("minecraft:nether_portal[axis=" + (alongX ? "x" : "z") + "]");
        int cx = plate.getBlockX() + dir.getModX() * distance;
        int cz = plate.getBlockZ() + dir.getModZ() * distance;
        for (int i = 0; i < width; i++) {
            int off = i - (width - 1) / 2;
            for (int dy = 0; dy < height; dy++) {
                Block b = w.getBlockAt(cx + (alongX ? off : 0), plate.getBlockY() + dy, cz + (alongX ? 0 : off));
                // A block of an older wall keeps what that wall replaced, so removing both restores it.
                Wall under = wallAt(b);
                String key = b.getX() + "," + b.getY() + "," + b.getZ();
                wall.replaced.put(key, under != null ? under.replaced.get(key) : b.getBlockData().getAsString());
                b.setBlockData(portal, false);
            }
        }
        walls.add(wall);
        save();
    }

    /** The wall a block belongs to, or null. */
    Wall wallAt(Block b) {
        String key = b.getX() + "," + b.getY() + "," + b.getZ();
        for (Wall wall : walls) {
            if (wall.world.equals(b.getWorld().getName()) && wall.replaced.containsKey(key)) return wall;
        }
        return null;
    }

    /** Removes the wall in loc's world with the block nearest to loc. */
    public boolean removeNearestWall(Location loc) {
        Wall best = null;
        for (Wall wall : walls) {
            if (!wall.world.equals(loc.getWorld().getName())) continue;
            if (best == null || wall.distanceSquared(loc) < best.distanceSquared(loc)) best = wall;
        }
        if (best == null) return false;
        restore(best);
        walls.remove(best);
        save();
        return true;
    }

    public int removeAllWalls() {
        int n = walls.size();
        for (Iterator<Wall> it = walls.iterator(); it.hasNext(); ) {
            restore(it.next());
            it.remove();
        }
        save();
        return n;
    }

    private void restore(Wall wall) {
        World w = Bukkit.getWorld(wall.world);
        if (w == null) return;
        wall.replaced.forEach((k, data) -> {
            // A block another wall still holds stays a portal block.
            for (Wall o : walls) if (o != wall && o.world.equals(wall.world) && o.replaced.containsKey(k)) return;
            String[] p = k.split(",");
            BlockData d = Bukkit.createBlockData(data);
            w.getBlockAt(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])).setBlockData(d != null ? d : Material.AIR.createBlockData(), false);
        });
    }

    private void load() {
        walls.clear();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (Map<?, ?> m : cfg.getMapList("walls")) {
            Wall wall = new Wall(String.valueOf(m.get("world")));
            if (m.get("blocks") instanceof Map<?, ?> blocks) blocks.forEach((k, v) -> wall.replaced.put(String.valueOf(k), String.valueOf(v)));
            walls.add(wall);
        }
    }

    public void save() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Wall wall : walls) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("world", wall.world);
            m.put("blocks", new LinkedHashMap<>(wall.replaced));
            out.add(m);
        }
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("walls", out);
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Konnte portalwalls.yml nicht speichern: " + e.getMessage());
        }
    }
}
