// Stand-in for the Paper API (see README): the server's state, held in memory.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Logger logger = Logger.getLogger("Server");
    private final File worldContainer;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Worlds unloaded with saving: they load again as they were while their folder stays. */
    private final Map<String, World> saved = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final List<MapView> maps = new ArrayList<>();

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
    }

    public Logger getLogger() { return logger; }
    public File getWorldContainer() { return worldContainer; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public synchronized World getWorld(String name) { return worlds.get(name); }
    public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /**
     * Paper fires WorldInitEvent and WorldLoadEvent for a world it newly loads; this stub fires
     * neither.
     */
    public synchronized World createWorld(WorldCreator creator) {
        World w = worlds.get(creator.name());
        if (w != null) return w;
        File folder = new File(worldContainer, creator.name());
        w = folder.isDirectory() ? saved.remove(creator.name()) : null;
        if (w != null) for (Entity e : w.getEntities()) entities.put(e.getUniqueId(), e);
        else w = new World(this, creator.name(), creator.generator());
        folder.mkdirs();
        worlds.put(creator.name(), w);
        return w;
    }

    /** Refuses while players are in the world, as a server does; entities go with it. */
    public synchronized boolean unloadWorld(World world, boolean save) {
        // Unlike Paper, which refuses to unload the main overworld and fires a cancellable
        // WorldUnloadEvent first, this stub checks only for players and that the world is the
        // loaded one, and fires no event.
        if (world == null || !world.getPlayers().isEmpty() || worlds.get(world.getName()) != world) return false;
        for (Entity e : world.getEntities()) entities.remove(e.getUniqueId());
        worlds.remove(world.getName());
        if (save) saved.put(world.getName(), world);
        return true;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }

    public synchronized Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public synchronized void addPlayer(Player p) { players.put(p.getUniqueId(), p); }
    public synchronized void removePlayer(Player p) { players.remove(p.getUniqueId()); }

    public Entity getEntity(UUID id) { return id == null ? null : entities.get(id); }
    public void trackEntity(Entity e) { entities.put(e.getUniqueId(), e); }
    public void untrackEntity(Entity e) { entities.remove(e.getUniqueId()); }

    public synchronized MapView createMap(World world) {
        MapView view = new MapView(maps.size(), world);
        maps.add(view);
        return view;
    }

    public synchronized List<MapView> getMaps() { return new ArrayList<>(maps); }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /**
     * An unknown id gives null in this stub, where Paper throws IllegalArgumentException for data
     * it cannot parse.
     */
    public BlockData createBlockData(String data) { return BlockData.parse(data); }
}
