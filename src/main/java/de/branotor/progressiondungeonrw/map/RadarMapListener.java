package de.branotor.progressiondungeonrw.map;

import de.branotor.progressiondungeonrw.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;

/**
 * Shift + right-click with a radar map cycles its zoom (0-4). Renderers live in memory only, so
 * radar maps a player joins with or takes in hand get theirs back.
 */
public final class RadarMapListener implements Listener {

    private final RadarMapService radar;

    public RadarMapListener(Main plugin, RadarMapService radar) {
        this.radar = radar;
    }

    @EventHandler
    public void onZoom(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getHand() != EquipmentSlot.HAND || !e.getPlayer().isSneaking() || !radar.isRadarMap(e.getItem())) return;
        MapView view = radar.getMapView(e.getItem());
        if (view == null) return;
        e.setCancelled(true);
        radar.ensureRenderer(view);
        e.getPlayer().sendMessage("§7Radar-Zoom: §e" + radar.cycleZoom(view));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        for (ItemStack it : p.getInventory().getContents()) {
            if (radar.isRadarMap(it)) radar.ensureRenderer(it);
        }
    }

    @EventHandler
    public void onHold(PlayerItemHeldEvent e) {
        ItemStack it = e.getPlayer().getInventory().getItem(e.getNewSlot());
        if (radar.isRadarMap(it)) radar.ensureRenderer(it);
    }
}
