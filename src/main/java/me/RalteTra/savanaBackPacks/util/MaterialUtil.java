package me.RalteTra.savanaBackPacks.util;

import java.util.List;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Material checks that the listener and the service share. Materials are matched by name, so the
 * colour variants of shulker boxes, doors or beds need no list of their own.
 */
public final class MaterialUtil {

    /**
     * Blocks whose right-click does something of their own, so a backpack in hand stays shut.
     */
    private static final Set<String> INTERACTABLE_BLOCKS = Set.of(
            "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "BARREL", "CRAFTING_TABLE", "CRAFTER", "FURNACE",
            "BLAST_FURNACE", "SMOKER", "ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL", "ENCHANTING_TABLE",
            "BREWING_STAND", "HOPPER", "DROPPER", "DISPENSER", "BEACON", "LEVER", "REPEATER", "COMPARATOR",
            "DAYLIGHT_DETECTOR", "LOOM", "CARTOGRAPHY_TABLE", "GRINDSTONE", "STONECUTTER", "SMITHING_TABLE",
            "LECTERN", "NOTE_BLOCK", "JUKEBOX", "BELL", "RESPAWN_ANCHOR", "CHISELED_BOOKSHELF", "DECORATED_POT",
            "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK", "JIGSAW");
    private static final List<String> INTERACTABLE_SUFFIXES = List.of(
            "SHULKER_BOX", "_DOOR", "_TRAPDOOR", "_FENCE_GATE", "_BUTTON", "_BED", "_SIGN");

    private MaterialUtil() {
    }

    /**
     * Null counts as air.
     */
    public static boolean isAir(ItemStack item) {
        return item == null || item.getType().isAir();
    }

    public static boolean isShulkerBox(ItemStack item) {
        return item != null && item.getType().name().endsWith("SHULKER_BOX");
    }

    public static boolean isShulkerInventory(Inventory inventory) {
        return inventory != null && inventory.getType() == InventoryType.SHULKER_BOX;
    }

    public static boolean shouldPrioritizeBlockInteraction(Block block) {
        if (block == null) {
            return false;
        }
        String name = block.getType().name();
        return INTERACTABLE_BLOCKS.contains(name) || INTERACTABLE_SUFFIXES.stream().anyMatch(name::endsWith);
    }
}
