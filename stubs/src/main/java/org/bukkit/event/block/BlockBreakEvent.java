// Stand-in for the Bukkit server API: fired when a player breaks a block.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BlockBreakEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public BlockBreakEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
