// Stand-in for the Paper API (see README): an item's name, lore, model data, enchantments, flags and data container.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds every field itself: clone copies the lore, enchantments, flags and data container, and
 * forMaterial picks the map or head subclass. equals also needs the same class and a matching
 * extrasEqual. Paper's ItemMeta is an interface. Here addEnchant ignores ignoreLevelRestriction
 * and stores any level, where Paper refuses a level outside the enchantment's range unless told to
 * ignore it.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    /** The kind of meta a material's items carry. */
    public static ItemMeta forMaterial(Material m) {
        if (m == Material.FILLED_MAP) return new MapMeta();
        if (m == Material.PLAYER_HEAD) return new SkullMeta();
        return new ItemMeta();
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { customModelData = data; }

    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(ench, level), level);
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.customModelData, customModelData) && m.enchants.equals(enchants) && m.flags.equals(flags)
                && m.unbreakable == unbreakable && m.pdc.equals(pdc) && extrasEqual(m);
    }

    /** Compares what a subclass adds. */
    protected boolean extrasEqual(ItemMeta other) { return true; }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData); }
}
