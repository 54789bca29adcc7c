/*
 * Runs wave-based mob spawning for dungeon worlds from maker spawn points. registerMakers groups
 * the points by room and maker ID into MakerRuntime entries, stored per world name in a
 * WorldState. A timer calls tick every STEP_TICKS; tick drops worlds that are unloaded or no
 * longer dungeon worlds, scales counts by party size and moves each maker through its waves.
 * Spawning itself and the dungeon-world check go through the MobSpawnExecutor passed in. A maker
 * spawns its wave's count while keeping its live mobs under the wave's cap, and moves to the next
 * wave once all are spawned and gone.
 */
package de.branotor.progressiondungeonrw.mob.spawn;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.mob.config.model.MakerDefinition;
import de.branotor.progressiondungeonrw.mob.config.model.MobSpawnConfig;
import de.branotor.progressiondungeonrw.mob.config.model.PoolEntry;
import de.branotor.progressiondungeonrw.mob.config.model.ScalingConfig;
import de.branotor.progressiondungeonrw.mob.config.model.WaveDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Schedules mob spawning based on mob.yml MAKERS configuration.
 *
 * IMPORTANT: This scheduler never knows how to spawn mobs by itself.
 * It delegates to a MobSpawnExecutor (implemented by the owner of the spawning route).
 *
 * Additionally:
 * - Worlds that are gone or no longer dungeon worlds are dropped from scheduling.
 * - Dungeon instance scaling: spawn counts/maxAlive are scaled by party size via the scaling config.
 */
public final class DungeonSpawnScheduler {

    /**
     * Ticks between scheduler runs. tickCounter grows by this amount, so initialDelayTicks and
     * intervalTicks take effect at the next multiple of 10: an interval of 15 means the next
     * attempt comes 20 ticks later.
     */
    private static final long STEP_TICKS = 10L;

    private final Main plugin;
    private final MobSpawnExecutor executor;

    // One state per instance world
    private final Map<String, WorldState> worlds = new ConcurrentHashMap<>();

    /**
     * Scheduler clock in server ticks, advanced only by tick; every nextTick is compared against
     * it.
     */
    private long tickCounter = 0;

    /**
     * isDungeonWorld gates registration and keeps a world scheduled; spawnMob returns the new
     * mob's UUID, or null when the spawn failed, which tick counts as a failure.
     */
    public interface MobSpawnExecutor {
        boolean isDungeonWorld(World world);
        UUID spawnMob(String mobId, Location loc, String makerId);
    }

    public DungeonSpawnScheduler(Main plugin, MobSpawnExecutor executor) {
        this.plugin = plugin;
        this.executor = executor;

        new BukkitRunnable() {
            @Override public void run() { tick(); }
        }.runTaskTimer(plugin, STEP_TICKS, STEP_TICKS);
    }

    public void clearAll() {
        worlds.clear();
    }

    public void unregisterWorld(String worldName) {
        if (worldName == null) return;
        worlds.remove(worldName);
    }

    /**
     * When at least one maker results, the new state replaces any earlier state under this world
     * name, dropping the old makers and their alive tracking.
     */
    public void registerMakers(World world, List<MakerSpawnPoint> points, MobSpawnConfig cfg) {
        if (world == null || points == null || points.isEmpty() || cfg == null) return;
        if (!executor.isDungeonWorld(world)) return;

        // Group by roomKey + makerId to keep a consistent set of anchors
        Map<String, MakerGroup> groups = new LinkedHashMap<>();

        for (MakerSpawnPoint p : points) {
            if (p == null || p.makerId() == null || p.location() == null) continue;
            // Points without a room key share the group "?".
            String roomKey = p.roomKey() == null ? "?" : p.roomKey();
            String key = roomKey + "|" + p.makerId();
            MakerDefinition def = cfg.makers().get(p.makerId());
            if (def == null) continue;

            // Points with the same room and maker ID share one runtime, so its anchors are all
            // marker positions of that maker in that room.
            MakerGroup g = groups.computeIfAbsent(key, k -> new MakerGroup(p.makerId(), roomKey, def, new ArrayList<>()));
            g.anchors().add(p.location());
        }

        Map<UUID, MakerRuntime> makers = new LinkedHashMap<>();
        for (MakerGroup g : groups.values()) {
            if (g.anchors().isEmpty()) continue;

            // At most two waves run per maker however many are defined; a maker with no waves is
            // not registered.
            int wavesLimit = Math.min(2, g.def().waves() == null ? 0 : g.def().waves().size());
            if (wavesLimit <= 0) continue;

            UUID id = UUID.randomUUID();
            // waveRemainingToSpawn of -1 marks a wave not yet started, so the first due run picks
            // wave 0; nextTick delays that run by initialDelayTicks from the current clock.
            makers.put(id, new MakerRuntime(
                    id,
                    g.makerId(),
                    g.roomKey(),
                    List.copyOf(g.anchors()),
                    g.def(),
                    new HashSet<>(),
                    0,
                    wavesLimit,
                    -1,
                    null,
                    0,
                    0,
                    tickCounter + g.def().initialDelayTicks(),
                    0
            ));
        }

        if (!makers.isEmpty()) {
            worlds.put(world.getName(), new WorldState(world.getName(), cfg, makers));
            plugin.getLogger().info("Dungeon-Maker registriert in " + world.getName() + ": " + makers.size());
        }
    }

    private void tick() {
        tickCounter += STEP_TICKS;

        // Iterates a snapshot of the states while entries are removed from the map inside the
        // loop.
        for (WorldState ws : new ArrayList<>(worlds.values())) {
            World w = plugin.getServer().getWorld(ws.worldName());
            if (w == null || !executor.isDungeonWorld(w)) {
                worlds.remove(ws.worldName());
                continue;
            }

            // Get party size safely, clamped to 1..10.
            int partySize = 1;
            // Any exception from the party lookup, or a missing party service, leaves the size at
            // 1; the result is then clamped to 1..10.
            try {
                if (plugin.getPartyService() != null) {
                    partySize = plugin.getPartyService().getPartySizeForWorld(ws.worldName());
                }
            } catch (Throwable ignored) {}
            if (partySize < 1) partySize = 1;
            if (partySize > 10) partySize = 10;

            ScalingConfig scaling = ws.cfg().scaling();
            double countMul = scaling == null ? 1.0 : scaling.spawnCount(partySize);
            double maxAliveMul = scaling == null ? 1.0 : scaling.maxAlive(partySize);

            // The alive set is pruned first: mobs that are dead or no longer found by UUID,
            // including unloaded ones, leave it, freeing room under the cap and letting a fully
            // spawned wave end.
            for (MakerRuntime mr : ws.makers().values()) {
                // prune dead
                mr.aliveMobUuids().removeIf(u -> {
                    Entity e = plugin.getServer().getEntity(u);
                    return e == null || e.isDead();
                });

                // Makers past their wave limit stay registered but do nothing more; with
                // requirePlayerNearby, a maker pauses, including wave changes, until some player
                // in the world is within radius of one of its anchors.
                if (mr.waveIndex() >= mr.wavesLimit()) continue;
                if (mr.def().requirePlayerNearby() && !isAnyPlayerNearAnyAnchor(w, mr.anchors(), mr.def().radius())) continue;

                // wave selection
                if (mr.waveRemainingToSpawn() == 0) {
                    // Zero remaining means the wave is fully spawned or force-ended; the next wave
                    // starts only once all its mobs are gone, and setting nextTick to now lets it
                    // start on the next run.
                    if (mr.aliveMobUuids().isEmpty()) {
                        mr.setWaveIndex(mr.waveIndex() + 1);
                        mr.resetWave();
                        mr.setNextTick(tickCounter);
                    }
                    continue;
                }

                if (tickCounter < mr.nextTick()) continue;

                // -1 means a wave must be started: pickWave clamps the index to the last
                // definition, and a null wave skips to the next index.
                if (mr.waveRemainingToSpawn() < 0) {
                    WaveDefinition wave = pickWave(mr.def(), mr.waveIndex());
                    if (wave == null) {
                        mr.setWaveIndex(mr.waveIndex() + 1);
                        mr.resetWave();
                        mr.setNextTick(tickCounter);
                        continue;
                    }

                    // Apply scaling to totals and caps (party size aware)
                    int baseCount = Math.max(1, wave.count());
                    // Example: a multiplier of 1.5 turns a wave count of 5 into ceil(7.5) = 8;
                    // counts below 1 are raised to 1 before and after scaling.
                    int scaledCount = (int) Math.ceil(baseCount * countMul);
                    if (scaledCount < 1) scaledCount = 1;

                    int baseMaxAlive = Math.max(1, mr.def().maxAlive());
                    // Example: maxAlive 3 with a multiplier of 1.2 gives ceil(3.6) = 4.
                    int scaledMaxAlive = (int) Math.ceil(baseMaxAlive * maxAliveMul);
                    if (scaledMaxAlive < 1) scaledMaxAlive = 1;

                    mr.startWave(scaledCount, wave.pool(), scaledMaxAlive);
                }

                int alive = mr.aliveMobUuids().size();
                int maxAlive = mr.waveMaxAlive();
                // At the cap, the maker waits intervalTicks and tries again.
                if (alive >= maxAlive) {
                    mr.setNextTick(tickCounter + mr.def().intervalTicks());
                    continue;
                }

                int canSpawn = Math.max(0, maxAlive - alive);
                // Example: a cap of 4 with 1 alive and 5 still to spawn allows 3 spawns this run.
                int toSpawn = Math.min(canSpawn, mr.waveRemainingToSpawn());
                if (toSpawn <= 0) {
                    mr.setNextTick(tickCounter + mr.def().intervalTicks());
                    continue;
                }

                for (int i = 0; i < toSpawn; i++) {
                    String mobId = pickMobFromPool(ws.cfg(), mr.wavePoolId());
                    if (mobId == null) {
                        // Don't consume the wave if pool is missing
                        mr.bumpFailures();
                        continue;
                    }

                    // Each mob gets a random anchor and a random spot within radius around it; Y
                    // stays at the anchor's height.
                    Location anchor = mr.randomAnchor();
                    Location loc = randomInRadius(anchor, mr.def().radius());
                    UUID spawned = executor.spawnMob(mobId, loc, mr.makerId());
                    if (spawned != null) {
                        mr.aliveMobUuids().add(spawned);
                        mr.decWaveRemaining();
                        mr.resetFailuresOnSuccess();
                    } else {
                        mr.bumpFailures();
                    }
                }

                // Fail-safe: if spawns keep failing, end the wave
                if (mr.failures() >= 25) {
                    // A success resets failures, and so does a wave reset, so 25 counts failures
                    // in a row; setting remaining to 0 lets the maker advance once its alive mobs
                    // are gone.
                    plugin.getLogger().warning("mob.yml spawn failed too often for maker=" + mr.makerId() + " room=" + mr.roomKey() + " (pool=" + mr.wavePoolId() + "). Ending wave.");
                    mr.forceEndWave();
                }

                // Every run that reached the spawn step waits intervalTicks before the next
                // attempt.
                mr.setNextTick(tickCounter + mr.def().intervalTicks());
            }
        }

    }

    private static boolean isAnyPlayerNearAnyAnchor(World w, List<Location> anchors, int radius) {
        if (w == null || anchors == null || anchors.isEmpty()) return false;
        // Squared distances avoid square roots; a player in a different world from an anchor is
        // skipped.
        double r2 = (double) radius * radius;

        for (Player p : w.getPlayers()) {
            Location pl = p.getLocation();
            for (Location a : anchors) {
                if (a == null) continue;
                if (pl.getWorld() != a.getWorld()) continue;
                if (pl.distanceSquared(a) <= r2) return true;
            }
        }
        return false;
    }

    private static WaveDefinition pickWave(MakerDefinition def, int waveIndex) {
        if (def == null) return null;
        List<WaveDefinition> waves = def.waves();
        if (waves == null || waves.isEmpty()) return null;
        int idx = waveIndex;
        if (idx < 0) idx = 0;
        // An index past the list reuses the last wave.
        if (idx >= waves.size()) idx = waves.size() - 1;
        return waves.get(idx);
    }

    private static String pickMobFromPool(MobSpawnConfig cfg, String poolId) {
        if (cfg == null || poolId == null) return null;
        List<PoolEntry> entries = cfg.pools().get(poolId);
        // Unconfigured or empty pool yields no mob
        if (entries == null || entries.isEmpty()) return null;

        int total = 0;
        // Weights below 1 count as 1, so every entry can be picked. Example: weights 3 and 1 give
        // total 4; r of 0 to 2 picks the first entry, 3 picks the second.
        for (PoolEntry e : entries) total += Math.max(1, e.weight());
        int r = ThreadLocalRandom.current().nextInt(total);

        int acc = 0;
        for (PoolEntry e : entries) {
            acc += Math.max(1, e.weight());
            if (r < acc) return e.mob();
        }
        return entries.get(0).mob();
    }

    private static Location randomInRadius(Location center, int radius) {
        if (center == null) return null;
        Random rnd = ThreadLocalRandom.current();
        double r = Math.max(0, radius);

        // Angle and distance are both uniform, so spots cluster toward the centre; a negative
        // radius counts as 0 and returns the anchor's own position.
        double angle = rnd.nextDouble() * Math.PI * 2.0;
        double dist = rnd.nextDouble() * r;

        double dx = Math.cos(angle) * dist;
        double dz = Math.sin(angle) * dist;

        return center.clone().add(dx, 0.0, dz);
    }

    /**
     * The config is kept per world, so pools, scaling and maker definitions come from what was
     * given at registration.
     */
    private record WorldState(String worldName, MobSpawnConfig cfg, Map<UUID, MakerRuntime> makers) {}

    private record MakerGroup(String makerId, String roomKey, MakerDefinition def, List<Location> anchors) {}

    /**
     * Mutable per-maker state changed only from tick. waveRemainingToSpawn is -1 before a wave
     * starts, positive while spawning and 0 once spawning is done.
     */
    private static final class MakerRuntime {
        private final UUID id;
        private final String makerId;
        private final String roomKey;
        private final List<Location> anchors;
        private final MakerDefinition def;
        private final Set<UUID> aliveMobUuids;

        private int waveIndex;
        private final int wavesLimit;

        private int waveRemainingToSpawn;
        private String wavePoolId;
        private int waveTotalToSpawn;
        private int waveMaxAlive;

        private long nextTick;
        private int failures;

        private MakerRuntime(UUID id, String makerId, String roomKey, List<Location> anchors, MakerDefinition def, Set<UUID> aliveMobUuids,
                        int waveIndex, int wavesLimit, int waveRemainingToSpawn, String wavePoolId, int waveTotalToSpawn, int waveMaxAlive, long nextTick, int failures) {
            this.id = id;
            this.makerId = makerId;
            this.roomKey = roomKey;
            this.anchors = anchors;
            this.def = def;
            this.aliveMobUuids = aliveMobUuids;
            this.waveIndex = waveIndex;
            this.wavesLimit = wavesLimit;
            this.waveRemainingToSpawn = waveRemainingToSpawn;
            this.wavePoolId = wavePoolId;
            this.waveTotalToSpawn = waveTotalToSpawn;
            this.waveMaxAlive = waveMaxAlive;
            this.nextTick = nextTick;
            this.failures = failures;
        }

        public UUID id() { return id; }
        public String makerId() { return makerId; }
        public String roomKey() { return roomKey; }
        public List<Location> anchors() { return anchors; }
        public MakerDefinition def() { return def; }
        public Set<UUID> aliveMobUuids() { return aliveMobUuids; }
        public int waveIndex() { return waveIndex; }
        public void setWaveIndex(int idx) { this.waveIndex = idx; }
        public int wavesLimit() { return wavesLimit; }
        public int waveRemainingToSpawn() { return waveRemainingToSpawn; }
        public String wavePoolId() { return wavePoolId; }
        public int waveMaxAlive() { return waveMaxAlive; }
        public long nextTick() { return nextTick; }
        public void setNextTick(long t) { this.nextTick = t; }

        public int failures() { return failures; }
        public void bumpFailures() { failures++; }
        public void resetFailuresOnSuccess() { failures = 0; }

        /**
         * Returns null when there are no anchors; registerMakers only keeps groups with at least
         * one anchor.
         */
        public Location randomAnchor() {
            if (anchors == null || anchors.isEmpty()) return null;
            return anchors.get(ThreadLocalRandom.current().nextInt(anchors.size()));
        }

        /**
         * Count and cap are both raised to at least 1, so a started wave always has something to
         * spawn and room to spawn it.
         */
        public void startWave(int scaledCount, String poolId, int scaledMaxAlive) {
            this.waveTotalToSpawn = Math.max(1, scaledCount);
            this.waveRemainingToSpawn = this.waveTotalToSpawn;
            this.wavePoolId = poolId;
            this.waveMaxAlive = Math.max(1, scaledMaxAlive);
        }

        public void decWaveRemaining() {
            if (waveRemainingToSpawn > 0) waveRemainingToSpawn--;
        }

        /**
         * Back to the not-started state; failures also reset so the next wave starts with a fresh
         * failure count.
         */
        public void resetWave() {
            waveRemainingToSpawn = -1;
            wavePoolId = null;
            waveTotalToSpawn = 0;
            waveMaxAlive = 0;
            failures = 0;
        }

        /**
         * Alive mobs stay tracked; tick moves to the next wave only after they are gone.
         */
        public void forceEndWave() {
            waveRemainingToSpawn = 0;
        }
    }
}
