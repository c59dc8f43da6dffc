// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (0-8 the hotbar), armor 36-39 and the off hand 40; the main hand is hotbar slot 0. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    public StandInPlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, 41, owner, "Inventory");
    }

    @Override
    protected int addableSlots() {
        return 36;
    }

    /** The held slot is the first of the hotbar. Air when the hand is empty, as on a real server. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, 36);
    }

    @Override
    public synchronized void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < 36; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }
}
