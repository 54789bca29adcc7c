// Stand-in for the Paper API (see README): the server's part. It loads plug-in jars the way a server does, ticks
// 20 times a second, lets players join, and reads console lines:
//   <command>                 runs a command as the console
//   join <name> / quit <name> a player joins or leaves; op|deop <name> (also before joining); perm <name> <node> true|false|unset
//   <name>: <command>         runs a command as that player
//   <name> <action> ...       the player's client: chat <text> | tp <x> <y> <z> [world] | look <x> <y> <z> | hold <slot>
//                             | place|break|use|hit <x> <y> <z> | use | sneak | unsneak | click <raw slot> [shift]
//                             | close | attack <player|entity kind> | inv
//   block <world> <x> <y> <z> | entities <world> | spawn <kind> <world> <x> <y> <z> | complete <line> | wait <ticks>
//   restart | stop
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        }
    }

    private static Host current;

    private final File root;
    public final Server server;
    private final Map<JavaPlugin, File> plugins = new LinkedHashMap<>();
    private final Map<String, PlayerImpl> known = new HashMap<>();
    private final LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
    private volatile boolean running;

    /** A server in the folder: worlds there, plug-in data under plugins/. */
    public Host(File root) {
        this.root = root;
        root.mkdirs();
        server = new Server(root);
        Bukkit.setServer(server);
        current = this;
        new WorldCreator("world").generator(new FlatGenerator()).createWorld();
    }

    public static Host get() { return current; }

    public static void print(String line) { System.out.println(line); }

    // ---- plug-ins ----

    /** Reads plugin.yml from a jar (or a classes folder) and creates the main class. */
    public JavaPlugin load(File source) throws Exception {
        URLClassLoader cl = new URLClassLoader(new URL[] {source.toURI().toURL()}, Host.class.getClassLoader());
        URL yml = cl.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(source + " has no plugin.yml");
        PluginDescriptionFile d;
        try (InputStream in = yml.openStream()) { d = new PluginDescriptionFile(in); }
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, cl).getDeclaredConstructor().newInstance();
        p.init(server, d, new File(new File(root, "plugins"), d.getName()), cl);
        server.getPluginManager().addPlugin(p);
        plugins.put(p, source);
        return p;
    }

    /** Enables the loaded plug-ins, each after those it (soft-)depends on; one that fails to enable is disabled. */
    public void enable() {
        List<JavaPlugin> order = new ArrayList<>();
        for (JavaPlugin p : plugins.keySet()) visit(p, order);
        for (JavaPlugin p : order) {
            if (p.isEnabled()) continue;
            print("[" + p.getName() + "] Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
                disable(p);
            }
        }
    }

    private void visit(JavaPlugin p, List<JavaPlugin> order) {
        if (order.contains(p)) return;
        List<String> deps = new ArrayList<>(p.getDescription().getDepend());
        deps.addAll(p.getDescription().getSoftDepend());
        // A listed plug-in that is not loaded is passed over, so the dependant still enables;
        // Paper refuses to load a plug-in whose hard dependency (depend) is missing and ignores
        // only a missing softdepend.
        for (String dep : deps) {
            for (JavaPlugin q : plugins.keySet()) if (q.getName().equals(dep) && q != p) visit(q, order);
        }
        if (!order.contains(p)) order.add(p);
    }

    private void disable(JavaPlugin p) {
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        server.getScheduler().cancelTasks(p);
        server.getPluginManager().removePlugin(p);
    }

    /** Disables every plug-in, last enabled first. */
    public void disable() {
        List<JavaPlugin> list = new ArrayList<>(plugins.keySet());
        for (int i = list.size() - 1; i >= 0; i--) disable(list.get(i));
    }

    /** A stop and start: players are disconnected, plug-ins come back from their jars; worlds and files stay, map renderers go. */
    public void restart() throws Exception {
        for (Player p : server.getOnlinePlayers()) quit(p);
        disable();
        for (MapView v : server.getMaps()) v.resetRenderers();
        List<File> sources = new ArrayList<>(plugins.values());
        plugins.clear();
        for (File f : sources) load(f);
        enable();
    }

    // ---- players ----

    /** A player joins at the main world's spawn, or where they left. */
    public PlayerImpl join(String name) {
        PlayerImpl p = player(name);
        if (server.getPlayer(p.getUniqueId()) != null) return p;
        p.setOnline(true);
        p.addToWorld();
        server.addPlayer(p);
        print(name + " joined the game");
        // Only PlayerJoinEvent fires; Paper fires the pre-login and login events first, so
        // listeners on those never run here.
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** The player of this name, online or not; a new one starts at the main world's spawn. */
    private PlayerImpl player(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new PlayerImpl(name, server.getWorlds().get(0).getSpawnLocation()));
    }

    public void quit(Player player) {
        PlayerImpl p = (PlayerImpl) player;
        if (!p.isOnline()) return;
        p.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        server.removePlayer(p);
        p.getWorld().removeEntity(p);
        server.untrackEntity(p);
        p.setOnline(false);
        print(p.getName() + " left the game");
    }

    // ---- ticks ----

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** One server tick: due tasks, then what players touch (plates, portals, items on the ground) and their held maps. */
    public void tick() {
        server.getScheduler().tick();
        for (Player player : server.getOnlinePlayers()) {
            PlayerImpl p = (PlayerImpl) player;
            Block feet = p.getLocation().getBlock();
            Material m = feet.getType();
            if (m.name().endsWith("_PRESSURE_PLATE")) {
                server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.PHYSICAL, null, feet, null));
            }
            p.portalTicks = m == Material.NETHER_PORTAL ? p.portalTicks + 1 : 0;
            if (p.portalTicks >= 80) {
                p.portalTicks = 0;
                // Paper sends a player in an overworld portal to the nether at coordinates divided
                // by eight, and one in the nether back to the overworld; here the target is always
                // the spawn of a flat world named after the current one plus _nether, so a portal
                // in world_nether leads on to world_nether_nether.
                World nether = new WorldCreator(p.getWorld().getName() + "_nether").generator(new FlatGenerator()).createWorld();
                PlayerPortalEvent ev = new PlayerPortalEvent(p, p.getLocation(), nether.getSpawnLocation());
                server.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) p.teleport(ev.getTo());
            }
            pickUp(p);
            for (ItemStack held : new ItemStack[] {p.getInventory().getItemInMainHand(), p.getInventory().getItemInOffHand()}) {
                if (held.getType() == Material.FILLED_MAP && held.getItemMeta() instanceof MapMeta mm && mm.getMapView() != null) {
                    mm.getMapView().render(p);
                }
            }
        }
        for (World w : server.getWorlds()) {
            for (Entities.ItemImpl item : w.getEntitiesByClass(Entities.ItemImpl.class)) if (item.pickupDelay > 0) item.pickupDelay--;
        }
    }

    private void pickUp(PlayerImpl p) {
        Location at = p.getLocation();
        for (Entities.ItemImpl item : p.getWorld().getEntitiesByClass(Entities.ItemImpl.class)) {
            Location il = item.getLocation();
            if (item.pickupDelay > 0 || Math.abs(il.getX() - at.getX()) > 1 || Math.abs(il.getZ() - at.getZ()) > 1
                    || Math.abs(il.getY() - at.getY()) > 1.5) continue;
            EntityPickupItemEvent ev = new EntityPickupItemEvent(p, item);
            server.getPluginManager().callEvent(ev);
            if (ev.isCancelled() || item.isDead()) continue;
            Map<Integer, ItemStack> left = p.getInventory().addItem(item.getItemStack());
            if (left.isEmpty()) item.remove(); else item.setItemStack(left.get(0));
        }
    }

    // ---- commands ----

    /** Runs a command line (with or without "/") as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String l = line.trim();
        if (l.startsWith("/")) l = l.substring(1);
        if (l.isEmpty()) return false;
        String[] parts = l.split(" ");
        PluginCommand c = server.getPluginManager().getCommand(parts[0]);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + l + "' in " + c.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** What tab completion offers for the last word of a command line. */
    public List<String> complete(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = l.split(" ", -1);
        PluginCommand c = server.getPluginManager().getCommand(parts[0]);
        // Paper offers matching command names while the line has no space yet; here a line without
        // arguments gives an empty list.
        if (c == null || parts.length < 2) return List.of();
        return c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- console ----

    /** Handles one console line on the server thread. */
    public void handle(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) return;
        String[] a = l.split("\\s+");
        CommandSender cons = server.getConsoleSender();
        try {
            int colon = a[0].endsWith(":") ? 1 : 0;
            if (colon == 1) {
                PlayerImpl p = online(a[0].substring(0, a[0].length() - 1));
                if (p != null) dispatch(p, l.substring(a[0].length()).trim());
                return;
            }
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(a[1]);
                case "quit" -> { PlayerImpl p = online(a[1]); if (p != null) quit(p); }
                case "op", "deop" -> {
                    // Like a server's ops list: also for players who have not joined yet.
                    PlayerImpl p = player(a[1]);
                    p.setOp(a[0].equalsIgnoreCase("op"));
                    print("Made " + a[1] + (p.isOp() ? " a server operator" : " no longer a server operator"));
                }
                case "perm" -> { PlayerImpl p = online(a[1]); if (p != null) p.setPermission(a[2], a[3].equals("unset") ? null : Boolean.parseBoolean(a[3])); }
                case "block" -> {
                    Block b = server.getWorld(a[1]).getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                    print(b.getBlockData().getAsString() + (b.getState() instanceof org.bukkit.block.Container c ? " " + Arrays.toString(c.getInventory().getContents()) : ""));
                }
                case "entities" -> { for (Entity e : server.getWorld(a[1]).getEntities()) print(e.toString()); }
                case "spawn" -> {
                    EntityType t = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
                    Location at = new Location(server.getWorld(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
                    Entity e = Entities.spawn(at, t.getEntityClass(), null, t, SpawnReason.NATURAL);
                    print(e.isValid() ? "Spawned " + e : "The spawn was cancelled");
                }
                case "complete" -> print(String.join(", ", complete(cons, line.stripLeading().substring(a[0].length()).stripLeading())));
                case "restart" -> restart();
                case "stop" -> running = false;
                default -> {
                    PlayerImpl p = a.length > 1 ? known.get(a[0].toLowerCase(Locale.ROOT)) : null;
                    if (p != null && p.isOnline() && client(p, a, l)) return;
                    dispatch(cons, l);
                }
            }
        } catch (Exception e) {
            print("Could not do '" + l + "': " + e);
        }
    }

    private PlayerImpl online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) print("No player named " + name + " is online");
        return (PlayerImpl) p;
    }

    private boolean client(PlayerImpl p, String[] a, String line) {
        World w = p.getWorld();
        // Only the block actions take a block; tp and look take decimals, chat takes words.
        boolean onBlock = a.length >= 5 && List.of("place", "break", "use", "hit").contains(a[1].toLowerCase(Locale.ROOT));
        Block b = onBlock ? w.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])) : null;
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "chat" -> p.chat(line.substring(line.indexOf("chat") + 5));
            case "tp" -> {
                World to = a.length > 5 ? server.getWorld(a[5]) : w;
                Location l = new Location(to, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), p.getLocation().getYaw(), p.getLocation().getPitch());
                print(p.moveTo(l) ? p.getName() + " is at " + l : "The move was cancelled");
            }
            case "look" -> p.lookAt(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            case "hold" -> p.selectSlot(Integer.parseInt(a[2]));
            case "place" -> print(p.place(b) ? "Placed " + b : "Not placed");
            case "break" -> print(p.breakBlock(b) ? "Broken" : "Not broken: " + b);
            case "use" -> p.click(b, true);
            case "hit" -> p.click(b, false);
            case "sneak", "unsneak" -> p.setSneaking(a[1].equalsIgnoreCase("sneak"));
            case "click" -> print(p.clickSlot(Integer.parseInt(a[2]), a.length > 3) ? "Clicked" : "The click was cancelled");
            case "close" -> p.closeInventory();
            case "attack" -> {
                Entity target = server.getPlayerExact(a[2]);
                if (target == null) {
                    double best = Double.MAX_VALUE;
                    for (Entity e : w.getEntities()) {
                        double d = e.getLocation().distanceSquared(p.getLocation());
                        if (e.getType().name().equalsIgnoreCase(a[2]) && d < best) { best = d; target = e; }
                    }
                }
                if (target != null) p.attack(target);
            }
            case "inv" -> {
                ItemStack[] c = p.getInventory().getContents();
                for (int i = 0; i < c.length; i++) if (c[i] != null) print(i + ": " + c[i]);
                if (p.getOpenInventory() != null) {
                    ItemStack[] top = p.getOpenInventory().getTopInventory().getContents();
                    for (int i = 0; i < top.length; i++) if (top[i] != null) print("open " + i + ": " + top[i]);
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /** java -jar stubs.jar [--dir folder] plugin.jar...: runs the server until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        File dir = new File("server");
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = new File(args[++i]);
            else jars.add(new File(args[i]));
        }
        Host host = new Host(dir);
        for (File jar : jars) host.load(jar);
        host.enable();
        print("Done! Type commands, or \"stop\".");
        host.running = true;
        Thread reader = new Thread(() -> host.readConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))), "Console");
        reader.setDaemon(true);
        reader.start();
        while (host.running) {
            long start = System.nanoTime();
            for (String line; (line = host.console.poll()) != null; ) host.handle(line);
            host.tick();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
        host.disable();
        print("Server stopped.");
        System.exit(0);
    }

    private void readConsole(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] a = line.trim().split("\\s+");
                if (a[0].equals("wait") && a.length > 1) {
                    long until = server.getScheduler().getCurrentTick() + Long.parseLong(a[1]) + console.size();
                    while (server.getScheduler().getCurrentTick() < until) Thread.sleep(10);
                } else {
                    console.add(line);
                    while (!console.isEmpty()) Thread.sleep(5);
                }
            }
        } catch (Exception ignored) {
        }
        console.add("stop");
    }
}
