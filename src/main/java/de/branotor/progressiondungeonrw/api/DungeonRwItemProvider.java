/*
 * Lets ProgressionAPI create the dungeon plate from an id string. create normalises the id and
 * returns a plate stack for any of four accepted spellings, and returns an empty Optional
 * otherwise. getKnownIds lists the same four spellings.
 */
package de.branotor.progressiondungeonrw.api;

import de.branotor.progressionapi.item.CustomItemProvider;
import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.instance.DungeonPlateItem;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public final class DungeonRwItemProvider implements CustomItemProvider {

    private final Main plugin;

    public DungeonRwItemProvider(Main plugin) {
        this.plugin = plugin;
    }

    public String getProviderId() {
        return "ProgressionDungeonRW";
    }

    @Override
    public Optional<ItemStack> create(String id, int amount) {
        if (id == null) return Optional.empty();
        // Trimming and lower-casing with Locale.ROOT makes " PDRW:Dungeon_Plate " match,
        // independent of the server locale.
        String s = id.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return Optional.empty();

        if (s.equals("dungeon_plate")
                || s.equals("pungeon_plate")
                || s.equals("pdrw:dungeon_plate")
                || s.equals("progressiondungeonrw:dungeon_plate")) {
            // amount is passed on unchanged. Unknown or blank ids give Optional.empty() rather
            // than throwing an exception.
            return Optional.of(DungeonPlateItem.create(plugin, amount));
        }

        return Optional.empty();
    }

    public Collection<String> getKnownIds() {
        return List.of(
                "pdrw:dungeon_plate",
                "dungeon_plate",
                "pungeon_plate",
                "progressiondungeonrw:dungeon_plate"
        );
    }
}
