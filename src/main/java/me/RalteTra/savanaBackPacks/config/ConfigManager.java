/*
 * Reads the plugin's config.yml into typed settings objects and keeps them for the rest of the
 * plugin. load() writes the bundled default file if it is absent, rereads the file from disk,
 * clears the backpack and message maps and then fills each part in turn. The getters return
 * whatever the latest load produced; the three settings getters return null until load() has run
 * once. Backpack types keep file order and are keyed by lowercased id, and messages are keyed by
 * lowercased key and rendered with placeholder substitution followed by Text.color.
 */
package me.RalteTra.savanaBackPacks.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {

    private final JavaPlugin plugin;
    /**
     * Insertion order is kept, so backpackIds() and getBackpackTypes() list types in the order
     * they appear in the file.
     */
    private final Map<String, BackpackType> backpackTypes = new LinkedHashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private DatabaseSettings databaseSettings;
    private PluginSettings pluginSettings;
    private BackupSettings backupSettings;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        // Clearing first makes types and messages removed from the file disappear on reload; the
        // settings objects are replaced outright by their loaders.
        backpackTypes.clear();
        messages.clear();

        loadBackpacks();
        loadDatabase();
        loadSettings();
        loadBackup();
        loadMessages();
    }

    private void loadBackpacks() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("backpacks");
        if (section == null) {
            plugin.getLogger().warning("No backpacks section found in config.yml");
            return;
        }

        // Only direct children are read; each child key becomes a backpack id, and plain values
        // that are not sections are skipped below.
        for (String key : section.getKeys(false)) {
            ConfigurationSection pack = section.getConfigurationSection(key);
            if (pack == null) {
                continue;
            }

            String title = pack.getString("title", "&rBackPack");
            String itemName = pack.getString("item-name", title);
            String texture = pack.getString("texture", "");
            List<String> lore = pack.getStringList("lore");
            // The fallback lore keeps its %used%, %slots%, %percent% and %id% placeholders as
            // literal text; this method does not fill them.
            if (lore.isEmpty()) {
                lore = List.of(
                        "&8&l&m                              ",
                        "&7Storage &8» &#A76A3D%used%&8/&f%slots% &7slots &8(&f%percent%%&8)",
                        "&8&l&m                              ",
                        "",
                        "&e▶ &7Right-click to open",
                        "&d▶ &7Drag and Drop item to store",
                        "&8",
                        "&7ID &8» &8#%id%"
                );
            }
            // The "size" key holds a row count, which BackpackType clamps to 1–6.
            int rows = pack.getInt("size", 4);
            // The camelCase key is tried first and the all-lowercase spelling second; if neither
            // is set, "none" reaches parseSound and yields no sound.
            Sound openSound = parseSound(pack.getString("openSound", pack.getString("opensound", "none"))).orElse(null);
            Sound closeSound = parseSound(pack.getString("closeSound", pack.getString("closesound", "none"))).orElse(null);
            boolean blockAsHat = pack.getBoolean("block-as-hat", true);
            boolean itemStack = pack.getBoolean("itemstack", false);
            // the misspelled key takes precedence, "prevent-shulkerbox" is the fallback
            boolean preventShulkerBox = pack.getBoolean("perventshulkerbox", pack.getBoolean("prevent-shulkerbox", true));
            Set<Material> blocked = new HashSet<>();

            // An unknown material name is logged and skipped, so one bad entry does not drop the
            // whole backpack type.
            for (String materialName : pack.getStringList("blocked-items")) {
                Material material = parseMaterial(materialName);
                if (material == null) {
                    plugin.getLogger().warning("Unknown material in blocked-items for " + key + ": " + materialName);
                    continue;
                }
                blocked.add(material);
            }

            BackpackType type = new BackpackType(
                    key,
                    title,
                    itemName,
                    texture,
                    lore,
                    rows,
                    openSound,
                    closeSound,
                    blockAsHat,
                    itemStack,
                    preventShulkerBox,
                    blocked
            );

            // Keys that differ only in case collapse to one id, and the later entry overwrites the
            // earlier one.
            backpackTypes.put(type.id(), type);
        }

        if (backpackTypes.isEmpty()) {
            plugin.getLogger().warning("No valid backpack types loaded.");
        }
    }

    /**
     * Accepts loose spellings: " minecraft:oak-log " becomes "MINECRAFT:OAK-LOG", then "OAK-LOG",
     * then "OAK_LOG" before the lookup; unknown names come back as null.
     */
    private Material parseMaterial(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("MINECRAFT:")) {
            normalized = normalized.substring("MINECRAFT:".length());
        }
        normalized = normalized.replace(' ', '_').replace('-', '_');
        return Material.getMaterial(normalized);
    }

    /**
     * "none", "false" and "disabled" in any case turn the sound off; any other text is uppercased
     * and matched against the Sound constant names, and a miss logs a warning with the stack trace
     * and yields empty.
     */
    private Optional<Sound> parseSound(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        String normalized = raw.trim();
        if (normalized.equalsIgnoreCase("none") || normalized.equalsIgnoreCase("false") || normalized.equalsIgnoreCase("disabled")) {
            return Optional.empty();
        }

        try {
            return Optional.of(Sound.valueOf(normalized.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().log(Level.WARNING, "Unknown sound: " + raw, ex);
            return Optional.empty();
        }
    }

    /**
     * A missing section is created in the in-memory config, so every value below comes from its
     * getString or getInt default.
     */
    private void loadDatabase() {
        ConfigurationSection db = plugin.getConfig().getConfigurationSection("database");
        if (db == null) {
            db = plugin.getConfig().createSection("database");
        }

        Map<String, String> properties = new LinkedHashMap<>();
        ConfigurationSection props = db.getConfigurationSection("properties");
        if (props != null) {
            for (String key : props.getKeys(false)) {
                // Values of any type are turned into text, so a number 30 becomes "30" and a
                // boolean becomes "true".
                properties.put(key, String.valueOf(props.get(key)));
            }
        }

        databaseSettings = new DatabaseSettings(
                DatabaseSettings.Method.parse(db.getString("method", "FILE")),
                db.getString("host", "localhost"),
                db.getInt("port", 3306),
                db.getString("username", "root"),
                db.getString("password", "CHANGE_ME"),
                db.getString("database", "savanabackpacks"),
                db.getInt("pool-size", 10),
                db.getString("table", "savana_backpacks"),
                properties
        );
    }

    private void loadSettings() {
        ConfigurationSection settings = plugin.getConfig().getConfigurationSection("settings");

        // A missing section gives the same values as each key's own default: every flag true and a
        // cache size of 10000.
        pluginSettings = new PluginSettings(
                settings == null || settings.getBoolean("block-backpacks-inside-backpacks", true),
                settings == null || settings.getBoolean("remove-creative-copies", true),
                settings == null || settings.getBoolean("repair-duplicate-items-in-player-inventory", true),
                settings == null ? 10000 : settings.getInt("cache-size", 10000)
        );
    }

    private void loadBackup() {
        ConfigurationSection backup = plugin.getConfig().getConfigurationSection("backup");
        // As with settings, an absent section yields the per-key defaults of enabled, "23:59" and
        // "backups".
        backupSettings = new BackupSettings(
                backup == null || backup.getBoolean("enabled", true),
                backup == null ? "23:59" : backup.getString("time", "23:59"),
                backup == null ? "backups" : backup.getString("folder", "backups")
        );
    }

    private void loadMessages() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("messages");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            // Keys are lowercased so that message() lookups ignore case.
            messages.put(key.toLowerCase(Locale.ROOT), section.getString(key, ""));
        }
    }

    /**
     * A null id gives empty; otherwise the id is lowercased to match the stored keys.
     */
    public Optional<BackpackType> getBackpackType(String id) {
        if (id == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(backpackTypes.get(id.toLowerCase(Locale.ROOT)));
    }

    public Map<String, BackpackType> getBackpackTypes() {
        // A read-only view, so it shows the new types after a later load().
        return Collections.unmodifiableMap(backpackTypes);
    }

    public DatabaseSettings databaseSettings() {
        return databaseSettings;
    }

    public PluginSettings pluginSettings() {
        return pluginSettings;
    }

    public BackupSettings backupSettings() {
        return backupSettings;
    }

    public String message(String key) {
        return message(key, Map.of());
    }

    /**
     * An unknown key is returned as its own text. Each placeholder name is wrapped in percent
     * signs and replaced everywhere; for example {"used":"5"} turns "%used%/36" into "5/36", and
     * the result is then passed through Text.color.
     */
    public String message(String key, Map<String, String> placeholders) {
        String raw = messages.getOrDefault(key.toLowerCase(Locale.ROOT), key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            raw = raw.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return Text.color(raw);
    }

    public List<String> backpackIds() {
        // A fresh copy in file order, which callers may modify freely.
        return new ArrayList<>(backpackTypes.keySet());
    }
}
