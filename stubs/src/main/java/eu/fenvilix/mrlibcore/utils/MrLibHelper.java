// Stand-in for MrLib Core: a help page for each plug-in, from the commands it registers.
package eu.fenvilix.mrlibcore.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MrLibHelper {
    private static final int PER_PAGE = 8;
    private static final Map<String, Help> HELP = new ConcurrentHashMap<>();

    public record CommandInfo(String usage, String description, String example) {}

    private record Help(JavaPlugin plugin, String mainCommand, List<CommandInfo> commands) {}

    private MrLibHelper() {}

    public static void registerPluginCommands(JavaPlugin plugin, String pluginName, String mainCommand, List<CommandInfo> commands) {
        HELP.put(pluginName.toLowerCase(), new Help(plugin, mainCommand, List.copyOf(commands)));
    }

    /** A header with the plug-in's name, version and main command, then one line per command. */
    public static void showPluginHelp(Player player, String pluginName, int page) {
        Help help = HELP.get(pluginName.toLowerCase());
        if (help == null) {
            player.sendMessage(MrLibColors.colorize("&cNo help is registered for " + pluginName + "."));
            return;
        }
        int pages = Math.max(1, (help.commands.size() + PER_PAGE - 1) / PER_PAGE);
        int shown = Math.min(Math.max(page, 1), pages);
        player.sendMessage(MrLibColors.colorize("&8&m-----&r &b&l" + pluginName + " &7v" + help.plugin.getDescription().getVersion()
                + " &8(" + help.mainCommand + ", page " + shown + "/" + pages + ")"));
        for (CommandInfo info : help.commands.subList((shown - 1) * PER_PAGE, Math.min(shown * PER_PAGE, help.commands.size()))) {
            player.sendMessage(MrLibColors.colorize("&b" + info.usage() + " &7- " + info.description() + " &8(e.g. " + info.example() + ")"));
        }
    }
}
