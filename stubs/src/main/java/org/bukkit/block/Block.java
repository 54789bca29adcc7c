// Stand-in for the Paper API (see README): a block position; its data lives in the world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

import standin.paper.Physics;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.getBlockData(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z).clone(); }
    public boolean isEmpty() { return getType().isAir(); }

    public void setType(Material type) { setType(type, true); }
    public void setType(Material type, boolean applyPhysics) { setBlockData(type.createBlockData(), applyPhysics); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data.clone());
        if (applyPhysics) Physics.update(this);
    }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** The face toward an adjacent block, or null. */
    public BlockFace getFace(Block block) {
        // With only the six axis faces and SELF in this stub's BlockFace, a diagonal neighbour
        // gives null here, whereas Paper's BlockFace also has diagonal faces that the same loop
        // would match.
        for (BlockFace f : BlockFace.values()) if (getRelative(f).equals(block)) return f;
        return null;
    }

    /** A snapshot; containers and signs get their own kind. */
    public BlockState getState() {
        Object tile = world.getTile(x, y, z);
        if (tile instanceof Inventory inv) return new Container(this, inv);
        if (tile instanceof SignSide[] sides) return new Sign(this, sides);
        return new BlockState(this);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
