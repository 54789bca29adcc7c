/*
 * Marks an inventory as a coin GUI and carries the owning player's id plus a read-only snapshot of
 * which denomination each slot pays out. The inventory reference is set once, after the inventory
 * is created.
 */
package de.branotor.progressiondungeonrw.currency.gui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class CoinGuiHolder implements InventoryHolder {
    private final UUID playerId;
    private final Map<Integer, Integer> denomBySlot;
    private Inventory inventory;

    public CoinGuiHolder(UUID playerId, Map<Integer, Integer> denomBySlot) {
        this.playerId = playerId;
        // Copying into an unmodifiable map keeps later changes to the caller's map out; null
        // becomes an empty map.
        this.denomBySlot = denomBySlot == null ? Map.of() : Collections.unmodifiableMap(new HashMap<>(denomBySlot));
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Map<Integer, Integer> getDenomBySlot() {
        return denomBySlot;
    }

    public void setInventory(Inventory inv) {
        this.inventory = inv;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
