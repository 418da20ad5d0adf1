// Stand-in for the Bukkit server API: fired when a player clicks a slot of an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player who;
    private final Inventory inventory;
    private final int slot;
    private final boolean rightClick;

    public InventoryClickEvent(Player who, Inventory inventory, int slot, boolean rightClick) {
        this.who = who;
        this.inventory = inventory;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public Player getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    /**
     * The slot comes back as given; Bukkit instead converts the raw slot through the inventory
     * view.
     */
    public int getSlot() { return slot; }
    public boolean isRightClick() { return rightClick; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
