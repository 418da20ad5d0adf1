// Stand-in for the Bukkit server API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) { this.yaml = yaml; }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    /** Each command's name and its settings (aliases, description ...). */
    public Map<String, Map<?, ?>> getCommands() { return section("commands"); }
    /** Each permission node and its settings (default, children ...). */
    public Map<String, Map<?, ?>> getPermissions() { return section("permissions"); }

    private Map<String, Map<?, ?>> section(String key) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map) {
            ((Map<?, ?>) yaml.get(key)).forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<?, ?>) v : Map.of()));
        }
        return out;
    }
}
