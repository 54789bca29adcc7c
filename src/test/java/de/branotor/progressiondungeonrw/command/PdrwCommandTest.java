/*
 * Drives the pdrw command through a test server whose console and player runs return the text sent
 * back, which is compared with the expected German messages. One test checks the info and reload
 * reports and that a player without rights sees the usage text but is refused reload. The other
 * checks prefix tab completion for pdrw and pdrwparty, and that a party token item cannot be
 * placed as a block.
 */
package de.branotor.progressiondungeonrw.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.TestServer;
import de.branotor.progressiondungeonrw.party.PartyMode;
import de.branotor.progressiondungeonrw.party.PartyTokenRole;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PlayerImpl;

class PdrwCommandTest {

    /**
     * JUnit gives each test a fresh temporary folder, so every server starts from an empty data
     * directory.
     */
    @TempDir
    Path dir;

    @Test
    void infoAndReloadReportTheSetupAndOnlyAdminsMayReload() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            String info = s.console("pdrw info");
            assertTrue(info.startsWith("--- ProgressionDungeonRW ---\nWelt: dungeon\nOrigin (config): 0 / 0"), info);
            assertTrue(info.contains("Plates gespeichert: 0\nInstanzen: 0"), info);

            String reload = s.console("pdrw reload");
            assertTrue(reload.startsWith("Config neu geladen."), reload);
            // No schematics are written into the fresh data folder, so reload reports all eleven
            // required ones as missing, start.schem first.
            assertTrue(reload.contains("Fehlend (11): start.schem"), reload);

            PlayerImpl alex = s.join("Alex", false);
            assertTrue(s.run(alex, "pdrw").startsWith("Usage:\n/pdrw createworld [name]"));
            assertEquals("Keine Rechte.", s.run(alex, "pdrw reload"));
        }
    }

    @Test
    void tabCompletionOffersByPrefixAndPartyTokensCannotBePlaced() throws Exception {
        try (TestServer s = new TestServer(dir, false)) {
            PlayerImpl alex = s.join("Alex", true);
            // Only subcommands that start with "c" are offered, in the order the command lists
            // them, not alphabetically.
            assertEquals(List.of("coins", "createworld"), s.host.complete(alex, "pdrw c"));
            assertEquals(List.of("duo", "dezett"), s.host.complete(alex, "pdrwparty d"));

            alex.getInventory().setItem(0, s.plugin.getPartyService().tokenItem().create(PartyMode.DUO, PartyTokenRole.MEMBER, UUID.randomUUID(), alex.getUniqueId(), 1));
            Block at = s.host.server.getWorld("world").getBlockAt(3, 64, 0);
            // The placement is refused, so place returns false, the block stays air and the
            // refusal message is the last chat line.
            assertFalse(alex.place(at));
            assertTrue(alex.chatLog().endsWith("Diese Marke kann man nicht platzieren."), alex.chatLog());
            assertEquals(Material.AIR, at.getType());
        }
    }
}
