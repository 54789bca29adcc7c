/*
 * Holds the two party-size multiplier tables and turns a party size into a factor. Sizes are
 * clamped into 1..10, and a missing, non-finite or non-positive entry yields 1.0.
 */
package de.branotor.progressiondungeonrw.mob.config.model;

import java.util.Map;

/**
 * Party-abhängige Skalierung.
 *
 * Die Party-Größe wird auf 1..10 begrenzt; ungültige Werte ergeben den Faktor 1.0.
 */
public record ScalingConfig(
        Map<Integer, Double> spawnCountMultiplier,
        Map<Integer, Double> maxAliveMultiplier
) {

    public double spawnCount(int partySize) {
        return get(spawnCountMultiplier, partySize, 1.0);
    }

    public double maxAlive(int partySize) {
        return get(maxAliveMultiplier, partySize, 1.0);
    }

    /**
     * Clamping means partySize 14 reads key 10 and 0 reads key 1; a null or empty map gives def
     * for every size.
     */
    private static double get(Map<Integer, Double> map, int partySize, double def) {
        if (map == null || map.isEmpty()) return def;
        int s = partySize;
        if (s < 1) s = 1;
        if (s > 10) s = 10;
        Double v = map.get(s);
        if (v == null) return def;
        double d = v;
        if (!Double.isFinite(d) || d <= 0.0) return def;
        return d;
    }
}
