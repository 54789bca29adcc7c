// Stand-in for the Paper API (see README): a mob with a target and an age.
package standin.paper;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class MobImpl extends LivingEntityImpl implements Mob {
    private LivingEntity target;
    private boolean baby;

    public MobImpl(UUID id, EntityType type, Location location) { super(id, type, location); }

    /**
     * Fires no EntityTargetEvent here, unlike Paper, where setting a target fires one.
     */
    @Override public void setTarget(LivingEntity t) { target = t; }
    @Override public LivingEntity getTarget() { return target; }

    public boolean isAdult() { return !baby; }
    public void setAdult() { baby = false; }
    public void setBaby() { baby = true; }
    public boolean isBaby() { return baby; }
    public void setBaby(boolean b) { baby = b; }
}
