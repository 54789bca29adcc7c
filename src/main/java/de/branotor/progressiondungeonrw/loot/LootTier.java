/*
 * Loot quality levels; each container type has its own table for every level.
 */
package de.branotor.progressiondungeonrw.loot;

public enum LootTier {
    LOW,
    STANDARD,
    GOOD,
    EXTREME
}
