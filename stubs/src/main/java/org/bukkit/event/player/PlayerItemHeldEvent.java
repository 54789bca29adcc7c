// Stand-in for the Paper API (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    private final int previous, next;

    public PlayerItemHeldEvent(Player player, int previous, int next) { super(player); this.previous = previous; this.next = next; }

    public int getPreviousSlot() { return previous; }
    public int getNewSlot() { return next; }
}
