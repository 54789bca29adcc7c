// Stand-in for the Paper API (see README).
package org.bukkit.entity;

public interface Zombie extends Mob, Ageable {
    boolean isBaby();
    void setBaby(boolean baby);
}
