// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
