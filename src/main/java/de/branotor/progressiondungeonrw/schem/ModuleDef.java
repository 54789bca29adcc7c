/*
 * Module settings read from config; the constructor raises any weight below 1 to 1, so 0 or -5
 * becomes 1, while max is stored as given.
 */
package de.branotor.progressiondungeonrw.schem;

public final class ModuleDef {
    public final String id;
    public final String fileName;
    public final int max;
    public final int weight;      // >=1
    public final boolean rotationAllowed;

    public ModuleDef(String id, String fileName, int max, int weight, boolean rotationAllowed) {
        this.id = id;
        this.fileName = fileName;
        this.max = max;
        this.weight = Math.max(1, weight);
        this.rotationAllowed = rotationAllowed;
    }
}
