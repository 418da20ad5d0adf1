// Stand-in for the Bukkit server API: the enchantment the plug-in uses to make items glow.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment ARROW_DAMAGE = new Enchantment();

    private Enchantment() {}
}
