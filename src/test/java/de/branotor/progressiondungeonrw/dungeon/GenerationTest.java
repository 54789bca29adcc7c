/*
 * Writes test schematics for the eleven modules, runs pdrw createworld and generate, and then
 * inspects blocks of the dungeon world. The world is read as a 20 by 20 grid of 16-block cells
 * with the floor at y 64 and the first module layer at y 65. The furnace every module carries
 * shows where and how its cell was rotated, the emerald block of start.schem marks the start cell,
 * and a white wool marker shows chests being filled from loot.yml. The last test deletes one
 * schematic and reads reload's report.
 */
package de.branotor.progressiondungeonrw.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.TestSchematics;
import de.branotor.progressiondungeonrw.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationTest {

    @TempDir
    Path dir;

    /** Every module gets a furnace facing east at (1,1,2); start.schem also an emerald block at (8,1,8). */
    private static Map<String, Map<String, String>> modules(String extraPos, String extraBlock) {
        Map<String, Map<String, String>> m = new HashMap<>();
        for (String name : TestSchematics.MODULES) {
            // A mutable copy, because Map.of is immutable and the extra blocks are added below.
            Map<String, String> blocks = new HashMap<>(Map.of("1,1,2", "minecraft:furnace[facing=east,lit=false]"));
            if (extraPos != null) blocks.put(extraPos, extraBlock);
            m.put(name, blocks);
        }
        // This relies on start.schem being one of TestSchematics.MODULES; otherwise get returns
        // null and put throws.
        m.get("start.schem").put("8,1,8", "minecraft:emerald_block");
        return m;
    }

    private static World generate(TestServer s) {
        assertEquals("Erstelle Void-Welt: dungeon\nWelt erstellt: dungeon", s.console("pdrw createworld"));
        assertTrue(s.console("pdrw generate dungeon").contains("Dungeon-Generierung gestartet"));
        // The command only starts generation; 100 ticks give it time to finish before any block is
        // read.
        s.host.tick(100);
        return s.host.server.getWorld("dungeon");
    }

    @Test
    void generateLaysTheModulesRotatedIntoTheGridAndSpawnsAtTheStartCell() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            TestSchematics.writeModules(s.plugin, modules(null, null));
            World w = generate(s);
            assertEquals("Welt existiert bereits: dungeon", s.console("pdrw createworld"));

            // The furnace of each rotation (0, 90, 180, 270) lands where the module's turn puts it, facing along.
            Map<String, BlockFace> expected = Map.of("1,2", BlockFace.EAST, "2,14", BlockFace.NORTH, "14,13", BlockFace.WEST, "13,1", BlockFace.SOUTH);
            Set<BlockFace> seen = new java.util.HashSet<>();
            for (int gx = 0; gx < 20; gx++) {
                for (int gz = 0; gz < 20; gz++) {
                    // Stone at two opposite corners of each cell at y 64 shows the floor was laid
                    // in every cell.
                    assertEquals(Material.STONE, w.getBlockAt(gx * 16, 64, gz * 16).getType());
                    assertEquals(Material.STONE, w.getBlockAt(gx * 16 + 15, 64, gz * 16 + 15).getType());
                    int furnaces = 0;
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            Block b = w.getBlockAt(gx * 16 + x, 65, gz * 16 + z);
                            if (b.getType() != Material.FURNACE) continue;
                            furnaces++;
                            BlockFace facing = ((Directional) b.getBlockData()).getFacing();
                            assertEquals(expected.get(x + "," + z), facing, "furnace at " + x + "," + z + " in cell " + gx + "," + gz);
                            seen.add(facing);
                        }
                    }
                    // Exactly one furnace per cell means every cell got exactly one module.
                    assertEquals(1, furnaces);
                }
            }
            // More than one facing proves that at least one module was rotated.
            assertTrue(seen.size() > 1, "some modules are turned");

            Location spawn = w.getSpawnLocation();
            // The spawn is one block above the module layer at y 65 and at offset 8, the centre of
            // its cell.
            assertEquals(66, spawn.getBlockY());
            assertEquals(8, Math.floorMod(spawn.getBlockX(), 16));
            assertEquals(8, Math.floorMod(spawn.getBlockZ(), 16));
            // Subtracting the offset of 8 gives the cell's corner, from which all 16 by 16 columns
            // are scanned.
            int cx = spawn.getBlockX() - 8, cz = spawn.getBlockZ() - 8;
            int emeralds = 0;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (w.getBlockAt(cx + x, 65, cz + z).getType() == Material.EMERALD_BLOCK) emeralds++;
                }
            }
            assertEquals(1, emeralds, "the spawn cell holds the start module");
        }
    }

    @Test
    void aWhiteWoolMarkerBecomesAChestWithLootFromLootYml() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            TestSchematics.writeModules(s.plugin, modules("5,1,9", "minecraft:white_wool"));
            // A tag whose key has letters a key does not allow is skipped; the item and its other tags stay.
            Path lootYml = s.plugin.getDataFolder().toPath().resolve("loot.yml");
            // The replacement only works while the shipped loot.yml holds this exact bread entry;
            // otherwise nothing changes and the tier check fails.
            Files.writeString(lootYml, Files.readString(lootYml).replace("{material: BREAD, min: 1, max: 3, weight: 3}",
                    "{material: BREAD, min: 1, max: 3, weight: 3, pdc: {'pdrw:Tier': 1, 'pdrw:tier': 2}}"));
            // The reload loads the edited loot.yml before generation uses it.
            s.console("pdrw reload");
            World w = generate(s);
            int chests = 0, breads = 0;
            // 320 = 20 cells × 16 blocks on each axis.
            for (int x = 0; x < 320; x++) {
                for (int z = 0; z < 320; z++) {
                    Block b = w.getBlockAt(x, 65, z);
                    assertTrue(b.getType() != Material.WHITE_WOOL, "marker left at " + x + "," + z);
                    if (b.getType() != Material.CHEST) continue;
                    chests++;
                    ItemStack[] loot = ((Container) b.getState()).getInventory().getContents();
                    List<ItemStack> items = java.util.Arrays.stream(loot).filter(i -> i != null).toList();
                    assertTrue(!items.isEmpty(), "chest at " + x + "," + z + " is empty");
                    // Only the three materials of the shipped loot table may turn up in a chest.
                    for (ItemStack i : items) assertTrue(Set.of(Material.BREAD, Material.ARROW, Material.TORCH).contains(i.getType()), i.toString());
                    for (ItemStack i : items) {
                        if (i.getType() != Material.BREAD) continue;
                        breads++;
                        assertEquals(2, i.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("pdrw", "tier"), PersistentDataType.INTEGER));
                    }
                }
            }
            // 20 × 20 = 400 cells, each module carrying one marker, so there is one chest per
            // cell.
            assertEquals(400, chests);
            assertTrue(breads > 0);
        }
    }

    @Test
    void reloadListsAMissingCornerModule() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            TestSchematics.writeModules(s.plugin, Map.of());
            // The delete must succeed, so the file was there beforehand, and reload then finds the
            // other ten and reports only this one as missing.
            assertTrue(new File(s.plugin.getDataFolder(), "schematics/ecke-ok.schem").delete());
            String out = s.console("pdrw reload");
            assertTrue(out.contains("Gefundene .schem: 10"), out);
            assertTrue(out.contains("Fehlend (1): ecke-ok.schem"), out);
        }
    }
}
