/*
 * Cancels block placement when the item in hand is a party token, so these sunflowers stay items,
 * and tells the player why.
 */
package de.branotor.progressiondungeonrw.party;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Schützt Party-Marken (Sunflower) vor dem Platzieren.
 */
public final class PartyTokenListener implements Listener {

    private final PartyTokenItem tokenItem;

    public PartyTokenListener(PartyTokenItem tokenItem) {
        this.tokenItem = tokenItem;
    }

    /**
     * HIGHEST runs after lower priorities. With ignoreCancelled, this handler acts only on
     * placements that are still allowed at that point.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        ItemStack inHand = e.getItemInHand();
        if (!tokenItem.isPartyToken(inHand)) return;

        e.setCancelled(true);
        e.getPlayer().sendMessage("§cDiese Marke kann man nicht platzieren.");
    }
}
