package de.branotor.progressiondungeonrw.mob.config.model;

/** Pool-Eintrag aus mob.yml. */
public record PoolEntry(String mob, int weight) {}
