package eu.fenvilix.mrultimaterewards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrultimaterewards.manager.RewardManager;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import standin.StandIn;

/** The stand-in server on a temporary folder, with the plug-in loaded from its plugin.yml as the server loads it. */
final class TestServer {
    final Path dir;
    StandIn standIn;
    private int joined;

    TestServer(Path dir) { this.dir = dir; }

    /** A shipped resource file's text, to be changed for a test. */
    static String resource(String name) throws IOException {
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes a file into the plug-in's data folder, where the plug-in then finds it instead of its own. */
    TestServer file(String name, String text) throws IOException {
        Path path = dir.resolve("plugins/MrUltimateRewards/" + name);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
        return this;
    }

    TestServer start() throws IOException {
        if (standIn == null) standIn = new StandIn(dir.toFile());
        standIn.load(getClass().getClassLoader());
        return this;
    }

    /** Each player joins from an address of its own, so the IP limit stays out of the way. */
    Player join(String name) { return standIn.join(name, "127.0.0." + (++joined)); }

    /** The player types a line (a /command or chat); then a tick passes. */
    void say(Player player, String text) {
        player.chat(text);
        standIn.tick(1);
    }

    void click(Player player, int slot) {
        standIn.click(player, slot, false);
        standIn.tick(1);
    }

    RewardManager rewards() { return MrUltimateRewards.getInstance().getRewardManager(); }

    String papi(Player player, String text) { return ChatColor.stripColor(PlaceholderAPI.setPlaceholders(player, text)); }

    List<String> console() { return standIn.getServer().getConsoleSender().received(); }

    static String title(Player player) { return ChatColor.stripColor(player.getOpenInventory().getTitle()); }

    /** The display name of the item in a slot of the open inventory, colour codes stripped. */
    static String name(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getItem(slot);
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    static String lore(Player player, int slot) {
        return ChatColor.stripColor(String.join("\n", player.getOpenInventory().getItem(slot).getItemMeta().getLore()));
    }

    /** Asserts that lines the player received since the last check contain each text, then forgets them. */
    static void received(Player player, String... texts) {
        for (String text : texts) {
            assertTrue(player.received().stream().anyMatch(line -> line.contains(text)), () -> "no '" + text + "' in " + player.received());
        }
        player.received().clear();
    }

    /** Asserts that the console was sent a line containing the text. */
    void consoleGot(String text) {
        assertTrue(console().stream().anyMatch(line -> ChatColor.stripColor(line).contains(text)), () -> "no '" + text + "' in " + console());
    }

    /** The first column of the first row a query on data.db gives, or -1 when there is none. */
    long stored(String sql, String... params) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/MrUltimateRewards/data.db"));
             PreparedStatement query = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) query.setString(i + 1, params[i]);
            ResultSet rows = query.executeQuery();
            return rows.next() ? rows.getLong(1) : -1;
        }
    }
}
