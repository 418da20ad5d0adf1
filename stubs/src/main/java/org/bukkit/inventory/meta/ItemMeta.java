// Stand-in for the Bukkit server API: an item's name, lore, enchantments, flags and model data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta {
    private String displayName;
    private List<String> lore = new ArrayList<>();
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }

    public List<String> getLore() { return lore; }
    public void setLore(List<String> lines) { lore = lines == null ? new ArrayList<>() : new ArrayList<>(lines); }

    /**
     * The stub ignores the restriction flag and returns true only for a new enchantment; Bukkit
     * checks the level range and also counts a changed level.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return enchants.put(enchantment, level) == null;
    }
    public boolean hasEnchants() { return !enchants.isEmpty(); }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    public void setCustomModelData(Integer data) { customModelData = data; }
}
