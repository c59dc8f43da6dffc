/*
 * Tests depositing an item by clicking a backpack with it on the cursor, and the rules that keep
 * backpacks, shulker boxes and blocked items out of places they must not go. Each test joins a
 * player, gives backpacks through the give command, and then fires inventory, drop and move events
 * by hand through Harness. It checks whether the plug-in cancelled each event, which message it
 * sent, and where the items ended up. A refused click may be restored on a later tick, so some
 * tests tick the scheduler before they check the inventory.
 */
package me.RalteTra.savanaBackPacks;

import static me.RalteTra.savanaBackPacks.Harness.raw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInInventory;
import standin.StandInPlayer;
import standin.StandInWorld;

/** Jobs 5, 6 and 7: depositing into a backpack, and where items and backpacks may go. */
class DepositAndRulesTest {
    /**
     * Each test gets its own folder, so no test sees another's data.yml.
     */
    @TempDir
    File root;

    /**
     * Clearing the messages after the check means the next assertSent can only match a message
     * that the next event produced, not one left over from an earlier refusal.
     */
    static void refused(StandInPlayer player, Cancellable event, String key) {
        assertTrue(event.isCancelled());
        Harness.assertSent(player, key);
        player.getMessages().clear();
    }

    /** Puts the item on the cursor and clicks the backpack in the given storage slot with it. */
    static void deposit(Harness h, StandInPlayer player, int slot, ItemStack item) {
        // deposit takes a storage slot and turns it into the raw slot of the current view with
        // raw. Slot 0, for example, is the first hotbar slot.
        player.setItemOnCursor(item);
        // The plug-in takes the cursor item into the backpack itself, so the click must be
        // cancelled and the cursor must end up empty.
        assertTrue(h.click(player, SlotType.QUICKBAR, raw(player, slot), ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1).isCancelled());
        assertNull(player.getItemOnCursor());
        // Two ticks give the plug-in time for the work it runs after the click, such as handing
        // back items that did not fit.
        h.ticks(2);
    }

    @Test
    void depositStoresTheCursorItemAndUpdatesTheLore() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            // The backpack already holds 5 diamonds in its slot 3, and slots 0 to 2 are empty.
            ItemStack backpack = h.giveHolding(player, "backpack1", null, null, null, new ItemStack(Material.DIAMOND, 5));
            deposit(h, player, 0, new ItemStack(Material.DIAMOND, 10));
            // After the deposit, only one of the 27 slots is in use, because the 10 diamonds
            // merged into the existing stack.
            assertTrue(String.join("", backpack.getItemMeta().getLore()).contains(Text.color("1&8/&f27")));
            assertTrue(player.getSounds().containsAll(List.of(Sound.ITEM_BUNDLE_INSERT, Sound.BLOCK_BUBBLE_COLUMN_BUBBLE_POP)));
            // The backpack stays locked until its save has finished, so the test settles before
            // reopening it.
            h.settle();
            Inventory opened = h.openInHand(player);
            // Diamonds go onto the existing stack first: 5 plus 10 gives 15 in slot 3, and slot 0
            // stays empty.
            assertEquals(15, opened.getItem(3).getAmount());
            assertNull(opened.getItem(0));
        }
    }

    @Test
    void depositGivesBackWhatDoesNotFitOrIsRefused() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            h.give(player, "backpack1");
            h.give(player, "bigbackpack");
            // backpack1 was given first and sits in slot 0, which is the main hand, so this opens
            // backpack1, not bigbackpack.
            Inventory opened = h.openInHand(player);
            for (int slot = 0; slot < 26; slot++) {
                opened.setItem(slot, new ItemStack(Material.STONE, 64));
            }
            // Twenty-six full stacks of STONE plus 60 diamonds leave room for only 4 more
            // diamonds.
            opened.setItem(26, new ItemStack(Material.DIAMOND, 60));
            player.closeInventory();
            h.settle();
            deposit(h, player, 0, new ItemStack(Material.DIAMOND, 10));
            Harness.assertSent(player, "backpack-full");
            // Of the 10 diamonds deposited, 4 fit and 6 come back, landing in slot 2, the first
            // free storage slot.
            assertEquals(6, player.getInventory().getItem(2).getAmount());

            deposit(h, player, 0, new ItemStack(Material.RED_SHULKER_BOX, 1));
            Harness.assertSent(player, "blocked-shulker-in-backpack");
            // Storage slot 1 holds bigbackpack, so BEDROCK is refused when it is clicked onto that
            // backpack as well.
            deposit(h, player, 1, new ItemStack(Material.BEDROCK, 1));
            Harness.assertSent(player, "blocked-item");
            // Refused deposits come back to the player, filling the next free slots, 3 and 4.
            assertEquals(Material.RED_SHULKER_BOX, player.getInventory().getItem(3).getType());
            assertEquals(Material.BEDROCK, player.getInventory().getItem(4).getType());
        }
    }

    @Test
    void anOpenBackpackRefusesBackpacksShulkersAndBlockedItems() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            h.give(player, "bigbackpack");
            ItemStack other = h.give(player, "backpack1");
            // bigbackpack took slot 0 and so is in the main hand. It is the one that opens, and
            // other is backpack1 in slot 1.
            h.openInHand(player);
            player.setItemOnCursor(other.clone());
            refused(player, h.click(player, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-backpack");
            // After the refusal, the other backpack is still on the cursor, not lost.
            assertSame(Material.PLAYER_HEAD, player.getItemOnCursor().getType());
            player.setItemOnCursor(new ItemStack(Material.BLUE_SHULKER_BOX, 1));
            refused(player, h.click(player, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-shulker-in-backpack");
            player.setItemOnCursor(new ItemStack(Material.BARRIER, 1));
            refused(player, h.click(player, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-item");
            player.setItemOnCursor(null);
            // Shift-clicking hotbar slot 1, which holds the other backpack, would move it into the
            // open backpack.
            refused(player, h.click(player, SlotType.QUICKBAR, raw(player, 1), ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1), "blocked-backpack");
            // A number key of 1 swaps hotbar slot 1, the other backpack, into container slot 3.
            refused(player, h.click(player, SlotType.CONTAINER, 3, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 1), "blocked-backpack");
            // Dragging is checked separately from clicking. Here the backpack is dragged across
            // raw slot 2 of the open backpack.
            refused(player, h.call(new InventoryDragEvent(player.getOpenInventory(), Map.of(2, other.clone()))), "blocked-backpack");
            player.getInventory().setItem(5, new ItemStack(Material.BEDROCK, 1));
            refused(player, h.click(player, SlotType.CONTAINER, 4, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 5), "blocked-item");
            // With an empty cursor, an ordinary click in the open backpack is not cancelled.
            assertFalse(h.click(player, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1).isCancelled());
        }
    }

    @Test
    void theOpenBackpackItemCannotBeMovedDroppedOrSwapped() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            ItemStack backpack = h.give(player, "backpack1");
            // The backpack in slot 0 is now open, so every way of moving that item below must be
            // cancelled.
            h.openInHand(player);
            assertTrue(h.click(player, SlotType.QUICKBAR, raw(player, 0), ClickType.LEFT, InventoryAction.PICKUP_ALL, -1).isCancelled());
            assertTrue(h.click(player, SlotType.QUICKBAR, raw(player, 0), ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1).isCancelled());
            assertTrue(h.click(player, SlotType.CONTAINER, 0, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 0).isCancelled());
            assertTrue(h.call(new PlayerDropItemEvent(player, new StandInWorld.DroppedItem(backpack.clone()))).isCancelled());
            assertTrue(h.call(new PlayerSwapHandItemsEvent(player, backpack, null)).isCancelled());
            h.ticks(3);
            // isSimilar also compares meta, so after the ticks the item in slot 0 still has its
            // original id and lore.
            assertTrue(backpack.isSimilar(player.getInventory().getItem(0)));
        }
    }

    @Test
    void backpacksStayOutOfForeignContainersArmorAndCraftingUnlessWornAsAHat() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            ItemStack hat = h.give(player, "backpack1");
            ItemStack big = h.give(player, "bigbackpack");
            player.setItemOnCursor(hat.clone());
            // Raw slot 5 of the player's own crafting view is the helmet slot. backpack1 may be
            // worn there as a hat, and bigbackpack may not.
            assertFalse(h.click(player, SlotType.ARMOR, 5, ClickType.LEFT, InventoryAction.PLACE_ALL, -1).isCancelled());
            player.setItemOnCursor(big.clone());
            refused(player, h.click(player, SlotType.ARMOR, 5, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-backpack");
            // Raw slot 1 is a slot of the player's 2x2 crafting grid, and raw slot 0 below is its
            // result slot.
            refused(player, h.click(player, SlotType.CRAFTING, 1, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-backpack");
            refused(player, h.click(player, SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-backpack");
            // The player puts the backpack down elsewhere before the refused clicks' restores run.
            player.setItemOnCursor(null);
            // The restores of the three refused clicks run during these ticks. Because the player
            // already put the item down, they must not put it back onto the cursor.
            h.ticks(2);
            assertNull(player.getItemOnCursor());
            player.setItemOnCursor(big.clone());

            player.openInventory(new StandInInventory(InventoryType.CHEST, 27, null, "Chest"));
            // In a plain chest, which is not a backpack, the backpack is refused.
            refused(player, h.click(player, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-backpack");
            player.setItemOnCursor(null);
            // Shift-clicking hotbar slot 0, which holds backpack1, would move it into the chest.
            refused(player, h.click(player, SlotType.QUICKBAR, raw(player, 0), ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1), "blocked-backpack");
            // A number key of 1 would swap bigbackpack from hotbar slot 1 into the chest.
            refused(player, h.click(player, SlotType.CONTAINER, 0, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 1), "blocked-backpack");
        }
    }

    @Test
    void backpacksStayOutOfShulkerBoxes() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            ItemStack backpack = h.give(player, "backpack1");
            Inventory shulker = new StandInInventory(InventoryType.SHULKER_BOX, 27, null, "Shulker Box");
            player.openInventory(shulker);
            player.setItemOnCursor(backpack.clone());
            // Inside a shulker box the refusal uses its own message key, not blocked-backpack.
            refused(player, h.click(player, SlotType.CONTAINER, 0, ClickType.LEFT, InventoryAction.PLACE_ALL, -1), "blocked-backpack-in-shulker");
            player.setItemOnCursor(null);
            refused(player, h.click(player, SlotType.QUICKBAR, raw(player, 0), ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1), "blocked-backpack-in-shulker");
            refused(player, h.click(player, SlotType.CONTAINER, 2, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 0), "blocked-backpack-in-shulker");
            refused(player, h.call(new InventoryDragEvent(player.getOpenInventory(), Map.of(1, backpack.clone()))), "blocked-backpack-in-shulker");
            // Item moves between inventories, such as hopper transfers, and item pickups by the
            // shulker inventory are cancelled for backpacks too.
            assertTrue(h.call(new InventoryMoveItemEvent(backpack.clone(), shulker)).isCancelled());
            assertTrue(h.call(new InventoryPickupItemEvent(shulker, new StandInWorld.DroppedItem(backpack.clone()))).isCancelled());
            // DIRT moves into the shulker box without being cancelled, so only backpacks are
            // stopped.
            assertFalse(h.call(new InventoryMoveItemEvent(new ItemStack(Material.DIRT, 1), shulker)).isCancelled());
        }
    }
}
