/*
 * Container kinds that loot tables and markers distinguish: chest or barrel.
 */
package de.branotor.progressiondungeonrw.loot;

public enum LootContainerType {
    CHEST,
    BARREL
}
