// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays count server ticks, 20 a second. */
public interface BukkitScheduler {
    /** Runs on the next tick, on the thread that ticks. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs after the delay on a worker thread. */
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
}
