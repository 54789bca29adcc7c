// Stand-in for the Paper API (see README).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    void setItemStack(ItemStack stack);
    ItemStack getItemStack();
}
