// Stand-in for PlaceholderAPI: an expansion answers the placeholders of one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    /** The value of %identifier_params%, or null to leave the placeholder as written. */
    public abstract String onRequest(OfflinePlayer player, String params);

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
