// Stand-in for the Paper API (see README): block data with a facing.
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Directional extends BlockData {
    public Directional(Material material, Map<String, String> states) { super(material, states); }

    public BlockFace getFacing() { return BlockFace.valueOf(states.get("facing").toUpperCase(Locale.ROOT)); }
    public void setFacing(BlockFace face) { states.put("facing", face.name().toLowerCase(Locale.ROOT)); }
}
