// Stand-in for the Bukkit server API: a plugin.yml command, run by its plug-in's onCommand.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return owner.onCommand(sender, this, commandLabel, args);
    }

    /** Without a completer of its own, the plug-in completes its commands. */
    public TabCompleter getTabCompleter() { return completer != null ? completer : owner; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
