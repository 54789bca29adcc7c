/*
 * Holds one loaded module: its config entry, its schematic clipboard, and the per-side open flags
 * that SchematicManager.detectOpenSides computed from wool markers.
 */
package de.branotor.progressiondungeonrw.schem;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

public final class LoadedModule {
    public final ModuleDef def;
    public final Clipboard clipboard;

    // markers: N,E,S,W
    public final boolean[] open;

    public LoadedModule(ModuleDef def, Clipboard clipboard, boolean[] open) {
        this.def = def;
        this.clipboard = clipboard;
        this.open = open;
    }
}
