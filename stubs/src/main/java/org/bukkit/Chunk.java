// Stand-in for the Paper API (see README): 16 x 16 columns of blocks, stored in sections of 16 high.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

public class Chunk {
    private static final BlockData AIR = Material.AIR.createBlockData();

    private final World world;
    private final int x, z;
    private final BlockData[][] sections = new BlockData[(World.MAX_HEIGHT - World.MIN_HEIGHT) >> 4][];
    private final Map<Integer, Object> tiles = new HashMap<>();

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    synchronized BlockData get(int lx, int y, int lz) {
        BlockData[] s = sections[(y - World.MIN_HEIGHT) >> 4];
        BlockData d = s == null ? null : s[index(lx, y, lz)];
        return d == null ? AIR : d;
    }

    synchronized void set(int lx, int y, int lz, BlockData data) {
        int si = (y - World.MIN_HEIGHT) >> 4;
        if (sections[si] == null) sections[si] = new BlockData[4096];
        BlockData old = sections[si][index(lx, y, lz)];
        sections[si][index(lx, y, lz)] = data.getMaterial().isAir() ? null : data;
        if (old == null || old.getMaterial() != data.getMaterial()) {
            int key = key(lx, y, lz);
            tiles.remove(key);
            Material m = data.getMaterial();
            // Only chests, trapped chests and barrels get an inventory here, while a real server
            // also gives furnaces, hoppers, shulker boxes and other containers theirs.
            if (m == Material.CHEST || m == Material.BARREL || m == Material.TRAPPED_CHEST) {
                tiles.put(key, new Inventory(null, 27, m == Material.BARREL ? "Barrel" : "Chest"));
            } else if (m.name().endsWith("_SIGN")) {
                tiles.put(key, new SignSide[] {new SignSide(), new SignSide()});
            }
        }
    }

    synchronized Object getTile(int lx, int y, int lz) { return tiles.get(key(lx, y, lz)); }

    private static int index(int lx, int y, int lz) { return ((y & 15) << 8) | (lz << 4) | lx; }

    private static int key(int lx, int y, int lz) { return ((y - World.MIN_HEIGHT) << 8) | (lz << 4) | lx; }
}
