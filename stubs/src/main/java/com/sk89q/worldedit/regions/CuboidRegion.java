// Stand-in for WorldEdit (see README): the box between two corners, both included.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class CuboidRegion implements Region {
    private final BlockVector3 min, max;

    public CuboidRegion(BlockVector3 pos1, BlockVector3 pos2) {
        min = BlockVector3.at(Math.min(pos1.x(), pos2.x()), Math.min(pos1.y(), pos2.y()), Math.min(pos1.z(), pos2.z()));
        max = BlockVector3.at(Math.max(pos1.x(), pos2.x()), Math.max(pos1.y(), pos2.y()), Math.max(pos1.z(), pos2.z()));
    }

    @Override public BlockVector3 getMinimumPoint() { return min; }
    @Override public BlockVector3 getMaximumPoint() { return max; }
}
