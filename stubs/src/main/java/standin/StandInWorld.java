// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** No simulation: it only records the items dropped into it. */
public final class StandInWorld implements World {
    private final List<Item> dropped = new CopyOnWriteArrayList<>();

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new DroppedItem(item.clone());
        dropped.add(drop);
        return drop;
    }

    public List<Item> getDroppedItems() {
        return dropped;
    }

    public record DroppedItem(ItemStack stack) implements Item {
        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }
}
