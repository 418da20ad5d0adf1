/*
 * Builds a three-row chest menu for editing one reward code, and reads new values from chat
 * instead of from inventory clicks. Clicking a setting item calls promptChat, which closes the
 * menu and registers a temporary listener for the clicker's next chat line. That line reaches a
 * callback, which mutates the shared CodeData in place and calls saveCodes on the manager. The
 * callback then rebuilds the items with refresh and reopens this menu for the player. The parent
 * menu is only reopened by the Back item.
 */
package eu.fenvilix.mrultimaterewards.menu;

import eu.fenvilix.mrlibcore.gui.MrLibGUI;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimaterewards.MrUltimateRewards;
import eu.fenvilix.mrultimaterewards.manager.CodeRewardManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CodeDetailGUI extends MrLibGUI {

    private final MrUltimateRewards plugin;
    /**
     * Edited in place by the prompt callbacks and never replaced, so the caller's reference sees
     * the same changes.
     */
    private final CodeRewardManager.CodeData data;
    /**
     * Reopened as it is by the Back item, with no refresh call made on it here.
     */
    private final MrLibGUI parent;

    public CodeDetailGUI(MrUltimateRewards plugin, CodeRewardManager.CodeData data, MrLibGUI parent) {
        // Three rows give 27 slots, so the edit items fill slots 10 to 14 of the middle row and
        // Back sits at 22, the centre of the bottom row.
        super(MrLibColors.colorize("{#00b3ff>}MrUltimateRewards{#0081fa<} &8» &b" + data.getCode()), 3);
        this.plugin = plugin;
        this.data = data;
        this.parent = parent;
        // Items must exist before the first open, so the constructor builds them once.
        refresh();
    }

    public void refresh() {
        // Clearing first lets refresh run again after every edit, because the lore showing current
        // values is only computed here and would otherwise go stale.
        getInventory().clear();
        fillBorder(new ItemStack(Material.GRAY_STAINED_GLASS_PANE));

        // Expiry
        setItem(10, createEditItem(Material.CLOCK, "&eSet Expiry Date", 
                "&7Current: &f" + (data.getExpiryDate() == -1 ? "Never" : new Date(data.getExpiryDate())),
                "&7Format: dd/MM/yyyy HH:mm or -1 for never"), e -> {
            // -1 is the value for no expiry, matching the Never shown in the lore.
            promptChat((Player) e.getWhoClicked(), "Enter expiry date (dd/MM/yyyy HH:mm) or -1:", input -> {
                if (input.equals("-1")) data.setExpiryDate(-1);
                else {
                    try {
                        // The input is read as local time in the JVM's default zone and stored as
                        // epoch milliseconds.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        data.setExpiryDate(sdf.parse(input).getTime());
                    } catch (Exception ex) {
                        ((Player) e.getWhoClicked()).sendMessage(MrLibColors.colorize("&cInvalid date format!"));
                        // For a bad date nothing is saved, and the method returns before refresh
                        // and reopen, so the menu stays closed.
                        return;
                    }
                }
                plugin.getCodeRewardManager().saveCodes();
                refresh();
                open((Player) e.getWhoClicked());
            });
        });

        // Max Uses
        setItem(11, createEditItem(Material.BARRIER, "&eSet Max Uses",
                "&7Current: &f" + (data.getMaxUses() == -1 ? "Infinite" : data.getMaxUses()),
                "&7Enter -1 for infinite"), e -> {
            promptChat((Player) e.getWhoClicked(), "Enter max uses or -1:", input -> {
                try {
                    // Any integer is stored, including negatives other than -1. Input that is not
                    // a number skips the save but still falls through to refresh and reopen.
                    data.setMaxUses(Integer.parseInt(input));
                    plugin.getCodeRewardManager().saveCodes();
                } catch (Exception ex) {
                    ((Player) e.getWhoClicked()).sendMessage(MrLibColors.colorize("&cInvalid number!"));
                }
                refresh();
                open((Player) e.getWhoClicked());
            });
        });

        // Permission
        setItem(12, createEditItem(Material.NAME_TAG, "&eSet Permission",
                "&7Current: &f" + (data.getPermission().isEmpty() ? "None" : data.getPermission())), e -> {
            promptChat((Player) e.getWhoClicked(), "Enter permission or 'none':", input -> {
                // "none" in any case becomes the empty string, which the lore then shows as None.
                data.setPermission(input.equalsIgnoreCase("none") ? "" : input);
                plugin.getCodeRewardManager().saveCodes();
                refresh();
                open((Player) e.getWhoClicked());
            });
        });

        // Rewards
        setItem(13, createEditItem(Material.CHEST, "&eManage Rewards", "&7Currently has &f" + data.getRewards().size() + " &7actions."), e -> {
            promptChat((Player) e.getWhoClicked(), "Enter reward action (e.g. [command] money give [PlayerName] 100) or 'clear':", input -> {
                // Changes the list from getRewards directly. "clear" in any case empties it, and
                // any other text is appended as one action line, so duplicates are kept.
                if (input.equalsIgnoreCase("clear")) data.getRewards().clear();
                else data.getRewards().add(input);
                plugin.getCodeRewardManager().saveCodes();
                refresh();
                open((Player) e.getWhoClicked());
            });
        });

        // FX
        setItem(14, createEditItem(Material.PAPER, "&eCustom Messages & FX", "&7Click to set custom Title/Sound/Message"), e -> {
            // The prompts are chained: the first answer picks the field, and its callback opens a
            // second prompt whose answer is the value.
            promptChat((Player) e.getWhoClicked(), "What to set? (message/title/subtitle/actionbar/sound):", type -> {
                promptChat((Player) e.getWhoClicked(), "Enter value for " + type + ":", val -> {
                    if (type.equalsIgnoreCase("message")) data.setCustomMessage(val);
                    else if (type.equalsIgnoreCase("title")) data.setCustomTitle(val);
                    else if (type.equalsIgnoreCase("subtitle")) data.setCustomSubtitle(val);
                    else if (type.equalsIgnoreCase("actionbar")) data.setCustomActionBar(val);
                    else if (type.equalsIgnoreCase("sound")) data.setCustomSound(val);
                    // A type that matches none of the five names drops the value, but the code is
                    // still saved and the menu reopened.
                    plugin.getCodeRewardManager().saveCodes();
                    refresh();
                    open((Player) e.getWhoClicked());
                });
            });
        });

        // Back
        setItem(22, createEditItem(Material.ARROW, "&cBack", "&7Return to code list"), e -> parent.open((Player) e.getWhoClicked()));
    }

    /**
     * Colorizes the name and each lore line. If the item has no meta, the plain stack is returned.
     */
    private ItemStack createEditItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MrLibColors.colorize(name));
            List<String> loreList = new ArrayList<>();
            for (String s : lore) loreList.add(MrLibColors.colorize(s));
            meta.setLore(loreList);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void promptChat(Player player, String message, Consumer<String> onInput) {
        // Closing the inventory lets the player type. The menu only comes back through the
        // callback or through cancel.
        player.closeInventory();
        player.sendMessage(MrLibColors.colorize("&b&lEDITOR > &f" + message));
        player.sendMessage(MrLibColors.colorize("&7Type 'cancel' to abort."));
        
        // One-shot listener that captures the player's next chat message
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent event) {
                // Only the prompted player's messages are taken, and everyone else's chat is left
                // alone.
                if (event.getPlayer().equals(player)) {
                    // Cancelling keeps the answer from being broadcast as chat.
                    event.setCancelled(true);
                    String input = event.getMessage();
                    // AsyncPlayerChatEvent can fire off the main thread, so both branches go
                    // through the scheduler to run the callback or open on the server thread.
                    if (!input.equalsIgnoreCase("cancel"))
                        plugin.getServer().getScheduler().runTask(plugin, () -> onInput.accept(input));
                    else
                        plugin.getServer().getScheduler().runTask(plugin, () -> CodeDetailGUI.this.open(player));
                    // Unregistering after the first matching message makes the listener one-shot,
                    // and each prompt registers a fresh one.
                    HandlerList.unregisterAll(this);
                }
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                // A prompt left unanswered is dropped when the player leaves.
                if (event.getPlayer().equals(player)) HandlerList.unregisterAll(this);
            }
        }, plugin);
    }
}
