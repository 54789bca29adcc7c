/*
 * Builds coin pouch item stacks with the configured material, name, lore and model data. Each
 * stack is marked with a pouch flag and a signature that the signer produces from the fixed text
 * "pouch". Because that payload carries no per-item data, every pouch made here holds the same
 * signature string.
 */
package de.branotor.progressiondungeonrw.currency.items;

import de.branotor.progressiondungeonrw.currency.CurrencyConfig;
import de.branotor.progressiondungeonrw.currency.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class PouchFactory {
    private final CurrencyConfig cfg;
    private final NamespacedKey kPouch;
    private final NamespacedKey kSig;
    private final Function<String, String> signer;

    public PouchFactory(JavaPlugin plugin, CurrencyConfig cfg, NamespacedKey kPouch, NamespacedKey kSig, Function<String, String> signer) {
        this.cfg = cfg;
        this.kPouch = kPouch;
        this.kSig = kSig;
        this.signer = signer;
    }

    /**
     * The requested amount is clamped to the range 1 to 64 before the stack is made, so 0 becomes
     * 1 and 100 becomes 64.
     */
    public ItemStack create(int amount) {
        if (amount < 1) amount = 1;
        if (amount > 64) amount = 64;

        Material mat = cfg.pouchMaterial();
        ItemStack stack = new ItemStack(mat, amount);
        ItemMeta meta = stack.getItemMeta();
        // Without item meta, the stack is returned untagged and so carries neither the pouch flag
        // nor the signature.
        if (meta == null) return stack;

        meta.setDisplayName(Text.color(cfg.pouchName()));

        List<String> lore = new ArrayList<>();
        List<String> raw = cfg.pouchLore();
        if (raw != null) {
            // Pouch lore only has its colour codes translated; unlike coin lore, no placeholders
            // are substituted.
            for (String line : raw) lore.add(Text.color(line));
        }
        if (!lore.isEmpty()) meta.setLore(lore);

        int cmd = cfg.pouchCmd();
        // A configured value of zero or less leaves custom model data unset.
        if (cmd > 0) meta.setCustomModelData(cmd);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(kPouch, PersistentDataType.INTEGER, 1);
        pdc.set(kSig, PersistentDataType.STRING, signer.apply("pouch"));

        stack.setItemMeta(meta);
        return stack;
    }
}
