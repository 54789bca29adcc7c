// Stand-in for the Paper API (see README): the entity kinds the plug-in and the host spawn.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Several kinds share one interface here, such as HUSK and DROWNED with Zombie, where Bukkit
     * gives each its own, like Husk.
     */
    ZOMBIE(Zombie.class), HUSK(Zombie.class), DROWNED(Zombie.class), ZOMBIE_VILLAGER(Zombie.class),
    SKELETON(Skeleton.class), STRAY(Skeleton.class), WITHER_SKELETON(Skeleton.class), CREEPER(Creeper.class),
    SPIDER(Mob.class), CAVE_SPIDER(Mob.class), BLAZE(Mob.class), ENDERMAN(Mob.class), WITCH(Mob.class), PILLAGER(Mob.class),
    VINDICATOR(Mob.class), EVOKER(Mob.class), PIGLIN(Mob.class), PIGLIN_BRUTE(Mob.class), SILVERFISH(Mob.class), SLIME(Mob.class),
    VEX(Mob.class), PHANTOM(Mob.class), RAVAGER(Mob.class), IRON_GOLEM(Mob.class), WOLF(Mob.class), PIG(Mob.class), COW(Mob.class),
    ITEM(Item.class), ITEM_DISPLAY(ItemDisplay.class), SMALL_FIREBALL(SmallFireball.class), EVOKER_FANGS(EvokerFangs.class),
    PLAYER(Player.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> cls) { this.entityClass = cls; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** The first kind spawned as this class. */
    public static EntityType fromClass(Class<?> cls) {
        for (EntityType t : values()) if (t.entityClass == cls) return t;
        throw new IllegalArgumentException("No entity kind for " + cls.getName());
    }
}
