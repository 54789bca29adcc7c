/*
 * Manages one dungeon world per player. The registry maps each player UUID to a numeric id, and
 * the world name is the configured prefix plus that id; the world is created as a void world and
 * filled by DungeonGenerator while it is not yet generated. Players enter through enterDungeon
 * (generate, then a five-second countdown teleport), or through ensureDungeonReady followed by
 * teleportGroupIntoDungeon for groups; callbacks wait in readyWaiters while the owner's UUID is in
 * generating. The outside position saved before entry, a registry exit or the respawn point sets
 * where players return; a nearby solid spot with two free blocks is searched, players are
 * teleported, and removeDungeonWorld deletes the world ten ticks later. Only deleting is accessed
 * under a lock; the other maps and sets are used directly or from main-thread scheduler tasks.
 */
package de.branotor.progressiondungeonrw.instance;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.dungeon.DungeonGenerator;
import de.branotor.progressiondungeonrw.world.VoidWorldService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class DungeonInstanceService {

    private final Main plugin;
    private final VoidWorldService worldService;
    private final DungeonInstanceRegistry registry;

    // UUID -> läuft generation
    private final Set<UUID> generating = new HashSet<>();
    // UUID -> countdown task
    private final Map<UUID, BukkitTask> countdownTasks = new HashMap<>();
    // UUID -> waiters that should receive target location when ready
    private final Map<UUID, List<Consumer<Location>>> readyWaiters = new HashMap<>();

    // UUID -> last outside-return location (before teleporting into a dungeon world)
    private final Map<UUID, Location> returnLocations = new HashMap<>();

    /**
     * Instance ids whose removal is in progress, synchronized on the set itself, so a second
     * removeDungeonWorld call for the same id returns early instead of unloading or deleting
     * twice.
     */
    private final Set<Integer> deleting = new HashSet<>();

    public DungeonInstanceService(Main plugin, VoidWorldService worldService, DungeonInstanceRegistry registry) {
        this.plugin = plugin;
        this.worldService = worldService;
        this.registry = registry;
    }

    /**
     * Single-player entry: load or create the world, make sure it is generated, then run a
     * five-second countdown that ends in a teleport to the spawn. This method does not queue
     * callbacks; see ensureDungeonReady.
     */
    public void enterDungeon(Player p) {
        UUID u = p.getUniqueId();

        // remember where the player came from (outside location) so exiting leads back outside
        if (!isInDungeonWorld(p)) {
            // Recorded only when the player is outside every dungeon world, so calling this from
            // inside a dungeon keeps the earlier outside point instead of overwriting it with a
            // dungeon position.
            returnLocations.put(u, p.getLocation().clone());
        }

        // cancel previous countdown if any
        cancelCountdown(u);

        // A UUID in generating means world creation or generation is still pending; this caller
        // only gets a wait message and is not queued.
        if (generating.contains(u)) {
            p.sendMessage("§eDein Dungeon wird gerade erstellt... bitte warten.");
            return;
        }

        // The id determines the world name, e.g. id 7 with the default prefix gives
        // "dungeon_instance_7".
        int id = registry.getOrCreateId(u);
        String worldName = worldName(id);
        World w = org.bukkit.Bukkit.getWorld(worldName);
        if (w == null) {
            // Marked before createVoidWorld so an overlapping request sees it; the failure branch
            // clears the mark again so the player can retry.
            generating.add(u);
            p.sendMessage("§aErstelle deine Dungeon-Welt §e#" + id + "§a...");

            w = worldService.createVoidWorld(worldName);
            if (w == null) {
                generating.remove(u);
                p.sendMessage("§cKonnte Dungeon-Welt nicht erstellen. Siehe Konsole.");
                return;
            }
        }

        World finalW = w;

        // if registry says generated but we don't detect anything, allow regeneration
        if (registry.isGenerated(id) && !looksGenerated(finalW)) {
            registry.setGenerated(id, false);
        }

        if (registry.isGenerated(id)) {
            // A world that was only loaded above is no longer being made.
            generating.remove(u);
            // The 0.5 offsets move the target from the block corner to the centre of the spawn
            // block on x and z.
            Location target = finalW.getSpawnLocation().clone().add(0.5, 0, 0.5);
            pinSpawnArea(finalW, target);
            startTeleportCountdown(p, target, 5);
            return;
        }

        generating.add(u);
        p.sendMessage("§aGeneriere deinen Dungeon §e#" + id + "§a...");

        try {
            DungeonGenerator gen = new DungeonGenerator(plugin);
            // The completion runnable is rescheduled onto the main thread with runTask, so the
            // registry update, chunk pinning, waiters and messages all run there.
            gen.generateInto(finalW, null, () -> Bukkit.getScheduler().runTask(plugin, () -> {
                registry.setGenerated(id, true);
                generating.remove(u);

                // If the owner left during generation, the world is still flagged generated, but
                // neither the waiters nor the countdown run.
                if (!p.isOnline()) return;

                Location spawn = finalW.getSpawnLocation().clone().add(0.5, 0, 0.5);
                pinSpawnArea(finalW, spawn);
                // Also serves callbacks that ensureDungeonReady queued while this generation was
                // running.
                runWaiters(u, spawn);
                p.sendMessage("§aDungeon fertig! §7Teleport folgt...");
                startTeleportCountdown(p, spawn, 5);
            }));
        } catch (Throwable t) {
            generating.remove(u);
            p.sendMessage("§cFehler beim Generieren. Siehe Konsole.");
            t.printStackTrace();
        }
    }

    /**
     * Ensures the player's dungeon world exists and is generated, but does NOT teleport the player.
     * The provided callback is executed on the main thread once the dungeon is ready, receiving the spawn location.
     * If generation is already running for the player, the callback will be queued and executed when ready.
     */
    public void ensureDungeonReady(Player p, Consumer<Location> onReady) {
        // Null inputs return silently without touching any state.
        if (p == null || onReady == null) return;
        UUID u = p.getUniqueId();

        // remember where the player came from (outside location) so exiting leads back outside
        if (!isInDungeonWorld(p)) {
            returnLocations.put(u, p.getLocation().clone());
        }

        // Unlike enterDungeon, a call during generation queues the callback instead of dropping
        // it. This method never cancels a running countdown.
        if (generating.contains(u)) {
            readyWaiters.computeIfAbsent(u, k -> new ArrayList<>()).add(onReady);
            p.sendMessage("§eDein Dungeon wird gerade erstellt... bitte warten.");
            return;
        }

        int id = registry.getOrCreateId(u);
        String worldName = worldName(id);
        World w = org.bukkit.Bukkit.getWorld(worldName);
        if (w == null) {
            generating.add(u);
            p.sendMessage("§aErstelle deine Dungeon-Welt §e#" + id + "§a...");

            w = worldService.createVoidWorld(worldName);
            if (w == null) {
                generating.remove(u);
                p.sendMessage("§cKonnte Dungeon-Welt nicht erstellen. Siehe Konsole.");
                return;
            }
        }

        World finalW = w;

        // if registry says generated but we don't detect anything, allow regeneration
        if (registry.isGenerated(id) && !looksGenerated(finalW)) {
            registry.setGenerated(id, false);
        }

        // When the world is already generated, the callback runs on a later main-thread tick
        // rather than inline. Other queued waiters then receive the same target.
        if (registry.isGenerated(id)) {
            generating.remove(u);
            Location target = finalW.getSpawnLocation().clone().add(0.5, 0, 0.5);
            // Callback on main thread (Bukkit API)
            Bukkit.getScheduler().runTask(plugin, () -> {
                pinSpawnArea(finalW, target);
                onReady.accept(target);
                runWaiters(u, target);
            });
            return;
        }

        generating.add(u);
        // Queued before generation starts, so the completion task's runWaiters delivers the spawn
        // to this caller along with any earlier ones.
        readyWaiters.computeIfAbsent(u, k -> new ArrayList<>()).add(onReady);
        p.sendMessage("§aGeneriere deinen Dungeon §e#" + id + "§a...");

        try {
            DungeonGenerator gen = new DungeonGenerator(plugin);
            // This completion does not check whether the owner is online before running the
            // waiters, and starts no countdown.
            gen.generateInto(finalW, null, () -> Bukkit.getScheduler().runTask(plugin, () -> {
                registry.setGenerated(id, true);
                generating.remove(u);

                Location spawn = finalW.getSpawnLocation().clone().add(0.5, 0, 0.5);
                pinSpawnArea(finalW, spawn);
                runWaiters(u, spawn);
            }));
        } catch (Throwable t) {
            generating.remove(u);
            p.sendMessage("§cFehler beim Generieren. Siehe Konsole.");
            t.printStackTrace();
        }
    }

    /**
     * The list is removed before it runs, so each queued consumer runs at most once. A consumer
     * that throws is skipped, so the remaining consumers still receive the location.
     */
    private void runWaiters(UUID owner, Location target) {
        List<Consumer<Location>> list = readyWaiters.remove(owner);
        if (list == null || list.isEmpty()) return;
        for (Consumer<Location> c : list) {
            try {
                c.accept(target);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Teleportiert mehrere Spieler gleichzeitig in den Dungeon.
     * Erwartet, dass die Dungeon-Welt bereits erstellt und generiert ist.
     */
    public void teleportGroupIntoDungeon(Collection<? extends Player> players, Location target) {
        // Needs a target with a world, because chunk pinning and the dungeon check both depend on
        // it.
        if (players == null || target == null || target.getWorld() == null) return;

        // Remember outside returns before teleporting
        for (Player p : players) {
            // Return points are recorded at once, before the task delay, so they reflect where
            // each player stood when the group teleport was requested.
            if (p == null || !p.isOnline()) continue;
            if (!isInDungeonWorld(p)) returnLocations.put(p.getUniqueId(), p.getLocation().clone());
        }

        // The actual teleport runs in a main-thread task; the 3x3 chunk area around the target is
        // force-loaded first.
        Bukkit.getScheduler().runTask(plugin, () -> {
            pinSpawnArea(target.getWorld(), target);

            List<java.util.concurrent.CompletableFuture<Boolean>> futures = new ArrayList<>();
            for (Player p : players) {
                if (p == null || !p.isOnline()) continue;
                cancelCountdown(p.getUniqueId());
                try {
                    // Async teleports are collected as futures. If teleportAsync itself throws, a
                    // synchronous teleport is tried, and its outcome is not tracked.
                    futures.add(p.teleportAsync(target));
                } catch (Throwable t) {
                    try {
                        p.teleport(target);
                    } catch (Throwable ignored) {}
                }
            }

            // allOf waits for every collected future, and whenComplete fires on success or failure
            // alike; with no futures it completes at once. Radar maps are then handed out on the
            // main thread, only to players now standing in a dungeon world.
            java.util.concurrent.CompletableFuture.allOf(futures.toArray(new java.util.concurrent.CompletableFuture[0]))
                    .whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
                        for (Player p : players) {
                            if (p == null || !p.isOnline()) continue;
                            // Only give radar if player is actually inside a dungeon world
                            if (!isInDungeonWorld(p)) continue;
                            if (plugin.getRadarMapService() == null) continue;
                            plugin.getRadarMapService().giveOrReplaceRadarMap(p);
                        }
                    }));
        });
    }

    /**
     * Verlässt alle Spieler gleichzeitig und löscht danach die Dungeon-Welt.
     *
     * Ist für den Leader ein Exit gespeichert, werden alle Spieler auf sichere Plätze um diesen Exit verteilt.
     */
    public void exitPartyAndDeleteDungeon(Collection<? extends Player> players, int instanceId, UUID leaderUuid) {
        // A null or empty collection does nothing; in particular the world is not deleted.
        if (players == null || players.isEmpty()) return;

        // Exit stored for the leader
        Location leaderExit = (leaderUuid != null) ? registry.getExit(leaderUuid) : null;
        if (leaderExit != null && leaderExit.getWorld() != null && isDungeonWorldName(leaderExit.getWorld().getName())) {
            // safety: should never be a dungeon world, otherwise we'd teleport people back into the dungeon
            leaderExit = null;
        }

        // Build ordered list (leader first)
        List<Player> ordered = new ArrayList<>();
        // The leader goes to index 0 so it receives the closest allocated spot. Only the first
        // matching entry is taken, and the second loop skips every entry with the leader's UUID.
        if (leaderUuid != null) {
            for (Player p : players) {
                if (p != null && leaderUuid.equals(p.getUniqueId())) {
                    ordered.add(p);
                    break;
                }
            }
        }
        for (Player p : players) {
            if (p == null) continue;
            if (leaderUuid != null && leaderUuid.equals(p.getUniqueId())) continue;
            ordered.add(p);
        }

        List<Location> spots = null;
        if (leaderExit != null) {
            // One spot per ordered entry within radius 3, offline players included; an offline
            // player still uses up its index. Example: leader plus two members gives three spots,
            // with the leader's closest to the exit.
            spots = allocateSafeSpots(leaderExit, ordered.size(), 3);
        }

        for (int i = 0; i < ordered.size(); i++) {
            Player p = ordered.get(i);
            if (p == null || !p.isOnline()) continue;

            // Remove any radar maps so they don't persist in the outside world
            if (plugin.getRadarMapService() != null) {
                plugin.getRadarMapService().removeRadarMaps(p);
            }

            Location back;
            if (spots != null && i < spots.size() && spots.get(i) != null) {
                back = spots.get(i);
            } else {
                // Without a leader spot, the fallback chain is: the player's saved outside
                // location, then the player's respawn location, then the spawn of the first world
                // in Bukkit's list.
                back = returnLocations.get(p.getUniqueId());
                if (back == null || back.getWorld() == null) {
                    Location respawn = p.getRespawnLocation();
                    if (respawn != null && respawn.getWorld() != null) back = respawn;
                    else back = Bukkit.getWorlds().get(0).getSpawnLocation();
                }
                // default exit return: place at a configurable distance in configured direction
                int dist = plugin.getConfig().getInt("instances.exit_return_distance", 10);
                // The distance is clamped to 0..64, e.g. a configured 100 becomes 64 and -5
                // becomes 0. With 0, findNearbyReturn returns an unchanged copy of back.
                if (dist < 0) dist = 0;
                if (dist > 64) dist = 64;
                back = findNearbyReturn(back, dist);
            }

            try {
                // The async teleport is not awaited; the synchronous fallback runs only when
                // teleportAsync throws.
                p.teleportAsync(back);
            } catch (Throwable t) {
                try {
                    p.teleport(back);
                } catch (Throwable ignored) {}
            }
            p.sendMessage("§aDungeon verlassen.");

            // Per-player state is cleared so a later entry records a fresh return point and cannot
            // trigger a stale countdown.
            returnLocations.remove(p.getUniqueId());
            cancelCountdown(p.getUniqueId());
            generating.remove(p.getUniqueId());
        }

        // Delete dungeon world shortly after
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The ten-tick delay lets the teleports start first. removeDungeonWorld kicks anyone
            // still in the world before unloading it; the console is passed as the actor.
            removeDungeonWorld(instanceId, Bukkit.getConsoleSender());
        }, 10L);
    }

    /**
     * Ticks once per second (20 ticks) and teleports when the count reaches zero. Any earlier
     * countdown for the same player is cancelled first, so each player has at most one.
     */
    private void startTeleportCountdown(Player p, Location target, int seconds) {
        UUID u = p.getUniqueId();
        cancelCountdown(u);

        // A single-element array lets the timer lambda decrement the count. Seconds below 1 become
        // 1. With 5, "5" is sent at once, "4" to "1" at ticks 20 to 80, and the teleport happens
        // at tick 100.
        final int[] left = {Math.max(1, seconds)};
        p.sendMessage("§7Teleport in §e" + left[0] + "§7...");

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A player who went offline ends the timer through the map entry without teleporting.
            if (!p.isOnline()) {
                cancelCountdown(u);
                return;
            }

            left[0]--;
            if (left[0] <= 0) {
                // Cancelling through the player's own map entry stops this very timer, so it does
                // not fire again after the teleport.
                cancelCountdown(u);
                // ensure the target area is loaded (dungeon worlds are void worlds!)
                if (target.getWorld() != null) {
                    pinSpawnArea(target.getWorld(), target);
                }
                try {
                    // The radar map is given only after the async teleport settles, on the main
                    // thread, and only if the player is actually inside a dungeon world.
                    p.teleportAsync(target).whenComplete((ok, err) -> {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (!p.isOnline()) return;
                            // Never leave radar maps in the outside world
                            if (!isInDungeonWorld(p)) return;
                            if (plugin.getRadarMapService() == null) return;
                            plugin.getRadarMapService().giveOrReplaceRadarMap(p);
                        });
                    });
                } catch (Throwable t) {
                    p.teleport(target);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (!p.isOnline()) return;
                        if (!isInDungeonWorld(p)) return;
                        if (plugin.getRadarMapService() == null) return;
                        plugin.getRadarMapService().giveOrReplaceRadarMap(p);
                    });
                }
                // Sent right away, before an async teleport has finished.
                p.sendMessage("§aTeleportiert.");
                return;
            }

            p.sendMessage("§7Teleport in §e" + left[0] + "§7...");
        }, 20L, 20L);

        // Stored so cancelCountdown, or a newer countdown, can stop this timer.
        countdownTasks.put(u, task);
    }

    /**
     * Does nothing when the UUID has no running countdown.
     */
    public void cancelCountdown(UUID uuid) {
        BukkitTask old = countdownTasks.remove(uuid);
        if (old != null) old.cancel();
    }

    /**
     * Builds the world name from the configured prefix, defaulting to "dungeon_instance_", e.g. id
     * 12 gives "dungeon_instance_12".
     */
    public String worldName(int id) {
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        return prefix + id;
    }

    public Integer getInstanceId(UUID owner) {
        if (owner == null) return null;
        return registry.getId(owner);
    }

    /**
     * Returns an existing instance id or creates a new one.
     */
    public int getOrCreateInstanceId(UUID owner) {
        // A null owner returns -1 without consulting the registry.
        if (owner == null) return -1;
        return registry.getOrCreateId(owner);
    }

    /**
     * A prefix match on the current world's name. Unlike isDungeonWorldName, the configured prefix
     * is used as it is, even when it is blank.
     */
    public boolean isInDungeonWorld(Player p) {
        if (p == null || p.getWorld() == null) return false;
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        return p.getWorld().getName().startsWith(prefix);
    }

    /**
     * Returns the number after the prefix, e.g. "dungeon_instance_12" gives 12. A name without the
     * prefix, or with a non-numeric rest such as "dungeon_instance_x", gives null.
     */
    private Integer parseIdFromWorldName(String worldName) {
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        if (worldName == null || !worldName.startsWith(prefix)) return null;
        String rest = worldName.substring(prefix.length());
        try {
            return Integer.parseInt(rest);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Single-player exit. Radar maps are removed first, even when no dungeon is found to delete.
     */
    public void exitAndDeleteDungeon(Player p) {
        if (p == null || p.getWorld() == null) return;
        UUID u = p.getUniqueId();

        // ALWAYS remove radar maps when leaving / deleting a dungeon
        if (plugin.getRadarMapService() != null) {
            plugin.getRadarMapService().removeRadarMaps(p);
        }

        // Determine which dungeon we are trying to delete
        Integer id = parseIdFromWorldName(p.getWorld().getName());
        // The id comes from the current world's name, or else from the player's registry entry, so
        // a player standing outside can still delete their own dungeon.
        if (id == null) id = registry.getId(u);
        if (id == null) {
            p.sendMessage("§cKein Dungeon gefunden, der gelöscht werden kann.");
            return;
        }

        Location back;
        boolean usedCustomExit = false;

        // 1) Prefer a custom exit stored in the registry (outside any dungeon world)
        Location customExit = registry.getExit(u);
        // A stored exit counts only if its world is loaded and is not itself a dungeon world.
        if (customExit != null && customExit.getWorld() != null && !isDungeonWorldName(customExit.getWorld().getName())) {
            back = customExit;
            usedCustomExit = true;
        } else {
            // 2) Fallback: last location from outside
            back = returnLocations.get(u);
        }

        // 3) Hard fallback: respawn / overworld spawn
        if (back == null || back.getWorld() == null) {
            // Reached when no usable exit or saved location exists, or when the saved one has no
            // world.
            Location respawn = p.getRespawnLocation();
            if (respawn != null && respawn.getWorld() != null) back = respawn;
            else back = Bukkit.getWorlds().get(0).getSpawnLocation();
        }

        // 4) Find a safe stand spot: close to the custom exit, otherwise at the configured return distance
        Location safeBack;
        // Near a custom exit, radius 0 checks only the exact column at heights -3 to +3, then
        // radius 3 checks up to 29 columns; failing both, the exit itself is used unchanged.
        if (usedCustomExit) {
            safeBack = findSafeInRadius(back, 0);
            if (safeBack == null) safeBack = findSafeInRadius(back, 3);
            if (safeBack == null) safeBack = back.clone();
        } else {
            // Same 0..64 clamp as the group exit.
            int dist = plugin.getConfig().getInt("instances.exit_return_distance", 10);
            if (dist < 0) dist = 0;
            if (dist > 64) dist = 64;
            safeBack = findNearbyReturn(back, dist);
        }

        p.sendMessage("§aDungeon verlassen. §7Dein Dungeon wird gelöscht...");
        try {
            // The teleport is not awaited; deletion is only delayed by ten ticks.
            p.teleportAsync(safeBack);
        } catch (Throwable t) {
            try {
                p.teleport(safeBack);
            } catch (Throwable ignored) {}
        }

        int finalId = id;
        // The player is passed as the actor. The result message is sent only if the player is
        // still online when the task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            boolean ok = removeDungeonWorld(finalId, p);
            if (p.isOnline()) {
                if (ok) p.sendMessage("§aDungeon gelöscht.");
                else p.sendMessage("§cDungeon konnte nicht gelöscht werden (siehe Konsole).");
            }
        }, 10L);

        // clear state
        returnLocations.remove(u);
        // State is cleared immediately, before the deletion task runs.
        cancelCountdown(u);
        generating.remove(u);
    }

    /**
     * Unlike isInDungeonWorld, a null or blank configured prefix is replaced with the default
     * before matching.
     */
    private boolean isDungeonWorldName(String worldName) {
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        if (prefix == null || prefix.isBlank()) prefix = "dungeon_instance_";
        return worldName != null && worldName.startsWith(prefix);
    }

    /**
     * Searches for a safe standing position around a base position within a small radius,
     * closest columns first.
     */
    private Location findSafeInRadius(Location base, int radiusBlocks) {
        // Returns the first safe stand found, or null when none exists, so callers can widen the
        // search or fall back.
        if (base == null || base.getWorld() == null) return null;
        World w = base.getWorld();
        int bx = base.getBlockX();
        int by = base.getBlockY();
        int bz = base.getBlockZ();
        float yaw = base.getYaw();
        float pitch = base.getPitch();

        // The radius is clamped to 0..16. Radius 3 yields 29 columns inside the circle, each tried
        // at seven heights.
        int r = Math.max(0, Math.min(16, radiusBlocks));
        int r2 = r * r;

        // column offsets {dx, dz, squared distance}, sorted by distance
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= r2) offsets.add(new int[]{dx, dz, d2});
            }
        }
        // List.sort is stable, so equal distances keep their dx-then-dz order, e.g. (0,0), then
        // (-1,0), (0,-1), (0,1), (1,0).
        offsets.sort(Comparator.comparingInt(o -> o[2]));

        // Preload region
        try {
            // Only the chunk containing the base block is requested up front.
            w.getChunkAt(bx >> 4, bz >> 4);
        } catch (Throwable ignored) {}

        for (int[] o : offsets) {
            int x = bx + o[0];
            int z = bz + o[1];

            // Heights run from three below to three above, lowest first; the first safe candidate
            // is returned.
            for (int dy = -3; dy <= 3; dy++) {
                int y = by + dy;
                Location cand = new Location(w, x + 0.5, y, z + 0.5, yaw, pitch);
                if (isSafeStand(cand)) return cand;
            }
        }
        return null;
    }

    /**
     * Allocates one safe spot per player around a base location, closest columns first.
     * Every block position is handed out at most once; if no free spot is found, the base block is used.
     */
    private List<Location> allocateSafeSpots(Location base, int count, int radiusBlocks) {
        // Returns an empty list for a missing base or world, or for count <= 0.
        if (base == null || base.getWorld() == null || count <= 0) return Collections.emptyList();
        World w = base.getWorld();

        int bx = base.getBlockX();
        int by = base.getBlockY();
        int bz = base.getBlockZ();
        float yaw = base.getYaw();
        float pitch = base.getPitch();

        int r = Math.max(0, Math.min(16, radiusBlocks));
        int r2 = r * r;

        // column offsets {dx, dz, squared distance}, sorted by distance
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= r2) offsets.add(new int[]{dx, dz, d2});
            }
        }
        offsets.sort(Comparator.comparingInt(o -> o[2]));

        // Preload region
        try {
            w.getChunkAt(bx >> 4, bz >> 4);
        } catch (Throwable ignored) {}

        // Keys are the feet-block coordinates joined with colons, e.g. "101:64:-5"; a position
        // taken by one player is skipped for the next.
        Set<String> used = new HashSet<>();
        List<Location> out = new ArrayList<>(count);

        // Each player's search restarts at the closest column, so spots are handed out
        // nearest-first in the order of the list.
        for (int n = 0; n < count; n++) {
            Location found = null;

            for (int[] o : offsets) {
                int x = bx + o[0];
                int z = bz + o[1];

                for (int dy = -3; dy <= 3 && found == null; dy++) {
                    int y = by + dy;
                    String key = x + ":" + y + ":" + z;
                    if (used.contains(key)) continue;

                    Location cand = new Location(w, x + 0.5, y, z + 0.5, yaw, pitch);
                    if (!isSafeStand(cand)) continue;

                    used.add(key);
                    found = cand;
                }
                // Stops after the first free safe spot, leaving the farther columns for later
                // players.
                if (found != null) break;
            }

            // Fallback: the base block itself
            if (found == null) {
                found = new Location(w, bx + 0.5, by, bz + 0.5, yaw, pitch);
            }

            out.add(found);
        }

        return out;
    }

    private BlockFace readExitReturnDirection() {
        // The value is trimmed and upper-cased with Locale.ROOT, so " east" matches EAST. Null,
        // AUTO and any other text give null, which means all four directions.
        String s = plugin.getConfig().getString("instances.exit_return_direction", "AUTO");
        if (s == null) return null;
        s = s.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (s) {
            case "NORTH" -> BlockFace.NORTH;
            case "SOUTH" -> BlockFace.SOUTH;
            case "EAST" -> BlockFace.EAST;
            case "WEST" -> BlockFace.WEST;
            default -> null; // AUTO => try all 4
        };
    }

    /**
     * Tries each cardinal point at exactly dist blocks from the base, at heights -3 to +3, and
     * returns the first safe stand. It does not search between the base and those points.
     */
    private Location findNearbyReturn(Location base, int dist) {
        if (base == null || base.getWorld() == null) return base;
        // A distance of 0 or less returns an unchanged copy, so no search happens.
        if (dist <= 0) return base.clone();

        World w = base.getWorld();
        int bx = base.getBlockX();
        int by = base.getBlockY();
        int bz = base.getBlockZ();

        // direction order
        List<int[]> offsets = new ArrayList<>(4);
        BlockFace preferred = readExitReturnDirection();
        // The preferred direction is tried first, then EAST, WEST, SOUTH, NORTH without it. SOUTH
        // gives S, E, W, N; with no preference the order is E, W, S, N.
        if (preferred != null) {
            offsets.add(offsetFor(preferred, dist));
        }
        // Try other cardinal directions
        for (BlockFace f : new BlockFace[]{BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH}) {
            if (preferred == f) continue;
            offsets.add(offsetFor(f, dist));
        }

        // Example: base (100, 64, 200), dist 10, AUTO: the first candidates are x 110, z 200 at y
        // 61 to 67.
        for (int[] o : offsets) {
            int x = bx + o[0];
            int z = bz + o[1];
            // search a few blocks up and down for a player-safe stand spot
            for (int dy = -3; dy <= 3; dy++) {
                Location cand = new Location(w, x + 0.5, by + dy, z + 0.5, base.getYaw(), base.getPitch());
                if (isSafeStand(cand)) return cand;
            }
        }

        // When no candidate is safe, the caller gets an unchanged copy of the base.
        return base.clone();
    }

    /**
     * Maps a face to x/z offsets: NORTH is negative z and EAST is positive x. Any other face is
     * treated like SOUTH.
     */
    private int[] offsetFor(BlockFace face, int dist) {
        return switch (face) {
            case NORTH -> new int[]{0, -dist};
            case SOUTH -> new int[]{0, dist};
            case EAST -> new int[]{dist, 0};
            case WEST -> new int[]{-dist, 0};
            default -> new int[]{0, dist};
        };
    }

    /**
     * Solid ground below, and feet and head blocks that are one of the three air materials. Water,
     * plants or snow layers therefore count as blocked.
     */
    private boolean isSafeStand(Location loc) {
        World w = loc.getWorld();
        if (w == null) return false;
        Block feet = w.getBlockAt(loc);
        Block head = w.getBlockAt(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        Block ground = w.getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());

        // feet & head must be free; ground must be solid
        return ground.getType().isSolid()
                && (feet.getType() == Material.AIR || feet.getType() == Material.CAVE_AIR || feet.getType() == Material.VOID_AIR)
                && (head.getType() == Material.AIR || head.getType() == Material.CAVE_AIR || head.getType() == Material.VOID_AIR);
    }

    /**
     * Removal order: release forced chunks, unregister the world with the mob service, kick
     * players, unload without saving, delete the folder, then clear the registry and plate store.
     * Returns true at once if the same id is already being removed.
     */
    public boolean removeDungeonWorld(int id, CommandSender actor) {
        synchronized (deleting) {
            if (deleting.contains(id)) return true;
            deleting.add(id);
        }
        try {
            String name = worldName(id);
            World w = Bukkit.getWorld(name);
            if (w != null) {
                try {
                    unpinSpawnArea(w);
                } catch (Throwable ignored) {}
                // Unregister mob binding for this world
                try {
                    if (plugin.getDungeonMobService() != null) plugin.getDungeonMobService().unregisterWorld(name);
                } catch (Throwable ignored) {}
                // Kick anyone left (should be none in exit/delete flow, but keep it safe)
                w.getPlayers().forEach(pl -> pl.kickPlayer("Dungeon wird entfernt."));
                // A failed unload returns false before the folder is touched.
                boolean ok = Bukkit.unloadWorld(w, false);
                if (!ok) {
                    plugin.getLogger().warning("Konnte Welt nicht unloaden: " + name);
                    return false; // abort: avoid corrupting an in-use world
                }
            }

            // The folder is looked up in the server's world container even when the world was not
            // loaded.
            File folder = new File(Bukkit.getWorldContainer(), name);
            if (folder.exists()) {
                boolean deleted = deleteRecursive(folder);
                if (!deleted) {
                    plugin.getLogger().warning("Konnte Weltordner nicht vollständig löschen: " + folder.getAbsolutePath());
                    return false;
                }
            }

            // Registry + entrances cleanup
            registry.removeInstance(id);
            // Registry and plate cleanup are reached only when unload and folder deletion both
            // succeeded; otherwise the instance entry remains.
            plugin.getPlateStore().removeWorld(name);

            plugin.getLogger().info("Dungeon world removed: id=" + id + " name=" + name);
            return true;
        } finally {
            // Releases the id on every path, including the early false returns.
            synchronized (deleting) { deleting.remove(id); }
        }
    }

    /**
     * Depth-first, children before the parent. It stops at the first failed deletion; listFiles
     * returns null for plain files, so those are deleted directly.
     */
    private static boolean deleteRecursive(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                if (!deleteRecursive(c)) return false;
            }
        }
        return f.delete();
    }

    private void pinSpawnArea(World w, Location target) {
        if (w == null || target == null) return;
        // The arithmetic shift floors to the chunk coordinate, e.g. block x -1 gives chunk -1 and
        // block x 17 gives chunk 1.
        int cx = target.getBlockX() >> 4;
        int cz = target.getBlockZ() >> 4;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                // Force-loading keeps the 3x3 chunks resident. The async load with generation is
                // requested separately; if that call throws, a synchronous loadChunk is tried.
                try { w.setChunkForceLoaded(x, z, true); } catch (Throwable ignored) {}
                // Prefer async loading on newer APIs. If unavailable, fall back to sync.
                try { w.getChunkAtAsync(x, z, true); } catch (Throwable ignored) {
                    try { w.loadChunk(x, z, true); } catch (Throwable ignored2) {}
                }
            }
        }
    }

    /**
     * Releases the force-loaded 3x3 chunks around the world's current spawn point, not around any
     * other target that may have been pinned.
     */
    private void unpinSpawnArea(World w) {
        if (w == null) return;
        Location s = w.getSpawnLocation();
        int cx = s.getBlockX() >> 4;
        int cz = s.getBlockZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                try { w.setChunkForceLoaded(cx + dx, cz + dz, false); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Returns true exactly when the block directly under the spawn is neither AIR, CAVE_AIR nor
     * VOID_AIR.
     */
    private boolean looksGenerated(World w) {
        if (w == null) return false;
        Location s = w.getSpawnLocation();
        Block ground = w.getBlockAt(s.getBlockX(), s.getBlockY() - 1, s.getBlockZ());
        if (ground.getType() != Material.AIR && ground.getType() != Material.CAVE_AIR && ground.getType() != Material.VOID_AIR) {
            for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
                Block b = ground.getRelative(f);
                Material m = b.getType();
                if (m != Material.AIR && m != Material.CAVE_AIR && m != Material.VOID_AIR) return true;
            }
            return true;
        }
        return false;
    }
}
