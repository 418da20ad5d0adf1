// Stand-in for the Bukkit server API: base class of a plug-in, with its data folder, config.yml,
// bundled resources and plugin.yml commands (it is their executor and tab completer).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, TabCompleter {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Stand-in hook: the server sets the plug-in up before onEnable and registers its plugin.yml commands. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, this);
            Object aliases = settings.get("aliases");
            if (aliases instanceof List) command.setAliases(((List<?>) aliases).stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            commands.put(name.toLowerCase(), command);
            server.getCommandMap().register(description.getName(), command);
        });
    }

    /** Stand-in hook: a resource of the class loader itself, not of its parents (a plug-in jar's own file). */
    public static URL findResource(ClassLoader loader, String path) {
        return loader instanceof URLClassLoader ? ((URLClassLoader) loader).findResource(path) : loader.getResource(path);
    }

    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override
    public String getName() { return description.getName(); }
    @Override
    public boolean isEnabled() { return enabled; }
    /** Stand-in hook: set by the server around onEnable and onDisable. */
    public void setEnabled(boolean value) { enabled = value; }

    public PluginDescriptionFile getDescription() { return description; }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }

    /** A command of this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** The data folder's config.yml, with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        URL defaults = findResource(getClass().getClassLoader(), "config.yml");
        if (defaults == null) return;
        try (InputStreamReader reader = new InputStreamReader(defaults.openStream(), StandardCharsets.UTF_8)) {
            config.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException e) {
            logger.warning("Cannot read the bundled config.yml: " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a file bundled in the jar into the data folder; one already there stays unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        URL resource = findResource(getClass().getClassLoader(), resourcePath);
        if (resource == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File out = new File(dataFolder, resourcePath);
        if (out.exists() && !replace) return;
        out.getParentFile().mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e.getMessage());
        }
    }
}
