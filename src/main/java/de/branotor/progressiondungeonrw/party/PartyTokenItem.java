/*
 * Builds sunflower items that mark a player's part in a dungeon party, and reads them back. create
 * stores party id, role, mode and leader UUID as strings in the item's persistent data container,
 * next to a name and lore meant for players. isPartyToken and read recognise tokens by those
 * stored values only, not by name or lore. hasToken and consumeOne scan a player's inventory
 * through read for a token matching a party id and role, and giveOrDrop hands new tokens out.
 */
package de.branotor.progressiondungeonrw.party;

import de.branotor.progressiondungeonrw.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Erzeugt und erkennt Party-Marken (Sunflower).
 */
public final class PartyTokenItem {

    private final Main plugin;

    /**
     * Each key joins the plugin namespace with a fixed name, so tokens made earlier stay readable
     * only while these names stay the same.
     */
    private final NamespacedKey kPartyId;
    private final NamespacedKey kRole;
    private final NamespacedKey kMode;
    private final NamespacedKey kLeader;

    public PartyTokenItem(Main plugin) {
        this.plugin = plugin;
        this.kPartyId = new NamespacedKey(plugin, "party_id");
        this.kRole = new NamespacedKey(plugin, "party_role");
        this.kMode = new NamespacedKey(plugin, "party_mode");
        this.kLeader = new NamespacedKey(plugin, "party_leader");
    }

    public ItemStack create(PartyMode mode, PartyTokenRole role, UUID partyId, UUID leaderUuid, int amount) {
        Material mat = Material.SUNFLOWER;
        // The stack size is clamped to 1..64, e.g. an amount of 0 gives 1 and 100 gives 64.
        ItemStack it = new ItemStack(mat, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = it.getItemMeta();

        // SOLO always gets the gold leader name, whatever role is passed. For the other modes,
        // only LEADER gets the gold name and members get a yellow one.
        String name = switch (mode) {
            case SOLO -> "§6" + mode.display() + " Leader Marke";
            case DUO, TRIO, QUARTETT, QUINTETT, SEXTETT, SEPTETT, OKTETT, NONETT, DEZETT ->
                (role == PartyTokenRole.LEADER ? "§6" + mode.display() + " Leader Marke" : "§e" + mode.display() + " Marke");
        };
        meta.setDisplayName(name);

        List<String> lore = new ArrayList<>();
        lore.add("§7Dungeon Gruppe: §f" + pretty(mode));
        lore.add(role == PartyTokenRole.LEADER ? "§7Rolle: §6Leader" : "§7Rolle: §eMitspieler");
        lore.add("§8ID: " + partyId);
        meta.setLore(lore);

        // Enums are stored by name() so that valueOf in read can restore them, and the UUIDs are
        // stored via toString for UUID.fromString.
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(kPartyId, PersistentDataType.STRING, partyId.toString());
        pdc.set(kRole, PersistentDataType.STRING, role.name());
        pdc.set(kMode, PersistentDataType.STRING, mode.name());
        pdc.set(kLeader, PersistentDataType.STRING, leaderUuid.toString());

        it.setItemMeta(meta);
        return it;
    }

    public boolean isPartyToken(ItemStack it) {
        if (it == null || it.getType() != Material.SUNFLOWER) return false;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return false;
        // The leader key is not required here, so an item without it still counts as a token, and
        // read then gives a null leaderUuid.
        return meta.getPersistentDataContainer().has(kPartyId, PersistentDataType.STRING)
                && meta.getPersistentDataContainer().has(kRole, PersistentDataType.STRING)
                && meta.getPersistentDataContainer().has(kMode, PersistentDataType.STRING);
    }

    public PartyTokenData read(ItemStack it) {
        if (!isPartyToken(it)) return null;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String partyIdStr = pdc.get(kPartyId, PersistentDataType.STRING);
        String roleStr = pdc.get(kRole, PersistentDataType.STRING);
        String modeStr = pdc.get(kMode, PersistentDataType.STRING);
        String leaderStr = pdc.get(kLeader, PersistentDataType.STRING);

        // A malformed UUID, an unknown enum name or a missing value throws inside this block. read
        // then returns null, so the item is treated like a non-token.
        try {
            UUID partyId = UUID.fromString(partyIdStr);
            PartyTokenRole role = PartyTokenRole.valueOf(roleStr);
            PartyMode mode = PartyMode.valueOf(modeStr);
            UUID leader = leaderStr != null ? UUID.fromString(leaderStr) : null;
            return new PartyTokenData(partyId, mode, role, leader);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public boolean hasToken(Player p, UUID partyId, PartyTokenRole role) {
        if (p == null) return false;
        PlayerInventory inv = p.getInventory();
        // Empty slots pass through read as null and are skipped.
        for (ItemStack it : inv.getContents()) {
            PartyTokenData d = read(it);
            if (d == null) continue;
            if (d.partyId().equals(partyId) && d.role() == role) return true;
        }
        return false;
    }

    public boolean consumeOne(Player p, UUID partyId, PartyTokenRole role) {
        if (p == null) return false;
        PlayerInventory inv = p.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack it = contents[i];
            PartyTokenData d = read(it);
            if (d == null) continue;
            if (!d.partyId().equals(partyId) || d.role() != role) continue;

            // Only the first matching stack loses one item. A stack of one is removed from its
            // slot rather than set to amount 0.
            int amt = it.getAmount();
            if (amt <= 1) {
                contents[i] = null;
            } else {
                it.setAmount(amt - 1);
            }
            // The changed array is written back so that the cleared slot or lowered amount reaches
            // the inventory.
            inv.setContents(contents);
            return true;
        }
        return false;
    }

    public void giveOrDrop(Player p, ItemStack it) {
        if (p == null || it == null) return;
        // addItem returns whatever did not fit. Each leftover stack is dropped one block above the
        // player's position, so nothing is lost when the inventory is full.
        HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(it);
        if (!leftover.isEmpty()) {
            leftover.values().forEach(st -> p.getWorld().dropItemNaturally(p.getLocation().add(0, 1, 0), st));
        }
    }

    /**
     * Guards against null for the lore line.
     */
    private static String pretty(PartyMode mode) {
        return mode == null ? "" : mode.display();
    }

    /**
     * Decoded token contents. leaderUuid is null when the token has no leader key.
     */
    public record PartyTokenData(UUID partyId, PartyMode mode, PartyTokenRole role, UUID leaderUuid) {
    }
}
