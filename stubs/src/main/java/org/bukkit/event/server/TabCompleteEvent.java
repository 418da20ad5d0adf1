// Stand-in for the Bukkit server API: fired when completions are asked for; listeners may add to them.
package org.bukkit.event.server;

import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TabCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String buffer;
    private final List<String> completions;

    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.buffer = buffer;
        this.completions = completions;
    }

    public String getBuffer() { return buffer; }
    public List<String> getCompletions() { return completions; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
