/*
 * Turns a player's pickup of a coin item into a direct deposit to their balance instead of an
 * inventory pickup. The handler runs at HIGHEST priority and skips events that are already
 * cancelled, so earlier handlers can block it. Non-coin items and non-player entities are left to
 * normal pickup.
 */
package de.branotor.progressiondungeonrw.currency.listener;

import de.branotor.progressiondungeonrw.currency.CurrencyDatabase;
import de.branotor.progressiondungeonrw.currency.CurrencyService;

import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

public final class AutoCoinPickupListener implements Listener {
    private final CurrencyService currency;

    public AutoCoinPickupListener(CurrencyService currency) {
        this.currency = currency;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!currency.isEnabled()) return;
        if (!(e.getEntity() instanceof Player p)) return;

        Item item = e.getItem();
        Optional<CurrencyService.CoinData> cdOpt = currency.parseCoin(item.getItemStack());
        if (cdOpt.isEmpty()) return;

        // Cancel default pickup
        e.setCancelled(true);

        // Deposit the picked-up coin directly
        CurrencyDatabase.DepositResult res = currency.depositCoins(p, List.of(cdOpt.get()));
        // The ground item is removed only when the deposit credited something or marked the coin
        // invalid. Otherwise the pickup stays cancelled and the coin remains on the ground for a
        // later attempt.
        if (res.deposited() > 0 || res.invalidCount() > 0) {
            item.remove();
        }
    }
}
