// Stand-in for the Paper API (see README).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) { this.view = view; this.oldCursor = oldCursor; this.rawSlots = rawSlots; }

    public InventoryView getView() { return view; }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
