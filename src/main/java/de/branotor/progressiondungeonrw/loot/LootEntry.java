/*
 * Describes one loot line and builds its ItemStack. The constructor normalizes the raw config
 * values: blank text becomes null, amounts, weight and chance are clamped, and collections are
 * copied. create picks an amount and makes the base item from spec, or else from material.
 * applyMeta then sets model data, name, lore, enchants and flags, and applyPdc writes persistent
 * data tags. LootTable reads weight when picking, and LootConfigService uses rollChance and slot
 * when filling.
 */
package de.branotor.progressiondungeonrw.loot;

import de.branotor.progressiondungeonrw.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class LootEntry {

    /**
     * Holds the raw key and value from the pdc map; the value's Java type decides how applyPdc
     * stores it.
     */
    public record PdcTag(String key, Object value) {}

    private final String spec;
    private final String material;
    private final int minAmount;
    private final int maxAmount;
    private final int weight;
    private final double chance;
    /**
     * Kept unclamped; a negative value asks LootConfigService for a random free slot.
     */
    private final int slot;

    private final Integer customModelData;
    private final String name;
    private final List<String> lore;
    private final Map<String, Integer> enchants;
    private final boolean hideFlags;
    private final List<PdcTag> pdcTags;

    public LootEntry(
            String spec,
            String material,
            int minAmount,
            int maxAmount,
            int weight,
            double chance,
            int slot,
            Integer customModelData,
            String name,
            List<String> lore,
            Map<String, Integer> enchants,
            boolean hideFlags,
            List<PdcTag> pdcTags
    ) {
        this.spec = blankToNull(spec);
        this.material = blankToNull(material);

        // Amounts are forced to at least 1, and max to at least min, so min 0 with max -2 becomes
        // 1 to 1; a weight below 1 becomes 1, and chance is clamped to the range 0 to 1.
        this.minAmount = Math.max(1, minAmount);
        this.maxAmount = Math.max(this.minAmount, maxAmount);
        this.weight = Math.max(1, weight);
        this.chance = Math.max(0.0, Math.min(1.0, chance));
        this.slot = slot;

        this.customModelData = customModelData;
        this.name = blankToNull(name);
        // Copied into unmodifiable collections, so later changes to the parsed lists do not reach
        // the entry.
        this.lore = lore == null ? List.of() : List.copyOf(lore);
        this.enchants = enchants == null ? Map.of() : Map.copyOf(enchants);
        this.hideFlags = hideFlags;
        this.pdcTags = pdcTags == null ? List.of() : List.copyOf(pdcTags);
    }

    public int weight() {
        return weight;
    }

    public int slot() {
        return slot;
    }

    /**
     * A chance of 1 always hits and a chance of 0 never does, and neither uses a random number;
     * otherwise 0.25, for example, hits when nextDouble is at most 0.25.
     */
    public boolean rollChance(Random rnd) {
        if (chance >= 1.0) return true;
        if (chance <= 0.0) return false;
        return rnd.nextDouble() <= chance;
    }

    public ItemStack create(Main plugin, Random rnd) {
        // Uniform over min to max inclusive: min 2 and max 5 give 2 + nextInt(4), so a result from
        // 2 to 5.
        int amount = minAmount == maxAmount ? minAmount : (minAmount + rnd.nextInt((maxAmount - minAmount) + 1));

        // First: spec (explicit vanilla or ProgressionAPI / custom namespaced items)
        if (spec != null) {
            ItemStack item = createFromSpec(plugin, spec, amount);
            if (item != null) {
                applyMeta(item);
                applyPdc(item);
                return item;
            }
            // A spec that cannot be resolved yields no item; material is not tried as a fallback.
            plugin.getLogger().warning("loot.yml: unknown spec: " + spec);
            return null;
        }

        // Fallback: plain vanilla material
        if (material == null) {
            // With neither spec nor material set, the entry produces nothing, and fillInventory
            // skips that roll.
            return null;
        }
        Material mat = parseMaterial(material);
        if (mat == null) {
            plugin.getLogger().warning("loot.yml: unknown material: " + material);
            return null;
        }
        ItemStack item = new ItemStack(mat, amount);
        applyMeta(item);
        applyPdc(item);
        return item;
    }

    /**
     * Prefixes are matched case-insensitively, so "Minecraft:diamond" resolves to DIAMOND; any
     * other text, including ids without a colon, goes to ProgressionApiItemBridge.tryCreate as the
     * trimmed spec.
     */
    private static ItemStack createFromSpec(Main plugin, String spec, int amount) {
        String s = spec.trim();
        if (s.isEmpty()) return null;

        String lower = s.toLowerCase(Locale.ROOT);

        // Explicit vanilla
        if (lower.startsWith("minecraft:")) {
            Material mat = parseMaterial(s.substring("minecraft:".length()));
            return mat == null ? null : new ItemStack(mat, amount);
        }
        if (lower.startsWith("vanilla:")) {
            Material mat = parseMaterial(s.substring("vanilla:".length()));
            return mat == null ? null : new ItemStack(mat, amount);
        }

        // Otherwise: treat as namespaced id
        return ProgressionApiItemBridge.tryCreate(plugin, s, amount);
    }

    /**
     * Tries the exact enum name first, so "iron_ingot" is read as IRON_INGOT, then falls back to
     * Bukkit's looser matchMaterial; returns null if both fail.
     */
    private static Material parseMaterial(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;

        // Support plain MATERIAL name
        Material m = Material.getMaterial(t.toUpperCase(Locale.ROOT));
        if (m != null) return m;

        return Material.matchMaterial(t);
    }

    /**
     * Works on the meta copy and writes it back with setItemMeta at the end; without that call
     * none of these changes reach the item. Name and lore accept & color codes.
     */
    private void applyMeta(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        if (customModelData != null) {
            try {
                meta.setCustomModelData(customModelData);
            } catch (Throwable ignored) {
            }
        }
        if (name != null) {
            meta.setDisplayName(color(name));
        }
        if (!lore.isEmpty()) {
            List<String> out = new ArrayList<>(lore.size());
            for (String s : lore) out.add(color(s));
            meta.setLore(out);
        }

        // Enchantments
        if (!enchants.isEmpty()) {
            for (var e : enchants.entrySet()) {
                Enchantment ench = parseEnchant(e.getKey());
                if (ench == null) continue;
                // Levels below 1 are raised to 1; passing true to addEnchant allows levels above
                // the enchantment's normal maximum.
                int lvl = Math.max(1, e.getValue() == null ? 1 : e.getValue());
                try {
                    meta.addEnchant(ench, lvl, true);
                } catch (Throwable ignored) {
                    // ignore if enchant/level incompatible
                }
            }
        }

        if (hideFlags) {
            try {
                // Adds every ItemFlag, hiding all tooltip parts these flags control.
                meta.addItemFlags(ItemFlag.values());
            } catch (Throwable ignored) {
            }
        }

        item.setItemMeta(meta);
    }

    /**
     * Runs after applyMeta and re-reads the meta, so earlier meta changes are kept; tags with an
     * invalid key or a null value are skipped.
     */
    private void applyPdc(ItemStack item) {
        if (pdcTags.isEmpty()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        for (PdcTag t : pdcTags) {
            NamespacedKey key = parseKey(t.key());
            if (key == null) continue;
            Object v = t.value();
            if (v == null) continue;

            if (v instanceof Number n) {
                // Integers and longs keep their type; other numbers are stored as DOUBLE.
                if (v instanceof Integer) {
                    pdc.set(key, PersistentDataType.INTEGER, n.intValue());
                } else if (v instanceof Long) {
                    pdc.set(key, PersistentDataType.LONG, n.longValue());
                } else {
                    pdc.set(key, PersistentDataType.DOUBLE, n.doubleValue());
                }
            } else if (v instanceof Boolean b) {
                // Booleans are stored as a BYTE of 1 or 0; strings and any other value, such as a
                // list, are stored as their text form.
                pdc.set(key, PersistentDataType.BYTE, (byte) (b ? 1 : 0));
            } else {
                pdc.set(key, PersistentDataType.STRING, String.valueOf(v));
            }
        }
        item.setItemMeta(meta);
    }

    /**
     * Only "namespace:key" with both parts non-blank and valid for a key is accepted; anything
     * else skips the tag.
     */
    private static NamespacedKey parseKey(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;

        // The split limit of 2 keeps any further colons in the key part, so "a:b:c" has namespace
        // a and key "b:c", and the constructor decides whether that key is valid.
        String[] p = t.split(":", 2);
        if (p.length != 2) return null;
        if (p[0].isBlank() || p[1].isBlank()) return null;
        try {
            return new NamespacedKey(p[0], p[1]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lowercases the name and assumes the minecraft namespace when there is no colon, so
     * "Sharpness" looks up minecraft:sharpness; unknown names return null, and applyMeta skips
     * them.
     */
    private static Enchantment parseEnchant(String key) {
        if (key == null) return null;
        String k = key.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return null;

        NamespacedKey ns;
        try {
            if (k.contains(":")) {
                String[] p = k.split(":", 2);
                ns = new NamespacedKey(p[0], p[1]);
            } else {
                ns = NamespacedKey.minecraft(k);
            }
        } catch (IllegalArgumentException e) {
            // Characters a key does not allow name no enchantment.
            return null;
        }
        return Enchantment.getByKey(ns);
    }

    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Trims surrounding whitespace as well as turning blank text into null, so stored names and
     * specs never start or end with whitespace.
     */
    private static String blankToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
