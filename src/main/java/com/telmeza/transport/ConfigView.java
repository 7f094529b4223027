/*
 * Read access by dotted key to a YAML tree: the owner's values first, the bundled defaults behind
 * them. A key names a path of nested maps, so "groups.enabled" is the enabled entry of the groups
 * section. Readers never write, so a view can be shared by every settings reader of one reload.
 */
package com.telmeza.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The config as the settings readers see it. */
public final class ConfigView {
    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    public ConfigView(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values == null ? Map.of() : values;
        this.defaults = defaults == null ? Map.of() : defaults;
    }

    /** A view of one map alone, such as a region row, with no defaults behind it. */
    public static ConfigView of(Map<?, ?> values) {
        return new ConfigView(values, Map.of());
    }

    /** Whether the owner or the defaults hold a value at key. */
    public boolean contains(String key) {
        return get(key) != null;
    }

    /** Whether the owner wrote key, whatever the defaults hold. */
    public boolean containsExplicit(String key) {
        return lookup(values, key) != null;
    }

    /** The owner's value at key, else the default's, else null. */
    public Object get(String key) {
        Object value = lookup(values, key);
        return value != null ? value : lookup(defaults, key);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return get(key) instanceof Boolean value ? value : fallback;
    }

    public int getInt(String key, int fallback) {
        return get(key) instanceof Number value ? value.intValue() : fallback;
    }

    public double getDouble(String key, double fallback) {
        return get(key) instanceof Number value ? value.doubleValue() : fallback;
    }

    /** The value as text; a number or boolean is written out, a section or list is not text. */
    public String getString(String key, String fallback) {
        Object value = get(key);
        return value == null || value instanceof Map || value instanceof List ? fallback : String.valueOf(value);
    }

    public boolean isBoolean(String key) {
        return get(key) instanceof Boolean;
    }

    /** Whether the value is a whole number that fits an int. */
    public boolean isInt(String key) {
        Object value = get(key);
        return (value instanceof Integer || value instanceof Short || value instanceof Byte)
                || (value instanceof Long number && number == number.intValue());
    }

    public boolean isString(String key) {
        return get(key) instanceof String;
    }

    /** The child keys of a section in file order (the owner's, else the default's); empty when absent. */
    public List<String> keys(String section) {
        Object value = get(section);
        if (!(value instanceof Map<?, ?> map)) return List.of();
        List<String> keys = new ArrayList<>(map.size());
        for (Object key : map.keySet()) keys.add(String.valueOf(key));
        return keys;
    }

    /** The list at key; empty when absent or not a list. */
    public List<Object> list(String key) {
        return get(key) instanceof List<?> list ? new ArrayList<>(list) : List.of();
    }

    private static Object lookup(Map<?, ?> root, String key) {
        Object node = root;
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }
}
