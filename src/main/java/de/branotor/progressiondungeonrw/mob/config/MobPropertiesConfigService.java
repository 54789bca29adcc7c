/*
 * Reads mob behavior settings from mobeigenschaften.yml into immutable records. These cover base
 * attributes, ability toggles, timed abilities with their visuals, and a weighted coin drop.
 * reload first builds the defaults section from hard-coded fallbacks, then builds every entry
 * under mobs with those defaults as fallbacks. A key missing for a mob therefore inherits the
 * defaults value, and a key missing there too gets the hard-coded one. get hands out the per-mob
 * record or the defaults. Each read helper reads a key with the fallback record's value, then
 * clamps counts and tick values into fixed ranges.
 */
package de.branotor.progressiondungeonrw.mob.config;

import de.branotor.progressiondungeonrw.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MobPropertiesConfigService { 

    private final Main plugin; 
    private final File file; 
 
    /**
     * Holds the display item settings for an ability. Lifetime is clamped to 1..1200 ticks, and an
     * unknown item becomes PAPER.
     */
    public record VisualSpec( 
            boolean enabled, 
            Material item, 
            int cmd, 
         int lifetimeTicks, 
         double scale 
     ) {} 

    /**
     * readFangs clamps cooldown to 1..72000 ticks and count to 1..128. Spread, range and damage
     * are taken as written.
     */
    public record FangsSpec( 
            boolean enabled, 
            int cooldownTicks, 
         int count, 
         double spread, 
         double range, 
         double damage, 
         VisualSpec visual 
     ) {} 

    public record FireChargeSpec( 
            boolean enabled, 
            int cooldownTicks, 
         double damage, 
         double speed, 
         double knockback, 
         boolean blockDamage, 
         VisualSpec visual 
     ) {} 

    /**
     * count is clamped to 1..64 and cooldown to 1..72000. mobId is a string that is not checked
     * here.
     */
    public record SummonZombiesSpec( 
            boolean enabled, 
            int count, 
         int cooldownTicks, 
         String mobId, 
         double radius 
     ) {} 

    /**
     * Entries with a value or weight at or below 0 are never picked.
     */
    public record CoinDropEntry(int value, int weight) {} 

    public record CoinDropSpec( 
            boolean enabled, 
            int minAmount, 
         int maxAmount, 
         List<CoinDropEntry> pool 
     ) { 
        /**
         * A null pool becomes empty. List.copyOf stores an unmodifiable copy and throws
         * NullPointerException on a null element, so later changes to the caller's list do not
         * reach the spec.
         */
        public CoinDropSpec { 
            if (pool == null) pool = List.of(); 
            pool = List.copyOf(pool); 
         } 
  
         /**
          * Makes a weighted pick and returns -1 when the drop is disabled or no entry has a
          * positive value and weight. For pool [(1,3),(5,1)] the total is 4: an r of 0, 1 or 2
          * falls under acc 3 and gives 1, while an r of 3 reaches acc 4 and gives 5.
          */
         public int pickValue(Random rnd) { 
             if (!enabled) return -1; 
             if (pool.isEmpty()) return -1; 
 
            int total = 0; 
            for (var e : pool) { 
                 if (e == null) continue; 
                 if (e.weight() <= 0) continue; 
                 if (e.value() <= 0) continue; 
                  total += e.weight(); 
              } 
              if (total <= 0) return -1; 
 
             // The second pass must skip exactly the same entries as the sum above, or the
             // accumulated weights would not line up with r.
             int r = rnd.nextInt(total); 
             int acc = 0; 
             for (var e : pool) { 
                 if (e == null) continue; 
                 if (e.weight() <= 0) continue; 
                 if (e.value() <= 0) continue; 
                  acc += e.weight(); 
                  if (r < acc) return e.value(); 
              } 
            // fallback (sollte nie passieren) 
            for (var e : pool) { 
                if (e != null && e.weight() > 0 && e.value() > 0) return e.value(); 
            } 
            return -1; 
        } 
 
        /**
         * Returns 0 when disabled or when both bounds are at or below 0. For min 2 and max 5,
         * nextInt(4) yields 0..3, giving 2..5 inclusive; a max below min is raised to min.
         */
        public int rollAmount(Random rnd) { 
            if (!enabled) return 0; 
            if (minAmount <= 0 && maxAmount <= 0) return 0; 
 
            int min = Math.max(0, minAmount); 
              int max = Math.max(min, maxAmount); 
              if (max == min) return min; 
              return rnd.nextInt((max - min) + 1) + min; 
         } 
     } 

    /**
     * Holds one mob's full settings. The defaults record has the same shape and is used whole for
     * unknown ids.
     */
    public record MobProperties( 
            boolean targetPlayers, 
            double aggressiveRadius, 
         double followRange, 
         double movementSpeed, 
         double attackDamage, 
         double maxHealth, 
         double knockbackResistance, 
         boolean forceTargetPlayers, 
         boolean disableVex, 
         boolean wololo, 
         boolean disableExplosion, 
         boolean teleportEnabled, 
         boolean forceMelee, 
         FangsSpec fangs, 
         FireChargeSpec fireCharge, 
         SummonZombiesSpec summonZombies, 
         CoinDropSpec coinDrop 
     ) {} 

    /**
     * Maps each id under mobs to its record; the map is rebuilt on each reload.
     */
    private final Map<String, MobProperties> byMob = new HashMap<>(); 
 
    /**
     * Stays null until reload has run once, so get returns null before then.
     */
    private MobProperties defaults; 
 
    public MobPropertiesConfigService(Main plugin) { 
        this.plugin = plugin; 
         this.file = new File(plugin.getDataFolder(), "mobeigenschaften.yml"); 
     } 
  
     public void reload() { 
         if (!file.exists()) { 
            try { plugin.saveResource("mobeigenschaften.yml", false); } catch (Throwable ignored) {} 
         } 
  
         byMob.clear(); 
 
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file); 
 
        // defaults 
        this.defaults = readMobProps(yml, "defaults", null); 
 
        // mobs overrides 
        ConfigurationSection mobsSec = yml.getConfigurationSection("mobs"); 
        if (mobsSec != null) { 
            for (String mobId : mobsSec.getKeys(false)) { 
                // Every listed mob gets a complete record merged over the defaults, even if its
                // section is empty.
                MobProperties p = readMobProps(yml, "mobs." + mobId, this.defaults); 
                byMob.put(mobId, p); 
             } 
         } 
  
         plugin.getLogger().info("mobeigenschaften.yml geladen."); 
    } 
 
    /**
     * A null id, or one not listed under mobs, gets the defaults record.
     */
    public MobProperties get(String mobId) { 
        if (mobId == null) { 
            return defaults; 
         } 
        return byMob.getOrDefault(mobId, defaults); 
     } 

    /**
     * def is null only for the defaults section. Booleans built as def == null || x default to
     * true without a fallback record (target_players, wololo, teleport), while those built as def
     * != null && x default to false.
     */
    private MobProperties readMobProps(YamlConfiguration yml, String base, MobProperties def) { 
         boolean targetPlayers = yml.getBoolean(base + ".target_players", def == null || def.targetPlayers()); 
         double aggressiveRadius = yml.getDouble(base + ".aggressive_radius", def == null ? 24.0 : def.aggressiveRadius()); 
         double followRange = yml.getDouble(base + ".follow_range", def == null ? 32.0 : def.followRange()); 
         double movementSpeed = yml.getDouble(base + ".movement_speed", def == null ? 0.25 : def.movementSpeed()); 
         double attackDamage = yml.getDouble(base + ".attack_damage", def == null ? 3.0 : def.attackDamage()); 
         double maxHealth = yml.getDouble(base + ".max_health", def == null ? 20.0 : def.maxHealth()); 
         double knockbackRes = yml.getDouble(base + ".knockback_resistance", def == null ? 0.0 : def.knockbackResistance()); 
 
        boolean forceTargetPlayers = yml.getBoolean(base + ".abilities.force_target_players", def != null && def.forceTargetPlayers()); 
        boolean disableVex = yml.getBoolean(base + ".abilities.disable_vex", def != null && def.disableVex()); 
        boolean wololo = yml.getBoolean(base + ".abilities.wololo.enabled", def == null || def.wololo()); 
         boolean disableExplosion = yml.getBoolean(base + ".abilities.disable_explosion", def != null && def.disableExplosion()); 
         boolean teleportEnabled = yml.getBoolean(base + ".abilities.teleport.enabled", def == null || def.teleportEnabled()); 
         boolean forceMelee = yml.getBoolean(base + ".abilities.force_melee", def != null && def.forceMelee());

         // Each nested spec receives the matching part of def, so inheritance also works key by
         // key inside abilities and coin_drop.
         FangsSpec fangs = readFangs(yml, base + ".abilities.fangs_attack", def == null ? null : def.fangs()); 
         FireChargeSpec fire = readFireCharge(yml, base + ".abilities.fire_charge", def == null ? null : def.fireCharge()); 
         SummonZombiesSpec summon = readSummonZombies(yml, base + ".abilities.summon_zombies", def == null ? null : def.summonZombies()); 
        CoinDropSpec coinDrop = readCoinDrop(yml, base + ".coin_drop", def == null ? null : def.coinDrop()); 
 
        return new MobProperties( 
                 targetPlayers, 
                 aggressiveRadius, 
                 followRange, 
                  movementSpeed, 
                  attackDamage, 
                  maxHealth, 
                 knockbackRes, 
                  forceTargetPlayers, 
                  disableVex, 
                  wololo, 
                  disableExplosion, 
                teleportEnabled, 
                forceMelee, 
                  fangs, 
                  fire, 
                  summon, 
                  coinDrop 
         ); 
     } 
 
     /**
      * enabled defaults to true. Amounts default to 2 and 5 and are clamped to 0..64, with max
      * raised to min, so min 10 and max 3 give 10 and 10.
      */
     private static CoinDropSpec readCoinDrop(YamlConfiguration yml, String base, CoinDropSpec def) { 
        boolean enabled = yml.getBoolean(base + ".enabled", def == null || def.enabled()); 
 
        // amount 
        int min = yml.getInt(base + ".amount.min", def == null ? 2 : def.minAmount()); 
         int max = yml.getInt(base + ".amount.max", def == null ? 5 : def.maxAmount()); 
         min = clamp(min, 0, 64); 
         max = clamp(max, 0, 64); 
         if (max < min) max = min; 
  
         // pool 
         List<CoinDropEntry> pool = readCoinPool(yml, base + ".pool"); 
         // A mob's own non-empty pool replaces the inherited pool whole; its entries are never
         // merged with the defaults' entries.
         if (pool.isEmpty()) { 
             if (def != null && !def.pool().isEmpty()) { 
                 pool = def.pool(); 
            } else { 
                // hard fallback 
                pool = List.of( 
                        new CoinDropEntry(1, 1), 
                        new CoinDropEntry(2, 1), 
                        new CoinDropEntry(5, 1) 
                 ); 
             } 
         } 
 
         // wenn pool komplett ungueltig, dann disable 
        boolean anyValid = false; 
        // Even with a pool present, the drop is switched off when every entry has a value or
        // weight at or below 0. The spec then reports disabled instead of carrying a pool that can
        // never be picked from.
        for (var e : pool) { 
            if (e == null) continue; 
             if (e.value() <= 0) continue; 
             if (e.weight() <= 0) continue; 
             anyValid = true; 
             break; 
         } 
         if (!anyValid) { 
             enabled = false; 
         } 
  
         return new CoinDropSpec(enabled, min, max, pool); 
     } 
  
     private static List<CoinDropEntry> readCoinPool(YamlConfiguration yml, String path) { 
         // Each list entry is either a map with value and weight keys or a string; entries of
         // other types are skipped.
         List<?> raw = yml.getList(path); 
        if (raw == null || raw.isEmpty()) { 
            return List.of(); 
         } 
 
         List<CoinDropEntry> out = new ArrayList<>(); 
         for (Object o : raw) { 
             if (o == null) continue; 
 
            if (o instanceof Map<?, ?> map) { 
                Object vObj = map.get("value"); 
                Object wObj = map.get("weight"); 
                 // A missing or unparsable value becomes -1 and drops the entry, while a missing
                 // weight counts as 1.
                 int v = toInt(vObj, -1); 
                 int w = toInt(wObj, 1); 
                 if (v <= 0) continue; 
                 if (w <= 0) w = 0; // 0 => wird als ungueltig gefiltert 
                  out.add(new CoinDropEntry(v, w)); 
                  continue; 
              } 
 
             // auch "value:weight" oder nur "value" als String akzeptieren 
             if (o instanceof String s) { 
                 String t = s.trim(); 
                 if (t.isEmpty()) continue; 
                 int v; 
                  int w = 1; 
                  // "5:3" gives value 5 and weight 3, and "5" gives weight 1. "5:x" also keeps
                  // weight 1, because the weight fails to parse.
                  if (t.contains(":")) { 
                       String[] parts = t.split(":", 2); 
                       v = toInt(parts[0].trim(), -1); 
                       w = toInt(parts[1].trim(), 1); 
                  } else { 
                       v = toInt(t, -1); 
                  } 
                  if (v <= 0) continue; 
                  if (w <= 0) w = 0; 
                  out.add(new CoinDropEntry(v, w)); 
              } 
          } 
  
         return out; 
     } 
  
     /**
      * Numbers truncate, so 2.7 gives 2. Strings must be whole integers, and any other type
      * returns def.
      */
     private static int toInt(Object o, int def) { 
         if (o == null) return def; 
        if (o instanceof Number n) return n.intValue(); 
        if (o instanceof String s) { 
             try { 
                 return Integer.parseInt(s.trim()); 
             } catch (Exception ignored) { 
                 return def; 
             } 
         } 
         return def; 
     } 
  
     private static FangsSpec readFangs(YamlConfiguration yml, String base, FangsSpec def) { 
         boolean enabled = yml.getBoolean(base + ".enabled", def != null && def.enabled()); 
         // Fangs stay off unless enabled. Without a fallback record the defaults are 160 cooldown
         // ticks, 8 fangs, spread 1.2, range 12 and damage 6.
         int cooldown = clamp(yml.getInt(base + ".cooldown_ticks", def == null ? 160 : def.cooldownTicks()), 1, 72000); 
         int count = clamp(yml.getInt(base + ".count", def == null ? 8 : def.count()), 1, 128); 
         double spread = yml.getDouble(base + ".spread", def == null ? 1.2 : def.spread()); 
         double range = yml.getDouble(base + ".range", def == null ? 12.0 : def.range()); 
         double dmg = yml.getDouble(base + ".damage", def == null ? 6.0 : def.damage()); 
         VisualSpec visual = readVisual(yml, base + ".visual", def == null ? null : def.visual()); 
         return new FangsSpec(enabled, cooldown, count, spread, range, dmg, visual); 
     } 
  
     private static FireChargeSpec readFireCharge(YamlConfiguration yml, String base, FireChargeSpec def) { 
         boolean enabled = yml.getBoolean(base + ".enabled", def != null && def.enabled()); 
         // Without a fallback record the defaults are 60 cooldown ticks, damage 6, speed 1.2,
         // knockback 0.2 and no block damage.
         int cooldown = clamp(yml.getInt(base + ".cooldown_ticks", def == null ? 60 : def.cooldownTicks()), 1, 72000); 
         double dmg = yml.getDouble(base + ".damage", def == null ? 6.0 : def.damage()); 
         double speed = yml.getDouble(base + ".speed", def == null ? 1.2 : def.speed()); 
         double kb = yml.getDouble(base + ".knockback", def == null ? 0.2 : def.knockback()); 
         boolean blockDamage = yml.getBoolean(base + ".block_damage", def != null && def.blockDamage()); 
         VisualSpec visual = readVisual(yml, base + ".visual", def == null ? null : def.visual()); 
         return new FireChargeSpec(enabled, cooldown, dmg, speed, kb, blockDamage, visual); 
     } 
  
     private static SummonZombiesSpec readSummonZombies(YamlConfiguration yml, String base, SummonZombiesSpec def) { 
         boolean enabled = yml.getBoolean(base + ".enabled", def != null && def.enabled()); 
         int count = clamp(yml.getInt(base + ".count", def == null ? 3 : def.count()), 1, 64); 
         int cooldown = clamp(yml.getInt(base + ".cooldown_ticks", def == null ? 240 : def.cooldownTicks()), 1, 72000); 

        // The id is kept as read, and it defaults to zombie_cmd when no fallback record exists.
        String mobId = yml.getString(base + ".mob_id", def == null ? "zombie_cmd" : def.mobId()); 
         double radius = yml.getDouble(base + ".radius", def == null ? 4.0 : def.radius()); 

        return new SummonZombiesSpec(enabled, count, cooldown, mobId, radius); 
     } 
 
     private static VisualSpec readVisual(YamlConfiguration yml, String base, VisualSpec def) { 
         boolean enabled = yml.getBoolean(base + ".enabled", def != null && def.enabled()); 
         // The fallback record's material goes back through its enum name, so an inherited item
         // passes through mat unchanged.
         String itemStr = yml.getString(base + ".item", def == null ? "PAPER" : def.item().name()); 
          // An unknown name falls back to PAPER rather than failing the spec.
          Material item = mat(itemStr, Material.PAPER); 
          int cmd = yml.getInt(base + ".cmd", def == null ? 0 : def.cmd()); 
          int life = clamp(yml.getInt(base + ".lifetime_ticks", def == null ? 20 : def.lifetimeTicks()), 1, 1200); 
         double scale = yml.getDouble(base + ".scale", def == null ? 1.0 : def.scale()); 
         return new VisualSpec(enabled, item, cmd, life, scale); 
     } 
 
     /**
      * Case and a minecraft: prefix are ignored, so "minecraft:stick" finds STICK. Null, blank or
      * unknown names give def.
      */
     private static Material mat(String s, Material def) { 
        if (s == null) return def; 
         String t = s.trim(); 
         if (t.isEmpty()) return def; 
          t = t.toUpperCase(Locale.ROOT); 
         if (t.startsWith("MINECRAFT:")) { 
             t = t.substring("MINECRAFT:".length()); 
        } 
        Material m = Material.matchMaterial(t); 
        return m == null ? def : m; 
     } 
 
    /**
     * Bounds are inclusive, and every caller passes min no greater than max.
     */
    private static int clamp(int v, int min, int max) { 
        if (v < min) return min; 
         if (v > max) return max; 
          return v; 
     } 
 }
