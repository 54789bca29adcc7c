// Stand-in for the ProgressionEconomy plug-in (see README): writes a coin's id and value into an item and reads them back.
package de.branotor.progressioneconomy.coin;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class CoinCodec {
    public record CoinData(UUID coinId, int value) {}

    private final NamespacedKey kId;
    private final NamespacedKey kValue;

    public CoinCodec(Plugin plugin) {
        kId = new NamespacedKey(plugin, "coin_id");
        kValue = new NamespacedKey(plugin, "coin_value");
    }

    public ItemStack encode(CoinData c) {
        ItemStack stack = new ItemStack(Material.SUNFLOWER);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName("§6" + c.value() + " Aurelium");
        meta.getPersistentDataContainer().set(kId, PersistentDataType.STRING, c.coinId().toString());
        meta.getPersistentDataContainer().set(kValue, PersistentDataType.INTEGER, c.value());
        stack.setItemMeta(meta);
        return stack;
    }

    /** Empty for anything that is not a coin of this plug-in. */
    public Optional<CoinData> decode(ItemStack stack) {
        ItemMeta meta = stack == null ? null : stack.getItemMeta();
        if (meta == null) return Optional.empty();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(kId, PersistentDataType.STRING) || !pdc.has(kValue, PersistentDataType.INTEGER)) return Optional.empty();
        try {
            return Optional.of(new CoinData(UUID.fromString(pdc.get(kId, PersistentDataType.STRING)), pdc.get(kValue, PersistentDataType.INTEGER)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
