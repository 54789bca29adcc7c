// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageByEntityEvent extends CancellableEvent {
    private final Entity damager, entity;
    private double damage;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double damage) { this.damager = damager; this.entity = entity; this.damage = damage; }

    public Entity getDamager() { return damager; }
    public Entity getEntity() { return entity; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
}
