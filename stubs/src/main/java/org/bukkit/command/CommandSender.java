// Stand-in for the Bukkit server API: whoever sends commands, the console or a player.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    String getName();
}
