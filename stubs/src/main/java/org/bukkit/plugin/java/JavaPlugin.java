// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the plug-in's main class, its folder, config and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the stand-in server right after it creates the plug-in object. */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
    public PluginDescriptionFile getPluginMeta() { return description; }

    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    /** A command listed in plugin.yml (case-insensitive), or null. */
    public PluginCommand getCommand(String name) {
        for (Map.Entry<?, ?> entry : description.getCommands().entrySet()) {
            String command = String.valueOf(entry.getKey());
            Object usage = entry.getValue() instanceof Map<?, ?> info ? info.get("usage") : null;
            if (command.equalsIgnoreCase(name)) {
                return commands.computeIfAbsent(command, key -> new PluginCommand(key, usage == null ? null : usage.toString()));
            }
        }
        return null;
    }

    /** Copies config.yml from the plug-in's resources into the data folder if it is not there. */
    public void saveDefaultConfig() {
        Path target = new File(dataFolder, "config.yml").toPath();
        if (Files.exists(target)) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target);
        } catch (IOException exception) {
            logger.severe("Could not save config.yml to " + target + ": " + exception.getMessage());
        }
    }

    public void reloadConfig() {
        Path file = new File(dataFolder, "config.yml").toPath();
        try {
            // This stub attaches no defaults from the embedded config.yml, unlike Paper's
            // reloadConfig.
            config = FileConfiguration.load(file);
        } catch (RuntimeException exception) {
            logger.severe("Cannot load " + file + ": " + exception.getMessage());
            config = FileConfiguration.empty();
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
