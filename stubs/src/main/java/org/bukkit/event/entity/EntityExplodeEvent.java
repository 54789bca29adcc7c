// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityExplodeEvent extends CancellableEvent {
    private final Entity entity;
    private final List<Block> blocks;
    private float yield;

    public EntityExplodeEvent(Entity entity, List<Block> blocks, float yield) { this.entity = entity; this.blocks = blocks; this.yield = yield; }

    public Entity getEntity() { return entity; }
    public List<Block> blockList() { return blocks; }
    /**
     * No getYield here; a set yield cannot be read back.
     */
    public void setYield(float yield) { this.yield = yield; }
}
