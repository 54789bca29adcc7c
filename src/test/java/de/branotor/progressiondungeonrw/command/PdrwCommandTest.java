package de.branotor.progressiondungeonrw.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PlayerImpl;

class PdrwCommandTest {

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
            assertTrue(reload.contains("Fehlend (11): start.schem"), reload);

            PlayerImpl alex = s.join("Alex", false);
            assertTrue(s.run(alex, "pdrw").startsWith("Usage:\n/pdrw createworld [name]"));
            assertEquals("Keine Rechte.", s.run(alex, "pdrw reload"));
        }
    }
}
