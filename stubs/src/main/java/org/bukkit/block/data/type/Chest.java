// Stand-in for the Paper API (see README): chest block data.
package org.bukkit.block.data.type;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.Directional;

public class Chest extends Directional {
    public enum Type { SINGLE, LEFT, RIGHT }

    public Chest(Material material, Map<String, String> states) { super(material, states); }

    public Type getType() { return Type.valueOf(states.getOrDefault("type", "single").toUpperCase(Locale.ROOT)); }
    public void setType(Type type) { states.put("type", type.name().toLowerCase(Locale.ROOT)); }
}
