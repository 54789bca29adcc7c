// Stand-in for the Paper API (see README).
package org.bukkit.entity;

public interface SmallFireball extends Projectile {
    void setIsIncendiary(boolean incendiary);
    void setYield(float yield);
}
