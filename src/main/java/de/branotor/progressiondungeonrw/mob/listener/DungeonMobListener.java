/*
 * Enforces dungeon-world rules through Bukkit event handlers: adult-only spawns, no vex spawns,
 * restricted targeting, teleports and explosions, friendly-fire rules and coin drops. Each handler
 * first checks the world with isDungeonWorldInternal, and most then treat an entity as custom only
 * when getMobId returns non-null, reading per-mob props from getMobProps. Projectiles and fangs
 * carry type, damage and knockback values in their persistent data under the MobKeys keys. A death
 * passes through onNoDrops at HIGHEST, which replaces vanilla drops with coins, and then through
 * onDeath at MONITOR, which reports the death to the service.
 */
package de.branotor.progressiondungeonrw.mob.listener;

import de.branotor.progressiondungeonrw.currency.CurrencyService;
import de.branotor.progressiondungeonrw.mob.DungeonMobService;
import de.branotor.progressiondungeonrw.mob.MobKeys;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class DungeonMobListener implements Listener {

    private final DungeonMobService mobService;
    private final CurrencyService currency;
    private final MobKeys keys;

    public DungeonMobListener(DungeonMobService mobService, CurrencyService currency) {
        this.mobService = mobService;
        this.currency = currency;
        // Keys are fetched once here and reused by every handler.
        this.keys = mobService.keys();
    }

    /**
     * Nur Adult-Spawns in Dungeon-Welten.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNoBabySpawn(CreatureSpawnEvent e) {
        if (e.getLocation().getWorld() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getLocation().getWorld())) return;

        Entity ent = e.getEntity();
        // Each conversion is guarded separately so a failure on one entity type does not skip the
        // zombie check below.
        try {
            if (ent instanceof Ageable a) {
                if (!a.isAdult()) a.setAdult();
            }
        } catch (Throwable ignored) {}

        // Zombies-Kind-Varianten zusätzlich absichern
        try {
            if (ent instanceof Zombie z) {
                if (z.isBaby()) z.setBaby(false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Targeting-Logik:
     * - targetPlayers=false => nie Spieler.
     * - Nie Nicht-Spieler als Ziel.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        if (e.getEntity() == null || e.getTarget() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;

        // Non-custom mobs keep vanilla targeting; for custom mobs, null props means players may be
        // targeted.
        String attackerId = mobService.getMobId(e.getEntity());
        if (attackerId == null) return; // nur unsere Custom-Mobs

        var p = mobService.getMobProps(attackerId);

        LivingEntity target = e.getTarget();
        // A player target is cancelled only when props exist and forbid it; every non-player
        // target of a custom mob is cancelled below.
        if (target instanceof Player) {
            if (p != null && !p.targetPlayers()) {
                e.setCancelled(true);
            }
            return;
        }

        // Nicht-Spieler-Ziele werden grundsätzlich gecancelt.
        e.setCancelled(true);
    }

    /**
     * Teleports deaktivieren, falls per Props abgeschaltet.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(EntityTeleportEvent e) {
        if (e.getEntity() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;

        String mobId = mobService.getMobId(e.getEntity());
        if (mobId == null) return;

        var p = mobService.getMobProps(mobId);
        // Null props leave teleporting enabled.
        if (p != null && !p.teleportEnabled()) {
            e.setCancelled(true);
        }
    }

    /**
     * Creeper Explosion abschalten (falls disable_explosion=true).
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreeperPrime(ExplosionPrimeEvent e) {
        if (!(e.getEntity() instanceof Creeper) ) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;

        String mobId = mobService.getMobId(e.getEntity());
        if (mobId == null) return;

        var p = mobService.getMobProps(mobId);
        if (p != null && p.disableExplosion()) {
            // Radius and fire are zeroed as well, so the event carries no blast even if a later
            // handler uncancels it.
            e.setCancelled(true);
            e.setRadius(0f);
            e.setFire(false);
        }
    }

    /**
     * Wenn ein Mob eine Explosion auslöst (z.B. Creeper), Blockschaden/Blöcke deaktivieren,
     * falls props.disable_explosion=true; Fire-Charge-Projektile immer.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        if (e.getEntity() == null) return;
        if (e.getEntity().getWorld() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;

        // Creeper per Props steuern
        if (e.getEntity() instanceof Creeper) {
            String mobId = mobService.getMobId(e.getEntity());
            // Returning here for an untagged creeper also skips the fire-charge check below.
            if (mobId == null) return;
            var p = mobService.getMobProps(mobId);
            if (p != null && p.disableExplosion()) {
                e.blockList().clear();
                e.setYield(0f);
                e.setCancelled(true);
                return;
            }
        }

        // Fire-Charge-Projektile: immer ohne Blockschaden
        var pdc = e.getEntity().getPersistentDataContainer();
        // Any exploding entity tagged "fire_charge" loses its block damage, regardless of who
        // fired it.
        String type = pdc.get(keys.projectileType(), PersistentDataType.STRING);
        if ("fire_charge".equalsIgnoreCase(type)) {
            e.blockList().clear();
            e.setYield(0f);
            e.setCancelled(true);
        }
    }

    /**
     * Skeleton: wenn props.forceMelee=true => Bow verbieten.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSkeletonShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Skeleton sk)) return;
        if (!mobService.isDungeonWorldInternal(sk.getWorld())) return;

        String mobId = mobService.getMobId(sk);
        if (mobId == null) return;

        var p = mobService.getMobProps(mobId);
        // The shot is cancelled, and a null main hand or any material whose name contains BOW,
        // such as BOW or CROSSBOW, is swapped for an iron sword.
        if (p != null && p.forceMelee()) {
            e.setCancelled(true);
            // optional: direkt Equipment checken (falls Bow aufgerüstet)
            try {
                if (sk.getEquipment() != null) {
                    ItemStack hand = sk.getEquipment().getItemInMainHand();
                    if (hand == null || hand.getType().toString().contains("BOW")) {
                        sk.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Damage-Regeln:
     * - Custom-Mobs und ihre Projektile schaden keinen anderen Custom-Mobs.
     * - Fire Charges schaden nur Spielern (kein friendly fire).
     * - Evoker Fangs schaden nur Spielern (kein friendly fire).
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        if (e.getEntity() == null || e.getDamager() == null) return;
        if (e.getEntity().getWorld() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;

        // Custom Mobs dürfen niemals anderen Custom Mobs schaden
        if (e.getEntity() instanceof LivingEntity victim && !(victim instanceof Player) && mobService.isCustomMob(victim)) {
            // && binds tighter than ||, so this matches either a custom attacker or a projectile
            // whose shooter is a custom mob.
            if (e.getDamager() instanceof LivingEntity dam && mobService.isCustomMob(dam)
                    || e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof LivingEntity shooter && mobService.isCustomMob(shooter)) {
                e.setCancelled(true);
                return;
            }

            // Projektile von Custom-Mobs dürfen auch keine Custom Mobs treffen
            var dpdc = e.getDamager().getPersistentDataContainer();
            // Even without a custom shooter, tagged fire charges, "fangs" tags and any EvokerFangs
            // can never hurt a custom mob.
            String dtype = dpdc.get(keys.projectileType(), PersistentDataType.STRING);
            if ("fire_charge".equalsIgnoreCase(dtype) || "fangs".equalsIgnoreCase(dtype) || e.getDamager() instanceof EvokerFangs) {
                e.setCancelled(true);
                return;
            }
        }

        // For all other victims, including players and vanilla mobs, the damager's type tag
        // decides.
        var pdc = e.getDamager().getPersistentDataContainer();
        String type = pdc.get(keys.projectileType(), PersistentDataType.STRING);

        // 1) Fire Charges
        if ("fire_charge".equalsIgnoreCase(type)) {
            // A fire charge hitting a non-player is cancelled outright.
            if (!(e.getEntity() instanceof Player)) {
                e.setCancelled(true);
                return;
            }

            // A stored damage value replaces the event damage; without one the vanilla amount
            // stays.
            Double dmg = pdc.get(keys.projectileDamage(), PersistentDataType.DOUBLE);
            if (dmg != null) e.setDamage(dmg);

            Double kb = pdc.get(keys.projectileKnockback(), PersistentDataType.DOUBLE);
            // Adds the normalised projectile direction times kb to the victim's velocity, so
            // velocity (0,0,2) with kb 0.5 adds (0,0,0.5); near-zero velocities are skipped
            // because they have no usable direction.
            if (kb != null && kb > 0.0 && e.getEntity() instanceof LivingEntity le) {
                Vector v = e.getDamager().getVelocity();
                if (v != null && v.lengthSquared() > 1.0e-5) {
                    le.setVelocity(le.getVelocity().add(v.clone().normalize().multiply(kb)));
                }
            }
            return;
        }

        // 2) Fangs (normalerweise Evoker Entity)
        if (e.getDamager() instanceof EvokerFangs f) {
            // Fangs, tagged or not, only damage players; a fangsDamage tag overrides the amount.
            if (!(e.getEntity() instanceof Player)) {
                e.setCancelled(true);
                return;
            }
            var fpdc = f.getPersistentDataContainer();
            Double dmg = fpdc.get(keys.fangsDamage(), PersistentDataType.DOUBLE);
            if (dmg != null) e.setDamage(dmg);
            return;
        }
    }

    /**
     * Vex-Spawns in Dungeon-Welten unterbinden.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVexSpawn(CreatureSpawnEvent e) {
        // Every vex spawn in a dungeon world is cancelled, whatever its spawn reason.
        if (e.getEntityType() != EntityType.VEX) {
            return;
        }
        if (e.getLocation().getWorld() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getLocation().getWorld())) return;
        e.setCancelled(true);
    }

    /**
     * Clears vanilla drops for every non-player death in a dungeon world, custom or not; coins are
     * added only for custom mobs whose props enable coin drops.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNoDrops(EntityDeathEvent e) {
        if (e.getEntity() == null) return;
        if (e.getEntity().getWorld() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;
        if (e.getEntity() instanceof Player) return;

        // 1) Vanilla-Drops unterdrücken
        try {
            e.getDrops().clear();
        } catch (Throwable ignored) {}

        // 2) Münzen droppen (pro Mob konfigurierbar)
        if (currency == null || !currency.isEnabled()) return;

        String mobId = mobService.getMobId(e.getEntity());
        if (mobId == null) return; // nur Custom-Mobs droppen Münzen

        var props = mobService.getMobProps(mobId);
        var spec = (props == null) ? null : props.coinDrop();
        if (spec == null || !spec.enabled()) return;

        var rnd = ThreadLocalRandom.current();
        // A rolled amount of 0 or less adds nothing, values of 0 or less are skipped, and an empty
        // result from mintCoinForDrop adds no item.
        int amount = spec.rollAmount(rnd);
        for (int i = 0; i < amount; i++) {
            int v = spec.pickValue(rnd);
            if (v <= 0) continue;

            currency.mintCoinForDrop(v).ifPresent(coin -> {
                e.getDrops().add(coin);
            });
        }
    }

    /**
     * Meldet den Tod eines Custom-Mobs an den Mob-Service.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent e) {
        // Runs at MONITOR without ignoreCancelled, so the service hears of deaths even from
        // cancelled events, but only for custom mobs.
        if (e.getEntity() == null) return;
        if (!mobService.isDungeonWorldInternal(e.getEntity().getWorld())) return;
        String mobId = mobService.getMobId(e.getEntity());
        if (mobId == null) return;

        mobService.onMobDeathEntity(e.getEntity());
    }
}
