package de.branotor.progressiondungeonrw.mob.config.model;

import java.util.Set;

/** Mob definiert Modell (CMD) + Rendering + erlaubte Maker. */
public record MobDefinition(
        String id,
        String entity,
        int modelCmd,
        RenderMode renderMode,
        Set<String> allowedMakers
) {}
