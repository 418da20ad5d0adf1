// Stand-in for the Bukkit server API: the listener methods registered for one event class.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HandlerList {
    private record Registered(Listener listener, Method method) {}

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    // Copy-on-write: a handler may register or unregister listeners while an event runs.
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /** Removes every listener of every event, as a new server starts with none. */
    public static void unregisterAll() {
        for (HandlerList list : ALL) list.handlers.clear();
    }

    /** Removes one listener from every event. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.unregister(listener);
    }

    public void register(Listener listener, Method method) { handlers.add(new Registered(listener, method)); }

    public void unregister(Listener listener) { handlers.removeIf(r -> r.listener == listener); }

    public void call(Event event) {
        for (Registered r : handlers) {
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), cause);
            }
        }
    }
}
