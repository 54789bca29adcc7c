/*
 * A weighted list of entries with a roll count; pick chooses one entry with a probability
 * proportional to its weight.
 */
package de.branotor.progressiondungeonrw.loot;

import java.util.List;
import java.util.Random;

public final class LootTable {
    private final int rolls;
    private final List<LootEntry> entries;
    private final int totalWeight;

    public LootTable(int rolls, List<LootEntry> entries) {
        this.rolls = Math.max(0, rolls);
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        int sum = 0;
        for (LootEntry e : this.entries) {
            if (e == null) continue;
            sum += Math.max(1, e.weight());
        }
        this.totalWeight = Math.max(0, sum);
    }

    public int rolls() {
        return rolls;
    }

    public LootEntry pick(Random rnd) {
        if (entries.isEmpty() || totalWeight <= 0) return null;
        // Cumulative scan: weights 3 and 1 give a total of 4, so r from 0 to 2 picks the first
        // entry and r of 3 picks the second.
        int r = rnd.nextInt(totalWeight);
        int acc = 0;
        for (LootEntry e : entries) {
            if (e == null) continue;
            acc += Math.max(1, e.weight());
            if (r < acc) return e;
        }
        return entries.get(entries.size() - 1);
    }
}
