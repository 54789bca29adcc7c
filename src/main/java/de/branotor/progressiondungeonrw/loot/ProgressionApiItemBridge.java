/*
 * Builds an ItemStack from a text spec by trying three routes in turn and returning the first
 * non-null result: a service object loaded by class name from the Bukkit ServicesManager, then the
 * progression API plugin itself and the service objects returned by two of its getters, then every
 * registered CustomItemProvider. The first two routes use reflection to find a public method named
 * create, createItem or createItemStack. Each name is tried with (spec, amount) before (spec)
 * alone, and when only the one-argument form succeeds the amount is set afterwards with a floor of
 * 1. Reflective failures are caught and turned into null, so null means no route produced an item.
 */
package de.branotor.progressiondungeonrw.loot;

import de.branotor.progressionapi.item.CustomItemProvider;
import de.branotor.progressiondungeonrw.Main;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/**
 * REFLECTION BRIDGE via Bukkit ServicesManager
 *
 * Zweck:
 * - Erstelle ItemStacks aus String über ProgressionAPI
 * - Nutzt den ServicesManager um den Service zu laden
 * - Service- und Plugin-Methoden werden per Reflection aufgerufen
 */
public final class ProgressionApiItemBridge {

    private ProgressionApiItemBridge() {}

    /**
     * Erstellt ItemStack aus String via ProgressionAPI.
     *
     * @param plugin Main plugin
     * @param spec   Item spec string
     * @param amount Stack amount
     * @return ItemStack or null if failed
     */
    public static ItemStack tryCreate(Main plugin, String spec, int amount) {
        // A null plugin or spec returns null before any route runs. The spec is trimmed, so "
        // sword " and "sword" reach the API as the same string, and a whitespace-only spec returns
        // null.
        if (plugin == null || spec == null) return null;
        String s = spec.trim();
        if (s.isEmpty()) return null;

        // 1) BEST: ProgressionAPI service via ServicesManager
        ItemStack byService = tryViaService(plugin, s, amount);
        if (byService != null) return byService;

        // 2) fallback: API plugin public methods (reflection)
        ItemStack byPlugin = tryViaPluginMethods(plugin, s, amount);
        if (byPlugin != null) return byPlugin;

        // 3) last: Modular CustomItemProvider channel
        ItemStack byProvider = tryViaProviders(plugin, s, amount);
        if (byProvider != null) return byProvider;

        return null;
    }

    /**
     * Walks every CustomItemProvider registration in the order the ServicesManager returns them.
     * The first provider giving a present Optional with a non-null stack wins. Each call has its
     * own catch, so a provider that throws is skipped and the loop moves on to the next.
     */
    private static ItemStack tryViaProviders(Main plugin, String spec, int amount) {
        try {
            ServicesManager sm = Bukkit.getServicesManager();

            // Holt ALLE Provider (jeder Provider kümmert sich selbst um sein Namespace)
            for (RegisteredServiceProvider<CustomItemProvider> reg : sm.getRegistrations(CustomItemProvider.class)) {
                CustomItemProvider p = reg.getProvider();
                if (p == null) continue;

                try {
                    Optional<ItemStack> opt = p.create(spec, amount);
                    // A provider returning null instead of an Optional is treated like an empty
                    // Optional.
                    if (opt != null && opt.isPresent()) {
                        ItemStack is = opt.get();
                        if (is == null) continue;
                        // The provider's amount is overridden with a floor of 1, so an amount of 0
                        // or -3 yields a one-item stack.
                        is.setAmount(Math.max(1, amount));
                        return is;
                    }
                } catch (Throwable ignored) {
                    // provider failed, try the next one
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ==============================================
    // PRIVATE HELPER
    // ==============================================

    /**
     * Nutzt ServicesManager um CustomItemService zu laden und create() zu rufen.
     */
    private static ItemStack tryViaService(Main plugin, String spec, int amount) {
        try {
            // Lade Service Class via Reflection
            Class<?> svcClass = Class.forName("de.branotor.progressionapi.item.CustomItemService");
            ServicesManager sm = Bukkit.getServicesManager();

            // Hole Service aus ServicesManager
            Object service = sm.load(svcClass);
            if (service == null) return null;

            // create(spec, amount) oder create(spec)
            ItemStack r = invokeCreate(service, spec, amount);
            if (r != null) return r;

            r = invokeCreate(service, spec);
            if (r == null) return null;

            r.setAmount(Math.max(1, amount));
            return r;

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Fallback: nutzt direkte Plugin-Methoden wenn vorhanden (getCustomItemService, getItemService).
     */
    private static ItemStack tryViaPluginMethods(Main plugin, String spec, int amount) {
        // The plugin is looked up under three spellings of its name, and the first one found is
        // used.
        Plugin api = Bukkit.getPluginManager().getPlugin("progressionAPI");
        if (api == null) api = Bukkit.getPluginManager().getPlugin("ProgressionAPI");
        if (api == null) api = Bukkit.getPluginManager().getPlugin("progressionapi");
        if (api == null) return null;

        // create direkt am Plugin
        ItemStack direct = invokeCreate(api, spec, amount);
        if (direct != null) return direct;

        // getCustomItemService()
        Object svc = invokeNoArg(api, "getCustomItemService");
        if (svc != null) {
            ItemStack r = invokeCreate(svc, spec, amount);
            if (r != null) return r;
            r = invokeCreate(svc, spec);
            if (r != null) {
                r.setAmount(Math.max(1, amount));
                return r;
            }
        }

        // getItemService()
        Object svc2 = invokeNoArg(api, "getItemService");
        if (svc2 != null) {
            ItemStack r = invokeCreate(svc2, spec, amount);
            if (r != null) return r;
            r = invokeCreate(svc2, spec);
            if (r != null) {
                r.setAmount(Math.max(1, amount));
                return r;
            }
        }

        return null;
    }

    /**
     * Only public no-argument methods are found. A missing method, an exception from the call and
     * a method that returns null all give null.
     */
    private static Object invokeNoArg(Object target, String method) {
        if (target == null || method == null) return null;
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The int amount is boxed to Integer by the varargs call, and findMethod's wrapping lets it
     * match both int and Integer parameters.
     */
    private static ItemStack invokeCreate(Object target, String spec, int amount) {
        if (target == null) return null;
        try {
            // try the known method names with (spec, amount)
            ItemStack r = tryInvoke(target, "create", spec, amount);
            if (r != null) return r;
            r = tryInvoke(target, "createItem", spec, amount);
            if (r != null) return r;
            r = tryInvoke(target, "createItemStack", spec, amount);
            if (r != null) return r;

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ItemStack invokeCreate(Object target, String spec) {
        if (target == null) return null;
        try {
            ItemStack r = tryInvoke(target, "create", spec);
            if (r != null) return r;
            r = tryInvoke(target, "createItem", spec);
            if (r != null) return r;
            r = tryInvoke(target, "createItemStack", spec);
            if (r != null) return r;

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Versucht eine Methode zu rufen und return ItemStack oder Optional-Unwrapped.
     */
    private static ItemStack tryInvoke(Object target, String method, Object... args) {
        try {
            // A missing method, an exception from the call or a result that is neither an
            // ItemStack nor an Optional holding one all yield null, so callers can try the next
            // name.
            Method m = findMethod(target.getClass(), method, args);
            if (m == null) return null;

            Object out = m.invoke(target, args);
            if (out == null) return null;

            // An empty Optional, or one holding something other than an ItemStack, counts as no
            // result.
            if (out instanceof Optional<?> opt) {
                Object v = opt.orElse(null);
                return (v instanceof ItemStack is) ? is : null;
            }

            return (out instanceof ItemStack is) ? is : null;

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Findet compatible Methode mit matching Parameter count und types.
     */
    private static Method findMethod(Class<?> cls, String name, Object... args) {
        if (cls == null || name == null) return null;

        // getMethods lists public methods, including inherited ones, in no fixed order. When
        // several overloads fit, whichever comes first is used.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;

            Class<?>[] pt = m.getParameterTypes();
            if (pt.length != (args == null ? 0 : args.length)) continue;

            boolean ok = true;
            for (int i = 0; i < pt.length; i++) {
                Object a = args[i];
                // A null argument fits any parameter type. If that parameter is primitive, invoke
                // then throws, and tryInvoke catches it.
                if (a == null) continue;
                // Both sides are wrapped, so an int parameter accepts an Integer argument. There
                // is no widening, though: Long.isAssignableFrom(Integer) is false, so
                // create(String, long) is not matched.
                if (!wrap(pt[i]).isAssignableFrom(wrap(a.getClass()))) {
                    ok = false;
                    break;
                }
            }

            if (ok) return m;
        }

        return null;
    }

    /**
     * Converts primitive types to wrapper for isAssignableFrom check.
     */
    private static Class<?> wrap(Class<?> c) {
        // A null class maps to Object.class. A primitive not listed, such as void, is returned
        // unchanged.
        if (c == null) return Object.class;
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == byte.class) return Byte.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return c;
    }
}
