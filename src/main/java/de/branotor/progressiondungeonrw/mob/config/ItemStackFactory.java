/*
 * Builds a Bukkit ItemStack from a loosely typed key/value map, such as a YAML section turned into
 * a map. createFromMap reads the material first and gives up with null when it is missing or
 * unknown. It then sets amount, custom model data, display name, lore, unbreakable, enchantments,
 * hidden item flags and persistent data on one ItemMeta before writing it back. The private
 * helpers coerce raw values: strings are trimmed, numbers truncate, and unparsable values fall
 * back to a default instead of throwing.
 */
package de.branotor.progressiondungeonrw.mob.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
final class ItemStackFactory { 
 
    private ItemStackFactory() { 
 
    } 
 
    /**
     * Returns null for a null map, a blank or missing material, or a name Material.matchMaterial
     * does not know. Every other input yields an item, and bad optional entries are skipped rather
     * than failing the whole item. Keys not read here are ignored.
     */
    static ItemStack createFromMap(Map<?, ?> m) { 
        if (m == null) { 
            return null; 
         } 
  
         String matStr = str(m.get("material")); 
         if (matStr == null) { 
             return null; 
         } 
  
         // normalizeMaterial uppercases the name and drops a leading MINECRAFT: prefix, so "
         // minecraft:diamond_sword " is looked up as DIAMOND_SWORD.
         Material mat = Material.matchMaterial(normalizeMaterial(matStr)); 
        if (mat == null) { 
            return null; 
         } 
  
         int amount = toInt(m.get("amount"), 1); 
         // Clamped to one stack: 0 or a negative amount becomes 1, and 100 becomes 64. A
         // non-numeric amount has already fallen back to 1.
         amount = Math.max(1, Math.min(64, amount)); 
  
         ItemStack item = new ItemStack(mat, amount); 
        ItemMeta meta = item.getItemMeta(); 
        // Without meta there is nothing more to apply, so the plain stack with only material and
        // amount is returned.
        if (meta == null) { 
            return item; 
         } 
  
         // CustomModelData 
         if (m.containsKey("custom_model_data")) { 
            // A key that is present but holds an unparsable value becomes 0 here. Any failure from
            // the setter is swallowed so the rest of the item still gets built.
            int cmd = toInt(m.get("custom_model_data"), 0); 
            try { 
                meta.setCustomModelData(cmd); 
             } catch (Throwable ignored) { 
            } 
         } 
  
         // Name / Lore 
         String name = str(m.get("name")); 
        if (name != null) { 
            // Ampersand codes are turned into color codes, so "&cBoss" renders red.
            meta.setDisplayName(color(name)); 
         } 
        Object loreObj = m.get("lore"); 
        // A single scalar lore becomes one line, and null entries in a list are dropped. An empty
        // result leaves the lore untouched.
        List<String> lore = strList(loreObj); 
        if (!lore.isEmpty()) { 
            List<String> out = new ArrayList<>(lore.size()); 
            for (String s : lore) { 
                out.add(color(s)); 
             } 
            meta.setLore(out); 
         } 
  
         // Unbreakable 
        boolean unbreakable = toBool(m.get("unbreakable"), false); 
        // The flag is always written, and it is false when the key is absent or does not hold the
        // text true.
        try { 
            meta.setUnbreakable(unbreakable); 
         } catch (Throwable ignored) { 
        } 
  
         // Enchantments 
        Map<String, Integer> enchants = enchMap(m.get("enchants")); 
        // Unknown enchantment names are skipped and levels below 1 are raised to 1. The true
        // argument lets levels above the enchantment's normal maximum through.
        for (var e : enchants.entrySet()) { 
            Enchantment ench = parseEnchant(e.getKey()); 
            if (ench == null) continue; 
             int lvl = Math.max(1, e.getValue()); 
             try { 
                meta.addEnchant(ench, lvl, true); 
             } catch (Throwable ignored) { 
            } 
         } 
  
         // Item flags (verstecken) 
         boolean hideFlags = toBool(m.get("hide_flags"), true); 
        // hide_flags defaults to true, so unless it is set to false every ItemFlag is added and
        // the matching tooltip lines are hidden.
        if (hideFlags) { 
            try { 
                meta.addItemFlags(ItemFlag.values()); 
             } catch (Throwable ignored) { 
            } 
         } 
  
         // PDC (optional) 
        Object pdcObj = m.get("pdc"); 
        // Each entry becomes one persistent-data value keyed by "namespace:key". Null keys, null
        // values and keys that do not parse are skipped.
        if (pdcObj instanceof Map<?, ?> pdcMap) { 
            PersistentDataContainer pdc = meta.getPersistentDataContainer(); 
            for (var e : pdcMap.entrySet()) { 
                if (e.getKey() == null || e.getValue() == null) continue; 
                 NamespacedKey key = parseKey(String.valueOf(e.getKey())); 
                if (key == null) continue; 
 
                Object v = e.getValue(); 
                 // Integer and Long keep their type; any other Number, such as a Double or Float,
                 // is stored as DOUBLE.
                 if (v instanceof Number n) { 
                     if (v instanceof Integer) { 
                        pdc.set(key, PersistentDataType.INTEGER, n.intValue()); 
                     } else if (v instanceof Long) { 
                        pdc.set(key, PersistentDataType.LONG, n.longValue()); 
                     } else { 
                        pdc.set(key, PersistentDataType.DOUBLE, n.doubleValue()); 
                     } 
                 } else if (v instanceof Boolean bo) { 
                    // Booleans are stored as a byte: 1 for true and 0 for false.
                    pdc.set(key, PersistentDataType.BYTE, (byte) (bo ? 1 : 0)); 
                 } else { 
                    pdc.set(key, PersistentDataType.STRING, String.valueOf(v)); 
                 } 
             } 
         } 
  
         // getItemMeta hands out a copy, so none of the edits above reach the item until the meta
         // is written back here.
         item.setItemMeta(meta); 
        return item; 
     } 
  
     /**
      * Returns null for null, blank, colon-less or rejected input. For example, "myplugin:level"
      * gives namespace myplugin and key level.
      */
     private static NamespacedKey parseKey(String s) { 
        if (s == null) return null; 
         String t = s.trim(); 
         if (t.isEmpty()) return null; 
         // The split limit of 2 turns "a:b:c" into namespace "a" and key "b:c". Blank parts and
         // characters a key does not allow are rejected here.
         String[] p = t.split(":", 2); 
         if (p.length != 2) return null; 
         if (p[0].isBlank() || p[1].isBlank()) return null; 
         try { 
             return new NamespacedKey(p[0], p[1]); 
         } catch (IllegalArgumentException e) { 
             return null; 
         } 
     } 
  
     private static Enchantment parseEnchant(String key) { 
        if (key == null) return null; 
         // The key is lowercased first, so "Sharpness" and "MINECRAFT:SHARPNESS" both resolve to
         // minecraft:sharpness.
         String k = key.trim().toLowerCase(Locale.ROOT); 
        if (k.isEmpty()) return null; 
 
        NamespacedKey ns; 
        try { 
            if (k.contains(":")) { 
                String[] p = k.split(":", 2); 
                ns = new NamespacedKey(p[0], p[1]); 
             } else { 
                // A bare name is looked up in the minecraft namespace.
                ns = NamespacedKey.minecraft(k); 
             } 
         } catch (IllegalArgumentException e) { 
             // Characters a key does not allow name no enchantment.
             return null; 
         } 
        // Returns null when no registered enchantment has that key.
        return Enchantment.getByKey(ns); 
     } 
  
     private static String normalizeMaterial(String s) { 
        String t = s.trim().toUpperCase(Locale.ROOT); 
        if (t.startsWith("MINECRAFT:")) t = t.substring("MINECRAFT:".length()); 
        return t; 
     } 
  
     /**
      * Blank and whitespace-only values count as missing and return null.
      */
     private static String str(Object o) { 
        if (o == null) return null; 
         String t = String.valueOf(o).trim(); 
         return t.isEmpty() ? null : t; 
     } 
  
    private static List<String> strList(Object o) { 
        if (o == null) return List.of(); 
         if (o instanceof List<?> list) { 
             List<String> out = new ArrayList<>(); 
             for (Object x : list) { 
                 if (x == null) continue; 
                 out.add(String.valueOf(x)); 
             } 
            return out; 
        } 
        return List.of(String.valueOf(o)); 
    } 
 
    /**
     * Numbers truncate toward zero, so 2.9 gives 2. Strings must be whole integers, so "3.5" or
     * "abc" return def.
     */
    private static int toInt(Object o, int def) { 
        if (o == null) return def; 
        if (o instanceof Number n) return n.intValue(); 
        try { 
              return Integer.parseInt(String.valueOf(o).trim()); 
         } catch (Exception ignored) { 
             return def; 
         } 
     } 
 
     /**
      * Any non-Boolean is read through its text. Only "true", ignoring case and surrounding
      * spaces, gives true; every other text gives false, not def.
      */
     private static boolean toBool(Object o, boolean def) { 
        if (o == null) return def; 
         if (o instanceof Boolean v) return v; 
         return Boolean.parseBoolean(String.valueOf(o).trim()); 
     } 
 
    /**
     * A non-map gives an empty map. Each non-null key maps to its level, and a missing or
     * unparsable level becomes 1.
     */
    private static Map<String, Integer> enchMap(Object o) { 
        if (o instanceof Map<?, ?> map) { 
             Map<String, Integer> out = new HashMap<>(); 
             for (var e : map.entrySet()) { 
                 if (e.getKey() == null) continue; 
                 out.put(String.valueOf(e.getKey()), toInt(e.getValue(), 1)); 
 
             } 
             return out; 
         } 
         return Map.of(); 
     } 
  
     private static String color(String s) { 
         return ChatColor.translateAlternateColorCodes('&', s); 
     } 
 }
