// Stand-in for the Paper API (see README): a player head's owner.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public void setOwningPlayer(Player player) { owner = player == null ? null : player.getUniqueId(); }

    @Override
    protected boolean extrasEqual(ItemMeta other) { return Objects.equals(((SkullMeta) other).owner, owner); }
}
