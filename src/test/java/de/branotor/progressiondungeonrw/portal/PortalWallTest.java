/*
 * Drives the portal-wall feature end to end on a `TestServer` created fresh in a temporary folder
 * for each test and closed by try-with-resources. An op places a dungeon plate, starts `pdrw
 * portalwall` and answers the chat wizard's three questions (direction, size, distance). The tests
 * then check exactly which blocks became nether portal blocks, and that walls resist breaking and
 * block updates and teleport nobody. They also check that walking in asks for the party once per
 * entry, that walls survive a restart, and that `removehere`/`removeall` restore replaced blocks
 * and count walls. The helpers build on each other: `lookAtPlate` calls `plate` first, and
 * `wizard` reads only the log lines written after it was called.
 */
package de.branotor.progressiondungeonrw.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.TestSchematics;
import de.branotor.progressiondungeonrw.TestServer;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PlayerImpl;

class PortalWallTest {

    /**
     * JUnit injects a new empty folder for each test method, so server files and saved walls never
     * carry over between tests.
     */
    @TempDir
    Path dir;

    /** Gives the op a dungeon plate and places it at 3 64 0. */
    private static void plate(TestServer s, PlayerImpl p) {
        // The give command must succeed before `place`, because the placed block comes from the
        // op's held item; the assertion on `place` fails the test if the plate could not be set.
        s.run(p, "pdrw give pungeon_plate");
        assertTrue(p.place(p.getWorld().getBlockAt(3, 64, 0)));
    }

    /** Places the plate and has the op look at it from 3 blocks south (so he does not step on it). */
    private static void lookAtPlate(TestServer s, PlayerImpl p) {
        plate(s, p);
        // Standing at z 3.5, about three blocks from the plate at z 0, and aiming at 64.1 hits the
        // low plate block just above its bottom face.
        p.moveTo(new Location(p.getWorld(), 3.5, 64, 3.5));
        p.lookAt(3.5, 64.1, 0.5);
    }

    /** Runs the wizard with these answers and returns what it said (standing on the plate also brings the party prompt). */
    private static String wizard(TestServer s, PlayerImpl p, String... answers) {
        // The current message count marks where this run's output starts, so earlier lines such as
        // the give or party messages are skipped below.
        int before = p.getMessages().size();
        s.host.dispatch(p, "pdrw portalwall");
        for (String a : answers) {
            p.chat(a);
            // One tick after each answer lets the server handle it before the next one is sent;
            // the first test deliberately sends two answers without a tick between them.
            s.host.tick(1);
        }
        // Only wizard prompts, "Ungültig" errors, the final "Fake-Portal" line and lines starting
        // with "<" are kept, which drops the party prompt that standing on the plate also
        // produces.
        return String.join("\n", p.chatLog().lines().skip(before).filter(l -> l.matches("(\\[Portal]|Ungültig|Fake-Portal|<).*")).toList());
    }

    private static boolean portal(World w, int x, int y, int z) {
        return w.getBlockAt(x, y, z).getType() == Material.NETHER_PORTAL;
    }

    /**
     * The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
     * example, "aXbX" split on "X" gives ["a", "b", ""], and 3 - 1 = 2. `part` is a regex, so a
     * "." in it matches any character.
     */
    private static int count(String log, String part) {
        return log.split(part, -1).length - 1;
    }

    @Test
    void theWizardPlacesAWallInFrontOfThePlateAndAsksABadSizeAgain() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            TestSchematics.writeModules(s.plugin, Map.of());
            PlayerImpl alex = s.join("Alex", true);
            plate(s, alex);
            alex.moveTo(new Location(alex.getWorld(), 3.5, 64, 0.5));
            // "5y5" is rejected and asked again, "3x4" is taken, and the wall goes north 5 blocks
            // from the plate at z 0, so it sits at z -5.
            String log = wizard(s, alex, "n", "5y5", "3x4", "5");
            assertEquals("[Portal] Richtung? Norden/Süden/Osten/Westen (oder N/S/O/W)\n[Portal] Größe? <breite>x<höhe> (z.B. 5x5)\n"
                    + "Ungültig. Format: 5x5\n[Portal] Abstand von der Platte? Zahl (z.B. 5)\n"
                    + "Fake-Portal-Wand gesetzt. (kein Teleport, kein Portal-Effekt)", log);

            World w = alex.getWorld();
            // A 3-wide wall centred on the plate's x 3 spans x 2..4, and a 4-high wall from y 64
            // spans y 64..67. The loop checks one block beyond each edge so nothing spills over.
            for (int x = 1; x <= 5; x++) {
                for (int y = 63; y <= 68; y++) {
                    assertEquals(x >= 2 && x <= 4 && y >= 64 && y <= 67, portal(w, x, y, -5), x + "," + y);
                }
            }
            // The wall runs along x, so its portal blocks carry axis=x.
            assertEquals("minecraft:nether_portal[axis=x]", w.getBlockAt(3, 64, -5).getBlockData().getAsString());
            assertFalse(portal(w, 3, 64, -4) || portal(w, 3, 64, -6));

            // Two last answers sent before the first is handled place one wall.
            wizard(s, alex, "s", "1x1");
            alex.chat("2");
            alex.chat("2");
            s.host.tick(1);
            assertEquals("Portalwände gelöscht: 2", s.run(alex, "pdrw portalwall removeall"));
        }
    }

    @Test
    void onlyARegisteredPlateStartsTheWizardAndBadAnswersAreAskedAgain() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", true);
            String refused = "Stell dich auf eine Dungeon-Platte (oder schau sie an) und nutze: /pdrw portalwall";
            // Without any plate near, the command is refused with this text. It is refused again
            // below with an ordinary stone pressure plate at the feet, so only a plate the plugin
            // registered counts.
            assertEquals(refused, s.run(alex, "pdrw portalwall"));
            alex.getInventory().addItem(new ItemStack(Material.STONE_PRESSURE_PLATE));
            assertTrue(alex.place(alex.getWorld().getBlockAt(0, 64, 0)));
            assertEquals(refused, s.run(alex, "pdrw portalwall"), "a plain stone plate at the feet");

            lookAtPlate(s, alex);
            // "x" is not a direction and is asked again, and "o" means east. "100x0" raises no
            // error but is clamped to 64x1. "zwei" is not a number, and "-3" is accepted and
            // clamped to 1. This leaves exactly one error of each kind.
            String log = wizard(s, alex, "x", "o", "100x0", "zwei", "-3");
            assertTrue(log.startsWith("[Portal] Richtung?"), log);
            assertEquals(1, count(log, "Ungültig. Nutz: Norden"), log);
            assertEquals(1, count(log, "Ungültig. Gib eine Zahl ein."), log);
            assertTrue(log.endsWith("Fake-Portal-Wand gesetzt. (kein Teleport, kein Portal-Effekt)"), log);

            // East, one block off, 64 wide (clamped) and 1 high (clamped), across the x axis.
            World w = alex.getWorld();
            // The even width 64, centred on z 0, covers z -31..32, one more block on the positive
            // side. One block east of the plate at x 3 puts the wall at x 4.
            for (int z = -33; z <= 34; z++) assertEquals(z >= -31 && z <= 32, portal(w, 4, 64, z), "z " + z);
            assertFalse(portal(w, 4, 65, 0) || portal(w, 5, 64, 0));
            assertEquals("minecraft:nether_portal[axis=z]", w.getBlockAt(4, 64, 0).getBlockData().getAsString());
        }
    }

    @Test
    void aWallCannotBeBrokenSurvivesBlockUpdatesAndSendsNobodyThrough() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", true);
            lookAtPlate(s, alex);
            wizard(s, alex, "n", "3x4", "5");
            World w = alex.getWorld();

            // The wall's own block is refused with the message below, while the grass at y 63
            // under the wall's bottom row can still be broken.
            assertFalse(alex.breakBlock(w.getBlockAt(3, 64, -5)));
            assertTrue(alex.chatLog().endsWith("Diese Portalwand kann man nicht abbauen. (/pdrw portalwall removehere)"));
            assertTrue(alex.breakBlock(w.getBlockAt(3, 63, -5)), "the grass under the wall");
            // Changing a neighbouring block gives the wall a block update; every one of its 12
            // blocks must still be a portal afterwards.
            w.getBlockAt(5, 66, -5).setType(Material.STONE);
            for (int x = 2; x <= 4; x++) for (int y = 64; y <= 67; y++) assertTrue(portal(w, x, y, -5), x + "," + y);

            alex.teleport(new Location(w, 2.5, 64, -4.5));
            // Standing 100 ticks inside the wall must leave the op in the overworld, because the
            // wall never teleports.
            s.host.tick(100);
            assertEquals("world", alex.getWorld().getName());
        }
    }

    @Test
    void walkingIntoTheWallAsksForThePartyOncePerEntryAndLeadsIntoTheDungeon() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            TestSchematics.writeModules(s.plugin, Map.of());
            PlayerImpl alex = s.join("Alex", true);
            lookAtPlate(s, alex);
            wizard(s, alex, "n", "3x4", "5");
            World w = alex.getWorld();

            // z -4.5 lies inside the wall block at z -5. Moving in and then sideways within it
            // gives one prompt, and stepping out to z -2.5 and back in gives a second one.
            alex.moveTo(new Location(w, 3.5, 64, -4.5));
            alex.moveTo(new Location(w, 2.5, 64, -4.5));
            s.host.tick(1);
            assertEquals(1, count(alex.chatLog(), "Möchtest du Solo"), "once for walking in and along");
            alex.moveTo(new Location(w, 2.5, 64, -2.5));
            alex.moveTo(new Location(w, 2.5, 64, -4.5));
            assertEquals(2, count(alex.chatLog(), "Möchtest du Solo"), "again for walking in again");

            s.run(alex, "pdrwparty solo");
            // After choosing solo, 200 ticks give the party start time to move the op into a new
            // "dungeon_instance_" world.
            s.host.tick(200);
            assertTrue(alex.getWorld().getName().startsWith("dungeon_instance_"), alex.chatLog());
        }
    }

    @Test
    void wallsOutliveARestartAndRemovehereRestoresTheReplacedBlocks() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", true);
            World w = alex.getWorld();
            // The glass placed first is replaced by the wall (checked just below) and must come
            // back when the wall is removed.
            w.getBlockAt(3, 65, -5).setType(Material.GLASS);
            lookAtPlate(s, alex);
            wizard(s, alex, "n", "3x4", "5");
            assertTrue(portal(w, 3, 65, -5));

            s.host.restart();
            // After the restart the plugin is a new `Main` object, so walls found afterwards must
            // have been read back from saved data.
            assertTrue(s.host.server.getPluginManager().getPlugin("ProgressionDungeonRW") instanceof Main m && m != s.plugin);
            s.host.join("Alex");
            assertFalse(alex.breakBlock(w.getBlockAt(3, 64, -5)), "the wall is still known");
            assertEquals("Nächste Portalwand gelöscht.", s.run(alex, "pdrw portalwall removehere"));
            for (int x = 2; x <= 4; x++) for (int y = 64; y <= 67; y++) {
                // Only the former glass block is restored to glass; every other wall block was air
                // before and becomes air again.
                assertEquals(x == 3 && y == 65 ? Material.GLASS : Material.AIR, w.getBlockAt(x, y, -5).getType(), x + "," + y);
            }
            assertEquals("Keine Portalwand in deiner Welt gefunden.", s.run(alex, "pdrw portalwall removehere"));
        }
    }

    @Test
    void removehereTakesTheWallNearestToThePlayerAndRemoveallCountsAndClearsOverlaps() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", true);
            lookAtPlate(s, alex);
            // Three walls: north 3x1 at x 2..4, south 1x1 at x 3, z 5, and north 1x1 at x 3, z -5,
            // which overlaps the middle of the wide one.
            wizard(s, alex, "n", "3x1", "5");
            wizard(s, alex, "s", "1x1", "5");
            wizard(s, alex, "n", "1x1", "5");
            World w = alex.getWorld();

            alex.moveTo(new Location(w, 3.5, 64, 4.5));
            assertEquals("Nächste Portalwand gelöscht.", s.run(alex, "pdrw portalwall removehere"));
            assertFalse(portal(w, 3, 64, 5), "the south wall next to him");
            assertTrue(portal(w, 2, 64, -5) && portal(w, 3, 64, -5));

            // At x 1.5 the wide north wall is chosen. Its removal keeps x 3 a portal, because the
            // small north wall still holds that block.
            alex.moveTo(new Location(w, 1.5, 64, -4.5));
            assertEquals("Nächste Portalwand gelöscht.", s.run(alex, "pdrw portalwall removehere"));
            assertFalse(portal(w, 2, 64, -5), "the wide north wall");
            assertTrue(portal(w, 3, 64, -5), "the block the small north wall shares with it");

            // Only the small north wall is left to count, yet all of x 2..4 must end up air. A
            // second call then finds none.
            assertEquals("Portalwände gelöscht: 1", s.run(alex, "pdrw portalwall removeall"));
            for (int x = 2; x <= 4; x++) assertEquals(Material.AIR, w.getBlockAt(x, 64, -5).getType(), "x " + x);
            assertEquals("Portalwände gelöscht: 0", s.run(alex, "pdrw portalwall removeall"));
        }
    }
}
