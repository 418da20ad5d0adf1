// Stand-in for the Bukkit server API: a section of a YAML file, read and written by dotted paths.
// Keys are strings even where YAML reads numbers; numbers convert to the type a getter asks for.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    /** The value at a dotted path, from the defaults where this section lacks it; null if neither has it. */
    public Object get(String path) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object child = section.map.get(keys[i]);
            section = child instanceof ConfigurationSection ? (ConfigurationSection) child : null;
        }
        Object value = section == null ? null : section.map.get(keys[keys.length - 1]);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Sets a value, making the sections on its path; null removes it. Maps become sections. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                section.map.put(keys[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String key = keys[keys.length - 1];
        if (value == null) section.map.remove(key);
        else if (value instanceof Map) section.map.put(key, section((Map<?, ?>) value));
        else section.map.put(key, value);
    }

    /** Adds the values of a parsed map; keys are taken whole, so a key with dots (a permission node) stays one key. */
    protected void load(Map<?, ?> values) {
        values.forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map ? section((Map<?, ?>) v) : v));
    }

    private static ConfigurationSection section(Map<?, ?> values) {
        ConfigurationSection section = new ConfigurationSection();
        section.load(values);
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v));
        return out;
    }

    /** The direct keys, in file order. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List) for (Object o : (List<?>) get(path)) if (o != null) out.add(o.toString());
        return out;
    }
}
