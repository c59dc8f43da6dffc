/*
 * Handles the admin command and its tab completion; every subcommand and all completion require
 * savanabackpacks.admin. onCommand dispatches on the lower-cased first argument, with aliases for
 * give and convert. Reload is delegated to the handler the plugin supplies, while backup and
 * convertbackup start asynchronous work in BackupManager and report to the sender from the main
 * thread. Incomplete or unknown input gets a usage line through the configured message.
 */
package me.RalteTra.savanaBackPacks.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.RalteTra.savanaBackPacks.backup.BackupManager;
import me.RalteTra.savanaBackPacks.config.BackpackType;
import me.RalteTra.savanaBackPacks.config.ConfigManager;
import me.RalteTra.savanaBackPacks.service.BackpackService;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SavanaBackpackCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final BackpackService service;
    private final BackupManager backupManager;
    private final ReloadHandler reloadHandler;

    public SavanaBackpackCommand(JavaPlugin plugin,
                                 ConfigManager config,
                                 BackpackService service,
                                 BackupManager backupManager,
                                 ReloadHandler reloadHandler) {
        this.plugin = plugin;
        this.config = config;
        this.service = service;
        this.backupManager = backupManager;
        this.reloadHandler = reloadHandler;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Returning true in every branch stops Bukkit from printing the plugin.yml usage text on
        // top of these messages.
        if (!sender.hasPermission("savanabackpacks.admin")) {
            sender.sendMessage(config.message("no-permission"));
            return true;
        }
        if (args.length == 0) {
            sendUsage(sender, "givepackpack");
            return true;
        }

        // Lower-casing with Locale.ROOT keeps matching independent of the server locale, e.g. a
        // Turkish locale would not map GIVE to give.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "givepackpack", "givebackpack", "give" -> handleGive(sender, args);
            case "reload" -> reloadHandler.reload(sender);
            case "convertbackup", "convert" -> handleConvertBackup(sender, args);
            case "backup" -> handleBackup(sender);
            // An unknown subcommand falls through to the default usage line, the give example.
            default -> sendUsage(sender, sub);
        }
        return true;
    }

    private void handleGive(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "givepackpack");
            return;
        }

        String typeId = args[1];
        BackpackType type = config.getBackpackType(typeId).orElse(null);
        if (type == null) {
            sender.sendMessage(config.message("unknown-backpack", Map.of("backpack", typeId)));
            return;
        }

        Player target;
        // With a third argument the target is an online player matched by exact name; without one,
        // a player sender gives to themself, and the console gets the usage line.
        if (args.length >= 3) {
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null || !target.isOnline()) {
                sender.sendMessage(config.message("player-not-found", Map.of("player", args[2])));
                return;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sendUsage(sender, "givepackpack");
            return;
        }

        service.giveBackpack(target, type);
        sender.sendMessage(config.message("backpack-given", Map.of("backpack", type.id(), "player", target.getName())));
    }

    private void handleBackup(CommandSender sender) {
        sender.sendMessage(config.message("backup-start"));
        backupManager.createBackupNow().whenComplete((file, throwable) -> {
            // The future may complete on an async thread, so the reply is moved onto the main
            // server thread before messaging the sender.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (throwable != null) {
                    sender.sendMessage(config.message("backup-failed"));
                } else {
                    sender.sendMessage(config.message("backup-done", Map.of("file", file.getName())));
                }
            });
        });
    }

    private void handleConvertBackup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "convertbackup");
            return;
        }
        sender.sendMessage(config.message("backup-start"));
        // This runs synchronously on the command thread, before the asynchronous import is
        // started.
        service.prepareForBackupImport();
        // A missing file, a parse error and a storage failure all end in the same backup-failed
        // message.
        backupManager.importBackup(args[1]).whenComplete((count, throwable) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (throwable != null) {
                    sender.sendMessage(config.message("backup-failed"));
                } else {
                    sender.sendMessage(config.message("backup-converted", Map.of("amount", String.valueOf(count))));
                }
            });
        });
    }

    private void sendUsage(CommandSender sender, String commandName) {
        sender.sendMessage(config.message("usage", Map.of("command", usageExample(commandName))));
    }

    private String usageExample(String commandName) {
        if (commandName == null) {
            return "/bp givepackpack <type> [name]";
        }
        return switch (commandName.toLowerCase(Locale.ROOT)) {
            case "givepackpack", "givebackpack", "give" -> "/bp givepackpack <type> [name]";
            case "convertbackup", "convert" -> "/bp convertbackup < file>";
            case "backup" -> "/bp backup";
            case "reload" -> "/bp reload";
            default -> "/bp givepackpack <type> [name]";
        };
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        if (!sender.hasPermission("savanabackpacks.admin")) {
            return List.of();
        }
        // args includes the word being typed: /bp give sm gives args give and sm, length 2, so
        // backpack ids starting with sm are offered.
        if (args.length == 1) {
            return filter(List.of("givepackpack", "reload", "backup", "convertbackup"), args[0]);
        }
        if (args.length == 2 && isGive(args[0])) {
            return filter(config.backpackIds(), args[1]);
        }
        if (args.length == 3 && isGive(args[0])) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
        }
        // File names are offered only after the full word convertbackup, not after the alias
        // convert.
        if (args.length == 2 && args[0].equalsIgnoreCase("convertbackup")) {
            return filter(Arrays.stream(backupManager.listBackups()).map(File::getName).toList(), args[1]);
        }
        return List.of();
    }

    private boolean isGive(String raw) {
        return raw.equalsIgnoreCase("givepackpack") || raw.equalsIgnoreCase("givebackpack") || raw.equalsIgnoreCase("give");
    }

    /**
     * Matching is a case-insensitive prefix test that keeps the original spelling; a null or empty
     * prefix returns every value.
     */
    private List<String> filter(List<String> input, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : input) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * A single-method interface, so the plugin can pass its reload method as a method reference.
     */
    public interface ReloadHandler {
        void reload(CommandSender sender);
    }
}
