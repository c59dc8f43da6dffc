/*
 * Tests the repair of backpacks that share one id: a stack of them is split, and copies get new
 * ids and empty records of their own. A backpack cloned in creative mode is refused. The ids
 * helper collects the distinct ids in a player's storage slots, so duplicates show up as a count
 * lower than the number of backpack items. A pickup, a hand swap or ticks after a join start the
 * check, and a final test turns both settings off.
 */
package me.RalteTra.savanaBackPacks;

import static me.RalteTra.savanaBackPacks.Harness.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 8: stacked and copied backpacks get ids of their own; creative clones are refused. */
class DuplicateRepairTest {
    /**
     * Each test gets its own folder, so records never carry over between tests.
     */
    @TempDir
    File root;

    /**
     * Empty slots are skipped, and items without a backpack id give null and are skipped too.
     * Collecting into a Set counts each shared id once, so three items with one id count as one.
     */
    static Set<String> ids(StandInPlayer player) {
        return Arrays.stream(player.getInventory().getStorageContents()).filter(Objects::nonNull)
                .map(Harness::id).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Test
    void stacksAreSplitAndCopiesGetNewEmptyRecords() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1", "savanabackpacks.use.*");
            ItemStack original = h.giveHolding(player, "backpack1", new ItemStack(Material.DIAMOND, 2));

            // Turns the single backpack into a stack of three that all share one id.
            original.setAmount(3);
            h.call(new EntityPickupItemEvent(player));
            h.ticks(5);
            // The stack is split down to 1, and the other two items receive new ids, which makes 3
            // ids in all.
            assertEquals(1, original.getAmount());
            assertEquals(3, ids(player).size());

            // A copy with the original's id goes into slot 8 and is repaired on the hand-swap
            // event, giving a fourth id.
            player.getInventory().setItem(8, original.clone());
            h.call(new PlayerSwapHandItemsEvent(player, null, null));
            h.ticks(5);
            assertEquals(4, ids(player).size());
            h.settle();
            // Every id, the new ones included, has a stored record with a type.
            for (String id : ids(player)) {
                assertNotNull(h.stored().getString("backpacks." + id + ".type"));
            }

            Inventory kept = h.openInHand(player);
            // The item left in slot 0 kept its id and so still holds the 2 diamonds.
            assertEquals(2, kept.getItem(0).getAmount());
            // Closing and settling lets the save finish, since the backpack stays locked while it
            // is in flight.
            player.closeInventory();
            h.settle();
            // The repaired copy from slot 8 goes into the main hand, and the backpack it opens is
            // empty.
            player.getInventory().setItem(0, player.getInventory().getItem(8));
            assertNull(h.openInHand(player).getItem(0));
        }
    }

    @Test
    void joinRepairsCopiesAndCreativeClonesAreRefused() throws Exception {
        try (Harness h = new Harness(root)) {
            StandInPlayer player = h.join("Player1");
            ItemStack backpack = h.give(player, "backpack1");
            player.getInventory().setItem(1, backpack.clone());
            // No pickup or swap event is fired here, so forty ticks give the check begun after the
            // join time to find the copy in slot 1.
            h.ticks(40);
            assertEquals(2, ids(player).size());

            player.setItemOnCursor(backpack.clone());
            assertTrue(h.call(new InventoryCreativeEvent(player.getOpenInventory(), SlotType.QUICKBAR, Harness.raw(player, 0),
                    InventoryAction.CLONE_STACK)).isCancelled());
            // The refused clone is also taken off the cursor.
            assertNull(player.getItemOnCursor());
        }
    }

    @Test
    void nothingIsRepairedOrRefusedWithTheSettingsOff() throws Exception {
        try (Harness h = new Harness(root, Map.of("settings.repair-duplicate-items-in-player-inventory", false,
                "settings.remove-creative-copies", false))) {
            StandInPlayer player = h.join("Player1");
            ItemStack backpack = h.give(player, "backpack1");
            // A stack of 2 plus a copy in slot 1 would be repaired if either setting were on.
            backpack.setAmount(2);
            player.getInventory().setItem(1, backpack.clone());
            assertFalse(h.call(new InventoryCreativeEvent(player.getOpenInventory(), SlotType.QUICKBAR, Harness.raw(player, 0),
                    InventoryAction.CLONE_STACK)).isCancelled());
            h.ticks(40);
            // All three items still share one id, and the stack keeps its amount of 2.
            assertEquals(1, ids(player).size());
            assertEquals(2, backpack.getAmount());
        }
    }
}
