// Stand-in for the Paper API (see README): the options a world is created with.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private boolean structures = true;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public WorldCreator generateStructures(boolean generate) { this.structures = generate; return this; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public ChunkGenerator generator() { return generator; }

    /** Returns the loaded world of this name, or creates it. */
    public World createWorld() { return Bukkit.getServer().createWorld(this); }
}
