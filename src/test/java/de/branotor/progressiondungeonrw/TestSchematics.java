package de.branotor.progressiondungeonrw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

/** Writes small Sponge schematics (version 2, gzip NBT) for the tests. */
public final class TestSchematics {

    /** The eleven module files DungeonGenerator lays out. */
    public static final List<String> MODULES = List.of("start.schem", "boss.schem", "miniboss.schem", "falle_1.schem", "gerade.schem",
            "ecke.schem", "ecke-ok.schem", "kreuzung.schem", "kreuzung-ok.schem", "sackgasse-ok.schem", "sackgasse-mk.schem");

    private TestSchematics() {}

    /** A 16 x 2 x 16 module: a stone floor at y 0 and the given blocks ("x,y,z" -> block state) on top. */
    public static void write(File file, Map<String, String> extra) throws IOException {
        Map<String, String> blocks = new LinkedHashMap<>();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) blocks.put(x + ",0," + z, "minecraft:stone");
        blocks.putAll(extra);
        Map<String, Integer> palette = new LinkedHashMap<>();
        palette.put("minecraft:air", 0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int y = 0; y < 2; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int id = palette.computeIfAbsent(blocks.getOrDefault(x + "," + y + "," + z, "minecraft:air"), k -> palette.size());
                    for (; id >= 0x80; id >>>= 7) data.write((id & 0x7F) | 0x80);
                    data.write(id);
                }
            }
        }
        CompoundBinaryTag.Builder pal = CompoundBinaryTag.builder();
        palette.forEach(pal::putInt);
        CompoundBinaryTag root = CompoundBinaryTag.builder()
                .putInt("Version", 2).putShort("Width", (short) 16).putShort("Height", (short) 2).putShort("Length", (short) 16)
                .put("Palette", pal.build()).putInt("PaletteMax", palette.size()).putByteArray("BlockData", data.toByteArray())
                .putIntArray("Offset", new int[] {0, 0, 0}).build();
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            BinaryTagIO.writer().write(root, out, BinaryTagIO.Compression.GZIP);
        }
    }

    /**
     * Writes all eleven modules into the plug-in's schematics folder, with extra blocks for some of them. The start
     * module stands its spawn (the cell's centre, y 66) on a 2 x 2 block, as the instance service expects of a
     * generated dungeon.
     */
    public static void writeModules(Main plugin, Map<String, Map<String, String>> extras) throws IOException {
        for (String name : MODULES) {
            Map<String, String> blocks = new LinkedHashMap<>();
            if (name.equals("start.schem")) for (String p : List.of("7,1,7", "7,1,8", "8,1,7", "8,1,8")) blocks.put(p, "minecraft:stone");
            blocks.putAll(extras.getOrDefault(name, Map.of()));
            write(new File(plugin.getDataFolder(), "schematics/" + name), blocks);
        }
    }
}
