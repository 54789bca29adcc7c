/*
 * Builds a single coin item from the configured material, name and lore and tags it in its
 * persistent data with a coin marker, its value, its id and a signature. The signature comes from
 * the injected signer applied to the text "coin:<id>:<value>". Anything that checks these coins
 * later needs the same four keys and the same payload format.
 */
package de.branotor.progressiondungeonrw.currency.items;

import de.branotor.progressiondungeonrw.currency.CurrencyConfig;
import de.branotor.progressiondungeonrw.currency.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoinFactory {
    private final JavaPlugin plugin;
    private final CurrencyConfig cfg;
    private final NamespacedKey kCoin;
    private final NamespacedKey kValue;
    private final NamespacedKey kCoinId;
    private final NamespacedKey kSig;
    private final Function<String, String> signer;

    public CoinFactory(JavaPlugin plugin, CurrencyConfig cfg, NamespacedKey kCoin, NamespacedKey kValue, NamespacedKey kCoinId, NamespacedKey kSig, Function<String, String> signer) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.kCoin = kCoin;
        this.kValue = kValue;
        this.kCoinId = kCoinId;
        this.kSig = kSig;
        this.signer = signer;
    }

    /**
     * If the material yields no item meta, the bare one-item stack is returned with no name, lore
     * or persistent tags, so it will not carry the coin data.
     */
    public ItemStack create(UUID coinId, int value) {
        Material mat = cfg.coinMaterial();
        ItemStack stack = new ItemStack(mat, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;

        meta.setDisplayName(Text.color(cfg.coinName()));

        List<String> lore = new ArrayList<>();
        List<String> raw = cfg.coinLore();
        if (raw != null) {
            for (String line : raw) {
                // Each lore line has the %value% placeholder replaced with the formatted amount
                // before colour codes are applied, so a template like "Worth %value%" shows the
                // coin's own value.
                lore.add(Text.color(line.replace("%value%", Text.formatAmount(value))));
            }
        }
        if (!lore.isEmpty()) meta.setLore(lore);

        // A base of zero or less leaves custom model data unset, so every coin looks the same.
        int cmdBase = cfg.coinCmdBase();
        if (cmdBase > 0) {
            // index into denominations
            int idx = cfg.denomIndex(value);
            if (idx >= 0) {
                // A known denomination gets base plus index plus one. For example, base 1000 and
                // index 2 give 1003. A value not found in the denominations (negative index) falls
                // back to the base itself, 1000.
                meta.setCustomModelData(cmdBase + (idx + 1));
            } else {
                meta.setCustomModelData(cmdBase);
            }
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(kCoin, PersistentDataType.INTEGER, 1);
        pdc.set(kValue, PersistentDataType.INTEGER, value);
        pdc.set(kCoinId, PersistentDataType.STRING, coinId.toString());
        // For a coin worth 50, the signed payload is "coin:" followed by the UUID text, then
        // ":50", so changing either the id or the value changes the expected signature.
        pdc.set(kSig, PersistentDataType.STRING, signer.apply("coin:" + coinId + ":" + value));

        stack.setItemMeta(meta);
        return stack;
    }
}
