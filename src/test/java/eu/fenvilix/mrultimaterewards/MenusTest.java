/*
 * Checks the main menu and the classic, advent, playtime and placeholder reward menus: item
 * states, claim and refusal messages, cooldowns, permissions, paging and anti-AFK playtime. Tests
 * move claim times and playtime through the RewardManager from s.rewards() instead of waiting,
 * then open a menu and click slots. The anti-AFK test relies on playtimeAfter to place the
 * activity and the playtime check in the same millisecond, since a timeout of 0 leaves no other
 * margin.
 */
package eu.fenvilix.mrultimaterewards;

import static eu.fenvilix.mrultimaterewards.TestServer.lore;
import static eu.fenvilix.mrultimaterewards.TestServer.name;
import static eu.fenvilix.mrultimaterewards.TestServer.received;
import static eu.fenvilix.mrultimaterewards.TestServer.resource;
import static eu.fenvilix.mrultimaterewards.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrultimaterewards.manager.RewardManager;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 to 12: the main menu and the four reward menus, with the rules of each. */
class MenusTest {
    /**
     * One hour in milliseconds, for claim times moved into the past.
     */
    private static final long HOUR = 3_600_000L;

    @TempDir
    Path dir;

    /**
     * Reads the material in one slot of the inventory that is open now.
     */
    private static Material type(Player player, int slot) { return player.getOpenInventory().getItem(slot).getType(); }

    @Test
    void mainMenuShowsDecorationsAndRoutesEachItem() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.say(ada, "/rewards");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, type(ada, 0));
        assertEquals("Classic Rewards", name(ada, 10));
        // Slot 0 is a decoration, so clicking it leaves the main menu open.
        s.click(ada, 0);
        assertEquals("Rewards", title(ada));

        // The four menu items in slots 10, 12, 14 and 16 each open their menu; the main menu is
        // reopened before each click.
        int[] slots = {10, 12, 14, 16};
        String[] titles = {"Classic Rewards", "Advent Calendar", "Playtime Rewards (1)", "Quests (1)"};
        for (int i = 0; i < slots.length; i++) {
            s.say(ada, "/rewards");
            s.click(ada, slots[i]);
            assertEquals(titles[i], title(ada));
        }
        s.say(ada, "/rewards");
        ada.received().clear();
        // Slot 22 closes the menu and sends the code prompt.
        s.click(ada, 22);
        assertNull(ada.getOpenInventory());
        received(ada, "Enter Reward Code » Type your code here");
    }

    @Test
    void classicClaimRunsItsActionsAndStartsTheCooldown() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.say(ada, "/classicrewards");
        s.click(ada, 11);
        s.consoleGot("console issued: /give Ada diamond 1");
        received(ada, "[sound] ENTITY_PLAYER_LEVELUP", "[actionbar] You received a diamond!", "Claim successful!");
        // After a claim the item turns into a minecart and its lore shows the time left, 23h 59m
        // just after a 24-hour cooldown starts.
        assertEquals(Material.MINECART, type(ada, 11));
        assertTrue(lore(ada, 11).contains("Again in 23h 59m"), lore(ada, 11));

        s.click(ada, 11);
        received(ada, "This reward is on cooldown for 23h 59m");
        s.click(ada, 22);
        assertEquals("Rewards", title(ada));
    }

    @Test
    void classicCooldownAndPermissions() throws Exception {
        String classic = resource("RewardTypes/classic.yml");
        // replaceFirst puts vip.menu on the first permission entry in classic.yml, which the test
        // expects to guard opening the menu.
        TestServer s = new TestServer(dir).file("RewardTypes/classic.yml", classic.replaceFirst("permission: ''", "permission: vip.menu")).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        s.say(bob, "/classicrewards");
        received(bob, "You do not have permission to open this menu.");

        // The file is rewritten from the original, so the menu is open again and only the hourly
        // reward (cooldown 3600) needs vip.hourly.
        s.file("RewardTypes/classic.yml", classic.replace("cooldown-seconds: 3600\n        permission: ''", "cooldown-seconds: 3600\n        permission: vip.hourly"));
        s.say(bob, "/classicrewards");
        s.click(bob, 15);
        received(bob, "You do not have permission to claim this reward!");

        // A day and a second ago the daily reward is ready again; half an hour ago the hourly one is not.
        long now = System.currentTimeMillis();
        s.rewards().setClaimed(ada.getUniqueId(), "classic.yml", "daily", now - 24 * HOUR - 1000);
        // The hourly reward was claimed 1800 s ago, so 1800 s remain; a few milliseconds pass
        // before the click, and it is shown as 29m 59s.
        s.rewards().setClaimed(ada.getUniqueId(), "classic.yml", "hourly", now - HOUR / 2);
        ada.setOp(true);
        s.say(ada, "/classicrewards");
        // A chest marks the daily reward as ready again, since its claim is 24 hours and a second
        // old.
        assertEquals(Material.CHEST, type(ada, 11));
        s.click(ada, 15);
        received(ada, "This reward is on cooldown for 29m 59s");
        s.click(ada, 11);
        received(ada, "Claim successful!");
    }

    @Test
    void adventClaimsTodaysDayAndPagesBack() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.say(ada, "/advent");
        assertEquals("Day 1", name(ada, 10));
        assertEquals(Material.CHEST_MINECART, type(ada, 10));
        // Day 2 in slot 11 is refused until day 1 is claimed; after that it waits a full 24h.
        s.click(ada, 11);
        received(ada, "Claim day 1 first!");
        s.click(ada, 10);
        received(ada, "Claim successful!");
        assertEquals(Material.MINECART, type(ada, 10));
        s.click(ada, 11);
        received(ada, "This reward is on cooldown for 24h");
        // Slot 49 leads back to the main menu.
        s.click(ada, 49);
        assertEquals("Rewards", title(ada));
    }

    @Test
    void adventProgressiveWaitsADayAndRestartsAfterTwo() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        UUID id = ada.getUniqueId();
        RewardManager rewards = s.rewards();
        // The stored current day is the next day to claim: with 2, day 1 counts as done and day 2
        // is open after 25 hours.
        rewards.setClaimed(id, "calendar.yml", "AdventCurrentDay", 2);
        rewards.setClaimed(id, "calendar.yml", "AdventProgress", System.currentTimeMillis() - 25 * HOUR);
        s.say(ada, "/advent");
        assertEquals(Material.MINECART, type(ada, 10));
        s.click(ada, 10);
        received(ada, "You have already claimed this reward!");
        s.click(ada, 11);
        received(ada, "Claim successful!");

        // More than 48 hours later the streak is back at day 1.
        rewards.setClaimed(id, "calendar.yml", "AdventProgress", System.currentTimeMillis() - 49 * HOUR);
        assertEquals("true false", s.papi(ada, "%mur_can_claim_1% %mur_can_claim_3%"));
        s.say(ada, "/advent");
        assertEquals(Material.CHEST_MINECART, type(ada, 10));
        s.click(ada, 12);
        // Clicking day 3 after the 49 hours brings the restart notice along with the day-1
        // refusal.
        received(ada, "the calendar starts again at day 1", "Claim day 1 first!");
        s.click(ada, 10);
        received(ada, "Claim successful!");
        // Claiming day 1 after the restart moves the stored current day to 2.
        assertEquals(2, rewards.getLastClaimed(id, "calendar.yml", "AdventCurrentDay"));
    }

    @Test
    void adventDateModeActiveMonthAndPages() throws Exception {
        StringBuilder calendar = new StringBuilder("MrUltimateRewards:\n  Advent-Menu:\n    title: Calendar\n    size: 54\n    command-alias: advent\n"
                + "    Mode: DATE\n    active-month: 0\n    keys:\n      prev: {type: previous-page, slots: 45}\n"
                + "      next: {type: next-page, slots: 53}\n    items:\n");
        // Thirty days, of which only day 1 is dated today; the rest share one fixed past date.
        for (int day = 1; day <= 30; day++) {
            calendar.append("      '").append(day).append("': {display-name: Day ").append(day)
                    .append(", Date: '").append(day == 1 ? LocalDate.now() : "2000-01-01").append("'}\n");
        }
        TestServer s = new TestServer(dir).file("RewardTypes/calendar.yml", calendar.toString()).start();
        Player ada = s.join("Ada");
        s.say(ada, "/advent");
        s.click(ada, 11);
        // A day whose date is not today is refused with that date, and day 1 can be claimed once.
        received(ada, "You can only claim this reward on 2000-01-01.");
        s.click(ada, 10);
        received(ada, "Claim successful!");
        s.click(ada, 10);
        received(ada, "You have already claimed this reward!");

        // Slot 53 pages forward and shows Day 29 in slot 10, so the first page holds 28 days; slot
        // 45 pages back.
        s.click(ada, 53);
        assertEquals("Day 29", name(ada, 10));
        s.click(ada, 45);
        assertEquals("Day 1", name(ada, 10));

        // This is always a different month: 12 becomes 1, 3 becomes 4.
        int otherMonth = LocalDate.now().getMonthValue() % 12 + 1;
        s.file("RewardTypes/calendar.yml", calendar.toString().replace("active-month: 0", "active-month: " + otherMonth));
        ada.closeInventory();
        s.say(ada, "/advent");
        // Outside the active month the calendar does not open and a message names the month.
        received(ada, "You can only open the advent calendar in month " + otherMonth + ".");
        assertNull(ada.getOpenInventory());
    }

    @Test
    void playtimeCountsEachSecondAndUnlocksTheReward() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.standIn.tick(60);
        assertEquals(3, s.rewards().getPlaytime(ada.getUniqueId()));
        s.say(ada, "/playtimerewards");
        s.click(ada, 20);
        // Sixty ticks gave 3 s, so 57 s remain of the 60 needed; adding 57 unlocks the reward and
        // its item changes.
        received(ada, "Not reached yet! Remaining: 57s");
        s.rewards().addPlaytime(ada.getUniqueId(), 57);
        s.say(ada, "/playtimerewards");
        assertEquals(Material.EXPERIENCE_BOTTLE, type(ada, 20));
        s.click(ada, 20);
        received(ada, "[actionbar] An emerald for your time!", "Claim successful!");
        s.consoleGot("console issued: /give Ada emerald 1");
    }

    @Test
    void playtimeInfinityClaimsPerMultipleUpToMaxClaims() throws Exception {
        TestServer s = new TestServer(dir).file("RewardTypes/playtimerewards.yml",
                resource("RewardTypes/playtimerewards.yml").replace("max-claims: 10", "max-claims: 3")).start();
        Player ada = s.join("Ada");
        // With 150 s the reward in slot 20 can be claimed twice (at 60 and 120); the third needs
        // 180, so 30 s remain.
        s.rewards().addPlaytime(ada.getUniqueId(), 150);
        s.say(ada, "/playtimerewards");
        s.click(ada, 20);
        s.click(ada, 20);
        received(ada, "Claim successful!");
        s.click(ada, 20);
        received(ada, "Not reached yet! Remaining: 30s");
        s.click(ada, 24);
        // Slot 24 needs 3600 s: 3600 - 150 = 3450 s, shown as 57m 30s.
        received(ada, "Not reached yet! Remaining: 57m 30s");

        // At 3750 s the third claim is allowed, and max-claims 3 then stops it, with the item
        // turned to lime dye.
        s.rewards().addPlaytime(ada.getUniqueId(), 3600);
        s.say(ada, "/playtimerewards");
        s.click(ada, 20);
        received(ada, "Claim successful!");
        s.click(ada, 20);
        received(ada, "You have already claimed this reward!");
        assertEquals(Material.LIME_DYE, type(ada, 20));
        // The ONCE reward gives one claim.
        s.click(ada, 24);
        received(ada, "Claim successful!");
        s.click(ada, 24);
        received(ada, "You have already claimed this reward!");
    }

    /** With a timeout of 0 s, a player idle for a millisecond is AFK; activity in the same millisecond counts. */
    @Test
    void antiAfkStopsPlaytimeUntilThePlayerActs() throws Exception {
        TestServer s = new TestServer(dir).file("config.yml",
                resource("config.yml").replace("Anti-AFK-Timeout-Seconds: 300", "Anti-AFK-Timeout-Seconds: 0")).start();
        Player ada = s.join("Ada");
        UUID id = ada.getUniqueId();
        // With no activity the player is idle for the whole second and earns nothing.
        assertEquals(0, playtimeAfter(s, id, () -> {}));
        double[] x = {0.5};
        // Each kind of activity, moving to a new x, chat, breaking and placing, counts for the
        // second in which it happens.
        assertEquals(1, playtimeAfter(s, id, () -> s.standIn.move(ada, x[0] += 1, 64, 0.5)));
        assertEquals(1, playtimeAfter(s, id, () -> ada.chat("hello")));
        assertEquals(1, playtimeAfter(s, id, () -> s.standIn.run("break Ada")));
        assertEquals(1, playtimeAfter(s, id, () -> s.standIn.run("place Ada")));
        // Turning on the spot is no activity.
        assertEquals(0, playtimeAfter(s, id, () -> s.standIn.move(ada, x[0] + 0.2, 64, 0.5)));
    }

    /** The playtime earned in the second that follows the activity, run at the start of a fresh millisecond. */
    private static long playtimeAfter(TestServer s, UUID id, Runnable activity) {
        // Repeats until one attempt finishes within one millisecond.
        while (true) {
            long before = s.rewards().getPlaytime(id);
            // Nineteen ticks take the second up to its last tick, so the activity falls in the
            // same counted second.
            s.standIn.tick(19);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() == start) Thread.onSpinWait();
            long at = System.currentTimeMillis();
            activity.run();
            // The twentieth tick finishes the second and decides, with the activity just recorded,
            // whether it is counted.
            s.standIn.tick(1);
            // Should the clock have moved on within the step, it proves nothing: try again.
            if (System.currentTimeMillis() == at) return s.rewards().getPlaytime(id) - before;
        }
    }

    @Test
    void placeholderQuestProgressesWithTheClaimsOfOtherRewards() throws Exception {
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        s.say(ada, "/quests");
        // The quest in slot 24 needs three claims of other rewards, and the lore shows 0/3 at
        // first.
        assertTrue(lore(ada, 24).contains("0/3"), lore(ada, 24));
        s.click(ada, 24);
        received(ada, "Not reached yet! Remaining: 3");

        // Daily, hourly and advent day 1 make the three claims, after which the quest item is a
        // chest and can be claimed.
        s.say(ada, "/classicrewards");
        s.click(ada, 11);
        s.click(ada, 15);
        s.say(ada, "/advent");
        s.click(ada, 10);
        s.say(ada, "/quests");
        assertEquals(Material.CHEST, type(ada, 24));
        s.click(ada, 24);
        received(ada, "Claim successful!");
        s.consoleGot("console issued: /give Ada emerald 3");
    }

    @Test
    void placeholderProgressIsTheGrowthAboveTheStartingValue() throws Exception {
        double[] value = {100};
        // Registers a placeholder expansion with the identifier quest whose value the test sets
        // through the value array.
        new PlaceholderExpansion() {
            @Override
            public String getIdentifier() { return "quest"; }

            @Override
            public String onRequest(OfflinePlayer player, String params) { return String.valueOf(value[0]); }
        }.register();
        // The reward now follows %quest_value% and needs a growth of 100 instead of 1000.
        TestServer s = new TestServer(dir).file("RewardTypes/placeholderrewards.yml", resource("RewardTypes/placeholderrewards.yml")
                .replace("'%vault_balance%'", "'%quest_value%'").replace("amount-needed: 1000", "amount-needed: 100")).start();
        Player ada = s.join("Ada");
        s.say(ada, "/quests");
        // The start value is 100; at 150 the growth is 50, so 50 remain.
        value[0] = 150;
        s.click(ada, 20);
        received(ada, "Not reached yet! Remaining: 50");
        // Below the start, at 90, the full 100 remain instead of 110.
        value[0] = 90;
        s.click(ada, 20);
        received(ada, "Not reached yet! Remaining: 100");

        // At 350 the growth is 250, enough for two claims (100 and 200); a third needs 300, so 50
        // remain.
        value[0] = 350;
        s.click(ada, 20);
        s.click(ada, 20);
        received(ada, "Claim successful!");
        s.click(ada, 20);
        received(ada, "Not reached yet! Remaining: 50");
        // At 1000 one more claim succeeds and the next click is refused as already claimed.
        value[0] = 1000;
        s.click(ada, 20);
        received(ada, "Claim successful!");
        s.click(ada, 20);
        received(ada, "You have already claimed this reward!");
    }
}
