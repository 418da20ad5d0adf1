// Stand-in for MrLib Core: sends titles with colour codes.
package eu.fenvilix.mrlibcore.title;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class MrLibTitle {

    /** The plug-in that shows the titles; the stand-in needs nothing of it. */
    public MrLibTitle(Plugin plugin) {}

    public void show(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(MrLibColors.colorize(title), MrLibColors.colorize(subtitle), fadeIn, stay, fadeOut);
    }
}
