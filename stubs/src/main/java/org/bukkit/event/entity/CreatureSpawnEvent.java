// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class CreatureSpawnEvent extends CancellableEvent {
    /**
     * Bukkit has more reasons, such as JOCKEY and SLIME_SPLIT, than these.
     */
    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, BREEDING, COMMAND, CUSTOM, DEFAULT }

    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { this.entity = entity; this.reason = reason; }

    public LivingEntity getEntity() { return entity; }
    public EntityType getEntityType() { return entity.getType(); }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }
}
