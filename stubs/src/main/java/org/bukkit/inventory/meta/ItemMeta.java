// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/** Display name, lore and persistent data of an item; equal when all of them are. */
public class ItemMeta implements Serializable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /**
     * Bukkit's ItemMeta is an interface with no copy method; its copy comes from clone.
     */
    public ItemMeta copy() {
        return copyInto(new ItemMeta());
    }

    protected <T extends ItemMeta> T copyInto(T copy) {
        copy.setDisplayName(displayName);
        copy.setLore(lore);
        ((ItemMeta) copy).data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && other.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    @Override
    public String toString() {
        return "name=" + displayName + ", lore=" + lore + ", data=" + data;
    }
}
