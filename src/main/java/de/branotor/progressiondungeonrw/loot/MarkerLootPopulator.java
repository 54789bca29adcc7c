/*
 * Turns wool marker blocks inside pasted dungeon modules into filled chests and barrels. For each
 * placement, populate gets the markers of the module's schematic from markerCache. It maps each
 * schematic-local position into the world using the module's grid cell, rotation and origin, then
 * hands the position to placeAndFill. placeAndFill finds the marker or an existing container near
 * that position, swaps it for the wanted container, faces it toward open space and fills it
 * through LootConfigService. The point transform and transformedMin use the same rotation, so a
 * rotated module's footprint and its markers line up.
 */
package de.branotor.progressiondungeonrw.loot;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.dungeon.DungeonGenerator;
import de.branotor.progressiondungeonrw.dungeon.PlacedModule;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.Inventory;

/**
 * Reads loot markers (wool blocks) from generated schematic modules and fills containers.
 *
 * Workflow:
 *  1) Load each placed module schematic (cached) and read marker blocks.
 *  2) Convert schematic coordinates into world coordinates (based on grid cell, rotation, origin y).
 *  3) Turn marker blocks into real CHEST/BARREL blocks and fill them via LootConfigService.
 *
 * This runs after module geometry has been pasted.
 */
public final class MarkerLootPopulator {

    private final Main plugin;
    private final LootConfigService loot;
    private final SchematicMarkerCache markerCache;

    public MarkerLootPopulator(Main plugin, LootConfigService loot) {
        this.plugin = plugin;
        this.loot = loot;
        this.markerCache = new SchematicMarkerCache(plugin);
    }

    public void clearCache() {
        markerCache.clear();
    }

    public void populate(World world, List<PlacedModule> placements, int originX, int originY, int originZ) {
        if (world == null || placements == null || placements.isEmpty()) return;

        // Unseeded, so each populate call gives different loot; one instance serves every
        // container in the call.
        Random rnd = new Random();

        for (PlacedModule pm : placements) {
            if (pm == null) continue;

            File schem = pm.schematicFile();
            if (schem == null) continue;

            SchematicMarkerCache.MarkerData data = markerCache.get(schem);
            if (data == null || data.markers.isEmpty()) continue;

            // Grid placement: cell minimum corner
            int cellMinX = originX + pm.gridX() * DungeonGenerator.CELL;
            // Rotation only turns x and z, so a marker's y is added straight onto the origin
            // height.
            int cellMinY = originY;
            int cellMinZ = originZ + pm.gridZ() * DungeonGenerator.CELL;

            int rot = normRot(pm.rotationDeg());
            // Example: a 5 by 3 footprint at 90 degrees rotates to x 0 to 2 and z -4 to 0, so minT
            // is (0, -4) and pasteToZ lies 4 beyond cellMinZ, which brings the rotated box back to
            // start at the cell corner.
            int[] minT = transformedMin(data.widthX, data.lengthZ, rot);

            // Ensure the rotated schematic still starts at the same cell minimum corner.
            int pasteToX = cellMinX - minT[0];
            int pasteToY = cellMinY;
            int pasteToZ = cellMinZ - minT[1];

            for (SchematicMarkerCache.Marker m : data.markers) {
                // rotate schematic-local x/z into world-local
                int[] r = rotateXZ_CCW(m.x, m.z, rot);
                // For example, marker (4, 0) at 90 degrees rotates to (0, -4) and lands at
                // pasteToZ - 4, which is the cell's minimum z.
                int wx = pasteToX + r[0];
                int wy = pasteToY + m.y;
                int wz = pasteToZ + r[1];

                placeAndFill(world, wx, wy, wz, m.container, m.tier, rnd);
            }
        }
    }

    /**
     * Only marker wool or an existing chest or barrel is ever replaced, so a marker position that
     * hits other blocks leaves the world unchanged.
     */
    private void placeAndFill(World world, int x, int y, int z, LootContainerType container, LootTier tier, Random rnd) {
        Block b = findMarkerOrContainerBlock(world, x, y, z);
        if (b == null) return;

        // Any type other than BARREL, including CHEST, places a chest.
        Material place = (container == LootContainerType.BARREL) ? Material.BARREL : Material.CHEST;

        Material current = b.getType();
        if (current != place) {
            // only replace known marker materials or existing containers
            if (!isMarkerWool(current) && current != Material.CHEST && current != Material.BARREL) {
                return;
            }
            // Passing false for applyPhysics avoids block updates to neighbours while swapping the
            // block.
            b.setType(place, false);
        }

        // Orient the chest sensibly so it opens into the room (best effort).
        try {
            BlockFace face = bestFacing(world, b.getX(), b.getY(), b.getZ());
            BlockData data = b.getBlockData();
            if (data instanceof Directional directional) {
                directional.setFacing(face);
                b.setBlockData(directional, false);
            }
            data = b.getBlockData();
            if (data instanceof Chest chest) {
                // Sets the chest's shape to SINGLE, whatever chests stand next to it.
                chest.setType(Chest.Type.SINGLE);
                b.setBlockData(chest, false);
            }
        } catch (Throwable ignored) {
        }

        // The state is read after all block changes, so the inventory belongs to the placed
        // container; a failing fill is logged and the next marker still runs.
        BlockState state = b.getState();
        if (state instanceof Container cont) {
            Inventory inv = cont.getInventory();
            try {
                loot.fillInventory(inv, container, tier, rnd);
            } catch (Throwable t) {
                plugin.getLogger().warning("Loot fill failed at " + b.getX() + "," + b.getY() + "," + b.getZ() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Checks the expected height first, then one block above, then one below, and returns the
     * first marker wool, chest or barrel; returns null when none of the three matches.
     */
    private static Block findMarkerOrContainerBlock(World w, int x, int y, int z) {
        // also check one block above and below the expected position
        int[] ys = {y, y + 1, y - 1};
        for (int cy : ys) {
            Block b = w.getBlockAt(x, cy, z);
            Material t = b.getType();
            if (isMarkerWool(t) || t == Material.CHEST || t == Material.BARREL) return b;
        }
        return null;
    }

    /**
     * The eight wool colours accepted as loot markers; placeAndFill refuses other wools.
     */
    private static boolean isMarkerWool(Material t) {
        return t == Material.WHITE_WOOL
                || t == Material.BROWN_WOOL
                || t == Material.LIGHT_GRAY_WOOL
                || t == Material.BLACK_WOOL
                || t == Material.PINK_WOOL
                || t == Material.YELLOW_WOOL
                || t == Material.CYAN_WOOL
                || t == Material.PURPLE_WOOL;
    }

    /**
     * Scores each side: air in front adds 2, and air above that adds 1. Only a strictly higher
     * score wins, so ties keep the earlier side in the order north, south, west, east, and a fully
     * enclosed block faces north.
     */
    private static BlockFace bestFacing(World w, int x, int y, int z) {
        // Prefer a direction that looks into a room (front is air).
        BlockFace best = BlockFace.NORTH;
        int bestScore = -1;

        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST}) {
            int sx = x + f.getModX();
            int sz = z + f.getModZ();

            Material front = w.getBlockAt(sx, y, sz).getType();
            Material frontUp = w.getBlockAt(sx, y + 1, sz).getType();

            int score = 0;
            if (front.isAir()) score += 2;
            if (frontUp.isAir()) score += 1;

            if (score > bestScore) {
                bestScore = score;
                best = f;
            }
        }
        return best;
    }

    // -------------------------------------------------------------------------
    // Rotation helpers
    // -------------------------------------------------------------------------

    /**
     * Rotate a LOCAL coordinate (x,z) counterclockwise by rotDeg around (0,0).
     */
    private static int[] rotateXZ_CCW(int x, int z, int rotDeg) {
        // Example: (4, 2) gives (2, -4) at 90, (-4, -2) at 180 and (-2, 4) at 270; an angle such
        // as -90 is first normalized to 270.
        int r = normRot(rotDeg);
        return switch (r) {
            case 0 -> new int[]{x, z};
            case 90 -> new int[]{z, -x};
            case 180 -> new int[]{-x, -z};
            case 270 -> new int[]{-z, x};
            default -> new int[]{x, z};
        };
    }

    /**
     * Compute min (x,z) of the rotated bounding box for a width/length footprint.
     */
    private static int[] transformedMin(int w, int l, int rotDeg) {
        // Only the four corners are rotated, because a quarter turn keeps the box aligned to the
        // axes with its extremes at corners.
        int r = normRot(rotDeg);
        int[][] corners = new int[][] {
                {0, 0},
                {0, l - 1},
                {w - 1, 0},
                {w - 1, l - 1}
        };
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
     * Other angles snap to the nearest quarter turn: 100 gives 90, 45 rounds up to 90, and 315
     * rounds to 360, which the final modulo turns into 0.
     */
    private static int normRot(int rotDeg) {
        int r = rotDeg % 360;
        if (r < 0) r += 360;
        if (r == 0 || r == 90 || r == 180 || r == 270) return r;
        int snapped = (int) Math.round(r / 90.0) * 90;
        snapped %= 360;
        return snapped;
    }
}
