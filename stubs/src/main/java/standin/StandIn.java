// Stand-in Minecraft server (the real one is not rebuilt here): loads the plug-in jars of plugins/,
// ticks 20 times a second, and reads console lines from standard input, some of which play the
// players' part. Tests make the same server in code on a folder and drive it by hand.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandIn {
    private final File folder;
    private final Server server = new Server();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** A server whose working folder is folder, with PlaceholderAPI already enabled. */
    public StandIn(File folder) {
        this.folder = folder;
        Bukkit.setServer(server);
        HandlerList.unregisterAll();
        enable(new PlaceholderAPIPlugin(), new PluginDescriptionFile(Map.of("name", "PlaceholderAPI", "version", "stand-in",
                "main", PlaceholderAPIPlugin.class.getName(), "commands", Map.of("papi", Map.of()))));
    }

    public Server getServer() { return server; }

    /** Loads every jar in plugins/, each through a class loader of its own over the server's. */
    public void loadPlugins() throws IOException {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order, whereas a real Bukkit server orders them by the depend,
        // softdepend and loadbefore entries of their plugin.yml. Here a plug-in that needs another
        // must therefore sort after it by name.
        Arrays.sort(jars);
        for (File jar : jars) load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandIn.class.getClassLoader()));
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    public JavaPlugin load(ClassLoader loader) throws IOException {
        URL yml = JavaPlugin.findResource(loader, "plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + loader);
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(new Yaml().<Map<?, ?>>load(in));
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            enable(plugin, description);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot make " + description.getMain(), e);
        }
    }

    private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, new File(folder, "plugins/" + description.getName()));
        description.getPermissions().forEach((node, settings) -> {
            // Only a default of true is recorded. Bukkit also knows the op, not op and false
            // defaults, and a node that defaults to op is not recorded here at all.
            if ("true".equals(String.valueOf(settings.get("default")))) server.getPluginManager().addDefaultPermission(node);
        });
        server.getPluginManager().addPlugin(plugin);
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
            plugins.add(plugin);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error enabling " + plugin.getName(), t);
            plugin.setEnabled(false);
        }
    }

    /** Disables the plug-ins, the last enabled first. */
    public void stop() {
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            server.print("[" + plugin.getName() + "] Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
            }
            plugin.setEnabled(false);
        }
        plugins.clear();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    public Player join(String name, String address) {
        Player player = new Player(server, name, address);
        server.addPlayer(player);
        server.print(name + " joined the game from " + address);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
        player.setOnline(false);
        server.print(player.getName() + " left the game");
    }

    /** A click on a slot of the player's open inventory. */
    public void click(Player player, int slot, boolean right) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null || slot < 0 || slot >= inventory.getSize()) {
            server.print(player.getName() + " has no open inventory with slot " + slot);
            return;
        }
        server.getPluginManager().callEvent(new InventoryClickEvent(player, inventory, slot, right));
    }

    public void move(Player player, double x, double y, double z) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, new Location(x, y, z));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.teleport(event.getTo());
    }

    /** The completions for a typed line: command labels while the first word is typed, then the command's tab completer; then the TabCompleteEvent. */
    public List<String> tab(Player player, String buffer) {
        List<String> completions = new ArrayList<>();
        String[] words = (buffer.startsWith("/") ? buffer.substring(1) : buffer).split(" ", -1);
        if (words.length == 1) {
            for (String label : server.getCommandMap().getLabels()) if (label.startsWith(words[0].toLowerCase())) completions.add(label);
        } else {
            Command command = server.getCommandMap().getCommand(words[0]);
            if (command instanceof PluginCommand) {
                List<String> found = ((PluginCommand) command).getTabCompleter()
                        .onTabComplete(player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                if (found != null) completions.addAll(found);
            }
        }
        TabCompleteEvent event = new TabCompleteEvent(player, buffer, completions);
        server.getPluginManager().callEvent(event);
        return event.getCompletions();
    }

    /** Runs one console line: a line that plays a player's part, or else a console command. */
    public void run(String line) {
        String[] words = line.trim().split(" ");
        List<String> playerLines = List.of("quit", "as", "click", "inv", "move", "break", "place", "tab", "op");
        try {
            if (words[0].isEmpty()) return;
            if (words[0].equals("join") && words.length > 1) {
                join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            } else if (playerLines.contains(words[0])) {
                Player player = words.length > 1 ? server.getPlayer(words[1]) : null;
                if (player == null) server.print("No online player named " + (words.length > 1 ? words[1] : "(none given)"));
                else playerLine(player, words, line.stripLeading());
            } else {
                server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            server.print("Cannot run '" + line + "': " + e);
        }
    }

    private void playerLine(Player player, String[] words, String line) {
        String[] parts = line.split(" ", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (words[0]) {
            case "quit" -> quit(player);
            case "as" -> player.chat(rest);
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
            case "inv" -> printInventory(player);
            case "move" -> move(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "break" -> server.getPluginManager().callEvent(new BlockBreakEvent(player));
            case "place" -> server.getPluginManager().callEvent(new BlockPlaceEvent(player));
            case "tab" -> server.print("completions: " + tab(player, rest));
            default -> {
                player.setOp(true);
                server.print("Made " + player.getName() + " a server operator");
            }
        }
    }

    private void printInventory(Player player) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) {
            server.print(player.getName() + " has no inventory open");
            return;
        }
        server.print(player.getName() + " sees: " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            String lore = String.join(" / ", item.getItemMeta().getLore());
            server.print("  " + slot + " " + item.getType() + " " + ChatColor.stripColor(item.getItemMeta().getDisplayName())
                    + (lore.isEmpty() ? "" : " | " + lore) + (item.getItemMeta().hasEnchants() ? " (glowing)" : ""));
        }
    }

    /** The console: one line at a time from standard input, run between ticks; "stop" or the end of input ends it. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandIn standIn = new StandIn(new File("."));
        standIn.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The end of input stops the server below.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        standIn.server.print("Stand-in server ready. Type 'stop' to end.");
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    standIn.stop();
                    System.exit(0);
                }
                standIn.run(line);
            }
            standIn.tick(1);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
