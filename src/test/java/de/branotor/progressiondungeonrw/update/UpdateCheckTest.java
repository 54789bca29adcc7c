package de.branotor.progressiondungeonrw.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.modrinth.ModrinthServer;
import standin.paper.Host;
import standin.paper.PlayerImpl;

class UpdateCheckTest {

    /** The three versions, plus a newer one for another loader that a Paper check must not see. */
    private static final String VERSIONS = """
            {"pdrw": [
              {"version_number": "1.0.0", "version_type": "release", "date_published": "2026-01-01T00:00:00Z", "loaders": ["paper"]},
              {"version_number": "1.2.0", "version_type": "beta", "date_published": "2026-02-01T00:00:00Z", "loaders": ["paper"]},
              {"version_number": "1.3.0", "version_type": "alpha", "date_published": "2026-03-01T00:00:00Z", "loaders": ["paper"]},
              {"version_number": "2.0.0", "version_type": "release", "date_published": "2026-04-01T00:00:00Z", "loaders": ["fabric"]}
            ]}""";

    private static final String TOLD = "[ProgressionDungeonRW] Du hast Version 1.0.0, es gibt schon %s. Update: https://modrinth.com/project/pdrw";

    @TempDir
    Path dir;

    private Path versions;
    private ModrinthServer modrinth;

    @BeforeEach
    void startModrinth() throws Exception {
        versions = Files.writeString(dir.resolve("versions.json"), VERSIONS);
        modrinth = ModrinthServer.start(0, versions);
    }

    @AfterEach
    void stopModrinth() {
        modrinth.stop();
    }

    /** Writes the plug-in's config.yml, pointing the update check at the stand-in. */
    private void config(String channel, String project) throws Exception {
        Path cfg = Files.createDirectories(dir.resolve("plugins/ProgressionDungeonRW")).resolve("config.yml");
        Files.writeString(cfg, "update:\n  check_interval_minutes: 1\n  modrinth:\n    api_url: http://127.0.0.1:"
                + modrinth.port() + "/\n    project: " + project + "\n    min_channel: " + channel + "\n");
    }

    /** A player who is already an op when joining (the host's op works on online players only). */
    private static PlayerImpl joinAsOp(Host host, String name) {
        PlayerImpl p = host.join(name);
        p.setOp(true);
        host.quit(p);
        host.join(name);
        return p;
    }

    @Test
    void aJoiningOpIsToldOfTheNewestBetaAndAPlayerWithoutThePermissionIsNot() throws Exception {
        config("beta", "pdrw");
        try (TestServer s = new TestServer(dir, false)) {
            s.host.server.getScheduler().awaitAsync();
            assertEquals(TOLD.formatted("1.2.0"), joinAsOp(s.host, "Alex").chatLog());
            assertEquals("", s.join("Bea", false).chatLog());
        }
    }

    @Test
    void withModrinthDownThePluginStartsQuietlyAndTheTimerAsksAgain() throws Exception {
        int port = modrinth.port();
        modrinth.stop();
        config("beta", "pdrw");
        List<LogRecord> problems = new ArrayList<>();
        Handler h = new Handler() {
            @Override public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) problems.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("").addHandler(h);
        try (TestServer s = new TestServer(dir, true)) {
            s.host.server.getScheduler().awaitAsync();
            assertTrue(s.plugin.isEnabled());
            assertEquals(List.of(), problems.stream().map(LogRecord::getMessage).toList());
            PlayerImpl alex = joinAsOp(s.host, "Alex");
            assertEquals("", alex.chatLog());

            modrinth = ModrinthServer.start(port, versions);
            s.host.tick(1199);
            s.host.server.getScheduler().awaitAsync();
            assertNull(s.plugin.getUpdateChecker().getLatestVersion());
            s.host.tick(1);
            s.host.server.getScheduler().awaitAsync();
            s.host.quit(alex);
            assertEquals(TOLD.formatted("1.2.0"), s.host.join("Alex").chatLog());
        } finally {
            Logger.getLogger("").removeHandler(h);
        }
    }

    @Test
    void atVersion120NobodyIsTold() throws Exception {
        config("beta", "pdrw");
        // The plug-in's resources with another version in plugin.yml; its classes come from the class path.
        Path classes = TestServer.source(Main.class).toPath(), copy = Files.createDirectories(dir.resolve("plugin"));
        try (Stream<Path> files = Files.list(classes)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) Files.copy(f, copy.resolve(f.getFileName()));
        }
        Files.writeString(copy.resolve("plugin.yml"), Files.readString(copy.resolve("plugin.yml")).replace("version: 1.0.0", "version: 1.2.0"));
        Host host = new Host(dir.toFile());
        try {
            Main plugin = (Main) host.load(copy.toFile());
            host.enable();
            host.server.getScheduler().awaitAsync();
            assertEquals("1.2.0", plugin.getUpdateChecker().getLatestVersion());
            assertEquals("", joinAsOp(host, "Alex").chatLog());
        } finally {
            host.disable();
        }
    }

    @Test
    void theChannelAndPublishDatePickTheVersionAndAFailedCheckKeepsTheLastOne() throws Exception {
        config("beta", "pdrw");
        try (TestServer s = new TestServer(dir, false)) {
            s.host.server.getScheduler().awaitAsync();
            assertEquals("1.3.0", latestAfterReload(s, "alpha", "pdrw"));
            assertEquals("1.0.0", latestAfterReload(s, "release", "pdrw"));
            // An unknown channel lets every version through.
            assertEquals("1.3.0", latestAfterReload(s, "nightly", "pdrw"));
            // An unknown project is a 404: the last answer stays.
            assertEquals("1.3.0", latestAfterReload(s, "beta", "gone"));
            // The newest by publish date wins, not the highest number.
            Files.writeString(versions, VERSIONS.replace("2026-01-01", "2026-05-01"));
            assertEquals("1.0.0", latestAfterReload(s, "beta", "pdrw"));
        }
    }

    private String latestAfterReload(TestServer s, String channel, String project) throws Exception {
        config(channel, project);
        s.console("pdrw reload");
        s.host.server.getScheduler().awaitAsync();
        return s.plugin.getUpdateChecker().getLatestVersion();
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(VersionUtil.isRemoteNewer("1.9.0", "1.10.0"));
        assertFalse(VersionUtil.isRemoteNewer("1.10.0", "1.9.9"));
        assertTrue(VersionUtil.isRemoteNewer("1.2", "1.2.1"));
        assertFalse(VersionUtil.isRemoteNewer("1.2", "1.2.0"));
        assertFalse(VersionUtil.isRemoteNewer("1.2.0", "1.2.0-beta.3"));
        assertTrue(VersionUtil.isRemoteNewer("v1.2.0", "1.3"));
        assertFalse(VersionUtil.isRemoteNewer(null, "1.0"));
        assertFalse(VersionUtil.isRemoteNewer("1.0", " "));
    }
}
