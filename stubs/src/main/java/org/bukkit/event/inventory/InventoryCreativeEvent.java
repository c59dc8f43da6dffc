// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A creative-mode click whose action the host gives, such as CLONE_STACK for a middle-click. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot, InventoryAction action) {
        super(view, slotType, rawSlot, ClickType.CREATIVE, action, -1);
    }
}
