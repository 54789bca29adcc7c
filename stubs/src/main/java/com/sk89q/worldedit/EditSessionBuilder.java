// Stand-in for WorldEdit (see README): builds an EditSession for one world.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public final class EditSessionBuilder {
    private World world;

    EditSessionBuilder() {}

    public EditSessionBuilder world(World world) { this.world = world; return this; }

    public EditSession build() {
        if (world == null) throw new IllegalStateException("No world given");
        return new EditSession(world);
    }
}
