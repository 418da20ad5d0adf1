// Stand-in for the Bukkit server API: the server console, which holds every permission.
// What it is sent is printed and kept, so a test can read it back.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> received = new ArrayList<>();

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        server.print(message);
    }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public String getName() { return "CONSOLE"; }

    /** Stand-in hook: every message the console was sent, in order. */
    public List<String> received() { return received; }
}
