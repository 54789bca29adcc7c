/*
 * Tests the radar map item on a test server: the map command, swapping the map when a player
 * enters an instance, drawing floor and walls at the configured slice, per-viewer canvases, zoom
 * cycling, style reload and redrawing after a restart. Most tests call dungeon() to generate a
 * dungeon whose modules are all plank rings on a stone floor, which also stores the start cell
 * corner in cx, cz. alexWithMap() then puts Alex at that cell's centre holding a map at zoom 3,
 * and pixel() turns world coordinates into canvas pixels relative to the holder. Expected colours
 * come from the plugin's own map.yml through colour(), so assertions follow whatever style file is
 * on disk. Configuration changes are text edits to the data files followed by "pdrw reload".
 */
package de.branotor.progressiondungeonrw.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.TestSchematics;
import de.branotor.progressiondungeonrw.TestServer;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PlayerImpl;

class RadarMapTest {

    /**
     * A fresh directory per test, handed to TestServer as its data root, so edited config files
     * never leak between tests.
     */
    @TempDir
    Path dir;

    /** Start cell corner of the generated dungeon; Alex stands at its centre (cx + 8, cz + 8). */
    private int cx, cz;

    /** Every module gets a ring of oak planks at y 65 (the walls) on its stone floor at y 64. */
    private World dungeon(TestServer s) throws Exception {
        // Keys are "x,y,z" offsets inside a module; y 1 sits one block above the module floor.
        Map<String, String> ring = new HashMap<>();
        for (int i = 0; i < 16; i++) {
            // The four edges of a 16 by 16 cell: z 0, z 15, x 0 and x 15. Corner keys come up
            // twice with the same value, so the map ends with 60 entries.
            for (String pos : List.of(i + ",1,0", i + ",1,15", "0,1," + i, "15,1," + i)) ring.put(pos, "minecraft:oak_planks");
        }
        Map<String, Map<String, String>> modules = new HashMap<>();
        // Every module name shares the one ring map instance.
        for (String name : TestSchematics.MODULES) modules.put(name, ring);
        TestSchematics.writeModules(s.plugin, modules);
        s.console("pdrw createworld");
        s.console("pdrw generate dungeon");
        // Generation runs over server ticks, so the world is only looked up after 100 ticks.
        s.host.tick(100);
        World w = s.host.server.getWorld("dungeon");
        // Spawn is the start cell's centre, so subtracting 8 gives its corner; a spawn at x 168
        // gives cx 160.
        cx = w.getSpawnLocation().getBlockX() - 8;
        cz = w.getSpawnLocation().getBlockZ() - 8;
        return w;
    }

    /** Alex in the start cell with a radar map, zoomed out to 3 (a new map starts at 0). */
    private PlayerImpl alexWithMap(TestServer s, World w) {
        PlayerImpl alex = s.join("Alex", false);
        // y 66 is the air above the plank ring at 65, so Alex stands inside the walls on the
        // floor.
        alex.moveTo(new Location(w, cx + 8, 66, cz + 8));
        s.run(alex, "pdrw map");
        // The scale is set on the MapView the item points to, not on the item. The tick that
        // follows lets the renderer draw at the new scale.
        view(alex.getInventory().getItem(0)).setScale(MapView.Scale.FAR);
        s.host.tick(1);
        return alex;
    }

    private static MapView view(ItemStack item) {
        return ((MapMeta) item.getItemMeta()).getMapView();
    }

    /** The pixel showing block x, z at zoom 3 (1 px a block, the holder in the middle). */
    private static byte pixel(PlayerImpl p, MapView v, int x, int z) {
        MapCanvas c = v.getCanvas(p);
        // At zoom 3 one pixel is one block and the holder sits at pixel 64. With Alex at cx + 8,
        // block cx + 4 lands on x pixel 60.
        return c.getPixel(x - p.getLocation().getBlockX() + 64, z - p.getLocation().getBlockZ() + 64);
    }

    /**
     * Scales each RGB channel by factor, rounds it, then takes the nearest map palette colour. A
     * factor of 1 gives the plain colour, and 0.5 turns a channel of 125 into 63 (62.5 rounded
     * up).
     */
    private static byte colour(String hex, double factor) {
        Color c = Color.decode(hex);
        return MapPalette.matchColor(new Color((int) Math.round(c.getRed() * factor), (int) Math.round(c.getGreen() * factor),
                (int) Math.round(c.getBlue() * factor)));
    }

    private static void edit(File f, String from, String to) throws Exception {
        String text = Files.readString(f.toPath());
        // Fails, naming the searched text, when the default file no longer holds it, so an edit
        // can never silently change nothing.
        assertTrue(text.contains(from), from);
        // String.replace changes every occurrence, not just the first.
        Files.writeString(f.toPath(), text.replace(from, to));
    }

    private static long radarMaps(TestServer s, PlayerImpl p) {
        // Counts stacks, not items, among all inventory slots that the plugin's service accepts as
        // radar maps.
        return Arrays.stream(p.getInventory().getContents()).filter(s.plugin.getRadarMapService()::isRadarMap).count();
    }

    @Test
    void mapCommandGivesTheRadarToPlayersOnly() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", false);
            String msg = s.run(alex, "pdrw map");
            // The message also fixes the default slice at Y=67, which the slice tests rely on when
            // they edit "slice_y: 67".
            assertTrue(msg.startsWith("Radar-Karte erhalten. Shift+Rechtsklick = Zoom (0-4). Slice: Y=67"), msg);
            ItemStack map = alex.getInventory().getItem(0);
            assertEquals(Material.FILLED_MAP, map.getType());
            assertEquals("§bDungeon Radar", map.getItemMeta().getDisplayName());
            // The same command from the console is refused and gives no map.
            assertEquals("Nur Spieler.", s.console("pdrw map"));

            alex.setPermission("progressiondungeonrw.command.map", false);
            assertEquals("Keine Rechte.", s.run(alex, "pdrw map"));
            // Only the first, permitted call handed out a map.
            assertEquals(1, radarMaps(s, alex));
        }
    }

    @Test
    void enteringADungeonReplacesTheRadarWithOneForTheInstance() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            // An empty module map still writes the default module set for the generator.
            TestSchematics.writeModules(s.plugin, Map.of());
            PlayerImpl alex = s.join("Alex", true);
            s.run(alex, "pdrw map");
            s.run(alex, "pdrw give pungeon_plate");
            World world = alex.getWorld();
            alex.selectSlot(1);
            // The plate is placed from slot 1 at 3, 64, 0, and Alex steps onto it. The 100 ticks
            // let the party prompt appear before "pdrwparty solo" is answered.
            alex.place(world.getBlockAt(3, 64, 0));
            alex.moveTo(new Location(world, 3.5, 64, 0.5));
            s.host.tick(100);
            s.run(alex, "pdrwparty solo");
            s.host.tick(200);

            assertTrue(alex.getWorld().getName().startsWith("dungeon_instance_"), alex.getWorld().getName());
            // The old radar is replaced, not joined by a second one, and the remaining map's view
            // is bound to the instance world.
            assertEquals(1, radarMaps(s, alex));
            ItemStack map = Arrays.stream(alex.getInventory().getContents()).filter(s.plugin.getRadarMapService()::isRadarMap).findFirst().get();
            assertEquals(alex.getWorld(), view(map).getWorld());
        }
    }

    @Test
    void theMapDrawsFloorAndWallsAtTheSliceInMapYmlColours() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            World w = dungeon(s);
            PlayerImpl alex = alexWithMap(s, w);
            MapView v = view(alex.getInventory().getItemInMainHand());
            // The style is read from the file the plugin wrote, so the expected colours match its
            // defaults.
            YamlConfiguration style = YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "map.yml"));
            String stone = style.getString("colors.stone"), wood = style.getString("colors.wood");
            double factor = style.getDouble("effects.wall_factor");

            // At the default slice y 67 everything is air: the pixels fall back to the first block below, unshaded.
            assertEquals(colour(stone, 1), pixel(alex, v, cx + 4, cz + 4));
            // x cx is the ring's x 0 edge, so this pixel shows the plank wall.
            assertEquals(colour(wood, 1), pixel(alex, v, cx, cz + 4));

            // At y 65 the planks are cut: a wall, shaded by effects.wall_factor; the floor shows through the air.
            edit(new File(s.plugin.getDataFolder(), "config.yml"), "slice_y: 67", "slice_y: 65");
            s.console("pdrw reload");
            // Moving Alex one block east and ticking makes the canvas draw again; pixel() uses his
            // new position, so the coordinates passed stay world-based.
            alex.moveTo(new Location(w, cx + 9, 66, cz + 8));
            s.host.tick(1);
            assertEquals(colour(stone, 1), pixel(alex, v, cx + 4, cz + 4));
            assertEquals(colour(wood, factor), pixel(alex, v, cx, cz + 4));
            // Guards the previous check: if shading mapped to the same palette entry, the
            // wall_factor assertion would prove nothing.
            assertNotEquals(colour(wood, 1), colour(wood, factor));
        }
    }

    @Test
    void twoPlayersHoldingTheSameMapEachSeeTheirOwnSurroundings() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            World w = dungeon(s);
            // The gold block replaces a floor block at y 64, under the air of the default slice.
            w.getBlockAt(cx + 4, 64, cz + 4).setType(Material.GOLD_BLOCK);
            PlayerImpl alex = alexWithMap(s, w);
            PlayerImpl bob = s.join("Bob", false);
            // Bob stands 32 blocks east of Alex, two cells over, at the same spot inside his own
            // cell.
            bob.moveTo(new Location(w, cx + 8 + 32, 66, cz + 8));
            // The clone refers to the same MapView, so both players hold one map.
            bob.getInventory().setItem(0, alex.getInventory().getItem(0).clone());
            s.host.tick(1);

            MapView v = view(alex.getInventory().getItem(0));
            String gold = YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "map.yml")).getString("colors.gold");
            assertEquals(colour(gold, 1), pixel(alex, v, cx + 4, cz + 4));
            // At Bob's matching offset (cx + 36) there is no gold, so each player's canvas shows
            // his own surroundings.
            assertNotEquals(colour(gold, 1), pixel(bob, v, cx + 36, cz + 4));
        }
    }

    @Test
    void shiftRightClickCyclesTheZoomAndNothingElseDoes() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            World w = dungeon(s);
            PlayerImpl alex = alexWithMap(s, w);
            MapView v = view(alex.getInventory().getItemInMainHand());

            // No zoom without shift, on a left click, or with an empty hand.
            alex.click(null, true);
            alex.setSneaking(true);
            // Sneaking now, but this is a left click on a block, which also must not zoom.
            alex.click(w.getBlockAt(cx + 8, 64, cz + 8), false);
            alex.selectSlot(1);
            // Slot 1 is empty, so this sneaking right click has no map in hand.
            alex.click(null, true);
            alex.selectSlot(0);
            assertEquals(MapView.Scale.FAR, v.getScale());
            assertTrue(alex.getMessages().stream().noneMatch(m -> m.contains("Radar-Zoom")));

            // Each sneaking right click steps 3 to 4 and then 4 back to 0, whether aimed at air or
            // at a block.
            alex.click(null, true);
            alex.click(w.getBlockAt(cx + 8, 64, cz + 8), true);
            assertEquals(MapView.Scale.CLOSEST, v.getScale());
            // Zoom 0: 16 blocks at 8 px; Alex's cell corner is the map's corner, the wall at x 0 ends in an outline.
            s.host.tick(1);
            MapCanvas c = v.getCanvas(alex);
            YamlConfiguration style = YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "map.yml"));
            // At zoom 0 each block is 8 px. Row 35 is block z index 4 (35 / 8), so these pixels
            // lie in the row cz + 4. x 3 falls in block cx (the wall), x 7 on its outlined edge,
            // and x 12 in block cx + 1 (the floor).
            assertEquals(colour(style.getString("colors.wood"), 1), c.getPixel(3, 35));
            assertEquals(colour(style.getString("overlays.outline"), 1), c.getPixel(7, 35));
            assertEquals(colour(style.getString("colors.stone"), 1), c.getPixel(12, 35));

            // Three more clicks step 0 to 1 to 2 to 3, back at FAR.
            for (int i = 0; i < 3; i++) alex.click(null, true);
            assertEquals(MapView.Scale.FAR, v.getScale());
            assertTrue(alex.chatLog().endsWith("Radar-Zoom: 4\nRadar-Zoom: 0\nRadar-Zoom: 1\nRadar-Zoom: 2\nRadar-Zoom: 3"), alex.chatLog());
            // Cycling the zoom never adds a second renderer to the view.
            assertEquals(1, v.getRenderers().size());
        }
    }

    @Test
    void reloadAppliesTheEditedStyle() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            World w = dungeon(s);
            PlayerImpl alex = alexWithMap(s, w);
            MapView v = view(alex.getInventory().getItemInMainHand());
            File mapYml = new File(s.plugin.getDataFolder(), "map.yml");
            // Stone is written as a comma-separated RGB triple; it must match the hex form
            // #0000FF.
            edit(mapYml, "stone: '#7D7D7D'", "stone: 0, 0, 255");
            // An override for OAK_PLANKS takes priority over the planks' material colour.
            edit(mapYml, "overrides: {}", "overrides:\n  OAK_PLANKS: '#00FF00'");
            // With the highlight off, the wall cut at slice 65 shows its colour unshaded, so the
            // plain green is expected.
            edit(mapYml, "wall_highlight: true", "wall_highlight: false");
            edit(new File(s.plugin.getDataFolder(), "config.yml"), "slice_y: 67", "slice_y: 65");
            s.console("pdrw reload");
            alex.moveTo(new Location(w, cx + 9, 66, cz + 8));
            s.host.tick(1);

            assertEquals(colour("#0000FF", 1), pixel(alex, v, cx + 4, cz + 4));
            assertEquals(colour("#00FF00", 1), pixel(alex, v, cx, cz + 4));
        }
    }

    @Test
    void afterARestartHeldAndPickedUpRadarMapsAreDrawnAgain() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            World w = dungeon(s);
            PlayerImpl alex = alexWithMap(s, w);
            ItemStack held = alex.getInventory().getItem(0);
            // A second "pdrw map" puts another radar into slot 1.
            s.run(alex, "pdrw map");
            // A second radar map lies on the ground over the restart: it comes into the inventory after the join.
            ItemStack thrown = alex.getInventory().getItem(1);
            view(thrown).setScale(MapView.Scale.FAR);
            alex.getInventory().setItem(1, null);
            // The map is dropped in the world and survives the restart as an item entity.
            w.dropItemNaturally(alex.getLocation(), thrown);

            s.host.restart();
            // The gold is placed only after the restart, so it can only show if the maps are drawn
            // again then.
            w.getBlockAt(cx + 4, 64, cz + 4).setType(Material.GOLD_BLOCK);
            // The rejoin reuses the same PlayerImpl object, so alex stays valid. The 12 ticks let
            // the held map render and the dropped one be picked up.
            s.host.join("Alex");
            s.host.tick(12);
            String gold = YamlConfiguration.loadConfiguration(new File(s.plugin.getDataFolder(), "map.yml")).getString("colors.gold");
            assertEquals(colour(gold, 1), pixel(alex, view(held), cx + 4, cz + 4));

            assertEquals(thrown, alex.getInventory().getItem(1), "picked up");
            // The picked-up map is only checked once it is held in the main hand.
            alex.selectSlot(1);
            s.host.tick(1);
            assertEquals(colour(gold, 1), pixel(alex, view(thrown), cx + 4, cz + 4));
        }
    }
}
