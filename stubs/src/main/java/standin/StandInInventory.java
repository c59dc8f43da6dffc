// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold the live stacks; an empty slot is null. */
public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    public StandInInventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.type = type;
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        // A longer array is cut to the size here and a shorter one clears the rest, where Bukkit
        // rejects an array longer than the inventory.
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    /** How many slots from the first addItem may fill. */
    protected int addableSlots() {
        return slots.length;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack rest = items[index].clone();
            for (int i = 0; i < addableSlots() && rest.getAmount() > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(rest)) {
                    // Stacks are capped only at the item's own maximum, where Bukkit also caps
                    // them at the inventory's maximum stack size.
                    int move = Math.min(rest.getAmount(), slots[i].getMaxStackSize() - slots[i].getAmount());
                    if (move > 0) {
                        slots[i].setAmount(slots[i].getAmount() + move);
                        rest.setAmount(rest.getAmount() - move);
                    }
                }
            }
            for (int i = 0; i < addableSlots() && rest.getAmount() > 0; i++) {
                if (slots[i] == null) {
                    slots[i] = rest.clone();
                    slots[i].setAmount(Math.min(rest.getAmount(), rest.getMaxStackSize()));
                    rest.setAmount(rest.getAmount() - slots[i].getAmount());
                }
            }
            if (rest.getAmount() > 0) {
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }
}
