// Stand-in for the Paper API (see README): the host's own main world, flat grass on stone at y 63.
package standin.paper;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

public final class FlatGenerator extends ChunkGenerator {
    @Override
    public Location getFixedSpawnLocation(World world, Random random) { return new Location(world, 0.5, 64, 0.5); }

    @Override
    public ChunkData generateChunkData(World world, Random random, int cx, int cz, BiomeGrid biome) {
        ChunkData d = createChunkData(world);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                d.setBlock(x, 60, z, Material.BEDROCK);
                d.setBlock(x, 61, z, Material.STONE);
                d.setBlock(x, 62, z, Material.DIRT);
                d.setBlock(x, 63, z, Material.GRASS_BLOCK);
            }
        }
        return d;
    }
}
