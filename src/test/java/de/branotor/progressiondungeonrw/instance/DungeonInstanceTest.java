/*
 * Covers the entrance cycle from a placed dungeon plate to a per-owner instance world and back
 * out. Shared helpers place a plate at y 64 in the main world, step a player onto it, find the
 * gold exit block of the boss room and spawn and kill the boss. Ticks advance time, so countdowns,
 * generation and deletion of the world finish. The tests check the party prompt, solo, duo and
 * party-less entry, the radar map given inside, exits set by command or taken from the plate,
 * folder deletion after leaving, per-owner instance ids and persistence over reload and restart.
 */
package de.branotor.progressiondungeonrw.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.TestSchematics;
import de.branotor.progressiondungeonrw.TestServer;
import de.branotor.progressiondungeonrw.party.PartyTokenItem;
import de.branotor.progressiondungeonrw.party.PartyTokenRole;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.paper.PlayerImpl;

class DungeonInstanceTest {

    @TempDir
    Path dir;

    /**
     * Set by start() so the helpers can reach the server; each test's try-with-resources binds the
     * same object and closes it.
     */
    TestServer s;
    World main;

    /** The server with the eleven modules (a gold exit block in the boss room) and a mob allowed for the boss maker. */
    private TestServer start() throws Exception {
        s = new TestServer(dir, false);
        main = s.host.server.getWorld("world");
        // Only boss.schem gets an extra block, a gold block at its centre, so gold() finds the
        // exit of the boss room.
        TestSchematics.writeModules(s.plugin, Map.of("boss.schem", Map.of("8,1,8", "minecraft:gold_block")));
        // Allows the mob king only for the boss maker, the maker killBoss passes to spawnMob.
        Files.writeString(new File(s.plugin.getDataFolder(), "mob.yml").toPath(), "mobs:\n  king:\n    entity: ZOMBIE\n    allowed_makers: [boss]\n");
        // Reload picks up the new schematics and mob.yml.
        s.console("pdrw reload");
        return s;
    }

    /**
     * Looked up through the plugin manager, because after a restart a new plugin instance replaces
     * s.plugin.
     */
    private Main plugin() {
        return (Main) s.host.server.getPluginManager().getPlugin("ProgressionDungeonRW");
    }

    private Block plate(PlayerImpl p, int x, int z) {
        s.run(p, "pdrw give pungeon_plate");
        // The given plate is found by its mark, since the inventory may also hold plain plates.
        p.selectSlot(slot(p, i -> DungeonPlateItem.isDungeonPlateItem(s.plugin, i)));
        Block b = main.getBlockAt(x, 64, z);
        // Plates are always set at y 64 of the main world; the placement must succeed.
        assertTrue(p.place(b));
        return b;
    }

    private static int slot(PlayerImpl p, Predicate<ItemStack> what) {
        ItemStack[] c = p.getInventory().getContents();
        for (int i = 0; i < c.length; i++) if (c[i] != null && what.test(c[i])) return i;
        return -1;
    }

    private void step(PlayerImpl p, Block plate) {
        // Moving to the block centre at x + 0.5, z + 0.5 puts the player on the plate; five ticks
        // let the step be detected.
        p.moveTo(plate.getLocation().add(0.5, 0, 0.5));
        s.host.tick(5);
    }

    private Block gold(World w) {
        // Scans the 320 by 320 grid at y 65 and returns the first gold block, which only
        // boss.schem holds.
        for (int x = 0; x < 320; x++) for (int z = 0; z < 320; z++) if (w.getBlockAt(x, 65, z).getType() == Material.GOLD_BLOCK) return w.getBlockAt(x, 65, z);
        throw new AssertionError("no gold block");
    }

    private void killBoss(World w, PlayerImpl killer) {
        Location at = w.getSpawnLocation();
        // The result of spawnMob is looked up as an entity id, and 1000 damage credited to the
        // killer kills the boss.
        LivingEntity boss = (LivingEntity) s.host.server.getEntity(plugin().getDungeonMobService().spawnMob("king", at, "boss"));
        boss.damage(1000, killer);
        assertTrue(boss.isDead());
    }

    private boolean hasRadar(PlayerImpl p) {
        // The radar map counts as present if any inventory slot holds a filled map.
        return Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.FILLED_MAP);
    }

    @Test
    void giveHandsOutTheMarkedPlateOnlyToOnlinePlayers() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true);
            assertEquals("Gegeben: 1x Steindruckplatte (Dungeon Plate) an Alex", s.run(alex, "pdrw give pungeon_plate"));
            // 99 is capped to one stack of 64; pungeon_plate and dungeon_plate both give the
            // marked plate.
            assertEquals("Gegeben: 64x Steindruckplatte (Dungeon Plate) an Alex", s.run(alex, "pdrw give dungeon_plate Alex 99"));
            assertTrue(DungeonPlateItem.isDungeonPlateItem(s.plugin, alex.getInventory().getItem(0)));
            // 1 + 64 = 65 pressure plates in all.
            assertEquals(65, alex.getInventory().count(Material.STONE_PRESSURE_PLATE));
            // A plain stone pressure plate lacks the mark, so it is no dungeon plate.
            assertFalse(DungeonPlateItem.isDungeonPlateItem(s.plugin, new ItemStack(Material.STONE_PRESSURE_PLATE)));
            assertEquals("Spieler nicht online: Nobody", s.console("pdrw give pungeon_plate Nobody"));
            assertEquals("Keine Rechte.", s.run(s.join("Bob", false), "pdrw give pungeon_plate"));
        }
    }

    @Test
    void placingRegistersBreakingUnregistersAndGivesThePlateBack() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true);
            Block b = plate(alex, 3, 0);
            assertTrue(s.console("pdrw info").contains("Plates gespeichert: 1"));

            alex.getInventory().addItem(new ItemStack(Material.STONE_PRESSURE_PLATE));
            alex.selectSlot(slot(alex, i -> !DungeonPlateItem.isDungeonPlateItem(s.plugin, i)));
            assertTrue(alex.place(main.getBlockAt(5, 64, 0)));
            // Placing a plain plate does not register it, so the store still holds just one.
            assertEquals(1, s.plugin.getPlateStore().size(), "a plain plate is no entrance");

            assertTrue(alex.breakBlock(b));
            assertFalse(s.plugin.getPlateStore().isDungeonPlate(b));
            // Breaking the registered plate drops exactly one item, the marked plate.
            var drops = main.getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
            assertEquals(1, drops.size(), drops.toString());
            assertTrue(DungeonPlateItem.isDungeonPlateItem(s.plugin, drops.get(0)));
        }
    }

    @Test
    void steppingOnThePlatePromptsOncePerStepAndSoloEntersTheOwnInstanceWithARadarMap() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true);
            Block b = plate(alex, 3, 0);
            step(alex, b);
            // 100 more ticks standing on the plate send no second prompt.
            s.host.tick(100);
            String log = alex.chatLog();
            assertTrue(log.contains("Möchtest du Solo (1), Duo (2)"), log);
            assertTrue(log.contains("[ Solo (1) ]") && log.contains("[ Dezett (10) ]"), log);
            assertEquals(1, log.split("Möchtest du", -1).length - 1, "one prompt while standing");
            // Stepping off to (3, 64, 2) and back counts as a new step and prompts again.
            alex.moveTo(main.getBlockAt(3, 64, 2).getLocation());
            step(alex, b);
            assertEquals(2, alex.chatLog().split("Möchtest du", -1).length - 1, "a new step prompts again");

            s.run(alex, "pdrwparty solo");
            // After pdrwparty solo, 120 ticks let the instance be generated and the player
            // teleported to its spawn.
            s.host.tick(120);
            World w = s.host.server.getWorld("dungeon_instance_1");
            assertEquals(w, alex.getWorld(), alex.chatLog());
            assertEquals(w.getSpawnLocation().getBlockX(), alex.getLocation().getBlockX());
            assertEquals(w.getSpawnLocation().getBlockZ(), alex.getLocation().getBlockZ());
            assertTrue(hasRadar(alex));
            assertTrue(s.console("pdrw info").contains("Instanzen: 1"));
        }
    }

    @Test
    void withPartiesOffTheStepEntersDirectlyAndTheExitLeadsBackWhereHeCameFrom() throws Exception {
        try (TestServer s = start()) {
            // With parties off no prompt is sent; the countdown message comes and the player
            // enters directly.
            s.plugin.getConfig().set("party.enabled", false);
            PlayerImpl alex = s.join("Alex", true);
            step(alex, plate(alex, 3, 0));
            s.host.tick(100);
            assertTrue(alex.chatLog().contains("Dungeon fertig! Teleport folgt..."), alex.chatLog());
            s.host.tick(120);
            World w = alex.getWorld();
            assertEquals("dungeon_instance_1", w.getName());
            assertTrue(hasRadar(alex));
            assertFalse(alex.chatLog().contains("Möchtest du"));

            killBoss(w, alex);
            alex.click(gold(w), true);
            assertEquals(main, alex.getWorld());
            // No exit was set, so the player returns next to the plate: plate x 3 + 10 = 13.
            assertEquals(13, alex.getLocation().getBlockX(), "10 blocks east of the plate");
            assertFalse(hasRadar(alex));
            // The world folder is deleted 10 ticks after leaving.
            s.host.tick(10);
            assertTrue(alex.chatLog().endsWith("Dungeon gelöscht."), alex.chatLog());
            assertFalse(new File(s.host.server.getWorldContainer(), "dungeon_instance_1").exists());
        }
    }

    @Test
    void theGoldBlockWaitsForTheBossThenSendsThePlayerToHisExitAndDeletesTheWorld() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true);
            Block b = plate(alex, 3, 0);
            alex.moveTo(new Location(main, 20.5, 64, 20.5));
            // setexit in the main world stores (20, 64, 20) as Alex's exit.
            assertTrue(s.run(alex, "pdrw setexit").startsWith("Exit gesetzt: world (20 64 20)"));
            step(alex, b);
            s.host.tick(100);
            s.run(alex, "pdrwparty solo");
            s.host.tick(120);
            World w = alex.getWorld();
            assertEquals("Du kannst den Exit nicht in einer Dungeon-Instanzwelt setzen.", s.run(alex, "pdrw setexit"));

            Block gold = gold(w);
            alex.moveTo(gold.getLocation().add(1.5, 0, 0.5));
            // While the boss lives, clicking the gold block is cancelled and the player stays.
            assertTrue(alex.click(gold, true).isCancelled());
            assertEquals(w, alex.getWorld());
            assertTrue(alex.chatLog().endsWith("Der Boss lebt noch. Besiege ihn, um den Dungeon zu verlassen."));

            killBoss(w, alex);
            alex.click(gold, true);
            assertEquals(main, alex.getWorld());
            assertEquals(20, alex.getLocation().getBlockX());
            assertEquals(20, alex.getLocation().getBlockZ());
            assertFalse(hasRadar(alex));
            File folder = new File(s.host.server.getWorldContainer(), "dungeon_instance_1");
            // Directly after leaving, the folder still exists; it is gone after 10 ticks, when the
            // world is also unloaded and the count is 0.
            assertTrue(folder.exists());
            s.host.tick(10);
            assertFalse(folder.exists());
            assertNull(s.host.server.getWorld("dungeon_instance_1"));
            assertTrue(s.console("pdrw info").contains("Instanzen: 0"));
        }
    }

    @Test
    void aDuoRunCollectsEveryoneOnTheReadySignThenAllLeaveTogether() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true), bob = s.join("Bob", false);
            step(alex, plate(alex, 3, 0));
            s.host.tick(100);
            s.run(alex, "pdrwparty duo");
            // Finds the slot of the member token that pdrwparty duo gave Alex.
            int member = slot(alex, i -> {
                PartyTokenItem.PartyTokenData d = s.plugin.getPartyService().tokenItem().read(i);
                return d != null && d.role() == PartyTokenRole.MEMBER;
            });
            // The member token moves to Bob, who waits three blocks east of the plate; 420 ticks
            // let both be collected and brought into the instance.
            bob.getInventory().addItem(alex.getInventory().getItem(member));
            alex.getInventory().setItem(member, null);
            bob.moveTo(new Location(main, 6.5, 64, 0.5));
            s.host.tick(420);
            World w = alex.getWorld();
            assertEquals("dungeon_instance_1", w.getName(), alex.chatLog());
            assertEquals(w, bob.getWorld());

            killBoss(w, alex);
            Block gold = gold(w);
            alex.moveTo(gold.getLocation().add(1.5, 0, 0.5));
            alex.click(gold, true);
            // Only one of two is ready, so Alex stays and the sign east of the gold block shows
            // 1/2 on its second line.
            assertEquals(w, alex.getWorld(), "waits for Bob");
            Sign sign = (Sign) gold.getRelative(BlockFace.EAST).getState();
            assertEquals("1/2", PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(1)));
            assertTrue(bob.chatLog().contains("Alex ist bereit. (1/2)"), bob.chatLog());

            bob.moveTo(gold.getLocation().add(1.5, 0, 1.5));
            // Bob's click makes the count complete, so both return together and the world is gone
            // 10 ticks later.
            bob.click(gold, true);
            assertEquals(main, alex.getWorld());
            assertEquals(main, bob.getWorld());
            s.host.tick(10);
            assertNull(s.host.server.getWorld("dungeon_instance_1"));
        }
    }

    @Test
    void aGeneratedDungeonThatIsNotLoadedIsLoadedAndEnteredWithoutWaitingAndWaitersAreAnswered() throws Exception {
        try (TestServer s = start()) {
            // Setting the origin to y 65 lets a reload's spawn be checked against the corner
            // cell's floor.
            s.plugin.getConfig().set("dungeon.origin.y", 65);
            PlayerImpl alex = s.join("Alex", true);
            Block b = plate(alex, 3, 0);
            step(alex, b);
            s.host.tick(100);
            s.run(alex, "pdrwparty solo");
            s.host.tick(120);
            World w = alex.getWorld();
            assertEquals("dungeon_instance_1", w.getName());

            // Outside again, the server unloads the world (as a restart leaves it); its files and id stay. Loaded
            // again, its spawn is the void world's at dungeon.origin.y, here above the floor of the corner cell.
            alex.teleport(main.getBlockAt(3, 64, 2).getLocation());
            alex.moveTo(main.getBlockAt(3, 64, 3).getLocation());
            // Unloading with save keeps the folder and the id, as after a restart.
            assertTrue(s.host.server.unloadWorld(w, true));
            // Only messages from here on are searched for "bitte warten".
            int before = alex.getMessages().size();
            step(alex, b);
            s.run(alex, "pdrwparty solo");
            s.host.tick(120);
            assertEquals(w, alex.getWorld(), alex.chatLog());
            assertFalse(String.join("\n", alex.getMessages().subList(before, alex.getMessages().size())).contains("bitte warten"), alex.chatLog());

            // Without parties a step enters at once; stepping again restarts the countdown instead of waiting.
            alex.teleport(main.getBlockAt(3, 64, 2).getLocation());
            alex.moveTo(main.getBlockAt(3, 64, 3).getLocation());
            assertTrue(s.host.server.unloadWorld(w, true));
            s.plugin.getConfig().set("party.enabled", false);
            // Stepping, leaving and stepping again restarts the countdown; after 120 ticks Alex is
            // inside the same world.
            step(alex, b);
            alex.moveTo(main.getBlockAt(3, 64, 2).getLocation());
            step(alex, b);
            s.host.tick(120);
            assertEquals(w, alex.getWorld(), alex.chatLog());

            // A request while an entry generates is answered when it is done.
            Location[] ready = new Location[1];
            PlayerImpl bob = s.join("Bob", false);
            // enterDungeon starts generating Bob's instance; ensureDungeonReady is answered
            // through the callback once it is done.
            s.plugin.getInstanceService().enterDungeon(bob);
            s.plugin.getInstanceService().ensureDungeonReady(bob, t -> ready[0] = t);
            s.host.tick(100);
            // Bob's instance gets id 2, because id 1 is already taken by Alex's world.
            assertEquals("dungeon_instance_2", ready[0].getWorld().getName());
        }
    }

    @Test
    void eachOwnerGetsHisOwnIdAndDungeonworldRemoveDeletesOnlyThatInstance() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true), bob = s.join("Bob", false);
            Block b = plate(alex, 3, 0);
            // Alex steps and moves off, then Bob steps; each owner gets his own world, ids 1 and
            // 2.
            step(alex, b);
            alex.moveTo(new Location(main, 9.5, 64, 9.5));
            step(bob, b);
            s.host.tick(100);
            File one = new File(s.host.server.getWorldContainer(), "dungeon_instance_1"), two = new File(one.getParentFile(), "dungeon_instance_2");
            assertTrue(one.exists() && two.exists());
            // Only world 1 is removed; world 2 and Bob's id 2 stay.
            assertEquals("Dungeon-Welt 1 entfernt.", s.console("pdrw dungeonworld 1 remove"));
            assertFalse(one.exists());
            assertTrue(two.exists());
            assertTrue(s.console("pdrw info").contains("Instanzen: 1"));
            assertEquals(2, s.plugin.getInstanceService().getInstanceId(bob.getUniqueId()));
            // A non-numeric id is refused with the text it was given.
            assertEquals("Ungültige Nummer: x", s.console("pdrw dungeonworld x remove"));
        }
    }

    @Test
    void platesExitsAndInstancesSurviveReloadAndRestart() throws Exception {
        try (TestServer s = start()) {
            PlayerImpl alex = s.join("Alex", true);
            Block b = plate(alex, 3, 0);
            step(alex, b);
            alex.moveTo(new Location(main, 20.5, 64, 20.5));
            s.run(alex, "pdrw setexit");
            // Reload reports the stored plate and the instance generated by the step.
            String reload = s.console("pdrw reload");
            assertTrue(reload.contains("Dungeon-Plates: 1\nDungeon-Instanzen: 1"), reload);

            // After the restart Alex is a new player object and the plugin a new instance, yet
            // plate, id and exit are read back.
            s.host.restart();
            alex = s.host.join("Alex");
            Main p = plugin();
            assertTrue(p != s.plugin);
            assertTrue(p.getPlateStore().isDungeonPlate(b));
            assertEquals(1, p.getInstanceService().getInstanceId(alex.getUniqueId()));
            assertEquals(new Location(main, 20.5, 64, 20.5), p.getInstanceRegistry().getExit(alex.getUniqueId()));
            step(alex, b);
            // A step after the restart prompts again; the log ends with the last party option
            // button.
            assertTrue(alex.chatLog().endsWith("[ Dezett (10) ]"), alex.chatLog());
        }
    }
}
