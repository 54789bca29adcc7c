// Stand-in for the Paper API (see README): what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the YAML once, in the constructor. A missing name, version or main becomes the text "null"
 * instead of the InvalidDescriptionException Paper throws. A depend or softdepend that is not a
 * list gives an empty list.
 */
public class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> depend, softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> m = new Yaml().load(in);
        name = String.valueOf(m.get("name"));
        version = String.valueOf(m.get("version"));
        main = String.valueOf(m.get("main"));
        depend = list(m.get("depend"));
        softDepend = list(m.get("softdepend"));
        commands = m.get("commands") instanceof Map<?, ?> c ? (Map<String, Map<String, Object>>) c : new LinkedHashMap<>();
        permissions = m.get("permissions") instanceof Map<?, ?> p ? (Map<String, Map<String, Object>>) p : new LinkedHashMap<>();
    }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
