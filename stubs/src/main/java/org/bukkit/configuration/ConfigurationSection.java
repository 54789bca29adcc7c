// Stand-in for the Paper API (see README): a section of dotted paths over nested maps; unset paths fall back to the defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    protected ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The section the root falls back to, or null. */
    protected ConfigurationSection defaultsRoot() { return null; }

    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

    private Object raw(String p) {
        int dot = p.indexOf('.');
        if (dot < 0) return map.get(p);
        Object sub = map.get(p.substring(0, dot));
        return sub instanceof ConfigurationSection s ? s.raw(p.substring(dot + 1)) : null;
    }

    private Object defaultFor(String p) {
        ConfigurationSection d = root.defaultsRoot();
        return d == null ? null : d.raw(full(p));
    }

    public boolean contains(String p) { return raw(p) != null || defaultFor(p) != null; }
    public boolean isSet(String p) { return raw(p) != null; }

    /** The value at the path; when unset, the given default (not the defaults section). */
    public Object get(String p, Object def) {
        // An empty path finds nothing here and yields def, while Bukkit returns the section itself
        // for an empty path.
        Object v = raw(p);
        return v != null ? v : def;
    }

    public Object get(String p) { return get(p, defaultFor(p)); }

    public String getString(String p) { return getString(p, (String) (defaultFor(p) instanceof String s ? s : null)); }

    public String getString(String p, String def) {
        Object v = get(p, def);
        return v != null && !(v instanceof ConfigurationSection) && !(v instanceof List) ? v.toString() : def;
    }

    public boolean isString(String p) { return get(p) instanceof String; }

    public int getInt(String p) { return getInt(p, defaultFor(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p) { return getLong(p, defaultFor(p) instanceof Number n ? n.longValue() : 0L); }
    public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p) { return getDouble(p, defaultFor(p) instanceof Number n ? n.doubleValue() : 0.0); }
    public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p) { return getBoolean(p, defaultFor(p) instanceof Boolean b && b); }
    public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }

    public List<?> getList(String p) { return get(p) instanceof List<?> l ? l : null; }
    public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) {
            for (Object o : l) {
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) { try { out.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) { } }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection s ? s : null;
    }

    /** The keys of this section; with deep also the paths below. */
    public Set<String> getKeys(boolean deep) {
        // Keys from the defaults section are never included here, whereas Bukkit includes them
        // when its copyDefaults option is on.
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
            }
        }
        return out;
    }

    /** Sets a value, creating sections on the way; null removes it, a map becomes a section. */
    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String head = p.substring(0, dot);
            Object sub = map.get(head);
            if (!(sub instanceof ConfigurationSection)) {
                if (value == null) return;
                sub = createSection(head);
            }
            ((ConfigurationSection) sub).set(p.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(p);
        else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = createSection(p);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else map.put(p, value);
    }

    public ConfigurationSection createSection(String p) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            Object sub = map.get(p.substring(0, dot));
            ConfigurationSection s = sub instanceof ConfigurationSection cs ? cs : createSection(p.substring(0, dot));
            return s.createSection(p.substring(dot + 1));
        }
        ConfigurationSection s = new ConfigurationSection(root, full(p));
        map.put(p, s);
        return s;
    }

    /** Plain nested maps of this section, for saving. */
    protected Map<String, Object> toMaps() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMaps() : v));
        return out;
    }
}
