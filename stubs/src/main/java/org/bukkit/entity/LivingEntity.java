// Stand-in for the Paper API (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    AttributeInstance getAttribute(Attribute attribute);
    EntityEquipment getEquipment();
    Location getEyeLocation();
    void setCanPickupItems(boolean pickup);
    boolean getCanPickupItems();
    void setRemoveWhenFarAway(boolean remove);
    void setInvisible(boolean invisible);
    boolean isInvisible();
    /** Deals damage as the given entity; the damage event decides, and at no health the entity dies. */
    void damage(double amount, Entity source);
    void damage(double amount);
}
