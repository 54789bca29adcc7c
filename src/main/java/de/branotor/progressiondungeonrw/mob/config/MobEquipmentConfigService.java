/*
 * Loads per-mob equipment from mobequip.yml and puts it on living entities. reload copies the
 * bundled default file if none exists and rebuilds a table from mob id to slot to item. Each item
 * is built through ItemStackFactory, with the file-wide unbreakable flag and drop chance filled
 * in. applyEquipment only reads that table, so it equips nothing until reload has run.
 */
package de.branotor.progressiondungeonrw.mob.config;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public final class MobEquipmentConfigService {

    private final Main plugin;
    private final File file;

    /**
     * Pairs a built item with its drop chance, which is already clamped to 0..1.
     */
    private record EquipItem(ItemStack item, float dropChance) {}

    /**
     * Maps mob id to slot name to item. Only mobs with at least one buildable slot are present,
     * and each inner map is immutable.
     */
    private final Map<String, Map<String, EquipItem>> byMob = new HashMap<>();

    public MobEquipmentConfigService(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "mobequip.yml");
    }

    /**
     * Clearing the table before parsing means a mob removed from the file loses its equipment on
     * reload.
     */
    public void reload() {
        if (!file.exists()) {
            // The false argument keeps an existing file from being overwritten. Any failure to
            // copy it is swallowed and loading goes on.
            try { plugin.saveResource("mobequip.yml", false); } catch (Throwable ignored) {}
        }

        byMob.clear();

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        // defaults
        float defDrop = (float) clamp01(yml.getDouble("defaults.drop_chance", 0.0));
        // The absent default is true, so slots are unbreakable unless the file says otherwise.
        boolean defUnbreakable = yml.getBoolean("defaults.unbreakable", true);

        ConfigurationSection root = yml.getConfigurationSection("equipment");
        if (root != null) {
            for (String mobId : root.getKeys(false)) {
                String base = "equipment." + mobId;
                Map<String, EquipItem> slotMap = new HashMap<>();

                // Only these six slot names are read; other keys under a mob are ignored.
                for (String slot : List.of("helmet", "chestplate", "leggings", "boots", "mainhand", "offhand")) {
                    ConfigurationSection sec = yml.getConfigurationSection(base + "." + slot);
                    if (sec == null) continue;

                    Map<String, Object> map = new LinkedHashMap<>(sec.getValues(false));
                    // Nested sections (enchants, pdc) are handed on as the maps the factory reads.
                    map.replaceAll((k, v) -> v instanceof ConfigurationSection cs ? cs.getValues(false) : v);
                    // A slot's own unbreakable value wins; putIfAbsent only fills in the file-wide
                    // default. Keys the factory does not read, such as drop_chance, pass through
                    // harmlessly.
                    map.putIfAbsent("unbreakable", defUnbreakable);

                    ItemStack item = ItemStackFactory.createFromMap(map);
                    // A slot whose material is missing or unknown is dropped without a message.
                    if (item == null) continue;

                    // For example, drop_chance 1.5 becomes 1.0. A slot without its own value takes
                    // the clamped defaults.drop_chance.
                    float drop = (float) clamp01(sec.getDouble("drop_chance", defDrop));
                    slotMap.put(slot, new EquipItem(item, drop));
                }

                if (!slotMap.isEmpty()) {
                    byMob.put(mobId, Map.copyOf(slotMap));
                }
            }
        }

        plugin.getLogger().info("mobequip.yml geladen.");
    }

    /**
     * Does nothing for a null entity or id, an entity without equipment, or an id with no entry.
     * Slots that are not configured keep whatever the entity already wears.
     */
    public void applyEquipment(LivingEntity entity, String mobId) {
        if (entity == null || mobId == null) return;

        EntityEquipment eq = entity.getEquipment();
        if (eq == null) return;

        Map<String, EquipItem> slotMap = byMob.get(mobId);
        if (slotMap == null) return;

        EquipItem helmet = slotMap.get("helmet");
        if (helmet != null) {
            eq.setHelmet(helmet.item());
            // A failure to set the drop chance is swallowed, and the item stays equipped.
            try { eq.setHelmetDropChance(helmet.dropChance()); } catch (Throwable ignored) {}
        }
        EquipItem chest = slotMap.get("chestplate");
        if (chest != null) {
            eq.setChestplate(chest.item());
            try { eq.setChestplateDropChance(chest.dropChance()); } catch (Throwable ignored) {}
        }
        EquipItem legs = slotMap.get("leggings");
        if (legs != null) {
            eq.setLeggings(legs.item());
            try { eq.setLeggingsDropChance(legs.dropChance()); } catch (Throwable ignored) {}
        }
        EquipItem boots = slotMap.get("boots");
        if (boots != null) {
            eq.setBoots(boots.item());
            try { eq.setBootsDropChance(boots.dropChance()); } catch (Throwable ignored) {}
        }
        EquipItem main = slotMap.get("mainhand");
        if (main != null) {
            eq.setItemInMainHand(main.item());
            try { eq.setItemInMainHandDropChance(main.dropChance()); } catch (Throwable ignored) {}
        }
        EquipItem off = slotMap.get("offhand");
        if (off != null) {
            eq.setItemInOffHand(off.item());
            try { eq.setItemInOffHandDropChance(off.dropChance()); } catch (Throwable ignored) {}
        }
    }

    /**
     * For example, -0.2 becomes 0.0, 1.5 becomes 1.0, and values in between pass through
     * unchanged.
     */
    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
