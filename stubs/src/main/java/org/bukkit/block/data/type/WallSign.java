// Stand-in for the Paper API (see README): wall sign block data.
package org.bukkit.block.data.type;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class WallSign extends Directional {
    public WallSign(Material material, Map<String, String> states) { super(material, states); }
}
