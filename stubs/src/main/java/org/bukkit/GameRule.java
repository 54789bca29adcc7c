// Stand-in for the Paper API (see README): the game rules the plug-in sets.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = new GameRule<>("doPatrolSpawning");
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = new GameRule<>("doTraderSpawning");
    public static final GameRule<Boolean> DO_WARDEN_SPAWNING = new GameRule<>("doWardenSpawning");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
