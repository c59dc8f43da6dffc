/*
 * Builds player-head items that stand for backpacks, and reads, re-keys and relabels them through
 * three string tags in each item's persistent data container. create stamps the id, type and a
 * random instance tag, sets the colored name and lore, and applies a skull texture when the meta
 * is a skull. isBackpack gates the readers and most mutators by requiring both the id and type
 * tags. fork and assignNewId replace the id and instance tag on a copy or in place, and updateLore
 * rebuilds the lore from the stored id and a used-slot count. Each change to a meta only reaches
 * the item once setItemMeta writes it back.
 */
package me.RalteTra.savanaBackPacks.item;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.RalteTra.savanaBackPacks.config.BackpackType;
import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class BackpackItem {
    private static final Pattern TEXTURE_URL_PATTERN = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");
    private final NamespacedKey backpackIdKey;
    private final NamespacedKey backpackTypeKey;
    /**
     * Gets a fresh random UUID on every create, fork and assignNewId, so two items sharing a
     * backpack id still differ in this tag.
     */
    private final NamespacedKey backpackInstanceKey;

    public BackpackItem(Plugin plugin) {
        this.backpackIdKey = new NamespacedKey(plugin, "backpack_id");
        this.backpackTypeKey = new NamespacedKey(plugin, "backpack_type");
        this.backpackInstanceKey = new NamespacedKey(plugin, "backpack_instance");
    }

    /**
     * When the meta is null the bare head is returned with no tags, so isBackpack reports false
     * for it; new lore always starts at zero used slots.
     */
    public ItemStack create(BackpackType type, UUID backpackId) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(Text.color(type.itemName()));
        applyLore(meta, type, backpackId, 0);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(backpackIdKey, PersistentDataType.STRING, backpackId.toString());
        pdc.set(backpackTypeKey, PersistentDataType.STRING, type.id());
        pdc.set(backpackInstanceKey, PersistentDataType.STRING, UUID.randomUUID().toString());

        if (meta instanceof SkullMeta skullMeta) {
            applyTexture(skullMeta, type.texture());
            item.setItemMeta(skullMeta);
        } else {
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Only the presence of the id and type string tags is checked; the instance tag is not
     * required and no value is validated here.
     */
    public boolean isBackpack(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.has(backpackIdKey, PersistentDataType.STRING)
                && pdc.has(backpackTypeKey, PersistentDataType.STRING);
    }

    public Optional<UUID> getBackpackId(ItemStack item) {
        if (!isBackpack(item)) {
            return Optional.empty();
        }

        String value = item.getItemMeta().getPersistentDataContainer()
                .get(backpackIdKey, PersistentDataType.STRING);

        // A stored id that is not a valid UUID string yields empty rather than throwing.
        try {
            return Optional.of(UUID.fromString(value));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    public Optional<String> getBackpackTypeId(ItemStack item) {
        if (!isBackpack(item)) {
            return Optional.empty();
        }

        String value = item.getItemMeta().getPersistentDataContainer()
                .get(backpackTypeKey, PersistentDataType.STRING);

        // A blank type string is treated the same as a missing one.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    /**
     * The clone keeps the original's name, lore, type tag and texture; only the id and instance
     * tag are replaced, and the copy is cut to a single item.
     */
    public ItemStack fork(ItemStack original, UUID newBackpackId) {
        ItemStack forked = original.clone();
        forked.setAmount(1);

        ItemMeta meta = forked.getItemMeta();
        if (meta == null) {
            return forked;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(backpackIdKey, PersistentDataType.STRING, newBackpackId.toString());
        pdc.set(backpackInstanceKey, PersistentDataType.STRING, UUID.randomUUID().toString());
        forked.setItemMeta(meta);
        return forked;
    }

    /**
     * Changes the given stack in place and forces its amount to one; items that are not backpacks
     * are left untouched.
     */
    public void assignNewId(ItemStack item, UUID newBackpackId) {
        if (!isBackpack(item)) {
            return;
        }

        item.setAmount(1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(backpackIdKey, PersistentDataType.STRING, newBackpackId.toString());
        pdc.set(backpackInstanceKey, PersistentDataType.STRING, UUID.randomUUID().toString());
        item.setItemMeta(meta);
    }

    /**
     * The lore is rebuilt entirely from the type's template, replacing whatever lore the item had;
     * an unparseable stored id leaves the item unchanged.
     */
    public void updateLore(ItemStack item, BackpackType type, int usedSlots) {
        if (!isBackpack(item) || type == null) {
            return;
        }

        UUID id = getBackpackId(item).orElse(null);
        if (id == null) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        applyLore(meta, type, id, usedSlots);
        item.setItemMeta(meta);
    }

    private void applyLore(ItemMeta meta, BackpackType type, UUID backpackId, int usedSlots) {
        List<String> lore = new ArrayList<>();
        // Clamps the count to 0..slots: with 27 slots, usedSlots 30 gives 27 used, 0 free and 100
        // percent, while usedSlots 5 gives 22 free and round(18.52) = 19 percent.
        int safeUsed = Math.max(0, Math.min(type.slots(), usedSlots));
        int free = Math.max(0, type.slots() - safeUsed);
        // A type with zero or negative slots reports 0 percent instead of dividing by zero.
        int percent = type.slots() <= 0 ? 0 : (int) Math.round((safeUsed * 100.0) / type.slots());
        // Keeps the first eight hex digits of the UUID, the part before its first hyphen.
        String shortId = backpackId.toString().substring(0, 8);

        for (String line : type.lore()) {
            // Each template line has every placeholder substituted before it is colored, so one
            // line may combine several placeholders.
            lore.add(Text.color(line
                    .replace("%id%", shortId)
                    .replace("%type%", type.id())
                    .replace("%used%", String.valueOf(safeUsed))
                    .replace("%free%", String.valueOf(free))
                    .replace("%percent%", String.valueOf(percent))
                    .replace("%slots%", String.valueOf(type.slots()))));
        }

        meta.setLore(lore);
    }

    /**
     * A blank value skips texturing, and any failure while building the profile or URL is
     * swallowed, leaving an untextured head.
     */
    private void applyTexture(SkullMeta meta, String textureValue) {
        if (textureValue == null || textureValue.isBlank()) {
            return;
        }

        try {
            Optional<String> url = extractTextureUrl(textureValue);
            if (url.isEmpty()) {
                return;
            }

            // The profile gets a random UUID because it only carries the skin.
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
            PlayerTextures textures = profile.getTextures();
            URL skinUrl = URI.create(url.get()).toURL();
            textures.setSkin(skinUrl);
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception ignored) {
        }
    }

    private Optional<String> extractTextureUrl(String textureValue) {
        try {
            String decoded = new String(Base64.getDecoder().decode(textureValue), StandardCharsets.UTF_8);
            Matcher matcher = TEXTURE_URL_PATTERN.matcher(decoded);
            if (matcher.find()) {
                return Optional.of(matcher.group(1));
            }
        } catch (IllegalArgumentException ignored) {
            // Not Base64: accept the value as a direct texture URL
            if (textureValue.startsWith("http://") || textureValue.startsWith("https://")) {
                return Optional.of(textureValue);
            }
        }

        return Optional.empty();
    }
}
