// Stand-in for the Paper API (see README): slots of items; setItem stores a copy and getItem returns the stored stack.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {
    private final InventoryHolder holder;
    protected final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    public List<HumanEntity> getViewers() { return viewers; }

    /** The stack in a slot, or null when it is empty. */
    public ItemStack getItem(int i) {
        ItemStack s = slots[i];
        return s == null || s.isEmpty() ? null : s;
    }

    public void setItem(int i, ItemStack item) { slots[i] = item == null || item.isEmpty() ? null : item.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void clear() { java.util.Arrays.fill(slots, null); }

    /** The slots addItem fills, in order. */
    protected int addableSlots() { return slots.length; }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null || item.isEmpty()) continue;
            int rest = item.getAmount();
            int max = item.getMaxStackSize();
            for (int i = 0; i < addableSlots() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int put = Math.min(rest, max - s.getAmount());
                    s.setAmount(s.getAmount() + put);
                    rest -= put;
                }
            }
            for (int i = 0; i < addableSlots() && rest > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack c = item.clone();
                    c.setAmount(Math.min(rest, max));
                    slots[i] = c;
                    rest -= c.getAmount();
                }
            }
            if (rest > 0) {
                ItemStack c = item.clone();
                c.setAmount(rest);
                left.put(n, c);
            }
        }
        return left;
    }

    /** How many items of this material the inventory holds. */
    public int count(org.bukkit.Material m) {
        int n = 0;
        for (ItemStack s : getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }
}
