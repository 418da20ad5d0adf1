// Stand-in for the Bukkit server API: the server's state (players, commands, plug-ins, scheduler).
// The console and plug-in loading live in standin.StandIn.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Read by plug-ins through reflection (getDeclaredField("commandMap")), as on the real server. */
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Logger logger = Logger.getLogger("Server");

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public CommandMap getCommandMap() { return commandMap; }
    public Logger getLogger() { return logger; }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Player getPlayer(UUID uuid) { return players.get(uuid); }

    public Player getPlayer(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Stand-in hook: a player comes online or goes offline. */
    public void addPlayer(Player player) { players.put(player.getUniqueId(), player); }
    public void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    /** Prints a line on the server console, colour codes stripped. */
    public void print(String line) { System.out.println(ChatColor.stripColor(line)); }

    /** Runs a command line (without its slash). The console's lines are printed, so reward commands show. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == console) console.sendMessage("console issued: /" + commandLine);
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase();
        Command command = commandMap.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
