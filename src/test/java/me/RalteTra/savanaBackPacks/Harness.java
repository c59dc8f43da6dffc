package me.RalteTra.savanaBackPacks;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.RalteTra.savanaBackPacks.service.BackpackHolder;
import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Sender;
import standin.StandInPlayer;
import standin.StandInServer;

/** The stand-in server in a folder, with the plug-in loaded from its plugin.yml and enabled. */
final class Harness implements AutoCloseable {
    static final File DEFAULT_CONFIG = new File("target/classes/config.yml");
    static final YamlConfiguration DEFAULTS = YamlConfiguration.loadConfiguration(DEFAULT_CONFIG);

    final File data;
    final StandInServer server;
    final JavaPlugin plugin;

    /** Settings are written into config.yml, as dotted paths, before the plug-in is enabled. */
    Harness(File root, Map<String, Object> settings) throws Exception {
        this.data = new File(root, "plugins/SavanaBackPacks");
        File config = new File(data, "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.exists() ? config : DEFAULT_CONFIG);
        // The stand-in ticks faster than the clock, so a daily backup would run again and again.
        yaml.set("backup.enabled", false);
        settings.forEach(yaml::set);
        yaml.save(config);
        server = new StandInServer(root);
        plugin = server.loadPlugin(new File("target/classes"));
        plugin.setEnabled(true);
    }

    Harness(File root) throws Exception {
        this(root, Map.of());
    }

    /** Ticks the server until the condition holds, for ten seconds at the most. */
    void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            server.getScheduler().tick();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("condition not reached");
    }

    /**
     * Fires the trigger until the player has a backpack open. A backpack stays shut while its last
     * save is in flight, so a trigger right after closing may be refused.
     */
    Inventory open(StandInPlayer player, Runnable trigger) {
        BooleanSupplier opened = () -> player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackHolder;
        await(() -> {
            if (!opened.getAsBoolean()) {
                trigger.run();
            }
            return opened.getAsBoolean();
        });
        return player.getOpenInventory().getTopInventory();
    }

    /** Right-clicks with the main hand until a backpack opens. */
    Inventory openInHand(StandInPlayer player) {
        return open(player, () -> call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null, EquipmentSlot.HAND)));
    }

    /** Gives the player's empty main hand a backpack holding the items, closed and saved. */
    ItemStack giveHolding(StandInPlayer player, String type, ItemStack... items) {
        ItemStack backpack = give(player, type);
        openInHand(player).setContents(items);
        player.closeInventory();
        settle();
        return backpack;
    }

    /** Lets the FILE storage's batched write (250 ms) finish; a backpack stays locked until its save has. */
    void settle() {
        for (int i = 0; i < 120; i++) {
            ticks(1);
            sleep();
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.getScheduler().tick();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    void run(Sender sender, String line) {
        server.dispatch(sender, line);
        ticks(2);
    }

    StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = server.join(name);
        for (String permission : permissions) {
            player.setPermission(permission, true);
        }
        return player;
    }

    /** Gives the player a backpack through the command and returns it from the first free slot it took. */
    ItemStack give(StandInPlayer player, String type) {
        int free = Arrays.asList(player.getInventory().getStorageContents()).indexOf(null);
        run(server.getConsole(), "bp give " + type + " " + player.getName());
        return player.getInventory().getItem(free);
    }

    <T extends Event> T call(T event) {
        server.callEvent(event);
        return event;
    }

    InventoryClickEvent click(StandInPlayer player, SlotType type, int rawSlot, ClickType click, InventoryAction action, int key) {
        return call(new InventoryClickEvent(player.getOpenInventory(), type, rawSlot, click, action, key));
    }

    /** The raw slot of a player's storage slot in its open view. */
    static int raw(StandInPlayer player, int slot) {
        int top = player.getOpenInventory().getTopInventory().getSize();
        boolean own = player.getOpenInventory().countSlots() == top + 41;
        return (own ? top + 4 : top) + (slot < 9 ? 27 + slot : slot - 9);
    }

    /** The backpack id that the item carries. */
    static String id(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("savanabackpacks", "backpack_id"), PersistentDataType.STRING);
    }

    YamlConfiguration stored() {
        return YamlConfiguration.loadConfiguration(new File(data, "data.yml"));
    }

    /** The configured message, coloured, up to its first placeholder. */
    static String message(String key) {
        String text = Text.color(DEFAULTS.getString("messages." + key));
        return text.contains("%") ? text.substring(0, text.indexOf('%')) : text;
    }

    static boolean sent(Sender sender, String key) {
        return sender.getMessages().stream().anyMatch(sent -> sent.startsWith(message(key)));
    }

    static void assertSent(Sender sender, String key) {
        assertTrue(sent(sender, key), () -> key + " not in " + sender.getMessages());
    }

    void awaitSent(Sender sender, String key) {
        await(() -> sent(sender, key));
    }

    @Override
    public void close() {
        server.stop();
    }
}
