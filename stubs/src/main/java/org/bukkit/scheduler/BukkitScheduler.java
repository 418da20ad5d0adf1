// Stand-in for the Bukkit server API: tasks run by tick on the main thread, 20 ticks a second.
// The asynchronous timer runs on the main thread too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private void schedule(Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    public void runTask(Plugin plugin, Runnable task) { schedule(task, 0, 0); }
    public void runTaskLater(Plugin plugin, Runnable task, long delay) { schedule(task, delay, 0); }
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { schedule(task, delay, period); }
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { schedule(task, delay, period); }

    /** Stand-in hook: one tick passes and the tasks due run. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > currentTick) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            try {
                task.runnable.run();
            } catch (Throwable t) {
                Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", t);
            }
        }
    }
}
