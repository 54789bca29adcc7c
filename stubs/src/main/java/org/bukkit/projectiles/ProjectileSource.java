// Stand-in for the Paper API (see README).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
