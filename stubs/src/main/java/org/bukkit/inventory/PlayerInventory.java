// Stand-in for the Paper API (see README): 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * Slots 0-35 are storage, with the hotbar at 0-8 and the only slots addItem fills; 36-39 hold
 * armour and 40 the off hand. setHeldItemSlot takes any value, without the 0-8 check a server
 * makes.
 */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) {
        super(owner::getInventory, 41, "Player");
    }

    @Override
    protected int addableSlots() { return 36; }

    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { held = slot; }

    /** The held stack; an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    public ItemStack[] getStorageContents() { return range(0, 36); }
    public void setStorageContents(ItemStack[] items) { put(0, items); }
    public ItemStack[] getArmorContents() { return range(36, 4); }
    public void setArmorContents(ItemStack[] items) { put(36, items); }
    public ItemStack[] getExtraContents() { return range(40, 1); }
    public void setExtraContents(ItemStack[] items) { put(40, items); }

    private ItemStack[] range(int from, int n) {
        ItemStack[] out = new ItemStack[n];
        for (int i = 0; i < n; i++) out[i] = getItem(from + i);
        return out;
    }

    private void put(int from, ItemStack[] items) {
        for (int i = 0; i < items.length; i++) setItem(from + i, items[i]);
    }

    private static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR, 0) : s; }
}
