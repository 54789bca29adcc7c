// Stand-in for WorldEdit (see README): the block types by id; any id gets its one type on first use.
package com.sk89q.worldedit.world.block;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockTypes {
    private static final Map<String, BlockType> TYPES = new ConcurrentHashMap<>();

    public static final BlockType AIR = get("minecraft:air");
    public static final BlockType LIME_WOOL = get("minecraft:lime_wool");
    public static final BlockType RED_WOOL = get("minecraft:red_wool");

    private BlockTypes() {}

    /** "oak_log" and "minecraft:oak_log" give the same type. */
    public static BlockType get(String id) {
        String key = id.trim().toLowerCase(Locale.ROOT);
        return TYPES.computeIfAbsent(key.indexOf(':') < 0 ? "minecraft:" + key : key, BlockType::new);
    }
}
