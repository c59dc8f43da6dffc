/*
 * Drives backpack items through Harness events and checks what the player gets: the inventory a
 * right-click opens, with its size, coloured title and sound, and opening from a hotbar click or a
 * block placement. Further tests check when it stays shut, which contents survive a close, a quit
 * and a restart, and how an item whose record is gone gets a fresh id and an empty inventory.
 */
package me.RalteTra.savanaBackPacks;

import static me.RalteTra.savanaBackPacks.Harness.assertSent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInInventory;
import standin.StandInPlayer;

/** Jobs 3 and 4: opening a backpack, and keeping its contents when it closes. */
class OpenAndCloseTest {
    @TempDir
    File root;

    /**
     * Block has the single method getType, so a lambda serves as the clicked block, and null
     * stands for clicking air; the event comes back from h.call so callers can check whether it
     * was cancelled.
     */
    static PlayerInteractEvent rightClick(Harness h, StandInPlayer player, Action action, Material block) {
        return h.call(new PlayerInteractEvent(player, action, block == null ? null : () -> block, EquipmentSlot.HAND));
    }

    @Test
    void rightClickOpensTheStoredInventory() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.backpack1");
            h.give(player, "backpack1");
            Inventory opened = h.openInHand(player);
            // backpack1 opens with 27 slots and the &6BackPack title after colour translation.
            assertEquals(27, opened.getSize());
            assertEquals(Text.color("&6BackPack"), ((StandInInventory) opened).getTitle());
            assertTrue(player.getSounds().contains(Sound.ITEM_ARMOR_EQUIP_LEATHER));
        }
    }

    @Test
    void opensFromTheInventoryAndFromAPlaceAttempt() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            h.give(player, "backpack1");
            // Right-clicking the backpack in hotbar slot 0, reached through its raw view slot,
            // must be cancelled so it opens instead of picking up half the stack.
            h.open(player, () -> assertTrue(h.click(player, InventoryType.SlotType.QUICKBAR, Harness.raw(player, 0),
                    ClickType.RIGHT, InventoryAction.PICKUP_HALF, -1).isCancelled()));
            player.closeInventory();
            ItemStack backpack = player.getInventory().getItem(0);
            h.open(player, () -> assertTrue(h.call(new BlockPlaceEvent(player, backpack)).isCancelled()));
        }
    }

    @Test
    void staysShutForBlocksMissingPermissionsAndRemovedTypes() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            h.give(player, "bigbackpack");
            // A right-click on a chest is left uncancelled, so the chest's own use goes ahead; the
            // click into air then meets the missing permission.
            assertFalse(rightClick(h, player, Action.RIGHT_CLICK_BLOCK, Material.CHEST).isCancelled());
            rightClick(h, player, Action.RIGHT_CLICK_AIR, null);
            assertSent(player, "backpack-permission");

            player.setPermission("savanabackpacks.use.*", true);
            Path config = new File(h.data, "config.yml").toPath();
            // Renaming the bigbackpack type and reloading leaves the item in hand with a type the
            // config no longer defines.
            Files.writeString(config, Files.readString(config).replace("bigbackpack:", "otherbackpack:"));
            h.run(h.server.getConsole(), "bp reload");
            rightClick(h, player, Action.RIGHT_CLICK_AIR, null);
            assertSent(player, "unknown-backpack");
            // The top inventory is still the player's crafting view, so no backpack opened.
            assertEquals(InventoryType.CRAFTING, player.getOpenInventory().getTopInventory().getType());
        }
    }

    @Test
    void closingKeepsAllowedContentsAcrossRestarts() throws Exception {
        ItemStack backpack;
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            backpack = h.give(player, "bigbackpack");
            ItemStack other = h.give(player, "backpack1");
            Inventory opened = h.openInHand(player);
            opened.setItem(0, new ItemStack(Material.DIAMOND, 3));
            opened.setItem(1, other.clone());
            opened.setItem(2, new ItemStack(Material.SHULKER_BOX, 1));
            opened.setItem(3, new ItemStack(Material.BEDROCK, 1));
            player.closeInventory();
            assertTrue(player.getSounds().contains(Sound.BLOCK_CHEST_CLOSE));
            // Only the diamonds stay, so the lore counts 1 of 54 slots; 1 / 54 is about 1.85,
            // shown as 2%.
            assertTrue(String.join("", backpack.getItemMeta().getLore()).contains(Text.color("1&8/&f54 &7slots &8(&f2%")));

            Inventory reopened = h.openInHand(player);
            assertEquals(3, reopened.getItem(0).getAmount());
            // The nested backpack, the shulker box and the bedrock were not kept on close, as the
            // empty slots show.
            assertNull(reopened.getItem(1));
            assertNull(reopened.getItem(2));
            assertNull(reopened.getItem(3));
            // Changed while open, then the player quits without closing; the restart below expects
            // the 7 stone kept, so quitting saves too.
            reopened.setItem(5, new ItemStack(Material.STONE, 7));
            h.server.quit(player);
        }
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            player.getInventory().setItem(0, backpack);
            Inventory reopened = h.openInHand(player);
            assertEquals(Material.DIAMOND, reopened.getItem(0).getType());
            assertEquals(7, reopened.getItem(5).getAmount());
        }
    }

    @Test
    void aBackpackWithoutARecordOpensEmptyUnderANewId() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            ItemStack backpack = h.give(player, "backpack1");
            String before = Harness.id(backpack);
            // Converting an empty backup leaves storage with no record for the backpack in hand.
            new YamlConfiguration().save(new File(h.data, "backups/empty.yml"));
            h.run(h.server.getConsole(), "bp convertbackup empty");
            h.awaitSent(h.server.getConsole(), "backup-converted");
            Inventory opened = h.openInHand(player);
            assertNull(opened.getItem(0));
            String now = Harness.id(player.getInventory().getItem(0));
            // An item whose id has no record opens empty under a new id, and the await checks that
            // a record under that id gets written.
            assertNotEquals(before, now);
            h.await(() -> h.stored().isConfigurationSection("backpacks." + now));
        }
    }
}
