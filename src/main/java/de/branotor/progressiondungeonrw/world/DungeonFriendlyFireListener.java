/*
 * Blocks player-versus-player harm inside dungeon instance worlds, recognised by the configured
 * world name prefix. onDamage traces the damager back to a player through projectiles, primed TNT,
 * fireworks or tamed pets and cancels the hit when that player is someone else in the same world.
 * Splash potions and lingering clouds from a player still reach the thrower and non-players but
 * are zeroed or removed for other players. All three handlers run at HIGHEST priority and skip
 * events that are already cancelled.
 */
package de.branotor.progressiondungeonrw.world;

import de.branotor.progressiondungeonrw.Main;

import java.util.Iterator;

import org.bukkit.World;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class DungeonFriendlyFireListener implements Listener {

    private final Main plugin;

    public DungeonFriendlyFireListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * The prefix is read from the config on every call, so a changed prefix applies to the next
     * event without re-registering the listener.
     */
    private boolean isDungeonWorld(org.bukkit.World w) {
        if (w == null) return false;
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        return w.getName().startsWith(prefix);
    }

    /**
     * Returns the player responsible for damager, or null when the cause has no player behind it,
     * such as a mob or a dispenser-fired arrow.
     */
    private Player resolvePlayerAttacker(Entity damager) {
        if (damager == null) return null;

        if (damager instanceof Player p) return p;

        if (damager instanceof Projectile proj) {
            ProjectileSource src = proj.getShooter();
            if (src instanceof Player p) return p;
        }

        if (damager instanceof TNTPrimed tnt) {
            Entity src = tnt.getSource();
            if (src instanceof Player p) return p;
        }

        if (damager instanceof Firework fw) {
            ProjectileSource src = fw.getShooter();
            if (src instanceof Player p) return p;
        }

        // Tamed animals count as their owner's attack, so a pet cannot hurt another player in the
        // dungeon either.
        if (damager instanceof Tameable tameable) {
            if (tameable.getOwner() instanceof Player p) return p;
        }

        return null;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!isDungeonWorld(victim.getWorld())) return;

        Player attacker = resolvePlayerAttacker(e.getDamager());
        if (attacker == null) return;

        // Von anderen Spielern verursachten Schaden in derselben Dungeon-Welt blocken
        if (attacker.getWorld().equals(victim.getWorld()) && !attacker.getUniqueId().equals(victim.getUniqueId())) {
            // Damage a player does to themselves, such as their own TNT, still goes through; only
            // hits from a different player in the same world are cancelled.
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent e) {
        if (!isDungeonWorld(e.getEntity().getWorld())) return;

        ProjectileSource src = e.getPotion().getShooter();
        if (!(src instanceof Player thrower)) return;

        // Intensity 0.0 removes the effect for that player while the thrower and any mobs keep
        // theirs.
        for (Entity ent : e.getAffectedEntities()) {
            if (ent instanceof Player p) {
                if (!p.getUniqueId().equals(thrower.getUniqueId())) {
                    // FriendlyFire aus: keine Wirkung auf andere Spieler
                    e.setIntensity(p, 0.0);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAreaEffectCloud(AreaEffectCloudApplyEvent e) {
        AreaEffectCloud cloud = e.getEntity();
        if (!isDungeonWorld(cloud.getWorld())) return;

        ProjectileSource src = cloud.getSource();
        if (!(src instanceof Player owner)) return;

        // Removing through the iterator edits the event's affected list in place, which keeps this
        // cloud application off other players.
        Iterator<LivingEntity> it = e.getAffectedEntities().iterator();
        while (it.hasNext()) {
            LivingEntity le = it.next();
            if (le instanceof Player p) {
                if (!p.getUniqueId().equals(owner.getUniqueId())) {
                    it.remove();
                }
            }
        }
    }
}
