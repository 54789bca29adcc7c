// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class ExplosionPrimeEvent extends CancellableEvent {
    private final Entity entity;
    private float radius;
    private boolean fire;

    public ExplosionPrimeEvent(Entity entity, float radius, boolean fire) { this.entity = entity; this.radius = radius; this.fire = fire; }

    public Entity getEntity() { return entity; }
    /**
     * Radius and fire have no getters here, unlike Bukkit.
     */
    public void setRadius(float radius) { this.radius = radius; }
    public void setFire(boolean fire) { this.fire = fire; }
}
