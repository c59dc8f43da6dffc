// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;

    /** newItems maps each raw slot that the drag covers to the stack it would hold. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = Map.copyOf(newItems);
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }
}
