package de.branotor.progressiondungeonrw.mob.config.model;

/** Eine Welle innerhalb eines Makers. */
public record WaveDefinition(String name, int count, String pool) {}
