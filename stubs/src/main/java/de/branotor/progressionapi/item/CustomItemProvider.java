// Stand-in for the ProgressionAPI plug-in's item type (see README): only what this project compiles against.
package de.branotor.progressionapi.item;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/** Creates the items of one plug-in by id. */
public interface CustomItemProvider {
    Optional<ItemStack> create(String id, int amount);
}
