// Stand-in for the Bukkit server API: the materials the plug-in and its shipped menu files name.
// Any other name stays unknown (matchMaterial gives null, valueOf throws), as on a server that lacks it.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, CHEST, CHEST_MINECART, CLOCK, CYAN_STAINED_GLASS_PANE, DIAMOND, EMERALD,
    EXPERIENCE_BOTTLE, GOLD_INGOT, GRAY_DYE, GRAY_STAINED_GLASS_PANE, LIME_DYE, MINECART, NAME_TAG, NETHER_STAR,
    PAPER, PLAYER_HEAD, SUNFLOWER;

    /** Case-insensitive, with an optional minecraft: namespace and spaces for underscores. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
