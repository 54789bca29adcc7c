// Stand-in for WorldEdit (see README): a world, here always a Bukkit world; setting a block also fills in a chest's
// items or a sign's front text from the block entity NBT. Blocks Bukkit does not know are skipped with one warning each.
package com.sk89q.worldedit.world;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class World implements Extent {
    private static final Logger LOG = Logger.getLogger("WorldEdit");
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private final org.bukkit.World world;

    public World(org.bukkit.World world) { this.world = world; }

    @Override
    public BlockState getBlock(BlockVector3 p) {
        return BlockState.parse(world.getBlockAt(p.x(), p.y(), p.z()).getBlockData().getAsString());
    }

    @Override
    public boolean setBlock(BlockVector3 p, BlockState state) {
        // Paper's createBlockData throws IllegalArgumentException on text it cannot parse rather
        // than returning null.
        BlockData data = Bukkit.createBlockData(state.getAsString());
        if (data == null) {
            String id = state.getBlockType().getId();
            if (WARNED.add(id)) LOG.warning("Skipping block unknown to the server: " + id);
            return false;
        }
        Block block = world.getBlockAt(p.x(), p.y(), p.z());
        block.setBlockData(data, false);
        if (state.getNbt() != null) applyBlockEntity(block, state.getNbt());
        return true;
    }

    private static void applyBlockEntity(Block block, CompoundBinaryTag nbt) {
        org.bukkit.block.BlockState tile = block.getState();
        if (tile instanceof Container container) {
            Inventory inv = container.getInventory();
            inv.clear();
            for (BinaryTag t : nbt.getList("Items")) {
                if (!(t instanceof CompoundBinaryTag item)) continue;
                Material m = Material.matchMaterial(item.getString("id"));
                int slot = item.getByte("Slot") & 0xFF;
                // Each item keeps only its material and count, and its name, enchantments and
                // other NBT are dropped, whereas WorldEdit restores the block entity's full NBT.
                if (m != null && slot < inv.getSize()) inv.setItem(slot, new ItemStack(m, item.getInt("count", item.getInt("Count", 1))));
            }
        } else if (tile instanceof Sign sign) {
            ListBinaryTag messages = nbt.getCompound("front_text").getList("messages"); // 1.20+; before: Text1..Text4
            for (int i = 0; i < 4; i++) {
                BinaryTag line = i < messages.size() ? messages.get(i) : nbt.get("Text" + (i + 1));
                if (line != null) sign.getSide(Side.FRONT).line(i, Component.text(plain(line)));
            }
            sign.update(true, false);
        }
    }

    /** The plain text of a line: a JSON text component, or (1.21.5+) a string or a compound with "text". */
    private static String plain(BinaryTag line) {
        if (line instanceof CompoundBinaryTag c) return c.getString("text");
        if (!(line instanceof StringBinaryTag s)) return "";
        try {
            return plain(JsonParser.parseString(s.value()));
        } catch (RuntimeException notJson) {
            return s.value();
        }
    }

    private static String plain(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsString();
        StringBuilder sb = new StringBuilder();
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("text")) sb.append(o.get("text").getAsString());
            e = o.has("extra") ? o.get("extra") : null;
        }
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) sb.append(plain(x));
        return sb.toString();
    }
}
