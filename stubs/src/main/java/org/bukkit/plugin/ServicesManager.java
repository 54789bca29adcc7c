// Stand-in for the Paper API (see README): services plug-ins register for each other, highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A class here, though Bukkit's ServicesManager is an interface.
 */
public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    /**
     * Fires no ServiceRegisterEvent, unlike Bukkit's manager.
     */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    public synchronized void unregisterAll(Plugin plugin) { providers.removeIf(r -> r.getPlugin() == plugin); }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers) if (r.getService() == service) out.add((RegisteredServiceProvider<T>) r);
        return out;
    }

    public <T> T load(Class<T> service) {
        List<RegisteredServiceProvider<T>> l = getRegistrations(service);
        return l.isEmpty() ? null : l.get(0).getProvider();
    }
}
