/*
 * Tests the dungeon mob system in instance worlds. Markers in module schematics become makers that
 * spawn configured mobs in waves once a player is near, with health, equipment and a model. The
 * tests also check that kills drop coins and that killing the boss marks the instance as defeated.
 * Instances allow neither natural spawns nor player-versus-player damage, "pdrw reload" re-reads
 * the mob files, and the party size scales the waves. writeModules() puts a lime marker in each
 * module plus a red marker and an emerald locator in the boss room; enter() runs generation and
 * the countdown. mobs() and model() find the plugin's mobs by mob id and their displays by exact
 * position. Config changes are text edits to the default files and must be reloaded before a
 * player enters.
 */
package de.branotor.progressiondungeonrw.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.TestSchematics;
import de.branotor.progressiondungeonrw.TestServer;
import de.branotor.progressiondungeonrw.currency.CurrencyService;
import de.branotor.progressiondungeonrw.party.PartyTokenItem;
import de.branotor.progressiondungeonrw.party.PartyTokenRole;

import java.io.IOException;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.Entities;
import standin.paper.PlayerImpl;

class DungeonMobsTest {

    @TempDir
    Path dir;

    /**
     * A lime marker at (8,1,3) of every module but the boss room, which has a red one at (8,1,8) and an emerald block at (2,1,2).
     */
    private static void writeModules(TestServer s) throws IOException {
        Map<String, Map<String, String>> m = new HashMap<>();
        // Offset y 1 is one above the module floor, which is world y 65 in the generated dungeon,
        // where bossRoom() and the marker scan look.
        for (String name : TestSchematics.MODULES) m.put(name, Map.of("8,1,3", "minecraft:lime_concrete_powder"));
        // put replaces any lime entry for boss.schem, so the boss room carries only the red marker
        // and the emerald.
        m.put("boss.schem", Map.of("8,1,8", "minecraft:red_concrete_powder", "2,1,2", "minecraft:emerald_block"));
        TestSchematics.writeModules(s.plugin, m);
    }

    /** The player enters his dungeon: generation, the five-second countdown, then one run of the makers. */
    private static World enter(TestServer s, PlayerImpl p) {
        s.plugin.getInstanceService().enterDungeon(p);
        // 210 ticks cover generation and the 100-tick countdown at 20 ticks a second, plus time
        // for the makers to run once.
        s.host.tick(210);
        assertTrue(p.getWorld().getName().startsWith("dungeon_instance_"));
        return p.getWorld();
    }

    private static String id(TestServer s, Entity e) {
        return s.plugin.getDungeonMobService().getMobId(e);
    }

    /** The plug-in's mobs in the world: living entities tagged with a mob id. */
    private static List<LivingEntity> mobs(TestServer s, World w) {
        // Only entities with a non-null mob id count, so untagged entities are left out.
        return w.getEntitiesByClass(LivingEntity.class).stream().filter(e -> id(s, e) != null).toList();
    }

    /** The model display standing where the mob stands, or null. */
    private static ItemDisplay model(World w, Entity mob) {
        // The display must sit at the mob's exact location (within 1e-6). If none does, the result
        // is null, which the boss test uses to prove helmet models have no display.
        return w.getEntitiesByClass(ItemDisplay.class).stream().filter(d -> d.getLocation().distance(mob.getLocation()) < 1e-6).findFirst().orElse(null);
    }

    private static int cmd(ItemStack model) {
        assertEquals(Material.PAPER, model.getType());
        // The model item is always paper, and its custom model data identifies the model.
        return model.getItemMeta().getCustomModelData();
    }

    /** The centre of the boss room, found by its emerald block. */
    private static Location bossRoom(World w) {
        for (int x = 0; x < 320; x++) {
            for (int z = 0; z < 320; z++) {
                // Rounds down to the cell corner and adds 8.5 for the centre. An emerald at x 162
                // gives 162 >> 4 << 4 = 160, so x 168.5, with y 66 standing on the floor.
                if (w.getBlockAt(x, 65, z).getType() == Material.EMERALD_BLOCK) return new Location(w, (x >> 4 << 4) + 8.5, 66, (z >> 4 << 4) + 8.5);
            }
        }
        // Reached only when no emerald exists in the scanned 320 by 320 area.
        throw new AssertionError("no boss room");
    }

    /** Kills the mob as a player's hit does and returns the coin values it left on the ground. */
    private static List<Integer> killForCoins(TestServer s, LivingEntity mob, PlayerImpl killer) {
        World w = mob.getWorld();
        // Existing item entities are cleared first, so only this kill's drops are counted.
        w.getEntitiesByClass(Item.class).forEach(Entity::remove);
        // 1000 damage with a player as the source, so the kill counts as his.
        mob.damage(1000, killer);
        CurrencyService c = s.plugin.getCurrencyService();
        // Every item on the ground must parse as a coin, otherwise orElseThrow fails the test.
        return w.getEntitiesByClass(Item.class).stream().map(i -> c.parseCoin(i.getItemStack()).orElseThrow().value()).toList();
    }

    @Test
    void markersBecomeMakersWhoseMobsComeNearAPlayerWithHealthEquipmentAndModel() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            writeModules(s);
            PlayerImpl alex = s.join("Alex", false);
            s.plugin.getInstanceService().enterDungeon(alex);
            // 100 ticks is still inside the countdown, so markers are replaced but nothing has
            // spawned yet.
            s.host.tick(100);
            World w = s.host.server.getWorld("dungeon_instance_1");
            for (int x = 0; x < 320; x++) {
                for (int z = 0; z < 320; z++) {
                    Material m = w.getBlockAt(x, 65, z).getType();
                    assertFalse(m == Material.LIME_CONCRETE_POWDER || m == Material.RED_CONCRETE_POWDER, "marker left at " + x + "," + z);
                }
            }
            assertEquals(0, mobs(s, w).size(), "no player near a maker yet");

            // The extra 110 ticks bring the total to the 210 that enter() uses.
            s.host.tick(110);
            List<LivingEntity> mobs = mobs(s, w);
            assertEquals(3, mobs.size(), "the first wave of the start cell's maker");
            for (LivingEntity mob : mobs) {
                boolean zombie = id(s, mob).equals("dungeon_zombie");
                assertTrue(zombie || id(s, mob).equals("dungeon_skeleton"), id(s, mob));
                assertEquals(zombie ? EntityType.ZOMBIE : EntityType.SKELETON, mob.getType());
                // Spawned near Alex: within 16 blocks, about one cell.
                assertTrue(mob.getLocation().distance(alex.getLocation()) < 16, mob.toString());
                assertEquals(zombie ? 30 : 24, mob.getMaxHealth());
                assertEquals(zombie ? 30 : 24, mob.getHealth());
                if (zombie) {
                    assertEquals(Material.IRON_HELMET, mob.getEquipment().getHelmet().getType());
                    assertEquals(Material.IRON_SWORD, mob.getEquipment().getItemInMainHand().getType());
                    assertTrue(mob.getEquipment().getItemInMainHand().getItemMeta().isUnbreakable());
                }
                // ITEM_DISPLAY: the mob is hidden under a display of its model.
                assertTrue(mob.isInvisible());
                // 80001 marks the zombie model and 80002 the skeleton model, both on a display.
                assertEquals(zombie ? 80001 : 80002, cmd(model(w, mob).getItemStack()));
            }

            LivingEntity mob = mobs.get(0);
            ItemDisplay model = model(w, mob);
            // After a move of 2 east and 1 south and one tick, the same display is found at the
            // mob's new spot.
            mob.teleport(mob.getLocation().add(2, 0, 1));
            s.host.tick();
            assertEquals(model, model(w, mob), "the model follows its mob");
        }
    }

    @Test
    void killingAMobDropsCoinsAndTakesItsModelAway() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            writeModules(s);
            PlayerImpl alex = s.join("Alex", false);
            World w = enter(s, alex);
            LivingEntity mob = mobs(s, w).get(0);
            ItemDisplay model = model(w, mob);
            List<Integer> coins = killForCoins(s, mob, alex);
            // A normal mob drops one to three coins, each worth 1 or 2.
            assertTrue(coins.size() >= 1 && coins.size() <= 3, coins.toString());
            assertTrue(Set.of(1, 2).containsAll(coins), coins.toString());
            s.host.tick();
            // The display is removed one tick after its mob dies.
            assertTrue(model.isDead());
        }
    }

    @Test
    void theSecondWaveComesWhenTheFirstIsDeadUpToMaxAliveAndThenTheMakerIsSpent() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            writeModules(s);
            PlayerImpl alex = s.join("Alex", false);
            World w = enter(s, alex);
            // Wave 1's three mobs all die, which starts wave 2.
            mobs(s, w).forEach(m -> m.damage(1000, alex));
            s.host.tick(20);
            // Wave 2 has five mobs, but with a cap of four alive only four stand at once.
            assertEquals(4, mobs(s, w).size(), "wave 2 has five mobs, at most four alive");
            mobs(s, w).get(0).damage(1000, alex);
            s.host.tick(100);
            // Killing one frees a slot, and the fifth spawns within 100 ticks.
            assertEquals(4, mobs(s, w).size(), "the fifth comes within the interval");
            mobs(s, w).forEach(m -> m.damage(1000, alex));
            s.host.tick(300);
            // After two waves the maker spawns nothing more, even after 300 ticks.
            assertEquals(0, mobs(s, w).size(), "two waves a maker");
        }
    }

    @Test
    void theBossMakerSpawnsTheBossWithItsHelmetModelAndKillingItMarksTheBossDefeated() throws Exception {
        try (TestServer s = new TestServer(dir, true)) {
            writeModules(s);
            PlayerImpl alex = s.join("Alex", false);
            World w = enter(s, alex);
            DungeonMobService mobService = s.plugin.getDungeonMobService();
            killForCoins(s, mobs(s, w).get(0), alex);
            // Killing a normal maker's mob must not mark the boss as defeated.
            assertFalse(mobService.isBossDefeated(w), "a normal maker's mob is no boss");

            alex.moveTo(bossRoom(w));
            s.host.tick(20);
            List<LivingEntity> bosses = mobs(s, w).stream().filter(m -> id(s, m).equals("boss_zombie")).toList();
            assertEquals(1, bosses.size());
            LivingEntity zombie = bosses.get(0);
            assertEquals(EntityType.ZOMBIE, zombie.getType());
            // 200 health marks the boss zombie's configured value, unlike the normal zombie's 30.
            assertEquals(200, zombie.getHealth());
            // HELMET: the model is the mob's helmet, no display.
            assertEquals(80003, cmd(zombie.getEquipment().getHelmet()));
            assertTrue(zombie.isInvisible());
            assertNull(model(w, zombie));

            List<Integer> coins = killForCoins(s, zombie, alex);
            // The boss drops five to ten coins, each worth 5 or 10.
            assertTrue(coins.size() >= 5 && coins.size() <= 10, coins.toString());
            assertTrue(Set.of(5, 10).containsAll(coins), coins.toString());
            assertTrue(mobService.isBossDefeated(w));
        }
    }

    @Test
    void theBossShootsAtFullSpeedAndItsSummonsAreNoBossAndTheirShotsSpareIt() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            // Only the boss room carries a marker, so no normal makers compete with the boss.
            TestSchematics.writeModules(s.plugin, Map.of("boss.schem", Map.of("8,1,8", "minecraft:red_concrete_powder", "2,1,2", "minecraft:emerald_block")));
            // Lets the mob listed before dungeon_skeleton appear in boss makers as well.
            edit(s, "mob.yml", "    allowed_makers: [normal]\n  dungeon_skeleton:", "    allowed_makers: [normal, boss]\n  dungeon_skeleton:");
            // Adds two abilities under the mob whose properties hold knockback_resistance 0.8:
            // fire charges at speed 1.2 and summoning two dungeon_zombie.
            edit(s, "mobeigenschaften.yml", "    knockback_resistance: 0.8\n", "    knockback_resistance: 0.8\n    abilities:\n"
                    + "      fire_charge: {enabled: true, speed: 1.2}\n      summon_zombies: {enabled: true, count: 2, mob_id: dungeon_zombie}\n");
            s.console("pdrw reload");
            PlayerImpl alex = s.join("Alex", false);
            World w = enter(s, alex);
            // Alex stands 4 blocks east of the boss room centre, within range for the boss to
            // shoot and summon within 30 ticks.
            alex.moveTo(bossRoom(w).add(4, 0, 0));
            s.host.tick(30);

            LivingEntity boss = mobs(s, w).stream().filter(m -> id(s, m).equals("boss_zombie")).findFirst().orElseThrow();
            // The fireball's speed is exactly the configured 1.2, not scaled down.
            assertEquals(1.2, w.getEntitiesByClass(SmallFireball.class).get(0).getVelocity().length(), 1e-9);
            List<LivingEntity> summons = mobs(s, w).stream().filter(m -> id(s, m).equals("dungeon_zombie")).toList();
            // The summons carry the dungeon_zombie id, not the boss id.
            assertEquals(2, summons.size());

            // An untagged shot of a summon, as its arrow, does not hurt the boss.
            SmallFireball shot = w.spawn(summons.get(0).getEyeLocation(), SmallFireball.class);
            shot.setShooter(summons.get(0));
            // The shot is spawned directly, so it carries none of the plugin's tags; only its
            // shooter links it to the summon.
            boss.damage(5, shot);
            assertEquals(200, boss.getHealth());

            summons.forEach(m -> m.damage(1000, alex));
            // Killing the summons does not count as the boss kill.
            assertFalse(s.plugin.getDungeonMobService().isBossDefeated(w));
        }
    }

    @Test
    void inAnInstanceWorldOnlyThePluginsOwnSpawnsHappen() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            writeModules(s);
            PlayerImpl alex = s.join("Alex", false);
            World w = enter(s, alex);
            assertEquals(3, mobs(s, w).size());
            // A NATURAL spawn inside the instance is cancelled, so the zombie is not valid.
            Zombie natural = Entities.spawn(alex.getLocation(), Zombie.class, null, EntityType.ZOMBIE, SpawnReason.NATURAL);
            assertFalse(natural.isValid());
            Zombie outside = Entities.spawn(s.host.server.getWorld("world").getSpawnLocation(), Zombie.class, null, EntityType.ZOMBIE, SpawnReason.NATURAL);
            // The same spawn in the normal world is left alone.
            assertTrue(outside.isValid());
        }
    }

    @Test
    void inAnInstanceWorldPlayersCannotHurtEachOtherButMobsCan() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            writeModules(s);
            PlayerImpl alex = s.join("Alex", false);
            PlayerImpl bob = s.join("Bob", false);
            alex.attack(bob);
            // Bob starts at 20 health, and one unarmed hit outside the dungeon costs 1.
            assertEquals(19, bob.getHealth(), "outside a dungeon a hit hurts");

            World w = enter(s, alex);
            bob.teleport(alex.getLocation());
            alex.attack(bob);
            // Inside the instance Alex's hit does nothing, so Bob stays at 19.
            assertEquals(19, bob.getHealth());
            bob.damage(3, mobs(s, w).get(0));
            // A mob's 3 damage still applies: 19 - 3 = 16.
            assertEquals(16, bob.getHealth());
        }
    }

    @Test
    void pdrwReloadReadsTheChangedMobFiles() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            writeModules(s);
            // Removing the skeleton's weight entry leaves only zombies in the normal spawn pool.
            edit(s, "mob.yml", "    - {mob: dungeon_skeleton, weight: 1}\n", "");
            edit(s, "mob.yml", "model_cmd: 80001", "model_cmd: 80011");
            // The pdc map has two keys that differ only in case; only the lower-case one is valid.
            edit(s, "mobequip.yml", "{material: IRON_SWORD}", "{material: DIAMOND_SWORD, pdc: {'pdrw:Rank': 1, 'pdrw:rank': 3}}");
            edit(s, "mobeigenschaften.yml", "max_health: 30", "max_health: 50");
            s.console("pdrw reload");

            PlayerImpl alex = s.join("Alex", false);
            World w = enter(s, alex);
            List<LivingEntity> mobs = mobs(s, w);
            assertEquals(3, mobs.size());
            for (LivingEntity mob : mobs) {
                assertEquals("dungeon_zombie", id(s, mob));
                // max_health 50 from the edited file applies both as maximum and as starting
                // health.
                assertEquals(50, mob.getHealth());
                assertEquals(Material.DIAMOND_SWORD, mob.getEquipment().getItemInMainHand().getType());
                // The nested pdc section is read; its key with letters a key does not allow is skipped.
                assertEquals(3, mob.getEquipment().getItemInMainHand().getItemMeta().getPersistentDataContainer()
                        .get(new NamespacedKey("pdrw", "rank"), PersistentDataType.INTEGER));
                assertEquals(80011, cmd(model(w, mob).getItemStack()));
            }

            s.console("pdrw reload");
            // A later reload also removes the model displays already in the world.
            assertEquals(List.of(), w.getEntitiesByClass(ItemDisplay.class), "a reload clears the model displays");
        }
    }

    @Test
    void aDuoMeetsTheFirstWaveScaledByMobYmlsPartyMultipliers() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            writeModules(s);
            // The multipliers are keyed by party size; for two players spawns double and the alive
            // cap rises by 1.25.
            edit(s, "mob.yml", "mobs:\n", "scaling:\n  spawn_count_multiplier: {2: 2.0}\n  max_alive_multiplier: {2: 1.25}\nmobs:\n");
            s.console("pdrw reload");
            PlayerImpl alex = s.join("Alex", false);
            PlayerImpl bob = s.join("Bob", false);
            // What stepping on a dungeon plate does; Alex picks a duo and hands Bob the member token.
            s.plugin.getPartyService().promptPartyChoice(alex);
            s.host.tick(100);
            s.run(alex, "pdrwparty duo");
            ItemStack[] inv = alex.getInventory().getContents();
            for (int i = 0; i < inv.length; i++) {
                PartyTokenItem.PartyTokenData t = inv[i] == null ? null : s.plugin.getPartyService().tokenItem().read(inv[i]);
                // Only the member token is moved to Bob; Alex keeps his own token.
                if (t != null && t.role() == PartyTokenRole.MEMBER) {
                    bob.getInventory().addItem(inv[i]);
                    alex.getInventory().setItem(i, null);
                }
            }
            // 420 ticks leave time for both players to be sent in, plus generation and the
            // countdown.
            s.host.tick(420);
            World w = alex.getWorld();
            assertEquals(w, bob.getWorld());
            // Wave 1: 3 x 2 = 6 to spawn, at most ceil(4 x 1.25) = 5 alive.
            assertEquals(5, mobs(s, w).size());
        }
    }

    private static void edit(TestServer s, String file, String from, String to) throws IOException {
        // Paths resolve inside the plugin's data folder, like the map test's helper. The assertion
        // fails if the default text is missing, and every occurrence is replaced.
        Path p = s.plugin.getDataFolder().toPath().resolve(file);
        String text = Files.readString(p);
        assertTrue(text.contains(from), file + " holds " + from);
        Files.writeString(p, text.replace(from, to));
    }
}
