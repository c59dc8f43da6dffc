/*
 * Starts and stops the backpack plugin. onEnable loads the config, registers per-backpack use
 * permissions, builds the item helper and a storage backend chosen from the database settings,
 * then wires up the service, the daily backup scheduler, the event listener and the admin command.
 * Order matters: the service needs an initialised storage, and the backup manager and the command
 * both need the service. onDisable and reloadPlugin shut down in the same order (stop backups,
 * save and close open backpacks, close storage), so no backup or save runs against a closed store.
 */
package me.RalteTra.savanaBackPacks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

import me.RalteTra.savanaBackPacks.backup.BackupManager;
import me.RalteTra.savanaBackPacks.command.SavanaBackpackCommand;
import me.RalteTra.savanaBackPacks.config.ConfigManager;
import me.RalteTra.savanaBackPacks.config.DatabaseSettings;
import me.RalteTra.savanaBackPacks.item.BackpackItem;
import me.RalteTra.savanaBackPacks.listener.BackpackListener;
import me.RalteTra.savanaBackPacks.service.BackpackService;
import me.RalteTra.savanaBackPacks.storage.BackpackStorage;
import me.RalteTra.savanaBackPacks.storage.FileBackpackStorage;
import me.RalteTra.savanaBackPacks.storage.MySqlBackpackStorage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class SavanaBackPacks extends JavaPlugin {

    private ConfigManager configManager;
    private BackpackItem backpackItem;
    private BackpackService backpackService;
    private BackupManager backupManager;
    private BackpackStorage storage;
    /**
     * Names of every use permission this plugin added or found already present, in insertion
     * order, so they can all be removed on reload or disable; the set is emptied after each
     * removal pass.
     */
    private final Set<String> registeredUsePermissions = new LinkedHashSet<>();

    @Override
    public void onEnable() {
        // One try covers every setup step, so an exception from any of them, such as storage.init
        // throwing, ends in the same log-and-disable path.
        try {
            configManager = new ConfigManager(this);
            configManager.load();
            registerBackpackPermissions();

            backpackItem = new BackpackItem(this);
            storage = createStorage();
            storage.init();

            backpackService = new BackpackService(this, configManager, backpackItem, storage);
            backupManager = new BackupManager(this, configManager, backpackService);
            backupManager.start();

            Bukkit.getPluginManager().registerEvents(new BackpackListener(this, configManager, backpackItem, backpackService), this);

            // Bukkit returns null when the command is not declared in plugin.yml; the plugin then
            // runs without the command rather than failing to enable.
            PluginCommand command = getCommand("savanabackpacks");
            if (command != null) {
                // reloadPlugin is passed as a method reference, so the reload subcommand runs it
                // with the issuing sender.
                SavanaBackpackCommand executor = new SavanaBackpackCommand(
                        this,
                        configManager,
                        backpackService,
                        backupManager,
                        this::reloadPlugin
                );
                command.setExecutor(executor);
                command.setTabCompleter(executor);
            }

            getLogger().info("BackPacks enabled.");
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Could not enable BackPacks", ex);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable also runs after a failed onEnable, where
        // later fields may never have been assigned.
        if (backupManager != null) {
            backupManager.stop();
        }
        if (backpackService != null) {
            backpackService.closeAndSaveAllSync();
        }
        if (storage != null) {
            storage.close();
        }
        unregisterBackpackPermissions();
    }

    private void registerBackpackPermissions() {
        // Previous registrations are removed first so a reload drops ids no longer in the config;
        // if the config went from ids a,b to just a, then savanabackpacks.use.b is removed and not
        // re-added.
        unregisterBackpackPermissions();
        registerPermission("savanabackpacks.use.*", "Allows opening every SavanaBackPacks backpack.");
        for (String backpackId : configManager.backpackIds()) {
            registerPermission("savanabackpacks.use." + backpackId, "Allows opening the " + backpackId + " backpack.");
        }
    }

    private void registerPermission(String name, String description) {
        PluginManager pluginManager = Bukkit.getPluginManager();
        // An existing permission with the same name is left as it is, but its name is still
        // recorded below, so unregister removes it as well.
        if (pluginManager.getPermission(name) == null) {
            // PermissionDefault.OP means operators hold the permission without an explicit grant.
            pluginManager.addPermission(new Permission(name, description, PermissionDefault.OP));
        }
        registeredUsePermissions.add(name);
    }

    private void unregisterBackpackPermissions() {
        PluginManager pluginManager = Bukkit.getPluginManager();
        for (String permission : registeredUsePermissions) {
            if (pluginManager.getPermission(permission) != null) {
                pluginManager.removePermission(permission);
            }
        }
        registeredUsePermissions.clear();
    }

    private BackpackStorage createStorage() {
        DatabaseSettings settings = configManager.databaseSettings();
        // Any method other than FILE selects MySQL.
        if (settings.method() == DatabaseSettings.Method.FILE) {
            getLogger().warning("FILE storage is not recommended for large servers. Use MYSQL for production.");
            return new FileBackpackStorage(this);
        }
        return new MySqlBackpackStorage(this, settings);
    }

    /**
     * The service and backup manager are kept and rewired rather than rebuilt, so the listener and
     * the command, which hold references to them, stay valid across a reload.
     */
    private void reloadPlugin(CommandSender sender) {
        try {
            if (backupManager != null) {
                backupManager.stop();
            }
            if (backpackService != null) {
                backpackService.closeAndSaveAllSync();
            }
            if (storage != null) {
                storage.close();
            }

            configManager.load();
            registerBackpackPermissions();
            storage = createStorage();
            storage.init();
            // Only the storage is swapped inside the existing service; the old one was closed
            // above.
            backpackService.setStorage(storage);
            backupManager.reload();
            sender.sendMessage(configManager.message("reload-done"));
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Reload failed", ex);
            // The old storage is closed already, so the plugin stops, as a failed enable does.
            sender.sendMessage(configManager.message("reload-failed"));
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }
}
