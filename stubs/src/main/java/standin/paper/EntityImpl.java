// Stand-in for the Paper API (see README): what every entity of the stand-in host has.
package standin.paper;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class EntityImpl implements Entity {
    private final UUID id;
    private final EntityType type;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    protected Location location;
    private Vector velocity = new Vector();
    private boolean dead, persistent = true;

    public EntityImpl(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location.clone();
    }

    /** Puts the entity into its world and the server's index. */
    public void addToWorld() {
        location.getWorld().addEntity(this);
        Bukkit.getServer().trackEntity(this);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    /**
     * Paper gives the display name, such as Zombie; this stub gives the enum constant name, such
     * as ZOMBIE.
     */
    @Override public String getName() { return type.name(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public void setPersistent(boolean p) { persistent = p; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead && getWorld().getEntities().contains(this); }

    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        if (from != to.getWorld()) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        location = to.clone();
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
        Bukkit.getServer().untrackEntity(this);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + " " + id + " at " + location + "}"; }
}
