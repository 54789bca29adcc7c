/*
 * Hands players a filled map item marked as a radar and connects its map view to a custom
 * per-player renderer. createRadarMap builds a fresh view, strips its stock renderers, attaches
 * RadarSliceMapRenderer with the shared style, and sets a byte flag under the plugin's "radar_map"
 * key. isRadarMap later recognizes items only by that flag. ensureRenderer repairs views that lack
 * the renderer, and cycleZoom steps the view's scale, which the renderer reads each frame to
 * decide how many blocks to show.
 */
package de.branotor.progressiondungeonrw.map;

import de.branotor.progressiondungeonrw.Main;

import java.util.ArrayList;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class RadarMapService {
    /**
     * Key name of the persistent-data flag that marks an item as a radar map; radarKey combines it
     * with the plugin namespace.
     */
    private static final String KEY = "radar_map";

    private final Main plugin;
    private final NamespacedKey radarKey;
    private final RadarMapStyle style;

    public RadarMapService(Main plugin) {
        this.plugin = plugin;
        this.radarKey = new NamespacedKey(plugin, KEY);
        // The style is loaded here so color lookups have a config before any renderer draws. The
        // same instance goes to every renderer, so reloadStyle also affects maps already handed
        // out.
        this.style = new RadarMapStyle(plugin);
        this.style.reload();
    }

    public void reloadStyle() {
        style.reload();
    }

    public void giveRadarMap(Player player) {
        if (player == null || !player.isOnline()) return;

        ItemStack map = createRadarMap(player.getWorld(), 0); // default zoom
        // addItem returns the items that did not fit, and these are dropped at the player's feet,
        // so a full inventory still yields a map.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(map);
        if (!leftover.isEmpty()) {
            leftover.values().forEach(it -> player.getWorld().dropItemNaturally(player.getLocation(), it));
        }
    }

    public void giveOrReplaceRadarMap(Player player) {
        if (player == null || !player.isOnline()) return;
        // Old radar maps are removed first so repeated calls do not stack copies in the inventory.
        removeRadarMaps(player);
        giveRadarMap(player);
    }

    public void removeRadarMaps(Player player) {
        if (player == null) return;
        PlayerInventory inv = player.getInventory();

        // hotbar + main inventory
        ItemStack[] contents = inv.getContents();
        // Each index from getContents is cleared through setItem with the same index.
        for (int i = 0; i < contents.length; i++) {
            if (isRadarMap(contents[i])) inv.setItem(i, null);
        }

        // off hand
        ItemStack off = inv.getItemInOffHand();
        if (isRadarMap(off)) inv.setItemInOffHand(new ItemStack(Material.AIR));
    }

    public boolean isRadarMap(ItemStack item) {
        if (item == null) return false;
        if (item.getType() != Material.FILLED_MAP) return false;
        if (!(item.getItemMeta() instanceof MapMeta meta)) return false;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only a stored byte equal to 1 counts; an item without the flag gets null here and is
        // rejected.
        Byte v = pdc.get(radarKey, PersistentDataType.BYTE);
        return v != null && v == 1;
    }

    public void ensureRenderer(ItemStack item) {
        MapView view = getMapView(item);
        if (view != null) ensureRenderer(view);
    }

    public MapView getMapView(ItemStack item) {
        if (item == null || item.getType() != Material.FILLED_MAP) return null;
        if (!(item.getItemMeta() instanceof MapMeta meta)) return null;
        return meta.getMapView();
    }

    public void ensureRenderer(MapView view) {
        if (view == null) return;

        // If already has our renderer, done
        for (MapRenderer r : view.getRenderers()) {
            // Returning early leaves the renderer list unchanged when the view is already
            // prepared, so repeated calls never add a second radar renderer.
            if (r instanceof RadarSliceMapRenderer) return;
        }

        // Disable default renderers
        for (MapRenderer r : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(r);
        }
        // With position tracking off, the map draws no vanilla marker; the radar renderer places
        // its own cursor instead.
        view.setTrackingPosition(false);
        try {
            // Any Throwable from setUnlimitedTracking is swallowed so the radar renderer is still
            // attached.
            view.setUnlimitedTracking(false);
        } catch (Throwable ignored) { }

        view.addRenderer(new RadarSliceMapRenderer(plugin, style));
    }

    // zoom cycle
    public int cycleZoom(MapView view) {
        if (view == null) return 0;
        int cur = zoomFromScale(view.getScale());
        // Wraps from FARTHEST back to CLOSEST: zoom 4 becomes (4+1)%5 = 0. The returned value is
        // the new zoom index.
        int next = (cur + 1) % 5; // 0..4
        view.setScale(scaleFromZoom(next));
        return next;
    }

    private ItemStack createRadarMap(World world, int zoom) {
        // Without a world, the first loaded world is used. Each call creates a new map view with
        // its own id.
        if (world == null) world = Bukkit.getWorlds().get(0);

        MapView view = Bukkit.createMap(world);
        // Zoom 0 is CLOSEST (16 blocks at 8 pixels a block), zoom 3 is FAR (128 blocks at 1 pixel).
        view.setScale(scaleFromZoom(zoom));
        view.setTrackingPosition(false);
        try { view.setUnlimitedTracking(false); } catch (Throwable ignored) {}

        // A copy is iterated because removeRenderer changes the renderer list; clearing it leaves
        // the radar renderer as the only one drawing.
        for (MapRenderer r : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(r);
        }
        view.addRenderer(new RadarSliceMapRenderer(plugin, style));

        ItemStack item = new ItemStack(Material.FILLED_MAP, 1);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.setDisplayName("§bDungeon Radar");
        // isRadarMap checks this flag, so the item stays recognizable wherever it is moved.
        meta.getPersistentDataContainer().set(radarKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private static int zoomFromScale(MapView.Scale scale) {
        if (scale == null) return 0;
        // Inverse of scaleFromZoom; a null scale counts as zoom 0.
        return switch (scale) {
            case CLOSEST -> 0;
            case CLOSE -> 1;
            case NORMAL -> 2;
            case FAR -> 3;
            case FARTHEST -> 4;
        };
    }

    private static MapView.Scale scaleFromZoom(int zoom) {
        // Input is clamped first, so 7 becomes 4 (FARTHEST) and -2 becomes 0 (CLOSEST); the
        // default branch is never reached.
        int z = Math.max(0, Math.min(4, zoom));
        return switch (z) {
            case 0 -> MapView.Scale.CLOSEST;
            case 1 -> MapView.Scale.CLOSE;
            case 2 -> MapView.Scale.NORMAL;
            case 3 -> MapView.Scale.FAR;
            case 4 -> MapView.Scale.FARTHEST;
            default -> MapView.Scale.CLOSEST;
        };
    }
}
