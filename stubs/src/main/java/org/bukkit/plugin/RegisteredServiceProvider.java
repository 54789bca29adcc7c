// Stand-in for the Paper API (see README): one registered implementation of a service.
package org.bukkit.plugin;

/**
 * Not Comparable here, unlike Bukkit's class, which orders providers by priority.
 */
public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        this.service = service; this.provider = provider; this.plugin = plugin; this.priority = priority;
    }

    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
    public ServicePriority getPriority() { return priority; }
}
