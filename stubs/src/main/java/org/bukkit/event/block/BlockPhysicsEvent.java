// Stand-in for the Paper API (see README).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockPhysicsEvent extends CancellableEvent {
    private final Block block;

    public BlockPhysicsEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
