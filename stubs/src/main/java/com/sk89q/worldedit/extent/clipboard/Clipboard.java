// Stand-in for WorldEdit (see README): blocks held in memory over a region, with an origin that pastes pivot on.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

public interface Clipboard extends Extent {
    Region getRegion();

    BlockVector3 getOrigin();

    void setOrigin(BlockVector3 origin);
}
