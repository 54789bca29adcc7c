/*
 * Picks a module whose open sides exactly match a required four-entry pattern, trying rotations
 * where a module allows them, drawing by weight and enforcing per-id caps. Counts grow only
 * through inc, which callers must call after placing a pick; pick itself never counts.
 */
package de.branotor.progressiondungeonrw.dungeon;

import de.branotor.progressiondungeonrw.schem.LoadedModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Wählt passende Module aus, berücksichtigt Offen-Richtungen, Gewichte und Max-Quoten.
 */
public final class ModuleSelector {

    /**
     * Placements per module id; an id never passed to inc counts as zero.
     */
    private final Map<String, Integer> used = new HashMap<>();

    public int usedCount(String id) { return used.getOrDefault(id, 0); }

    public void inc(String id) { used.put(id, usedCount(id) + 1); }

    /**
     * A negative max means unlimited; a max of 0 blocks the module outright.
     */
    public boolean canUse(LoadedModule m) {
        int max = m.def.max;
        if (max < 0) return true;
        return usedCount(m.def.id) < max;
    }

    public static boolean[] rotateOpen(boolean[] base, int stepsCW) {
        // stepsCW: 0..3, jeweils 90° im Uhrzeigersinn
        boolean[] out = new boolean[4];
        // Each open side moves stepsCW indices forward, so with steps 1 out[1] takes base[0]; the
        // & 3 wraps any int, negatives included, into 0..3.
        for (int dir = 0; dir < 4; dir++) {
            // neue Richtung = dir - steps (um "nach rechts drehen")
            int src = ((dir - (stepsCW & 3)) + 4) & 3;
            out[dir] = base[src];
        }
        return out;
    }

    /**
     * Returns the smallest matching rotation, or -1; a symmetric pattern matches several.
     */
    public static int findRotationSteps(boolean[] base, boolean[] req) {
        for (int r = 0; r < 4; r++) {
            if (Arrays.equals(rotateOpen(base, r), req)) return r;
        }
        return -1;
    }

    public record LoadedPick(LoadedModule module, int rotationSteps, int weight) {}

    /**
     * Liefert ein zufälliges Modul (nach Gewicht) aus candidates,
     * das (mit optionaler Rotation) exakt req entspricht.
     */
    public LoadedPick pick(Random rnd, List<LoadedModule> candidates, boolean[] req) {
        List<LoadedPick> picks = new ArrayList<>();

        int totalWeight = 0;
        for (LoadedModule m : candidates) {
            if (!canUse(m)) continue;

            // A module matching at several rotations, such as one open on all four sides, adds one
            // pick per rotation, each with its full weight, which multiplies its odds.
            if (m.def.rotationAllowed) {
                for (int r = 0; r < 4; r++) {
                    if (Arrays.equals(rotateOpen(m.open, r), req)) {
                        picks.add(new LoadedPick(m, r, m.def.weight));
                        totalWeight += m.def.weight;
                    }
                }
            } else {
                if (Arrays.equals(m.open, req)) {
                    picks.add(new LoadedPick(m, 0, m.def.weight));
                    totalWeight += m.def.weight;
                }
            }
        }

        if (picks.isEmpty()) return null;

        // weighted roulette
        int roll = rnd.nextInt(totalWeight);
        // Weights 3 and 1 give rolls 0..3: rolls 0 to 2 pick the first, 3 the second. The total
        // must be positive, since nextInt throws otherwise.
        int acc = 0;
        for (LoadedPick p : picks) {
            acc += p.weight;
            if (roll < acc) return p;
        }
        return picks.get(picks.size() - 1);
    }
}
