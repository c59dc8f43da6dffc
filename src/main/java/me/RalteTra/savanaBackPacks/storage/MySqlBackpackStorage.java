/*
 * Persists backpack records as rows of one MySQL table, one row per UUID, through a HikariCP pool
 * that init builds; init also creates the table if it does not exist. init must run before any
 * other call, because every query borrows a connection from that pool. Each asynchronous method
 * runs its query on a fixed thread pool and wraps a SQLException in a RuntimeException, which
 * fails the returned future. Each write completes when its own statement has executed, with no
 * batching, and close drains queued work before closing the pool.
 */
package me.RalteTra.savanaBackPacks.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.RalteTra.savanaBackPacks.config.DatabaseSettings;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Storage respaldado en MySQL: pool HikariCP + queries preparadas. Además del CRUD, exportAll e
 * importAll leen y reemplazan la tabla completa, esta última dentro de una transacción.
 */
public final class MySqlBackpackStorage implements BackpackStorage {

    private final JavaPlugin plugin;
    private final DatabaseSettings settings;
    private final ExecutorService executor;
    /**
     * Null until init runs. Every query method reads it, and close allows for it still being null.
     */
    private HikariDataSource dataSource;

    public MySqlBackpackStorage(JavaPlugin plugin, DatabaseSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        // The worker count equals the pool's maximum size, so the async tasks alone never need
        // more connections than the pool holds at once.
        this.executor = Executors.newFixedThreadPool(settings.poolSize(), r -> {
            Thread thread = new Thread(r, "SavanaBackPacks-MySQL");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void init() throws SQLException {
        HikariConfig config = new HikariConfig();
        config.setPoolName("SavanaBackPacks-Hikari");
        config.setJdbcUrl("jdbc:mysql://" + settings.host() + ":" + settings.port() + "/" + settings.database());
        config.setUsername(settings.username());
        config.setPassword(settings.password());
        config.setMaximumPoolSize(settings.poolSize());
        // The pool keeps at least this many idle connections: a poolSize of 1 gives 1, and a
        // poolSize of 10 gives 2.
        config.setMinimumIdle(Math.min(2, settings.poolSize()));
        // Timeouts are in milliseconds: 10 s to obtain a connection, 5 s to validate one, and a
        // leak warning when a connection is held for more than 20 s.
        config.setConnectionTimeout(10_000L);
        config.setValidationTimeout(5_000L);
        config.setLeakDetectionThreshold(20_000L);
        // Turns on the driver's prepared statement cache, since each query here is prepared again
        // with the same SQL text on every call.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        // These properties are added after the defaults above, so a key set in settings overrides
        // the cache values.
        for (Map.Entry<String, String> prop : settings.properties().entrySet()) {
            config.addDataSourceProperty(prop.getKey(), prop.getValue());
        }
        dataSource = new HikariDataSource(config);

        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // The table name is joined into the SQL inside backticks. id and last_owner hold the
            // 36-character UUID string form, contents may be NULL, and created_at and updated_at
            // have column defaults.
            String sql = "CREATE TABLE IF NOT EXISTS `" + settings.table() + "` ("
                    + "`id` VARCHAR(36) NOT NULL,"
                    + "`type` VARCHAR(64) NOT NULL,"
                    + "`last_owner` VARCHAR(36) NOT NULL,"
                    + "`contents` LONGBLOB NULL,"
                    + "`created_at` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                    + "`updated_at` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"
                    + "PRIMARY KEY (`id`),"
                    + "INDEX `idx_last_owner` (`last_owner`),"
                    + "INDEX `idx_type` (`type`)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
            statement.executeUpdate(sql);
        }
    }

    @Override
    public CompletableFuture<BackpackRecord> load(UUID backpackId) {
        // Resolves to null when no row has the ID.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return find(backpackId);
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> createEmpty(UUID backpackId, String typeId, UUID lastOwner) {
        return CompletableFuture.runAsync(() -> {
            try {
                createEmptySync(backpackId, typeId, lastOwner);
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> save(UUID backpackId, String typeId, UUID lastOwner, byte[] contents) {
        // Null contents are replaced before the task is submitted, so saveSync always receives a
        // non-null array.
        byte[] safeContents = contents != null ? contents : new byte[0];
        return CompletableFuture.runAsync(() -> {
            try {
                saveSync(backpackId, typeId, lastOwner, safeContents);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Map<UUID, BackpackRecord>> exportAll() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Map<UUID, BackpackRecord> records = new LinkedHashMap<>();
                // Reads the whole table in one query, turning a NULL contents column into an empty
                // array. A row whose id or last_owner is not a UUID throws, which fails the whole
                // export.
                String sql = "SELECT `id`, `type`, `last_owner`, `contents` FROM `" + settings.table() + "`";
                try (Connection connection = dataSource.getConnection();
                     PreparedStatement ps = connection.prepareStatement(sql);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID id = UUID.fromString(rs.getString("id"));
                        String type = rs.getString("type");
                        UUID owner = UUID.fromString(rs.getString("last_owner"));
                        byte[] contents = rs.getBytes("contents");
                        records.put(id, new BackpackRecord(id, type, owner, contents == null ? new byte[0] : contents));
                    }
                }
                return records;
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> importAll(Map<UUID, BackpackRecord> records) {
        return CompletableFuture.runAsync(() -> {
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                // With auto-commit off, the delete and all the inserts form one transaction, so a
                // failure rolls back to the previous table instead of leaving it empty or partly
                // filled.
                connection.setAutoCommit(false);

                try (Statement statement = connection.createStatement()) {
                    // Every existing row is deleted first, so backpacks missing from the given map
                    // are gone after the commit.
                    statement.executeUpdate("DELETE FROM `" + settings.table() + "`");
                }

                String sql = "INSERT INTO `" + settings.table()
                        + "` (`id`, `type`, `last_owner`, `contents`, `created_at`, `updated_at`)"
                        + " VALUES (?, ?, ?, ?, ?, ?)";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    // Every imported row gets the import time as both created_at and updated_at,
                    // since records carry no timestamps.
                    Timestamp now = Timestamp.from(Instant.now());
                    for (BackpackRecord record : records.values()) {
                        ps.setString(1, record.id().toString());
                        ps.setString(2, record.typeId());
                        ps.setString(3, record.lastOwner().toString());
                        ps.setBytes(4, record.contents() != null ? record.contents() : new byte[0]);
                        ps.setTimestamp(5, now);
                        ps.setTimestamp(6, now);
                        // Rows are queued with addBatch and sent by one executeBatch. An empty map
                        // sends no inserts, so the table is empty after the commit.
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                connection.commit();
            } catch (SQLException ex) {
                // On a SQL error the transaction is rolled back before the error is rethrown. If
                // the rollback itself fails, that is only logged and the original error still
                // propagates.
                if (connection != null) {
                    try {
                        connection.rollback();
                    } catch (SQLException rollbackEx) {
                        plugin.getLogger().log(Level.SEVERE, "Could not rollback backup import", rollbackEx);
                    }
                }
                throw new RuntimeException(ex);
            } finally {
                // Auto-commit is restored before close, so the connection goes back to the pool in
                // its default mode for later queries.
                if (connection != null) {
                    try {
                        connection.setAutoCommit(true);
                        connection.close();
                    } catch (SQLException ex) {
                        plugin.getLogger().log(Level.WARNING, "Could not close MySQL connection", ex);
                    }
                }
            }
        }, executor);
    }

    @Override
    public void saveSync(UUID backpackId, String typeId, UUID lastOwner, byte[] contents) throws SQLException {
        // This is an upsert: a new ID inserts a row, and an existing ID has type, owner, contents
        // and updated_at overwritten while created_at keeps its first value. It runs on the
        // calling thread and returns once the statement has executed.
        String sql = "INSERT INTO `" + settings.table()
                + "` (`id`, `type`, `last_owner`, `contents`, `created_at`, `updated_at`)"
                + " VALUES (?, ?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE"
                + " `type`=VALUES(`type`),"
                + " `last_owner`=VALUES(`last_owner`),"
                + " `contents`=VALUES(`contents`),"
                + " `updated_at`=VALUES(`updated_at`)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            // One timestamp fills both columns, and on the update path only updated_at takes it.
            Timestamp now = Timestamp.from(Instant.now());
            ps.setString(1, backpackId.toString());
            ps.setString(2, typeId);
            ps.setString(3, lastOwner.toString());
            ps.setBytes(4, contents != null ? contents : new byte[0]);
            ps.setTimestamp(5, now);
            ps.setTimestamp(6, now);
            ps.executeUpdate();
        }
    }

    private BackpackRecord find(UUID backpackId) throws SQLException {
        // Because id is the primary key, at most one row matches, and when rs.next() returns false
        // the ID is not found.
        String sql = "SELECT `id`, `type`, `last_owner`, `contents` FROM `" + settings.table()
                + "` WHERE `id`=? LIMIT 1";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, backpackId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                UUID id = UUID.fromString(rs.getString("id"));
                String type = rs.getString("type");
                UUID owner = UUID.fromString(rs.getString("last_owner"));
                byte[] contents = rs.getBytes("contents");
                return new BackpackRecord(id, type, owner, contents == null ? new byte[0] : contents);
            }
        }
    }

    private void createEmptySync(UUID backpackId, String typeId, UUID lastOwner) throws SQLException {
        // INSERT IGNORE leaves an existing row untouched, so createEmpty never overwrites saved
        // contents. created_at and updated_at take their column defaults.
        String sql = "INSERT IGNORE INTO `" + settings.table()
                + "` (`id`, `type`, `last_owner`, `contents`) VALUES (?, ?, ?, ?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, backpackId.toString());
            ps.setString(2, typeId);
            ps.setString(3, lastOwner.toString());
            ps.setBytes(4, new byte[0]);
            ps.executeUpdate();
        }
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Writes still queued finish, for up to 5 seconds, before the pool they need closes.
            executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, and the pool is still closed below.
            Thread.currentThread().interrupt();
        }
        // dataSource is null when init never ran, or when it failed before the pool was built.
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Error closing MySQL pool", ex);
            }
        }
    }
}
