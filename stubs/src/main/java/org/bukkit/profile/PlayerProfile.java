// Stand-in for the Bukkit server API: a player profile, as a textured head uses it.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID uuid;
    private final String name;
    private final PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    public PlayerTextures getTextures() { return textures; }
}
