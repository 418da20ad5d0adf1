// Stand-in for the Bukkit server API: fired when a player sends a chat line; cancelled, nobody sees it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
