/*
 * Drives a started plugin through claim feedback, the per-address account cap, custom menus,
 * reward codes and the in-game code editor, one scenario per test in its own temporary directory.
 * Each test builds a TestServer on that directory, may overwrite a config file before start(),
 * joins players, then sends chat lines and inventory clicks and checks player messages, console
 * output and the open menu. The code tests share redeem, which reaches the code prompt the same
 * way each time, and codes, which reads codes.yml back from disk to confirm what the plugin
 * persisted.
 */
package eu.fenvilix.mrultimaterewards;

import static eu.fenvilix.mrultimaterewards.TestServer.lore;
import static eu.fenvilix.mrultimaterewards.TestServer.name;
import static eu.fenvilix.mrultimaterewards.TestServer.received;
import static eu.fenvilix.mrultimaterewards.TestServer.resource;
import static eu.fenvilix.mrultimaterewards.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13 to 16: claim feedback and actions, custom menus, reward codes and the code editor. */
class ClaimsTest {
    /**
     * YAML body for one entry under Codes, in which -1 means no expiry and no use limit. It starts
     * with a newline and four-space indent, so "  NAME:" + CODE nests every field under that code
     * name. Tests change a single field with String.replace before splicing it into codes.yml.
     */
    private static final String CODE = "\n    ExpiryDate: -1\n    MaxUses: -1\n    CurrentUses: 0\n    Permission: ''\n    UsedBy: []\n";

    @TempDir
    Path dir;

    /**
     * Opens /rewards and clicks slot 22, the code-entry item, which closes the menu and prompts
     * for a code. Messages are cleared before the code is typed, so later assertions only see how
     * the plugin answered that code.
     */
    private static void redeem(TestServer s, Player player, String code) {
        s.say(player, "/rewards");
        s.click(player, 22);
        player.received().clear();
        s.say(player, code);
    }

    /**
     * The file is loaded fresh on each call, so assertions see what the plugin last wrote to disk
     * and not a cached copy.
     */
    private YamlConfiguration codes() { return YamlConfiguration.loadConfiguration(dir.resolve("plugins/MrUltimateRewards/codes.yml").toFile()); }

    @Test
    void claimFeedbackEffectsAndActionLines() throws Exception {
        // Only the failure block that pairs Close-Menu with ENTITY_VILLAGER_NO is switched to
        // true, so a refused claim is expected to close the menu.
        TestServer s = new TestServer(dir).file("config.yml", resource("config.yml").replace("Close-Menu: false\n      Sound: ENTITY_VILLAGER_NO",
                "Close-Menu: true\n      Sound: ENTITY_VILLAGER_NO")).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        ada.setOp(true);
        // Both players claim the hourly reward in slot 15; the success title and message must
        // reach each player, with or without operator status.
        for (Player player : List.of(ada, bob)) {
            s.say(player, "/classicrewards");
            s.click(player, 15);
            received(player, "[title] Hourly Reward | Here is your emerald", "Claim successful!");
        }
        // The operator's claim runs the emerald command on the console, but the player without the
        // permission gets no console line, so a [premium-command] action is skipped for that
        // player.
        s.consoleGot("console issued: /give Ada emerald 2");
        assertFalse(s.console().contains("console issued: /give Bob emerald 2"), "[premium-command] without the permission");

        // A second click on the hourly reward is refused with the villager sound, action bar and
        // title, and then the menu closes because of the edited Close-Menu.
        s.click(bob, 15);
        received(bob, "[sound] ENTITY_VILLAGER_NO", "[actionbar] You cannot claim this reward now.",
                "[title] Not yet! | Check the reward for details", "[close] Classic Rewards");

        // Day 7 closes the menu with [close], so it is not opened again after the claim.
        s.rewards().setClaimed(ada.getUniqueId(), "calendar.yml", "AdventCurrentDay", 7);
        // A last claim 25 hours ago leaves the day-7 claim open, and day 7 sits in slot 16 because
        // the days run from slot 10 onward.
        s.rewards().setClaimed(ada.getUniqueId(), "calendar.yml", "AdventProgress", System.currentTimeMillis() - 25 * 3_600_000L);
        s.say(ada, "/advent");
        s.click(ada, 16);
        received(ada, "[close] Advent Calendar", "[title] Day 7! | A whole week in a row", "Claim successful!");
        // No inventory is open afterwards, which proves the [close] action ran after the claim
        // without the menu being reopened.
        assertNull(ada.getOpenInventory());
    }

    @Test
    void ipLimitCapsTheAccountsThatClaimFromOneAddress() throws Exception {
        // With the cap at 1, the first account to claim from an address takes the only place.
        String config = resource("config.yml").replace("Max-Accounts-Per-IP: 3", "Max-Accounts-Per-IP: 1");
        TestServer s = new TestServer(dir).file("config.yml", config).start();
        // Both players join from the same address, so the cap applies to them together.
        Player ada = s.standIn.join("Ada", "127.0.0.9");
        Player bob = s.standIn.join("Bob", "127.0.0.9");
        s.say(ada, "/classicrewards");
        s.click(ada, 11);
        received(ada, "Claim successful!");
        s.say(bob, "/classicrewards");
        s.click(bob, 11);
        received(bob, "Too many accounts on your address have claimed rewards! Maximum allowed: 1");
        // The account that already holds the place may still claim another reward; the cap counts
        // accounts and not claims.
        s.click(ada, 15);
        received(ada, "Claim successful!");

        // The file is rewritten without a reload command, and the test expects the next click to
        // see IP-Limitation turned off.
        s.file("config.yml", config.replace("IP-Limitation:\n    Enabled: true", "IP-Limitation:\n    Enabled: false"));
        s.click(bob, 11);
        received(bob, "Claim successful!");
    }

    @Test
    void customMenusOpenByAliasAndRunTheirCommands() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        ada.setOp(true);
        // A default start writes example.yml into customrewardsmenu, the menu that the /cr alias
        // opens.
        assertTrue(Files.exists(dir.resolve("plugins/MrUltimateRewards/customrewardsmenu/example.yml")));
        s.say(bob, "/cr");
        received(bob, "You do not have permission to open this menu.");
        s.say(ada, "/cr");
        s.click(ada, 13);
        s.consoleGot("console issued: /give Ada diamond 5");
        received(ada, "[sound] ENTITY_PLAYER_LEVELUP", "Claim successful!", "[close] Custom Menu Example");

        // This menu file is written after start; /shop must open it, so new custom menu files are
        // picked up without a restart.
        s.file("customrewardsmenu/shop.yml", "MrUltimateRewards:\n  Custom-Menu:\n    title: Shop\n    command-alias: shop\n    items:\n"
                + "      hello: {slots: '11', material: PAPER, commands: ['say hello [Player]'], close-menu: false}\n"
                + "      vip: {slots: '15', material: DIAMOND, claim-permission: vip.shop, commands: ['say vip [Player]']}\n");
        s.say(bob, "/shop");
        s.click(bob, 11);
        s.consoleGot("console issued: /say hello Bob");
        // The menu is still open after the click on slot 11 because that item sets close-menu:
        // false.
        assertEquals("Shop", title(bob));
        s.click(bob, 15);
        received(bob, "You do not have permission to claim this reward!");
        assertFalse(s.console().contains("console issued: /say vip Bob"));
    }

    @Test
    void aValidCodeIsCountedAndRunsItsRewards() throws Exception {
        // Gift allows 10 uses and sets its own message, title, subtitle, action bar and sound, so
        // every custom effect can be checked at once.
        TestServer s = new TestServer(dir).file("codes.yml", "Codes:\n  Gift:" + CODE.replace("MaxUses: -1", "MaxUses: 10")
                + "    Rewards: ['[command] give [PlayerName] diamond 2']\n    CustomMessage: '&aEnjoy!'\n    CustomTitle: Gift\n"
                + "    CustomSubtitle: for you\n    CustomActionBar: Gift redeemed\n    CustomSound: block_note_block_pling 1 2\n").start();
        Player ada = s.join("Ada");
        // An empty code produces no message at all, unlike an unknown one, which is answered with
        // "Invalid code!".
        redeem(s, ada, "");
        assertTrue(ada.received().isEmpty(), ada.received().toString());

        // Typing "gift" redeems the code stored as Gift, so lookup ignores case. The lower-case
        // sound spec with volume 1 and pitch 2 comes out as BLOCK_NOTE_BLOCK_PLING 1.0 2.0.
        redeem(s, ada, "gift");
        received(ada, "[sound] BLOCK_NOTE_BLOCK_PLING 1.0 2.0", "Enjoy!", "[title] Gift | for you", "[actionbar] Gift redeemed");
        s.consoleGot("console issued: /give Ada diamond 2");
        // A successful redemption raises CurrentUses from 0 to 1 and adds the player's UUID to
        // UsedBy.
        assertEquals(1, codes().getInt("Codes.Gift.CurrentUses"));
        assertEquals(List.of(ada.getUniqueId().toString()), codes().getStringList("Codes.Gift.UsedBy"));
    }

    @Test
    void codesAreRefusedWhenUnknownExpiredUsedUpRestrictedOrAlreadyUsed() throws Exception {
        // OLD expires at 1000 ms after the epoch, long past; FULL is already at its single allowed
        // use; VIP needs vip.code, which the player lacks; ONCE keeps the defaults.
        TestServer s = new TestServer(dir).file("codes.yml", "Codes:\n  OLD:" + CODE.replace("ExpiryDate: -1", "ExpiryDate: 1000")
                + "  FULL:" + CODE.replace("MaxUses: -1", "MaxUses: 1").replace("CurrentUses: 0", "CurrentUses: 1")
                + "  VIP:" + CODE.replace("Permission: ''", "Permission: vip.code") + "  ONCE:" + CODE).start();
        Player ada = s.join("Ada");
        String[][] refusals = {{"NOPE", "Invalid code!"}, {"OLD", "This code has expired!"},
            {"FULL", "This code has reached its maximum usage limit!"}, {"VIP", "You don't have permission to use this code!"}};
        for (String[] refusal : refusals) {
            redeem(s, ada, refusal[0]);
            received(ada, refusal[1]);
        }
        // Without a sound of its own, a code plays the success effects.
        redeem(s, ada, "ONCE");
        received(ada, "[sound] ENTITY_PLAYER_LEVELUP", "[title] Claimed! | Enjoy your reward");
        // A second redemption by the same UUID is refused, and CurrentUses stays at 1, so a
        // refusal is not counted.
        redeem(s, ada, "ONCE");
        received(ada, "You have already used this code!");
        assertEquals(1, codes().getInt("Codes.ONCE.CurrentUses"));
    }

    @Test
    void editorCreatesEditsAndRemovesCodes() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        ada.setOp(true);
        // The editor is refused to the console and to a player without the permission before the
        // operator opens it.
        s.standIn.run("mur editor");
        s.consoleGot("This command can only be executed by players.");
        s.say(bob, "/mur editor");
        received(bob, "You do not have permission to perform this action!");

        s.say(ada, "/mur editor");
        // Slot 49 asks for a new code name in chat; the new code then shows in slot 10 with
        // unlimited uses and no expiry.
        s.click(ada, 49);
        s.say(ada, "SPRING");
        assertEquals("Code: SPRING", name(ada, 10));
        assertTrue(lore(ada, 10).contains("Uses: 0 / ∞\n| Expiry: Never"), lore(ada, 10));
        // Clicking a code opens its own editor, whose title ends with the code name.
        s.click(ada, 10);
        assertEquals("MrUltimateRewards » SPRING", title(ada));

        // In the code editor slot 10 sets the expiry. Free text is rejected, and the editor is
        // opened again and the code chosen again before a valid date and time is typed.
        s.click(ada, 10);
        s.say(ada, "next spring");
        received(ada, "Invalid date format!");
        s.say(ada, "/mur editor");
        s.click(ada, 10);
        s.click(ada, 10);
        s.say(ada, "24/03/2099 18:00");
        // Slot 11 sets MaxUses to 5; the second click is answered with "cancel", and the lore
        // still reads 5, so cancel leaves the value unchanged.
        s.click(ada, 11);
        s.say(ada, "5");
        s.click(ada, 11);
        s.say(ada, "cancel");
        // Slots 12, 13 and 14 set the permission, add a reward line, and choose a custom field
        // ("message") and then its text.
        s.click(ada, 12);
        s.say(ada, "vip.spring");
        s.click(ada, 13);
        s.say(ada, "[command] say spring");
        s.click(ada, 14);
        s.say(ada, "message");
        s.say(ada, "Happy spring");
        assertTrue(lore(ada, 11).contains("Current: 5"), lore(ada, 11));
        YamlConfiguration codes = codes();
        // The expiry is stored as epoch milliseconds, parsed with the same dd/MM/yyyy HH:mm
        // pattern in the local time zone, so the expected value is built the same way.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("24/03/2099 18:00").getTime(), codes.getLong("Codes.SPRING.ExpiryDate", 0));
        assertEquals(5, codes.getInt("Codes.SPRING.MaxUses"));
        assertEquals("vip.spring", codes.getString("Codes.SPRING.Permission"));
        assertEquals(List.of("[command] say spring"), codes.getStringList("Codes.SPRING.Rewards"));
        assertEquals("Happy spring", codes.getString("Codes.SPRING.CustomMessage"));

        // Slot 22 goes back to the code list, where the click variant with true deletes the code
        // from the menu and from codes.yml; slot 45 then returns to the main menu.
        s.click(ada, 22);
        assertEquals("MrUltimateRewards » Codes", title(ada));
        s.standIn.click(ada, 10, true);
        assertNull(name(ada, 10));
        assertFalse(codes().contains("Codes.SPRING"));
        s.click(ada, 45);
        assertEquals("Rewards", title(ada));
    }
}
