// Stand-in for the Bukkit server API: a player profile, as a textured head uses it.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final PlayerTextures textures = new PlayerTextures();

    /** The stand-in keeps only the textures; the id and name identify the profile on a real server. */
    public PlayerProfile(UUID uuid, String name) {}

    public PlayerTextures getTextures() { return textures; }
}
