// Stand-in for the Paper API (see README).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face) {
        super(player);
        this.action = action; this.item = item; this.clicked = clicked; this.face = face;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    /** The hand of a click; null for stepping on something. */
    public EquipmentSlot getHand() { return action == Action.PHYSICAL ? null : EquipmentSlot.HAND; }
    /**
     * A plain flag here, while Bukkit reads cancellation from the interacted-block result and sets
     * both block and item results.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
