// Stand-in for the Paper API (see README): a chest or barrel; its inventory is the placed block's own.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container extends BlockState {
    private final Inventory inventory;

    public Container(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
