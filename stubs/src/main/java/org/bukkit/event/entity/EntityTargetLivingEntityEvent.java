// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class EntityTargetLivingEntityEvent extends CancellableEvent {
    private final Entity entity;
    private final LivingEntity target;

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) { this.entity = entity; this.target = target; }

    public Entity getEntity() { return entity; }
    public LivingEntity getTarget() { return target; }
}
