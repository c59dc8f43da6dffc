// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** An online player: not op until the host makes it one; keeps the messages and sounds it gets. */
public final class StandInPlayer extends Sender implements Player {
    private final UUID uniqueId;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView ownView = new InventoryView(new StandInInventory(InventoryType.CRAFTING, 5, this, "Crafting"), inventory, this);
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();
    private volatile InventoryView view = ownView;
    private volatile boolean online = true;
    private ItemStack cursor;

    public StandInPlayer(StandInServer server, String name) {
        super(server, name, false);
        // The same name gives the same id, as an offline-mode server does.
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOffline() {
        online = false;
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        return new Location(getWorld(), 0, 64, 0);
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Closes what is open first, with its close event. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != ownView) {
            closeInventory();
        }
        view = new InventoryView(top, inventory, this);
        return view;
    }

    @Override
    public void closeInventory() {
        server.callEvent(new InventoryCloseEvent(view));
        view = ownView;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    public List<Sound> getSounds() {
        return sounds;
    }

    /** Nothing to do: there is no client to bring up to date. */
    @Override
    public void updateInventory() {
    }
}
