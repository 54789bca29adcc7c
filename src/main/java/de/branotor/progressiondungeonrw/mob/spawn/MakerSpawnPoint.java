/*
 * One maker spawn position, tagged with maker ID and room key.
 */
package de.branotor.progressiondungeonrw.mob.spawn;

import org.bukkit.Location;

public record MakerSpawnPoint(String makerId, String roomKey, Location location) {}
