/*
 * Pairs a loaded module with its rotation step count and an open-sides array indexed north, east,
 * south, west; the constructor stores the array it is given.
 */
package de.branotor.progressiondungeonrw.dungeon;

import de.branotor.progressiondungeonrw.schem.LoadedModule;

public final class CellAssignment {
    public final LoadedModule module;
    public final int rotationSteps;

    /** open = [n,e,s,w] */
    public final boolean[] open;

    public CellAssignment(LoadedModule module, int rotationSteps, boolean[] open) {
        this.module = module;
        this.rotationSteps = rotationSteps;
        this.open = open;
    }
}
