// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** getItem and getContents hand out the live stacks, so changes to them show in the inventory. */
public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    InventoryType getType();

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Tops up similar stacks, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
