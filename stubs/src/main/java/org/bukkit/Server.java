// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    Inventory createInventory(InventoryHolder holder, int size, String title);
}
