/*
 * Lists every stored reward code as a paper item in a six-row menu, with its uses and expiry in
 * the lore. Left-clicking a code opens a CodeDetailGUI for it, with this menu as parent, and
 * right-clicking removes it and redraws the menu. The nether star opens a form that adds a code if
 * the name is non-empty and not taken. The arrow returns to the main menu.
 */
package eu.fenvilix.mrultimaterewards.menu;

import eu.fenvilix.mrlibcore.gui.MrLibForm;
import eu.fenvilix.mrlibcore.gui.MrLibGUI;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimaterewards.MrUltimateRewards;
import eu.fenvilix.mrultimaterewards.manager.CodeRewardManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CodeEditorGUI extends MrLibGUI {

    private final MrUltimateRewards plugin;

    public CodeEditorGUI(MrUltimateRewards plugin) {
        // Six rows give 54 slots. Rows 1 to 4 hold codes, and the bottom row holds Back at 45 and
        // Create at 49.
        super(MrLibColors.colorize("{#00b3ff>}MrUltimateRewards{#0081fa<} &8» &bCodes"), 6);
        this.plugin = plugin;
        refresh();
    }

    public void refresh() {
        getInventory().clear();
        fillBorder(new ItemStack(Material.CYAN_STAINED_GLASS_PANE));

        // Place codes in the inner area, skipping the border columns
        int slot = 10;
        for (CodeRewardManager.CodeData data : plugin.getCodeRewardManager().getAllCodes()) {
            // 44 comes right after 43, the last inner slot of row 4, so at most 28 codes (four
            // rows of seven) are drawn.
            if (slot >= 44) break;
            if (slot % 9 == 0) slot++;
            // A slot in column 8 jumps two ahead to column 1 of the next row. For example, after
            // slot 16 the increment gives 17, which becomes 19.
            if (slot % 9 == 8) slot += 2;

            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(MrLibColors.colorize("&#00b3ffCode: &f" + data.getCode()));
                List<String> lore = new ArrayList<>();
                lore.add("");
                // A max-uses value of -1 is shown as ∞.
                lore.add(MrLibColors.colorize("&8| &7Uses: &f" + data.getCurrentUses() + " &8/ &f" + (data.getMaxUses() == -1 ? "∞" : data.getMaxUses())));
                // Only the day is shown here, while the detail menu prints the full Date.
                lore.add(MrLibColors.colorize("&8| &7Expiry: &f" + (data.getExpiryDate() == -1 ? "Never" : new SimpleDateFormat("dd.MM.yyyy").format(new Date(data.getExpiryDate())))));
                lore.add("");
                lore.add(MrLibColors.colorize("&aClick to manage settings"));
                lore.add(MrLibColors.colorize("&cRight-click to remove"));
                meta.setLore(lore);
                item.setItemMeta(meta);
            }

            setItem(slot, item, e -> {
                if (e.isRightClick()) {
                    // Removal is by code string. The refresh that follows rebuilds the list, so
                    // the remaining codes close the gap.
                    plugin.getCodeRewardManager().removeCode(data.getCode());
                    refresh();
                } else {
                    // Passing this as parent lets the detail menu's Back item return here.
                    new CodeDetailGUI(plugin, data, this).open((Player) e.getWhoClicked());
                }
            });
            slot++;
        }

        // Create New Code
        ItemStack create = new ItemStack(Material.NETHER_STAR);
        ItemMeta cMeta = create.getItemMeta();
        if (cMeta != null) {
            cMeta.setDisplayName(MrLibColors.colorize("&b&l+ Create New Code"));
            List<String> lore = new ArrayList<>();
            lore.add(MrLibColors.colorize("&7Click to create a new reward code"));
            cMeta.setLore(lore);
            create.setItemMeta(cMeta);
        }
        setItem(49, create, e -> {
            new MrLibForm("Create Code")
                    .addText("code", "Enter your new code name")
                    .onSubmit(result -> {
                        String code = result.getString("code");
                        // A missing or empty name is ignored without any message.
                        if (code == null || code.isEmpty()) return;
                        // A non-null lookup result means the name is already used, so nothing is
                        // added.
                        if (plugin.getCodeRewardManager().getCode(code) != null) {
                            ((Player) e.getWhoClicked()).sendMessage(MrLibColors.colorize("&cCode already exists!"));
                            return;
                        }
                        // The new code starts with the defaults of CodeData's one-argument
                        // constructor, and its settings are then edited in the detail menu.
                        plugin.getCodeRewardManager().addCode(new CodeRewardManager.CodeData(code));
                        refresh();
                        open((Player) e.getWhoClicked());
                    })
                    .open((Player) e.getWhoClicked());
        });

        // Back
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta bMeta = back.getItemMeta();
        if (bMeta != null) {
            bMeta.setDisplayName(MrLibColors.colorize("&cBack to Main Menu"));
            back.setItemMeta(bMeta);
        }
        // Goes through the menu manager, because this menu keeps no parent reference.
        setItem(45, back, e -> plugin.getMenuManager().openMainMenu((Player) e.getWhoClicked()));
    }
}
