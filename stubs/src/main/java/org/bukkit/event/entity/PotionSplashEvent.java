// Stand-in for the Paper API (see README).
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.CancellableEvent;

public class PotionSplashEvent extends CancellableEvent {
    private final ThrownPotion potion;
    private final Map<LivingEntity, Double> affected;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affected) { this.potion = potion; this.affected = affected; }

    public ThrownPotion getEntity() { return potion; }
    public ThrownPotion getPotion() { return potion; }
    public Collection<LivingEntity> getAffectedEntities() { return affected.keySet(); }
    /**
     * Stored raw; Bukkit removes an entity at 0 or less, caps at 1.
     */
    public void setIntensity(LivingEntity e, double intensity) { affected.put(e, intensity); }
}
