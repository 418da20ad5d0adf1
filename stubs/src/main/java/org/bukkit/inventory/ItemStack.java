// Stand-in for the Bukkit server API: a stack of items of one material, with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1, (short) 0); }
    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
    }

    public Material getType() { return type; }

    public ItemMeta getItemMeta() {
        if (meta == null) meta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
        return meta;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta;
        return true;
    }
}
