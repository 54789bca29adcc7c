// Stand-in for the Paper API (see README): creates the entity kinds the plug-in and the host spawn.
package standin.paper;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Entities {
    private Entities() {}

    public static final class ZombieImpl extends MobImpl implements Zombie {
        ZombieImpl(Location l, EntityType t) { super(UUID.randomUUID(), t, l); }
    }

    public static final class SkeletonImpl extends MobImpl implements Skeleton {
        SkeletonImpl(Location l, EntityType t) { super(UUID.randomUUID(), t, l); }
    }

    public static final class CreeperImpl extends MobImpl implements Creeper {
        private int radius = 3, fuse = 30;
        private boolean ignited;

        CreeperImpl(Location l, EntityType t) { super(UUID.randomUUID(), t, l); }

        @Override public void setExplosionRadius(int r) { radius = r; }
        @Override public int getExplosionRadius() { return radius; }
        @Override public void setMaxFuseTicks(int t) { fuse = t; }
        @Override public void setIgnited(boolean i) { ignited = i; }
        @Override public boolean isIgnited() { return ignited; }
    }

    public static final class ItemImpl extends EntityImpl implements Item {
        private ItemStack stack;
        int pickupDelay = 10;

        ItemImpl(Location l) { super(UUID.randomUUID(), EntityType.ITEM, l); }

        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(ItemStack s) { stack = s.clone(); }
    }

    public static final class ItemDisplayImpl extends EntityImpl implements ItemDisplay {
        private ItemStack stack;
        private Billboard billboard = Billboard.FIXED;
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

        ItemDisplayImpl(Location l) { super(UUID.randomUUID(), EntityType.ITEM_DISPLAY, l); }

        @Override public void setItemStack(ItemStack s) { stack = s == null ? null : s.clone(); }
        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setBillboard(Billboard b) { billboard = b; }
        @Override public Billboard getBillboard() { return billboard; }
        @Override public Transformation getTransformation() { return transformation; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
    }

    public static final class SmallFireballImpl extends EntityImpl implements SmallFireball {
        private ProjectileSource shooter;

        SmallFireballImpl(Location l) { super(UUID.randomUUID(), EntityType.SMALL_FIREBALL, l); }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource s) { shooter = s; }
        /**
         * Both setters drop their value, while Paper's fireball keeps the incendiary flag and the
         * yield for isIncendiary and getYield.
         */
        @Override public void setIsIncendiary(boolean b) { }
        @Override public void setYield(float y) { }
    }

    public static final class EvokerFangsImpl extends EntityImpl implements EvokerFangs {
        private LivingEntity owner;

        EvokerFangsImpl(Location l) { super(UUID.randomUUID(), EntityType.EVOKER_FANGS, l); }

        @Override public LivingEntity getOwner() { return owner; }
        @Override public void setOwner(LivingEntity o) { owner = o; }
    }

    /** Spawns for a plug-in: the spawn reason is CUSTOM. */
    public static <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> before, EntityType type) {
        return spawn(loc, cls, before, type, SpawnReason.CUSTOM);
    }

    /** Spawns a creature as the game would, for the given reason; the spawn event may cancel it. */
    public static <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> before, EntityType type, SpawnReason reason) {
        if (cls == Player.class) throw new IllegalArgumentException("Players join, they are not spawned");
        EntityImpl e = create(loc, cls, type);
        T t = cls.cast(e);
        if (before != null) before.accept(t);
        // Only living entities fire a spawn event; Paper also fires ItemSpawnEvent for items and
        // EntitySpawnEvent for other entities, so those spawns cannot be cancelled here.
        if (e instanceof LivingEntity le) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, reason);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) return t;
        }
        e.addToWorld();
        return t;
    }

    private static EntityImpl create(Location l, Class<?> cls, EntityType type) {
        if (cls == Zombie.class) return new ZombieImpl(l, type);
        if (cls == Skeleton.class) return new SkeletonImpl(l, type);
        if (cls == Creeper.class) return new CreeperImpl(l, type);
        if (cls == Item.class) return new ItemImpl(l);
        if (cls == ItemDisplay.class) return new ItemDisplayImpl(l);
        if (cls == SmallFireball.class) return new SmallFireballImpl(l);
        if (cls == EvokerFangs.class) return new EvokerFangsImpl(l);
        // Any other class gets a MobImpl, so cls.cast in spawn throws ClassCastException when
        // MobImpl does not implement it, where Paper spawns the class asked for.
        return new MobImpl(UUID.randomUUID(), type, l);
    }
}
