// Stand-in for PlaceholderAPI: the plug-in named PlaceholderAPI that the stand-in server enables
// first, with the console command "papi parse <player> <text>".
package me.clip.placeholderapi;

import java.util.Arrays;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player> <text>");
            return true;
        }
        Player player = getServer().getPlayer(args[1]);
        if (player == null) {
            sender.sendMessage("No online player named " + args[1]);
            return true;
        }
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
