// Stand-in for the Paper API (see README).
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    LivingEntity getOwner();
    void setOwner(LivingEntity owner);
}
