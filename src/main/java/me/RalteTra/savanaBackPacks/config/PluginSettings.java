/*
 * Holds the general behaviour flags and the cache size read from the "settings" section. The three
 * flags are stored as given, and the cache size is kept non-negative.
 */
package me.RalteTra.savanaBackPacks.config;

public final class PluginSettings {

    private final boolean blockBackpacksInsideBackpacks;
    private final boolean removeCreativeCopies;
    private final boolean repairDuplicateItems;
    private final int cacheSize;

    public PluginSettings(boolean blockBackpacksInsideBackpacks, boolean removeCreativeCopies, boolean repairDuplicateItems, int cacheSize) {
        this.blockBackpacksInsideBackpacks = blockBackpacksInsideBackpacks;
        this.removeCreativeCopies = removeCreativeCopies;
        this.repairDuplicateItems = repairDuplicateItems;
        // Only the lower bound is enforced: -5 becomes 0, while large values such as 50000 pass
        // unchanged.
        this.cacheSize = Math.max(0, cacheSize);
    }

    public boolean blockBackpacksInsideBackpacks() {
        return blockBackpacksInsideBackpacks;
    }

    public boolean removeCreativeCopies() {
        return removeCreativeCopies;
    }

    public boolean repairDuplicateItems() {
        return repairDuplicateItems;
    }

    public int cacheSize() {
        return cacheSize;
    }
}
