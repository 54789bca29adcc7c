// Stand-in for the Paper API (see README).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
