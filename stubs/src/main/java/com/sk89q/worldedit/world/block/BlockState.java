// Stand-in for WorldEdit (see README): a block type with property values, e.g. "minecraft:chest[facing=east,type=single]";
// it also carries the block entity's NBT, which WorldEdit keeps in a BaseBlock.
package com.sk89q.worldedit.world.block;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public final class BlockState {
    /** Each one 90 degrees on from the one before, the way AffineTransform.rotateY turns. */
    private static final List<String> TURN = List.of("east", "north", "west", "south");

    private final BlockType type;
    private final Map<String, String> properties;
    private final CompoundBinaryTag nbt;

    BlockState(BlockType type, Map<String, String> properties, CompoundBinaryTag nbt) {
        this.type = type;
        this.properties = new TreeMap<>(properties);
        this.nbt = nbt;
    }

    /** Parses "minecraft:id[key=value,...]". */
    public static BlockState parse(String s) {
        int open = s.indexOf('['), close = s.indexOf(']', open + 1);
        Map<String, String> props = new TreeMap<>();
        if (open >= 0) {
            for (String kv : s.substring(open + 1, close < 0 ? s.length() : close).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) props.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return new BlockState(BlockTypes.get(open < 0 ? s : s.substring(0, open)), props, null);
    }

    public BlockType getBlockType() { return type; }

    /** The block entity's NBT, or null. */
    public CompoundBinaryTag getNbt() { return nbt; }

    public BlockState withNbt(CompoundBinaryTag nbt) { return new BlockState(type, properties, nbt); }

    /** Turned by quarterTurns times 90 degrees as rotateY turns (east to north): facings, axis, rotation, sides, rail shapes. */
    public BlockState rotate(int quarterTurns) {
        int q = Math.floorMod(quarterTurns, 4);
        if (q == 0 || properties.isEmpty()) return this;
        Map<String, String> out = new TreeMap<>();
        properties.forEach((key, value) -> {
            if (key.equals("axis") && q % 2 == 1) value = value.equals("x") ? "z" : value.equals("z") ? "x" : value;
            else if (key.equals("rotation") && value.matches("\\d+")) value = String.valueOf(Math.floorMod(Integer.parseInt(value) - 4 * q, 16));
            else value = turnWords(value, q);
            out.put(TURN.contains(key) ? turnWords(key, q) : key, value);
        });
        return new BlockState(type, out, nbt);
    }

    /** Turns the direction words in a value such as "east", "ascending_north" or "north_east" (pairs in the order north, south, east, west). */
    private static String turnWords(String value, int q) {
        String[] words = value.split("_");
        for (int i = 0; i < words.length; i++) {
            int d = TURN.indexOf(words[i]);
            if (d >= 0) words[i] = TURN.get((d + q) % 4);
        }
        if (words.length == 2 && TURN.contains(words[0]) && TURN.contains(words[1])
                && "nsew".indexOf(words[0].charAt(0)) > "nsew".indexOf(words[1].charAt(0))) {
            String w = words[0];
            words[0] = words[1];
            words[1] = w;
        }
        return String.join("_", words);
    }

    public String getAsString() {
        if (properties.isEmpty()) return type.getId();
        StringBuilder sb = new StringBuilder(type.getId()).append('[');
        properties.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    @Override
    public String toString() { return getAsString(); }
}
