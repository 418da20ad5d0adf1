// Stand-in for the Bukkit server API: the skin of a player profile.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;

    public void setSkin(URL url) { skin = url; }
}
