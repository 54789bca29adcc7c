package de.branotor.progressiondungeonrw.mob.config.model;

/** Anzeige-Modus des Mob-Modells. */
public enum RenderMode {
    /**
     * Read case-insensitively from render_mode. Unknown values become HELMET.
     */
    HELMET,
    ITEM_DISPLAY
}
