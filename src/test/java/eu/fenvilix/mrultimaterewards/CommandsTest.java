/*
 * Checks what the plugin registers when it starts and what it saves when it stops, the /rewards
 * and /mur commands with their permission and console checks, tab completion, and the command
 * aliases of each menu. Each test starts a TestServer in a fresh temporary directory and then
 * works through player chat, console commands and direct events. The first test sets up its files
 * and an online player before start(), because it checks how startup treats state that already
 * exists.
 */
package eu.fenvilix.mrultimaterewards;

import static eu.fenvilix.mrultimaterewards.TestServer.received;
import static eu.fenvilix.mrultimaterewards.TestServer.resource;
import static eu.fenvilix.mrultimaterewards.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.server.TabCompleteEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** Jobs 1 to 7: start and stop, the commands, tab completion and menu aliases. */
class CommandsTest {
    @TempDir
    Path dir;

    @Test
    void startRegistersItsPartsAndDisableSavesOnlinePlayers() throws Exception {
        // The server is created but not started, so files and players can be set up before the
        // plugin enables.
        TestServer s = new TestServer(dir);
        // A custom menu whose alias list has a blank entry, written before the start.
        s.file("customrewardsmenu/shop.yml", "MrUltimateRewards:\n  Custom-Menu:\n    command-alias: 'shop,,store'\n");
        s.standIn = new StandIn(dir.toFile());
        // The player joins before start(), so the plugin has to load players who are already
        // online when it enables.
        Player ada = s.standIn.join("Ada", "127.0.0.1");
        s.start();

        s.consoleGot("Registered MrUltimateRewards as mrultimaterewards");
        s.consoleGot("Plugin has been enabled!");
        assertEquals("0s", s.papi(ada, "%mur_playtime%"));
        CommandMap commands = s.standIn.getServer().getCommandMap();
        assertNotNull(commands.getCommand("classicrewards"));
        assertNotNull(commands.getCommand("store"));
        assertNull(commands.getCommand(""));
        // Because a custom menu file already exists, no example.yml is expected in
        // customrewardsmenu.
        assertFalse(Files.exists(dir.resolve("plugins/MrUltimateRewards/customrewardsmenu/example.yml")));

        // The player online before the start was loaded, so the playtime timer counts them.
        s.standIn.tick(20);
        // Twenty ticks are one second, so the counter moves from 0s to 1s.
        assertEquals("1s", s.papi(ada, "%mur_playtime%"));
        // Stopping the server must write the in-memory playtime to the players table, and 1 is
        // read back from the database.
        s.standIn.stop();
        assertEquals(1, s.stored("SELECT playtime FROM mrultimaterewards_players WHERE uuid=?", ada.getUniqueId().toString()));
    }

    @Test
    void rewardsOpensTheMainMenuForPlayersOnly() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.say(ada, "/rewards");
        assertEquals("Rewards", title(ada));
        ada.closeInventory();
        // /rew must open the same main menu as /rewards, after the first menu has been closed.
        s.say(ada, "/rew");
        assertEquals("Rewards", title(ada));
        s.standIn.run("rewards");
        s.consoleGot("This command can only be executed by players.");
    }

    @Test
    void helpGoesToPlayersThroughMrLibAndToTheConsoleAsText() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.say(ada, "/mur help");
        // A player gets the formatted help, whose first and last lines are checked, and an unknown
        // subcommand also shows that help.
        received(ada, "MrUltimateRewards v1.0.0", "/mur reset all - Clear universal metrics storage.");
        s.say(ada, "/mur nonsense");
        received(ada, "MrUltimateRewards v1.0.0");
        // The console gets plain text: a bare "mur" prints the status, and "mur help" lists the
        // usage lines.
        s.standIn.run("mur");
        s.consoleGot("Status: Operational");
        s.standIn.run("mur help");
        s.consoleGot("/mur reset <player> <reward|all> - Reset user statistics.");
    }

    @Test
    void reloadReadsTheEditedConfigForPermittedSenders() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        ada.setOp(true);
        // Only the invalid-code message is changed on disk, so the new text after the reload shows
        // that the edited file was read again.
        s.file("config.yml", resource("config.yml").replace("&cInvalid code!", "&cNo such code here."));
        s.say(bob, "/mur reload");
        received(bob, "You do not have permission to perform this action!");
        s.say(ada, "/mur reload");
        received(ada, "Configuration files successfully reloaded!");
        s.say(ada, "/rewards");
        s.click(ada, 22);
        s.say(ada, "NOCODE");
        received(ada, "No such code here.");
    }

    @Test
    void resetClearsOnePlayersRewardAndReportsMistakes() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        s.say(ada, "/classicrewards");
        s.click(ada, 11);
        String adaId = ada.getUniqueId().toString();
        // Claiming the daily reward in slot 11 stores a positive claimed_at for the id daily.
        assertTrue(s.stored("SELECT claimed_at FROM mrultimaterewards_claims WHERE uuid=? AND id='daily'", adaId) > 0);

        s.say(bob, "/mur reset Ada daily");
        received(bob, "You do not have permission to perform this action!");
        s.standIn.run("mur reset");
        // The console sees a usage line for missing arguments and an error for a name that matches
        // no player.
        s.consoleGot("Usage: /mur reset");
        s.standIn.run("mur reset Nobody daily");
        s.consoleGot("Player not found or invalid UUID.");

        // A second reward, daily_vip, is given claimed_at 1 so the test can show that resetting
        // daily leaves other rewards untouched.
        s.rewards().setClaimed(ada.getUniqueId(), "classic.yml", "daily_vip", 1);
        s.standIn.run("mur reset Ada daily");
        s.consoleGot("Reset progress of Ada for: daily");
        // After the reset the query for daily returns -1 while daily_vip keeps its 1, and the
        // player can claim daily again.
        assertEquals(-1, s.stored("SELECT claimed_at FROM mrultimaterewards_claims WHERE uuid=? AND id='daily'", adaId));
        assertEquals(1, s.stored("SELECT claimed_at FROM mrultimaterewards_claims WHERE uuid=? AND id='daily_vip'", adaId));
        s.say(ada, "/classicrewards");
        s.click(ada, 11);
        received(ada, "Claim successful!");
    }

    @Test
    void tabCompletesSubcommandsPlayersRewardIdsAndMenuAliases() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        // The subcommands are offered in a fixed order and filtered by prefix: "re" keeps reload
        // and reset.
        assertEquals(List.of("reload", "help", "reset", "editor"), s.standIn.tab(ada, "/mur "));
        assertEquals(List.of("reload", "reset"), s.standIn.tab(ada, "/mur re"));
        // The first argument of reset offers "all" followed by the online player names.
        assertEquals(List.of("all", "Ada"), s.standIn.tab(ada, "/mur reset "));
        assertEquals(List.of("daily"), s.standIn.tab(ada, "/mur reset Ada da"));
        // The reward argument offers all, then playtime, then every reward id in menu order,
        // including the seven advent days as numbers; a prefix with no match gives an empty list.
        assertEquals(List.of("all", "playtime", "daily", "hourly", "1", "2", "3", "4", "5", "6", "7",
                "minute_bonus", "veteran", "rich", "collector"), s.standIn.tab(ada, "/mur reset Ada "));
        assertTrue(s.standIn.tab(ada, "/mur reset Ada zz").isEmpty());

        // The plug-in's own listener adds the menu aliases while the first word is typed.
        TabCompleteEvent event = new TabCompleteEvent(ada, "/adv", new ArrayList<>());
        Bukkit.getPluginManager().callEvent(event);
        assertEquals(List.of("advent"), event.getCompletions());
        event = new TabCompleteEvent(ada, "adv", new ArrayList<>());
        Bukkit.getPluginManager().callEvent(event);
        assertTrue(event.getCompletions().isEmpty());
    }

    @Test
    void eachMenuAliasOpensItsMenu() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        ada.setOp(true);
        // Each pair is an alias and the title it must open. Upper case, the plugin namespace
        // prefix and custom menu aliases all resolve, and the console is refused.
        String[][] aliases = {{"classicrewards", "Classic Rewards"}, {"advent", "Advent Calendar"},
            {"playtimerewards", "Playtime Rewards (1)"}, {"QUESTS", "Quests (1)"}, {"rewardsmenu", "Rewards"},
            {"mrultimaterewards:cr", "Custom Menu Example"}, {"mrultimaterewards:advent", "Advent Calendar"},
            {"customrewards", "Custom Menu Example"}, {"cr", "Custom Menu Example"}};
        for (String[] alias : aliases) {
            s.say(ada, "/" + alias[0]);
            assertEquals(alias[1], title(ada), alias[0]);
        }
        s.standIn.run("advent");
        s.consoleGot("This command can only be executed by players.");
    }
}
