/*
 * Turns loot.yml into one LootTable for every container type and tier pair, and fills container
 * inventories from those tables. reload builds the shared tables map, first creating the file from
 * the bundled resource when it is absent. It must run before fillInventory, which otherwise finds
 * no table and only clears the inventory. Each entry is read leniently through small converters: a
 * malformed value falls back to its default, and a failing entry is logged and dropped while the
 * rest of its table still loads. Filling rolls weighted entries, applies each entry's chance,
 * builds the item and places it in a fixed or a random free slot.
 */
package de.branotor.progressiondungeonrw.loot;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Loads loot tables from <plugin>/loot.yml and fills containers.
 */
public final class LootConfigService {

    private final Main plugin;
    private final File file;

    /**
     * Rebuilt as a whole by reload; afterwards it holds a table for every LootContainerType and
     * LootTier pair, with unconfigured pairs getting zero rolls and no entries.
     */
    private final EnumMap<LootContainerType, EnumMap<LootTier, LootTable>> tables = new EnumMap<>(LootContainerType.class);

    public LootConfigService(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "loot.yml");
    }

    /**
     * saveResource with replace set to false only writes the bundled default when the file is
     * missing, so edits on disk survive; if that copy fails the loaded config has no keys and
     * every table gets zero rolls and no entries.
     */
    public void reload() {
        if (!file.exists()) {
            try {
                plugin.saveResource("loot.yml", false);
            } catch (Throwable ignored) {
                // If missing resource, we'll just operate with empty tables.
            }
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        // Cleared only after the YAML has been parsed, then refilled for every type and tier, so
        // each pair has a table once reload returns.
        tables.clear();
        for (LootContainerType type : LootContainerType.values()) {
            EnumMap<LootTier, LootTable> m = new EnumMap<>(LootTier.class);
            for (LootTier tier : LootTier.values()) {
                m.put(tier, readTable(cfg, type, tier));
            }
            tables.put(type, m);
        }
        plugin.getLogger().info("loot.yml geladen.");
    }

    /** Clears and fills an inventory according to the configured loot table. */
    public void fillInventory(Inventory inv, LootContainerType type, LootTier tier, Random rnd) {
        if (inv == null) {
            return;
        }
        // Clearing comes before the table lookup, so a container whose table is missing or has
        // zero rolls ends up empty rather than keeping its old contents.
        inv.clear();

        // getOrDefault with a fresh empty map turns a type that is absent before the first reload
        // into a null table instead of a NullPointerException.
        LootTable table = tables.getOrDefault(type, new EnumMap<>(LootTier.class)).get(tier);
        if (table == null || table.rolls() <= 0) {
            return;
        }

        // Each roll picks one entry by weight and then tests its chance, so rolls is an upper
        // bound on the items placed; for example, 4 rolls of an entry with chance 0.5 place about
        // two items.
        for (int i = 0; i < table.rolls(); i++) {
            LootEntry entry = table.pick(rnd);
            if (entry == null || !entry.rollChance(rnd)) continue;

            ItemStack item = entry.create(plugin, rnd);
            if (item == null) continue;

            // A negative slot, which is the default -1 when the entry gives none, means any random
            // empty slot.
            int slot = entry.slot();
            if (slot < 0) {
                slot = findRandomEmptySlot(inv, rnd);
            }
            // When no free slot is left, the whole fill ends and the remaining rolls are skipped.
            if (slot < 0) {
                return; // inventory full
            }
            // A configured slot past the inventory size, such as slot 30 in a 27-slot chest, drops
            // only this roll's item.
            if (slot >= inv.getSize()) {
                continue;
            }

            // If a target/specified slot is already occupied, move it to a random free slot.
            if (!isEmpty(inv.getItem(slot))) {
                int alt = findRandomEmptySlot(inv, rnd);
                if (alt < 0) return;
                slot = alt;
            }
            inv.setItem(slot, item);
        }
    }

    /**
     * Reads the section containers.<type>.<tier> with lowercase enum names, for example
     * containers.barrel.good.rolls and containers.barrel.good.entries; negative rolls are clamped
     * to 0.
     */
    private LootTable readTable(YamlConfiguration cfg, LootContainerType type, LootTier tier) {
        String base = "containers." + type.name().toLowerCase(Locale.ROOT) + "." + tier.name().toLowerCase(Locale.ROOT);

        int rolls = Math.max(0, cfg.getInt(base + ".rolls", 0));
        List<Map<?, ?>> raw = cfg.getMapList(base + ".entries");

        List<LootEntry> entries = new ArrayList<>();
        for (Map<?, ?> m : raw) {
            try {
                String spec = str(m.get("spec"));
                String material = str(m.get("material"));
                int amount = toInt(m.get("amount"), 1);
                // min and max fall back to amount, so amount: 3 alone yields exactly 3, while min:
                // 1 and max: 4 without amount yield 1 to 4.
                int min = toInt(m.get("min"), amount);
                int max = toInt(m.get("max"), amount);
                int weight = toInt(m.get("weight"), 1);
                double chance = toDouble(m.get("chance"), 1.0);
                int slot = toInt(m.get("slot"), -1);

                // Stays null unless the key is present, so applyMeta leaves custom model data
                // untouched for entries that omit it; a present but unparsable value becomes 0.
                Integer cmd = null;
                if (m.containsKey("custom_model_data")) {
                    cmd = toInt(m.get("custom_model_data"), 0);
                }

                String name = str(m.get("name"));
                List<String> lore = strList(m.get("lore"));

                Map<String, Integer> ench = enchMap(m.get("enchants"));
                // hide_flags defaults to true, so items hide all flags unless the entry sets it to
                // false.
                boolean hideFlags = toBool(m.get("hide_flags"), true);

                List<LootEntry.PdcTag> pdcTags = pdcList(m.get("pdc"));

                entries.add(new LootEntry(spec, material, min, max, weight, chance, slot,
                        cmd, name, lore, ench, hideFlags, pdcTags));
            } catch (Throwable t) {
                // Only this entry is skipped; the other entries of the same table still load.
                plugin.getLogger().warning("loot.yml: invalid entry under " + base + ": " + t.getMessage());
            }
        }
        return new LootTable(rolls, entries);
    }

    /**
     * Returns -1 when every slot is occupied, which fillInventory treats as a full inventory.
     */
    private static int findRandomEmptySlot(Inventory inv, Random rnd) {
        // Collect free slots and pick one uniformly at random.
        List<Integer> empties = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            if (isEmpty(inv.getItem(i))) {
                empties.add(i);
            }
        }
        if (empties.isEmpty()) {
            return -1;
        }
        return empties.get(rnd.nextInt(empties.size()));
    }

    private static boolean isEmpty(ItemStack stack) {
        // A slot counts as empty when it is null or holds an air stack.
        return stack == null || stack.getType().isAir();
    }

    /**
     * Keys are turned into strings and values kept as parsed, because applyPdc chooses the stored
     * data type from the value's Java type; anything other than a map yields no tags.
     */
    private static List<LootEntry.PdcTag> pdcList(Object o) {
        if (o instanceof Map<?, ?> map) {
            List<LootEntry.PdcTag> out = new ArrayList<>();
            for (var e : map.entrySet()) {
                if (e.getKey() == null) continue;
                String k = String.valueOf(e.getKey());
                Object v = e.getValue();
                out.add(new LootEntry.PdcTag(k, v));
            }
            return out;
        }
        return List.of();
    }

    /**
     * Trims the text and maps blank text to null, so a spec of only spaces counts as absent.
     */
    private static String str(Object o) {
        if (o == null) return null;
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Numbers are truncated, so 2.9 gives 2; unparsable text such as "two" gives def.
     */
    private static int toInt(Object o, int def) {
        if (o == null) return def;
        if (o instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(o).trim()); } catch (Exception ignored) { return def; }
    }

    private static double toDouble(Object o, double def) {
        if (o == null) return def;
        if (o instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(String.valueOf(o).trim()); } catch (Exception ignored) { return def; }
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean, so "TRUE" gives true but "yes" gives
     * false rather than def.
     */
    private static boolean toBool(Object o, boolean def) {
        if (o == null) return def;
        if (o instanceof Boolean v) return v;
        return Boolean.parseBoolean(String.valueOf(o).trim());
    }

    /**
     * A single scalar becomes a one-line list, so lore: Rare gives [Rare]; null list items are
     * dropped.
     */
    private static List<String> strList(Object o) {
        if (o == null) return List.of();
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object x : list) {
                if (x != null) out.add(String.valueOf(x));
            }
            return out;
        }
        return List.of(String.valueOf(o));
    }

    /**
     * Maps each enchant key to a level; a missing or unparsable level becomes 1, and a non-map
     * value means no enchants.
     */
    private static Map<String, Integer> enchMap(Object o) {
        if (o instanceof Map<?, ?> map) {
            Map<String, Integer> out = new HashMap<>();
            for (var e : map.entrySet()) {
                if (e.getKey() == null) continue;
                String k = String.valueOf(e.getKey());
                out.put(k, toInt(e.getValue(), 1));
            }
            return out;
        }
        return Map.of();
    }
}
