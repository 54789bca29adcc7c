// Stand-in for the Paper API (see README).
package org.bukkit;

public enum WorldType { NORMAL, FLAT }
