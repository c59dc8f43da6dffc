// Host side of the stand-in Minecraft server (not a real server): see README.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** The server: loads plug-ins from plugin.yml, dispatches commands and events, keeps players and permissions. */
public final class StandInServer implements Server, PluginManager {
    private final File root;
    private final Scheduler scheduler = new Scheduler();
    private final StandInWorld world = new StandInWorld();
    private final Sender console = new Sender(this, "CONSOLE", true);
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** root is the server folder; plug-ins keep their data in plugins/NAME/ below it. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    /** Loads a plug-in jar, or a classes folder, through its plugin.yml; does not enable it. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException("No plugin.yml in " + file);
        }
        Map<?, ?> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        // Only name, main and commands with their aliases are read, so permissions declared in
        // plugin.yml are not registered as Bukkit does.
        String name = String.valueOf(yml.get("name"));
        Map<String, List<String>> commands = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, body) -> {
                Object aliases = body instanceof Map<?, ?> map ? map.get("aliases") : null;
                commands.put(String.valueOf(command), aliases instanceof List<?> list
                        ? list.stream().map(String::valueOf).toList() : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
            });
        }
        Class<?> main = Class.forName(String.valueOf(yml.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), loader, logger(name), commands);
        plugins.add(plugin);
        return plugin;
    }

    /** Loads and enables every jar in plugins/. */
    public void loadPlugins() {
        // Jars load and enable in listFiles order, which is unspecified, with none of Bukkit's
        // ordering by dependencies.
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                loadPlugin(jar);
            } catch (Exception ex) {
                System.out.println("Could not load " + jar + ": " + ex);
            }
        }
        plugins.forEach(plugin -> plugin.setEnabled(true));
    }

    /**
     * Unlike Bukkit, disabling neither cancels the plug-in's scheduled tasks nor unregisters its
     * listeners; callEvent only skips them.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /** Disables every plug-in, last loaded first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
        scheduler.shutdown();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord entry) {
                String line = "[" + name + "] " + entry.getLevel() + ": " + entry.getMessage();
                log.add(line);
                System.out.println(line);
                if (entry.getThrown() != null) {
                    entry.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** What the plug-ins logged, a line an entry. */
    public List<String> getLog() {
        return log;
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            for (PluginCommand command : plugin.getCommands().values()) {
                if (plugin.isEnabled() && (command.getName().equalsIgnoreCase(label)
                        || command.getAliases().stream().anyMatch(label::equalsIgnoreCase))) {
                    return command;
                }
            }
        }
        return null;
    }

    /** Runs a line such as "bp give backpack1 Player1" for the sender; false for an unknown command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = command(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // The command's permission is not tested and a false result sends no usage message, both
        // of which Bukkit does.
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** What the command's completer offers for a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = command(parts[0]);
        // With no completer this gives an empty list, where Bukkit falls back to matching online
        // player names.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name);
        players.add(player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires the quit event, closes an inventory still open, and takes the player offline. */
    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        if (player.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING) {
            player.closeInventory();
        }
        player.setOffline();
        players.remove(player);
    }

    public Sender getConsole() {
        return console;
    }

    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is accepted here, where Bukkit throws unless it is a multiple of 9 from 9 to
        // 54.
        return new StandInInventory(InventoryType.CHEST, size, holder, title);
    }

    boolean permissionDefault(String name, boolean op) {
        Permission permission = getPermission(name);
        return permission != null ? permission.getDefault().getValue(op) : op;
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined");
        }
    }

    @Override
    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, where Bukkit also finds non-public @EventHandler
        // methods declared in the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(plugin, listener, method, handler));
            }
        }
        handlers.sort(Comparator.comparing(registration -> registration.handler().priority()));
    }

    /** Runs each enabled handler for the event, LOWEST to MONITOR; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        for (Registration registration : handlers) {
            if (!registration.plugin().isEnabled() || !registration.method().getParameterTypes()[0].isInstance(event)
                    || registration.handler().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + registration.plugin().getName());
                (ex.getCause() == null ? ex : ex.getCause()).printStackTrace(System.out);
            }
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }
}
