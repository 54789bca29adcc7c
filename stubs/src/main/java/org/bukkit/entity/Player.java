// Stand-in for the Paper API (see README).
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    CompletableFuture<Boolean> teleportAsync(Location location);
    void kickPlayer(String message);
    Location getRespawnLocation();
    boolean isSneaking();
    /** The first non-air block the player looks at within the distance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
