/*
 * Bukkit plugin entry point that builds the reward, menu and code-reward managers, registers this
 * object as event listener and tab completer, and starts two repeating tasks: a once-a-second
 * playtime counter and an optional clickable reminder broadcast. Join, block-crossing movement,
 * chat and block break/place events stamp a per-player last-action time, and the playtime counter
 * reads it to skip idle players. Join and quit load and save player data through RewardManager,
 * and disable saves everyone still online. Menu aliases come from the command-alias keys of the
 * menu files and are honoured three ways: as CommandMap entries added by reflection, by
 * command-preprocess interception, and as TabCompleteEvent suggestions. The managers stay null
 * until onEnable has run, so every handler depends on it having run first.
 */
package eu.fenvilix.mrultimaterewards;

import eu.fenvilix.mrlibcore.MrLibRegisterPlugin;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;
import eu.fenvilix.mrultimaterewards.integrations.PlaceholderAPIIntegration;
import eu.fenvilix.mrultimaterewards.manager.CodeRewardManager;
import eu.fenvilix.mrultimaterewards.manager.RewardManager;
import eu.fenvilix.mrultimaterewards.menu.MenuManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the plugin main class, the listener for activity and command events, and the tab
 * completer for the main command.
 */
public final class MrUltimateRewards extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Assigned in onEnable and never cleared, so getInstance returns null before the plugin is
     * enabled.
     */
    private static MrUltimateRewards instance;

    private RewardManager rewardManager;
    private MenuManager menuManager;
    private CodeRewardManager codeRewardManager;

    /**
     * Epoch milliseconds of each online player's last counted activity. It is a concurrent map
     * because the playtime task runs asynchronously and chat events arrive off the main thread,
     * while the other events write from the main thread.
     */
    private final Map<UUID, Long> lastActionTime = new ConcurrentHashMap<>();
    /**
     * Block-level snapshot of where each player last counted as active. onMove compares against it
     * instead of the event's from location.
     */
    private final Map<UUID, org.bukkit.Location> lastLocation = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Set before anything else so getInstance already returns this plugin for the rest of
        // enabling.
        instance = this;

        // Writes the bundled config.yml only when none exists, so the getConfig reads below see
        // either user values or the shipped defaults.
        saveDefaultConfig();

        // Registrácia pluginu v MrLib Core
        MrLibRegisterPlugin.register(this, "mrultimaterewards");

        // The managers are built before the placeholder hook, the alias registration and the
        // online-player loop, because each of those uses them.
        rewardManager = new RewardManager(this);
        menuManager = new MenuManager(this);
        codeRewardManager = new CodeRewardManager(this);

        // Zaregistrovanie placeholderov (ak PAPI je v serveri)
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // A failing PlaceholderAPI hook is only logged, and enabling continues without
            // placeholders.
            try {
                new PlaceholderAPIIntegration(this).register();
                Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("{#00b3ff>}MrUltimateRewards{#0081fa<} &aPlaceholderAPI integration enabled!"));
            } catch (Exception e) {
                getLogger().warning("Failed to enable PlaceholderAPI integration: " + e.getMessage());
            }
        }

        // Registrácia event listenerov
        Bukkit.getPluginManager().registerEvents(this, this);

        // Univerzálna registrácia pluginových príkazov cez MrLib Core
        List<MrLibHelper.CommandInfo> helpCommands = new ArrayList<>();
        // Each entry holds the usage shown, its description and an example command, and the
        // entries go to the shared help screen registered below.
        helpCommands.add(new MrLibHelper.CommandInfo("/rewards", "Open main reward selection layout.", "/rewards"));
        helpCommands.add(new MrLibHelper.CommandInfo("/mur reload", "Reload all GUI interfaces securely.", "/mur reload"));
        helpCommands.add(new MrLibHelper.CommandInfo("/mur reset <player> <id>", "Reset progress records safely.", "/mur reset Ada all"));
        helpCommands.add(new MrLibHelper.CommandInfo("/mur reset all", "Clear universal metrics storage.", "/mur reset all"));

        MrLibHelper.registerPluginCommands(this, "MrUltimateRewards", "/mur", helpCommands);

        // getCommand returns null when the command is not declared in plugin.yml, so the completer
        // is attached only if it exists.
        PluginCommand mainCmd = getCommand("mrultimaterewards");
        if (mainCmd != null) {
            mainCmd.setTabCompleter(this);
        }

        // Časovač pre sledovanie playtime (každých 20 ticks = 1 sekunda)
        runTaskTimer(() -> {
            // Scheduled with async true every 20 ticks, and each run credits at most one second
            // per player.
            updatePlaytime();
        }, 20L, 20L, true);

        // Reminder Task (interval v minútach z konfigu -> prevedieme na ticks)
        long reminderInterval = getConfig().getLong("MrUltimateRewards.Reminders.Interval-Minutes", 15L) * 60L * 20L;
        // The interval is minutes times 60 times 20 ticks, so the default 15 gives 18000 ticks. It
        // is used as both delay and period, so the first reminder comes one full interval after
        // enabling.
        if (getConfig().getBoolean("MrUltimateRewards.Reminders.Enabled", true)) {
            runTaskTimer(() -> {
                // Message, click command and hover are read on every run, so a config reload
                // changes them; the Enabled flag above only decides whether the task is scheduled.
                String msg = getConfig().getString("MrUltimateRewards.Reminders.Message", "");
                String cmd = getConfig().getString("MrUltimateRewards.Reminders.Click-Command", "rewards");
                String hover = getConfig().getString("MrUltimateRewards.Reminders.Hover-Message", "&aClick to open rewards menu!");

                // An empty message makes the run send nothing to anyone.
                if (msg.isEmpty()) return;

                for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
                    try {
                        // The click event runs the configured command with a leading slash, so
                        // "rewards" becomes "/rewards" for the clicking player.
                        net.md_5.bungee.api.chat.TextComponent component = new net.md_5.bungee.api.chat.TextComponent(MrLibColors.colorize(msg));
                        component.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/" + cmd));
                        try {
                            // The Text hover-content class may be missing from older chat APIs.
                            // NoClassDefFoundError is caught so the legacy BaseComponent array
                            // constructor can be used instead.
                            component.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(MrLibColors.colorize(hover))));
                        } catch (NoClassDefFoundError | Exception ignored) {
                            component.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.BaseComponent[]{new net.md_5.bungee.api.chat.TextComponent(MrLibColors.colorize(hover))}));
                        }
                        // Any failure in building or sending the component drops into the tellraw
                        // path below for this player only, and the loop goes on with the rest.
                        player.spigot().sendMessage(component);
                    } catch (Exception ex) {
                        // Double quotes are escaped so the colorized text stays inside the JSON
                        // string literal.
                        String coloredMsg = MrLibColors.colorize(msg).replace("\"", "\\\"");
                        String coloredHover = MrLibColors.colorize(hover).replace("\"", "\\\"");
                        // The hover carries both "value" and "contents" with the same text, so
                        // either hover format is satisfied. For example, a message of Hi "all"
                        // becomes "text":"Hi \"all\"".
                        String tellrawJson = "{\"text\":\"" + coloredMsg + "\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/" + cmd + "\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"" + coloredHover + "\",\"contents\":\"" + coloredHover + "\"}}";
                        // Sent as a console command, so it does not depend on the player having
                        // permission for tellraw.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " " + tellrawJson);
                    }
                }
            }, reminderInterval, reminderInterval, false);
        }

        // Registrácia príkazov do CommandMap podľa menu config aliases
        registerDynamicCommands();

        // Načítaj hráčov v prípade Reloadu plugina
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            // Players already online at enable (for example after a plugin reload) never fire
            // PlayerJoinEvent, so they are loaded here. Seeding the activity time with now counts
            // them as active until the AFK timeout passes.
            rewardManager.loadPlayer(p);
            lastActionTime.put(p.getUniqueId(), System.currentTimeMillis());
            lastLocation.put(p.getUniqueId(), p.getLocation());
        }

        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("{#00b3ff>}MrUltimateRewards{#0081fa<} &aPlugin has been enabled!"));
    }

    /**
     * Loads messages.yml from disk on every call, so edits apply without a reload. The prefix is
     * prepended to the message before colorizing: a prefix of "&8[R] " with the key missing yields
     * "&8[R] " plus the default text. A missing file gives an empty configuration, so only the
     * defaults and an empty prefix are used.
     */
    public String getMessage(String path, String def) {
        File file = new File(getDataFolder(), "messages.yml");
        org.bukkit.configuration.file.YamlConfiguration cfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        String prefix = cfg.getString("MrUltimateRewards.Prefix", "");
        return MrLibColors.colorize(prefix + cfg.getString("MrUltimateRewards." + path, def));
    }

    /**
     * Registers one command per configured alias, first for the five built-in menu files and then
     * for every .yml file in the customrewardsmenu folder. Each command opens the menu for its own
     * name through openMenuByAlias.
     */
    public void registerDynamicCommands() {
        try {
            // The server's private commandMap field is read by reflection on the runtime server
            // class. If the field is absent, the catch at the end logs a warning and no aliases
            // are registered.
            java.lang.reflect.Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());

            // Each built-in file is tied to the root section that holds its command-alias key;
            // "menu.yml" maps to the main menu.
            String[] types = {"classic.yml", "calendar.yml", "playtimerewards.yml", "placeholderrewards.yml", "menu.yml"};
            for (String type : types) {
                org.bukkit.configuration.file.YamlConfiguration cfg = menuManager.loadMenuConfig(type);
                // Files that loadMenuConfig cannot provide are skipped.
                if (cfg == null) continue;
                String root = "";
                if (type.equals("classic.yml")) root = "MrUltimateRewards.Classic-Menu";
                else if (type.equals("calendar.yml")) root = "MrUltimateRewards.Advent-Menu";
                else if (type.equals("playtimerewards.yml")) root = "MrUltimateRewards.Playtime-Menu";
                else if (type.equals("placeholderrewards.yml")) root = "MrUltimateRewards.Placeholder-Menu";
                else if (type.equals("menu.yml")) root = "MrUltimateRewards.Main-Menu";

                List<String> aliases = new ArrayList<>();
                // A YAML list is taken entry by entry as written, without trimming or lowercasing.
                // A plain string is split on commas and each part is trimmed and lowercased, so
                // "Daily, D" gives "daily" and "d".
                if (cfg.isList(root + ".command-alias")) {
                    aliases.addAll(cfg.getStringList(root + ".command-alias"));
                } else {
                    String aliasStr = cfg.getString(root + ".command-alias", "");
                    if (!aliasStr.isEmpty()) {
                        for (String s : aliasStr.split(",")) {
                            aliases.add(s.trim().toLowerCase());
                        }
                    }
                }

                for (String a : aliases) {
                    // Blank parts are dropped, so "a, ,b" registers only "a" and "b".
                    if (a.isEmpty()) continue;
                    // The command is named after the alias itself, and execute passes getName() so
                    // the menu manager gets the bare alias.
                    org.bukkit.command.defaults.BukkitCommand dynamicCmd = new org.bukkit.command.defaults.BukkitCommand(a) {
                        @Override
                        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                            if (!(sender instanceof org.bukkit.entity.Player)) {
                                sender.sendMessage("This command can only be executed by players.");
                                return true;
                            }
                            // The command's own name is the alias it was registered under, which
                            // is how the menu manager tells which menu to open; commandLabel may
                            // carry the "mrultimaterewards:" prefix.
                            menuManager.openMenuByAlias((org.bukkit.entity.Player) sender, getName());
                            return true;
                        }
                    };
                    // Registered with the fallback prefix "mrultimaterewards", so
                    // "mrultimaterewards:<alias>" reaches the same command.
                    commandMap.register("mrultimaterewards", dynamicCmd);
                }
            }

            // Custom menus folder processing
            File customDir = new File(getDataFolder(), "customrewardsmenu");
            // The example menu is written only when the folder itself is missing. A folder that
            // already exists is never repopulated, even without example.yml.
            if (!customDir.exists()) {
                customDir.mkdirs();
                File exampleFile = new File(customDir, "example.yml");
                if (!exampleFile.exists()) {
                    org.bukkit.configuration.file.YamlConfiguration exampleCfg = new org.bukkit.configuration.file.YamlConfiguration();
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.title", "&#00b3ffCustom Menu Example");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.size", 27);
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.command-alias", "customrewards, cr");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.permission", "mrultimaterewards.menu.custom");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.decorations.filler.material", "GRAY_STAINED_GLASS_PANE");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.decorations.filler.display-name", " ");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.decorations.filler.slots", "0-9, 17-26");
                    
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.slots", "13");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.material", "DIAMOND");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.display-name", "&b&lDiamond Bounty");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.lore", java.util.Arrays.asList("&7Get your hands on shiny diamonds!", "&aClick to claim."));
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.claim-permission", "mrultimaterewards.claim.custom.diamond");
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.commands", java.util.Arrays.asList("give [Player] diamond 5"));
                    exampleCfg.set("MrUltimateRewards.Custom-Menu.items.diamond_bounty.close-menu", true);
                    try {
                        // A failed save is ignored, and the folder is still scanned below.
                        exampleCfg.save(exampleFile);
                    } catch (java.io.IOException ignored) {}
                }
            }

            // listFiles returns null if the path is not a readable directory, which the null check
            // turns into no custom aliases.
            File[] customFiles = customDir.listFiles((dir, name) -> name.endsWith(".yml"));
            if (customFiles != null) {
                for (File f : customFiles) {
                    org.bukkit.configuration.file.YamlConfiguration cfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
                    String root = "MrUltimateRewards.Custom-Menu";
                    // A file without the Custom-Menu root adds no commands. Aliases are parsed the
                    // same way as for the built-in files.
                    if (cfg.contains(root)) {
                        List<String> aliases = new ArrayList<>();
                        if (cfg.isList(root + ".command-alias")) {
                            aliases.addAll(cfg.getStringList(root + ".command-alias"));
                        } else {
                            String aliasStr = cfg.getString(root + ".command-alias", "");
                            if (!aliasStr.isEmpty()) {
                                for (String s : aliasStr.split(",")) {
                                    aliases.add(s.trim().toLowerCase());
                                }
                            }
                        }
                        for (String a : aliases) {
                            if (a.isEmpty()) continue;
                            org.bukkit.command.defaults.BukkitCommand dynamicCmd = new org.bukkit.command.defaults.BukkitCommand(a) {
                                @Override
                                public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                                    if (!(sender instanceof org.bukkit.entity.Player)) {
                                        sender.sendMessage("This command can only be executed by players.");
                                        return true;
                                    }
                                    // Custom-menu aliases go through the same openMenuByAlias
                                    // lookup as the built-in ones, keyed by the registered name.
                                    menuManager.openMenuByAlias((org.bukkit.entity.Player) sender, getName());
                                    return true;
                                }
                            };
                            commandMap.register("mrultimaterewards", dynamicCmd);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining registration, but aliases registered before it
            // stay in the CommandMap.
            getLogger().warning("Failed to register dynamic aliases to CommandMap: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Ulož dáta online hráčov pri vypínaní
        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            // Saves each player still online when the plugin is disabled.
            rewardManager.savePlayer(p.getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // An empty message or a lone "/" has no command word to check.
        if (message.length() <= 1) return;

        // Takes the first word after the slash in lower case, so "/Daily extra" gives "daily".
        String cleanCmd = message.substring(1).split(" ", -1)[0].toLowerCase();
        // When the menu manager handles the alias, the event is cancelled so the command does not
        // go on to the CommandMap, where the same alias is also registered.
        if (menuManager.openMenuByAlias(event.getPlayer(), cleanCmd)) {
            event.setCancelled(true);
        }
    }

    private void updatePlaytime() {
        // When the Playtime-Rewards module is off, no player gains playtime.
        if (!getConfig().getBoolean("MrUltimateRewards.Modules.Playtime-Rewards", true)) return;

        // Anti-AFK parametre z konfigurácie (MrUltimateRewards: Playtime: ...)
        boolean antiAfk = getConfig().getBoolean("MrUltimateRewards.Playtime.Anti-AFK", true);
        // The timeout is configured in seconds and compared in milliseconds, so the default 300
        // becomes 300000.
        long afkTimeout = getConfig().getLong("MrUltimateRewards.Playtime.Anti-AFK-Timeout-Seconds", 300L) * 1000L;
        long now = System.currentTimeMillis();

        for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
            UUID uuid = p.getUniqueId();
            // A player without an entry counts as having just acted, so they are credited.
            long lastAction = lastActionTime.getOrDefault(uuid, now);

            // With the default timeout, a player whose last action was 301 seconds ago is skipped,
            // while one at 299 seconds still gains the second. With Anti-AFK off, everyone online
            // is credited.
            if (antiAfk && (now - lastAction) > afkTimeout) {
                continue; // Hráč je AFK (nepridávaj sekundu)
            }

            // One second per run, because the timer fires every 20 ticks.
            rewardManager.addPlaytime(uuid, 1L);
        }
    }

    // Listeners pre sledovanie aktivity od Anti-AFK
    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        org.bukkit.entity.Player p = event.getPlayer();
        // Data is loaded and the activity stamps are seeded before the delayed reminder, so
        // playtime counting can start right away.
        rewardManager.loadPlayer(p);
        lastActionTime.put(p.getUniqueId(), System.currentTimeMillis());
        lastLocation.put(p.getUniqueId(), p.getLocation());

        // Reminder po joine (oneskorený o 2 sekundy)
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Runs 40 ticks (two seconds) after joining. The config is read at that moment, and
            // the isOnline check below covers players who left in between.
            if (getConfig().getBoolean("MrUltimateRewards.Reminders.Enabled", true)) {
                String msg = getConfig().getString("MrUltimateRewards.Reminders.Message", "");
                String cmd = getConfig().getString("MrUltimateRewards.Reminders.Click-Command", "rewards");
                String hover = getConfig().getString("MrUltimateRewards.Reminders.Hover-Message", "&aClick to open rewards menu!");

                if (!msg.isEmpty() && p.isOnline()) {
                    try {
                        net.md_5.bungee.api.chat.TextComponent component = new net.md_5.bungee.api.chat.TextComponent(MrLibColors.colorize(msg));
                        component.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/" + cmd));
                        try {
                            component.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.hover.content.Text(MrLibColors.colorize(hover))));
                        } catch (NoClassDefFoundError | Exception ignored) {
                            component.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.BaseComponent[]{new net.md_5.bungee.api.chat.TextComponent(MrLibColors.colorize(hover))}));
                        }
                        p.spigot().sendMessage(component);
                    } catch (Exception e) {
                        String coloredMsg = MrLibColors.colorize(msg).replace("\"", "\\\"");
                        String coloredHover = MrLibColors.colorize(hover).replace("\"", "\\\"");
                        String tellrawJson = "{\"text\":\"" + coloredMsg + "\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/" + cmd + "\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"" + coloredHover + "\",\"contents\":\"" + coloredHover + "\"}}";
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + p.getName() + " " + tellrawJson);
                    }
                }
            }
        }, 40L);
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Saves the player and then drops both tracking entries, so the maps hold only online
        // players.
        rewardManager.savePlayer(event.getPlayer().getUniqueId());
        lastActionTime.remove(event.getPlayer().getUniqueId());
        lastLocation.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onMove(org.bukkit.event.player.PlayerMoveEvent event) {
        org.bukkit.entity.Player p = event.getPlayer();
        // The stored snapshot is used instead of event.getFrom(), so several small steps count
        // once a block boundary is crossed. Only X and Z are compared, so jumping, falling or
        // turning the camera alone never counts as activity.
        org.bukkit.Location from = lastLocation.get(p.getUniqueId());
        org.bukkit.Location to = event.getTo();
        // Updateuj activity iba ak sa hráč fyzicky pohol o blok, nie len otočil kamerou
        if (from == null || from.getBlockX() != to.getBlockX() || from.getBlockZ() != to.getBlockZ()) {
            lastActionTime.put(p.getUniqueId(), System.currentTimeMillis());
            // Cloned so the stored snapshot is not shared with the event's location object.
            lastLocation.put(p.getUniqueId(), to.clone());
        }
    }

    @EventHandler
    public void onChat(org.bukkit.event.player.AsyncPlayerChatEvent event) {
        // This event can fire off the main thread, which is one reason lastActionTime is a
        // concurrent map.
        lastActionTime.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onBlockBreak(org.bukkit.event.block.BlockBreakEvent event) {
        lastActionTime.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        lastActionTime.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (args.length > 0) {
                String sub = args[0].toLowerCase();

                if (sub.equals("reload")) {
                    // Either the specific node or the literal wildcard node "mrultimaterewards.*"
                    // is accepted; the same check guards reset and editor.
                    if (!sender.hasPermission("mrultimaterewards.reload") && !sender.hasPermission("mrultimaterewards.*")) {
                        sender.sendMessage(getMessage("No-Permission", "&cYou do not have permission to perform this action!"));
                        return true;
                    }
                    // Reloads config.yml. messages.yml needs no reload because getMessage reads it
                    // on every call.
                    reloadConfig();
                    sender.sendMessage(getMessage("Reload-Success", "&aConfiguration files successfully reloaded!"));
                    return true;
                }

                if (sub.equals("help")) {
                    if (sender instanceof org.bukkit.entity.Player) {
                        MrLibHelper.showPluginHelp((org.bukkit.entity.Player) sender, "MrUltimateRewards", 1);
                    } else {
                        sender.sendMessage(MrLibColors.colorize(""));
                        sender.sendMessage(MrLibColors.colorize("  {#45FF59>}&lMrUltimateRewards{#A5FF6E<} &7v" + getDescription().getVersion()));
                        sender.sendMessage(MrLibColors.colorize("  &7Modern reward system for your server."));
                        sender.sendMessage(MrLibColors.colorize(""));
                        sender.sendMessage(MrLibColors.colorize("  &b/rewards &7- Open main reward menu."));
                        sender.sendMessage(MrLibColors.colorize("  &b/mur reload &7- Reload configurations."));
                        sender.sendMessage(MrLibColors.colorize("  &b/mur reset <player> <reward|all> &7- Reset user statistics."));
                        sender.sendMessage(MrLibColors.colorize("  &b/mur reset all &7- Reset entire database."));
                        sender.sendMessage(MrLibColors.colorize(""));
                    }
                    return true;
                }

                if (sub.equals("reset")) {
                    if (!sender.hasPermission("mrultimaterewards.reset") && !sender.hasPermission("mrultimaterewards.*")) {
                        sender.sendMessage(getMessage("No-Permission", "&cYou do not have permission to perform this action!"));
                        return true;
                    }

                    // Only exactly "/mur reset all" wipes everything. "/mur reset all x" goes to
                    // the per-player branch, where "all" is neither an online name nor a UUID, so
                    // it reports Player-Not-Found.
                    if (args.length == 2 && args[1].equalsIgnoreCase("all")) {
                        rewardManager.resetAll();
                        sender.sendMessage(getMessage("Reset-All-Success", "&cEntire database milestones reset successfully!"));
                        return true;
                    }

                    if (args.length >= 3) {
                        // Online players are matched by name. Offline players can only be targeted
                        // by their UUID string, and anything else ends with Player-Not-Found.
                        org.bukkit.entity.Player target = Bukkit.getPlayer(args[1]);
                        UUID targetUUID = (target != null) ? target.getUniqueId() : null;
                        if (targetUUID == null) {
                            try {
                                targetUUID = UUID.fromString(args[1]);
                            } catch (Exception e) {
                                sender.sendMessage(getMessage("Player-Not-Found", "&cPlayer not found or invalid UUID."));
                                return true;
                            }
                        }

                        String rewardId = args[2];
                        // The reward id is passed exactly as typed. Tab completion offers "all",
                        // "playtime" and the item keys of the reward menus.
                        rewardManager.resetPlayer(targetUUID, rewardId);
                        // The placeholders are filled with the raw arguments, so the reply shows
                        // the name or UUID exactly as entered.
                        sender.sendMessage(
                                getMessage("Reset-Success", "&aReset progress of &e[Player] &afor tier: &e[Reward]")
                                        .replace("[Player]", args[1])
                                        .replace("[Reward]", rewardId)
                        );
                        return true;
                    }

                    // Reached for "/mur reset" alone or with two arguments other than "all".
                    sender.sendMessage(getMessage("Reset-Usage", "&cUsage: /mur reset <player|all> [reward_id]"));
                    return true;
                }

                if (sub.equals("editor")) {
                    if (!sender.hasPermission("mrultimaterewards.admin") && !sender.hasPermission("mrultimaterewards.*")) {
                        sender.sendMessage(getMessage("No-Permission", "&cYou do not have permission to perform this action!"));
                        return true;
                    }
                    if (!(sender instanceof org.bukkit.entity.Player)) {
                        sender.sendMessage("This command can only be executed by players.");
                        return true;
                    }
                    // A new editor instance is created and opened on each call.
                    new eu.fenvilix.mrultimaterewards.menu.CodeEditorGUI(this).open((org.bukkit.entity.Player) sender);
                    return true;
                }
            }

            // Reached with no arguments or an unrecognised subcommand, so "/rewards foo" still
            // opens the main menu when typed with that label.
            if (label.equalsIgnoreCase("rewards") || label.equalsIgnoreCase("rew")) {
                if (sender instanceof org.bukkit.entity.Player) {
                    menuManager.openMainMenu((org.bukkit.entity.Player) sender);
                    return true;
                }
                sender.sendMessage(getMessage("Only-Players", "&cThis command can only be executed by players."));
                return true;
            }

            // Any other label without a recognised subcommand shows the help page to players or a
            // status block to the console.
            if (sender instanceof org.bukkit.entity.Player) {
                MrLibHelper.showPluginHelp((org.bukkit.entity.Player) sender, "MrUltimateRewards", 1);
            } else {
                sender.sendMessage(MrLibColors.colorize(""));
                sender.sendMessage(MrLibColors.colorize("  {#45FF59>}&lMrUltimateRewards{#A5FF6E<} &7v" + getDescription().getVersion()));
                sender.sendMessage(MrLibColors.colorize("  &7Modern reward system for your server."));
                sender.sendMessage(MrLibColors.colorize(""));
                sender.sendMessage(MrLibColors.colorize("  &fStatus: &aOperational"));
                sender.sendMessage(MrLibColors.colorize("  &fAuthor: &e_ExampleDev_"));
                sender.sendMessage(MrLibColors.colorize(""));
                sender.sendMessage(MrLibColors.colorize("  &7Type {#45FF59>}/mur help{#A5FF6E<} &7for commands."));
                sender.sendMessage(MrLibColors.colorize(""));
            }
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions are reported through the stats
            // library and answered with a generic message instead of Bukkit's usage text.
            eu.fenvilix.mrlibcore.stats.FenviLixStats.reportError("mrultimaterewards", t, "Error executing command: " + label);
            sender.sendMessage(MrLibColors.colorize("&cAn internal error occurred. The issue has been reported."));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Senders without mrultimaterewards.use get no suggestions, even if they hold the admin
        // nodes.
        if (!sender.hasPermission("mrultimaterewards.use")) return completions;

        if (args.length == 1) {
            List<String> subs = java.util.Arrays.asList("reload", "help", "reset", "editor");
            for (String s : subs) {
                // Suggestions are filtered by case-insensitive prefix, so "re" offers "reload" and
                // "reset".
                if (s.startsWith(args[0].toLowerCase())) completions.add(s);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            // "all" is offered whatever has been typed so far, followed by the online names that
            // match the prefix.
            completions.add("all");
            for (org.bukkit.entity.Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    completions.add(p.getName());
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            // Offers "all", "playtime" and the top-level item keys of the four reward menu files;
            // menu.yml is not consulted here.
            List<String> options = new ArrayList<>(java.util.Arrays.asList("all", "playtime"));
            String[] types = {"classic.yml", "calendar.yml", "playtimerewards.yml", "placeholderrewards.yml"};
            for (String type : types) {
                org.bukkit.configuration.file.YamlConfiguration cfg = menuManager.loadMenuConfig(type);
                if (cfg != null) {
                    String root = "";
                    if (type.equals("classic.yml")) root = "MrUltimateRewards.Classic-Menu";
                    else if (type.equals("calendar.yml")) root = "MrUltimateRewards.Advent-Menu";
                    else if (type.equals("playtimerewards.yml")) root = "MrUltimateRewards.Playtime-Menu";
                    else if (type.equals("placeholderrewards.yml")) root = "MrUltimateRewards.Placeholder-Menu";

                    org.bukkit.configuration.ConfigurationSection itemSec = cfg.getConfigurationSection(root + ".items");
                    if (itemSec != null) {
                        // getKeys(false) returns only the direct children of the items section,
                        // one per reward id.
                        options.addAll(itemSec.getKeys(false));
                    }
                }
            }
            for (String o : options) {
                if (o.toLowerCase().startsWith(args[2].toLowerCase())) {
                    completions.add(o);
                }
            }
        }
        return completions;
    }

    @EventHandler
    public void onTabCompleteEvent(org.bukkit.event.server.TabCompleteEvent event) {
        // Adds menu aliases to command completion, since aliases added by reflection or handled in
        // preprocessing may not be suggested otherwise. Config files are reloaded for every
        // completion request.
        String buffer = event.getBuffer();
        if (!buffer.startsWith("/")) return;

        String cmd = buffer.substring(1).toLowerCase();
        // A bare "/" gives a label of "", which every alias starts with, so all aliases are
        // offered.
        String[] split = cmd.split(" ");
        if (split.length == 0) return;

        String label = split[0];
        String[] types = {"classic.yml", "calendar.yml", "playtimerewards.yml", "placeholderrewards.yml", "menu.yml"};
        for (String type : types) {
            org.bukkit.configuration.file.YamlConfiguration cfg = menuManager.loadMenuConfig(type);
            if (cfg == null) continue;
            String root = "";
            if (type.equals("classic.yml")) root = "MrUltimateRewards.Classic-Menu";
            else if (type.equals("calendar.yml")) root = "MrUltimateRewards.Advent-Menu";
            else if (type.equals("playtimerewards.yml")) root = "MrUltimateRewards.Playtime-Menu";
            else if (type.equals("placeholderrewards.yml")) root = "MrUltimateRewards.Placeholder-Menu";
            else if (type.equals("menu.yml")) root = "MrUltimateRewards.Main-Menu";

            List<String> aliases = new ArrayList<>();
            if (cfg.isList(root + ".command-alias")) {
                aliases.addAll(cfg.getStringList(root + ".command-alias"));
            } else {
                String aliasStr = cfg.getString(root + ".command-alias", "");
                if (!aliasStr.isEmpty()) {
                    for (String s : aliasStr.split(",")) {
                        aliases.add(s.trim().toLowerCase());
                    }
                }
            }

            for (String a : aliases) {
                // Suggestions are added only while the first word is being typed, and only aliases
                // starting with it.
                if (a.startsWith(label) && split.length == 1) {
                    // The contains check keeps an alias from appearing twice when the server
                    // already suggests it.
                    if (!event.getCompletions().contains(a)) {
                        event.getCompletions().add(a);
                    }
                }
            }
        }
    }

    // Gettery
    public static MrUltimateRewards getInstance() {
        // Null until onEnable has run.
        return instance;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public CodeRewardManager getCodeRewardManager() {
        return codeRewardManager;
    }

    /**
     * On servers whose Bukkit class exposes getGlobalRegionScheduler, the task is scheduled
     * through the global region or async scheduler by reflection. Otherwise it falls back to the
     * classic Bukkit scheduler. Delay and period are always given in ticks.
     */
    private void runTaskTimer(Runnable runnable, long delay, long period, boolean async) {
        try {
            // Attempt Folia APIs if available on the server
            if (hasMethod(Bukkit.class, "getGlobalRegionScheduler")) {
                if (async) {
                    Object asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
                    // The async scheduler takes a TimeUnit, so ticks are turned into milliseconds
                    // at 50 per tick: 20 ticks becomes 1000 ms.
                    asyncScheduler.getClass().getMethod("runAtFixedRate", org.bukkit.plugin.Plugin.class, java.util.function.Consumer.class, long.class, long.class, java.util.concurrent.TimeUnit.class)
                            .invoke(asyncScheduler, this, (java.util.function.Consumer<Object>) (task) -> runnable.run(), delay * 50L, period * 50L, java.util.concurrent.TimeUnit.MILLISECONDS);
                } else {
                    Object globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                    // The global region scheduler takes ticks directly, so delay and period are
                    // passed unchanged.
                    globalScheduler.getClass().getMethod("runAtFixedRate", org.bukkit.plugin.Plugin.class, java.util.function.Consumer.class, long.class, long.class)
                            .invoke(globalScheduler, this, (java.util.function.Consumer<Object>) (task) -> runnable.run(), delay, period);
                }
                // Returns only after scheduling succeeds. Any reflection failure is swallowed and
                // falls through to the Bukkit scheduler.
                return;
            }
        } catch (Exception ignored) {}

        // Traditional Bukkit scheduler fallback
        if (async) {
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, runnable, delay, period);
        } else {
            Bukkit.getScheduler().runTaskTimer(this, runnable, delay, period);
        }
    }

    /**
     * Uses getMethod, so only a public method taking no arguments, declared or inherited, counts
     * as present.
     */
    private boolean hasMethod(Class<?> clazz, String methodName) {
        try {
            clazz.getMethod(methodName);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
