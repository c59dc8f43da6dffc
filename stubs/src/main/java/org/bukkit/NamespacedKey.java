// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) implements Serializable {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
