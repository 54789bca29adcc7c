// Stand-in for the Paper API (see README).
package org.bukkit.block;

public enum Biome { PLAINS, THE_VOID }
