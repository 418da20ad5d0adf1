// Stand-in for the Bukkit server API: the enchantment the plug-in uses to make items glow.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment ARROW_DAMAGE = new Enchantment("power");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override
    public String toString() { return key; }
}
