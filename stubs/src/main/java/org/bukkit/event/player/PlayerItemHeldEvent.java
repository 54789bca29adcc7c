// Stand-in for the Paper API (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    private final int next;

    public PlayerItemHeldEvent(Player player, int next) { super(player); this.next = next; }

    public int getNewSlot() { return next; }
}
