// Stand-in for MrLib Core (its maker's library, not served here): records the plug-ins built on it.
package eu.fenvilix.mrlibcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class MrLibRegisterPlugin {
    private static final Map<String, Plugin> REGISTERED = new ConcurrentHashMap<>();

    private MrLibRegisterPlugin() {}

    public static void register(Plugin plugin, String id) {
        REGISTERED.put(id, plugin);
        Bukkit.getConsoleSender().sendMessage("[MrLib Core] Registered " + plugin.getName() + " as " + id);
    }
}
