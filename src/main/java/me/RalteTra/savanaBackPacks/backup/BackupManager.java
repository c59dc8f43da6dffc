/*
 * Writes and reads whole-store YAML snapshots of backpack records, and runs a backup automatically
 * each day at a configured time. createBackupNow asks the service's current storage for all
 * records asynchronously and writes them to a timestamped file; importBackup parses a file off the
 * main thread and hands the records to storage.importAll. Scheduling is a chain: each run, once
 * its backup completes, queues the next from the main thread, and the schedule counter lets stop()
 * break that chain even for a run already in flight. start and reload always stop first, so at
 * most one chain is live.
 */
package me.RalteTra.savanaBackPacks.backup;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import me.RalteTra.savanaBackPacks.config.BackupSettings;
import me.RalteTra.savanaBackPacks.config.ConfigManager;
import me.RalteTra.savanaBackPacks.service.BackpackService;
import me.RalteTra.savanaBackPacks.storage.BackpackRecord;
import me.RalteTra.savanaBackPacks.util.ItemSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class BackupManager {

    /**
     * Minute resolution: two backups taken in the same minute get the same file name.
     */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm");

    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final BackpackService service;
    private BukkitTask scheduledTask;
    /**
     * Bumped by stop(), so a run that finishes after a stop or reload schedules nothing more.
     */
    private int schedule;

    public BackupManager(JavaPlugin plugin, ConfigManager config, BackpackService service) {
        this.plugin = plugin;
        this.config = config;
        this.service = service;
    }

    /**
     * Because stop runs first and the enabled check comes after it, reloading with backups
     * disabled also ends any running schedule.
     */
    public void start() {
        stop();
        if (!config.backupSettings().enabled()) {
            return;
        }
        scheduleNext();
    }

    public void reload() {
        start();
    }

    public void stop() {
        schedule++;
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    /**
     * The folder is resolved from the current settings on each call, so a changed folder applies
     * after a reload; if the folder cannot be created, a failed future is returned rather than an
     * exception thrown.
     */
    public CompletableFuture<File> createBackupNow() {
        BackupSettings settings = config.backupSettings();
        File folder = new File(plugin.getDataFolder(), settings.folder());
        if (!folder.exists() && !folder.mkdirs()) {
            return CompletableFuture.failedFuture(new IOException("Could not create backup folder"));
        }

        // The name is fixed before the export starts, so it reflects the request time, not the
        // write time.
        String name = "backup-" + LocalDateTime.now().format(FILE_DATE) + ".yml";
        File target = new File(folder, name);
        // The file is written on whichever thread completes exportAll; the IOException is wrapped
        // because the lambda cannot throw checked exceptions.
        return service.storage().exportAll().thenApply(records -> {
            try {
                saveBackupFile(target, records);
                return target;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * fileName may be given with or without the .yml extension; the resulting count is the number
     * of records read from the file.
     */
    public CompletableFuture<Integer> importBackup(String fileName) {
        File file = findBackupFile(fileName);
        if (file == null || !file.isFile()) {
            return CompletableFuture.failedFuture(new IOException("Backup file not found"));
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadBackupFile(file);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }).thenCompose(records -> service.storage().importAll(records).thenApply(ignored -> records.size()));
    }

    public File[] listBackups() {
        File folder = new File(plugin.getDataFolder(), config.backupSettings().folder());
        // The extension match ignores case; listFiles returns null when the folder is missing or
        // unreadable, which becomes an empty array.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        return files == null ? new File[0] : files;
    }

    private void scheduleNext() {
        // Seconds until the next run are turned into ticks at 20 per second, with a one-second
        // floor: for a 03:00 setting at 02:59:30 that is 30 s, or 600 ticks; a sub-second gap
        // truncates to 0 and is raised to 20.
        long delayTicks = Math.max(20L, Duration.between(LocalDateTime.now(), nextRunTime()).toSeconds() * 20L);
        // Captures the counter at scheduling time; a later stop bumps it, so the check below no
        // longer matches.
        int current = schedule;
        scheduledTask = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            createBackupNow().whenComplete((file, throwable) -> {
                if (throwable != null) {
                    plugin.getLogger().log(Level.SEVERE, "Could not create backpack backup", throwable);
                } else {
                    plugin.getLogger().info("Backpack backup created: " + file.getName());
                }
                // Schedule the following run from the main thread, unless stopped or reloaded since
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (schedule == current) {
                        scheduleNext();
                    }
                });
            });
        }, delayTicks);
    }

    private LocalDateTime nextRunTime() {
        LocalTime time = parseTime(config.backupSettings().time());
        LocalDate today = LocalDate.now();
        LocalDateTime next = LocalDateTime.of(today, time);
        // A time already passed today, or equal to now, moves to tomorrow: with 04:00 configured
        // and now 10:00, the next run is tomorrow at 04:00.
        if (!next.isAfter(LocalDateTime.now())) {
            next = next.plusDays(1);
        }
        return next;
    }

    /**
     * LocalTime.parse expects ISO text such as 03:30; null or any other format falls back to
     * 23:59.
     */
    private LocalTime parseTime(String raw) {
        try {
            return LocalTime.parse(raw);
        } catch (Exception ignored) {
            return LocalTime.of(23, 59);
        }
    }

    /**
     * The exact name is tried first, then .yml is appended only when it is missing, so daily
     * resolves to daily.yml.
     */
    private File findBackupFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        File folder = new File(plugin.getDataFolder(), config.backupSettings().folder());
        File direct = new File(folder, fileName);
        if (direct.isFile()) {
            return direct;
        }
        if (!fileName.toLowerCase().endsWith(".yml")) {
            File withExtension = new File(folder, fileName + ".yml");
            if (withExtension.isFile()) {
                return withExtension;
            }
        }
        return null;
    }

    /**
     * Layout: a header with the creation time and record count, then one section per record keyed
     * by its id, holding type, owner and Base64 contents.
     */
    private void saveBackupFile(File file, Map<UUID, BackpackRecord> records) throws IOException {
        FileConfiguration yaml = new YamlConfiguration();
        yaml.set("created-at", LocalDateTime.now().toString());
        yaml.set("records", records.size());
        for (BackpackRecord record : records.values()) {
            String path = "backpacks." + record.id();
            yaml.set(path + ".type", record.typeId());
            yaml.set(path + ".owner", record.lastOwner().toString());
            yaml.set(path + ".contents", ItemSerializer.toBase64(record.contents()));
        }
        yaml.save(file);
    }

    /**
     * A file with no backpacks section yields an empty map, so the import reports 0; a key that is
     * not a UUID throws, which importBackup turns into a failed future. A missing type falls back
     * to backpack1.
     */
    private Map<UUID, BackpackRecord> loadBackupFile(File file) {
        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Map<UUID, BackpackRecord> records = new LinkedHashMap<>();
        if (!yaml.isConfigurationSection("backpacks")) {
            return records;
        }

        for (String key : yaml.getConfigurationSection("backpacks").getKeys(false)) {
            UUID id = UUID.fromString(key);
            String type = yaml.getString("backpacks." + key + ".type", "backpack1");
            UUID owner = UUID.fromString(yaml.getString("backpacks." + key + ".owner", new UUID(0L, 0L).toString()));
            byte[] contents = ItemSerializer.fromBase64(yaml.getString("backpacks." + key + ".contents", ""));
            records.put(id, new BackpackRecord(id, type, owner, contents));
        }
        return records;
    }
}
