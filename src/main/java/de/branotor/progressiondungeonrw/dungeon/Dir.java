package de.branotor.progressiondungeonrw.dungeon;

/**
 * Grid directions. North is z - 1, as in DungeonGenerator; idx is the position in openSides
 * (0=N, 1=E, 2=S, 3=W).
 */
public enum Dir {
    N(0, -1, 0),
    E(1, 0, 1),
    S(0, 1, 2),
    W(-1, 0, 3);

    public final int dx;
    public final int dz;
    public final int idx;

    Dir(int dx, int dz, int idx) {
        this.dx = dx;
        this.dz = dz;
        this.idx = idx;
    }

    public Dir opposite() {
        return values()[(idx + 2) % 4];
    }
}
