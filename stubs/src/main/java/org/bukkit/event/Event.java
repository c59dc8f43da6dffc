// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.event;

public abstract class Event {
    /** Read by the host only for events that implement Cancellable. */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
