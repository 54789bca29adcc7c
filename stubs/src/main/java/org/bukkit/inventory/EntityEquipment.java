// Stand-in for the Paper API (see README): what a mob wears and holds, with drop chances.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Six slots, indexed by the int constants, each with a drop chance that starts at 0.085; setters
 * keep a copy and store an empty stack as null, which get returns as air. Paper's EntityEquipment
 * is an interface; this class also has no getters for chest, legs or feet.
 */
public class EntityEquipment {
    public static final int HAND = 0, OFF_HAND = 1, HEAD = 2, CHEST = 3, LEGS = 4, FEET = 5;

    private final ItemStack[] items = new ItemStack[6];
    private final float[] dropChances = {0.085f, 0.085f, 0.085f, 0.085f, 0.085f, 0.085f};

    public ItemStack get(int slot) { return items[slot] == null ? new ItemStack(Material.AIR, 0) : items[slot]; }
    public float getDropChance(int slot) { return dropChances[slot]; }

    private void set(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item.clone(); }

    public ItemStack getItemInMainHand() { return get(HAND); }
    public void setItemInMainHand(ItemStack item) { set(HAND, item); }
    public ItemStack getItemInOffHand() { return get(OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { set(OFF_HAND, item); }
    public ItemStack getHelmet() { return get(HEAD); }
    public void setHelmet(ItemStack item) { set(HEAD, item); }
    public void setChestplate(ItemStack item) { set(CHEST, item); }
    public void setLeggings(ItemStack item) { set(LEGS, item); }
    public void setBoots(ItemStack item) { set(FEET, item); }

    public void setItemInMainHandDropChance(float c) { dropChances[HAND] = c; }
    public void setItemInOffHandDropChance(float c) { dropChances[OFF_HAND] = c; }
    public void setHelmetDropChance(float c) { dropChances[HEAD] = c; }
    public void setChestplateDropChance(float c) { dropChances[CHEST] = c; }
    public void setLeggingsDropChance(float c) { dropChances[LEGS] = c; }
    public void setBootsDropChance(float c) { dropChances[FEET] = c; }
}
