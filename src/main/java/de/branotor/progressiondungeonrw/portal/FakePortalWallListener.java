package de.branotor.progressiondungeonrw.portal;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.player.PlayerPortalEvent;

/**
 * Keeps fake portal walls standing: no block update breaks them, players cannot break them, and
 * they never send anyone through a vanilla portal.
 */
public final class FakePortalWallListener implements Listener {

    private final FakePortalWallService service;

    public FakePortalWallListener(FakePortalWallService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPhysics(BlockPhysicsEvent e) {
        if (service.wallAt(e.getBlock()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent e) {
        if (service.wallAt(e.getBlock()) == null) return;
        e.setCancelled(true);
        e.getPlayer().sendMessage("§cDiese Portalwand kann man nicht abbauen. §7(/pdrw portalwall removehere)");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPortal(PlayerPortalEvent e) {
        if (service.wallAt(e.getFrom().getBlock()) != null) e.setCancelled(true);
    }
}
