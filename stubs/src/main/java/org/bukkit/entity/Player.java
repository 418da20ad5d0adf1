// Stand-in for the Bukkit server API: an online player. What reaches the player (messages, chat
// components, titles, action bars, sounds, inventories opened and closed) is printed with the
// player's name in front, colour codes stripped, and kept so that a test can read it back.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final String address;
    private final List<String> received = new ArrayList<>();
    private final Spigot spigot = new Spigot();
    private Location location = new Location(0.5, 64, 0.5);
    private Inventory openInventory;
    private boolean op;
    private boolean online = true;

    /** The UUID is made from the name, as an offline-mode server does. */
    public Player(Server server, String name, String address) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.address = address;
    }

    private void receive(String line) {
        String plain = ChatColor.stripColor(line);
        received.add(plain);
        server.print(getName() + "> " + plain);
    }

    /** Stand-in hook: all the player received, colour codes stripped, in order. */
    public List<String> received() { return received; }

    @Override
    public void sendMessage(String message) { receive(message); }

    /** Ops hold every node; other players only the plug-ins' nodes whose default is true. */
    @Override
    public boolean hasPermission(String name) { return op || server.getPluginManager().isDefaultPermission(name); }

    public void setOp(boolean value) { op = value; }

    public boolean isOnline() { return online; }
    /** Stand-in hook: set when the player quits. */
    public void setOnline(boolean value) { online = value; }

    public InetSocketAddress getAddress() { return InetSocketAddress.createUnresolved(address, 25565); }

    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location to) { location = to.clone(); return true; }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("[title] " + title + " | " + subtitle);
    }

    public void sendActionBar(String message) { receive("[actionbar] " + message); }

    public void playSound(Location where, Sound sound, float volume, float pitch) {
        receive("[sound] " + sound + " " + volume + " " + pitch);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        receive("[open] " + inventory.getTitle());
    }

    public void closeInventory() {
        if (openInventory == null) return;
        receive("[close] " + openInventory.getTitle());
        openInventory = null;
    }

    /** Stand-in hook: the inventory the player has open, or null. */
    public Inventory getOpenInventory() { return openInventory; }

    /** Says a line as the player: a command (starting with /) or chat. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) server.dispatchCommand(this, message.substring(1));
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) server.print("<" + getName() + "> " + message);
        }
    }

    public Spigot spigot() { return spigot; }

    public class Spigot {
        /** Chat components, printed as their text with the command a click runs. */
        public void sendMessage(BaseComponent... components) {
            ClickEvent click = components.length > 0 ? components[0].getClickEvent() : null;
            receive(BaseComponent.toPlainText(components) + (click != null ? " [click: " + click.getValue() + "]" : ""));
        }
    }
}
