// Stand-in for the Paper API (see README).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
    void remove();
    boolean isDead();
    boolean isValid();
    PersistentDataContainer getPersistentDataContainer();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    void setPersistent(boolean persistent);
    boolean isPersistent();
}
