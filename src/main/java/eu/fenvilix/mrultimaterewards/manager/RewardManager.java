/*
 * Tracks each player's playtime and reward claims in two caches, and backs them with a SQL
 * database chosen in the config. loadPlayer fills both caches from the database and creates a
 * zero-playtime row for a new player. addPlaytime changes only the cache until savePlayer writes
 * it and drops the player from both caches. Claims are stored under keys of the form "type:id" and
 * are written to the database as soon as setClaimed records them. IP checks and quest baselines
 * skip the caches and query the database on every call, with each callback writing its result into
 * a one-element array that is read just after the call.
 */
package eu.fenvilix.mrultimaterewards.manager;

import eu.fenvilix.mrlibcore.database.MrLibDatabase;
import eu.fenvilix.mrlibcore.database.MrLibDatabaseManager;
import eu.fenvilix.mrultimaterewards.MrUltimateRewards;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class RewardManager {

    private final MrUltimateRewards plugin;
    private MrLibDatabase database;

    public MrLibDatabase getDatabase() {
        return database;
    }
    /**
     * Concurrent maps, so that entries for different players can be added and removed from more
     * than one thread.
     */
    private final Map<UUID, Long> playtimeCache = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> claimsCache = new ConcurrentHashMap<>();

    public RewardManager(MrUltimateRewards plugin) {
        this.plugin = plugin;
        setupDatabase();
    }

    private void setupDatabase() {
        FileConfiguration cfg = plugin.getConfig();
        // The type is upper-cased, so "mysql" also selects MySQL. Any other value falls back to
        // the SQLite file data.db.
        String type = cfg.getString("MrUltimateRewards.Settings.Database.Type", "SQLITE").toUpperCase();

        if (type.equals("MYSQL")) {
            String host = cfg.getString("MrUltimateRewards.Settings.Database.MySQL.Host", "localhost");
            int port = cfg.getInt("MrUltimateRewards.Settings.Database.MySQL.Port", 3306);
            String db = cfg.getString("MrUltimateRewards.Settings.Database.MySQL.Database", "minecraft");
            String user = cfg.getString("MrUltimateRewards.Settings.Database.MySQL.Username", "root");
            String pass = cfg.getString("MrUltimateRewards.Settings.Database.MySQL.Password", "");
            database = MrLibDatabaseManager.registerMySQL(plugin.getName(), host, port, db, user, pass);
        } else {
            database = MrLibDatabaseManager.registerSQLite(plugin, "data.db");
        }

        // The tables are created only after a connection succeeds, and each call to createTable
        // defines one table.
        if (database != null && database.connect()) {
            database.createTable("mrultimaterewards_players", "uuid VARCHAR(36) PRIMARY KEY, playtime BIGINT");
            database.createTable("mrultimaterewards_claims", "uuid VARCHAR(36), type VARCHAR(32), id VARCHAR(64), claimed_at BIGINT, PRIMARY KEY(uuid, type, id)");
            database.createTable("mrultimaterewards_ip_mapping", "uuid VARCHAR(36), ip VARCHAR(45), PRIMARY KEY(uuid, ip)");
            database.createTable("mrultimaterewards_quest_placeholders", "uuid VARCHAR(36), type VARCHAR(32), id VARCHAR(64), initial_value DOUBLE, PRIMARY KEY(uuid, type, id)");
        }
    }

    public void loadPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        // A player with no row gets playtime 0 in the cache and a new row, so the UPDATE in
        // savePlayer has a row to change later.
        database.executeQuery("SELECT playtime FROM mrultimaterewards_players WHERE uuid=?", rs -> {
            try {
                if (rs.next()) {
                    playtimeCache.put(uuid, rs.getLong("playtime"));
                } else {
                    playtimeCache.put(uuid, 0L);
                    database.executeUpdate("INSERT INTO mrultimaterewards_players (uuid, playtime) VALUES (?, ?)", uuid.toString(), 0L);
                }
            } catch (Exception ignored) {

            }
        }, uuid.toString());

        // The claim map is always built fresh and replaces any earlier one. A player with no rows
        // still gets an empty map.
        database.executeQuery("SELECT type, id, claimed_at FROM mrultimaterewards_claims WHERE uuid=?", rs -> {
            try {
                Map<String, Long> claims = new HashMap<>();
                while (rs.next()) {
                    claims.put(rs.getString("type") + ":" + rs.getString("id"), rs.getLong("claimed_at"));
                }
                claimsCache.put(uuid, claims);
            } catch (Exception ignored) {

            }
        }, uuid.toString());
    }

    /**
     * Writes only the playtime, because claims were already written in setClaimed. Both cache
     * entries are removed even when there was no playtime to save.
     */
    public void savePlayer(UUID uuid) {
        Long playtime = playtimeCache.get(uuid);
        if (playtime != null) {
            database.executeUpdate("UPDATE mrultimaterewards_players SET playtime=? WHERE uuid=?", playtime, uuid.toString());
        }
        playtimeCache.remove(uuid);
        claimsCache.remove(uuid);
    }

    public long getPlaytime(UUID uuid) {
        // A player who has not been loaded reads as 0 seconds.
        return playtimeCache.getOrDefault(uuid, 0L);
    }

    public void addPlaytime(UUID uuid, long seconds) {
        // For a player who has not been loaded, this starts from 0 and creates a cache entry,
        // which is kept until savePlayer runs.
        playtimeCache.put(uuid, getPlaytime(uuid) + seconds);
    }

    public long getLastClaimed(UUID uuid, String type, String id) {
        Map<String, Long> claims = claimsCache.get(uuid);
        if (claims == null) return 0L;
        // For example, type "daily" with id "vip" is looked up as "daily:vip". A result of 0 means
        // the reward was never claimed or the player's claims are not loaded.
        return claims.getOrDefault(type + ":" + id, 0L);
    }

    public void setClaimed(UUID uuid, String type, String id, long timestamp) {
        // The cache is updated before the database write, so getLastClaimed sees the new time at
        // once.
        Map<String, Long> claims = claimsCache.computeIfAbsent(uuid, k -> new HashMap<>());
        claims.put(type + ":" + id, timestamp);
        database.executeUpdate(
                "INSERT OR REPLACE INTO mrultimaterewards_claims (uuid, type, id, claimed_at) VALUES (?, ?, ?, ?)",
                uuid.toString(), type, id, timestamp
        );
    }

    /**
     * The result is read right after each query, so it depends on the callback having run by then.
     */
    public boolean checkIPLimitation(UUID uuid, String ip, int maxAccounts) {
        boolean[] exists = {false};
        database.executeQuery("SELECT 1 FROM mrultimaterewards_ip_mapping WHERE uuid=? AND ip=?", rs -> {
                    try {
                        if (rs.next()) {
                            exists[0] = true;
                        }
                    } catch (Exception ignored) {

                    }
                }, uuid.toString(), ip);

        // A known pair of account and IP is always allowed, even if the IP is now over the limit.
        if (exists[0]) return true;

        int[] count = {0};
        database.executeQuery("SELECT COUNT(DISTINCT uuid) as total FROM mrultimaterewards_ip_mapping WHERE ip=?", rs -> {
                    try {
                        if (rs.next()) {
                            count[0] = rs.getInt("total");
                        }
                    } catch (Exception ignored) {

                    }
                }, ip);

        // With maxAccounts 2, an IP already used by two other accounts gives a count of 2, and the
        // new account is refused. With maxAccounts 0, every new pair is refused.
        if (count[0] >= maxAccounts) return false;

        // Only an account that is allowed is recorded, so a refused one does not count toward the
        // limit.
        database.executeUpdate("INSERT INTO mrultimaterewards_ip_mapping (uuid, ip) VALUES (?, ?)", uuid.toString(), ip);
        return true;
    }

    public double getInitialPlaceholder(UUID uuid, String type, String id, double fallbackCurrent) {
        // NaN marks "no row found", because 0 could be a real stored value.
        double[] value = {Double.NaN};
        database.executeQuery("SELECT initial_value FROM mrultimaterewards_quest_placeholders WHERE uuid=? AND type=? AND id=?", rs -> {
                    try {
                        if (rs.next()) {
                            value[0] = rs.getDouble("initial_value");
                        }
                    } catch (Exception ignored) {

                    }
                }, uuid.toString(), type, id);

        if (Double.isNaN(value[0])) {
            // On the first call, the current value becomes the stored baseline. Later calls return
            // that same baseline whatever fallbackCurrent is.
            database.executeUpdate("INSERT INTO mrultimaterewards_quest_placeholders (uuid, type, id, initial_value) VALUES (?, ?, ?, ?)", uuid.toString(), type, id, fallbackCurrent);
            return fallbackCurrent;
        }
        return value[0];
    }

    public void resetPlayer(UUID uuid, String rewardId) {
        // "all" is matched without regard to case and wipes the player's claims, playtime row and
        // quest baselines.
        if (rewardId.equalsIgnoreCase("all")) {
            playtimeCache.put(uuid, 0L);
            claimsCache.remove(uuid);
            database.executeUpdate("DELETE FROM mrultimaterewards_claims WHERE uuid=?", uuid.toString());
            database.executeUpdate("DELETE FROM mrultimaterewards_players WHERE uuid=?", uuid.toString());
            database.executeUpdate("DELETE FROM mrultimaterewards_quest_placeholders WHERE uuid=?", uuid.toString());
        } else {

            // With rewardId "1h", a cached "playtime:1h" or "playtime:1h_claims" is removed, and
            // so is any other type ending in ":1h". This suffix match is case-sensitive.
            Map<String, Long> claims = claimsCache.get(uuid);
            if (claims != null) {
                // The reward's own claim and its "<id>_claims" counter are removed, in every type.
                claims.keySet().removeIf(key -> key.endsWith(":" + rewardId) || key.endsWith(":" + rewardId + "_claims"));
            }
            database.executeUpdate("DELETE FROM mrultimaterewards_claims WHERE uuid=? AND (id=? OR id=?)", uuid.toString(), rewardId, rewardId + "_claims");

            // The id "playtime" also zeroes the stored playtime, both in memory and in the
            // database.
            if (rewardId.equalsIgnoreCase("playtime")) {
                playtimeCache.put(uuid, 0L);
                database.executeUpdate("UPDATE mrultimaterewards_players SET playtime=0 WHERE uuid=?", uuid.toString());
            }
        }
        // An online player's caches are rebuilt from the database. After the "all" case, this also
        // creates a new zero-playtime row. An offline player gets a new row only at the next
        // loadPlayer.
        Player p = Bukkit.getPlayer(uuid);
        if (p != null && p.isOnline()) {
            loadPlayer(p);
        }
    }

    /**
     * Clears both caches and all three per-player tables. The IP table is not touched.
     */
    public void resetAll() {
        playtimeCache.clear();
        claimsCache.clear();
        database.executeUpdate("DELETE FROM mrultimaterewards_claims");
        database.executeUpdate("DELETE FROM mrultimaterewards_players");
        database.executeUpdate("DELETE FROM mrultimaterewards_quest_placeholders");

        // Reloading each online player rebuilds the caches and adds fresh zero-playtime rows.
        for (Player p : Bukkit.getOnlinePlayers()) {
            loadPlayer(p);
        }
    }
}
