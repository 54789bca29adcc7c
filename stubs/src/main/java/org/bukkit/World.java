// Stand-in for the Paper API (see README): a world whose blocks, block entities and entities live in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

import standin.paper.Entities;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320;

    private static final Map<BlockData, BlockData> SHARED = new java.util.concurrent.ConcurrentHashMap<>();

    private final Server server;
    private final String name;
    private final ChunkGenerator generator;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private Location spawn;

    public World(Server server, String name, ChunkGenerator generator) {
        this.server = server;
        this.name = name;
        this.generator = generator;
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public int getMinHeight() { return MIN_HEIGHT; }
    public int getMaxHeight() { return MAX_HEIGHT; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public synchronized Chunk getChunkAt(int cx, int cz) {
        long key = ((long) cx << 32) ^ (cz & 0xffffffffL);
        Chunk c = chunks.get(key);
        if (c == null) {
            c = new Chunk(this, cx, cz);
            chunks.put(key, c);
            if (generator != null) {
                ChunkGenerator.ChunkData data = generator.generateChunkData(this, new Random(cx * 31L + cz), cx, cz, (x, z, b) -> { });
                if (data != null) data.copyInto(c);
            }
        }
        return c;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate) {
        // Paper loads the chunk off the main thread and, with generate false, completes with null
        // for a chunk never generated; this stub completes at once with the chunk, generating it
        // regardless.
        return CompletableFuture.completedFuture(getChunkAt(cx, cz));
    }

    /**
     * The generate flag is ignored and the result is always true, whereas Paper returns false when
     * generate is false and the chunk does not exist yet.
     */
    public boolean loadChunk(int cx, int cz, boolean generate) { getChunkAt(cx, cz); return true; }

    /** Chunks stay loaded in memory anyway. */
    public void setChunkForceLoaded(int cx, int cz, boolean forced) { }

    public Location getSpawnLocation() {
        if (spawn == null) {
            Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random());
            spawn = fixed != null ? fixed : new Location(this, 0, 64, 0);
        }
        return spawn.clone();
    }

    public boolean setSpawnLocation(Location l) { spawn = new Location(this, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()); return true; }
    public boolean setSpawnLocation(int x, int y, int z) { return setSpawnLocation(new Location(this, x, y, z)); }

    public WorldBorder getWorldBorder() { return border; }

    // The stand-in has no natural spawns, weather or PvP rule of its own: these settings change nothing here.
    public <T> boolean setGameRule(GameRule<T> rule, T value) { return true; }
    public void setPVP(boolean pvp) { }
    public void setStorm(boolean storm) { }
    public void setThundering(boolean thundering) { }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add(cls.cast(e));
        return out;
    }

    /** Called by entities as they enter or leave this world. */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    public Entity spawnEntity(Location loc, EntityType type) {
        return Entities.spawn(loc, type.getEntityClass(), null, type);
    }

    public <T extends Entity> T spawn(Location loc, Class<T> cls) { return spawn(loc, cls, null); }

    public <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> before) {
        return Entities.spawn(loc, cls, before, EntityType.fromClass(cls));
    }

    public Item dropItem(Location loc, ItemStack stack) {
        Item item = spawn(loc, Item.class);
        item.setItemStack(stack);
        return item;
    }

    /**
     * Paper moves a naturally dropped item by a small random offset; this stub drops it exactly at
     * the location, like dropItem.
     */
    public Item dropItemNaturally(Location loc, ItemStack stack) { return dropItem(loc, stack); }

    /** Block data at a position, AIR where nothing was set; shared, never modify it. */
    public BlockData getBlockData(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.VOID_AIR.createBlockData();
        return getChunkAt(x >> 4, z >> 4).get(x & 15, y, z & 15);
    }

    /** Stores one shared instance per distinct data, so that big builds stay small; never modify what this returns. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        getChunkAt(x >> 4, z >> 4).set(x & 15, y, z & 15, SHARED.computeIfAbsent(data, d -> d));
    }

    /** The block entity (a container inventory or sign text) at a position, or null. */
    public Object getTile(int x, int y, int z) { return getChunkAt(x >> 4, z >> 4).getTile(x & 15, y, z & 15); }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
