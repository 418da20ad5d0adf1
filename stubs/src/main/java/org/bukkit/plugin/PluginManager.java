// Stand-in for the Bukkit server API: the enabled plug-ins, their default permissions and the events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Stand-in hook: the server adds each plug-in it loads. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** Stand-in hook: a node whose plugin.yml default is true, held by every player. */
    public void addDefaultPermission(String node) { defaultPermissions.add(node); }
    public boolean isDefaultPermission(String node) { return defaultPermissions.contains(node); }

    /** Each @EventHandler method with one event parameter joins the handler list of that event class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
            try {
                HandlerList handlers = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                method.setAccessible(true);
                handlers.register(listener, method);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(method + " does not take an event with a handler list", e);
            }
        }
    }

    public void callEvent(Event event) { event.getHandlers().call(event); }
}
