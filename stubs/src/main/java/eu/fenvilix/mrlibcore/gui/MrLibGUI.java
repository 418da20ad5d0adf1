// Stand-in for MrLib Core: a chest menu whose slots may have click handlers. One listener, registered
// once per server, cancels every click on such a menu and runs the clicked slot's handler.
package eu.fenvilix.mrlibcore.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class MrLibGUI implements InventoryHolder {
    private static Server listeningOn;

    private final Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();

    public MrLibGUI(String title, int rows) {
        inventory = Bukkit.createInventory(this, rows * 9, title);
        if (listeningOn != Bukkit.getServer()) {
            listeningOn = Bukkit.getServer();
            Bukkit.getPluginManager().registerEvents(new ClickListener(), null);
        }
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setItem(int slot, ItemStack item) {
        inventory.setItem(slot, item);
        handlers.remove(slot);
    }

    public void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        inventory.setItem(slot, item);
        handlers.put(slot, onClick);
    }

    /** The top and bottom rows and the first and last columns. */
    public void fillBorder(ItemStack item) {
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            if (slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8) setItem(slot, item);
        }
    }

    public void open(Player player) { player.openInventory(inventory); }

    private static class ClickListener implements Listener {
        @EventHandler
        public void onClick(InventoryClickEvent event) {
            if (!(event.getInventory().getHolder() instanceof MrLibGUI)) return;
            MrLibGUI gui = (MrLibGUI) event.getInventory().getHolder();
            event.setCancelled(true);
            // A handler left on a slot that was cleared since does not run.
            Consumer<InventoryClickEvent> handler = gui.handlers.get(event.getSlot());
            if (handler != null && gui.inventory.getItem(event.getSlot()) != null) handler.accept(event);
        }
    }
}
