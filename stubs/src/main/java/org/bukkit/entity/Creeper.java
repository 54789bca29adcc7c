// Stand-in for the Paper API (see README).
package org.bukkit.entity;

public interface Creeper extends Mob {
    void setExplosionRadius(int radius);
    int getExplosionRadius();
    void setMaxFuseTicks(int ticks);
    void setIgnited(boolean ignited);
    boolean isIgnited();
}
