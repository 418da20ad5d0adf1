// Stand-in for MrLib Core: a form of text fields, asked one by one in chat. The player's next chat
// line answers each field (that line is not shown in chat); then the submit handler runs on the main thread.
package eu.fenvilix.mrlibcore.gui;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class MrLibForm {
    private final String title;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private Consumer<FormResult> onSubmit = result -> {};

    public record FormResult(Map<String, String> values) {
        public String getString(String key) { return values.get(key); }
    }

    public MrLibForm(String title) { this.title = title; }

    public MrLibForm addText(String key, String placeholder) {
        fields.put(key, placeholder);
        return this;
    }

    public MrLibForm onSubmit(Consumer<FormResult> handler) {
        onSubmit = handler;
        return this;
    }

    public void open(Player player) {
        player.closeInventory();
        List<String> keys = new ArrayList<>(fields.keySet());
        Map<String, String> answers = new HashMap<>();
        ask(player, keys.get(0));
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent event) {
                if (event.getPlayer() != player) return;
                event.setCancelled(true);
                answers.put(keys.get(answers.size()), event.getMessage());
                if (answers.size() < keys.size()) {
                    ask(player, keys.get(answers.size()));
                    return;
                }
                AsyncPlayerChatEvent.getHandlerList().unregister(this);
                Bukkit.getScheduler().runTask(null, () -> onSubmit.accept(new FormResult(answers)));
            }
        }, null);
    }

    private void ask(Player player, String key) {
        player.sendMessage(MrLibColors.colorize("&b&l" + title + " &8\u00bb &7" + fields.get(key)));
    }
}
