// Stand-in for WorldEdit (see README): reads a Sponge schematic (gzip NBT, versions 1-3): palette, varint block data
// and block entities; entities and biomes are not read. The region starts at the file's Offset and the origin is 0,0,0.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public class SpongeSchematicReader implements ClipboardReader {
    private final InputStream in;

    public SpongeSchematicReader(InputStream in) { this.in = in; }

    @Override
    public Clipboard read() throws IOException {
        CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP);
        if (root.get("Schematic") instanceof CompoundBinaryTag inner) root = inner; // v3
        boolean v3 = root.getInt("Version") >= 3;
        int w = root.getShort("Width") & 0xFFFF, h = root.getShort("Height") & 0xFFFF, l = root.getShort("Length") & 0xFFFF;
        if (w == 0 || h == 0 || l == 0) throw new IOException("Schematic has no size");

        int[] off = root.getIntArray("Offset");
        CompoundBinaryTag meta = root.getCompound("Metadata");
        BlockVector3 min = off.length == 3 ? BlockVector3.at(off[0], off[1], off[2])
                : BlockVector3.at(meta.getInt("WEOffsetX"), meta.getInt("WEOffsetY"), meta.getInt("WEOffsetZ"));
        BlockArrayClipboard clipboard = new BlockArrayClipboard(new CuboidRegion(min, min.add(BlockVector3.at(w - 1, h - 1, l - 1))));
        clipboard.setOrigin(BlockVector3.ZERO);

        CompoundBinaryTag blocks = v3 ? root.getCompound("Blocks") : root;
        CompoundBinaryTag paletteTag = blocks.getCompound("Palette");
        Map<Integer, BlockState> palette = new HashMap<>();
        // Each palette key is parsed as written here; WorldEdit, when the platform provides a data
        // fixer, first updates block states from a schematic whose DataVersion is older than the
        // running game's, which this stub never does.
        for (String key : paletteTag.keySet()) palette.put(paletteTag.getInt(key), BlockState.parse(key));

        byte[] data = blocks.getByteArray(v3 ? "Data" : "BlockData");
        int i = 0;
        for (int index = 0; index < w * h * l; index++) { // index = x + z * w + y * w * l
            int value = 0, shift = 0, b;
            do {
                if (i >= data.length) throw new IOException("Block data ends early");
                b = data[i++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            BlockState state = palette.get(value);
            if (state == null) throw new IOException("Palette has no id " + value);
            clipboard.setBlock(min.add(BlockVector3.at(index % w, index / (w * l), (index / w) % l)), state);
        }

        for (BinaryTag t : blocks.getList(blocks.contains("BlockEntities") ? "BlockEntities" : "TileEntities")) {
            if (!(t instanceof CompoundBinaryTag entity)) continue;
            int[] pos = entity.getIntArray("Pos");
            if (pos.length != 3) continue;
            BlockVector3 p = min.add(BlockVector3.at(pos[0], pos[1], pos[2]));
            clipboard.setBlock(p, clipboard.getBlock(p).withNbt(v3 ? entity.getCompound("Data") : entity));
        }
        return clipboard;
    }

    @Override
    public void close() throws IOException { in.close(); }
}
