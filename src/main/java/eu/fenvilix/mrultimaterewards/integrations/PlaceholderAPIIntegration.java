/*
 * Publishes a set of "mur" placeholders through the library's registration helper, each computing
 * a per-player string from reward menu configs, stored claim data and playtime. register()
 * installs one lambda per placeholder; most strip a leading underscore from their argument to get
 * a reward id and then call the private helpers. canClaim and getProgressPercent scan four menu
 * config files in a fixed order, and getCooldown scans two; each acts on the first file whose
 * items section holds the id. Stored claim times are compared against System.currentTimeMillis(),
 * so they are treated as epoch milliseconds. messages.yml is read from disk again on every fancy
 * or progress-bar evaluation.
 */
package eu.fenvilix.mrultimaterewards.integrations;

import eu.fenvilix.mrlibcore.placeholders.MrLibRegisterPlaceholders;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimaterewards.MrUltimateRewards;

import java.io.File;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlaceholderAPIIntegration{

    /**
     * Only shared state: the plugin supplies the reward manager, the menu manager and the data
     * folder for every lookup.
     */
    private final MrUltimateRewards plugin;

    public PlaceholderAPIIntegration(MrUltimateRewards plugin){
        this.plugin = plugin;
    }

    public void register(){
        // %mur_claimed_rewards% - Total claimed across all reward files
        MrLibRegisterPlaceholders.register("mur", "claimed_rewards", (player, params) -> {
            // Without a player there is no UUID to count claims for, so "0" is returned instead of
            // querying.
            if(player == null) return "0";
            return String.valueOf(getTotalClaims(player.getUniqueId()));
        });

        // %mur_claimed_reward_<ID_ODMENY>% and %mur_claimed_reward_ID_ODMENY%
        MrLibRegisterPlaceholders.register("mur", "claimed_reward", (player, params) -> {
            if(player == null || params == null || params.isEmpty()) return "0";
            // One leading underscore is dropped so both argument forms resolve to the same id,
            // e.g. "_5" and "5" both become "5".
            String rewardId = params.startsWith("_") ? params.substring(1) : params;
            return String.valueOf(getRewardClaims(player.getUniqueId(), rewardId));
        });

        // %mur_can_claim_<ID_ODMENY>% and %mur_can_claim_ID_ODMENY%
        MrLibRegisterPlaceholders.register("mur", "can_claim", (player, params) -> {
            if(player == null || params == null || params.isEmpty()) return "false";
            String rewardId = params.startsWith("_") ? params.substring(1) : params;
            // The claim checks need a Player for permissions and PlaceholderAPI parsing, so any
            // other kind of player object yields "false".
            if(player instanceof Player) return String.valueOf(canClaim((Player)player, rewardId));
            return "false";
        });

        // %mur_cooldown_<ID_ODMENY>%
        MrLibRegisterPlaceholders.register("mur", "cooldown", (player, params) -> {
            if(player == null || params == null || params.isEmpty()) return "0";
            String rewardId = params.startsWith("_") ? params.substring(1) : params;
            // A non-Player caller gets "0s", while a missing player or argument gets "0".
            if(player instanceof Player) return getCooldown((Player)player, rewardId);
            return "0s";
        });

        // %mur_playtime%
        MrLibRegisterPlaceholders.register("mur", "playtime", (player, params) -> {
            if(player == null) return "0s";
            return formatTime(plugin.getRewardManager().getPlaytime(player.getUniqueId()));
        });

        // %mur_can_claim_fancy_<ID_ODMENY>%
        MrLibRegisterPlaceholders.register("mur", "can_claim_fancy", (player, params) -> {
            if(player == null || params == null || params.isEmpty()) return "";
            String rewardId = params.startsWith("_") ? params.substring(1) : params;
            if(player instanceof Player){
                boolean can = canClaim((Player)player, rewardId);
                // The file is loaded on each call, so edits to messages.yml show up at once; a
                // missing key falls back to the check or cross symbol.
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
                String path = can ? "MrUltimateRewards.Placeholders.Fancy.Can-Claim" : "MrUltimateRewards.Placeholders.Fancy.Cannot-Claim";
                String def = can ? "&a✔" : "&c✘";
                return MrLibColors.colorize(cfg.getString(path, def));
            }
            return "";
        });

        // %mur_reward_progress_<ID_ODMENY>%
        MrLibRegisterPlaceholders.register("mur", "reward_progress", (player, params) -> {
            if(player == null || params == null || params.isEmpty()) return "0%";
            String rewardId = params.startsWith("_") ? params.substring(1) : params;
            if(player instanceof Player){
                double pct = getProgressPercent((Player)player, rewardId);
                // The fraction is scaled to a percentage with one decimal, e.g. 0.4567 becomes
                // "45.7%".
                return String.format("%.1f%%", pct * 100.0);
            }
            return "0%";
        });

        // %mur_reward_progressbar_<ID_ODMENY>%
        MrLibRegisterPlaceholders.register("mur", "reward_progressbar", (player, params) -> {
            if(player == null || params == null || params.isEmpty()) return "";
            String rewardId = params.startsWith("_") ? params.substring(1) : params;
            if(player instanceof Player){
                double pct = getProgressPercent((Player)player, rewardId);
                return getProgressBar(pct);
            }
            return "";
        });
    }

    /**
     * Counts this player's rows in the claims table across all reward files. The one-element array
     * lets the callback write the count; if no row is read or reading throws, 0 is returned.
     */
    private int getTotalClaims(UUID uuid){
        int[] total = {0};
        plugin.getRewardManager().getDatabase().executeQuery(
            "SELECT COUNT(*) as total FROM mrultimaterewards_claims WHERE uuid=?",
            rs -> {
                try {
                    if(rs.next()){
                        total[0] = rs.getInt("total");
                    }
                } catch(Exception ignored){

                }
            },
            uuid.toString()
        );
        return total[0];
    }

    /**
     * Classic and calendar entries store a timestamp, so any positive value counts as exactly one
     * claim, while playtime and placeholder rewards store a running count under id + "_claims".
     * Files are tried in this order and the first positive value wins, so an id reused across
     * files reports the earlier file.
     */
    private long getRewardClaims(UUID uuid, String rewardId){
        long claims = plugin.getRewardManager().getLastClaimed(uuid, "classic.yml", rewardId);
        if(claims > 0) return 1;
        
        claims = plugin.getRewardManager().getLastClaimed(uuid, "calendar.yml", rewardId);
        if(claims > 0) return 1;
        
        // Playtime & Placeholder rewards save _claims count
        claims = plugin.getRewardManager().getLastClaimed(uuid, "playtimerewards.yml", rewardId + "_claims");
        if(claims > 0) return claims;
        
        claims = plugin.getRewardManager().getLastClaimed(uuid, "placeholderrewards.yml", rewardId + "_claims");
        if(claims > 0) return claims;
        
        return 0;
    }

    /**
     * Returns the verdict of the first file that defines the reward; later files are never
     * consulted for that id, and an id found nowhere gives false.
     */
    private boolean canClaim(Player player, String rewardId){
        String[] types = {"classic.yml", "calendar.yml", "playtimerewards.yml", "placeholderrewards.yml"};
        for(String type : types){
            YamlConfiguration cfg = plugin.getMenuManager().loadMenuConfig(type);
            // A menu file that cannot be loaded is skipped rather than ending the search.
            if(cfg == null) continue;
            String root = "";
            if(type.equals("classic.yml")) root = "MrUltimateRewards.Classic-Menu";
            else if(type.equals("calendar.yml")) root = "MrUltimateRewards.Advent-Menu";
            else if(type.equals("playtimerewards.yml")) root = "MrUltimateRewards.Playtime-Menu";
            else if(type.equals("placeholderrewards.yml")) root = "MrUltimateRewards.Placeholder-Menu";
            
            ConfigurationSection itemsSec = cfg.getConfigurationSection(root + ".items");
            if(itemsSec != null && itemsSec.contains(rewardId)){
                ConfigurationSection rewardSec = itemsSec.getConfigurationSection(rewardId);
                if(rewardSec != null){
                    // Check permission if required
                    String perm = rewardSec.getString("permission", "");
                    // An empty permission means no permission is required.
                    if(!perm.isEmpty() && !player.hasPermission(perm)) return false;

                    // Now check internal states
                    long now = System.currentTimeMillis();

                    if(type.equals("classic.yml")){
                        // Cooldown defaults to 86400 seconds. For example, cooldown-seconds 3600
                        // gives 3,600,000 ms; a claim made 1,000,000 ms ago gives false.
                        long cooldown = rewardSec.getLong("cooldown-seconds", 86400) * 1000L;
                        long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, rewardId);
                        return now - lastClaim >= cooldown;
                    }
                    else if(type.equals("calendar.yml")){
                         // In DATE mode an already claimed day can't be claimed again
                         long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, rewardId);
                         // The date check applies only when Mode is DATE; in the default
                         // PROGRESSIVE mode a claimed day can still come round again.
                         if(lastClaim > 0 && cfg.getString(root + ".Mode", "PROGRESSIVE").equalsIgnoreCase("DATE")) return false;
                         
                         // The current day is stored through the same last-claimed lookup under a
                         // fixed key; a stored 0 is read as day 1.
                         int currentDay = (int) plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, "AdventCurrentDay");
                         if(currentDay == 0) currentDay = 1;
                         long lastProg = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, "AdventProgress");
                         // As in the menu, a gap over 48 hours restarts the streak at day 1.
                         if(lastProg > 0 && now - lastProg > 172800000L) currentDay = 1;
                         // Claimable only when the id names the current day and 24 hours have
                         // passed since the last progress. Example: current day 3 and last
                         // progress 30 h ago makes "3" claimable; at 50 h the streak resets so
                         // only "1" is. With no progress stored (0), both time checks pass.
                         return rewardId.equals(String.valueOf(currentDay)) && now - lastProg >= 86400000L;
                    }
                    else if(type.equals("playtimerewards.yml")){
                         long currentSeconds = plugin.getRewardManager().getPlaytime(player.getUniqueId());
                         long secondsNeeded = rewardSec.getLong("seconds-needed", 21600);
                         long claimsMade = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, rewardId + "_claims");
                         int maxClaims = rewardSec.getInt("max-claims", Integer.MAX_VALUE);
                         // Without max-claims the cap is Integer.MAX_VALUE, so only the playtime
                         // test limits claims.
                         if(claimsMade >= maxClaims) return false;
                         
                         String mode = rewardSec.getString("mode", "INFINITY"); 
                         if(mode.equalsIgnoreCase("INFINITY")){
                             // In INFINITY mode each full interval of playtime earns one claim.
                             // Example: 50,000 s played with 21,600 needed gives 2 available, so 1
                             // claim made still returns true.
                             long availableClaims = currentSeconds / secondsNeeded;
                             return claimsMade < availableClaims;
                         }
                         // Other modes only test the threshold once it is reached; repeat claims
                         // are then bounded only by max-claims.
                         return currentSeconds >= secondsNeeded;
                    }
                    else if(type.equals("placeholderrewards.yml")){
                         String placeholder = rewardSec.getString("placeholder", "%vault_balance%");
                         double amountNeeded = rewardSec.getDouble("amount-needed", 1000);
                         String mode = rewardSec.getString("mode", "INFINITY");
                         
                         double currentValue = getPlaceholderValue(player, placeholder);
                         double initialValue = plugin.getRewardManager().getInitialPlaceholder(player.getUniqueId(), type, rewardId, currentValue);
                         // Progress is the gain over the stored baseline, floored at 0 so a value
                         // that has dropped below the baseline counts as no progress.
                         double earned = Math.max(0, currentValue - initialValue);
                         
                         long claimsMade = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, rewardId + "_claims");
                         int maxClaims = rewardSec.getInt("max-claims", Integer.MAX_VALUE);
                         if(claimsMade >= maxClaims) return false;
                         
                         if(mode.equalsIgnoreCase("INFINITY")){
                             // Each full amount earned allows one claim. Example: earned 2500 with
                             // 1000 needed gives 2 available.
                             long availableClaims = (long) (earned / amountNeeded);
                             return claimsMade < availableClaims;
                         }
                         // This is equivalent to earned >= amountNeeded.
                         return (amountNeeded - earned) <= 0;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports remaining wait time only for classic and calendar rewards; other types, or an id in
     * neither file, give "0s".
     */
    private String getCooldown(Player player, String rewardId){
        String[] types = {"classic.yml", "calendar.yml"};
        for(String type : types){
            YamlConfiguration cfg = plugin.getMenuManager().loadMenuConfig(type);
            if(cfg == null) continue;
            String root = type.equals("classic.yml") ? "MrUltimateRewards.Classic-Menu" : "MrUltimateRewards.Advent-Menu";
            ConfigurationSection itemsSec = cfg.getConfigurationSection(root + ".items");
            if(itemsSec != null && itemsSec.contains(rewardId)){
                ConfigurationSection rewardSec = itemsSec.getConfigurationSection(rewardId);
                if(rewardSec != null){
                    long now = System.currentTimeMillis();
                    if(type.equals("classic.yml")){
                        long cooldown = rewardSec.getLong("cooldown-seconds", 86400) * 1000L;
                        long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, rewardId);
                        // Example: an 86,400,000 ms cooldown with 82,800,000 ms elapsed leaves
                        // 3,600,000 ms, formatted as "1h 0m 0s".
                        long diff = cooldown - (now - lastClaim);
                        return diff > 0 ? formatTime(diff / 1000) : "0s";
                    }
                    else if(type.equals("calendar.yml")){
                         // Calendar waits use the shared progress timestamp and a fixed 24 hours,
                         // so every day id reports the same remaining time.
                         long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, "AdventProgress");
                         long diff = 86400000L - (now - lastClaim);
                         return diff > 0 ? formatTime(diff / 1000) : "0s";
                    }
                }
            }
        }
        return "0s";
    }

    private double getPlaceholderValue(Player player, String placeholder){
        // Without PlaceholderAPI there is nothing to resolve, and 0 is used as the current value.
        if(!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return 0;
        String val = PlaceholderAPI.setPlaceholders(player, placeholder);
        try {
            // Any result that is not a plain number, such as "1,000", fails to parse and counts as
            // 0.
            return Double.parseDouble(val);
        } catch(Exception e){
             return 0;
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds; once a larger unit is shown, all
     * smaller ones follow. Examples: 90061 gives "1d 1h 1m 1s", 3600 gives "1h 0m 0s", 59 gives
     * "59s".
     */
    private String formatTime(long totalSeconds){
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        
        StringBuilder sb = new StringBuilder();
        if(days > 0) sb.append(days).append("d ");
        if(hours > 0 || days > 0) sb.append(hours).append("h ");
        if(minutes > 0 || hours > 0 || days > 0) sb.append(minutes).append("m ");
        sb.append(seconds).append("s");
        return sb.toString().trim();
    }

    /**
     * Returns a fraction from 0 to 1 for the first file defining the id, or 0.0 if none does.
     * Calendar progress is all-or-nothing, while the other types scale with elapsed time, playtime
     * or earned value.
     */
    private double getProgressPercent(Player player, String rewardId){
        String[] types = {"classic.yml", "calendar.yml", "playtimerewards.yml", "placeholderrewards.yml"};
        for(String type : types){
            YamlConfiguration cfg = plugin.getMenuManager().loadMenuConfig(type);
            if(cfg == null) continue;
            String root = "";
            if(type.equals("classic.yml")) root = "MrUltimateRewards.Classic-Menu";
            else if(type.equals("calendar.yml")) root = "MrUltimateRewards.Advent-Menu";
            else if(type.equals("playtimerewards.yml")) root = "MrUltimateRewards.Playtime-Menu";
            else if(type.equals("placeholderrewards.yml")) root = "MrUltimateRewards.Placeholder-Menu";
            
            ConfigurationSection itemsSec = cfg.getConfigurationSection(root + ".items");
            if(itemsSec != null && itemsSec.contains(rewardId)){
                ConfigurationSection rewardSec = itemsSec.getConfigurationSection(rewardId);
                // Unlike canClaim, an id present but not a section moves on to the next file.
                if(rewardSec == null) continue;
                
                long now = System.currentTimeMillis();
                if(type.equals("classic.yml")){
                    long cooldown = rewardSec.getLong("cooldown-seconds", 86400) * 1000L;
                    long lastClaim = plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, rewardId);
                    double elapsed = now - lastClaim;
                    // The elapsed share of the cooldown, clamped to [0, 1]. Example: 43,200,000 ms
                    // elapsed of 86,400,000 gives 0.5.
                    return Math.min(1.0, Math.max(0, elapsed / cooldown));
                }
                else if(type.equals("calendar.yml")){
                     int keyDay = 1;
                     // A non-numeric calendar id stays at day 1, so it always reports full
                     // progress.
                     try{ keyDay = Integer.parseInt(rewardId); } catch(Exception ignored){}
                     int currentDay = (int) plugin.getRewardManager().getLastClaimed(player.getUniqueId(), type, "AdventCurrentDay");
                     if(currentDay == 0) currentDay = 1;
                     // Days up to and including the current day show as complete; later days show
                     // 0.
                     return keyDay <= currentDay ? 1.0 : 0.0;
                }
                else if(type.equals("playtimerewards.yml")){
                     long currentSeconds = plugin.getRewardManager().getPlaytime(player.getUniqueId());
                     // A missing seconds-needed defaults to 1 here.
                     long secondsNeeded = rewardSec.getLong("seconds-needed", 1);
                     // Example: 10,800 of 21,600 seconds gives 0.5. Unlike canClaim, which
                     // defaults to 21600, this default makes any positive playtime read as
                     // complete.
                     return Math.min(1.0, currentSeconds / (double) secondsNeeded);
                }
                else if(type.equals("placeholderrewards.yml")){
                     String placeholder = rewardSec.getString("placeholder", "%vault_balance%");
                     double amountNeeded = rewardSec.getDouble("amount-needed", 1000);
                     double currentValue = getPlaceholderValue(player, placeholder);
                     double initialValue = plugin.getRewardManager().getInitialPlaceholder(player.getUniqueId(), type, rewardId, currentValue);
                     double earned = Math.max(0, currentValue - initialValue);
                     // The same earned-over-baseline value as canClaim, divided by the required
                     // amount and capped at 1, so extra earnings never exceed a full bar.
                     return Math.min(1.0, earned / amountNeeded);
                }
            }
        }
        return 0.0;
    }

    /**
     * Builds a bar of size cells from the configured symbols, with colours applied once to the
     * joined string.
     */
    private String getProgressBar(double pct){
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        String filledSymbol = cfg.getString("MrUltimateRewards.Placeholders.ProgressBar.Symbol-Filled", "&a█");
        String emptySymbol = cfg.getString("MrUltimateRewards.Placeholders.ProgressBar.Symbol-Empty", "&7█");
        int size = cfg.getInt("MrUltimateRewards.Placeholders.ProgressBar.Size", 10);
        
        // The cast truncates, so partial cells round down. Example: 0.47 with size 10 gives 4
        // filled and 6 empty.
        int filledCount = (int) (pct * size);
        // Clamping keeps the loop bounds valid if pct falls outside [0, 1].
        if(filledCount < 0) filledCount = 0;
        if(filledCount > size) filledCount = size;
        
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < filledCount; i++) sb.append(filledSymbol);
        for(int i = filledCount; i < size; i++) sb.append(emptySymbol);
        return MrLibColors.colorize(sb.toString());
    }
}
