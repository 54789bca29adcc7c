// Stand-in for the Paper API (see README).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final BlockState replaced;
    private final Block against;
    private final ItemStack itemInHand;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack itemInHand, Player player) {
        this.placed = placed; this.replaced = replaced; this.against = against; this.itemInHand = itemInHand; this.player = player;
    }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public BlockState getBlockReplacedState() { return replaced; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
}
