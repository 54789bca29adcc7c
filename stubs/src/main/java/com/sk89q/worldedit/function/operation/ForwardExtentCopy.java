// Stand-in for WorldEdit (see README): copies a region's blocks, each from p to `to + transform(p - from)`, turning
// block states with the transform; entities and biomes are not copied.
package com.sk89q.worldedit.function.operation;

import java.util.Set;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;

public class ForwardExtentCopy implements Operation {
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private final Extent source, destination;
    private final Region region;
    private final BlockVector3 from, to;
    private AffineTransform transform = new AffineTransform();
    private boolean copyingAir = true;

    /** Copies with the region's minimum point landing on `to`. */
    public ForwardExtentCopy(Extent source, Region region, Extent destination, BlockVector3 to) {
        this(source, region, region.getMinimumPoint(), destination, to);
    }

    public ForwardExtentCopy(Extent source, Region region, BlockVector3 from, Extent destination, BlockVector3 to) {
        this.source = source;
        this.region = region;
        this.from = from;
        this.destination = destination;
        this.to = to;
    }

    public void setTransform(AffineTransform transform) { this.transform = transform; }

    /** No effect here: entities are not kept. */
    public void setCopyingEntities(boolean copyingEntities) {}

    /** No effect here: biomes are not kept. */
    public void setCopyingBiomes(boolean copyingBiomes) {}

    /** With false, air in the source leaves the destination as it is (WorldEdit does this with a source mask). */
    public void setCopyingAir(boolean copyingAir) { this.copyingAir = copyingAir; }

    @Override
    public Operation resume() {
        int turns = transform.quarterTurns();
        BlockVector3 min = region.getMinimumPoint(), max = region.getMaximumPoint();
        for (int y = min.y(); y <= max.y(); y++) {
            for (int z = min.z(); z <= max.z(); z++) {
                for (int x = min.x(); x <= max.x(); x++) {
                    BlockVector3 p = BlockVector3.at(x, y, z);
                    BlockState state = source.getBlock(p);
                    if (!copyingAir && AIR.contains(state.getBlockType().getId())) continue;
                    destination.setBlock(to.add(transform.apply(p.subtract(from))), state.rotate(turns));
                }
            }
        }
        return null;
    }
}
