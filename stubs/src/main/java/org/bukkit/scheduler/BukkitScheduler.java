// Stand-in for the Paper API (see README): runs tasks on the server thread at ticks, async ones on a thread pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable run;
        final long period;
        final boolean isAsync;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable run, long delay, long period, boolean isAsync) {
            this.owner = owner; this.run = run; this.period = period; this.isAsync = isAsync;
            this.due = currentTick + Math.max(isAsync ? 0 : 1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable r, long delay, long period, boolean isAsync) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException,
        // so code that catches the former by type will not catch it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, r, delay, period, isAsync);
        if (isAsync && delay <= 0) {
            // Started now: a one-off is done with, a timer is next due one period on
            dispatch(List.of(t));
            if (period <= 0) return t;
            t.due = currentTick + period;
        }
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, -1, false); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period), false); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, 0, -1, true); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period), true); }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancel();
    }

    public synchronized long getCurrentTick() { return currentTick; }

    /** Advances one tick and runs what is due, in order; called from the server thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period > 0) t.due = currentTick + t.period; else tasks.remove(t);
            }
        }
        List<Task> asyncDue = new ArrayList<>();
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.isAsync) { asyncDue.add(t); continue; }
            try {
                t.run.run();
            } catch (Throwable ex) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", ex);
            }
        }
        synchronized (this) { dispatch(asyncDue); }
    }

    private void dispatch(List<Task> list) {
        for (Task t : list) {
            running.add(async.submit(() -> {
                try {
                    if (!t.cancelled) t.run.run();
                } catch (Throwable ex) {
                    Bukkit.getLogger().log(Level.WARNING, "Async task #" + t.id + " for " + t.owner.getName() + " generated an exception", ex);
                }
            }));
        }
    }

    /** Waits until every async task started so far has ended. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> now;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) return;
                now = new ArrayList<>(running);
            }
            for (Future<?> f : now) {
                try { f.get(30, TimeUnit.SECONDS); } catch (Exception ignored) { }
            }
        }
    }
}
