// Stand-in for the Paper API (see README).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.CancellableEvent;

public class BlockPhysicsEvent extends CancellableEvent {
    private final Block block;
    private final BlockData changed;

    public BlockPhysicsEvent(Block block, BlockData changed) { this.block = block; this.changed = changed; }

    public Block getBlock() { return block; }
    public BlockData getChangedBlockData() { return changed; }
}
