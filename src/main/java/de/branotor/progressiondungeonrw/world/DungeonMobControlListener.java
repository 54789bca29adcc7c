/*
 * Keeps dungeon instance worlds, matched by the configured name prefix, free of natural mobs:
 * applyWorldRules switches off natural, patrol, trader and warden spawning plus PvP on a given
 * world, and onSpawn cancels every creature spawn there except those with reason CUSTOM, the
 * reason used when a plugin spawns an entity directly.
 */
package de.branotor.progressiondungeonrw.world;

import de.branotor.progressiondungeonrw.Main;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

public final class DungeonMobControlListener implements Listener {

    private final Main plugin;

    public DungeonMobControlListener(Main plugin) {
        this.plugin = plugin;
    }

    private boolean isDungeonWorld(World w) {
        if (w == null) return false;
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        return w.getName().startsWith(prefix);
    }

    public void applyWorldRules(World w) {
        if (!isDungeonWorld(w)) return;

        // Each rule is set in its own try so a rule the server rejects does not stop the remaining
        // ones.
        try { w.setGameRule(GameRule.DO_MOB_SPAWNING, false); } catch (Throwable ignored) {}
        try { w.setGameRule(GameRule.DO_PATROL_SPAWNING, false); } catch (Throwable ignored) {}
        try { w.setGameRule(GameRule.DO_TRADER_SPAWNING, false); } catch (Throwable ignored) {}
        try { w.setGameRule(GameRule.DO_WARDEN_SPAWNING, false); } catch (Throwable ignored) {}
        try { w.setPVP(false); } catch (Throwable ignored) {}
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!isDungeonWorld(e.getLocation().getWorld())) return;

        // CUSTOM-Spawns (durch Plugins) erlauben
        if (e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) return;

        // Nichts sonst spawnen in Dungeon-Welten
        e.setCancelled(true);
    }
}
