package de.branotor.progressiondungeonrw.mob.config.model;

import java.util.List;

/** Maker definiert Wellen + Limits. */
public record MakerDefinition(
        String id,
        int radius,
        int maxAlive,
        int intervalTicks,
        int initialDelayTicks,
        boolean requirePlayerNearby,
        boolean loopWaves,
        List<WaveDefinition> waves
) {}
