// Stand-in for the Paper API (see README): the loaded plug-ins, their listeners, commands and permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * A concrete class here, where Bukkit's PluginManager is an interface.
 */
public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info, int order) {}

    public PluginManager(Server server) { this.server = server; }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }

    /** Adds a loaded plug-in with its commands and permission defaults. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        plugin.getDescription().getCommands().forEach((name, opts) -> {
            Object usage = opts == null ? null : opts.get("usage");
            PluginCommand cmd = new PluginCommand(name, plugin, usage == null ? null : String.valueOf(usage));
            commands.put(name.toLowerCase(Locale.ROOT), cmd);
            if (opts != null && opts.get("aliases") instanceof List<?> al) {
                for (Object a : al) commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), cmd);
            }
        });
        plugin.getDescription().getPermissions().forEach((node, opts) -> {
            Object def = opts == null ? null : opts.get("default");
            permissionDefaults.put(node, def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
        });
    }

    /** Drops a plug-in's listeners, commands and services, as a stop does. */
    public synchronized void removePlugin(Plugin plugin) {
        plugins.remove(plugin.getName());
        commands.values().removeIf(c -> c.getPlugin() == plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    public synchronized PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** The default of a permission node: "true", "false", "op" or "not op"; undeclared nodes are "op". */
    public synchronized String getPermissionDefault(String node) { return permissionDefaults.getOrDefault(node, "op"); }

    /**
     * Unlike Bukkit, which throws when the plug-in is not enabled, this also registers the
     * listeners of a disabled plug-in.
     */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a non-public handler is skipped, while Bukkit
        // also reads the class's declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info, handlers.size()));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.info.priority()).thenComparingInt(h -> h.order));
    }

    /** Runs every handler of the event's kind by priority; a failing handler is logged and the rest still run. */
    public void callEvent(Event event) {
        // There is no thread check here, while Bukkit throws when a synchronous event is fired off
        // the main thread.
        List<Handler> list;
        synchronized (this) { list = new ArrayList<>(handlers); }
        for (Handler h : list) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
