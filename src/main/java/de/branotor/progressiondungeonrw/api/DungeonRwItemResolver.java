/*
 * Lets ProgressionAPI recognise the dungeon plate. matches accepts the same four spellings as
 * DungeonRwItemProvider and then inspects the stack, and identify maps any plate to one fixed id.
 */
package de.branotor.progressiondungeonrw.api;

import de.branotor.progressionapi.item.ItemIdentityResolver;
import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.instance.DungeonPlateItem;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public final class DungeonRwItemResolver implements ItemIdentityResolver {

    private final Main plugin;

    public DungeonRwItemResolver(Main plugin) {
        this.plugin = plugin;
    }

    public String getResolverId() {
        return "ProgressionDungeonRW";
    }

    public boolean matches(ItemStack item, String spec) {
        if (item == null || spec == null) return false;
        String s = spec.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return false;

        // A recognised spec still yields false if the stack is not a plate. Any other spec is
        // rejected without looking at the item.
        if (s.equals("dungeon_plate")
                || s.equals("pungeon_plate")
                || s.equals("pdrw:dungeon_plate")
                || s.equals("progressiondungeonrw:dungeon_plate")) {
            return DungeonPlateItem.isDungeonPlateItem(plugin, item);
        }

        return false;
    }

    public Optional<String> identify(ItemStack item) {
        if (DungeonPlateItem.isDungeonPlateItem(plugin, item)) {
            // identify always reports pdrw:dungeon_plate, whichever of the accepted spellings was
            // used to create the item.
            return Optional.of("pdrw:dungeon_plate");
        }
        return Optional.empty();
    }
}
