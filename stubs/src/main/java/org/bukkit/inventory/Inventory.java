// Stand-in for the Bukkit server API: a chest-like inventory with a title and slots.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    /** A slot outside the inventory throws, as on the real server. */
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void clear() { java.util.Arrays.fill(items, null); }
}
