/*
 * Gives entities a custom-model look in three ways: putting a model item in the helmet slot,
 * attaching an ItemDisplay that follows a carrier entity, or spawning a short-lived ItemDisplay at
 * a location. createModelItem builds the item that the other methods take. The constructor starts
 * a repeating task that calls tick on every server tick. tick moves each follower display to its
 * carrier plus a vertical offset and counts down the temporary displays. Both maps are plain
 * HashMaps shared between that task, which Bukkit runs on the main thread, and the public methods,
 * so callers stay on the main thread.
 */
package de.branotor.progressiondungeonrw.mob.render;

import de.branotor.progressiondungeonrw.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * Rendering for mob.yml IDs using CustomModelData items.
 *
 * Supports:
 * - Helmet-based model (LivingEntity)
 * - Follower ItemDisplay (entity hidden)
 * - Temporary ItemDisplay
 */
public final class MobRenderService {

    private final Main plugin;

    /**
     * Holds the display by UUID rather than by reference, so each use looks it up through the
     * server and gets null once it is gone; yOffset is added to the carrier's Y on every tick.
     */
    private record Follower(UUID displayUuid, double yOffset) {}

    // carrierUuid -> follower
    private final Map<UUID, Follower> followers = new HashMap<>();

    // temp display uuid -> remaining ticks
    private final Map<UUID, Integer> tempLife = new HashMap<>();

    /**
     * Each instance starts its own timer: first run one tick after construction, then every tick;
     * nothing in this class cancels it.
     */
    public MobRenderService(Main plugin) {
        this.plugin = plugin;
        new BukkitRunnable() {
            @Override public void run() {
                tick();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** Clear all render displays. */
    public void clearAll() {
        // Displays that are no longer loaded come back null and are skipped, but their entries are
        // still dropped by the clear below.
        for (Follower f : followers.values()) {
            Entity e = plugin.getServer().getEntity(f.displayUuid());
            if (e != null) e.remove();
        }
        followers.clear();

        // Temporary displays are removed the same way, and clearing the map stops tick from
        // counting them down.
        for (UUID d : new ArrayList<>(tempLife.keySet())) {
            Entity e = plugin.getServer().getEntity(d);
            if (e != null) e.remove();
        }
        tempLife.clear();
    }

    /** Create an item stack for a given CustomModelData model number. */
    public ItemStack createModelItem(Material base, int cmd) {
        // Falls back to PAPER when no base material is given.
        Material mat = base == null ? Material.PAPER : base;
        ItemStack it = new ItemStack(mat, 1);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Any Throwable from setCustomModelData is swallowed, so on failure the item still
            // comes back with its base material and no model number.
            try {
                meta.setCustomModelData(cmd);
            } catch (Throwable ignored) {
            }
            // getItemMeta hands out a copy in Bukkit, so the change only reaches the item once the
            // meta is set back.
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Helmet render: set helmet to the model item and hide the mob.
     */
    public void applyHelmetRender(LivingEntity entity, ItemStack modelItem) {
        // Null input, or an entity without equipment, leaves the entity untouched.
        if (entity == null || modelItem == null) return;
        EntityEquipment eq = entity.getEquipment();
        if (eq == null) return;

        eq.setHelmet(modelItem);
        // A drop chance of 0 keeps the model item from dropping on death; each call is wrapped
        // separately so one failing does not skip the other.
        try { eq.setHelmetDropChance(0f); } catch (Throwable ignored) {}
        try { entity.setInvisible(true); } catch (Throwable ignored) {}
    }

    /**
     * Follower render: spawn ItemDisplay above the entity and hide the mob.
     */
    public void applyFollowerDisplay(Entity carrier, ItemStack modelItem, double scale, double yOffset) {
        if (carrier == null || modelItem == null) return;

        // Remove old follower if any
        detachFollower(carrier.getUniqueId());

        // The display first appears at the carrier's position without the offset; tick adds
        // yOffset from its next run on. Setup runs inside the spawn consumer, so the entity is
        // configured before it enters the world, and non-persistent means it is not saved with the
        // chunk.
        ItemDisplay d = carrier.getWorld().spawn(carrier.getLocation(), ItemDisplay.class, it -> {
            it.setItemStack(modelItem);
            it.setBillboard(Display.Billboard.FIXED);
            it.setPersistent(false);
            applyScale(it, scale);
        });

        // Keyed by carrier UUID, so a carrier holds at most one follower; the detach call above
        // removed any earlier display.
        followers.put(carrier.getUniqueId(), new Follower(d.getUniqueId(), yOffset));

        // hide carrier
        if (carrier instanceof LivingEntity le) {
            try { le.setInvisible(true); } catch (Throwable ignored) {}
        }
    }

    /**
     * Removes the mapping first, then the display if it is still loaded; a null or unknown carrier
     * does nothing. The carrier is not made visible again here.
     */
    public void detachFollower(UUID carrierUuid) {
        if (carrierUuid == null) return;
        Follower f = followers.remove(carrierUuid);
        if (f == null) return;

        Entity disp = plugin.getServer().getEntity(f.displayUuid());
        if (disp != null) disp.remove();
    }

    /**
     * Spawn a temporary ItemDisplay that is removed after the given lifetime.
    */
    public void spawnTempDisplay(Location loc, ItemStack modelItem, double scale, int lifetimeTicks) {
        if (loc == null || modelItem == null) return;
        // A zero or negative lifetime spawns nothing.
        if (lifetimeTicks <= 0) return;
        ItemDisplay d = loc.getWorld().spawn(loc, ItemDisplay.class, it -> {
            it.setItemStack(modelItem);
            it.setBillboard(Display.Billboard.FIXED);
            it.setPersistent(false);
            applyScale(it, scale);
        });
        // Example: lifetimeTicks 3 is stored as 3; tick lowers it to 2, then 1, and on its third
        // run reaches 0 and removes the display.
        tempLife.put(d.getUniqueId(), lifetimeTicks);
    }

    private void tick() {
        // Update followers: teleport display to the carrier plus its offset
        var it = followers.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity carrier = plugin.getServer().getEntity(e.getKey());
            Entity disp = plugin.getServer().getEntity(e.getValue().displayUuid());

            // A carrier or display that is dead or no longer found ends the follower: the display
            // is removed if present and the entry is dropped through the iterator, which avoids a
            // ConcurrentModificationException.
            if (carrier == null || carrier.isDead() || disp == null || disp.isDead()) {
                if (disp != null) disp.remove();
                it.remove();
                continue;
            }

            Location base = carrier.getLocation();
            // Only Y is offset; the clone keeps the carrier's yaw and pitch, which the teleported
            // display takes on.
            Location target = base.clone().add(0, e.getValue().yOffset(), 0);
            disp.teleport(target);
        }

        // Update temp displays
        var it2 = tempLife.entrySet().iterator();
        while (it2.hasNext()) {
            var e = it2.next();
            Entity disp = plugin.getServer().getEntity(e.getKey());
            // The count is lowered before the check, so the display is removed on the run where it
            // reaches 0, not one run later.
            int left = e.getValue() - 1;
            if (disp == null || disp.isDead() || left <= 0) {
                if (disp != null) disp.remove();
                it2.remove();
            } else {
                e.setValue(left);
            }
        }
    }

    private static void applyScale(Display display, double scale) {
        if (display == null) return;
        // A zero or negative scale becomes 1.0.
        if (scale <= 0) scale = 1.0;

        try {
            var t = display.getTransformation();
            var tr = t.getTranslation();
            var lr = t.getLeftRotation();
            var rr = t.getRightRotation();
            var sc = new Vector3f((float) scale, (float) scale, (float) scale);

            // Only the scale is replaced; translation and both rotations are carried over from the
            // current transformation. A failure leaves the transformation as it was.
            display.setTransformation(new Transformation(tr, lr, sc, rr));
        } catch (Throwable ignored) {
        }
    }
}
