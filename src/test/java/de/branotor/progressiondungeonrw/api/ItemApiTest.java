package de.branotor.progressiondungeonrw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionapi.item.CustomItemProvider;
import de.branotor.progressionapi.item.ItemIdentityResolver;
import de.branotor.progressiondungeonrw.TestSchematics;
import de.branotor.progressiondungeonrw.TestServer;
import de.branotor.progressiondungeonrw.instance.DungeonPlateItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemApiTest {

    @TempDir
    Path dir;

    @Test
    void theServicesManagerOffersThePlateProviderAndResolver() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            CustomItemProvider provider = s.host.server.getServicesManager().getRegistrations(CustomItemProvider.class).stream()
                    .filter(r -> r.getPlugin() == s.plugin).findFirst().orElseThrow().getProvider();
            ItemStack plates = provider.create("PDRW:Dungeon_Plate ", 3).orElseThrow();
            assertEquals(3, plates.getAmount());
            assertTrue(DungeonPlateItem.isDungeonPlateItem(s.plugin, plates));
            assertEquals(Optional.empty(), provider.create("diamond", 1));

            DungeonRwItemResolver resolver = (DungeonRwItemResolver) s.host.server.getServicesManager().load(ItemIdentityResolver.class);
            assertEquals(Optional.of("pdrw:dungeon_plate"), resolver.identify(plates));
            assertEquals(Optional.empty(), resolver.identify(new ItemStack(Material.STONE_PRESSURE_PLATE)));
        }
    }

    @Test
    void aLootEntryNamingThePlateBySpecPutsOneIntoAGeneratedChest() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            Files.writeString(new File(s.plugin.getDataFolder(), "loot.yml").toPath(),
                    "containers:\n  chest:\n    low:\n      rolls: 1\n      entries:\n        - {spec: 'pdrw:dungeon_plate'}\n");
            Map<String, Map<String, String>> modules = new HashMap<>();
            modules.put("start.schem", Map.of("4,1,4", "minecraft:white_wool"));
            TestSchematics.writeModules(s.plugin, modules);
            s.console("pdrw reload");
            s.console("pdrw createworld");
            s.console("pdrw generate dungeon");
            s.host.tick(100);

            World w = s.host.server.getWorld("dungeon");
            int cx = w.getSpawnLocation().getBlockX() - 8, cz = w.getSpawnLocation().getBlockZ() - 8;
            ItemStack found = null;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (!(w.getBlockAt(cx + x, 65, cz + z).getState() instanceof Container c)) continue;
                    for (ItemStack i : c.getInventory().getContents()) if (i != null) found = i;
                }
            }
            assertTrue(DungeonPlateItem.isDungeonPlateItem(s.plugin, found), String.valueOf(found));
        }
    }
}
