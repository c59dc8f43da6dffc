/*
 * Tests enabling the plug-in and giving backpacks. Reload writes default files and permissions,
 * and stopping the server saves a backpack that is still open, which a second Harness on the same
 * folder then reads back. The give tests check the item and its lore, the stored record, the
 * messages sent, each refusal, and the drop onto the ground when the inventory is full.
 */
package me.RalteTra.savanaBackPacks;

import static me.RalteTra.savanaBackPacks.Harness.assertSent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Jobs 1 and 2: enabling and disabling, and giving a backpack. */
class EnableAndGiveTest {
    /**
     * The second Harness in the first test reuses this folder to read back what the first one
     * saved.
     */
    @TempDir
    File root;

    @Test
    void enableSetsUpAndDisableSavesOpenBackpacks() throws Exception {
        try (Harness h = new Harness(root)) {
            // Deleting config.yml checks that the reload writes the default file again instead of
            // failing.
            assertTrue(new File(h.data, "config.yml").delete());
            h.run(h.server.getConsole(), "bp reload");
            assertTrue(new File(h.data, "config.yml").isFile());
            assertTrue(new File(h.data, "data.yml").isFile());
            // The exact log line includes the plug-in's name prefix and the INFO level.
            assertTrue(h.server.getLog().contains("[SavanaBackPacks] INFO: BackPacks enabled."));
            // A wildcard permission plus one for each configured backpack type is registered.
            for (String permission : List.of("*", "backpack1", "bigbackpack")) {
                assertNotNull(h.server.getPermission("savanabackpacks.use." + permission));
            }
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            h.give(player, "backpack1");
            h.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null, EquipmentSlot.HAND));
            // The backpack opens on a later tick, so the test waits until the top inventory has
            // the 27 slots of backpack1.
            h.await(() -> player.getOpenInventory().getTopInventory().getSize() == 27);
            // The item is placed while the backpack is open and never closed, so only the save
            // done on disable can store it.
            player.getOpenInventory().getTopInventory().setItem(4, new ItemStack(Material.DIAMOND, 3));
        }
        // Closing the first Harness stopped the server. A non-empty contents string here shows
        // that the open backpack was saved then.
        try (Harness h = new Harness(root)) {
            ConfigurationSection stored = h.stored().getConfigurationSection("backpacks");
            String id = stored.getKeys(false).iterator().next();
            assertTrue(stored.getString(id + ".contents").length() > 0);
        }
    }

    @Test
    void giveHandsOutATaggedHeadAndStoresAnEmptyRecord() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            ItemStack item = h.give(player, "backpack1");
            assertEquals(Material.PLAYER_HEAD, item.getType());
            assertEquals(Text.color("&6BackPack"), item.getItemMeta().getDisplayName());
            // The record is written in a batch on a later tick, so the test waits for the section
            // to appear.
            h.await(() -> h.stored().isConfigurationSection("backpacks"));
            String id = h.stored().getConfigurationSection("backpacks").getKeys(false).iterator().next();
            assertEquals("backpack1", h.stored().getString("backpacks." + id + ".type"));
            // A new backpack's record holds an empty contents string, not a missing one.
            assertEquals("", h.stored().getString("backpacks." + id + ".contents"));
            String lore = String.join("\n", item.getItemMeta().getLore());
            // A new backpack shows 0 of 27 slots used, or 0%, in its lore.
            assertTrue(lore.contains(Text.color("&#A76A3D0&8/&f27 &7slots &8(&f0%&8)")), lore);
            // The lore shows the first eight characters of the id after a "#".
            assertTrue(lore.contains("#" + id.substring(0, 8)), lore);
            assertSent(h.server.getConsole(), "backpack-given");
            assertSent(player, "backpack-received");

            // The longer subcommand gives a second backpack, which lands in slot 1 because slot 0
            // is taken.
            h.run(h.server.getConsole(), "bp givebackpack bigbackpack Player1");
            assertEquals(Material.PLAYER_HEAD, player.getInventory().getItem(1).getType());
        }
    }

    @Test
    void giveRefusesAndReportsEachError() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            // The player has no permissions, so even giving to themself is refused.
            h.run(player, "bp give backpack1");
            assertSent(player, "no-permission");
            h.run(h.server.getConsole(), "bp give nosuch Player1");
            assertSent(h.server.getConsole(), "unknown-backpack");
            h.run(h.server.getConsole(), "bp givepackpack backpack1 Nobody");
            assertSent(h.server.getConsole(), "player-not-found");
            // Without a player name the console gets the usage message, since it cannot receive an
            // item.
            h.run(h.server.getConsole(), "bp give backpack1");
            assertSent(h.server.getConsole(), "usage");
            assertNull(player.getInventory().getItem(0));

            // Fills all 36 storage slots, hotbar included, so the backpack has nowhere to go.
            for (int slot = 0; slot < 36; slot++) {
                player.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            }
            h.run(h.server.getConsole(), "bp give backpack1 Player1");
            assertSent(player, "inventory-full");
            // The backpack that does not fit is dropped into the world instead of being lost.
            assertEquals(Material.PLAYER_HEAD, h.server.getWorld().getDroppedItems().get(0).getItemStack().getType());
        }
    }
}
