/*
 * Builds the plugin's chest menus from YAML files and handles the clicks on them, which mostly
 * claim rewards. Each open method rereads its file, lays decorations, places one item per reward
 * key and registers a click handler. Reward clicks go to claimTier, which checks the same
 * conditions the menu used to pick the item's state, runs the reward's actions, records the claim
 * through the reward manager, then reopens the menu and plays effects. Timestamps and claim
 * counters sit in one per-player store, read with getLastClaimed and written with setClaimed.
 * Reward codes come in through a form and validateAndClaimCode, which updates and saves the code
 * manager's data.
 */
package eu.fenvilix.mrultimaterewards.menu;

import eu.fenvilix.mrlibcore.gui.MrLibForm;
import eu.fenvilix.mrlibcore.gui.MrLibGUI;
import eu.fenvilix.mrlibcore.stats.FenviLixStats;
import eu.fenvilix.mrlibcore.title.MrLibTitle;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimaterewards.MrUltimateRewards;
import eu.fenvilix.mrultimaterewards.manager.CodeRewardManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * The class holds only the plugin reference. All menu, message and effect settings are reloaded
 * from disk on each call, so file edits take effect on the next open or click.
 */
public class MenuManager {

    /**
     * Supplies the data folder, the reward and code managers, the logger and the main config used
     * throughout.
     */
    private final MrUltimateRewards plugin;

    public MenuManager(MrUltimateRewards plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true once it has opened a menu whose command-alias matches cmd, ignoring case, and
     * false when nothing matches. Each built-in file is checked in the order of the array below,
     * then each custom menu file. The first match wins, so an alias shared by two files opens only
     * the earlier one.
     */
    public boolean openMenuByAlias(Player player, String cmd) {
        // loadMenuConfig copies any of these files that is missing from the bundled resources, so
        // an alias lookup can create default files on disk.
        String[] types = {"classic.yml", "calendar.yml", "playtimerewards.yml", "placeholderrewards.yml", "menu.yml"};
        for (String type : types) {
            YamlConfiguration cfg = loadMenuConfig(type);
            if (cfg == null) continue;
            // The same file-to-root mapping appears in claimTier. A renamed root must change in
            // both places, or claims will find no reward section.
            String root = "";
            if (type.equals("classic.yml")) root = "MrUltimateRewards.Classic-Menu";
            else if (type.equals("calendar.yml")) root = "MrUltimateRewards.Advent-Menu";
            else if (type.equals("playtimerewards.yml")) root = "MrUltimateRewards.Playtime-Menu";
            else if (type.equals("placeholderrewards.yml")) root = "MrUltimateRewards.Placeholder-Menu";
            else if (type.equals("menu.yml")) root = "MrUltimateRewards.Main-Menu";

            List<String> aliases = new ArrayList<>();
            // An alias can be a YAML list or one comma-separated string. For example, "daily,
            // rewards" becomes ["daily", "rewards"] after trimming. An empty string adds nothing.
            if (cfg.isList(root + ".command-alias")) {
                aliases.addAll(cfg.getStringList(root + ".command-alias"));
            } else {
                String aliasStr = cfg.getString(root + ".command-alias", "");
                if (!aliasStr.isEmpty()) {
                    for (String s : aliasStr.split(",")) aliases.add(s.trim());
                }
            }
            
            boolean matched = false;
            for (String a : aliases) {
                if (a.equalsIgnoreCase(cmd)) {
                    matched = true;
                    break;
                }
            }
            if (matched) {
                // Paged menus opened by alias always start at page 1.
                if (type.equals("classic.yml")) openClassicMenu(player);
                else if (type.equals("calendar.yml")) openAdventMenu(player, 1);
                else if (type.equals("playtimerewards.yml")) openPlaytimeMenu(player, 1);
                else if (type.equals("placeholderrewards.yml")) openPlaceholderMenu(player, 1);
                else if (type.equals("menu.yml")) openMainMenu(player);
                return true;
            }
        }

        // Check custom menus
        File customDir = new File(plugin.getDataFolder(), "customrewardsmenu");
        // Custom menus live in the customrewardsmenu folder. Only .yml files that contain the
        // Custom-Menu root are considered.
        if (customDir.exists() && customDir.isDirectory()) {
            File[] files = customDir.listFiles((dir, name) -> name.endsWith(".yml"));
            // File.listFiles returns null on an I/O error, and then no custom menu can match.
            if (files != null) {
                // listFiles gives no fixed order. If two custom files share an alias, which one
                // opens depends on the file system.
                for (File f : files) {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                    String root = "MrUltimateRewards.Custom-Menu";
                    if (cfg.contains(root)) {
                        List<String> aliases = new ArrayList<>();
                        if (cfg.isList(root + ".command-alias")) {
                            aliases.addAll(cfg.getStringList(root + ".command-alias"));
                        } else {
                            String aliasStr = cfg.getString(root + ".command-alias", "");
                            if (!aliasStr.isEmpty()) {
                                for (String s : aliasStr.split(",")) aliases.add(s.trim());
                            }
                        }
                        for (String a : aliases) {
                            if (a.equalsIgnoreCase(cmd)) {
                                openCustomMenu(player, f);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Resolves RewardTypes/<fileName> in the data folder. If the file is missing, the bundled copy
     * is written first without overwriting anything, then the file is parsed fresh. Callers pass
     * only the fixed names used in this class, which need a matching resource in the plugin jar.
     */
    public YamlConfiguration loadMenuConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), "RewardTypes/" + fileName);
        if (!file.exists()) {
            plugin.saveResource("RewardTypes/" + fileName, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }
    
    /**
     * Rereads messages.yml on each call and returns the Prefix value joined to the message at
     * MrUltimateRewards.<path>, or to def, colourised. Callers replace tokens such as [Time] after
     * colourising, so those tokens must survive MrLibColors unchanged.
     */
    private String getMessage(String path, String def) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        String prefix = cfg.getString("MrUltimateRewards.Prefix", "");
        return MrLibColors.colorize(prefix + cfg.getString("MrUltimateRewards." + path, def));
    }

    /**
     * Turns a slot spec into slot numbers, in order and with duplicates kept. "10, 12-14" gives
     * [10, 12, 13, 14]. Parts that fail to parse are skipped silently. A reversed range such as
     * "14-12" adds nothing because the loop never runs. A null or empty spec gives an empty list,
     * which callers treat as "skip this item".
     */
    private List<Integer> parseSlots(String slotsStr) {
        List<Integer> list = new ArrayList<>();
        if (slotsStr == null || slotsStr.isEmpty()) return list;
        for (String part : slotsStr.split(",")) {
            part = part.trim();
            if (part.contains("-")) {
                // Any part containing a dash is treated as a range. "-5" splits into "" and "5",
                // the empty start fails to parse, and the part is dropped. Negative slots
                // therefore cannot be written.
                String[] range = part.split("-");
                try {
                    int start = Integer.parseInt(range[0].trim());
                    int end = Integer.parseInt(range[1].trim());
                    for (int i = start; i <= end; i++) list.add(i);
                } catch (Exception ignored) {}
            } else {
                try { list.add(Integer.parseInt(part)); } catch (Exception ignored) {}
            }
        }
        return list;
    }

    /**
     * Places static filler items. Each child of decSec is one decoration that is put into every
     * slot its spec lists. The same ItemStack instance is used for all of those slots. Decorations
     * are applied before reward and navigation items, so a later setItem on the same slot replaces
     * them.
     */
    private void applyDecorations(MrLibGUI gui, ConfigurationSection decSec) {
        if (decSec == null) return;
        for (String key : decSec.getKeys(false)) {
            ConfigurationSection sec = decSec.getConfigurationSection(key);
            if (sec == null) continue;
            
            // Without a material the decoration is AIR. With a "BASE64:" prefix, matched in any
            // case, the rest becomes a textured head.
            String matStr = sec.getString("material", "AIR");
            ItemStack item;
            if (matStr.toUpperCase().startsWith("BASE64:")) {
                item = createBase64Head(matStr.substring("BASE64:".length()).trim());
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(MrLibColors.colorize(sec.getString("display-name", " ")));
                    List<String> lore = sec.getStringList("lore");
                    if (lore != null) {
                        List<String> coloredLore = new ArrayList<>();
                        for (String line : lore) coloredLore.add(MrLibColors.colorize(line));
                        meta.setLore(coloredLore);
                    }
                    item.setItemMeta(meta);
                }
            } else {
                // An unknown material name skips the whole decoration rather than falling back to
                // another item.
                Material mat = Material.matchMaterial(matStr);
                if (mat == null) continue;
                item = createItem(mat, sec.getString("display-name", " "), sec.getStringList("lore"));
            }
            List<Integer> slots = parseSlots(sec.getString("slots", ""));
            for (int slot : slots) {
                gui.setItem(slot, item);
            }
        }
    }

    /**
     * The hub menu. It has no permission check, unlike the reward menus. Each item's Menu-Route
     * chooses the menu opened on click.
     */
    public void openMainMenu(Player player) {
        YamlConfiguration menuCfg = loadMenuConfig("menu.yml");
        String title = menuCfg.getString("MrUltimateRewards.Main-Menu.title", "{#00b3ff>}MrUltimateRewards{#0081fa<}");
        int size = menuCfg.getInt("MrUltimateRewards.Main-Menu.size", 27);
        // The configured size is divided by 9 before it is handed to MrLibGUI, so 27 gives 3 and
        // 30 also gives 3.
        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title), size / 9);

        applyDecorations(gui, menuCfg.getConfigurationSection("MrUltimateRewards.Main-Menu.decorations"));

        ConfigurationSection itemsSec = menuCfg.getConfigurationSection("MrUltimateRewards.Main-Menu.items");
        if (itemsSec != null) {
            for (String key : itemsSec.getKeys(false)) {
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(key);
                if (itemSec == null) continue;

                // Only the first listed slot is used here. Slot 10 is used when none is given.
                List<Integer> slots = parseSlots(itemSec.getString("slots", "10"));
                if (slots.isEmpty()) continue;
                int slot = slots.get(0);
                
                String matStr = itemSec.getString("material", "CHEST");
                ItemStack item;
                if (matStr.toUpperCase().startsWith("BASE64:")) {
                    item = createBase64Head(matStr.substring("BASE64:".length()).trim());
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(MrLibColors.colorize(itemSec.getString("display-name")));
                        List<String> lore = itemSec.getStringList("lore");
                        if (lore != null) {
                            List<String> coloredLore = new ArrayList<>();
                            for (String line : lore) coloredLore.add(MrLibColors.colorize(line));
                            meta.setLore(coloredLore);
                        }
                        item.setItemMeta(meta);
                    }
                } else {
                    // An unknown material gives null, which createItem replaces with BARRIER.
                    Material mat = Material.matchMaterial(matStr);
                    item = createItem(mat, itemSec.getString("display-name"), itemSec.getStringList("lore"));
                }
                // The route is read once while the menu is built. It is compared ignoring case,
                // and a missing or unknown route makes the click do nothing.
                String route = itemSec.getString("Menu-Route");

                gui.setItem(slot, item, e -> {
                    if ("classic".equalsIgnoreCase(route)) openClassicMenu(player);
                    else if ("calendar".equalsIgnoreCase(route)) openAdventMenu(player, 1);
                    else if ("playtime".equalsIgnoreCase(route)) openPlaytimeMenu(player, 1);
                    else if ("placeholder".equalsIgnoreCase(route)) openPlaceholderMenu(player, 1);
                    else if ("code".equalsIgnoreCase(route)) openCodeInput(player);
                });
            }
        }
        gui.open(player);
    }

    /**
     * Shows cooldown-based rewards. Each item is ready to claim once cooldown-seconds (default
     * 86400, one day) have passed since its last recorded claim time.
     */
    private void openClassicMenu(Player player) {
        YamlConfiguration menuCfg = loadMenuConfig("classic.yml");
        String title = menuCfg.getString("MrUltimateRewards.Classic-Menu.title", "&#00b3ffClassic Rewards");
        int size = menuCfg.getInt("MrUltimateRewards.Classic-Menu.size", 27);
        String perm = menuCfg.getString("MrUltimateRewards.Classic-Menu.permission", "");
        
        // An empty permission string means the menu is open to everyone.
        if (!perm.isEmpty() && !player.hasPermission(perm)) {
            player.sendMessage(getMessage("Menu-No-Permission", "&cYou do not have permission to open this menu."));
            return;
        }

        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title), size / 9);
        applyDecorations(gui, menuCfg.getConfigurationSection("MrUltimateRewards.Classic-Menu.decorations"));

        ConfigurationSection itemsSec = menuCfg.getConfigurationSection("MrUltimateRewards.Classic-Menu.items");
        if (itemsSec != null) {
            for (String key : itemsSec.getKeys(false)) {
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(key);
                if (itemSec == null) continue;

                List<Integer> slots = parseSlots(itemSec.getString("slots", "10"));
                if (slots.isEmpty()) continue;
                int slot = slots.get(0);
                
                // The cooldown is turned into milliseconds to match the stored claim times and
                // currentTimeMillis.
                long cooldown = itemSec.getLong("cooldown-seconds", 86400) * 1000L;
                long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), "classic.yml", key);
                long now = System.currentTimeMillis();
                
                String state = "readytoclaim";
                String timeRemaining = "Ready to claim!";
                
                // A stored time far in the past makes the difference exceed the cooldown, so the
                // item shows as ready. Example: a cooldown of 86,400,000 ms and a claim 3,600,000
                // ms ago leave 82,800 s, which formatTime shows as "23h 0m 0s".
                if (now - lastClaim < cooldown) {
                    state = "claimed";
                    timeRemaining = formatTime((cooldown - (now - lastClaim)) / 1000L);
                }
                
                ItemStack rewardItem = buildItem(itemSec, state, timeRemaining);
                // The click does not trust the state shown on the item. claimTier checks the
                // cooldown again against the current time.
                gui.setItem(slot, rewardItem, e -> claimTier(player, "classic.yml", key));
            }
        }

        ConfigurationSection keysSec = menuCfg.getConfigurationSection("MrUltimateRewards.Classic-Menu.keys");
        if (keysSec != null) {
            for (String k : keysSec.getKeys(false)) {
                ConfigurationSection kSec = keysSec.getConfigurationSection(k);
                if (kSec == null) continue;
                String type = kSec.getString("type", "");
                List<Integer> slots = parseSlots(kSec.getString("slots", "22"));
                if (slots.isEmpty()) continue;
                int slot = slots.get(0);
                
                // Only keys of type "back" do anything in this menu. Other key types are read and
                // ignored.
                if ("back".equals(type)) gui.setItem(slot, buildKeyItem(kSec, "BARRIER", "{#ff0000>}Back{#ff3333<}"), e -> openMainMenu(player));
            }
        }
        
        gui.open(player);
    }

    /**
     * Shows playtime milestones, 28 per page. Page p covers keys (p-1)*28 up to p*28-1, so page 2
     * shows keys 28 to 55 in section order. The page number is added to the title.
     */
    private void openPlaytimeMenu(Player player, int page) {
        YamlConfiguration menuCfg = loadMenuConfig("playtimerewards.yml");
        String title = menuCfg.getString("MrUltimateRewards.Playtime-Menu.title", "&#00b3ffPlaytime Rewards");
        int size = menuCfg.getInt("MrUltimateRewards.Playtime-Menu.size", 54);
        String perm = menuCfg.getString("MrUltimateRewards.Playtime-Menu.permission", "");
        
        if (!perm.isEmpty() && !player.hasPermission(perm)) {
            player.sendMessage(getMessage("Menu-No-Permission", "&cYou do not have permission to open this menu."));
            return;
        }

        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title + " (" + page + ")"), size / 9);
        applyDecorations(gui, menuCfg.getConfigurationSection("MrUltimateRewards.Playtime-Menu.decorations"));

        ConfigurationSection itemsSec = menuCfg.getConfigurationSection("MrUltimateRewards.Playtime-Menu.items");
        if (itemsSec != null) {
            List<String> keys = new ArrayList<>(itemsSec.getKeys(false));
            int itemsPerPage = 28;
            int startIdx = (page - 1) * itemsPerPage;
            int endIdx = Math.min(startIdx + itemsPerPage, keys.size());

            // The 28 fallback slots match itemsPerPage. The loop runs at most 28 times per page,
            // so slotIdx stays within the array even when no item gives slots.
            int[] slotsFallback = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            int slotIdx = 0;

            for (int i = startIdx; i < endIdx; i++) {
                String key = keys.get(i);
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(key);
                if (itemSec == null) continue;

                long secondsNeeded = itemSec.getLong("seconds-needed", 21600);
                // An item's own mode wins over the menu-level Mode, and INFINITY is the default.
                // claimTier reads the mode the same way.
                String mode = itemSec.getString("mode", menuCfg.getString("MrUltimateRewards.Playtime-Menu.Mode", "INFINITY"));
                
                long currentSeconds = plugin.getRewardManager().getPlaytime(player.getUniqueId());
                long remaining = 0;
                
                if (mode.equalsIgnoreCase("INFINITY")) {
                    // INFINITY repeats every secondsNeeded, so this counts down to the next
                    // multiple. With 21600 needed and 50000 played, 50000 % 21600 = 6800, leaving
                    // 14800 s, shown as "4h 6m 40s". The result lies between 1 and secondsNeeded,
                    // so this mode shows a countdown and not "Unlocked!".
                    remaining = secondsNeeded - (currentSeconds % secondsNeeded);
                } else {
                    remaining = Math.max(0, secondsNeeded - currentSeconds);
                }

                String timeText = (remaining <= 0) ? "Unlocked!" : formatTime(remaining);
                // The claim counter shares the timestamp store, under the reward key with
                // "_claims" appended.
                long claimsMade = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), "playtimerewards.yml", key + "_claims");
                // Without max-claims, INFINITY allows unlimited claims and other modes allow one.
                int maxClaims = itemSec.getInt("max-claims", mode.equalsIgnoreCase("INFINITY") ? Integer.MAX_VALUE : 1);

                String state = "locked";
                if (mode.equalsIgnoreCase("INFINITY")) {
                    // Claims earned so far are the whole multiples of playtime. With 50000 s
                    // played and 21600 needed that is 2: a player with 1 claim sees readytoclaim,
                    // and a player with 2 sees locked.
                    long availableClaims = (currentSeconds / secondsNeeded);
                    if (claimsMade >= maxClaims) state = "claimed";
                    else if (claimsMade >= availableClaims) state = "locked";
                    else state = "readytoclaim";
                } else {
                    // In one-shot mode the item stays locked until playtime reaches secondsNeeded,
                    // and it shows as claimed once the counter reaches max-claims.
                    if (claimsMade >= maxClaims) state = "claimed";
                    else if (remaining <= 0) state = "readytoclaim";
                }

                List<Integer> slots = parseSlots(itemSec.getString("slots", ""));
                // Items with explicit slots do not use up fallback positions. Only unslotted items
                // take the next fallback slot in turn.
                int actualSlot = slots.isEmpty() ? slotsFallback[slotIdx++] : slots.get(0);

                ItemStack rewardItem = buildItem(itemSec, state, timeText);
                gui.setItem(actualSlot, rewardItem, e -> claimTier(player, "playtimerewards.yml", key));
            }

            // Navigation keys are placed only when an items section exists. Previous appears only
            // after page 1, and Next only when keys remain beyond this page.
            ConfigurationSection keysSec = menuCfg.getConfigurationSection("MrUltimateRewards.Playtime-Menu.keys");
            if (keysSec != null) {
                for (String k : keysSec.getKeys(false)) {
                    ConfigurationSection kSec = keysSec.getConfigurationSection(k);
                    if (kSec == null) continue;
                    String type = kSec.getString("type", "");
                    List<Integer> slots = parseSlots(kSec.getString("slots", "45"));
                    if (slots.isEmpty()) continue;
                    int slot = slots.get(0);
                    if ("previous-page".equals(type) && page > 1) {
                        gui.setItem(slot, buildKeyItem(kSec, "ARROW", "{#00b3ff>}Previous Page{#0081fa<}"), e -> openPlaytimeMenu(player, page - 1));
                    } else if ("next-page".equals(type) && endIdx < keys.size()) {
                        gui.setItem(slot, buildKeyItem(kSec, "ARROW", "{#00b3ff>}Next Page{#0081fa<}"), e -> openPlaytimeMenu(player, page + 1));
                    } else if ("back".equals(type)) {
                        gui.setItem(slot, buildKeyItem(kSec, "BARRIER", "{#ff0000>}Back{#ff3333<}"), e -> openMainMenu(player));
                    }
                }
            }
        }
        gui.open(player);
    }
    
    /**
     * Shows quests measured by a PlaceholderAPI number. Progress is the rise of that number above
     * a baseline kept by the reward manager, not the raw value. Paging and fallback slots work as
     * in the playtime menu.
     */
    private void openPlaceholderMenu(Player player, int page) {
        YamlConfiguration menuCfg = loadMenuConfig("placeholderrewards.yml");
        String title = menuCfg.getString("MrUltimateRewards.Placeholder-Menu.title", "&#00b3ffPlaceholder Quests");
        int size = menuCfg.getInt("MrUltimateRewards.Placeholder-Menu.size", 54);
        String perm = menuCfg.getString("MrUltimateRewards.Placeholder-Menu.permission", "");
        
        if (!perm.isEmpty() && !player.hasPermission(perm)) {
            player.sendMessage(getMessage("Menu-No-Permission", "&cYou do not have permission to open this menu."));
            return;
        }

        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title + " (" + page + ")"), size / 9);
        applyDecorations(gui, menuCfg.getConfigurationSection("MrUltimateRewards.Placeholder-Menu.decorations"));

        ConfigurationSection itemsSec = menuCfg.getConfigurationSection("MrUltimateRewards.Placeholder-Menu.items");
        if (itemsSec != null) {
            List<String> keys = new ArrayList<>(itemsSec.getKeys(false));
            int itemsPerPage = 28;
            int startIdx = (page - 1) * itemsPerPage;
            int endIdx = Math.min(startIdx + itemsPerPage, keys.size());

            int[] slotsFallback = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            int slotIdx = 0;

            for (int i = startIdx; i < endIdx; i++) {
                String key = keys.get(i);
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(key);
                if (itemSec == null) continue;

                String placeholder = itemSec.getString("placeholder", "%vault_balance%");
                double amountNeeded = itemSec.getDouble("amount-needed", 1000.0);
                String mode = itemSec.getString("mode", "INFINITY");

                double currentValue = getPlaceholderValue(player, placeholder);
                // The current reading is passed along with the key, and the reward manager returns
                // the stored baseline for this player and reward.
                double initialValue = plugin.getRewardManager().getInitialPlaceholder(player.getUniqueId(), "placeholderrewards.yml", key, currentValue);
                
                // A reading below the baseline counts as nothing earned rather than as negative
                // progress.
                double earned = Math.max(0, currentValue - initialValue);
                long claimsMade = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), "placeholderrewards.yml", key + "_claims");
                // In INFINITY mode the next claim unlocks at amount-needed times the claims made
                // plus one.
                double remaining = Math.max(0, amountNeeded * (mode.equalsIgnoreCase("INFINITY") ? claimsMade + 1 : 1) - earned);
                // Example in INFINITY mode: 1000 needed, 2 claims made and 2500 earned gives
                // max(0, 3000 - 2500) = 500, shown as "500". The text here is an amount, not a
                // time, although it fills the same lore tokens.
                String timeText = (remaining <= 0) ? "Unlocked!" : String.valueOf((int)remaining);

                int maxClaims = itemSec.getInt("max-claims", mode.equalsIgnoreCase("INFINITY") ? Integer.MAX_VALUE : 1);

                String state = "locked";
                if (mode.equalsIgnoreCase("INFINITY")) {
                    // Whole multiples earned: 2500 / 1000 truncates to 2. With 2 claims already
                    // made the item is locked until earned reaches 3000.
                    long availableClaims = (long) (earned / amountNeeded);
                    if (claimsMade >= maxClaims) state = "claimed";
                    else if (claimsMade >= availableClaims) state = "locked";
                    else state = "readytoclaim";
                } else {
                    if (claimsMade >= maxClaims) state = "claimed";
                    else if (remaining <= 0) state = "readytoclaim";
                }

                List<Integer> slots = parseSlots(itemSec.getString("slots", ""));
                int actualSlot = slots.isEmpty() ? slotsFallback[slotIdx++] : slots.get(0);

                // Each value is offered under a bracket token and a percent token, truncated to an
                // int. buildItem applies these only to lore lines, after the time tokens.
                Map<String, String> extraPlaceholders = new HashMap<>();
                extraPlaceholders.put("[Current]", String.valueOf((int)currentValue));
                extraPlaceholders.put("%current%", String.valueOf((int)currentValue));
                extraPlaceholders.put("[Initial]", String.valueOf((int)initialValue));
                extraPlaceholders.put("%initial%", String.valueOf((int)initialValue));
                extraPlaceholders.put("[Earned]", String.valueOf((int)earned));
                extraPlaceholders.put("%earned%", String.valueOf((int)earned));
                extraPlaceholders.put("[Remaining]", String.valueOf((int)remaining));
                extraPlaceholders.put("%remaining%", String.valueOf((int)remaining));
                extraPlaceholders.put("[Needed]", String.valueOf((int)amountNeeded));
                extraPlaceholders.put("%needed%", String.valueOf((int)amountNeeded));

                ItemStack rewardItem = buildItem(itemSec, state, timeText, extraPlaceholders);
                gui.setItem(actualSlot, rewardItem, e -> claimTier(player, "placeholderrewards.yml", key));
            }

            ConfigurationSection keysSec = menuCfg.getConfigurationSection("MrUltimateRewards.Placeholder-Menu.keys");
            if (keysSec != null) {
                for (String k : keysSec.getKeys(false)) {
                    ConfigurationSection kSec = keysSec.getConfigurationSection(k);
                    if (kSec == null) continue;
                    String type = kSec.getString("type", "");
                    List<Integer> slots = parseSlots(kSec.getString("slots", "45"));
                    if (slots.isEmpty()) continue;
                    int slot = slots.get(0);
                    if ("previous-page".equals(type) && page > 1) gui.setItem(slot, buildKeyItem(kSec, "ARROW", "{#00b3ff>}Previous Page{#0081fa<}"), e -> openPlaceholderMenu(player, page - 1));
                    else if ("next-page".equals(type) && endIdx < keys.size()) gui.setItem(slot, buildKeyItem(kSec, "ARROW", "{#00b3ff>}Next Page{#0081fa<}"), e -> openPlaceholderMenu(player, page + 1));
                    else if ("back".equals(type)) gui.setItem(slot, buildKeyItem(kSec, "BARRIER", "{#ff0000>}Back{#ff3333<}"), e -> openMainMenu(player));
                }
            }
        }
        gui.open(player);
    }

    /**
     * Returns 0 when PlaceholderAPI is not enabled or when the expanded text is not a plain
     * number. "1,234.5" fails Double.parseDouble and counts as 0.
     */
    private double getPlaceholderValue(Player player, String placeholder) {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return 0;
        String val = PlaceholderAPI.setPlaceholders(player, placeholder);
        try { return Double.parseDouble(val); } catch (Exception e) { return 0; }
    }

    /**
     * Shows the calendar. The title has no page suffix, unlike the other paged menus. DATE mode
     * lets each day be claimed once, and the date itself is checked only in claimTier. Any other
     * mode is progressive: days must be claimed in order, at least 24 hours apart, and the streak
     * resets after 48 hours without a claim.
     */
    private void openAdventMenu(Player player, int page) {
        YamlConfiguration menuCfg = loadMenuConfig("calendar.yml");
        String title = menuCfg.getString("MrUltimateRewards.Advent-Menu.title", "&#00b3ffAdvent Calendar");
        int size = menuCfg.getInt("MrUltimateRewards.Advent-Menu.size", 54);
        String perm = menuCfg.getString("MrUltimateRewards.Advent-Menu.permission", "");
        
        if (!perm.isEmpty() && !player.hasPermission(perm)) {
            player.sendMessage(getMessage("Menu-No-Permission", "&cYou do not have permission to open this menu."));
            return;
        }

        // active-month holds a month number from 1 to 12, compared with today's month in the
        // server's default time zone. 0 or less turns the check off.
        int activeMonth = menuCfg.getInt("MrUltimateRewards.Advent-Menu.active-month", 0);
        if (activeMonth > 0) {
            LocalDate localDate = LocalDate.now();
            if (localDate.getMonthValue() != activeMonth) {
                player.sendMessage(getMessage("Month-Restriction", "&cYou can only view the advent calendar during month: [Month]").replace("[Month]", String.valueOf(activeMonth)));
                return;
            }
        }

        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title), size / 9);
        applyDecorations(gui, menuCfg.getConfigurationSection("MrUltimateRewards.Advent-Menu.decorations"));

        ConfigurationSection itemsSec = menuCfg.getConfigurationSection("MrUltimateRewards.Advent-Menu.items");
        if (itemsSec != null) {
            List<String> keys = new ArrayList<>(itemsSec.getKeys(false));
            int itemsPerPage = 28; 
            int startIdx = (page - 1) * itemsPerPage;
            int endIdx = Math.min(startIdx + itemsPerPage, keys.size());

            int[] slotsFallback = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            int slotIdx = 0;

            for (int i = startIdx; i < endIdx; i++) {
                String key = keys.get(i);
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(key);
                if (itemSec == null) continue;

                // The mode is menu-wide here. Calendar items cannot override it as playtime items
                // can.
                String mode = menuCfg.getString("MrUltimateRewards.Advent-Menu.Mode", "PROGRESSIVE");
                String state = "locked";
                long now = System.currentTimeMillis();

                if (mode.equalsIgnoreCase("DATE")) {
                    long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), "calendar.yml", key);
                    // Any nonzero stored claim time marks the day as claimed. Unclaimed days all
                    // show as ready, whatever the date.
                    if (lastClaim > 0) state = "claimed";
                    else state = "readytoclaim"; 
                } else {
                    // AdventProgress holds the time of the last progressive claim and
                    // AdventCurrentDay the next day to claim. Both are stored as numbers in the
                    // claim store.
                    long adventProgress = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), "calendar.yml", "AdventProgress");
                    int currentDay = (int) plugin.getRewardManager().getLastClaimed(player.getUniqueId(), "calendar.yml", "AdventCurrentDay");
                    if (currentDay == 0) currentDay = 1;
                    // 172800000 ms is 48 hours. Past that gap the menu shows day 1 as current. The
                    // stored day stays as it is until claimTier records the next claim.
                    if (adventProgress > 0 && now - adventProgress > 172800000) currentDay = 1;

                    int keyDay = 1;
                    // A key that is not a number is treated as day 1.
                    try { keyDay = Integer.parseInt(key); } catch (Exception ignored) {}

                    if (keyDay < currentDay) state = "claimed";
                    else if (keyDay == currentDay) {
                        // 86400000 ms is 24 hours. The current day stays locked until a full day
                        // has passed since the previous claim.
                        if (adventProgress > 0 && now - adventProgress < 86400000) state = "locked";
                        else state = "readytoclaim";
                    } else state = "locked";
                }

                List<Integer> slots = parseSlots(itemSec.getString("slots", ""));
                int actualSlot = slots.isEmpty() ? slotsFallback[slotIdx++] : slots.get(0);

                // The calendar passes a fixed text for the time tokens, whatever the state.
                ItemStack rewardItem = buildItem(itemSec, state, "Ready to claim!");
                gui.setItem(actualSlot, rewardItem, e -> claimTier(player, "calendar.yml", key));
            }

            ConfigurationSection keysSec = menuCfg.getConfigurationSection("MrUltimateRewards.Advent-Menu.keys");
            if (keysSec != null) {
                for (String k : keysSec.getKeys(false)) {
                    ConfigurationSection kSec = keysSec.getConfigurationSection(k);
                    if (kSec == null) continue;
                    String type = kSec.getString("type", "");
                    List<Integer> slots = parseSlots(kSec.getString("slots", "45"));
                    if (slots.isEmpty()) continue;
                    int slot = slots.get(0);
                    if ("previous-page".equals(type) && page > 1) gui.setItem(slot, buildKeyItem(kSec, "ARROW", "{#00b3ff>}Previous Page{#0081fa<}"), e -> openAdventMenu(player, page - 1));
                    else if ("next-page".equals(type) && endIdx < keys.size()) gui.setItem(slot, buildKeyItem(kSec, "ARROW", "{#00b3ff>}Next Page{#0081fa<}"), e -> openAdventMenu(player, page + 1));
                    else if ("back".equals(type)) gui.setItem(slot, buildKeyItem(kSec, "BARRIER", "{#ff0000>}Back{#ff3333<}"), e -> openMainMenu(player));
                }
            }
        }
        gui.open(player);
    }

    /**
     * Runs all checks for one reward click, then grants the reward. The order is: reward section,
     * claim permission, IP limit, type-specific checks, actions, claim time, message, menu reopen
     * and success effects. Any failed check plays the failure effects, sends a message and returns
     * before anything is recorded, except the progressive calendar. Any Throwable is reported and
     * the player gets a generic message.
     */
    private void claimTier(Player player, String configName, String key) {
        try {
            YamlConfiguration menuCfg = loadMenuConfig(configName);
            String menuPath = "";
            // An unrecognised file name leaves the path empty, so the key would be looked up at
            // the root of the file.
            if (configName.equals("classic.yml")) menuPath = "MrUltimateRewards.Classic-Menu.items.";
            else if (configName.equals("calendar.yml")) menuPath = "MrUltimateRewards.Advent-Menu.items.";
            else if (configName.equals("playtimerewards.yml")) menuPath = "MrUltimateRewards.Playtime-Menu.items.";
            else if (configName.equals("placeholderrewards.yml")) menuPath = "MrUltimateRewards.Placeholder-Menu.items.";

            // A key missing from the file ends the claim silently, with no message or effects.
            ConfigurationSection rewardSec = menuCfg.getConfigurationSection(menuPath + key);
            if (rewardSec == null) return;

            // This is the per-reward permission. It is separate from the menu's own permission.
            String claimPerm = rewardSec.getString("permission", "");
            if (!claimPerm.isEmpty() && !player.hasPermission(claimPerm)) {
                triggerEffects(player, false);
                player.sendMessage(getMessage("Claim-No-Permission", "&cYou do not have permission to claim this reward!"));
                return;
            }

            long now = System.currentTimeMillis();

            // config.yml is read from disk on each claim instead of through plugin.getConfig().
            File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        
        // The IP limit defaults to enabled with one account per IP. The reward manager decides
        // whether this UUID may claim from this address, and a refusal blocks every reward type.
        if (cfg.getBoolean("MrUltimateRewards.IP-Limitation.Enabled", true)) {
            int max = cfg.getInt("MrUltimateRewards.IP-Limitation.Max-Accounts-Per-IP", 1);
            String ip = player.getAddress().getHostString();
            if (!plugin.getRewardManager().checkIPLimitation(player.getUniqueId(), ip, max)) {
                triggerEffects(player, false);
                player.sendMessage(getMessage("IP-Limit-Reached", "&cIP account limit reached! Maximum allowed: [Limit]").replace("[Limit]", String.valueOf(max)));
                return;
            }
        }

        if (configName.equals("classic.yml")) {
            // This is the same cooldown rule the classic menu uses to show its state. It is
            // checked again here against the current time.
            long cooldown = rewardSec.getLong("cooldown-seconds", 86400) * 1000L;
            long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), configName, key);
            if (now - lastClaim < cooldown) {
                triggerEffects(player, false);
                player.sendMessage(getMessage("On-Cooldown", "&cReward on cooldown!").replace("[Time]", formatTime((cooldown - (now - lastClaim)) / 1000L)));
                return;
            }
        } else if (configName.equals("calendar.yml")) {
            String mode = menuCfg.getString("MrUltimateRewards.Advent-Menu.Mode", "PROGRESSIVE");
            // In DATE mode the configured Date must match today's date, written as yyyy-MM-dd,
            // character for character. The parse only validates the value. If Date is missing or
            // unparseable, the exception is swallowed and the date check is skipped.
            if (mode.equalsIgnoreCase("DATE")) {
                String targetDate = rewardSec.getString("Date", "");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    sdf.parse(targetDate);
                    String currentDateStr = sdf.format(new Date());
                    if (!currentDateStr.equals(targetDate)) {
                        triggerEffects(player, false);
                        player.sendMessage(getMessage("Invalid-Date", "&cYou can only claim this reward on: [Date]").replace("[Date]", targetDate));
                        return;
                    }
                } catch (Exception ignored) {}
                
                // Each date reward can be claimed once. Its stored claim time is set at the end of
                // claimTier.
                long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), configName, key);
                if (lastClaim > 0) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Already-Claimed", "&cAlready claimed!"));
                    return;
                }
            } else {
                // Progressive mode. The rules match the menu's states: a 48 hour gap resets to day
                // 1, a smaller key day has already been claimed, only the current day's key is
                // accepted, and 24 hours must pass between claims.
                int currentDay = (int) plugin.getRewardManager().getLastClaimed(player.getUniqueId(), configName, "AdventCurrentDay");
                if (currentDay == 0) currentDay = 1;
                long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), configName, "AdventProgress");
                int keyDay = 1;
                try { keyDay = Integer.parseInt(key); } catch (Exception ignored) {}

                // The reset notice is sent even if a later check rejects this click. The reset
                // becomes permanent only when day 1 is actually claimed.
                if (lastClaim > 0 && now - lastClaim > 172800000) { 
                    currentDay = 1;
                    player.sendMessage(getMessage("Consecutive-Miss", "&cMissed claim interval. Reset to Day 1."));
                }
                // Example: with the current day at 3, key "2" gets Already-Claimed and key "4"
                // gets "Claim Day 3 first!".
                if (keyDay < currentDay) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Already-Claimed", "&cAlready claimed!"));
                    return;
                }
                // The key text is compared with the day number as a string, so a key written "03"
                // never matches day 3.
                if (!key.equals(String.valueOf(currentDay))) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Progress-Error", "&cClaim Day [Day] first!").replace("[Day]", String.valueOf(currentDay)));
                    return;
                }
                if (lastClaim > 0 && now - lastClaim < 86400000) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("On-Cooldown", "&cWait 24 hours for the next day!").replace("[Time]", "24h"));
                    return;
                }
                
                // Progress is stored here, before the reward actions run, and moves the next
                // claimable day forward by one.
                plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, "AdventCurrentDay", currentDay + 1);
                plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, "AdventProgress", now);
            }
        } else if (configName.equals("playtimerewards.yml")) {
            // The mode is resolved as in the playtime menu, so the menu and the claim agree on
            // which rule applies.
            String mode = rewardSec.getString("mode", menuCfg.getString("MrUltimateRewards.Playtime-Menu.Mode", "INFINITY"));
            long secondsNeeded = rewardSec.getLong("seconds-needed", 21600);
            long currentSeconds = plugin.getRewardManager().getPlaytime(player.getUniqueId());
            
            long claimsMade = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), configName, key + "_claims");
            int maxClaims = rewardSec.getInt("max-claims", mode.equalsIgnoreCase("INFINITY") ? Integer.MAX_VALUE : 1);

            // Checked first, so a reward that reached max-claims reports Already-Claimed rather
            // than Locked.
            if (claimsMade >= maxClaims) {
                triggerEffects(player, false);
                player.sendMessage(getMessage("Already-Claimed", "&cAlready claimed!"));
                return;
            }

            if (mode.equalsIgnoreCase("INFINITY")) {
                // Example: 50000 s played with 21600 needed gives 2 available claims. A third
                // claim waits until 64800 s, and the message shows the 14800 s left.
                long availableClaims = currentSeconds / secondsNeeded;
                if (claimsMade >= availableClaims) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Milestone-Locked", "&cMilestone locked!").replace("[Time]", formatTime(secondsNeeded - (currentSeconds % secondsNeeded))));
                    return;
                }
                plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, key + "_claims", claimsMade + 1);
            } else {
                // One-shot mode also increments the counter. With the default max-claims of 1, a
                // second click stops at the check above.
                if (currentSeconds < secondsNeeded) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Milestone-Locked", "&cMilestone locked!").replace("[Time]", formatTime(secondsNeeded - currentSeconds)));
                    return;
                }
                plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, key + "_claims", claimsMade + 1);
            }
        } else if (configName.equals("placeholderrewards.yml")) {
            String placeholder = rewardSec.getString("placeholder", "%vault_balance%");
            double amountNeeded = rewardSec.getDouble("amount-needed", 1000.0);
            // The mode comes only from the item, defaulting to INFINITY, as in the placeholder
            // menu.
            String mode = rewardSec.getString("mode", "INFINITY");
            
            double currentValue = getPlaceholderValue(player, placeholder);
            // The baseline is looked up the same way as when the menu was drawn.
            double initialValue = plugin.getRewardManager().getInitialPlaceholder(player.getUniqueId(), configName, key, currentValue);
            double earned = Math.max(0, currentValue - initialValue);
            long claimsMade = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), configName, key + "_claims");
            // The same remaining amount as the menu shows.
            double remaining = Math.max(0, amountNeeded * (mode.equalsIgnoreCase("INFINITY") ? claimsMade + 1 : 1) - earned);

            int maxClaims = rewardSec.getInt("max-claims", mode.equalsIgnoreCase("INFINITY") ? Integer.MAX_VALUE : 1);
            
            if (claimsMade >= maxClaims) {
                triggerEffects(player, false);
                player.sendMessage(getMessage("Already-Claimed", "&cAlready claimed!"));
                return;
            }
            
            if (mode.equalsIgnoreCase("INFINITY")) {
                // Whole multiples earned. The counter goes up by one per claim, so each further
                // claim needs another amountNeeded of progress.
                long availableClaims = (long) (earned / amountNeeded);
                if (claimsMade >= availableClaims) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Milestone-Locked", "&cMilestone locked!").replace("[Time]", String.valueOf((int)remaining)));
                    return;
                }
                plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, key + "_claims", claimsMade + 1);
            } else {
                // In one-shot mode the claim needs earned to reach amountNeeded.
                if (remaining > 0) {
                    triggerEffects(player, false);
                    player.sendMessage(getMessage("Milestone-Locked", "&cMilestone locked!").replace("[Time]", String.valueOf((int)remaining)));
                    return;
                }
                plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, key + "_claims", claimsMade + 1);
            }
        }

        // The reward's ActionSystem lines run before the claim time is recorded.
        List<String> actions = rewardSec.getStringList("ActionSystem");
        boolean closed = executeActionSystem(player, actions);

        // Every reward type records its claim time here. Classic cooldowns and DATE calendar days
        // read this value. The playtime and placeholder menus use their "_claims" counters
        // instead.
        plugin.getRewardManager().setClaimed(player.getUniqueId(), configName, key, now);
        player.sendMessage(getMessage("Claimed", "&aClaim successful!"));

        // The menu is reopened so item states reflect the new claim, unless an action already
        // closed the inventory. Paged menus come back at page 1.
        if (!closed) {
            if (configName.equals("classic.yml")) openClassicMenu(player);
            else if (configName.equals("calendar.yml")) openAdventMenu(player, 1);
            else if (configName.equals("playtimerewards.yml")) openPlaytimeMenu(player, 1);
            else if (configName.equals("placeholderrewards.yml")) openPlaceholderMenu(player, 1);
        }
        // Success effects come last, so their Close-Menu can close the reopened menu.
        triggerEffects(player, true);
        } catch (Throwable t) {
            // Any error in the claim ends here, after whatever steps had already run. Counters or
            // calendar progress stored before the error stay stored.
            FenviLixStats.reportError("mrultimaterewards", t, "Error claiming tier: " + key + " in " + configName);
            player.sendMessage(MrLibColors.colorize("&cAn internal error occurred. The issue has been reported."));
        }
    }

    /**
     * Runs reward lines in list order, each chosen by its leading tag. Lines with no known tag are
     * ignored. Returns true if any [close] line ran. A [close] does not stop the later lines.
     */
    private boolean executeActionSystem(Player player, List<String> actions) {
        boolean closed = false;
        if (actions == null || actions.isEmpty()) return closed;
        
        for (String action : actions) {
            action = action.trim();
            if (action.startsWith("[close]")) { 
                player.closeInventory(); 
                closed = true; 
            }
            else if (action.startsWith("[playsound]")) {
                try {
                    String rest = action.substring("[playsound]".length()).trim();
                    // Format: "[playsound] <SOUND> [volume] [pitch]", separated by single spaces.
                    // The name is upper-cased before the enum lookup. A bad name or number skips
                    // the line.
                    String[] parts = rest.split(" ");
                    Sound sound = Sound.valueOf(parts[0].trim().toUpperCase());
                    float vol = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1f;
                    float pitch = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 1f;
                    player.playSound(player.getLocation(), sound, vol, pitch);
                } catch(Exception ignored) {}
            }
            else if (action.startsWith("[actionbar]")) {
                String rest = action.substring("[actionbar]".length()).trim();
                player.sendActionBar(MrLibColors.colorize(rest));
            }
            else if (action.startsWith("[title]")) {
                try {
                    String rest = action.substring("[title]".length()).trim();
                    // Format: "[title] title;subtitle;fadeIn;stay;fadeOut". Missing timings
                    // default to 10, 40 and 10. A non-numeric timing skips the whole title.
                    String[] parts = rest.split(";");
                    String title = parts[0];
                    String sub = parts.length > 1 ? parts[1] : "";
                    int fadeIn = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 10;
                    int stay = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 40;
                    int fadeOut = parts.length > 4 ? Integer.parseInt(parts[4].trim()) : 10;
                    new MrLibTitle(plugin).show(player, title, sub, fadeIn, stay, fadeOut);
                } catch(Exception ignored) {}
            }
            else if (action.startsWith("[command]")) {
                String cmd = action.substring("[command]".length()).trim();
                // Runs as the console. Only [PlayerName] is replaced here, while custom menus
                // replace [Player].
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("[PlayerName]", player.getName()));
            }
            else if (action.startsWith("[premium-command]")) {
                try {
                    String rest = action.substring("[premium-command]".length()).trim();
                    // Format: "[premium-command] <permission> <command>". The first word is the
                    // permission and the rest is the command. A line with no space runs nothing,
                    // and the command is skipped when the player lacks the permission.
                    int space = rest.indexOf(" ");
                    if (space != -1) {
                        String perm = rest.substring(0, space);
                        String cmd = rest.substring(space + 1).trim();
                        if (player.hasPermission(perm)) {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("[PlayerName]", player.getName()));
                        }
                    }
                } catch(Exception ignored) {}
            }
        }
        return closed;
    }

    /**
     * Plays the Success or Failed block from Claim-Effects in config.yml. The file is read fresh
     * on each call. A missing block does nothing.
     */
    private void triggerEffects(Player player, boolean success) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        String path = success ? "MrUltimateRewards.Claim-Effects.Success" : "MrUltimateRewards.Claim-Effects.Failed";
        ConfigurationSection sec = cfg.getConfigurationSection(path);
        if (sec == null) return;

        // Close-Menu runs before the other effects. On success, claimTier calls this after
        // reopening the menu, so this can close the reopened menu.
        if (sec.getBoolean("Close-Menu", false)) player.closeInventory();

        String soundStr = sec.getString("Sound", "");
        if (!soundStr.isEmpty()) {
            try {
                String[] parts = soundStr.split(";");
                // Sound uses "NAME;volume;pitch" with semicolons, unlike [playsound], and the name
                // is not upper-cased. It must match the enum constant's case.
                Sound sound = Sound.valueOf(parts[0].trim());
                float vol = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1f;
                float pitch = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 1f;
                player.playSound(player.getLocation(), sound, vol, pitch);
            } catch(Exception ignored) {}
        }

        String actionbar = sec.getString("Actionbar", "");
        if (!actionbar.isEmpty()) {
            player.sendActionBar(MrLibColors.colorize(actionbar));
        }
        
        String titleStr = sec.getString("Title", "");
        if (!titleStr.isEmpty()) {
            try {
                String[] parts = titleStr.split(";");
                String title = parts[0];
                String sub = parts.length > 1 ? parts[1] : "";
                int fadeIn = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 10;
                int stay = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 40;
                int fadeOut = parts.length > 4 ? Integer.parseInt(parts[4].trim()) : 10;
                new MrLibTitle(plugin).show(player, title, sub, fadeIn, stay, fadeOut);
            } catch(Exception ignored) {}
        }
    }

    /**
     * Builds a navigation item, with defaultMat and defaultName used when the key section leaves
     * them out. An unknown material falls back to BARRIER. custom-model-data here is a plain
     * integer.
     */
    private ItemStack buildKeyItem(ConfigurationSection kSec, String defaultMat, String defaultName) {
        if (kSec == null) return createItem(Material.matchMaterial(defaultMat), defaultName);
        String matStr = kSec.getString("material", defaultMat);
        String name = kSec.getString("display-name", defaultName);
        List<String> lore = kSec.getStringList("lore");
        boolean glowing = kSec.getBoolean("glowing", false);

        ItemStack item;
        if (matStr.toUpperCase().startsWith("BASE64:")) {
            item = createBase64Head(matStr.substring("BASE64:".length()).trim());
        } else {
            Material mat = Material.matchMaterial(matStr.toUpperCase());
            if (mat == null) mat = Material.BARRIER;
            item = new ItemStack(mat);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MrLibColors.colorize(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) coloredLore.add(MrLibColors.colorize(line));
                meta.setLore(coloredLore);
            }
            if (glowing) {
                // Glow is a level-1 enchantment added with ignoreLevelRestriction set to true.
                // HIDE_ENCHANTS hides it from the tooltip, so only the shimmer shows.
                meta.addEnchant(Enchantment.ARROW_DAMAGE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            if (kSec.contains("custom-model-data")) {
                meta.setCustomModelData(kSec.getInt("custom-model-data"));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Overload for menus with no extra lore tokens.
     */
    private ItemStack buildItem(ConfigurationSection sec, String state, String timeRemaining) {
        return buildItem(sec, state, timeRemaining, new HashMap<>());
    }

    /**
     * Builds a reward item for one state. A child of states named after the state can override
     * material, display-name, lore, glowing and custom-model-data one field at a time. Other
     * fields come from the item section itself. A null section gives a plain BARRIER.
     */
    private ItemStack buildItem(ConfigurationSection sec, String state, String timeRemaining, Map<String, String> extraPlaceholders) {
        if (sec == null) return new ItemStack(Material.BARRIER);

        ConfigurationSection statesSec = sec.getConfigurationSection("states");
        ConfigurationSection stateSec = statesSec != null ? statesSec.getConfigurationSection(state) : null;

        String matStr = null;
        // Material priority: the state's material, then the item's, then the first state in the
        // section that has one, then BARRIER. For example, an item with only
        // states.claimed.material uses that material even while it is ready to claim.
        if (stateSec != null && stateSec.contains("material")) {
            matStr = stateSec.getString("material");
        } else if (sec.contains("material")) {
            matStr = sec.getString("material");
        } else if (statesSec != null) {
            for (String sKey : statesSec.getKeys(false)) {
                ConfigurationSection s = statesSec.getConfigurationSection(sKey);
                if (s != null && s.contains("material")) {
                    matStr = s.getString("material");
                    break;
                }
            }
        }
        
        if (matStr == null) matStr = "BARRIER";

        ItemStack item;
        if (matStr.toUpperCase().startsWith("BASE64:")) {
            item = createBase64Head(matStr.substring("BASE64:".length()).trim());
        } else {
            // matchMaterial is tried first and Material.valueOf second. A name neither accepts
            // becomes BARRIER.
            Material mat = Material.matchMaterial(matStr.toUpperCase());
            if (mat == null) {
                try {
                    mat = Material.valueOf(matStr.toUpperCase());
                } catch (Exception e) {
                    mat = Material.BARRIER;
                }
            }
            item = new ItemStack(mat);
        }

        // Only lore lines get token replacement. The display name is colourised as written.
        String name = stateSec != null && stateSec.contains("display-name") ? stateSec.getString("display-name") : sec.getString("display-name", " ");
        List<String> lore = stateSec != null && stateSec.contains("lore") ? stateSec.getStringList("lore") : sec.getStringList("lore");
        boolean glowing = stateSec != null && stateSec.contains("glowing") ? stateSec.getBoolean("glowing") : sec.getBoolean("glowing", false);

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MrLibColors.colorize(name));
            List<String> coloredLore = new ArrayList<>();
            // [TimeRemaining], [Time] and %time% all take the same text. The caller's extra tokens
            // are applied after them.
            for (String line : lore) {
                String processed = line.replace("[TimeRemaining]", timeRemaining)
                                       .replace("[Time]", timeRemaining)
                                       .replace("%time%", timeRemaining);
                if (extraPlaceholders != null) {
                    for (Map.Entry<String, String> entry : extraPlaceholders.entrySet()) {
                        processed = processed.replace(entry.getKey(), entry.getValue());
                    }
                }
                coloredLore.add(MrLibColors.colorize(processed));
            }
            meta.setLore(coloredLore);
            
            if (glowing) {
                meta.addEnchant(Enchantment.ARROW_DAMAGE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            
            // Model data can be a section with enabled and value, taken from the state if it has
            // the key and otherwise from the item. It can also be a plain integer, which is read
            // only from the item section. A section with enabled false or missing sets nothing.
            if (sec.contains("custom-model-data") || (stateSec != null && stateSec.contains("custom-model-data"))) {
                ConfigurationSection cmdSec = stateSec != null && stateSec.contains("custom-model-data") ? stateSec.getConfigurationSection("custom-model-data") : sec.getConfigurationSection("custom-model-data");
                if (cmdSec != null && cmdSec.contains("enabled") && cmdSec.getBoolean("enabled", false)) {
                    meta.setCustomModelData(cmdSec.getInt("value", 0));
                } else if (sec.contains("custom-model-data") && !sec.isConfigurationSection("custom-model-data")) {
                    meta.setCustomModelData(sec.getInt("custom-model-data"));
                }
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Returns a player head textured from a Base64 texture value. It returns a legacy skull item
     * when PLAYER_HEAD does not exist, or BARRIER when neither exists. An empty value, missing
     * meta or a value with no texture URL gives an untextured head. The profile API is tried
     * first, then a reflection path through the authlib GameProfile class.
     */
    private ItemStack createBase64Head(String base64) {
        ItemStack skull;
        try {
            skull = new ItemStack(Material.valueOf("PLAYER_HEAD"));
        } catch (IllegalArgumentException e) {
            try {
                // Legacy servers use a skull item with damage value 3 for a player head.
                skull = new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short)3);
            } catch (Exception ex) {
                return new ItemStack(Material.BARRIER);
            }
        }
        
        if (base64 == null || base64.isEmpty()) return skull;
        
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta == null) return skull;

        try {
            String urlStr = getTextureUrl(base64);
            if (urlStr == null) return skull;
            
            // The UUID is derived from the texture bytes, so the same texture always gets the same
            // profile UUID.
            UUID uuid = UUID.nameUUIDFromBytes(base64.getBytes());
            PlayerProfile profile = Bukkit.createPlayerProfile(uuid, "custom_head");
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URL(urlStr));
            
            meta.setOwnerProfile(profile);
            skull.setItemMeta(meta);
        } catch (Throwable paperEx) {
            // This path runs only if the profile API step threw. It builds a GameProfile with a
            // random UUID, adds a "textures" property holding the raw value, and puts it into the
            // meta.
            try {
                Class<?> profileClass = Class.forName("com.mojang.authlib.GameProfile");
                Constructor<?> profileConstructor = profileClass.getConstructor(UUID.class, String.class);
                Object profile = profileConstructor.newInstance(UUID.randomUUID(), "");
                
                Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
                Object property = null;
                try {
                    // The property constructor takes either two strings or three, with the third
                    // passed as null.
                    Constructor<?> propertyConstructor = propertyClass.getConstructor(String.class, String.class);
                    property = propertyConstructor.newInstance("textures", base64);
                } catch (NoSuchMethodException nme) {
                    Constructor<?> propertyConstructor = propertyClass.getConstructor(String.class, String.class, String.class);
                    property = propertyConstructor.newInstance("textures", base64, null);
                }
                
                Method getProperties = null;
                // The property map is reached through getProperties() or, failing that,
                // properties().
                try { getProperties = profileClass.getMethod("getProperties"); } 
                catch (NoSuchMethodException ignored) { getProperties = profileClass.getMethod("properties"); }
                Object properties = getProperties.invoke(profile);
                
                try {
                    Method put = properties.getClass().getMethod("put", Object.class, Object.class);
                    put.invoke(properties, "textures", property);
                } catch (Exception e) {}
                
                try {
                    // The profile goes into the meta's private "profile" field, or through a
                    // declared setProfile method when that field does not exist.
                    Field profileField = meta.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);
                    profileField.set(meta, profile);
                } catch (NoSuchFieldException e) {
                    try {
                        Method setProfile = meta.getClass().getDeclaredMethod("setProfile", profileClass);
                        setProfile.setAccessible(true);
                        setProfile.invoke(meta, profile);
                    } catch (Exception ignored) {}
                }
                
                skull.setItemMeta(meta);
            } catch (Exception fallbackEx) {
                // A failed fallback is logged, and the head is returned without a texture.
                plugin.getLogger().warning("Failed to create Base64 skull via fallback: " + fallbackEx.getMessage());
            }
        }
        return skull;
    }
    
    /**
     * Decodes the value as standard Base64 and returns the first quoted "url" value that starts
     * with http. Returns null on invalid Base64 or when there is no such entry. The bytes are read
     * with the platform's default charset.
     */
    private String getTextureUrl(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            String decoded = new String(bytes);
            Pattern pattern = Pattern.compile("\"url\"\\s*:\\s*\"(http[^\"]+)\"");
            Matcher matcher = pattern.matcher(decoded);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception ignored) {}
        return null;
    }

    private ItemStack createItem(Material mat, String name) {
        return createItem(mat, name, new ArrayList<>());
    }

    /**
     * A null material becomes BARRIER. The lore list must not be null, since it is iterated
     * directly.
     */
    private ItemStack createItem(Material mat, String name, List<String> lore) {
        if (mat == null) mat = Material.BARRIER;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MrLibColors.colorize(name));
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                coloredLore.add(MrLibColors.colorize(line));
            }
            meta.setLore(coloredLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Formats seconds as "Xd Xh Xm Xs", printing each unit from the largest nonzero one down.
     * 90061 gives "1d 1h 1m 1s", 3605 gives "1h 0m 5s" and 59 gives "59s".
     */
    private String formatTime(long totalSeconds) {
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0 || days > 0) sb.append(hours).append("h ");
        if (minutes > 0 || hours > 0 || days > 0) sb.append(minutes).append("m ");
        sb.append(seconds).append("s");
        return sb.toString().trim();
    }

    /**
     * Opens a menu from a file in customrewardsmenu. Each item is placed in every slot it lists,
     * and a click runs its commands directly. Unlike the reward menus, clicks do not go through
     * claimTier and nothing is recorded per player. A missing file opens nothing.
     */
    public void openCustomMenu(Player player, File file) {
        if (file == null || !file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        String title = cfg.getString("MrUltimateRewards.Custom-Menu.title", "Custom Rewards");
        int size = cfg.getInt("MrUltimateRewards.Custom-Menu.size", 27);
        String perm = cfg.getString("MrUltimateRewards.Custom-Menu.permission", "");

        if (!perm.isEmpty() && !player.hasPermission(perm)) {
            player.sendMessage(getMessage("Menu-No-Permission", "&cYou do not have permission to open this menu."));
            return;
        }

        MrLibGUI gui = new MrLibGUI(MrLibColors.colorize(title), size / 9);
        applyDecorations(gui, cfg.getConfigurationSection("MrUltimateRewards.Custom-Menu.decorations"));

        ConfigurationSection itemsSec = cfg.getConfigurationSection("MrUltimateRewards.Custom-Menu.items");
        if (itemsSec != null) {
            for (String key : itemsSec.getKeys(false)) {
                ConfigurationSection itemSec = itemsSec.getConfigurationSection(key);
                if (itemSec == null) continue;

                // Unlike the reward menus, custom items fill every listed slot. Each slot gets the
                // same ItemStack and an equivalent handler.
                List<Integer> slots = parseSlots(itemSec.getString("slots", "10"));
                if (slots.isEmpty()) continue;

                String matStr = itemSec.getString("material", "CHEST");
                String name = itemSec.getString("display-name", " ");
                List<String> lore = itemSec.getStringList("lore");
                boolean glowing = itemSec.getBoolean("glowing", false);

                ItemStack item;
                // Items with states take their base look from the ready-to-claim state
                if (itemSec.contains("states")) {
                    // The display name set below replaces the one buildItem chose. The lore is
                    // replaced only when the item section has its own lore.
                    item = buildItem(itemSec, "readytoclaim", "");
                } else if (matStr.toUpperCase().startsWith("BASE64:")) {
                    item = createBase64Head(matStr.substring("BASE64:".length()).trim());
                } else {
                    Material mat = Material.matchMaterial(matStr);
                    // An unknown material falls back to CHEST here, not BARRIER.
                    item = new ItemStack(mat == null ? Material.CHEST : mat);
                }
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(MrLibColors.colorize(name));
                    if (lore != null && !lore.isEmpty()) {
                        List<String> coloredLore = new ArrayList<>();
                        for (String line : lore) coloredLore.add(MrLibColors.colorize(line));
                        meta.setLore(coloredLore);
                    }
                    if (glowing) {
                        meta.addEnchant(Enchantment.ARROW_DAMAGE, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                    if (itemSec.contains("custom-model-data")) {
                        meta.setCustomModelData(itemSec.getInt("custom-model-data"));
                    }
                    item.setItemMeta(meta);
                }

                for (int slot : slots) {
                    gui.setItem(slot, item, e -> {
                        // The handler reads from the section loaded when the menu opened, so file
                        // edits apply only after the menu is reopened.
                        String claimPerm = itemSec.getString("claim-permission", "");
                        if (!claimPerm.isEmpty() && !player.hasPermission(claimPerm)) {
                            player.sendMessage(getMessage("Claim-No-Permission", "&cYou do not have permission to claim this reward!"));
                            triggerEffects(player, false);
                            return;
                        }

                        List<String> commands = itemSec.getStringList("commands");
                        if (commands != null && !commands.isEmpty()) {
                            for (String cmd : commands) {
                                String processed = cmd.replace("[Player]", player.getName());
                                // A leading [CONSOLE] is stripped. Both branches dispatch as the
                                // console, so the prefix changes only the text of the command.
                                if (processed.startsWith("[CONSOLE]")) {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processed.substring("[CONSOLE]".length()).trim());
                                } else {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processed);
                                }
                            }
                            // Success effects and the claimed message appear only when there are
                            // commands to run.
                            triggerEffects(player, true);
                            player.sendMessage(getMessage("Claimed", "&aYou have successfully claimed your reward!"));
                        }
                        // close-menu defaults to true and runs even when the item has no commands.
                        if (itemSec.getBoolean("close-menu", true)) player.closeInventory();
                    });
                }
            }
        }
        gui.open(player);
    }

    /**
     * Opens a one-field form. A null or empty submission is dropped with no message.
     */
    public void openCodeInput(Player player) {
        new MrLibForm("Enter Reward Code")
            .addText("code", "Type your code here")
            .onSubmit(result -> {
                String code = result.getString("code");
                if (code != null && !code.isEmpty()) {
                    validateAndClaimCode(player, code);
                }
            })
            .open(player);
    }

    /**
     * Checks run in this order: the code exists, it has not expired, it is under its use limit,
     * the permission allows it, and this player has not used it. The first failure sends a message
     * from the main config, without the messages.yml prefix, and stops. For expiry and max uses,
     * -1 means no limit.
     */
    private void validateAndClaimCode(Player player, String code) {
        CodeRewardManager.CodeData data = plugin.getCodeRewardManager().getCode(code);
        if (data == null) {
            player.sendMessage(MrLibColors.colorize(plugin.getConfig().getString("MrUltimateRewards.Messages.Code-Invalid", "&cInvalid code!")));
            return;
        }

        // Expiry is compared in epoch milliseconds against the current time.
        if (data.getExpiryDate() != -1 && System.currentTimeMillis() > data.getExpiryDate()) {
            player.sendMessage(MrLibColors.colorize(plugin.getConfig().getString("MrUltimateRewards.Messages.Code-Expired", "&cThis code has expired!")));
            return;
        }

        if (data.getMaxUses() != -1 && data.getCurrentUses() >= data.getMaxUses()) {
            player.sendMessage(MrLibColors.colorize(plugin.getConfig().getString("MrUltimateRewards.Messages.Code-Max-Uses", "&cThis code has reached its maximum usage limit!")));
            return;
        }

        if (!data.getPermission().isEmpty() && !player.hasPermission(data.getPermission())) {
            player.sendMessage(MrLibColors.colorize(plugin.getConfig().getString("MrUltimateRewards.Messages.Code-No-Permission", "&cYou don't have permission to use this code!")));
            return;
        }

        if (data.getUsedBy().contains(player.getUniqueId().toString())) {
            player.sendMessage(MrLibColors.colorize(plugin.getConfig().getString("MrUltimateRewards.Messages.Code-Already-Used", "&cYou have already used this code!")));
            return;
        }

        // Code is valid, claim it!
        data.setCurrentUses(data.getCurrentUses() + 1);
        // The use count and the player's UUID are recorded and saved before any feedback or reward
        // runs. A failure in a later step still leaves the code marked as used.
        data.getUsedBy().add(player.getUniqueId().toString());
        plugin.getCodeRewardManager().saveCodes();

        // Use Custom sound if available, else default success
        if (!data.getCustomSound().isEmpty()) {
            try {
                // The custom sound uses "NAME volume pitch" separated by spaces, and the name is
                // upper-cased. When set, it replaces the configured success effects entirely.
                String[] parts = data.getCustomSound().split(" ");
                Sound sound = Sound.valueOf(parts[0].toUpperCase());
                float vol = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
                float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;
                player.playSound(player.getLocation(), sound, vol, pitch);
            } catch (Exception ignored) {}
        } else {
            // Success effects
            triggerEffects(player, true); 
        }

        if (!data.getCustomMessage().isEmpty()) {
            player.sendMessage(MrLibColors.colorize(data.getCustomMessage()));
        }

        if (!data.getCustomTitle().isEmpty() || !data.getCustomSubtitle().isEmpty()) {
            // The title is shown when either line is set, with fixed timings of 10, 40 and 10.
            new MrLibTitle(plugin).show(player, data.getCustomTitle(), data.getCustomSubtitle(), 10, 40, 10);
        }

        // The action bar is the last feedback step. The code's reward lines then run through
        // executeActionSystem, and its close result is not used here.
        if (!data.getCustomActionBar().isEmpty()) {
            player.sendActionBar(MrLibColors.colorize(data.getCustomActionBar()));
        }

        // Execute rewards
        executeActionSystem(player, data.getRewards());
    }
}
