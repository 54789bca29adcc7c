package de.branotor.progressiondungeonrw.mob.config.model;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Komplett geladene Config.
 * (ohne Cooldowns/Charges)
 */
public record MobSpawnConfig(
        Material modelItem,
        int cmdStart,
        Material markerReplaceWith,
        Map<Material, String> markerBlocksToMakerId,
        Map<String, MakerDefinition> makers,
        Map<String, List<PoolEntry>> pools,
        Map<String, MobDefinition> mobs,
        ScalingConfig scaling
) {}
