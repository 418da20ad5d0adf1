// Stand-in for MrLib Core: one PlaceholderAPI expansion per identifier. %<identifier>_<rest>% goes to
// the handler whose key is the longest prefix of rest, with what follows the key as its params.
package eu.fenvilix.mrlibcore.placeholders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class MrLibRegisterPlaceholders {
    private static final Map<String, Map<String, BiFunction<OfflinePlayer, String, String>>> HANDLERS = new ConcurrentHashMap<>();

    private MrLibRegisterPlaceholders() {}

    public static void register(String identifier, String key, BiFunction<OfflinePlayer, String, String> handler) {
        Map<String, BiFunction<OfflinePlayer, String, String>> keys = HANDLERS.computeIfAbsent(identifier.toLowerCase(), id -> new ConcurrentHashMap<>());
        keys.put(key, handler);
        new PlaceholderExpansion() {
            @Override
            public String getIdentifier() { return identifier; }

            @Override
            public String onRequest(OfflinePlayer player, String params) {
                String best = null;
                for (String k : keys.keySet()) if (params.startsWith(k) && (best == null || k.length() > best.length())) best = k;
                return best == null ? null : keys.get(best).apply(player, params.substring(best.length()));
            }
        }.register();
    }
}
