/*
 * Paints a top-down slice of the world around each viewing player onto the map and places a
 * centered player cursor. Each frame, the map's scale picks a square region of 16 to 256 blocks
 * centered on the player. Each column is sampled at the configured slice height; the block above
 * and an optional downward search fill in empty cells. Small regions are drawn as squares of
 * several pixels, with optional outlines between differing cells. The largest region is sampled
 * every second block into single pixels. Per-player, per-map state throttles re-sampling while the
 * player stays on the same block.
 */
package de.branotor.progressiondungeonrw.map;

import de.branotor.progressiondungeonrw.Main;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Core renderer:
 * - paints terrain into 128x128 map
 * - sets a PLAYER cursor each frame
 * - adds optional outline + wall shading
 */
public final class RadarSliceMapRenderer extends MapRenderer {

    private final Main plugin;
    private final RadarMapStyle style;

    /**
     * Keyed by player UUID and map id, so one player with two radar maps, or two players viewing
     * one map, keep separate timing.
     */
    private final Map<String, State> states = new HashMap<>();

    /**
     * Time and placement of the last full redraw, used to decide when re-sampling can be skipped.
     */
    private static final class State {
        long lastRenderMs;
        int lastBaseX;
        int lastBaseZ;
        int lastZoom;
    }

    public RadarSliceMapRenderer(Main plugin, RadarMapStyle style) {
        // Contextual: every player gets an own canvas, as each sees the region around himself.
        super(true);
        this.plugin = plugin;
        this.style = style;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        if (map == null || canvas == null || player == null) return;

        long now = System.currentTimeMillis();
        int minUpdate = plugin.getConfig().getInt("radar.update_ms", 250);
        // At least 50 ms pass between full redraws, whatever the config says.
        if (minUpdate < 50) minUpdate = 50;

        int zoom = zoomFromScale(map.getScale());
        // Zoom 0 gives 16 blocks at 8 px each, zoom 2 gives 64 blocks at 2 px, and zoom 4 gives
        // 256 blocks at 2 blocks per pixel. At zoom 3, pxPerBlock and blocksPerPixel are both 1.
        int regionBlocks = 16 << zoom;      // base 16, doubles per zoom
        int pxPerBlock = (regionBlocks <= 128) ? (128 / regionBlocks) : 1;
        int blocksPerPixel = (regionBlocks > 128) ? (regionBlocks / 128) : 1;

        int centerX = player.getLocation().getBlockX();
        int centerZ = player.getLocation().getBlockZ();
        // The region is centered on the player: block X 100 at zoom 0 gives columns 92..107, so
        // the player sits mid-canvas where the cursor is drawn.
        int baseX = centerX - regionBlocks / 2;
        int baseZ = centerZ - regionBlocks / 2;

        String stateKey = player.getUniqueId() + ":" + map.getId();
        State st = states.computeIfAbsent(stateKey, k -> new State());

        // A redraw within minUpdate is skipped only while the player stays on the same block and
        // zoom. Stepping onto a new block or cycling zoom redraws at once. The cursor is still
        // refreshed so turning shows immediately.
        if (now - st.lastRenderMs < minUpdate &&
                st.lastBaseX == baseX &&
                st.lastBaseZ == baseZ &&
                st.lastZoom == zoom) {
            drawCursor(canvas, player);
            return;
        }

        // Recorded before sampling, so the following frames are throttled against this redraw.
        st.lastRenderMs = now;
        st.lastBaseX = baseX;
        st.lastBaseZ = baseZ;
        st.lastZoom = zoom;

        World world = player.getWorld();
        int sliceY = plugin.getConfig().getInt("radar.slice_y", 67);

        boolean fallback = plugin.getConfig().getBoolean("radar.air_fallback", true);
        // Depth is clamped to 0..32 blocks below the slice; 0 disables the downward search even
        // when air_fallback is true.
        int fallbackDepth = plugin.getConfig().getInt("radar.air_fallback_depth", 6);
        if (fallbackDepth < 0) fallbackDepth = 0;
        if (fallbackDepth > 32) fallbackDepth = 32;

        boolean outline = style.isOutlineEnabled();
        boolean wallHighlight = style.isWallHighlight();
        double wallFactor = style.getWallFactor();

        // Two modes:
        // A) regionBlocks <= 128 => each block covers >=1 px (we draw blocks as pxPerBlock squares)
        // B) regionBlocks > 128 => bigger than map, sample every blocksPerPixel blocks into 128x128

        if (regionBlocks <= 128) {
            // ---- cache region for outline/wall detection ----
            Sample[][] s = new Sample[regionBlocks][regionBlocks];

            // Every cell is sampled before drawing so outlines can compare each cell with its
            // right and lower neighbors; zoom 3 needs at most 128x128 cells.
            for (int bz = 0; bz < regionBlocks; bz++) {
                int wz = baseZ + bz;
                for (int bx = 0; bx < regionBlocks; bx++) {
                    int wx = baseX + bx;
                    s[bz][bx] = sample(world, wx, sliceY, wz, fallback, fallbackDepth);
                }
            }

            // ---- draw ----
            for (int bz = 0; bz < regionBlocks; bz++) {
                int pz0 = bz * pxPerBlock;
                for (int bx = 0; bx < regionBlocks; bx++) {
                    int px0 = bx * pxPerBlock;

                    Sample cur = s[bz][bx];
                    // Air gives byte 0, leaving that square transparent.
                    byte base = style.mapByteFor(cur.material);

                    // wall shading
                    if (wallHighlight && cur.wall && !cur.material.isAir()) {
                        // Wall cells are repainted with a darker shade of their material. The
                        // shaded byte is not cached and is matched again on every redraw.
                        base = style.shadedByteFor(cur.material, wallFactor);
                    }

                    fillSquare(canvas, px0, pz0, pxPerBlock, base);

                    // cheap outline (only meaningful when pixels-per-block >= 2)
                    if (outline && pxPerBlock >= 2) {
                        // Right neighbor
                        if (bx + 1 < regionBlocks && different(cur, s[bz][bx + 1])) {
                            // Outlines appear only at zooms 0 to 2, where a cell spans at least 2
                            // pixels. The line sits on the cell's last pixel column or row, e.g.
                            // column 7 for the first cell at 8 px per block. Cells on the region's
                            // right or bottom edge get no line on that side.
                            drawVerticalLine(canvas, px0 + pxPerBlock - 1, pz0, pxPerBlock, style.outlineColor());
                        }
                        // Down neighbor
                        if (bz + 1 < regionBlocks && different(cur, s[bz + 1][bx])) {
                            drawHorizontalLine(canvas, px0, pz0 + pxPerBlock - 1, pxPerBlock, style.outlineColor());
                        }
                    }
                }
            }

        } else {
            // fallback sampling (no outline)
            for (int pz = 0; pz < 128; pz++) {
                // Each pixel reads one block out of every blocksPerPixel, e.g. pixel 10 at zoom 4
                // reads block baseX + 20. The blocks in between are never sampled, and no neighbor
                // cache exists for outlines.
                int wz = baseZ + pz * blocksPerPixel;
                for (int px = 0; px < 128; px++) {
                    int wx = baseX + px * blocksPerPixel;

                    Sample cur = sample(world, wx, sliceY, wz, fallback, fallbackDepth);
                    byte c = style.mapByteFor(cur.material);

                    if (wallHighlight && cur.wall && !cur.material.isAir()) {
                        c = style.shadedByteFor(cur.material, wallFactor);
                    }
                    canvas.setPixel(px, pz, c);
                }
            }
        }

        // The cursor is drawn last on the full path, as on the throttled path above.
        drawCursor(canvas, player);
    }

    private static boolean different(Sample a, Sample b) {
        // Cells differ when material or wall flag differs, so an outline also separates shaded and
        // unshaded cells of the same block type.
        if (a == null || b == null) return true;
        if (a.wall != b.wall) return true;
        return a.material != b.material;
    }

    private static Sample sample(World world, int x, int y, int z, boolean fallback, int fallbackDepth) {
        if (world == null) return new Sample(Material.AIR, false);

        Material slice = world.getBlockAt(x, y, z).getType();
        Material above = world.getBlockAt(x, y + 1, z).getType();

        // "wall" detection: if sliceY is empty but something solid is above (or the slice itself is solid),
        // we treat it as a wall-ish surface in this slice.
        boolean wall = (!above.isAir()) || (!slice.isAir());

        // The wall flag comes from the slice and the block above only, so a floor found by the
        // downward search is never shaded as wall. An empty slice shows the block above it when
        // there is one.
        Material mat = slice;
        if (mat.isAir() && !above.isAir()) {
            mat = above;
        }

        if (fallback && mat.isAir()) {
            // Scans downward from one block under the slice and takes the first non-air block. For
            // example, with the slice and the block above empty and stone 3 blocks down, the cell
            // shows unshaded stone. If all fallbackDepth blocks are air, the cell stays AIR.
            for (int d = 1; d <= fallbackDepth; d++) {
                Material m2 = world.getBlockAt(x, y - d, z).getType();
                if (!m2.isAir()) {
                    mat = m2;
                    break;
                }
            }
        }

        return new Sample(mat, wall);
    }

    private void drawCursor(MapCanvas canvas, Player player) {
        // Ensure exactly one cursor centered on the map with player's direction.
        MapCursorCollection cursors = canvas.getCursors();
        // Removes index 0 until the collection is empty, leaving only the cursor added below.
        while (cursors.size() > 0) {
            cursors.removeCursor(cursors.getCursor(0));
        }

        byte dir = yawToDirection(player.getLocation().getYaw());

        MapCursor.Type type = MapCursor.Type.PLAYER;

        // Cursor coordinates (0,0) are the map's center, matching the centered region; the final
        // true makes the cursor visible.
        cursors.addCursor(new MapCursor((byte) 0, (byte) 0, dir, type, true));
    }

    private static byte yawToDirection(float yaw) {
        // Splits yaw into 16 steps of 22.5 degrees, and the double modulo wraps negatives. For
        // example, yaw -90 gives -4 then 12, and yaw 350 rounds to 16 then 0.
        int d = Math.round(yaw / 22.5f);
        d = ((d % 16) + 16) % 16;
        return (byte) d;
    }

    private static int zoomFromScale(MapView.Scale scale) {
        if (scale == null) return 0;
        // Mirrors the mapping in RadarMapService; the two must agree so cycleZoom's index matches
        // the region size chosen here.
        return switch (scale) {
            case CLOSEST -> 0;
            case CLOSE -> 1;
            case NORMAL -> 2;
            case FAR -> 3;
            case FARTHEST -> 4;
        };
    }

    private record Sample(Material material, boolean wall) {
        Sample {
            // A null material becomes AIR, so callers can use isAir without null checks.
            if (material == null) material = Material.AIR;
        }
    }

    private static void fillSquare(MapCanvas canvas, int x0, int y0, int size, byte color) {
        for (int dz = 0; dz < size; dz++) {
            int y = y0 + dz;
            // Pixels outside 0..127 are skipped, so squares and lines never write past the canvas
            // edge.
            if (y < 0 || y >= 128) continue;
            for (int dx = 0; dx < size; dx++) {
                int x = x0 + dx;
                if (x < 0 || x >= 128) continue;
                canvas.setPixel(x, y, color);
            }
        }
    }

    private static void drawVerticalLine(MapCanvas canvas, int x, int y0, int len, byte color) {
        if (x < 0 || x >= 128) return;
        for (int i = 0; i < len; i++) {
            int y = y0 + i;
            if (y < 0 || y >= 128) continue;
            canvas.setPixel(x, y, color);
        }
    }

    private static void drawHorizontalLine(MapCanvas canvas, int x0, int y, int len, byte color) {
        if (y < 0 || y >= 128) return;
        for (int i = 0; i < len; i++) {
            int x = x0 + i;
            if (x < 0 || x >= 128) continue;
            canvas.setPixel(x, y, color);
        }
    }
}
