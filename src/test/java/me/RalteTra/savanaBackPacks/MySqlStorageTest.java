/*
 * Runs the plug-in's MYSQL storage against a live local database through Harness, then reads the
 * table back with plain JDBC to check what was written. All tests share one table whose name
 * carries System.nanoTime(), and dropTable removes it after each test. The tests cover rows
 * surviving a restart and a backup round trip, a reload that moves storage between file and table,
 * writes still pending when the harness closes, and a database that cannot be reached.
 */
package me.RalteTra.savanaBackPacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 13: the MYSQL storage on this machine's MariaDB (localhost:3306, root, no password, database test). */
class MySqlStorageTest {
    /**
     * Static, so every test in the class writes to the same table name; dropTable after each test
     * is what keeps them apart.
     */
    static final String TABLE = "backpacks_" + System.nanoTime();
    /**
     * Config overrides handed to Harness; they set no host, port or user, whereas rows and
     * dropTable connect on their own to localhost:3306 as root.
     */
    static final Map<String, Object> MYSQL = Map.of("database.method", "MYSQL", "database.password", "",
            "database.database", "test", "database.table", TABLE);

    @TempDir
    File root;

    /**
     * The column is pasted into the SQL as written, so callers may pass an expression such as
     * HEX(contents); the result holds the first column of each row as a string, ordered by id.
     */
    static List<String> rows(String column) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT " + column + " FROM " + TABLE + " ORDER BY id")) {
            while (result.next()) {
                values.add(result.getString(1));
            }
        }
        return values;
    }

    @AfterEach
    void dropTable() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
             Statement statement = connection.createStatement()) {
            // IF EXISTS keeps this from failing when a test never got as far as creating the
            // table.
            statement.executeUpdate("DROP TABLE IF EXISTS " + TABLE);
        }
    }

    @Test
    void backpacksLiveInTheTableAcrossRestartsBackupsAndImports() throws Exception {
        ItemStack backpack;
        String backupName;
        try (Harness h = new Harness(root, MYSQL)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            backpack = h.giveHolding(player, "backpack1", null, null, new ItemStack(Material.DIAMOND, 9));
            assertEquals(List.of(Harness.id(backpack)), rows("id"));
            // HEX turns the stored bytes into text, so a non-empty string shows the contents
            // column holds data.
            assertFalse(rows("HEX(contents)").get(0).isEmpty());
            h.run(h.server.getConsole(), "bp backup");
            h.awaitSent(h.server.getConsole(), "backup-done");
            backupName = AdminCommandTest.backups(h)[0].getName();
            // The backup file lists the one backpack id under its backpacks section, matching the
            // table.
            assertEquals(List.of(Harness.id(backpack)),
                    List.copyOf(YamlConfiguration.loadConfiguration(AdminCommandTest.backups(h)[0]).getConfigurationSection("backpacks").getKeys(false)));
        }
        // The second harness gets no overrides, yet the await below expects the new bigbackpack as
        // a second row, so storage stays on the table across the restart.
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            h.give(player, "bigbackpack");
            h.await(() -> rowsUnchecked("id").size() == 2);
            // Converting the backup replaces the table's rows: the bigbackpack row goes and only
            // the backed-up id remains.
            h.run(h.server.getConsole(), "bp convertbackup " + backupName);
            h.awaitSent(h.server.getConsole(), "backup-converted");
            assertEquals(List.of(Harness.id(backpack)), rows("id"));
            player.getInventory().setItem(0, backpack);
            // Putting the old item back in hand and opening it shows the 9 diamonds restored from
            // the backup, in slot 2.
            assertEquals(9, h.openInHand(player).getItem(2).getAmount());
        }
    }

    @Test
    void reloadSwitchesBetweenFileAndMysql() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            Path config = new File(h.data, "config.yml").toPath();
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
            MYSQL.forEach(yaml::set);
            yaml.save(config.toFile());
            h.run(h.server.getConsole(), "bp reload");
            Harness.assertSent(h.server.getConsole(), "reload-done");
            ItemStack inMysql = h.give(player, "backpack1");
            // The write lands later, so the test polls the table rather than reading it at once.
            h.await(() -> rowsUnchecked("id").equals(List.of(Harness.id(inMysql))));

            // A plain text replace works because the saved YAML holds the nested key as "method:
            // MYSQL".
            Files.writeString(config, Files.readString(config).replace("method: MYSQL", "method: FILE"));
            h.run(h.server.getConsole(), "bp reload");
            ItemStack inFile = h.give(player, "backpack1");
            h.await(() -> h.stored().isConfigurationSection("backpacks." + Harness.id(inFile)));
            // The table still has only the first backpack, so the second one went to the file
            // alone.
            assertEquals(1, rows("id").size());
        }
    }

    @Test
    void writesStillQueuedAtStopReachTheTable() throws Exception {
        try (Harness h = new Harness(root, MYSQL)) {
            h.join("Player1");
            for (int i = 0; i < 30; i++) {
                // The 30 gives are sent back to back and the harness closes right after, so the
                // count below checks that writes still pending at shutdown reach the table.
                h.server.dispatch(h.server.getConsole(), "bp give backpack1 Player1");
            }
        }
        assertEquals(30, rows("id").size());
    }

    @Test
    void anUnreachableDatabaseDisablesThePlugin() throws Exception {
        Map<String, Object> settings = new java.util.HashMap<>(MYSQL);
        // Nothing is expected to listen on port 1, so connecting fails while the plug-in enables.
        settings.put("database.port", 1);
        try (Harness h = new Harness(root, settings)) {
            assertFalse(h.plugin.isEnabled());
            assertTrue(h.server.getLog().contains("[SavanaBackPacks] SEVERE: Could not enable BackPacks"));
        }
        // Port 1 stays in config.yml; a reload onto it fails after the old storage has closed.
        try (Harness h = new Harness(root, Map.of("database.method", "FILE"))) {
            Path config = new File(h.data, "config.yml").toPath();
            Files.writeString(config, Files.readString(config).replace("method: FILE", "method: MYSQL"));
            h.run(h.server.getConsole(), "bp reload");
            Harness.assertSent(h.server.getConsole(), "reload-failed");
            assertFalse(h.plugin.isEnabled());
        }
    }

    /**
     * Used inside await conditions, which cannot throw checked exceptions; any failure, such as a
     * table not created yet, counts as no rows so polling goes on.
     */
    static List<String> rowsUnchecked(String column) {
        try {
            return rows(column);
        } catch (Exception ex) {
            return List.of();
        }
    }
}
