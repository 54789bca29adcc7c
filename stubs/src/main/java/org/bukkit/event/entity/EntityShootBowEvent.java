// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class EntityShootBowEvent extends CancellableEvent {
    private final LivingEntity entity;

    public EntityShootBowEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
}
