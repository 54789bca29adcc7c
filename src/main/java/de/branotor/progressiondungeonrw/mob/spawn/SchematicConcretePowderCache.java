/*
 * Reads a schematic file through WorldEdit, copies it into a clipboard whose region starts at the
 * origin, and scans every block for ids ending in "concrete_powder", recording each as a marker
 * with its position and Bukkit material. get is the entry point: it reuses a cached result only
 * while the file's lastModified still matches, and otherwise calls load, which chains
 * readClipboard and then normalizeClipboard. A failed load is logged and returns null. That null
 * is never cached, so the next get tries again.
 */
package de.branotor.progressiondungeonrw.mob.spawn;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;

import de.branotor.progressiondungeonrw.Main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Loads schematic and extracts all *_concrete_powder blocks as maker markers.
 * Cached by file path + lastModified.
 */
public final class SchematicConcretePowderCache {

    private final Main plugin;

    public record Marker(int x, int y, int z, Material material) {}
    public record MarkerData(long lastModified, int widthX, int lengthZ, List<Marker> markers) {}

    /**
     * Keyed by absolute path. Each value carries the lastModified it was built from, which get
     * compares to decide whether the entry is stale.
     */
    private final Map<String, MarkerData> cache = new HashMap<>();

    public SchematicConcretePowderCache(Main plugin) {
        this.plugin = plugin;
    }

    public void clear() { cache.clear(); }

    public MarkerData get(File schemFile) {
        if (schemFile == null) return null;
        String key = schemFile.getAbsolutePath();
        long lm = schemFile.lastModified();
        MarkerData c = cache.get(key);
        // Any change in the file's modification time forces a full reload rather than returning
        // the old markers.
        if (c != null && c.lastModified == lm) return c;

        MarkerData loaded = load(schemFile);
        if (loaded != null) cache.put(key, loaded);
        return loaded;
    }

    private MarkerData load(File file) {
        try {
            Clipboard raw = readClipboard(file);
            Clipboard cb = normalizeClipboard(raw);

            BlockVector3 min = cb.getRegion().getMinimumPoint();
            BlockVector3 max = cb.getRegion().getMaximumPoint();

            // Bounds are inclusive, so min.x 0 and max.x 4 give a width of 5.
            int widthX = (max.x() - min.x()) + 1;
            int lengthZ = (max.z() - min.z()) + 1;

            List<Marker> markers = new ArrayList<>();

            // Because the clipboard was normalized, min is zero, and marker coordinates are
            // offsets inside the schematic rather than world positions.
            for (int x = min.x(); x <= max.x(); x++) {
                for (int y = min.y(); y <= max.y(); y++) {
                    for (int z = min.z(); z <= max.z(); z++) {
                        BlockState state = cb.getBlock(BlockVector3.at(x, y, z));
                        if (state == null) continue;

                        String id = state.getBlockType().getId(); // e.g. "minecraft:red_concrete_powder"
                        if (id == null) continue;
                        if (!id.endsWith("concrete_powder")) continue;

                        String matName = id;
                        // Strips the namespace and uppercases, so "minecraft:red_concrete_powder"
                        // becomes "RED_CONCRETE_POWDER" for matchMaterial. Names it cannot resolve
                        // are skipped.
                        if (matName.startsWith("minecraft:")) matName = matName.substring("minecraft:".length());
                        matName = matName.toUpperCase(Locale.ROOT);

                        Material m = Material.matchMaterial(matName);
                        if (m == null) continue;

                        markers.add(new Marker(x, y, z, m));
                    }
                }
            }

            // The copied list cannot be modified, so callers cannot alter the cached markers.
            return new MarkerData(file.lastModified(), widthX, lengthZ, List.copyOf(markers));
        } catch (Throwable t) {
            plugin.getLogger().warning("Maker-marker load failed for " + file.getName() + ": " + t.getMessage());
            return null;
        }
    }

    private static Clipboard readClipboard(File file) throws Exception {
        ClipboardFormat format = ClipboardFormats.findByFile(file);
        // The format is chosen from the file itself; a null result means WorldEdit recognizes no
        // format for it.
        if (format == null) throw new IllegalStateException("Unknown schematic format: " + file.getName());

        // Try-with-resources closes the reader and both streams even when read throws.
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ClipboardReader reader = format.getReader(bis)) {
            return reader.read();
        }
    }

    private static Clipboard normalizeClipboard(Clipboard src) throws Exception {
        BlockVector3 min = src.getRegion().getMinimumPoint();
        BlockVector3 max = src.getRegion().getMaximumPoint();

        int w = (max.x() - min.x()) + 1;
        int h = (max.y() - min.y()) + 1;
        int l = (max.z() - min.z()) + 1;

        // The region has the same size as the source but runs from zero to (w-1, h-1, l-1).
        CuboidRegion newRegion = new CuboidRegion(BlockVector3.ZERO, BlockVector3.at(w - 1, h - 1, l - 1));
        BlockArrayClipboard dst = new BlockArrayClipboard(newRegion);
        dst.setOrigin(BlockVector3.ZERO);

        // The copy takes the source region's minimum point as its start and places it at ZERO,
        // shifting every block by minus min.
        ForwardExtentCopy copy = new ForwardExtentCopy(src, src.getRegion(), dst, BlockVector3.ZERO);
        copy.setCopyingEntities(true);
        copy.setCopyingBiomes(false);
        // Runs the copy to completion before dst is returned and scanned.
        Operations.complete(copy);
        return dst;
    }
}
