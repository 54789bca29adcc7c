// Stand-in for the Paper API (see README): a task that can cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;
    private boolean cancelled;

    /**
     * Unlike Bukkit, cancelling before scheduling or scheduling twice does not throw
     * IllegalStateException here.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (task != null) task.cancel();
    }

    public synchronized boolean isCancelled() { return cancelled; }

    public synchronized BukkitTask runTask(Plugin plugin) { return task = Bukkit.getScheduler().runTask(plugin, this); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period); }
}
