// Stand-in for the Paper API (see README): a map with its renderers; the host renders held maps each tick.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {
    public enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }

    private final int id;
    private final World world;
    private Scale scale = Scale.FAR;
    private boolean trackingPosition = true, unlimitedTracking;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<UUID, MapCanvas> canvases = new HashMap<>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }
    public World getWorld() { return world; }
    public Scale getScale() { return scale; }
    public void setScale(Scale scale) { this.scale = scale; }
    public void setTrackingPosition(boolean tracking) { trackingPosition = tracking; }
    public void setUnlimitedTracking(boolean unlimited) { unlimitedTracking = unlimited; }
    public synchronized List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    public synchronized void addRenderer(MapRenderer r) { renderers.add(r); }
    public synchronized boolean removeRenderer(MapRenderer r) { return renderers.remove(r); }

    /** Drops every renderer, as a restart does: renderers live in memory only. */
    public synchronized void resetRenderers() { renderers.clear(); }

    /** Lets every renderer draw: a contextual one on the player's own canvas, any other on the one canvas all players share. */
    public void render(Player player) {
        for (MapRenderer r : getRenderers()) {
            MapCanvas canvas;
            synchronized (this) { canvas = canvases.computeIfAbsent(r.isContextual() ? player.getUniqueId() : null, u -> new MapCanvas(this)); }
            r.render(this, canvas, player);
        }
    }

    /** What the player is shown (his own canvas, else the shared one), or null. */
    public synchronized MapCanvas getCanvas(Player player) { return canvases.getOrDefault(player.getUniqueId(), canvases.get(null)); }
}
