// Stand-in for the Bukkit server API (no registry serves it here): static access to the one running Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /** Unlike the real server, a later server replaces the earlier one (each test starts its own). */
    public static void setServer(Server newServer) { server = newServer; }
    public static Server getServer() { return server; }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public static PlayerProfile createPlayerProfile(UUID uuid, String name) { return new PlayerProfile(uuid, name); }
}
