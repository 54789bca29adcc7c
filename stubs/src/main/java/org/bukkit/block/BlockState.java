// Stand-in for the Paper API (see README): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    protected final Block block;
    private BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    public boolean update() { return update(false, true); }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        if (!block.getBlockData().equals(data)) block.setBlockData(data, applyPhysics);
        return true;
    }
}
