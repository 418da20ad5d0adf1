// Stand-in for the Bukkit server API: base of every event. Each event class has its own static
// getHandlerList(); the stand-in lets any event be cancelled, and the server reads that where it matters.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public abstract HandlerList getHandlers();

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
