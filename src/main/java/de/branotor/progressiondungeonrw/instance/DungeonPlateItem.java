package de.branotor.progressiondungeonrw.instance;

import de.branotor.progressiondungeonrw.Main;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The dungeon plate: a stone pressure plate marked with a byte of 1 under this plugin's
 * "dungeon_plate" key. A plain stone pressure plate is not one.
 */
public final class DungeonPlateItem {

    private static final String KEY = "dungeon_plate";

    private DungeonPlateItem() {}

    /** The stack size is clamped to 1..64, as for party tokens. */
    public static ItemStack create(Main plugin, int amount) {
        ItemStack it = new ItemStack(Material.STONE_PRESSURE_PLATE, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName("§fSteindruckplatte §7(Dungeon Plate)");
        meta.setLore(List.of("§7Platzieren: Eingang zum Dungeon"));
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, KEY), PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    public static boolean isDungeonPlateItem(Main plugin, ItemStack item) {
        if (item == null || item.getType() != Material.STONE_PRESSURE_PLATE) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte v = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, KEY), PersistentDataType.BYTE);
        return v != null && v == 1;
    }
}
