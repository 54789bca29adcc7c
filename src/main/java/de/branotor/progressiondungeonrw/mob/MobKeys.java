/*
 * Creates the plugin-scoped keys under which DungeonMobService writes and reads persistent data on
 * mobs, fireballs and evoker fangs. All seven are built once in the constructor and exposed only
 * through accessors, so every reader and writer uses the same instances. The string names are the
 * stored identifiers, so renaming one leaves data written under the old name unread.
 */
package de.branotor.progressiondungeonrw.mob;

import de.branotor.progressiondungeonrw.Main;

import org.bukkit.NamespacedKey;

public final class MobKeys {

    private final NamespacedKey mobId;
    private final NamespacedKey makerId;

    private final NamespacedKey projectileType;
    private final NamespacedKey projectileDamage;
    private final NamespacedKey projectileKnockback;
    private final NamespacedKey projectileBlockDamage;
    private final NamespacedKey fangsDamage;

    public MobKeys(Main plugin) {
        this.mobId = new NamespacedKey(plugin, "mob_id");
        // Holds "boss" for spawns from the boss maker. onMobDeathEntity and summonZombies both
        // check for that value.
        this.makerId = new NamespacedKey(plugin, "maker_id");
        this.projectileType = new NamespacedKey(plugin, "proj_type");
        this.projectileDamage = new NamespacedKey(plugin, "proj_dmg");
        this.projectileKnockback = new NamespacedKey(plugin, "proj_kb");
        this.projectileBlockDamage = new NamespacedKey(plugin, "proj_block");
        this.fangsDamage = new NamespacedKey(plugin, "fangs_dmg");
    }

    public NamespacedKey mobId() {
        return mobId;
    }

    public NamespacedKey makerId() {
        return makerId;
    }

    public NamespacedKey projectileType() {
        return projectileType;
    }

    public NamespacedKey projectileDamage() {
        return projectileDamage;
    }

    public NamespacedKey projectileKnockback() {
        return projectileKnockback;
    }

    public NamespacedKey projectileBlockDamage() {
        return projectileBlockDamage;
    }

    public NamespacedKey fangsDamage() {
        return fangsDamage;
    }
}
