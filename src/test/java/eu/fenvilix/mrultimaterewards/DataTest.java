/*
 * Covers the periodic reminder, the saving and loading of playtime and claims across quit and
 * join, the %mur_...% placeholders, and the reset commands for playtime, one player and every
 * player. Tests claim classic rewards through the claim helper and read the result either through
 * the RewardManager from s.rewards() or straight from the database with the CLAIM query.
 */
package eu.fenvilix.mrultimaterewards;

import static eu.fenvilix.mrultimaterewards.TestServer.received;
import static eu.fenvilix.mrultimaterewards.TestServer.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17 to 19: reminders, stored player data and the placeholders, with the resets. */
class DataTest {
    /**
     * Returns claimed_at for one player UUID and one reward id, the values bound in that order.
     */
    private static final String CLAIM = "SELECT claimed_at FROM mrultimaterewards_claims WHERE uuid=? AND id=?";

    @TempDir
    Path dir;

    /**
     * Opens the classic menu and clicks one slot; slot 11 is daily and slot 15 is hourly.
     */
    private static void claim(TestServer s, Player player, int slot) {
        s.say(player, "/classicrewards");
        s.click(player, slot);
    }

    @Test
    void remindersGoToEveryoneEachIntervalAndToNewPlayers() throws Exception {
        // A one-minute interval is 1200 ticks at 20 ticks per second.
        String config = resource("config.yml").replace("Interval-Minutes: 15", "Interval-Minutes: 1");
        TestServer s = new TestServer(dir).file("config.yml", config).start();
        Player ada = s.join("Ada");
        // Nothing arrives in the first 39 ticks; the first reminder comes at tick 40.
        s.standIn.tick(39);
        assertTrue(ada.received().isEmpty());
        s.standIn.tick(1);
        received(ada, "You have rewards waiting! Click here to open them. [click: /rewards]");
        Player bob = s.join("Bob");
        // A player who joins later gets a reminder 40 ticks after joining.
        s.standIn.tick(40);
        received(bob, "[click: /rewards]");
        // The 1120 ticks bring the total since start to 1200, one full interval, and both players
        // get the periodic reminder.
        s.standIn.tick(1200 - 80);
        received(ada, "[click: /rewards]");
        received(bob, "[click: /rewards]");

        // An empty Message turns reminders off after a reload, both the periodic ones and the one
        // for a new player.
        s.file("config.yml", config.replaceFirst("Message: '[^']*'", "Message: ''"));
        s.standIn.run("mur reload");
        s.join("Cara");
        s.standIn.tick(1200);
        assertTrue(ada.received().isEmpty() && bob.received().isEmpty(), ada.received().toString());
    }

    @Test
    void playtimeAndClaimsAreSavedOnQuitAndLoadedOnJoin() throws Exception {
        // The storage type is written in lower case, so the type name must be read without regard
        // to case.
        TestServer s = new TestServer(dir).file("config.yml", resource("config.yml").replace("Type: SQLITE", "Type: sqlite")).start();
        Player ada = s.join("Ada");
        String id = ada.getUniqueId().toString();
        // Sixty ticks give 3 seconds of playtime.
        s.standIn.tick(60);
        claim(s, ada, 11);
        // Quitting writes playtime 3 and the daily claim to the database, and the in-memory
        // playtime drops to 0.
        s.standIn.quit(ada);
        assertEquals(3, s.stored("SELECT playtime FROM mrultimaterewards_players WHERE uuid=?", id));
        assertTrue(s.stored(CLAIM, id, "daily") > 0);
        assertEquals(0, s.rewards().getPlaytime(ada.getUniqueId()));

        // Joining again loads 3 seconds and the claim, so the daily reward is still on its 24-hour
        // cooldown.
        Player again = s.join("Ada");
        assertEquals(3, s.rewards().getPlaytime(again.getUniqueId()));
        claim(s, again, 11);
        received(again, "This reward is on cooldown for 23h 59m");
    }

    @Test
    void placeholdersShowClaimsStateCooldownPlaytimeAndProgress() throws Exception {
        TestServer s = new TestServer(dir).file("RewardTypes/playtimerewards.yml", resource("RewardTypes/playtimerewards.yml")
                .replace("max-claims: 1\n        permission: ''", "max-claims: 1\n        permission: vip.veteran")).start();
        Player ada = s.join("Ada");
        UUID id = ada.getUniqueId();
        // A new player has 0 claims, can claim daily, has 0s playtime and cannot claim the
        // 60-second reward yet.
        assertEquals("0 0 true 0s false", s.papi(ada, "%mur_claimed_rewards% %mur_claimed_reward_daily% %mur_can_claim_daily% "
                + "%mur_playtime% %mur_can_claim_minute_bonus%"));
        claim(s, ada, 11);
        // After the daily claim, the total claim count and the daily count are 1, can_claim is
        // false, and the fancy form shows the cross.
        assertEquals("1 1 false ✘", s.papi(ada, "%mur_claimed_rewards% %mur_claimed_reward_daily% %mur_can_claim_daily% %mur_can_claim_fancy_daily%"));
        assertTrue(s.papi(ada, "%mur_cooldown_daily%").startsWith("23h 59m"), s.papi(ada, "%mur_cooldown_daily%"));
        // An unknown reward id gives false and 0s instead of an error.
        assertEquals("false 0s", s.papi(ada, "%mur_can_claim_unknown% %mur_cooldown_unknown%"));

        s.rewards().addPlaytime(id, 30);
        // 30 of the 60 needed seconds is 50%, and String.format uses the default locale so the
        // expected decimal separator matches.
        assertEquals(String.format("%.1f%% 30s false", 50.0), s.papi(ada, "%mur_reward_progress_minute_bonus% %mur_playtime% %mur_can_claim_minute_bonus%"));
        String bar = PlaceholderAPI.setPlaceholders(ada, "%mur_reward_progressbar_minute_bonus%");
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of segment strings, 5 at 50%.
        assertEquals(5, bar.split("\u00a7a█", -1).length - 1, bar);
        s.rewards().addPlaytime(id, 3600);
        // Past 3630 seconds the minute bonus is open, but veteran stays false until the player,
        // now operator, holds its vip.veteran permission.
        assertEquals("true ✔ false", s.papi(ada, "%mur_can_claim_minute_bonus% %mur_can_claim_fancy_minute_bonus% %mur_can_claim_veteran%"));
        ada.setOp(true);
        assertEquals("true", s.papi(ada, "%mur_can_claim_veteran%"));
        // Without seconds-needed, the six hours that a claim waits for apply.
        s.file("RewardTypes/playtimerewards.yml", resource("RewardTypes/playtimerewards.yml").replace("seconds-needed: 60\n        ", ""));
        assertEquals("false", s.papi(ada, "%mur_can_claim_minute_bonus%"));
    }

    @Test
    void resetsOfPlaytimeOfAPlayerByUuidAndOfEverything() throws Exception {
        // Ada claims daily and hourly, Bob claims daily, and Ada gets 100 seconds, so each reset
        // can be shown to touch only its own target.
        TestServer s = new TestServer(dir).start();
        Player ada = s.join("Ada");
        Player bob = s.join("Bob");
        String adaId = ada.getUniqueId().toString();
        String bobId = bob.getUniqueId().toString();
        claim(s, ada, 11);
        claim(s, ada, 15);
        claim(s, bob, 11);
        s.rewards().addPlaytime(ada.getUniqueId(), 100);

        // Resetting playtime sets it to 0 and keeps the daily claim.
        s.standIn.run("mur reset Ada playtime");
        assertEquals(0, s.rewards().getPlaytime(ada.getUniqueId()));
        assertTrue(s.stored(CLAIM, adaId, "daily") > 0);

        s.rewards().addPlaytime(ada.getUniqueId(), 100);
        // A UUID works as well as a name; "all" clears both of Ada's claims and her playtime while
        // Bob's claim stays.
        s.standIn.run("mur reset " + adaId + " all");
        s.consoleGot("Reset progress of " + adaId + " for: all");
        assertEquals(0, s.rewards().getPlaytime(ada.getUniqueId()));
        assertEquals(-1, s.stored(CLAIM, adaId, "daily"));
        assertEquals(-1, s.stored(CLAIM, adaId, "hourly"));
        assertTrue(s.stored(CLAIM, bobId, "daily") > 0);

        // The global reset empties the claims table, and Bob can claim daily again straight away.
        s.standIn.run("mur reset all");
        s.consoleGot("Every player's rewards were reset!");
        assertEquals(0, s.stored("SELECT COUNT(*) FROM mrultimaterewards_claims"));
        claim(s, bob, 11);
        received(bob, "Claim successful!");
    }
}
