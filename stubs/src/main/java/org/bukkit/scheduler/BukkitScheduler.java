// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: runs tasks on the main thread on the tick they are due.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * A task registered while its plug-in is disabled throws IllegalStateException here, not Bukkit's
 * IllegalPluginAccessException, and there is no runTaskLater or asynchronous scheduling.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    /** Runs the task on the next tick; callable from any thread. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.owner == plugin) task.cancel();
            return task.owner == plugin;
        });
    }

    /** Advances one tick and runs, in order, every task due by then. Main thread only. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            due = tasks.stream().filter(task -> task.nextRun <= currentTick)
                    .sorted(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id))
                    .toList();
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.task.run();
            } catch (Throwable throwable) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                        + " generated an exception", throwable);
            }
            synchronized (this) {
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }
}
