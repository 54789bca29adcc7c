/*
 * Spawns and runs the custom dungeon mobs, but only in worlds whose names start with the
 * configured instance prefix. After a dungeon is generated, onDungeonGenerated resets that world's
 * boss state, has the maker service collect spawn points from the placed modules, and registers
 * them with the scheduler, which calls back into spawnMob. spawnMob tags each entity with its mob
 * and maker ids, applies attributes, equipment and a model, then records it in aliveCustomMobs and
 * cooldowns. A repeating task walks those records to retarget mobs and fire abilities. The death
 * callbacks drop that tracking and can mark a world's boss as defeated.
 */
package de.branotor.progressiondungeonrw.mob;

import de.branotor.progressiondungeonrw.Main;
import de.branotor.progressiondungeonrw.dungeon.PlacedModule;
import de.branotor.progressiondungeonrw.mob.config.MobEquipmentConfigService;
import de.branotor.progressiondungeonrw.mob.config.MobPropertiesConfigService;
import de.branotor.progressiondungeonrw.mob.config.MobSpawnConfigService;
import de.branotor.progressiondungeonrw.mob.config.model.MobDefinition;
import de.branotor.progressiondungeonrw.mob.config.model.MobSpawnConfig;
import de.branotor.progressiondungeonrw.mob.config.model.RenderMode;
import de.branotor.progressiondungeonrw.mob.render.MobRenderService;
import de.branotor.progressiondungeonrw.mob.spawn.DungeonMakerService;
import de.branotor.progressiondungeonrw.mob.spawn.DungeonSpawnScheduler;
import de.branotor.progressiondungeonrw.mob.spawn.MakerSpawnPoint;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Implements the scheduler's executor interface, so makers reach spawnMob and isDungeonWorld
 * through the scheduler built in the constructor.
 */
public final class DungeonMobService implements DungeonSpawnScheduler.MobSpawnExecutor {

    private final Main plugin;
    private final MobKeys keys;

    private final MobSpawnConfigService spawnCfg;
    private final MobEquipmentConfigService equipCfg;
    private final MobPropertiesConfigService propsCfg;

    private final DungeonMakerService makerService;
    private final DungeonSpawnScheduler scheduler;
    private final MobRenderService renderService;

    /**
     * Replaced as a whole by reloadAll. Each method reads it once into a local, so a reload during
     * a call cannot mix two configs.
     */
    private volatile MobSpawnConfig cfg;

    /**
     * Holds the remaining ticks per ability. It is immutable, so abilityTick builds a new value
     * and stores it back instead of changing fields.
     */
    private record Cooldowns(int fangs, int fire, int summon) {
        /**
         * Clamps at zero. For example, fangs at 15 with step 10 gives 5, and the next pass gives
         * 0, not -5, which marks the ability ready.
         */
        Cooldowns tickDown(int step) {
            return new Cooldowns(
                    Math.max(0, fangs - step),
                    Math.max(0, fire - step),
                    Math.max(0, summon - step)
            );
        }
    }

    /**
     * The UUIDs that abilityTick visits. A concurrent set is needed because summonZombies calls
     * spawnMob, which adds to this set while abilityTick is iterating it. The weakly consistent
     * iterator allows that, and the new mob may or may not be visited in the same pass.
     */
    private final Set<UUID> aliveCustomMobs = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the same UUIDs as aliveCustomMobs, and every removal path clears both together.
     */
    private final Map<UUID, Cooldowns> cooldowns = new ConcurrentHashMap<>();

    /**
     * Boss-Runtime-State je Dungeon-Welt.
     */
        private static final class BossRunState {
        /**
         * Set once a boss spawn succeeds. onMobDeathEntity also sets it when the boss dies.
         */
        volatile boolean spawned;
        /**
         * Once true, spawnMob refuses any further spawn from the boss maker in that world.
         */
        volatile boolean defeated;
        volatile UUID bossUuid;
    }

    /**
     * Keyed by world name. onDungeonGenerated puts a fresh entry, and the other methods create one
     * lazily through computeIfAbsent.
     */
    private final Map<String, BossRunState> bossStateByWorld = new ConcurrentHashMap<>();

    /**
     * Used both as the timer period and as the amount each cooldown drops per pass, so configured
     * cooldowns are in ticks rounded up to multiples of 10. A cooldown of 25 goes 25, 15, 5, 0, so
     * the ability fires again three passes (30 ticks) later.
     */
    private static final int ABILITY_STEP = 10; // 0.5s

    public DungeonMobService(Main plugin) {
        this.plugin = plugin;
        this.keys = new MobKeys(plugin);

        this.spawnCfg = new MobSpawnConfigService(plugin);
        this.equipCfg = new MobEquipmentConfigService(plugin);
        this.propsCfg = new MobPropertiesConfigService(plugin);

        this.makerService = new DungeonMakerService(plugin);
        // Passes this service as the executor, so the scheduler's spawns come back into spawnMob.
        this.scheduler = new DungeonSpawnScheduler(plugin, this);
        this.renderService = new MobRenderService(plugin);

        // Needs the three config services built above. It sets cfg before the timer's first run.
        reloadAll();
        // runTaskTimer runs on the server's main thread: first after 10 ticks, then every
        // ABILITY_STEP ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                DungeonMobService.this.abilityTick();
            }
        }.runTaskTimer(plugin, 10L, ABILITY_STEP);
    }

    public MobKeys keys() {
        return keys;
    }

    /**
     * Reloads the three config services first, so the cfg snapshot taken next and the property
     * lookups after it all come from fresh data. The maker cache is cleared after the swap.
     */
    public void reloadAll() {
        spawnCfg.reload();
        equipCfg.reload();
        propsCfg.reload();
        cfg = spawnCfg.get();
        makerService.clearCache();
        plugin.getLogger().info("DungeonMobService: reload fertig.");
    }

    /** Stoppt alle Scheduler und leert den gesamten Mob- und Boss-State. */
    public void clearAllWorlds() {
        // Entities that already exist stay in their worlds. Dropping them from aliveCustomMobs
        // only stops their ability ticking.
        scheduler.clearAll();
        renderService.clearAll();
        aliveCustomMobs.clear();
        cooldowns.clear();
        bossStateByWorld.clear();
    }

    /**
     * Entfernt das Spawner-Tracking und den Boss-State einer Welt.
     */
    public void unregisterWorld(String worldName) {
        // Tracked mobs of this world are not removed here. abilityTick drops each one once the
        // server no longer finds it or its world no longer matches the prefix.
        scheduler.unregisterWorld(worldName);
        if (worldName != null) {
            bossStateByWorld.remove(worldName);
        }
    }

    /** True, wenn der Boss dieser Welt besiegt wurde. */
    public boolean isBossDefeated(World world) {
        if (world == null) return false;
        // With no entry, for example a world that was never generated or was unregistered, the
        // result is false.
        BossRunState st = bossStateByWorld.get(world.getName());
        return st != null && st.defeated;
    }

    /** True for internal dungeon instance worlds (prefix from config). */
    public boolean isDungeonWorldInternal(World world) {
        if (world == null) return false;
        // The prefix is read from the plugin config on every call, including once per mob per
        // ability pass. A config change therefore applies without reloadAll, and the default is
        // used when the key is missing.
        String prefix = plugin.getConfig().getString("instances.world_prefix", "dungeon_instance_");
        return world.getName().startsWith(prefix);
    }

    /**
     * Nach Dungeon-Generate: Boss/Makers in der Welt aufsammeln, Marker ersetzen, scheduler starten.
     */
    public void onDungeonGenerated(World world, List<PlacedModule> placements, int originX, int originY, int originZ) {
        MobSpawnConfig c = this.cfg;
        if (c == null) return;
        if (world == null || placements == null || placements.isEmpty()) return;
        // Any earlier boss state under the same world name is overwritten below, so a reused name
        // starts neither spawned nor defeated.
        if (!isDungeonWorldInternal(world)) return;

        // Boss-Runtime-State initialisieren (noch nicht gespawnt)
        bossStateByWorld.put(world.getName(), new BossRunState());

        // Marker blocks are matched to maker ids and swapped for the configured replacement block,
        // with module positions offset by the given origin.
        List<MakerSpawnPoint> points = makerService.collectMakers(
                world,
                placements,
                originX, originY, originZ,
                c.markerBlocksToMakerId(),
                c.markerReplaceWith()
        );

        // Registration happens after the boss state exists, so a boss spawn from the scheduler
        // finds the fresh entry.
        scheduler.registerMakers(world, points, c);
    }

    // --- Public API for maker triggers ---

    @Override
    public UUID spawnMob(String mobId, Location location, String makerId) {
        // Returns the new entity's UUID, or null on any rejection or failure. Callers get no
        // reason for the null.
        MobSpawnConfig c = this.cfg;
        if (c == null || mobId == null || location == null) return null;
        if (!isDungeonWorldInternal(location.getWorld())) return null;

        // Boss nach seiner Niederlage nicht erneut spawnen.
        if (makerId != null && "boss".equalsIgnoreCase(makerId)) {
            // The maker id is compared case-insensitively. computeIfAbsent lets a boss spawn
            // proceed even in a world that onDungeonGenerated never set up.
            BossRunState st = bossStateByWorld.computeIfAbsent(location.getWorld().getName(), k -> new BossRunState());
            if (st.defeated) return null;
        }

        // An unknown mob id returns null before anything is spawned.
        MobDefinition def = c.mobs().get(mobId);
        if (def == null) return null;

        // Optional: enforce allowedMakers (if configured)
        if (makerId != null && def.allowedMakers() != null && !def.allowedMakers().isEmpty()) {
            // Only enforced when a maker id is given and the list is non-empty. A null makerId, as
            // used for a boss's summons, skips the check.
            if (!def.allowedMakers().contains(makerId)) {
                return null;
            }
        }

        EntityType type;
        try {
            // Entity names match case-insensitively, so "zombie" resolves to ZOMBIE. Locale.ROOT
            // keeps the upper-casing independent of the server locale. An unknown name lands in
            // the catch and returns null.
            type = EntityType.valueOf(def.entity().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }

        Entity spawned;
        try {
            spawned = location.getWorld().spawnEntity(location, type);
        } catch (Throwable t) {
            plugin.getLogger().warning("Mob spawn failed for " + mobId + ": " + t.getMessage());
            return null;
        }

        // A non-living entity is removed at once, so no untagged, untracked entity is left behind.
        if (!(spawned instanceof LivingEntity le)) {
            spawned.remove();
            return null;
        }

        forceAdult(le);

        // Basic mob config
        try {
            le.setCanPickupItems(false);
        } catch (Throwable ignored) {
        }

        // These tags are what isCustomMob, getMobId, onMobDeathEntity and summonZombies read back
        // later.
        PersistentDataContainer pdc = le.getPersistentDataContainer();
        pdc.set(keys.mobId(), PersistentDataType.STRING, mobId);
        if (makerId != null) {
            pdc.set(keys.makerId(), PersistentDataType.STRING, makerId);
        }

        try {
            // Stops the server from despawning the mob when no player is nearby.
            le.setRemoveWhenFarAway(false);
        } catch (Throwable ignored) {
        }

        // Order matters: attributes, then equipment, then the model, then postSpawnAdjust. This
        // lets the skeleton check see the weapon the equipment config gave.
        applyProperties(le, mobId);
        equipCfg.applyEquipment(le, mobId);
        // Modell nach render_mode: ITEM_DISPLAY folgt dem Mob, sonst (HELMET) als Helm
        try {
            // A failed render is logged only, and the mob is still registered and returned.
            ItemStack model = renderService.createModelItem(c.modelItem(), def.modelCmd());
            if (def.renderMode() == RenderMode.ITEM_DISPLAY) renderService.applyFollowerDisplay(le, model, 1.0, 0.0);
            else renderService.applyHelmetRender(le, model);
        } catch (Throwable t) {
            plugin.getLogger().warning("Mob render failed for " + mobId + ": " + t.getMessage());
        }

        postSpawnAdjust(le, mobId);

        // Registration here is what makes abilityTick pick the mob up. Zero cooldowns mean every
        // ability is ready on its first pass.
        aliveCustomMobs.add(le.getUniqueId());
        cooldowns.putIfAbsent(le.getUniqueId(), new Cooldowns(0, 0, 0));

        // Boss-State markieren
        if (makerId != null && "boss".equalsIgnoreCase(makerId)) {
            // Records which entity is this world's boss. The entry is looked up by the entity's
            // own world.
            BossRunState st = bossStateByWorld.computeIfAbsent(le.getWorld().getName(), k -> new BossRunState());
            st.spawned = true;
            st.bossUuid = le.getUniqueId();
        }

        return le.getUniqueId();
    }

    @Override
    public boolean isDungeonWorld(World world) {
        return isDungeonWorldInternal(world);
    }

    /**
     * Only living entities count. Fireballs and fangs carry the same mob id key but return false.
     */
    public boolean isCustomMob(Entity e) {
        if (e == null) return false;
        if (e instanceof LivingEntity le) {
            return le.getPersistentDataContainer().has(keys.mobId(), PersistentDataType.STRING);
        }
        return false;
    }

    /**
     * Returns null for non-living entities and for entities without the mob id tag.
     */
    public String getMobId(Entity e) {
        if (e instanceof LivingEntity le) {
            return le.getPersistentDataContainer().get(keys.mobId(), PersistentDataType.STRING);
        }
        return null;
    }

    public MobPropertiesConfigService.MobProperties getMobProps(String mobId) {
        return propsCfg.get(mobId);
    }

    /**
     * Clears tracking only. Boss state is untouched, so use onMobDeathEntity when the boss flag
     * matters.
     */
    public void onMobDeath(UUID uuid) {
        if (uuid == null) return;
        aliveCustomMobs.remove(uuid);
        cooldowns.remove(uuid);
    }

    /**
     * Like {@link #onMobDeath(UUID)}, but additionally marks the world's boss as defeated
     * when the dying entity was spawned by the boss maker.
     */
        public void onMobDeathEntity(LivingEntity entity) {
        if (entity == null) return;
        try {
            if (entity.getWorld() != null && isDungeonWorldInternal(entity.getWorld())) {
                PersistentDataContainer pdc = entity.getPersistentDataContainer();
                String makerId = pdc.get(keys.makerId(), PersistentDataType.STRING);
                // A boss's summons carry no maker id, as summonZombies shows, so their deaths
                // never mark the boss defeated.
                if (makerId != null && makerId.equalsIgnoreCase("boss")) {
                    BossRunState st = bossStateByWorld.computeIfAbsent(entity.getWorld().getName(), k -> new BossRunState());
                    st.spawned = true;
                    st.defeated = true;
                    st.bossUuid = null;
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs outside the try, so tracking is cleared even when the boss check throws.
        onMobDeath(entity.getUniqueId());
    }

// --- Helpers ---

    private void applyProperties(LivingEntity le, String mobId) {
        // If the MAX_HEALTH attribute is applied, health is set to the new maximum. For example,
        // maxHealth 40 gives setHealth(min(40, 40)). If the entity lacks that attribute,
        // getMaxHealth keeps its old value and caps the result, for example at 20.
        MobPropertiesConfigService.MobProperties p = propsCfg.get(mobId);

        // Base values
        setAttr(le, Attribute.MAX_HEALTH, p.maxHealth());
        try {
            le.setHealth(Math.min(p.maxHealth(), le.getMaxHealth()));
        } catch (Throwable ignored) {
        }
        setAttr(le, Attribute.ATTACK_DAMAGE, p.attackDamage());
        setAttr(le, Attribute.MOVEMENT_SPEED, p.movementSpeed());
        setAttr(le, Attribute.FOLLOW_RANGE, p.followRange());
        setAttr(le, Attribute.KNOCKBACK_RESISTANCE, p.knockbackResistance());
    }

    /**
     * Skips attributes the entity type does not have (a null instance) and swallows any other
     * failure, so one bad value does not stop the rest.
     */
    private static void setAttr(LivingEntity e, Attribute attr, double v) {
        try {
            AttributeInstance ai = e.getAttribute(attr);
            if (ai != null) ai.setBaseValue(v);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With disableExplosion, a creeper gets radius 0 and a one-tick fuse, and abilityTick also
     * clears ignition on every pass.
     */
    private void postSpawnAdjust(LivingEntity le, String mobId) {
        MobPropertiesConfigService.MobProperties p = propsCfg.get(mobId);
        // Creeper: disable explosion
        if (le instanceof Creeper cr) {
            if (p.disableExplosion()) {
                try {
                    cr.setExplosionRadius(0);
                } catch (Throwable ignored) {
                }
                try {
                    cr.setMaxFuseTicks(1);
                } catch (Throwable ignored) {
                }
            }
        }
        if (le instanceof Skeleton sk && p.forceMelee()) {
            // remove bow if present
            try {
                if (sk.getEquipment() != null) {
                    ItemStack hand = sk.getEquipment().getItemInMainHand();
                    // Matches any main-hand material whose name contains "BOW", such as BOW or
                    // CROSSBOW, and replaces it with an iron sword.
                    if (hand.getType().toString().contains("BOW")) {
                        sk.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Each pass drops stale entries, keeps mobs adult, retargets them, then fires any ready
     * ability. Cooldowns are ticked down once before the checks.
     */
    private void abilityTick() {
        MobSpawnConfig c = cfg;
        if (c == null) return;

        Iterator<UUID> it = aliveCustomMobs.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = plugin.getServer().getEntity(id);
            // A mob the server cannot find, one that is dead, or one outside a dungeon world is
            // dropped from both maps and is never revisited.
            if (!(e instanceof LivingEntity le) || e.isDead() || le.getWorld() == null || !isDungeonWorldInternal(le.getWorld())) {
                it.remove();
                cooldowns.remove(id);
                continue;
            }

            String mobId = getMobId(le);
            if (mobId == null) {
                it.remove();
                cooldowns.remove(id);
                continue;
            }

            // keep everything adult
            forceAdult(le);

            MobPropertiesConfigService.MobProperties p = propsCfg.get(mobId);
            // A missing entry counts as all zeros, so that mob's abilities are ready.
            Cooldowns cd = cooldowns.getOrDefault(id, new Cooldowns(0, 0, 0)).tickDown(ABILITY_STEP);

            // Compares squared distances. A radius of 16 allows up to 256, so a player 10 blocks
            // away (100) qualifies. When two players are at exactly the same distance, the first
            // one found wins.
            Player target = findNearestPlayer(le.getLocation(), p.aggressiveRadius());
            if (target != null) {
                // ensure target
                if (p.targetPlayers() && le instanceof Mob mob) {
                    try {
                        mob.setTarget(target);
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Optional override via config: force targeting players
            if (target != null && p.forceTargetPlayers() && le instanceof Mob mob) {
                try {
                    mob.setTarget(target);
                } catch (Throwable ignored) {
                }
            }

            // Cancel creeper ignition when explosions are disabled
            if (le instanceof Creeper cr && p.disableExplosion()) {
                // Repeated every pass, because the mob can become ignited again between passes.
                try {
                    cr.setIgnited(false);
                } catch (Throwable ignored) {
                }
            }

            // Fire Charge
            if (target != null && p.fireCharge() != null && p.fireCharge().enabled() && cd.fire() <= 0) {
                // The three abilities are checked independently, so one pass can fire all of them.
                // Each one that fires resets only its own cooldown to the configured ticks.
                shootFireCharge(le, mobId, p.fireCharge(), target);
                cd = new Cooldowns(cd.fangs(), p.fireCharge().cooldownTicks(), cd.summon());
            }

            // Fangs
            if (target != null && p.fangs() != null && p.fangs().enabled() && cd.fangs() <= 0) {
                castFangs(le, mobId, p.fangs(), target);
                cd = new Cooldowns(p.fangs().cooldownTicks(), cd.fire(), cd.summon());
            }

            // Summon
            if (target != null && p.summonZombies() != null && p.summonZombies().enabled() && cd.summon() <= 0) {
                summonZombies(le, p.summonZombies());
                cd = new Cooldowns(cd.fangs(), cd.fire(), p.summonZombies().cooldownTicks());
            }

            // Stored even when nothing fired, so the tick-down carries over to the next pass.
            cooldowns.put(id, cd);
        }
    }

    private Player findNearestPlayer(Location from, double radius) {
        if (from == null || from.getWorld() == null) return null;
        double r2 = radius * radius;
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : from.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(from);
            if (d <= r2 && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    private void shootFireCharge(LivingEntity caster, String mobId, MobPropertiesConfigService.FireChargeSpec spec, Player target) {
        if (caster == null || target == null) return;
        Location eye = caster.getEyeLocation();
        // Aims from the caster's eye to the target's eye. If the two eyes coincide, normalize
        // yields non-finite values, and the check below aborts.
        Vector dir = target.getEyeLocation().toVector().subtract(eye.toVector()).normalize();

        if (!isFinite(dir)) return;

        SmallFireball fb;
        try {
            // Spawned half a block out along the aim line from the caster's eye.
            fb = caster.getWorld().spawn(
                    eye.clone().add(dir.clone().multiply(0.5)),
                    SmallFireball.class
            );
        } catch (Throwable t) {
            return;
        }

        try {
            fb.setShooter(caster);
        } catch (Throwable ignored) {
        }

        try {
            // The speed scales the unit direction, so a speed of 1.5 means 1.5 blocks per tick.
            fb.setVelocity(dir.multiply(spec.speed()));
        } catch (Throwable ignored) {
        }

        try {
            fb.setIsIncendiary(spec.blockDamage());
        } catch (Throwable ignored) {
        }

        try {
            // No explosion yield without block damage
            fb.setYield(spec.blockDamage() ? 1.0f : 0.0f);
        } catch (Throwable ignored) {
        }

        // Damage, knockback, block damage as 1 or 0, and the caster's mob id all travel on the
        // fireball itself.
        PersistentDataContainer pdc = fb.getPersistentDataContainer();
        pdc.set(keys.projectileType(), PersistentDataType.STRING, "fire_charge");
        pdc.set(keys.mobId(), PersistentDataType.STRING, mobId);
        pdc.set(keys.projectileDamage(), PersistentDataType.DOUBLE, spec.damage());
        pdc.set(keys.projectileKnockback(), PersistentDataType.DOUBLE, spec.knockback());
        pdc.set(keys.projectileBlockDamage(), PersistentDataType.BYTE, (byte) (spec.blockDamage() ? 1 : 0));
    }

    private void castFangs(LivingEntity caster, String mobId, MobPropertiesConfigService.FangsSpec spec, Player target) {
        if (caster == null || target == null) return;
        Location from = caster.getLocation();
        Location to = target.getLocation();

        // Uses the horizontal direction only. Below 0.0001 squared length, meaning the target is
        // within 0.01 blocks horizontally, no fangs are cast.
        Vector dir = to.toVector().subtract(from.toVector());
        dir.setY(0);
        if (dir.lengthSquared() < 0.0001) return;
        dir.normalize();

        // Fangs are evenly spaced out to the range. With range 8 and count 4, they land at 2, 4, 6
        // and 8 blocks. A count of zero or less becomes 1.
        int count = Math.max(1, spec.count());
        double step = spec.range() / count;

        Random rnd = ThreadLocalRandom.current();

        for (int i = 1; i <= count; i++) {
            double dist = step * i;
            // Offsets each fang sideways along the perpendicular (-z, 0, x) by a random amount in
            // [-spread/2, spread/2).
            Vector lateral = new Vector(-dir.getZ(), 0, dir.getX()).multiply((rnd.nextDouble() - 0.5) * spec.spread());
            Location at = from.clone().add(dir.clone().multiply(dist)).add(lateral);
            // Uses the target's height as the fallback when no floor is found.
            at.setY(findGroundY(at, target.getLocation().getY()));

            EvokerFangs f;
            try {
                f = caster.getWorld().spawn(at, EvokerFangs.class);
            } catch (Throwable t) {
                // A fang that fails to spawn is skipped. The rest of the line is still cast.
                continue;
            }
            f.getPersistentDataContainer().set(keys.mobId(), PersistentDataType.STRING, mobId);
            f.getPersistentDataContainer().set(keys.projectileType(), PersistentDataType.STRING, "fangs");
            f.getPersistentDataContainer().set(keys.fangsDamage(), PersistentDataType.DOUBLE, spec.damage());

            // Set the caster as owner via reflection; ownership is optional.
            try {
                // Reflection keeps this working whether or not the runtime exposes setOwner. On
                // failure the fang simply has no owner.
                Method m = f.getClass().getMethod("setOwner", LivingEntity.class);
                m.invoke(f, caster);
            } catch (Throwable ignored) {
            }
        }
    }

    private double findGroundY(Location loc, double fallbackY) {
        try {
            World w = loc.getWorld();
            if (w == null) return fallbackY;
            int x = loc.getBlockX();
            int z = loc.getBlockZ();
            // Starts two blocks above the given block height, clamped to [minHeight+1,
            // maxHeight-1], and scans downward.
            int start = Math.min(w.getMaxHeight() - 1, Math.max(w.getMinHeight() + 1, loc.getBlockY() + 2));
            for (int y = start; y >= w.getMinHeight(); y--) {
                Material below = w.getBlockAt(x, y - 1, z).getType();
                Material at = w.getBlockAt(x, y, z).getType();
                // Returns the highest non-solid block standing on a solid one. At y 64, with air
                // at 64 to 66 and a solid block at 63, the scan from 66 returns 64.
                if (!at.isSolid() && below.isSolid()) {
                    return y;
                }
            }
        } catch (Throwable ignored) {
        }
        return fallbackY;
    }

    private void summonZombies(LivingEntity caster, MobPropertiesConfigService.SummonZombiesSpec spec) {
        if (caster == null || spec == null) return;
        // Summons pass the caster's maker id, so spawnMob applies its allowedMakers check to them
        // as it does to the caster. A boss's summons get no maker id (and so skip that check):
        // they are no boss themselves.
        String makerId = caster.getPersistentDataContainer().get(keys.makerId(), PersistentDataType.STRING);
        if ("boss".equalsIgnoreCase(makerId)) makerId = null;
        // A count of zero or less spawns nothing. Each summon goes through spawnMob, so it is
        // tagged, tracked and can use abilities itself.
        for (int i = 0; i < spec.count(); i++) {
            Location l = randomAround(caster.getLocation(), spec.radius());
            spawnMob(spec.mobId(), l, makerId);
        }
    }

    private static Location randomAround(Location center, double radius) {
        Random rnd = ThreadLocalRandom.current();
        double angle = rnd.nextDouble() * Math.PI * 2.0;
        // The distance is uniform in [0, radius), so points cluster toward the center. A negative
        // radius becomes 0, and the height stays at the caster's level.
        double dist = rnd.nextDouble() * Math.max(0.0, radius);
        double dx = Math.cos(angle) * dist;
        double dz = Math.sin(angle) * dist;
        return center.clone().add(dx, 0, dz);
    }

    private static boolean isFinite(Vector v) {
        return v != null
                && Double.isFinite(v.getX())
                && Double.isFinite(v.getY())
                && Double.isFinite(v.getZ());
    }

    /**
     * Called at spawn and on every ability pass. It clears both the Ageable baby state and the
     * Zombie baby flag, each in its own try.
     */
    private static void forceAdult(LivingEntity le) {
        try {
            if (le instanceof Ageable a && !a.isAdult()) {
                a.setAdult();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (le instanceof Zombie z && z.isBaby()) {
                z.setBaby(false);
            }
        } catch (Throwable ignored) {
        }
    }
}
