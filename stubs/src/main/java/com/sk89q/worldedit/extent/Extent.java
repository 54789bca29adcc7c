// Stand-in for WorldEdit (see README): something blocks are read from and written to.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

public interface Extent {
    BlockState getBlock(BlockVector3 pos);

    /** Writes a block (with the block entity NBT it carries); false where it could not. */
    boolean setBlock(BlockVector3 pos, BlockState state);
}
