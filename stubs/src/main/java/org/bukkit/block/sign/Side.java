// Stand-in for the Paper API (see README).
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
