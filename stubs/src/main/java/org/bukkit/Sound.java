// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit;

/** Only the sounds that the plug-in and its config.yml name. */
public enum Sound {
    ITEM_BUNDLE_INSERT, BLOCK_BUBBLE_COLUMN_BUBBLE_POP, ENTITY_ITEM_PICKUP,
    ITEM_ARMOR_EQUIP_LEATHER, BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE
}
