/*
 * Reads a WorldEdit schematic file and copies it into a clipboard whose region starts at 0,0,0. It
 * then scans every block for eight wool colours, each standing for a container type and loot tier,
 * and returns their positions along with the footprint width and length. Results are cached by
 * absolute path and reused while the file's modification time is unchanged. A failed load is
 * logged and not cached, so it is retried on the next call.
 */
package de.branotor.progressiondungeonrw.loot;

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
import java.util.Map;

/**
 * Marker Cache
 *
 * Ziel:
 * - Lädt WorldEdit Schematic
 * - Normalisiert BlockVector3 (min → 0,0,0 via ForwardExtentCopy)
 * - Scannt alle Marker-Blöcke (wool) innerhalb der schematic
 * - Cached Ergebnis pro File + lastModified
 */
public final class SchematicMarkerCache {

    // ============================================================
    // MARKER DTOs
    // ============================================================
    public static final class Marker {
        /**
         * Coordinates are relative to the normalized clipboard, so x runs from 0 to widthX - 1 and
         * z from 0 to lengthZ - 1.
         */
        public final int x, y, z;
        public final LootContainerType container;
        public final LootTier tier;

        public Marker(int x, int y, int z, LootContainerType container, LootTier tier) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.container = container;
            this.tier = tier;
        }
    }

    /**
     * Holds the scan result for one file. lastModified is compared with the file's current time to
     * detect staleness, and the height is not kept.
     */
    public static final class MarkerData {
        public final long lastModified;
        public final int widthX, lengthZ;
        public final List<Marker> markers;

        public MarkerData(long lastModified, int widthX, int lengthZ, List<Marker> markers) {
            this.lastModified = lastModified;
            this.widthX = widthX;
            this.lengthZ = lengthZ;
            this.markers = markers;
        }
    }

    private final Main plugin;
    /**
     * Keyed by absolute path. An entry is replaced when the file's time differs and is removed
     * only by clear().
     */
    private final Map<String, MarkerData> cache = new HashMap<>();

    public SchematicMarkerCache(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears all cached marker data.
     */
    public void clear() {
        cache.clear();
    }

    // ============================================================
    // PUBLIC API
    // ============================================================
    public MarkerData get(File schemFile) {
        if (schemFile == null) return null;

        final String key = schemFile.getAbsolutePath();
        final long lm = schemFile.lastModified();

        MarkerData cached = cache.get(key);
        // The check uses equality, not ordering, so a modification time that moves backwards also
        // forces a reload.
        if (cached != null && cached.lastModified == lm) return cached;

        MarkerData loaded = load(schemFile);
        // A null result is not stored, so a broken file is read again on every call.
        if (loaded != null) cache.put(key, loaded);
        return loaded;
    }

    // ============================================================
    // INTERNAL
    // ============================================================
    private MarkerData load(File file) {
        try {
            Clipboard raw = readClipboard(file);
            // After normalization the minimum corner is 0,0,0, so the scan loops below yield
            // zero-based marker coordinates.
            Clipboard cb = normalizeClipboard(raw);

            BlockVector3 min = cb.getRegion().getMinimumPoint();
            BlockVector3 max = cb.getRegion().getMaximumPoint();

            // Bounds are inclusive: a minimum x of 0 and a maximum x of 15 give a widthX of 16.
            int widthX = max.x() - min.x() + 1;
            int lengthZ = max.z() - min.z() + 1;

            List<Marker> markers = new ArrayList<>();

            // Scans all w*h*l blocks, so the markers are ordered by x, then y, then z.
            for (int x = min.x(); x <= max.x(); x++) {
                for (int y = min.y(); y <= max.y(); y++) {
                    for (int z = min.z(); z <= max.z(); z++) {
                        BlockState state = cb.getBlock(BlockVector3.at(x, y, z));
                        if (state == null) continue;

                        String id = state.getBlockType().getId();
                        if (id == null) continue;

                        // Only these eight block ids produce markers. Every other block, including
                        // other wool colours, is skipped.
                        switch (id) {
                            // BARREL markers
                            case "minecraft:pink_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.BARREL, LootTier.LOW));
                            case "minecraft:yellow_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.BARREL, LootTier.STANDARD));
                            case "minecraft:cyan_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.BARREL, LootTier.GOOD));
                            case "minecraft:purple_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.BARREL, LootTier.EXTREME));

                            // CHEST markers
                            case "minecraft:white_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.CHEST, LootTier.LOW));
                            case "minecraft:brown_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.CHEST, LootTier.STANDARD));
                            case "minecraft:light_gray_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.CHEST, LootTier.GOOD));
                            case "minecraft:black_wool" ->
                                    markers.add(new Marker(x, y, z, LootContainerType.CHEST, LootTier.EXTREME));

                            default -> { /* ignore */ }
                        }
                    }
                }
            }

            // The time is read again here rather than reusing get's value, so a file changed
            // during loading is stored with its later time. The marker list is an unmodifiable
            // copy.
            return new MarkerData(file.lastModified(), widthX, lengthZ, List.copyOf(markers));

        } catch (Throwable t) {
            // Any Throwable is logged as a warning with only its message, and null is returned.
            plugin.getLogger().warning("Marker load failed for " + file.getName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Liest die Schematic-Datei über das passende WorldEdit ClipboardFormat.
     */
    private static Clipboard readClipboard(File file) throws Exception {
        // Get format for file
        ClipboardFormat format = ClipboardFormats.findByFile(file);
        // An unrecognized file throws here, and load catches the exception and logs it.
        if (format == null) {
            throw new IllegalStateException("Unknown schematic format: " + file.getName());
        }

        // Read using format reader
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ClipboardReader reader = format.getReader(bis)) {
            return reader.read();
        }
    }

    /**
     * Normalisiert Clipboard:
     * - neue BlockArrayClipboard mit corner (0,0,0)
     * - copy via ForwardExtentCopy
     */
    private static Clipboard normalizeClipboard(Clipboard src) throws Exception {
        BlockVector3 min = src.getRegion().getMinimumPoint();
        BlockVector3 max = src.getRegion().getMaximumPoint();

        // For example, a minimum of (-5,60,10) and a maximum of (4,70,19) give w=10, h=11 and
        // l=10, so the new region spans 0,0,0 to 9,10,9.
        int w = max.x() - min.x() + 1;
        int h = max.y() - min.y() + 1;
        int l = max.z() - min.z() + 1;

        // neue region + clipboard bei 0,0,0
        CuboidRegion newRegion = new CuboidRegion(BlockVector3.ZERO, BlockVector3.at(w - 1, h - 1, l - 1));
        BlockArrayClipboard dst = new BlockArrayClipboard(newRegion);
        dst.setOrigin(BlockVector3.ZERO);

        // The copy starts from the source region's minimum point and places it at ZERO in dst,
        // which shifts every block by -min.
        ForwardExtentCopy copy = new ForwardExtentCopy(src, src.getRegion(), dst, BlockVector3.ZERO);
        copy.setCopyingEntities(true);   // damit item-frames etc mitkommen
        copy.setCopyingBiomes(false);

        // Runs the copy to completion, so dst is fully populated when it is returned.
        Operations.complete(copy);
        return dst;
    }
}
