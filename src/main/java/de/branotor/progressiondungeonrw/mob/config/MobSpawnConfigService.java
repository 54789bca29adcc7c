/*
 * Loads mob.yml from the plugin data folder into a single immutable MobSpawnConfig snapshot.
 * reload() reads the sections in a fixed order: model-item settings, marker blocks, maker
 * definitions with their waves, weighted pools, mob definitions, then party-size multipliers. Raw
 * values are normalised and clamped through the small static helpers at the bottom. Each section
 * is built in mutable collections, frozen with copyOf, and published in one final assignment. As a
 * result, get() returns null until the first reload() and afterwards a fully built config.
 */
package de.branotor.progressiondungeonrw.mob.config;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.mob.config.model.MakerDefinition;
import de.branotor.progressiondungeonrw.mob.config.model.MobDefinition;
import de.branotor.progressiondungeonrw.mob.config.model.MobSpawnConfig;
import de.branotor.progressiondungeonrw.mob.config.model.PoolEntry;
import de.branotor.progressiondungeonrw.mob.config.model.RenderMode;
import de.branotor.progressiondungeonrw.mob.config.model.ScalingConfig;
import de.branotor.progressiondungeonrw.mob.config.model.WaveDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Liest mob.yml (ohne Cooldowns/Charges).
 *
 * - cmd Start/Modell
 * - Marker-Blöcke + Ersetzen-Block
 * - makers.definitions.* inkl. waves
 * - pools.*
 * - mobs.* (Model-CMD je Mob)
 * - scaling.* (Party-Multiplikatoren)
 */
public final class MobSpawnConfigService {

    private final Main plugin;
    private final File file;

    /**
     * Replaced as a whole on each reload, so a caller that still holds an older snapshot keeps
     * seeing that one unchanged.
     */
    private MobSpawnConfig config;

    public MobSpawnConfigService(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "mob.yml");
    }

    /**
     * Returns null until reload() has run at least once.
     */
    public MobSpawnConfig get() {
        return config;
    }

    public void reload() {
        if (!file.exists()) {
            try {
                // With false an existing file is never overwritten; a failure here is swallowed,
                // and loading a missing file then yields an empty configuration, so every default
                // below applies.
                plugin.saveResource("mob.yml", false);
            } catch (Throwable ignored) {
                // optional
            }
        }

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        // --- cmd/model ---
        int cmdStart = Math.max(1, yml.getInt("cmd.start", 80000));
        // The line above raises cmd.start to at least 1, so 0 or -5 becomes 1; an unreadable
        // model_item name falls back to PAPER.
        Material modelItem = mat(yml.getString("cmd.model_item", "PAPER"), Material.PAPER);

        // --- makers/marker ---
        Material replaceWith = mat(yml.getString("makers.replace_with", "AIR"), Material.AIR);
        // One maker per block material: keys "stone" and "minecraft:stone" both resolve to STONE,
        // and the later one read overwrites the earlier.
        Map<Material, String> blockToMaker = new EnumMap<>(Material.class);
        ConfigurationSection blocksSec = yml.getConfigurationSection("makers.blocks");
        if (blocksSec != null) {
            for (String key : blocksSec.getKeys(false)) {
                String makerId = blocksSec.getString(key);
                if (makerId == null || makerId.isBlank()) continue;
                // Passing null as default lets unknown names be detected and logged instead of
                // silently mapped to some fallback material.
                Material m = mat(key, null);
                if (m == null) {
                    plugin.getLogger().warning("mob.yml: unknown maker block material: " + key);
                    continue;
                }
                blockToMaker.put(m, makerId.trim());
            }
        }

        Map<String, MakerDefinition> makers = new HashMap<>();
        ConfigurationSection makersSec = yml.getConfigurationSection("makers.definitions");
        if (makersSec != null) {
            for (String makerId : makersSec.getKeys(false)) {
                String base = "makers.definitions." + makerId;

                // Clamped ranges: radius 1..128 (500 becomes 128), max_alive 1..512, interval
                // 1..72000 ticks and initial delay 0..72000 ticks, where 20*60*60 is one hour at
                // 20 ticks per second.
                int radius = clamp(yml.getInt(base + ".radius", 10), 1, 128);
                int maxAlive = clamp(yml.getInt(base + ".max_alive", 10), 1, 512);
                int interval = clamp(yml.getInt(base + ".interval_ticks", 200), 1, 20 * 60 * 60);
                int initial = clamp(yml.getInt(base + ".initial_delay_ticks", 40), 0, 20 * 60 * 60);

                boolean requirePlayer = yml.getBoolean(base + ".require_player_nearby", true);
                boolean loop = yml.getBoolean(base + ".loop_waves", true);

                // Waves without a pool are dropped, a missing name becomes "wave", and a count
                // below 1 or unparsable becomes 1; the pool id is not checked against the pools
                // section.
                List<Map<?, ?>> rawWaves = yml.getMapList(base + ".waves");
                List<WaveDefinition> waves = new ArrayList<>();
                for (Map<?, ?> w : rawWaves) {
                    String name = str(w.get("name"));
                    int count = toInt(w.get("count"), 1);
                    String pool = str(w.get("pool"));
                    if (pool == null) continue;
                    waves.add(new WaveDefinition(name == null ? "wave" : name, Math.max(1, count), pool));
                }

                // Section keys are unique, so each maker id is stored once; List.copyOf freezes
                // the wave order as written in the file.
                makers.put(makerId,
                        new MakerDefinition(makerId, radius, maxAlive, interval, initial, requirePlayer, loop, List.copyOf(waves)));
            }
        }

        // --- pools ---
        Map<String, List<PoolEntry>> pools = new HashMap<>();
        ConfigurationSection poolsSec = yml.getConfigurationSection("pools");
        if (poolsSec != null) {
            for (String poolId : poolsSec.getKeys(false)) {
                // Entries without a mob are dropped and weights of 0 or less become 1, so every
                // stored weight is at least 1, though a pool can end up empty.
                List<Map<?, ?>> raw = yml.getMapList("pools." + poolId);
                List<PoolEntry> entries = new ArrayList<>();
                for (Map<?, ?> e : raw) {
                    String mob = str(e.get("mob"));
                    int weight = toInt(e.get("weight"), 1);
                    if (mob == null) continue;
                    entries.add(new PoolEntry(mob, Math.max(1, weight)));
                }
                pools.put(poolId, List.copyOf(entries));
            }
        }

        // --- mobs ---
        Map<String, MobDefinition> mobs = new HashMap<>();
        ConfigurationSection mobsSec = yml.getConfigurationSection("mobs");
        if (mobsSec != null) {
            for (String mobId : mobsSec.getKeys(false)) {
                String base = "mobs." + mobId;

                String entity = yml.getString(base + ".entity", "ZOMBIE");
                // Without model_cmd a mob gets cmdStart, so several mobs may share the same custom
                // model data value.
                int modelCmd = yml.getInt(base + ".model_cmd", cmdStart);

                String rm = yml.getString(base + ".render_mode", "HELMET");
                RenderMode renderMode;
                try {
                    // Matched case-insensitively after trimming; an unknown value such as "banner"
                    // falls back to HELMET.
                    renderMode = RenderMode.valueOf(rm.trim().toUpperCase(Locale.ROOT));
                } catch (Exception ex) {
                    renderMode = RenderMode.HELMET;
                }

                // Blank entries are skipped, the rest trimmed, and the set drops duplicates; names
                // are not checked against the maker definitions.
                List<String> makersList = yml.getStringList(base + ".allowed_makers");
                Set<String> allowed = new HashSet<>();
                if (makersList != null) {
                    for (String s : makersList) {
                        if (s == null || s.isBlank()) continue;
                        allowed.add(s.trim());
                    }
                }

                mobs.put(mobId, new MobDefinition(mobId, entity, modelCmd, renderMode, Set.copyOf(allowed)));
            }
        }

        // --- scaling ---
        Map<Integer, Double> spawnCountMul = readPartyMultiplierMap(yml, "scaling.spawn_count_multiplier");
        // Both maps always hold keys 1..10, filled with 1.0 where the file gives nothing usable.
        Map<Integer, Double> maxAliveMul = readPartyMultiplierMap(yml, "scaling.max_alive_multiplier");
        ScalingConfig scaling = new ScalingConfig(Map.copyOf(spawnCountMul), Map.copyOf(maxAliveMul));

        // Assigned last, so an exception thrown earlier in reload leaves the previous snapshot in
        // place.
        this.config = new MobSpawnConfig(
                modelItem,
                cmdStart,
                replaceWith,
                Map.copyOf(blockToMaker),
                Map.copyOf(makers),
                Map.copyOf(pools),
                Map.copyOf(mobs),
                scaling
        );

        plugin.getLogger().info("mob.yml geladen.");
    }

    /**
     * Starts with 1.0 for sizes 1..10 and overrides only keys that parse as integers in that range
     * with finite positive values; for example, {2: 1.5, 3: 0, 11: 4, x: 2} gives size 2 → 1.5 and
     * every other size 1.0.
     */
    private static Map<Integer, Double> readPartyMultiplierMap(YamlConfiguration yml, String path) {
        Map<Integer, Double> out = new HashMap<>();
        // defaults 1..10
        for (int i = 1; i <= 10; i++) out.put(i, 1.0);

        if (yml == null || path == null) return out;
        ConfigurationSection sec = yml.getConfigurationSection(path);
        if (sec == null) return out;

        for (String k : sec.getKeys(false)) {
            if (k == null) continue;
            int size;
            try {
                size = Integer.parseInt(k.trim());
            } catch (Exception ignored) {
                continue;
            }
            if (size < 1 || size > 10) continue;
            double v = yml.getDouble(path + "." + k, 1.0);
            if (!Double.isFinite(v) || v <= 0.0) continue;
            out.put(size, v);
        }
        return out;
    }

    /**
     * Trims and upper-cases the name and strips a MINECRAFT: prefix, so " minecraft:stone "
     * becomes STONE; null, blank or unmatched names return def.
     */
    private static Material mat(String s, Material def) {
        if (s == null) return def;
        String t = s.trim();
        if (t.isEmpty()) return def;
        t = t.toUpperCase(Locale.ROOT);
        if (t.startsWith("MINECRAFT:")) t = t.substring("MINECRAFT:".length());
        Material m = Material.matchMaterial(t);
        return m == null ? def : m;
    }

    /**
     * Converts any object with String.valueOf and returns null for null or blank, so a YAML number
     * 5 becomes "5".
     */
    private static String str(Object o) {
        if (o == null) return null;
        String t = String.valueOf(o).trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Numbers are truncated by intValue (2.9 gives 2); strings must parse as whole integers, so
     * "3.5" or "abc" returns def.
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

    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
