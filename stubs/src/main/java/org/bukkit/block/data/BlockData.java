// Stand-in for the Paper API (see README): a block type with its states, e.g. "minecraft:chest[facing=north,type=single]".
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;

public class BlockData implements Cloneable {
    private final Material material;
    protected TreeMap<String, String> states;

    protected BlockData(Material material, Map<String, String> states) {
        this.material = material;
        this.states = new TreeMap<>(states);
    }

    /** The default data of a material. */
    public static BlockData create(Material m) {
        // Defaults hold only facing and chest type here; Paper's defaults carry every state, such
        // as waterlogged or a stair's half, so getAsString there lists more.
        Map<String, String> st = new TreeMap<>();
        String n = m.name();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) st.put("type", "single");
        if (n.endsWith("_WALL_SIGN") || m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL || n.endsWith("_STAIRS")
                || m == Material.FURNACE || m == Material.WALL_TORCH || m == Material.LADDER) {
            st.put("facing", "north");
        }
        return of(m, st);
    }

    /** Parses "minecraft:id[key=value,...]"; null for an unknown id. */
    public static BlockData parse(String s) {
        String t = s.trim();
        int br = t.indexOf('[');
        String id = br < 0 ? t : t.substring(0, br);
        Material m = Material.matchMaterial(id);
        if (m == null || !m.isBlock()) return null;
        Map<String, String> st = new TreeMap<>(create(m).states);
        if (br >= 0 && t.endsWith("]")) {
            for (String kv : t.substring(br + 1, t.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                // States are stored as written, even keys or values the block does not have, where
                // Paper rejects such a string with IllegalArgumentException.
                if (eq > 0) st.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        return of(m, st);
    }

    private static BlockData of(Material m, Map<String, String> st) {
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new Chest(m, st);
        if (m.name().endsWith("_WALL_SIGN")) return new WallSign(m, st);
        if (st.containsKey("facing")) return new Directional(m, st);
        return new BlockData(m, st);
    }

    public Material getMaterial() { return material; }

    public String getAsString() {
        String id = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (states.isEmpty()) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        states.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    @Override
    public BlockData clone() {
        try {
            BlockData c = (BlockData) super.clone();
            c.states = new TreeMap<>(states);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof BlockData d && d.material == material && d.states.equals(states); }

    @Override
    public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
