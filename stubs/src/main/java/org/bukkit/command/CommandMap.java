// Stand-in for the Bukkit server API: the server's commands by label, alias and prefix:label.
package org.bukkit.command;

import java.util.Map;
import java.util.TreeMap;

public class CommandMap {
    private final Map<String, Command> known = new TreeMap<>();

    /** Registers the name and aliases; a label already taken stays with its first owner and keeps only prefix:label. */
    public boolean register(String fallbackPrefix, Command command) {
        boolean registered = registerLabel(fallbackPrefix, command.getName(), command);
        for (String alias : command.getAliases()) registerLabel(fallbackPrefix, alias, command);
        return registered;
    }

    private boolean registerLabel(String prefix, String label, Command command) {
        String key = label.toLowerCase().trim();
        known.put(prefix.toLowerCase().trim() + ":" + key, command);
        return known.putIfAbsent(key, command) == null;
    }

    public Command getCommand(String label) { return known.get(label.toLowerCase()); }

    /** Stand-in hook: every known label, in alphabetical order. */
    public Iterable<String> getLabels() { return known.keySet(); }
}
