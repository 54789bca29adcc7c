/*
 * Pastes placed modules into a world through WorldEdit. pasteGridBatched requests a square of
 * chunks asynchronously, then returns to the main thread and starts a repeating task that pastes a
 * few modules per tick into one shared EditSession. Each schematic is read once, copied so its
 * region starts at (0,0,0), and cached; pasteOne rotates it around Y and shifts the paste point so
 * the rotated footprint's minimum corner lands on the cell's minimum corner.
 */
package de.branotor.progressiondungeonrw.dungeon;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.session.ClipboardHolder;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Lädt Schematics über WorldEdits Clipboard-I/O, rotiert (um Y) und paste in eine Welt.
 *
 * Stabil/schnell:
 * - cached Clipboards (Dateipfad -> Clipboard)
 * - nutzt EINE EditSession für alle Pastes
 * - pastet batchweise über BukkitRunnable, damit der Server nicht hängt
 */
public final class WorldEditPaster {
    private final Main plugin;

    /**
     * Keyed by absolute file path and never evicted, so a schematic changed on disk after its
     * first paste is not re-read by this instance.
     */
    private final Map<String, Clipboard> clipboardCache = new HashMap<>();

    public WorldEditPaster(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Pastes alle Module in "Grid-Zellen" (16x16) über WorldEdit.
     * Wir pasten pro Modul an (originX + gridX*16, originY, originZ + gridZ*16) mit Rotation um Y.
     * Vorher werden die betroffenen Chunks asynchron geladen.
     */
    public void pasteGridBatched(World world, List<PlacedModule> modules, int originX, int originY, int originZ,
                                 int gridSize, int batchPerTick, Runnable onDone) {

        // --- CHUNK PRELOAD ---
        int baseChunkX = originX >> 4;
        // Shifting by 4 divides by 16 rounding toward negative infinity, so block -1 lies in chunk
        // -1, not 0.
        int baseChunkZ = originZ >> 4;

        // One chunk per grid step on each axis, starting at the origin's chunk; the true argument
        // lets missing chunks be generated.
        List<CompletableFuture<Chunk>> futures = new ArrayList<>(gridSize * gridSize);
        for (int gx = 0; gx < gridSize; gx++) {
            for (int gz = 0; gz < gridSize; gz++) {
                futures.add(world.getChunkAtAsync(baseChunkX + gx, baseChunkZ + gz, true));
            }
        }
        plugin.getLogger().info("Preloading " + futures.size() + " chunks...");

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((v, err) -> {
                    // If any chunk load fails, the paste never starts and onDone is never called.
                    if (err != null) {
                        plugin.getLogger().severe("Chunk preload failed: " + err.getMessage());
                        err.printStackTrace();
                        return;
                    }

                    // whenComplete may run off the main thread, so the paste is handed to runTask,
                    // since Bukkit world changes belong on the main thread.
                    plugin.getLogger().info("Chunks preloaded. Starting paste in batches...");

                    // zurück auf den Main-Thread!
                    Bukkit.getScheduler().runTask(plugin, () ->
                            startBatchPaste(world, modules, originX, originY, originZ, batchPerTick, onDone));
                });
    }

    private void startBatchPaste(World world, List<PlacedModule> modules, int originX, int originY, int originZ,
                                 int batchPerTick, Runnable onDone) {

        // The iterator and the single session live across ticks; each tick resumes where the last
        // one stopped.
        Iterator<PlacedModule> it = modules.iterator();

        // One session collects every paste; it is closed only at the end or on failure, and
        // closing flushes its queued changes to the world.
        EditSession editSession = WorldEdit.getInstance().newEditSessionBuilder()
                .world(BukkitAdapter.adapt(world))
                .build();

        long startMs = System.currentTimeMillis();
        // Runs every tick after a one-tick delay; pasted counts across all ticks.
        new BukkitRunnable() {
            int pasted = 0;
            @Override
            public void run() {
                try {
                    // At most batchPerTick modules per tick keeps each tick short; an empty module
                    // list finishes on the first run with pasted 0.
                    for (int n = 0; n < batchPerTick && it.hasNext(); n++) {
                        PlacedModule pm = it.next();

                        // Cell corner is origin plus grid index times the cell width; Y is originY
                        // for every module.
                        int cellMinX = originX + pm.gridX() * DungeonGenerator.CELL;
                        int cellMinZ = originZ + pm.gridZ() * DungeonGenerator.CELL;

                        BlockVector3 cellMin = BlockVector3.at(cellMinX, originY, cellMinZ);
                        pasteOne(editSession, pm.schematicFile(), cellMin, pm.rotationDeg());
                        pasted++;
                    }

                    // The session is closed before onDone, so its changes are flushed by the time
                    // onDone runs.
                    if (!it.hasNext()) {
                        editSession.close();
                        long took = System.currentTimeMillis() - startMs;
                        plugin.getLogger().info("Paste finished: " + pasted + " modules in " + took + "ms");
                        cancel();
                        if (onDone != null) onDone.run();
                    }
                } catch (Throwable t) {
                    // Any throwable, such as an unknown format or read error, closes the session,
                    // logs and stops the task; onDone is not called.
                    try { editSession.close(); } catch (Throwable ignored) {}
                    plugin.getLogger().severe("Paste failed: " + t.getMessage());
                    t.printStackTrace();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void pasteOne(EditSession editSession, File schematic, BlockVector3 cellMin, int rotDeg) throws Exception {
        Clipboard clipboard = getClipboardNormalized(schematic);
        // The rotation is set on the holder, not the clipboard, so the cached copy stays unrotated
        // for later modules.
        ClipboardHolder holder = new ClipboardHolder(clipboard);

        // Rotation um Y
        holder.setTransform(new AffineTransform().rotateY(rotDeg));

        // Paste-Position anhand des Clipboard-Origins + Rotationsversatz berechnen und ans Zellminimum pinnen
        BlockVector3 to = computePasteTo(clipboard, cellMin, rotDeg);

        // ignoreAirBlocks(false) lets the schematic's air overwrite whatever already stands in the
        // cell; Operations.complete finishes the paste within this tick.
        Operation op = holder.createPaste(editSession)
                .to(to)
                .ignoreAirBlocks(false)
                .build();

        Operations.complete(op);
    }

    private Clipboard getClipboardNormalized(File file) throws Exception {
        String key = file.getAbsolutePath();
        Clipboard cached = clipboardCache.get(key);
        if (cached != null) return cached;

        // The format is detected from the file; an unrecognised one throws and aborts the whole
        // batch task.
        ClipboardFormat format = ClipboardFormats.findByFile(file);
        if (format == null) {
            throw new IllegalStateException("Unbekanntes Schematic-Format: " + file.getName());
        }

        Clipboard raw;
        try (FileInputStream in = new FileInputStream(file); ClipboardReader reader = format.getReader(in)) {
            raw = reader.read();
        }

        Clipboard normalized = normalizeClipboard(raw);
        clipboardCache.put(key, normalized);
        return normalized;
    }

    /**
     * Kopiert das Clipboard in ein neues Clipboard dessen Region-Minimum (0,0,0) ist.
     * Das macht die Rotations-Pin-Mathe sehr viel simpler.
     */
    private Clipboard normalizeClipboard(Clipboard src) throws Exception {
        BlockVector3 min = src.getRegion().getMinimumPoint();
        BlockVector3 max = src.getRegion().getMaximumPoint();

        // Bounds are inclusive, hence +1: min x 5 and max x 20 give width 16.
        int w = (max.x() - min.x()) + 1;
        int h = (max.y() - min.y()) + 1;
        int l = (max.z() - min.z()) + 1;

        CuboidRegion newRegion = new CuboidRegion(BlockVector3.ZERO, BlockVector3.at(w - 1, h - 1, l - 1));
        BlockArrayClipboard dst = new BlockArrayClipboard(newRegion);
        // Origin equal to the region minimum means computePasteTo's shift reduces to the negative
        // rotated minimum.
        dst.setOrigin(BlockVector3.ZERO);

        // ForwardExtentCopy verschiebt automatisch so, dass das Ziel bei (0,0,0) startet,
        // wenn wir den Ziel-Startpunkt (newRegion.min = 0,0,0) angeben.
        ForwardExtentCopy copy = new ForwardExtentCopy(
                src,
                src.getRegion(),
                dst,
                BlockVector3.ZERO
        );
        // Entities are copied with the blocks; biomes are not.
        copy.setCopyingEntities(true);
        copy.setCopyingBiomes(false);

        Operations.complete(copy);
        return dst;
    }

    /**
     * For a normalized 16x16 footprint (x and z 0..15, origin zero) at 90 degrees, the corners
     * rotate to x 0..15, z -15..0, so minT is (0,0,-15) and to = cellMin + (0,0,15); the rotated
     * footprint then spans cellMin to cellMin+15 in x and z.
     */
    private static BlockVector3 computePasteTo(Clipboard clipboard, BlockVector3 cellMin, int rotDeg) {
        BlockVector3 origin = clipboard.getOrigin();

        // Rotation ändert, wo sich die Ecken befinden.
        // Nach Rotation berechnen wir den neuen Min anhand der 4 Eck-Relativzellen (Y bleibt).
        BlockVector3 minT = transformedMin(clipboard, rotDeg);

        // Wir wollen: neuer minWorld == cellMin  => to + (minT - origin) == cellMin
        // => to = cellMin + origin - minT
        return cellMin.add(origin.subtract(minT));
    }

    /**
     * Only the four XZ corners are rotated, since rotation about Y leaves height alone; the
     * result's Y is the region's minimum Y.
     */
    private static BlockVector3 transformedMin(Clipboard clipboard, int rotDeg) {
        BlockVector3 min = clipboard.getRegion().getMinimumPoint();
        BlockVector3 max = clipboard.getRegion().getMaximumPoint();

        BlockVector3 o = clipboard.getOrigin();

        // 4 Ecken der XZ-Ebene (Y beliebig, wir nehmen min.y)
        BlockVector3[] corners = new BlockVector3[] {
                BlockVector3.at(min.x(), min.y(), min.z()),
                BlockVector3.at(min.x(), min.y(), max.z()),
                BlockVector3.at(max.x(), min.y(), min.z()),
                BlockVector3.at(max.x(), min.y(), max.z()),
        };

        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;

        for (BlockVector3 c : corners) {
            BlockVector3 t = rotateXZ90_CCW(c, o, rotDeg);
            if (t.x() < minX) minX = t.x();
            if (t.z() < minZ) minZ = t.z();
        }

        return BlockVector3.at(minX, min.y(), minZ);
    }

    /**
     * Rotiert Punkt p um den Origin/Pivot o in der XZ-Ebene.
     * rotDeg: 0/90/180/270 (wie WorldEdit-Transform rotateY).
     */
    private static BlockVector3 rotateXZ90_CCW(BlockVector3 p, BlockVector3 o, int rotDeg) {
        // Offsets from the pivot are rotated and added back to it; Y is copied unchanged.
        int dx = p.x() - o.x();
        int dz = p.z() - o.z();

        // Double modulo folds negatives and full turns into 0..359, so -90 becomes 270 and 450
        // becomes 90; anything not a multiple of 90 throws.
        int r = ((rotDeg % 360) + 360) % 360;
        int rx, rz;
        switch (r) {
            case 0 -> { rx = dx; rz = dz; }
            // 90 maps offset (dx,dz) to (dz,-dx), e.g. (1,0) to (0,-1); 180 and 270 equal applying
            // that twice and three times.
            case 90 -> { rx = dz; rz = -dx; }
            case 180 -> { rx = -dx; rz = -dz; }
            case 270 -> { rx = -dz; rz = dx; }
            default -> throw new IllegalArgumentException("Rotation muss 0/90/180/270 sein: " + rotDeg);
        }

        return BlockVector3.at(o.x() + rx, p.y(), o.z() + rz);
    }
}
