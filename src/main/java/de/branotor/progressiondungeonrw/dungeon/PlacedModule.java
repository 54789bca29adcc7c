/*
 * One module to paste: schematic file, grid cell and Y rotation in degrees.
 */
package de.branotor.progressiondungeonrw.dungeon;

import java.io.File;

public record PlacedModule(File schematicFile, int gridX, int gridZ, int rotationDeg) {}
