// Stand-in for the Paper API (see README).
package org.bukkit.entity;

public interface Ageable extends Entity {
    boolean isAdult();
    void setAdult();
    void setBaby();
}
