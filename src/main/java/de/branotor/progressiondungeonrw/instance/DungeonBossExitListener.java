package de.branotor.progressiondungeonrw.instance;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.mob.DungeonMobService;
import de.branotor.progressiondungeonrw.party.DungeonPartyService;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * A right-click on the gold exit block in a dungeon instance leaves it, once the boss of that
 * world is dead. A party run takes over the click first (ready sign, everyone leaves together);
 * otherwise the player leaves alone and his dungeon is deleted.
 */
public final class DungeonBossExitListener implements Listener {

    private final Main plugin;
    private final DungeonInstanceService instanceService;

    public DungeonBossExitListener(Main plugin, DungeonInstanceService instanceService) {
        this.plugin = plugin;
        this.instanceService = instanceService;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onExitClick(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        Block b = e.getClickedBlock();
        Player p = e.getPlayer();
        if (b == null || b.getType() != Material.GOLD_BLOCK || !instanceService.isInDungeonWorld(p)) return;
        e.setCancelled(true);

        DungeonMobService mobs = plugin.getDungeonMobService();
        if (mobs != null && !mobs.isBossDefeated(p.getWorld())) {
            p.sendMessage("§cDer Boss lebt noch. §7Besiege ihn, um den Dungeon zu verlassen.");
            return;
        }

        DungeonPartyService party = plugin.getPartyService();
        if (party != null && party.handleExitClick(p, b, e.getBlockFace())) return;
        instanceService.exitAndDeleteDungeon(p);
    }
}
