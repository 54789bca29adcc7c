/*
 * Turns marker blocks stored in module schematics into world spawn points for makers. For each
 * placed module it takes the cached marker list of that module's schematic and rotates each
 * marker's XZ offset by the module's rotation. It then shifts the offset so the rotated footprint
 * starts at the module's grid cell, replaces the marker block in the world and records a spawn
 * point on top of it. The returned list is the input DungeonSpawnScheduler.registerMakers takes;
 * clearCache resets the schematic cache.
 */
package de.branotor.progressiondungeonrw.mob.spawn;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.dungeon.DungeonGenerator;
import de.branotor.progressiondungeonrw.dungeon.PlacedModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Reads marker blocks from the schematics of placed modules and turns them
 * into maker spawn points.
 *
 * Each marker block is replaced in the world and its maker spawns on top of it.
 */
public final class DungeonMakerService {

    private final Main plugin;
    private final SchematicConcretePowderCache cache;

    public DungeonMakerService(Main plugin) {
        this.plugin = plugin;
        this.cache = new SchematicConcretePowderCache(plugin);
    }

    public void clearCache() { cache.clear(); }

    /**
     * Collects maker spawn points and clears their marker blocks.
     * blockToMakerId: marker Material (e.g. BLACK_CONCRETE) -> makerId (e.g. "black")
     * replaceWith: what to put instead (AIR if null)
     */
    public List<MakerSpawnPoint> collectMakers(World world,
                                              List<PlacedModule> placements,
                                              int originX, int originY, int originZ,
                                              Map<Material, String> blockToMakerId,
                                              Material replaceWith) {
        // Missing input or an empty marker map returns an empty immutable list without touching
        // the world.
        if (world == null || placements == null || placements.isEmpty()) return List.of();
        if (blockToMakerId == null || blockToMakerId.isEmpty()) return List.of();

        List<MakerSpawnPoint> out = new ArrayList<>();

        for (PlacedModule pm : placements) {
            if (pm == null) continue;
            File schem = pm.schematicFile();
            if (schem == null) continue;

            SchematicConcretePowderCache.MarkerData data = cache.get(schem);
            if (data == null || data.markers().isEmpty()) continue;

            // Each module sits in one CELL-sized square of the XZ grid measured from the origin;
            // every module uses the origin Y as its floor.
            int cellMinX = originX + pm.gridX() * DungeonGenerator.CELL;
            int cellMinY = originY;
            int cellMinZ = originZ + pm.gridZ() * DungeonGenerator.CELL;

            int rot = normRot(pm.rotationDeg());
            // roomKey has the form gridX:gridZ, e.g. "2:3"; the scheduler groups anchors by it.
            String roomKey = pm.gridX() + ":" + pm.gridZ();

            // Rotating about the schematic origin can make offsets negative, so the rotated
            // minimum corner is subtracted to bring the footprint's minimum onto the cell corner.
            // Example: width 5, length 3, rotation 90 maps the corners to x 0..2 and z -4..0, so
            // the minimum is (0,-4) and pasteToZ = cellMinZ + 4.
            int[] minT = transformedMin(data.widthX(), data.lengthZ(), rot);
            int pasteToX = cellMinX - minT[0];
            int pasteToY = cellMinY;
            int pasteToZ = cellMinZ - minT[1];

            for (SchematicConcretePowderCache.Marker m : data.markers()) {
                String makerId = blockToMakerId.get(m.material());
                // Markers whose material has no maker ID stay in the world and yield no point.
                if (makerId == null) continue;

                int[] r = rotateXZ_CCW(m.x(), m.z(), rot);
                int wx = pasteToX + r[0];
                int wy = pasteToY + m.y();
                int wz = pasteToZ + r[1];

                // Replace the marker block with configured block.
                replaceMarkerBlock(world, wx, wy, wz, m.material(), replaceWith);

                // Centred on the block in X and Z and one block above it, so the mob stands on the
                // marker's spot.
                Location loc = new Location(world, wx + 0.5, wy + 1.0, wz + 0.5);
                out.add(new MakerSpawnPoint(makerId, roomKey, loc));
            }
        }

        // Returns an immutable copy, so callers cannot change the collected list.
        return List.copyOf(out);
    }

    private static void replaceMarkerBlock(World w, int x, int y, int z, Material expected, Material replaceWith) {
        // A null replacement means AIR.
        if (replaceWith == null) replaceWith = Material.AIR;

        // Try exact y first, then y+1, then y-1
        int[] ys = new int[]{y, y + 1, y - 1};
        // Checks y, then y+1, then y-1, and replaces only the first block that still has the
        // marker material, with physics updates turned off; if none match, nothing changes.
        for (int cy : ys) {
            Block b = w.getBlockAt(x, cy, z);
            if (b.getType() == expected) {
                b.setType(replaceWith, false);
                return;
            }
        }
    }

    /**
     * Rotates an offset by a multiple of 90 degrees around the origin: e.g. (3,1) gives (1,-3) at
     * 90 and (-3,-1) at 180; angles outside the four cases are snapped by normRot first.
     */
    private static int[] rotateXZ_CCW(int x, int z, int rotDeg) {
        int r = normRot(rotDeg);
        return switch (r) {
            case 0 -> new int[]{x, z};
            case 90 -> new int[]{z, -x};
            case 180 -> new int[]{-x, -z};
            case 270 -> new int[]{-z, x};
            default -> new int[]{x, z};
        };
    }

    private static int[] transformedMin(int w, int l, int rotDeg) {
        int r = normRot(rotDeg);
        // Only the four corners of the w by l footprint are checked, since a right-angle rotation
        // keeps the box axis-aligned and its minimum lies at a corner.
        int[][] corners = {{0,0},{0,l-1},{w-1,0},{w-1,l-1}};
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (int[] c : corners) {
            int[] t = rotateXZ_CCW(c[0], c[1], r);
            if (t[0] < minX) minX = t[0];
            if (t[1] < minZ) minZ = t[1];
        }
        return new int[]{minX, minZ};
    }

    /**
     * Brings any angle into 0..359 and snaps other angles to the nearest multiple of 90, e.g. -90
     * gives 270, 100 gives 90 and 315 rounds to 360, which wraps to 0.
     */
    private static int normRot(int rotDeg) {
        int r = rotDeg % 360;
        if (r < 0) r += 360;
        if (r != 0 && r != 90 && r != 180 && r != 270) {
            int snapped = (int) Math.round(r / 90.0) * 90;
            snapped %= 360;
            return snapped;
        }
        return r;
    }
}
