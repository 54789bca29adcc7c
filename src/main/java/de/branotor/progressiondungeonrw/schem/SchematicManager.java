/*
 * Loads the dungeon schematics named in the plugin config and keeps them in memory. reload resets
 * all state, then loads the required start and boss schematics and each valid entry of the
 * "modules" list into the pool. Every file goes through readClipboard and detectOpenSides, and a
 * file that fails either is logged and left out instead of aborting the reload. The getters return
 * what the last reload produced, so start and boss are null before the first reload or when their
 * files failed.
 */
package de.branotor.progressiondungeonrw.schem;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import de.branotor.progressiondungeonrw.Main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SchematicManager {

    private final Main plugin;

    /**
     * Set by reload from config, so null until reload has run.
     */
    private File schematicFolder;

    private LoadedModule start;
    private LoadedModule boss;

    /** Contains only normal modules (no start/boss). */
    private final List<LoadedModule> pool = new ArrayList<>();

    public SchematicManager(Main plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // The folder name from "schematics.folder" is resolved inside the plugin data folder,
        // defaulting to "schematics".
        schematicFolder = new File(plugin.getDataFolder(),
                plugin.getConfig().getString("schematics.folder", "schematics"));

        // Clearing first means a reload never mixes modules from the previous configuration with
        // new ones.
        pool.clear();
        start = null;
        boss = null;

        String startFile = plugin.getConfig().getString("schematics.start", "start.schem");
        String bossFile  = plugin.getConfig().getString("schematics.boss", "boss.schem");

        start = loadSpecial("start", startFile);
        boss  = loadSpecial("boss", bossFile);

        List<?> moduleList = plugin.getConfig().getList("modules");
        // A missing "modules" key is treated as an empty list, so only start and boss are loaded.
        if (moduleList == null) moduleList = List.of();

        int ok = 0;
        for (Object o : moduleList) {
            // Entries that are not maps are skipped silently, as are entries with a blank id or
            // file below; only a missing file or a load error is logged.
            if (!(o instanceof Map<?, ?> map)) continue;

            String id = str(map.get("id"));
            String file = str(map.get("file"));
            // Absent or unparsable values fall back to the defaults, e.g. max "abc" becomes -1 and
            // a missing weight becomes 1.
            int max = parseInt(map.get("max"), -1);
            int weight = parseInt(map.get("weight"), 1);
            boolean rotation = parseBool(map.get("rotation"), true);

            if (id.isBlank() || file.isBlank()) continue;

            File f = new File(schematicFolder, file);
            if (!f.exists()) {
                plugin.getLogger().warning("Missing schematic file for module " + id + ": " + f.getAbsolutePath());
                continue;
            }

            try {
                Clipboard cb = readClipboard(f);
                boolean[] open = detectOpenSides(cb); // marker detection (may throw if markers invalid)
                pool.add(new LoadedModule(new ModuleDef(id, file, max, weight, rotation), cb, open));
                ok++;
            } catch (Exception ex) {
                // An invalid marker pair also lands here, so one bad module drops only that
                // module.
                plugin.getLogger().warning("Failed to load module " + id + " (" + file + "): " + ex.getMessage());
            }
        }

        plugin.getLogger().info("Schematics reload: start=" + (start != null)
                + ", boss=" + (boss != null)
                + ", pool=" + ok);
    }

    private String str(Object o) { return o == null ? "" : String.valueOf(o).trim(); }

    private LoadedModule loadSpecial(String id, String file) {
        File f = new File(schematicFolder, file);
        if (!f.exists()) {
            plugin.getLogger().severe("Missing required schematic: " + f.getAbsolutePath());
            return null;
        }
        try {
            Clipboard cb = readClipboard(f);
            boolean[] open = detectOpenSides(cb);
            // Start and boss get fixed settings: max 1, weight 1, rotation allowed.
            return new LoadedModule(new ModuleDef(id, file, 1, 1, true), cb, open);
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to load required schematic " + file + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Reads a schematic with the format detected by ClipboardFormats.findByFile.
     */
    private Clipboard readClipboard(File file) throws IOException {
        ClipboardFormat format = ClipboardFormats.findByFile(file);
        // Turns an unrecognised file into an IOException that the callers catch and log.
        if (format == null) throw new IOException("Unknown schematic format for " + file.getName());

        // try-with-resources closes the reader and both streams even when reading fails.
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ClipboardReader reader = format.getReader(bis)) {
            return reader.read();
        }
    }

    /**
     * Markers detection (WorldEdit wool only), two blocks at offset 7/8 on the bottom layer of each edge:
     * LIME_WOOL = open, RED_WOOL = closed.
     */
    public boolean[] detectOpenSides(Clipboard cb) {
        Region r = cb.getRegion();
        BlockVector3 min = r.getMinimumPoint();
        BlockVector3 max = r.getMaximumPoint();

        int minX = min.x(), minY = min.y(), minZ = min.z();
        int maxX = max.x(), maxZ = max.z();

        // Markers sit 7 and 8 blocks in from the minimum corner: for a region from (0,0,0) to
        // (15,4,15), north checks (7,0,0) and (8,0,0), south (7,0,15) and (8,0,15), west (0,0,7)
        // and (0,0,8), east (15,0,7) and (15,0,8).
        int x7 = minX + 7, x8 = minX + 8;
        int z7 = minZ + 7, z8 = minZ + 8;

        // North is the minimum-Z edge and west the minimum-X edge, following Minecraft's axes.
        boolean n = isLime(cb, BlockVector3.at(x7, minY, minZ), BlockVector3.at(x8, minY, minZ));
        boolean s = isLime(cb, BlockVector3.at(x7, minY, maxZ), BlockVector3.at(x8, minY, maxZ));
        boolean w = isLime(cb, BlockVector3.at(minX, minY, z7), BlockVector3.at(minX, minY, z8));
        boolean e = isLime(cb, BlockVector3.at(maxX, minY, z7), BlockVector3.at(maxX, minY, z8));

        // The order N, E, S, W matches the order noted on LoadedModule.open.
        return new boolean[]{ n, e, s, w };
    }

    private boolean isLime(Clipboard cb, BlockVector3 a, BlockVector3 b) {
        BlockState sa = cb.getBlock(a);
        BlockState sb = cb.getBlock(b);

        boolean aL = sa.getBlockType() == BlockTypes.LIME_WOOL;
        boolean bL = sb.getBlockType() == BlockTypes.LIME_WOOL;
        boolean aR = sa.getBlockType() == BlockTypes.RED_WOOL;
        boolean bR = sb.getBlockType() == BlockTypes.RED_WOOL;

        // Returns true for two lime blocks and false for two red ones; a mixed pair or any other
        // block type throws.
        if ((aL && bL) || (aR && bR)) return aL;
        throw new IllegalStateException("Invalid marker pair at " + a + " & " + b + " (must both LIME_WOOL or both RED_WOOL)");
    }

    private int parseInt(Object o, int def) {
        if (o == null) return def;
        try { return Integer.parseInt(String.valueOf(o).trim()); } catch (Exception ignored) { return def; }
    }

    private boolean parseBool(Object o, boolean def) {
        if (o == null) return def;
        // Boolean.parseBoolean ignores case and yields false for anything but "true", so "yes"
        // turns rotation off.
        return Boolean.parseBoolean(String.valueOf(o).trim());
    }

    public int getLoadedCount() {
        // Counts pool modules plus start and boss, each only when it loaded.
        int c = pool.size();
        if (start != null) c++;
        if (boss != null) c++;
        return c;
    }

    public File getSchematicFolder() { return schematicFolder; }
    public LoadedModule getStart() { return start; }
    public LoadedModule getBoss() { return boss; }
    /**
     * The returned list is a read-only view, so it reflects later reloads instead of being a
     * snapshot.
     */
    public List<LoadedModule> getPool() { return Collections.unmodifiableList(pool); }

    public String describeModules() {
        // Formats each module as id(max=..,w=..), e.g. "hall(max=3,w=2), room(max=-1,w=1)"; an
        // empty pool gives an empty string.
        return pool.stream()
                .map(m -> m.def.id + "(max=" + m.def.max + ",w=" + m.def.weight + ")")
                .collect(Collectors.joining(", "));
    }
}
