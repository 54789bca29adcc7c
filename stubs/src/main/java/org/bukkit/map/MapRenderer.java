// Stand-in for the Paper API (see README): draws on a map's canvas.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    protected MapRenderer() { this(false); }

    protected MapRenderer(boolean contextual) { this.contextual = contextual; }

    public boolean isContextual() { return contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
