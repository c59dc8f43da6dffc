/*
 * Tests the admin side of the /bp command against a running plug-in, with each test on a fresh
 * Harness in its own temporary folder: reloading the config from disk, writing and importing
 * backups, the timed daily backup, and tab completion. Each test drives commands through
 * Harness.run, then waits on messages or files, because backups finish on later ticks rather than
 * within the command call.
 */
package me.RalteTra.savanaBackPacks;

import static me.RalteTra.savanaBackPacks.Harness.assertSent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;
import standin.StandInPlayer;

/** Jobs 9, 10, 11, 12 and 14: reload, backups, importing a backup, the daily backup and tab completion. */
class AdminCommandTest {
    /**
     * JUnit gives each test a new empty folder, and Harness puts the plug-in's data under
     * root/plugins/SavanaBackPacks. A second Harness on the same root therefore finds the first
     * one's config.yml and data.yml again.
     */
    @TempDir
    File root;

    /**
     * listFiles returns null while the backups folder does not exist yet, so an empty array lets a
     * test count zero backups before the first one is written. Tests read index 0 only after
     * making a single backup, because listFiles gives no order.
     */
    static File[] backups(Harness h) {
        File[] files = new File(h.data, "backups").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    void reloadReadsTypesMessagesAndPermissionsAgain() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer admin = h.join("Admin");
            admin.setOp(true);
            Path config = new File(h.data, "config.yml").toPath();
            // Edits config.yml on disk behind the running plug-in, so the reload has to read the
            // file again. Renaming the key "bigbackpack:" to "travel:" renames that backpack type,
            // and the test expects the reload message to be "&aSavanaBackPacks reloaded." before
            // the edit.
            Files.writeString(config, Files.readString(config).replace("bigbackpack:", "travel:")
                    .replace("SavanaBackPacks reloaded.", "Reloaded again."));
            h.run(admin, "bp reload");
            assertEquals(Text.color("&aReloaded again."), admin.getMessages().get(admin.getMessages().size() - 1));
            // After the reload, the permission for the new type exists and the old type's
            // permission has been unregistered, not just left in place.
            assertNotNull(h.server.getPermission("savanabackpacks.use.travel"));
            assertNull(h.server.getPermission("savanabackpacks.use.bigbackpack"));
            h.run(admin, "bp give bigbackpack");
            assertSent(admin, "unknown-backpack");
            assertEquals(Material.PLAYER_HEAD, h.give(admin, "travel").getType());
        }
    }

    @Test
    void backupWritesEveryRecordAndReportsFailures() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            h.give(player, "backpack1");
            h.give(player, "bigbackpack");
            // Waits for the batched write of both records to reach data.yml, so the backup has
            // something to copy.
            h.settle();
            h.run(h.server.getConsole(), "bp backup");
            // backup-start must already be sent by the time run's two ticks end, while backup-done
            // arrives later and needs awaitSent.
            assertSent(h.server.getConsole(), "backup-start");
            h.awaitSent(h.server.getConsole(), "backup-done");
            File backup = backups(h)[0];
            // The expected name is "backup-" plus the date, hour and minute, then ".yml", for
            // example backup-2024-05-01-13:45.yml.
            assertTrue(backup.getName().matches("backup-\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d\\.yml"));
            assertTrue(h.server.getConsole().getMessages().stream().anyMatch(sent -> sent.contains(backup.getName())));
            assertEquals(h.stored().getConfigurationSection("backpacks").getKeys(false),
                    YamlConfiguration.loadConfiguration(backup).getConfigurationSection("backpacks").getKeys(false));
        }
        // A plain file named "blocked" sits where a folder is needed, so the backups folder below
        // it can never be created.
        Files.writeString(new File(root, "blocked").toPath(), "a file where the folder should be");
        // The folder path is taken relative to root/plugins/SavanaBackPacks, so
        // "../../blocked/backups" resolves to root/blocked/backups, which lies under the file
        // written above.
        try (Harness h = new Harness(root, Map.of("backup.folder", "../../blocked/backups"))) {
            h.run(h.server.getConsole(), "bp backup");
            h.awaitSent(h.server.getConsole(), "backup-failed");
        }
    }

    @Test
    void convertBackupReplacesStorageWithoutSavingOpenBackpacks() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            ItemStack backpack = h.giveHolding(player, "backpack1", new ItemStack(Material.DIAMOND, 4));
            h.run(h.server.getConsole(), "bp backup");
            h.awaitSent(h.server.getConsole(), "backup-done");
            String name = backups(h)[0].getName();

            // This backpack is created after the backup, so importing the backup must drop its
            // record.
            h.give(player, "bigbackpack");
            // backpack1 took storage slot 0 and so is in the main hand. The STONE goes into it
            // while it is still open.
            h.openInHand(player).setItem(0, new ItemStack(Material.STONE, 1));
            h.run(h.server.getConsole(), "bp convertbackup " + name.replace(".yml", ""));
            h.awaitSent(h.server.getConsole(), "backup-converted");
            // The backpack opened above has been closed, so the player's top inventory is their
            // own crafting view again.
            assertEquals(InventoryType.CRAFTING, player.getOpenInventory().getTopInventory().getType());
            assertTrue(h.server.getConsole().getMessages().contains(Text.color("&aImported &f1 &abackpacks from the backup.")));
            assertEquals(Set.of(Harness.id(backpack)), h.stored().getConfigurationSection("backpacks").getKeys(false));
            // The import closed the backpack without saving it, so the STONE is gone and the
            // DIAMOND from the backup is back.
            assertEquals(Material.DIAMOND, h.openInHand(player).getItem(0).getType());

            h.run(h.server.getConsole(), "bp convertbackup nosuch");
            h.awaitSent(h.server.getConsole(), "backup-failed");
            h.run(h.server.getConsole(), "bp convertbackup");
            assertEquals(Text.color("&eUsage: &f/bp convertbackup < file>"),
                    h.server.getConsole().getMessages().get(h.server.getConsole().getMessages().size() - 1));
        }
    }

    @Test
    void theDailyBackupRunsAtItsTimeOnlyWhenEnabled() throws Exception {
        // Set one minute ahead. 1300 ticks is more than the 1200 game ticks of one minute at 20
        // ticks per second.
        String soon = LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        try (Harness h = new Harness(root, Map.of("backup.time", soon))) {
            // Harness sets backup.enabled to false and only backup.time is overridden here, so no
            // backup may appear.
            h.ticks(1300);
            assertEquals(0, backups(h).length);
        }
        try (Harness h = new Harness(root, Map.of("backup.enabled", true, "backup.time", soon))) {
            h.await(() -> backups(h).length == 1);
            h.await(() -> h.server.getLog().stream().anyMatch(line -> line.contains("Backpack backup created")));
        }
    }

    @Test
    void tabCompletionOffersWhatTheNextWordMayBe() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            Sender console = h.server.getConsole();
            // The root completions are exactly these four, in this order.
            assertEquals(List.of("givepackpack", "reload", "backup", "convertbackup"), h.server.tabComplete(console, "bp "));
            assertEquals(List.of("backup"), h.server.tabComplete(console, "bp ba"));
            assertEquals(List.of("backpack1", "bigbackpack"), h.server.tabComplete(console, "bp give "));
            // The lowercase "p" still matches Player1, so player names are matched without regard
            // to case.
            assertEquals(List.of("Player1"), h.server.tabComplete(console, "bp give backpack1 p"));
            h.run(console, "bp backup");
            h.awaitSent(console, "backup-done");
            assertEquals(List.of(backups(h)[0].getName()), h.server.tabComplete(console, "bp convertbackup b"));
            // A player with no permissions gets no subcommands offered at all.
            assertEquals(List.of(), h.server.tabComplete(player, "bp "));
            h.run(player, "bp reload");
            assertSent(player, "no-permission");
        }
    }
}
