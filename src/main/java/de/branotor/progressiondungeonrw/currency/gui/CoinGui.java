/*
 * Builds the 54-slot coin exchange inventory for one player: filler everywhere, configured deposit
 * slots cleared, one button per configured denomination, a balance head, and deposit and close
 * buttons. The slot-to-denomination map goes into a CoinGuiHolder set as the inventory holder, so
 * click handling can recover the owner and the value each slot pays out. updateBalanceHead later
 * redraws only the head after the balance changes.
 */
package de.branotor.progressiondungeonrw.currency.gui;

import de.branotor.progressiondungeonrw.currency.CurrencyConfig;
import de.branotor.progressiondungeonrw.currency.CurrencyService;
import de.branotor.progressiondungeonrw.currency.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class CoinGui {
    private final CurrencyService currency;
    private final CurrencyConfig cfg;

    public CoinGui(CurrencyService currency) {
        this.currency = currency;
        this.cfg = currency.getConfig();
    }

    /**
     * Items are written in this order: filler, cleared deposit slots, denomination buttons, then
     * head and the two buttons, so when configured slots overlap, the later item wins.
     */
    public Inventory create(Player player) {
        // map denominations to the fixed denomination slots
        List<Integer> denoms = cfg.denominations();
        Map<Integer, Integer> denomBySlot = new HashMap<>();
        int[] slots = buildDenomSlots();
        // Denominations fill the fixed slots in list order; any beyond the 21 slots get no button.
        for (int i = 0; i < slots.length && i < denoms.size(); i++) {
            denomBySlot.put(slots[i], denoms.get(i));
        }

        CoinGuiHolder holder = new CoinGuiHolder(player.getUniqueId(), denomBySlot);
        Inventory inv = Bukkit.createInventory(holder, 54, Text.color(cfg.guiTitle()));
        // The holder gets the inventory only after creation, since createInventory needs the
        // holder first.
        holder.setInventory(inv);

        ItemStack filler = glass(cfg.guiFiller());
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, filler);
        }

        // Deposit slots are left empty
        for (int s : cfg.depositSlots()) {
            // Out-of-range deposit slots are ignored instead of failing.
            if (s >= 0 && s < inv.getSize()) inv.setItem(s, null);
        }

        // Denomination buttons
        for (var e : denomBySlot.entrySet()) {
            inv.setItem(e.getKey(), denomButton(e.getValue()));
        }

        // Balance head
        inv.setItem(cfg.balanceHeadSlot(), balanceHead(player));

        // Deposit + Close
        inv.setItem(cfg.depositButtonSlot(), button(Material.LIME_DYE, "&aEinzahlen", List.of("&7Coins in die Einzahl-Slots legen", "&7und hier klicken")));
        inv.setItem(cfg.closeButtonSlot(), button(Material.BARRIER, "&cSchließen", List.of("&7GUI schließen")));

        return inv;
    }

    public void updateBalanceHead(Inventory inv, Player player) {
        inv.setItem(cfg.balanceHeadSlot(), balanceHead(player));
    }

    private ItemStack balanceHead(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) return head;

        meta.setOwningPlayer(player);
        meta.setDisplayName(Text.color("&eKontostand"));
        // Shows 0 while the economy is disabled, because getBalance returns 0 then.
        long bal = currency.getBalance(player.getUniqueId());

        meta.setLore(List.of(
                Text.color("&7Guthaben: &e" + Text.formatAmount(bal)),
                Text.color("&8Spieler-gebunden")
        ));

        head.setItemMeta(meta);
        return head;
    }

    private ItemStack denomButton(int value) {
        ItemStack item = new ItemStack(cfg.coinMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.setDisplayName(Text.color("&6" + Text.formatAmount(value)));
        meta.setLore(List.of(
                Text.color("&7Klick: &f1x auszahlen"),
                Text.color("&7Wert: &e" + Text.formatAmount(value))
        ));

        int cmdBase = cfg.coinCmdBase();
        // A base of 0 or below disables custom model data; otherwise base 1000 and the second
        // denomination (index 1) give 1002.
        if (cmdBase > 0) {
            int idx = cfg.denomIndex(value);
            if (idx >= 0) {
                meta.setCustomModelData(cmdBase + (idx + 1));
            }
        }

        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack glass(Material mat) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // A single space makes the filler show no visible item name.
            meta.setDisplayName(" ");
            it.setItemMeta(meta);
        }
        return it;
    }

    private static ItemStack button(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> out = new ArrayList<>();
                for (String l : lore) out.add(Text.color(l));
                meta.setLore(out);
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Columns 1 to 7 of the first three rows, skipping the edge columns 0 and 8: slots 1 to 7, 10
     * to 16 and 19 to 25, 21 in all.
     */
    private static int[] buildDenomSlots() {
        int[] out = new int[21];
        int i = 0;
        for (int r = 0; r < 3; r++) {
            int base = r * 9;
            for (int c = 1; c <= 7; c++) {
                out[i++] = base + c;
            }
        }
        return out;
    }
}
