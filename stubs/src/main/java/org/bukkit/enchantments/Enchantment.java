// Stand-in for the Paper API (see README): enchantments by their minecraft key.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    static {
        // Only these keys are known here, so getByKey gives null for others Bukkit registers, such
        // as depth_strider or soul_speed.
        for (String k : ("protection fire_protection blast_protection projectile_protection feather_falling thorns respiration aqua_affinity "
                + "sharpness smite bane_of_arthropods knockback fire_aspect looting sweeping_edge efficiency silk_touch unbreaking fortune "
                + "power punch flame infinity luck_of_the_sea lure loyalty impaling riptide channeling multishot quick_charge piercing "
                + "mending vanishing_curse binding_curse density breach wind_burst").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(k);
            BY_KEY.put(key, new Enchantment(key));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }

    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    @Override
    public String toString() { return key.toString(); }
}
