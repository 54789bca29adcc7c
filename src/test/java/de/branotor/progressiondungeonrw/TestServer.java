package de.branotor.progressiondungeonrw;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

import standin.paper.Host;
import standin.paper.PlayerImpl;

/**
 * The stand-in host in a temporary folder with the plug-in loaded as a server loads it (from its
 * classes folder, by plugin.yml), and optionally the ProgressionEconomy stand-in beside it.
 */
public final class TestServer implements AutoCloseable {

    public final Host host;
    public final Main plugin;

    public TestServer(Path dir, boolean economy) throws Exception {
        // No test asks the public Modrinth API: without a config of the test's own, the update check goes to a closed port.
        Path cfg = dir.resolve("plugins/ProgressionDungeonRW/config.yml");
        if (!Files.exists(cfg)) Files.writeString(Files.createDirectories(cfg.getParent()).resolve("config.yml"), "update:\n  modrinth:\n    api_url: http://127.0.0.1:1\n");
        host = new Host(dir.toFile());
        if (economy) host.load(source(de.branotor.progressioneconomy.ProgressionEconomy.class));
        plugin = (Main) host.load(source(Main.class));
        host.enable();
    }

    public static File source(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    public PlayerImpl join(String name, boolean op) {
        PlayerImpl p = host.join(name);
        p.setOp(op);
        return p;
    }

    /** Runs a command and returns what it told the sender, without colour codes. */
    public String run(CommandSender sender, String line) {
        int before = messages(sender).size();
        host.dispatch(sender, line);
        List<String> all = messages(sender);
        return String.join("\n", all.subList(before, all.size()));
    }

    public String console(String line) {
        return run(host.server.getConsoleSender(), line);
    }

    private static List<String> messages(CommandSender s) {
        List<String> m = s instanceof PlayerImpl p ? p.getMessages() : ((ConsoleCommandSender) s).getMessages();
        return m.stream().map(ChatColor::stripColor).toList();
    }

    @Override
    public void close() {
        host.disable();
    }
}
