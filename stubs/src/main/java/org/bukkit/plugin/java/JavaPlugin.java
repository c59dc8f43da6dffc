// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class. The host's loader calls init before anything else. */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private boolean enabled;
    private FileConfiguration config;

    /** commands maps each command that plugin.yml declares to its aliases. */
    public final void init(String pluginName, File folder, URLClassLoader loader, Logger pluginLogger,
                           Map<String, List<String>> declaredCommands) {
        name = pluginName;
        dataFolder = folder;
        classLoader = loader;
        logger = pluginLogger;
        declaredCommands.forEach((command, aliases) ->
                commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, aliases)));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Sets the flag first, then calls onEnable or onDisable, so onEnable may disable the plug-in. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** Null for a command that plugin.yml does not declare. */
    public final PluginCommand getCommand(String command) {
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    public final Map<String, PluginCommand> getCommands() {
        return commands;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies the jar's config.yml into the data folder when that has none. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        URL resource = classLoader.findResource("config.yml");
        if (target.exists() || resource == null) {
            return;
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
