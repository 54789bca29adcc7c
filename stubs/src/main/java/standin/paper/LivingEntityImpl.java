// Stand-in for the Paper API (see README): health, attributes and equipment; damage goes through the damage event.
package standin.paper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class LivingEntityImpl extends EntityImpl implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20;
    private boolean canPickup, removeWhenFarAway = true, invisible;

    public LivingEntityImpl(UUID id, EntityType type, Location location) { super(id, type, location); }

    @Override public double getHealth() { return health; }
    @Override public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Override
    public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + h + ")");
        health = h;
        if (h <= 0) die();
    }

    /**
     * Any attribute gets a new instance, so this never gives null, unlike Paper, which gives null
     * for attributes the entity lacks.
     */
    @Override public AttributeInstance getAttribute(Attribute a) { return attributes.computeIfAbsent(a, AttributeInstance::new); }
    @Override public EntityEquipment getEquipment() { return equipment; }
    /**
     * Eye height is a fixed 1.62 for every type, unlike Paper, which uses each entity's own.
     */
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    @Override public void setCanPickupItems(boolean b) { canPickup = b; }
    @Override public boolean getCanPickupItems() { return canPickup; }
    @Override public void setRemoveWhenFarAway(boolean b) { removeWhenFarAway = b; }
    @Override public void setInvisible(boolean b) { invisible = b; }
    @Override public boolean isInvisible() { return invisible; }

    /**
     * Without a source no damage event fires here, unlike Paper, where every call fires one.
     */
    @Override public void damage(double amount) { damage(amount, null); }

    @Override
    public void damage(double amount, Entity source) {
        if (isDead()) return;
        if (source != null) {
            EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(source, this, amount);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) return;
            amount = ev.getDamage();
        }
        health = Math.max(0, health - amount);
        if (health <= 0) die();
    }

    /** Tells the death event, drops what it leaves and takes the entity out of the world. */
    protected void die() {
        List<ItemStack> drops = new ArrayList<>(deathDrops());
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, drops));
        for (ItemStack d : drops) if (d != null && !d.isEmpty()) getWorld().dropItemNaturally(getLocation(), d);
        remove();
    }

    /** What the entity leaves by default: the equipment its drop chances let fall. */
    protected List<ItemStack> deathDrops() {
        List<ItemStack> out = new ArrayList<>();
        for (int s = 0; s < 6; s++) {
            ItemStack it = equipment.get(s);
            if (!it.isEmpty() && Math.random() < equipment.getDropChance(s)) out.add(it.clone());
        }
        return out;
    }
}
