// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.inventory;

/** Slots 0-8 are the hotbar, 9-35 the rest of the storage, 36-39 armor (39 the head), 40 the off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);
}
