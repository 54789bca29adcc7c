// Stand-in for WorldEdit (see README): a kind of block, e.g. "minecraft:white_wool"; one instance per id.
package com.sk89q.worldedit.world.block;

import java.util.Map;

public final class BlockType {
    private final String id;
    private final BlockState defaultState;

    BlockType(String id) {
        this.id = id;
        this.defaultState = new BlockState(this, Map.of(), null);
    }

    public String getId() { return id; }

    /** The state without properties. */
    public BlockState getDefaultState() { return defaultState; }

    @Override
    public String toString() { return id; }
}
