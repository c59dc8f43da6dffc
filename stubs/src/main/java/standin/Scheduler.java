// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Counts ticks; whoever ticks runs the synchronous tasks. Safe to call from any thread. */
public final class Scheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn-Async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private long scheduled;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is not used, so a task is queued even for a disabled plug-in, where
        // Bukkit refuses to schedule it.
        return schedule(task, 1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, true);
    }

    private synchronized Task schedule(Runnable runnable, long delay, boolean async) {
        Task task = new Task(currentTick + Math.max(1, delay), scheduled++, runnable, async);
        queue.add(task);
        return task;
    }

    /** Advances one tick and runs what is due then. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().due <= currentTick) {
                due.add(queue.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                workers.execute(task.runnable);
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void shutdown() {
        workers.shutdown();
    }

    private static final class Task implements BukkitTask {
        private final long due;
        private final long order;
        private final Runnable runnable;
        private final boolean async;
        private volatile boolean cancelled;

        private Task(long due, long order, Runnable runnable, boolean async) {
            this.due = due;
            this.order = order;
            this.runnable = runnable;
            this.async = async;
        }

        long due() {
            return due;
        }

        long order() {
            return order;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
