/*
 * Runs the coin pouch window. Right-clicking a valid pouch opens a CoinGui inventory, recognised
 * later by its CoinGuiHolder. Its deposit slots accept only valid coins, and its buttons close the
 * window, redeem the deposited coins, or withdraw a coin of the denomination mapped to the clicked
 * slot. Click and drag handlers keep all other top slots unchangeable. Closing the window hands
 * back anything left in deposit slots, and the balance head is refreshed after every deposit or
 * withdrawal.
 */
package de.branotor.progressiondungeonrw.currency.listener;

import de.branotor.progressiondungeonrw.currency.CurrencyConfig;
import de.branotor.progressiondungeonrw.currency.CurrencyDatabase;
import de.branotor.progressiondungeonrw.currency.CurrencyService;
import de.branotor.progressiondungeonrw.currency.gui.CoinGui;
import de.branotor.progressiondungeonrw.currency.gui.CoinGuiHolder;
import de.branotor.progressiondungeonrw.currency.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class CoinPouchListener implements Listener {
    private final CurrencyService currency;
    private final CoinGui gui;

    public CoinPouchListener(CurrencyService currency) {
        this.currency = currency;
        this.gui = new CoinGui(currency);
    }

    @EventHandler
    public void onUsePouch(PlayerInteractEvent e) {
        if (!currency.isEnabled()) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack hand = e.getItem();
        if (hand == null) return;
        if (!currency.isValidPouch(hand)) return;
        // The interaction is cancelled so the held pouch does not also perform its default use
        // when the window opens.
        e.setCancelled(true);
        Player p = e.getPlayer();
        p.openInventory(gui.create(p));
    }

    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        if (!currency.isEnabled()) return;

        if (!(e.getWhoClicked() instanceof Player p)) return;

        Inventory top = e.getView().getTopInventory();
        if (top == null) return;
        if (!(top.getHolder() instanceof CoinGuiHolder holder)) return;

        int rawSlot = e.getRawSlot();
        int topSize = top.getSize();

        // We'll handle interactions inside TOP inventory (the coin gui), including clicks outside the window.
        if (rawSlot < topSize) {
            // Every top-inventory click starts out cancelled; only the deposit-slot branch below
            // switches it back on.
            e.setCancelled(true);

            int slot = e.getSlot();
            CurrencyConfig cfg = currency.getConfig();

            // Deposit slots are interactive
            if (cfg.depositSlots().contains(slot)) {
                ItemStack cursor = e.getCursor();

                // Player is placing from cursor into deposit slot
                if (cursor != null && !cursor.getType().isAir()) {
                    // A cursor holding anything that is not a valid coin keeps the click
                    // cancelled, so foreign items never enter a deposit slot.
                    if (currency.isValidCoin(cursor)) {
                        // Only valid coins may be placed
                        e.setCancelled(false);
                    } else {
                        e.setCancelled(true);
                    }
                    return;
                }

                // Otherwise allow taking coins from deposit slots
                e.setCancelled(false);
                // With an empty cursor the click is allowed, which lets the player pick up
                // whatever sits in the deposit slot.
                return;
            }

            // Close
            if (slot == cfg.closeButtonSlot()) {
                p.closeInventory();
                return;
            }

            // Deposit
            if (slot == cfg.depositButtonSlot()) {
                handleDeposit(p, top);
                gui.updateBalanceHead(top, p);
                return;
            }

            // Withdraw slot?
            Integer denom = holder.getDenomBySlot().get(slot);
            if (denom != null) {
                handleWithdraw(p, denom);
                gui.updateBalanceHead(top, p);
                return;
            }

            // Other slots (filler) do nothing.
            return;
        }

        // Bottom inventory interaction => allow shift-click to deposit (only coins)
        if (e.isShiftClick()) {
            // A shift-click on a valid coin in the player's own inventory replaces the default
            // transfer with placement into empty deposit slots.
            ItemStack current = e.getCurrentItem();
            if (currency.isValidCoin(current)) {
                e.setCancelled(true);
                moveCoinIntoDeposit(top, p, current);
                gui.updateBalanceHead(top, p);
            }
        }
    }

    @EventHandler
    public void onInvDrag(InventoryDragEvent e) {
        if (!currency.isEnabled()) return;
        Inventory top = e.getView().getTopInventory();
        if (top == null || !(top.getHolder() instanceof CoinGuiHolder)) return;

        // Only allow raw slots within deposit
        CurrencyConfig cfg = currency.getConfig();
        int topSize = top.getSize();
        // Raw slots at or above the top size belong to the player's inventory and are not
        // restricted. Any dragged slot in the top that is not a deposit slot cancels the whole
        // drag.
        for (int raw : e.getRawSlots()) {
            if (raw < topSize) {
                if (!cfg.depositSlots().contains(raw)) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // If cursor is not a coin, cancel.
        ItemStack cursor = e.getOldCursor();
        // Even a drag limited to deposit slots is cancelled unless the dragged item is a valid
        // coin.
        if (cursor != null && !cursor.getType().isAir() && !currency.isValidCoin(cursor)) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        if (!currency.isEnabled()) return;
        Inventory inv = e.getInventory();
        if (inv == null || !(inv.getHolder() instanceof CoinGuiHolder)) return;
        if (!(e.getPlayer() instanceof Player p)) return;

        // Return any leftover items in deposit slots to player
        CurrencyConfig cfg = currency.getConfig();
        // Each leftover is cleared from the slot before it is handed back, and slots outside the
        // inventory's bounds are skipped.
        for (int slot : cfg.depositSlots()) {
            if (slot < 0 || slot >= inv.getSize()) continue;
            ItemStack it = inv.getItem(slot);
            if (it == null || it.getType().isAir()) continue;
            inv.setItem(slot, null);
            giveOrDrop(p, it);
        }
    }

    /**
     * Gathers every parseable coin from the deposit slots, deposits them in one call, then clears
     * only the slots whose coin ids came back as redeemed. Coins that were not redeemed stay in
     * place and return to the player on close.
     */
    private void handleDeposit(Player p, Inventory inv) {
        CurrencyConfig cfg = currency.getConfig();

        List<CurrencyService.CoinData> coins = new ArrayList<>();
        // If two slots hold the same coin id, the map keeps the later slot, so only that slot is
        // cleared when the id is redeemed.
        Map<UUID, Integer> byIdToSlot = new HashMap<>();

        for (int slot : cfg.depositSlots()) {
            if (slot < 0 || slot >= inv.getSize()) continue;
            ItemStack it = inv.getItem(slot);
            if (it == null || it.getType().isAir()) continue;
            currency.parseCoin(it).ifPresent(cd -> {
                coins.add(cd);
                byIdToSlot.put(cd.coinId(), slot);
            });
        }

        // With no coins found, the deposit service is not called at all.
        if (coins.isEmpty()) return;

        CurrencyDatabase.DepositResult res = currency.depositCoins(p, coins);

        // Remove successfully redeemed coin items from GUI by coinId
        for (UUID id : res.redeemedCoins()) {
            Integer slot = byIdToSlot.get(id);
            if (slot != null) {
                inv.setItem(slot, null);
            }
        }
    }

    private void handleWithdraw(Player p, int denom) {
        // When no coin is produced, for example because the withdrawal is refused, nothing is
        // given.
        currency.withdrawCoin(p, denom).ifPresent(coin -> {
            giveOrDrop(p, coin);
        });
    }

    /**
     * Moves the source stack one item at a time, rescanning for the first empty deposit slot on
     * each pass. Each copy keeps the source's coin id and signature. For example, a stack of 5
     * with 3 empty slots fills those 3 and leaves 2 in the player's inventory.
     */
    private void moveCoinIntoDeposit(Inventory top, Player p, ItemStack from) {
        if (from == null || from.getType().isAir()) return;

        // Move as many as fit, one by one
        CurrencyConfig cfg = currency.getConfig();
        int remaining = from.getAmount();
        while (remaining > 0) {
            int emptySlot = -1;
            for (int slot : cfg.depositSlots()) {
                if (slot < 0 || slot >= top.getSize()) continue;
                ItemStack cur = top.getItem(slot);
                if (cur == null || cur.getType().isAir()) {
                    emptySlot = slot;
                    break;
                }
            }
            if (emptySlot == -1) break;

            ItemStack one = from.clone();
            one.setAmount(1);
            top.setItem(emptySlot, one);
            remaining--;
        }

        // Whatever did not fit stays in the player's inventory
        from.setAmount(remaining);
    }

    private void giveOrDrop(Player p, ItemStack it) {
        PlayerInventory inv = p.getInventory();
        // addItem returns whatever did not fit. Those leftovers are dropped at the player's
        // location, and a single inventory-full message is sent however many stacks overflowed.
        HashMap<Integer, ItemStack> rest = inv.addItem(it);
        if (!rest.isEmpty()) {
            for (ItemStack r : rest.values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), r);
            }
            p.sendMessage(Text.color(currency.getConfig().msgInventoryFull()));
        }
    }
}
