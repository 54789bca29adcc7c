// Stand-in for the Paper API (see README): the attributes the plug-in sets, with a vanilla-like default base.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ATTACK_DAMAGE(2), MOVEMENT_SPEED(0.23), FOLLOW_RANGE(32), KNOCKBACK_RESISTANCE(0), ARMOR(0);

    private final double defaultBase;

    Attribute(double base) { this.defaultBase = base; }

    public double getDefaultBase() { return defaultBase; }
}
