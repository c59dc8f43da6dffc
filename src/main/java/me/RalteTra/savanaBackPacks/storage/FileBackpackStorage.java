/*
 * Keeps every backpack record in an in-memory map that init loads from data.yml, and writes the
 * whole map back to that file. The asynchronous methods run on one daemon scheduler thread and
 * change the map under stateLock. Save and createEmpty then join the current flush batch, whose
 * future completes once a delayed flush has written the file, while importAll and saveSync flush
 * at once. Each flush serializes a snapshot of the map to a temp file and moves it over data.yml.
 * init must run before the other methods, and close drains queued work, waits for the open batch
 * and writes once more.
 */
package me.RalteTra.savanaBackPacks.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.RalteTra.savanaBackPacks.util.ItemSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Storage en un archivo data.yml dentro de la carpeta de datos del plugin. Los records viven en
 * un map bajo lock; los saves se coalescen en la ventana FLUSH_DELAY_MILLIS y se escriben con un
 * flush temp+rename, y close() espera el último batch antes del flush final.
 *
 * Los bytes de los ítems se guardan en base64 dentro del YAML.
 */
public final class FileBackpackStorage implements BackpackStorage {

    /**
     * Saves coalesce within this window: the first save of a batch schedules the flush 250 ms
     * later, and saves that arrive before it runs join the same future and are written by that one
     * flush.
     */
    private static final long FLUSH_DELAY_MILLIS = 250L;

    private final JavaPlugin plugin;
    private final File file;
    private final File tempFile;
    /**
     * With a single thread, load, save, createEmpty, exportAll, importAll and the scheduled
     * flushes run one after another in submission order, so a read sees every write submitted
     * before it.
     */
    private final ScheduledExecutorService executor;

    /**
     * This map is the authoritative copy of all records, and flushNow writes them in its insertion
     * order. It is guarded by stateLock, as are the three batch fields below.
     */
    private final Map<UUID, BackpackRecord> records = new LinkedHashMap<>();
    private final Object stateLock = new Object();

    /**
     * dirty means a write happened since the last scheduled flush took its snapshot,
     * flushScheduled means a flushScheduledBatch task is queued, and pendingFlush is the future
     * shared by the writers of the open batch (null when no batch is open).
     */
    private boolean dirty;
    private boolean flushScheduled;
    private CompletableFuture<Void> pendingFlush;

    public FileBackpackStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
        this.tempFile = new File(plugin.getDataFolder(), "data.yml.tmp");
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "SavanaBackPacks-FileStorage");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void init() throws IOException {
        // mkdirs and createNewFile report failure by returning false, and that is turned into an
        // IOException so init fails outright.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IOException("Could not create plugin data folder");
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Could not create data.yml");
        }

        // Entries are parsed into a local map first, so invalid ones that ConfigurationReader
        // skips never reach the live map.
        Map<UUID, BackpackRecord> loaded = new LinkedHashMap<>();
        FileConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationReader.readRecords(plugin, yaml, loaded);

        // This replaces the map's contents and clears the batch flags in one locked step.
        synchronized (stateLock) {
            records.clear();
            records.putAll(loaded);
            dirty = false;
            flushScheduled = false;
            pendingFlush = null;
        }
    }

    @Override
    public CompletableFuture<BackpackRecord> load(UUID backpackId) {
        // Resolves to null when the ID is unknown.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (stateLock) {
                return records.get(backpackId);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> createEmpty(UUID backpackId, String typeId, UUID lastOwner) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (stateLock) {
                // putIfAbsent keeps an existing record and its contents, so createEmpty on a saved
                // backpack leaves it as it is, though a flush is still scheduled.
                records.putIfAbsent(backpackId, BackpackRecord.empty(backpackId, typeId, lastOwner));
            }
            // supplyAsync yields a future of the batch future, and thenCompose flattens it, so the
            // caller's future completes only after the batch has been written to disk, or fails
            // with the flush error.
            return markDirtyAndScheduleFlush();
        }, executor).thenCompose(future -> future);
    }

    @Override
    public CompletableFuture<Void> save(UUID backpackId, String typeId, UUID lastOwner, byte[] contents) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (stateLock) {
                // Null contents are stored as an empty array, so flushNow and later loads always
                // see a non-null array.
                records.put(backpackId, new BackpackRecord(backpackId, typeId, lastOwner,
                        contents != null ? contents : new byte[0]));
            }
            return markDirtyAndScheduleFlush();
        }, executor).thenCompose(future -> future);
    }

    @Override
    public CompletableFuture<Map<UUID, BackpackRecord>> exportAll() {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (stateLock) {
                // The copy is made under the lock, so the caller can iterate it while writes
                // continue.
                return new LinkedHashMap<>(records);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> importAll(Map<UUID, BackpackRecord> records) {
        return CompletableFuture.runAsync(() -> {
            synchronized (stateLock) {
                this.records.clear();
                this.records.putAll(records);
            }
            // This flushes immediately instead of through the batch. A write failure is logged and
            // rethrown, which fails the returned future.
            flushNowSafely();
        }, executor);
    }

    @Override
    public void saveSync(UUID backpackId, String typeId, UUID lastOwner, byte[] contents) throws Exception {
        // Runs on the caller's thread without waiting for writes queued on the storage thread, and
        // returns only after flushNow has written the file.
        synchronized (stateLock) {
            records.put(backpackId, new BackpackRecord(backpackId, typeId, lastOwner,
                    contents != null ? contents : new byte[0]));
        }
        flushNow();
    }

    /**
     * Runs on the storage thread after each write. It reuses the open batch future, or starts a
     * new one when none exists or the last is done, and schedules the flush task only once per
     * batch. Example: saves at 0, 100 and 200 ms all get the same future, and the single flush at
     * about 250 ms completes it.
     */
    private CompletableFuture<Void> markDirtyAndScheduleFlush() {
        CompletableFuture<Void> batchFuture;
        synchronized (stateLock) {
            dirty = true;
            if (pendingFlush == null || pendingFlush.isDone()) {
                pendingFlush = new CompletableFuture<>();
            }
            batchFuture = pendingFlush;
            if (!flushScheduled) {
                flushScheduled = true;
                executor.schedule(this::flushScheduledBatch, FLUSH_DELAY_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
        return batchFuture;
    }

    private void flushScheduledBatch() {
        CompletableFuture<Void> batchFuture;
        synchronized (stateLock) {
            // With no write to persist, any waiting batch future is completed without touching the
            // file.
            if (!dirty) {
                flushScheduled = false;
                CompletableFuture<Void> completed = pendingFlush;
                pendingFlush = null;
                if (completed != null && !completed.isDone()) {
                    completed.complete(null);
                }
                return;
            }
            // The flags are cleared and the future is handed off before writing, so the next save
            // opens a fresh batch with its own scheduled flush.
            dirty = false;
            flushScheduled = false;
            batchFuture = pendingFlush;
            pendingFlush = null;
        }

        try {
            flushNow();
            if (batchFuture != null && !batchFuture.isDone()) {
                batchFuture.complete(null);
            }
        } catch (Exception ex) {
            if (batchFuture != null && !batchFuture.isDone()) {
                batchFuture.completeExceptionally(ex);
            }
            plugin.getLogger().log(Level.SEVERE, "Could not save data.yml", ex);
        }
    }

    private void flushNowSafely() {
        try {
            flushNow();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save data.yml", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * synchronized: a batch flush on the storage thread and saveSync or close on the caller's
     * thread share data.yml.tmp, so they write one at a time, the later one from the newer snapshot.
     */
    private synchronized void flushNow() throws IOException {
        // The snapshot is copied under stateLock and serialized outside it, so writers are not
        // blocked during YAML building and disk I/O.
        Map<UUID, BackpackRecord> snapshot;
        synchronized (stateLock) {
            snapshot = new LinkedHashMap<>(records);
        }

        FileConfiguration yaml = new YamlConfiguration();
        for (BackpackRecord record : snapshot.values()) {
            // Each record becomes a section keyed by its UUID string under backpacks, holding
            // type, owner and contents, which is the layout ConfigurationReader parses back.
            String path = "backpacks." + record.id();
            yaml.set(path + ".type", record.typeId());
            yaml.set(path + ".owner", record.lastOwner().toString());
            yaml.set(path + ".contents", ItemSerializer.toBase64(record.contents()));
        }

        // Writing the temp file first means a failure mid-write leaves the previous data.yml
        // untouched, and the move then replaces it in one step.
        yaml.save(tempFile);
        try {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailed) {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void close() {
        try {
            // Saves still queued on the storage thread run first, so their batch is the one
            // waited for below.
            executor.submit(() -> { }).get(5L, TimeUnit.SECONDS);
            // Waits up to 5 seconds for the open batch so its writers' futures complete. A timeout
            // here or above goes to the catch, which skips the final flush, and the executor is
            // still shut down.
            CompletableFuture<Void> pending;
            synchronized (stateLock) {
                pending = pendingFlush;
            }
            if (pending != null && !pending.isDone()) {
                pending.get(5L, TimeUnit.SECONDS);
            }
            // The final flush writes the map as it stands, including writes made by saveSync or
            // left unflushed.
            flushNow();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not flush file storage on shutdown", ex);
        } finally {
            executor.shutdown();
        }
    }

    private static final class ConfigurationReader {
        /**
         * Parses each child of backpacks. A key that is not a UUID, or an owner that does not
         * parse, throws, and only that entry is logged and skipped. A missing type becomes
         * backpack1, and a missing owner or missing contents fall back to defaults.
         */
        private static void readRecords(JavaPlugin plugin, FileConfiguration yaml, Map<UUID, BackpackRecord> output) {
            // A file with no backpacks section, such as the empty one init creates, yields no
            // records.
            if (!yaml.isConfigurationSection("backpacks")) {
                return;
            }
            ConfigurationSection section = yaml.getConfigurationSection("backpacks");
            for (String key : section.getKeys(false)) {
                try {
                    UUID id = UUID.fromString(key);
                    String type = yaml.getString("backpacks." + key + ".type", "backpack1");
                    String ownerRaw = yaml.getString("backpacks." + key + ".owner", new UUID(0L, 0L).toString());
                    UUID owner = UUID.fromString(ownerRaw);
                    byte[] contents = ItemSerializer.fromBase64(yaml.getString("backpacks." + key + ".contents", ""));
                    output.put(id, new BackpackRecord(id, type, owner, contents));
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING,
                            "Skipping invalid backpack record in data.yml: " + key, ex);
                }
            }
        }
    }
}
