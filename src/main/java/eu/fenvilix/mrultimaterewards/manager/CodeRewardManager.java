/*
 * Keeps every redeemable code from codes.yml in a map held in memory and writes that map back to
 * the same file. loadCodes rebuilds the map from the "Codes" section, and saveCodes rewrites that
 * whole section from the map. addCode and removeCode change the map and then save at once. Edits
 * made straight on a CodeData object, or through the collection that getAllCodes returns, reach
 * disk only at the next saveCodes call. Lookups ignore case, because map keys are lower-cased
 * while each CodeData keeps the spelling it was created with.
 */
package eu.fenvilix.mrultimaterewards.manager;

import eu.fenvilix.mrultimaterewards.MrUltimateRewards;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manager for codes stored in codes.yml.
 */
public class CodeRewardManager {

    private final MrUltimateRewards plugin;
    /**
     * Keyed by the lower-cased code, so "Summer" and "SUMMER" both resolve to the same entry.
     */
    private final Map<String, CodeData> codes = new HashMap<>();
    /**
     * Set by loadCodes, so the constructor must run loadCodes before saveCodes can use this field.
     */
    private File codesFile;
    /**
     * Holds the parsed file between a load and the next save, so any keys outside "Codes" are
     * written back unchanged.
     */
    private FileConfiguration codesConfig;

    public CodeRewardManager(MrUltimateRewards plugin) {
        this.plugin = plugin;
        loadCodes();
    }

    /**
     * Reads all codes from codes.yml into memory.
     */
    public void loadCodes() {
        // Clearing first means that codes deleted from the file by hand also disappear from memory
        // on reload.
        codes.clear();
        codesFile = new File(plugin.getDataFolder(), "codes.yml");
        // An empty file is created, so a first run loads no codes and a later save has a file to
        // write to. A failure here is only printed.
        if (!codesFile.exists()) {
            try {
                codesFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        codesConfig = YamlConfiguration.loadConfiguration(codesFile);
        ConfigurationSection section = codesConfig.getConfigurationSection("Codes");
        // A missing or empty "Codes" section leaves the map empty.
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection c = section.getConfigurationSection(key);
                // A key under "Codes" that is a plain value rather than a section is skipped.
                if (c != null) {
                    CodeData data = new CodeData(key);
                    // Each missing key falls back to the same default that the CodeData
                    // constructor uses, so a partly written entry still loads.
                    data.setExpiryDate(c.getLong("ExpiryDate", -1));
                    data.setMaxUses(c.getInt("MaxUses", -1));
                    data.setCurrentUses(c.getInt("CurrentUses", 0));
                    data.setPermission(c.getString("Permission", ""));
                    data.setRewards(c.getStringList("Rewards"));
                    data.setCustomMessage(c.getString("CustomMessage", ""));
                    data.setCustomTitle(c.getString("CustomTitle", ""));
                    data.setCustomSubtitle(c.getString("CustomSubtitle", ""));
                    data.setCustomActionBar(c.getString("CustomActionBar", ""));
                    data.setCustomSound(c.getString("CustomSound", ""));
                    // Converted to a set, so a player listed twice in the file counts once.
                    data.setUsedBy(new HashSet<>(c.getStringList("UsedBy")));
                    // If the file has two entries that differ only in case, the one read later
                    // replaces the earlier one, and the next save writes only that one.
                    codes.put(key.toLowerCase(), data);
                }
            }
        }
    }

    /**
     * Writes the current in-memory codes state back to disk.
     */
    public void saveCodes() {
        // Removing the whole section first means that codes removed from the map do not linger in
        // the file.
        codesConfig.set("Codes", null);
        for (CodeData data : codes.values()) {
            // Uses the stored spelling rather than the lower-cased map key, so the file keeps the
            // case the code was created with.
            String path = "Codes." + data.getCode();
            codesConfig.set(path + ".ExpiryDate", data.getExpiryDate());
            codesConfig.set(path + ".MaxUses", data.getMaxUses());
            codesConfig.set(path + ".CurrentUses", data.getCurrentUses());
            codesConfig.set(path + ".Permission", data.getPermission());
            codesConfig.set(path + ".Rewards", data.getRewards());
            codesConfig.set(path + ".CustomMessage", data.getCustomMessage());
            codesConfig.set(path + ".CustomTitle", data.getCustomTitle());
            codesConfig.set(path + ".CustomSubtitle", data.getCustomSubtitle());
            codesConfig.set(path + ".CustomActionBar", data.getCustomActionBar());
            codesConfig.set(path + ".CustomSound", data.getCustomSound());
            // The set is copied into a list because YAML lists are written from List values.
            codesConfig.set(path + ".UsedBy", new ArrayList<>(data.getUsedBy()));
        }
        try {
            codesConfig.save(codesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown code. The argument must not be null, because it is lower-cased.
     */
    public CodeData getCode(String code) {
        return codes.get(code.toLowerCase());
    }

    /**
     * A code that differs only in case from an existing one replaces it. The file is then
     * rewritten in full.
     */
    public void addCode(CodeData data) {
        codes.put(data.getCode().toLowerCase(), data);
        saveCodes();
    }

    /**
     * Removing a code that does not exist still rewrites the file.
     */
    public void removeCode(String code) {
        codes.remove(code.toLowerCase());
        saveCodes();
    }

    /**
     * This is the map's live view: removing from it removes codes from memory, but nothing is
     * saved.
     */
    public Collection<CodeData> getAllCodes() {
        return codes.values();
    }

    /**
     * A plain data container representing one code entry.
     */
    public static class CodeData {
        /**
         * Final and kept in its original case. CodeRewardManager's map supplies the
         * case-insensitive matching.
         */
        private final String code;
        private long expiryDate;
        private int maxUses;
        /**
         * Java's default of 0 matches the default that loadCodes uses.
         */
        private int currentUses;
        private String permission;
        /**
         * The list is stored as given, not copied, so a caller that still holds it can change it.
         */
        private List<String> rewards;
        private String customMessage;
        private String customTitle;
        private String customSubtitle;
        private String customActionBar;
        private String customSound;
        /**
         * Holds the names from the "UsedBy" list in the file; duplicates collapse.
         */
        private Set<String> usedBy;

        /**
         * Creates a new CodeData holder with empty defaults ready to be populated from config.
         *
         * @param code the code string (case handling is the caller's responsibility)
         */
        public CodeData(String code) {
            // The defaults match what loadCodes reads for missing keys: no expiry, no use limit,
            // no permission and empty texts, so a code made in the editor works as it is.
            this.code = code;
            this.expiryDate = -1;
            this.maxUses = -1;
            this.permission = "";
            this.customMessage = this.customTitle = this.customSubtitle = this.customActionBar = this.customSound = "";
            this.rewards = new ArrayList<>();
            this.usedBy = new HashSet<>();
        }

        public String getCode() { return code; }

        public long getExpiryDate() { return expiryDate; }
        public void setExpiryDate(long expiryDate) { this.expiryDate = expiryDate; }

        public int getMaxUses() { return maxUses; }
        public void setMaxUses(int maxUses) { this.maxUses = maxUses; }

        public int getCurrentUses() { return currentUses; }
        public void setCurrentUses(int currentUses) { this.currentUses = currentUses; }

        public String getPermission() { return permission; }
        public void setPermission(String permission) { this.permission = permission; }

        public List<String> getRewards() { return rewards; }
        public void setRewards(List<String> rewards) { this.rewards = rewards; }

        public String getCustomMessage() { return customMessage; }
        public void setCustomMessage(String customMessage) { this.customMessage = customMessage; }

        public String getCustomTitle() { return customTitle; }
        public void setCustomTitle(String customTitle) { this.customTitle = customTitle; }

        public String getCustomSubtitle() { return customSubtitle; }
        public void setCustomSubtitle(String customSubtitle) { this.customSubtitle = customSubtitle; }

        public String getCustomActionBar() { return customActionBar; }
        public void setCustomActionBar(String customActionBar) { this.customActionBar = customActionBar; }

        public String getCustomSound() { return customSound; }
        public void setCustomSound(String customSound) { this.customSound = customSound; }

        public Set<String> getUsedBy() { return usedBy; }
        public void setUsedBy(Set<String> usedBy) { this.usedBy = usedBy; }
    }
}
