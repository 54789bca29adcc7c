// Stand-in for WorldEdit (see README): edits a world; blocks are written at once, so close() has nothing left to flush.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

public class EditSession implements Extent, AutoCloseable {
    private final World world;

    EditSession(World world) { this.world = world; }

    @Override
    public BlockState getBlock(BlockVector3 pos) { return world.getBlock(pos); }

    @Override
    public boolean setBlock(BlockVector3 pos, BlockState state) { return world.setBlock(pos, state); }

    @Override
    public void close() {}
}
