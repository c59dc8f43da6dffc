/*
 * Immutable description of one backpack kind, built by ConfigManager from one entry under the
 * "backpacks" section. The constructor normalizes its input: the id is lowercased, a blank item
 * name falls back to the title, rows are clamped to 1–6, and the lore and blocked materials are
 * copied into unmodifiable collections so the getters can return them directly. Sounds may be
 * stored as null and are exposed as Optional, so callers can skip playback when none is
 * configured.
 */
package me.RalteTra.savanaBackPacks.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;

public final class BackpackType {

    /**
     * Always lowercase, so it matches the lowercased keys ConfigManager uses for lookups whatever
     * case the config file used.
     */
    private final String id;
    private final String title;
    private final String itemName;
    private final String texture;
    private final List<String> lore;
    /**
     * Always between 1 and 6 after construction; each row holds nine slots.
     */
    private final int rows;
    private final Sound openSound;
    private final Sound closeSound;
    private final boolean blockAsHat;
    private final boolean itemStack;
    private final boolean preventShulkerBox;
    private final Set<Material> blockedItems;

    public BackpackType(
            String id,
            String title,
            String itemName,
            String texture,
            List<String> lore,
            int rows,
            Sound openSound,
            Sound closeSound,
            boolean blockAsHat,
            boolean itemStack,
            boolean preventShulkerBox,
            Set<Material> blockedItems) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, for
        // example the Turkish dotless i rule.
        this.id = id.toLowerCase(Locale.ROOT);
        this.title = title;
        // Null or whitespace-only names such as "   " fall back to the title, so the item always
        // gets some display name.
        this.itemName = itemName == null || itemName.isBlank() ? title : itemName;
        this.texture = texture;
        // The list is copied before being wrapped, so later changes to the caller's list do not
        // leak into this type.
        this.lore = Collections.unmodifiableList(new ArrayList<>(lore));
        // Clamps to the 1–6 range: 0 becomes 1, 9 becomes 6 and the default 4 stays 4.
        this.rows = Math.max(1, Math.min(6, rows));
        this.openSound = openSound;
        this.closeSound = closeSound;
        this.blockAsHat = blockAsHat;
        this.itemStack = itemStack;
        this.preventShulkerBox = preventShulkerBox;
        this.blockedItems = Collections.unmodifiableSet(new HashSet<>(blockedItems));
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String itemName() {
        return itemName;
    }

    public String texture() {
        return texture;
    }

    public List<String> lore() {
        return lore;
    }

    public int rows() {
        return rows;
    }

    /**
     * Because rows are clamped, the result is always 9 to 54; the default of 4 rows gives 36
     * slots.
     */
    public int slots() {
        return rows * 9;
    }

    /**
     * Empty when the config disabled the sound or named one that could not be parsed.
     */
    public Optional<Sound> openSound() {
        return Optional.ofNullable(openSound);
    }

    public Optional<Sound> closeSound() {
        return Optional.ofNullable(closeSound);
    }

    public boolean blockAsHat() {
        return blockAsHat;
    }

    public boolean itemStack() {
        return itemStack;
    }

    public boolean preventShulkerBox() {
        return preventShulkerBox;
    }

    public Set<Material> blockedItems() {
        return blockedItems;
    }

    /**
     * A HashSet lookup; a null material simply returns false.
     */
    public boolean isMaterialBlocked(Material material) {
        return blockedItems.contains(material);
    }
}
