// Stand-in for the Bukkit server API: base of commands made in code and added to the command map.
package org.bukkit.command.defaults;

import org.bukkit.command.Command;

public abstract class BukkitCommand extends Command {
    protected BukkitCommand(String name) { super(name); }
}
