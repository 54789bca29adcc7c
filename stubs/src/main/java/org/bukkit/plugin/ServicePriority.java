// Stand-in for the Paper API (see README).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
