// Stand-in for WorldEdit (see README): a clipboard backed by an array over its region's bounding box.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

public class BlockArrayClipboard implements Clipboard {
    private final Region region;
    private final BlockVector3 min;
    private final int sx, sy, sz;
    private final BlockState[] blocks;
    private BlockVector3 origin;

    public BlockArrayClipboard(Region region) {
        this.region = region;
        this.min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        sx = max.x() - min.x() + 1;
        sy = max.y() - min.y() + 1;
        sz = max.z() - min.z() + 1;
        blocks = new BlockState[Math.multiplyExact(Math.multiplyExact(sx, sy), sz)];
        origin = min;
    }

    @Override public Region getRegion() { return region; }
    @Override public BlockVector3 getOrigin() { return origin; }
    @Override public void setOrigin(BlockVector3 origin) { this.origin = origin; }

    /**
     * Only the bounding box is checked, unlike WorldEdit, which asks the region itself; a
     * non-cuboid region would here also store positions outside it.
     */
    private int index(BlockVector3 p) {
        int x = p.x() - min.x(), y = p.y() - min.y(), z = p.z() - min.z();
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return -1;
        return (y * sz + z) * sx + x;
    }

    /** Air outside the region and where nothing was set. */
    @Override
    public BlockState getBlock(BlockVector3 pos) {
        int i = index(pos);
        return i < 0 || blocks[i] == null ? BlockTypes.AIR.getDefaultState() : blocks[i];
    }

    @Override
    public boolean setBlock(BlockVector3 pos, BlockState state) {
        int i = index(pos);
        if (i < 0) return false;
        blocks[i] = state;
        return true;
    }
}
