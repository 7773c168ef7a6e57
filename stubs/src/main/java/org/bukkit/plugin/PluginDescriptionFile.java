// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile (returned by getPluginMeta()): what plugin.yml says.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = new LinkedHashMap<>(yaml);
    }

    /**
     * A missing key gives the text null here, whereas Bukkit rejects such a plugin.yml.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMainClass() { return String.valueOf(yaml.get("main")); }
    public Map<?, ?> getCommands() { return yaml.get("commands") instanceof Map<?, ?> map ? map : Map.of(); }
    public Map<?, ?> getPermissions() { return yaml.get("permissions") instanceof Map<?, ?> map ? map : Map.of(); }
}
