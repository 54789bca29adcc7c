// Stand-in for the Paper API (see README): fills a new chunk and may fix the spawn.
package org.bukkit.generator;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;

public abstract class ChunkGenerator {

    public interface BiomeGrid {
        void setBiome(int x, int z, Biome biome);
    }

    /** The blocks a generator sets in one chunk, by local x, world y, local z. */
    public static class ChunkData {
        private final Map<Long, Material> blocks = new HashMap<>();

        public void setBlock(int x, int y, int z, Material m) {
            blocks.put(((long) y << 8) | (z << 4) | x, m);
        }

        /** Copies the set blocks into the chunk. */
        public void copyInto(Chunk chunk) {
            int bx = chunk.getX() << 4, bz = chunk.getZ() << 4;
            blocks.forEach((k, m) -> chunk.getWorld().setBlockData(bx + (int) (k & 15), (int) (k >> 8), bz + (int) ((k >> 4) & 15), m.createBlockData()));
        }
    }

    public Location getFixedSpawnLocation(World world, Random random) { return null; }

    public ChunkData generateChunkData(World world, Random random, int chunkX, int chunkZ, BiomeGrid biome) { return createChunkData(world); }

    protected ChunkData createChunkData(World world) { return new ChunkData(); }
}
